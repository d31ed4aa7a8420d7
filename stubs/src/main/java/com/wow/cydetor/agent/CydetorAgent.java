/* Stand-in for the agent library's agent (see README): the held sessions, by ID, in the order they came.
 * A real agent takes sessions in when users sign in; here put() is the only way in. */
package com.wow.cydetor.agent;

import com.wow.cydetor.session.CydetorSessionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CydetorAgent {
	private static final CydetorAgent instance = new CydetorAgent();
	private final Map<String, CydetorAgentSession> sessions = new LinkedHashMap<String, CydetorAgentSession>();

	public static CydetorAgent getInstance() {
		return instance;
	}

	public synchronized void put(CydetorAgentSession session) {
		sessions.put(session.getID(), session);
	}

	public synchronized CydetorAgentSession get(String id) {
		return sessions.get(id);
	}

	public synchronized void expire(String id, boolean notify) {
		sessions.remove(id);
	}

	public synchronized int getSize() {
		return sessions.size();
	}

	public synchronized void clear() {
		sessions.clear();
	}

	public synchronized List<CydetorAgentSession> getAgentList() {
		return new ArrayList<CydetorAgentSession>(sessions.values());
	}

	public synchronized List<CydetorAgentSession> getAgentList(int state) {
		List<CydetorAgentSession> lst = new ArrayList<CydetorAgentSession>();
		for (CydetorAgentSession s : sessions.values()) {
			if (s.getState() == state)
				lst.add(s);
		}
		return lst;
	}

	public String getProperty(String key) {
		return CydetorSessionManager.getInstance().getProperty(key);
	}

	public void setProperty(String key, String value) {
		CydetorSessionManager.getInstance().setProperty(key, value);
	}
}
