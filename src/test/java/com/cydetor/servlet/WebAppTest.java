/*
 * Starts one Jetty server for each test class before its tests and stops it afterwards, serving
 * src/main/webapp under /cydetor. Subclasses call get for a text body, or post to send a
 * Properties message and get the answer parsed as Properties.
 */
package com.cydetor.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/* Runs src/main/webapp (its web.xml) in Jetty on a free port; tests talk to it over HTTP. */
public abstract class WebAppTest {
	private static Server server;
	private static String base;

	@BeforeClass
	public static void startWebApp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back after start.
		server = new Server(0);
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/cydetor");
		// Parent-first loading makes the web app use the test classpath's classes, so tests see
		// the same singletons.
		ctx.setParentLoaderPriority(true);
		server.setHandler(ctx);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cydetor";
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		server.stop();
	}

	protected static String get(String path) throws IOException {
		return read((HttpURLConnection) new URL(base + path).openConnection());
	}

	/* body : Properties text, answer parsed the same way */
	protected static Properties post(String path, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			// Properties.load reads a byte stream as ISO-8859-1, so the body is encoded to match.
			out.write(body.getBytes(StandardCharsets.ISO_8859_1));
		}
		Properties answer = new Properties();
		answer.load(new StringReader(read(con)));
		return answer;
	}

	private static String read(HttpURLConnection con) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream()) {
			byte[] b = new byte[4096];
			// The loop stops at end of stream; getInputStream throws IOException on an HTTP error
			// status.
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}
}
