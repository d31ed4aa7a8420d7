/* Stand-in for the agent library's session (see README). */
package com.wow.cydetor.agent;

import java.util.LinkedHashMap;
import java.util.Map;

public class CydetorAgentSession {
	private final String id;
	private final String appCode;
	private final String user;
	private final int state;
	private final long createTime;
	final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public CydetorAgentSession(String id, String appCode, String user, int state, long createTime) {
		this.id = id;
		this.appCode = appCode;
		this.user = user;
		this.state = state;
		this.createTime = createTime;
	}

	public String getID() {
		return id;
	}

	public String getAppCode() {
		return appCode;
	}

	public String getUser() {
		return user;
	}

	public int getState() {
		return state;
	}

	public long getCreateTime() {
		return createTime;
	}

	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	public synchronized void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
