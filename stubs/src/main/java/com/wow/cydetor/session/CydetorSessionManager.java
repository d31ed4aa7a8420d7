/* Stand-in for the agent library's session manager (see README): holds the settings file cydetor.properties. */
package com.wow.cydetor.session;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

public class CydetorSessionManager {
	private static final CydetorSessionManager instance = new CydetorSessionManager();
	private final Properties props = new Properties();

	private CydetorSessionManager() {
		try (InputStream in = CydetorSessionManager.class.getClassLoader().getResourceAsStream("cydetor.properties")) {
			if (in != null)
				props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("cydetor.properties can't be read", e);
		}
	}

	public static CydetorSessionManager getInstance() {
		return instance;
	}

	public String getProperty(String key) {
		return props.getProperty(key);
	}

	public void setProperty(String key, String value) {
		props.setProperty(key, value);
	}

	public Set<Object> getPropertyKeySet() {
		return props.keySet();
	}
}
