/* Stand-in for the agent library's listener (see README): a message is java.util.Properties text,
 * ID is the session's ID, APPCODE its app code, every other key an attribute. */
package com.wow.cydetor.agent;

import com.wow.cydetor.session.ISessionMessage;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CydetorListener {
	private final HttpServletRequest req;
	private final HttpServletResponse resp;

	public CydetorListener(HttpServletRequest req, HttpServletResponse resp) {
		this.req = req;
		this.resp = resp;
	}

	public ISessionMessage read() throws IOException {
		Properties props = new Properties();
		props.load(req.getInputStream());
		final CydetorAgentSession session = new CydetorAgentSession(props.getProperty("ID"), props.getProperty("APPCODE"), null, 0, System.currentTimeMillis());
		for (String key : props.stringPropertyNames()) {
			if (!key.equals("ID") && !key.equals("APPCODE"))
				session.setAttribute(key, props.getProperty(key));
		}
		return new ISessionMessage() {
			public CydetorAgentSession getSession() {
				return session;
			}
		};
	}

	public void write(ISessionMessage msg) throws IOException {
		CydetorAgentSession session = msg.getSession();
		Properties props = new Properties();
		if (session.getID() != null)
			props.setProperty("ID", session.getID());
		synchronized (session) {
			for (Map.Entry<String, Object> e : session.attributes.entrySet()) {
				if (e.getValue() != null)
					props.setProperty(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		resp.setContentType("text/plain");
		props.store(resp.getOutputStream(), null);
	}
}
