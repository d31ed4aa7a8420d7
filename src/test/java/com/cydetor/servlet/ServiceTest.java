/*
 * Tests the /services endpoint against the agent singleton. Before each test, holdSessions empties
 * the agent and puts in three sessions: s1 in state 1, and two in state 12, one made ten minutes
 * ago and one made now. The expectations count the state-12 sessions as dummies. GET cmd values
 * return HTML pages, and POST COMMAND values return Properties answers.
 */
package com.cydetor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydetor.Common;
import com.wow.cydetor.agent.CydetorAgent;
import com.wow.cydetor.agent.CydetorAgentSession;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class ServiceTest extends WebAppTest {
	private final CydetorAgent agent = CydetorAgent.getInstance();
	/**
	 * JUnit builds a new test object for each test, so every test gets its own time from ten
	 * minutes ago.
	 */
	private final long tenMinutesAgo = System.currentTimeMillis() - 10 * 60 * 1000;

	@Before
	public void holdSessions() {
		agent.clear();
		// The user name holds angle brackets so that browse has something to escape.
		agent.put(new CydetorAgentSession("s1", "APP", "<kim>", 1, tenMinutesAgo));
		agent.put(new CydetorAgentSession("oldDummy", "APP", "lee", 12, tenMinutesAgo));
		agent.put(new CydetorAgentSession("newDummy", "APP", "park", 12, System.currentTimeMillis()));
	}

	@Test
	public void clearAllClearsEverySession() throws Exception {
		assertTrue(get("/services?cmd=clearall").contains("Cleared. [3]"));
		assertEquals(0, agent.getSize());
	}

	@Test
	public void clearDummyExpiresDummiesOnly() throws Exception {
		String page = get("/services?cmd=cleardummy");
		assertTrue(page.contains("Cleared. [2]"));
		// Both dummies are cleared and one session, s1, remains.
		assertTrue(page.contains("count 1."));
		assertNotNull(agent.get("s1"));
	}

	@Test
	public void browseListsSessionsEscaped() throws Exception {
		String page = get("/services?cmd=browse");
		assertTrue(page.contains("Cydetor Agent Code : SSO_TEST"));
		assertTrue(page.contains("have [3]"));
		// Row 1 shows its index, the creation time formatted by Common, the ID, the escaped user
		// and the state.
		assertTrue(page.contains("<td>1</td><td>" + Common.getDateFromLAT(tenMinutesAgo) + "</td><td>s1</td><td>&lt;kim&gt;</td><td>1</td>"));
	}

	@Test
	public void quitAndRecoverySetEnable() throws Exception {
		get("/services?cmd=quit");
		// quit sets the shared enable setting to false, and recovery sets it to enable.
		assertEquals("false", agent.getProperty("enable"));
		get("/services?cmd=recovery");
		assertEquals("enable", agent.getProperty("enable"));
	}

	@Test
	public void destroyRemovesHeldSessionOnly() throws Exception {
		assertEquals("REMOVE SESSION", post("/services", "ID=s1\nCOMMAND=SERVER_SESSION_DESTROY").getProperty("RESULT"));
		assertNull(agent.get("s1"));
		// Destroying the same ID again reports EMPTY SESSION, and the other two sessions stay.
		assertEquals("EMPTY SESSION", post("/services", "ID=s1\nCOMMAND=SERVER_SESSION_DESTROY").getProperty("RESULT"));
		assertEquals(2, agent.getSize());
	}

	@Test
	public void monitorReportsAgentAndVm() throws Exception {
		Properties first = post("/services", "ID=m\nCOMMAND=MONITOR");
		Properties second = post("/services", "ID=m\nCOMMAND=MONITOR");
		// Each MONITOR request adds one to AGENT_IO between the two answers.
		assertEquals(Long.parseLong(first.getProperty("AGENT_IO")) + 1, Long.parseLong(second.getProperty("AGENT_IO")));
		assertEquals("3", second.getProperty("AGENT_SIZE"));
		assertEquals("2", second.getProperty("DUMMY_SIZE"));
		for (String key : new String[] { "VM_FREE_MEMORY", "VM_USED_MEMORY", "VM_USAGE" })
			Long.parseLong(second.getProperty(key));
	}

	@Test
	public void agentListComesBackAsSent() throws Exception {
		Properties answer = post("/services", "ID=a1\nCOMMAND=AGENTLIST\nUSER=kim");
		// The answer holds as many keys as the message sent.
		assertEquals(3, answer.size());
		assertEquals("a1", answer.getProperty("ID"));
		assertEquals("kim", answer.getProperty("USER"));
	}

	@Test
	public void removeAllSessionClearsAll() throws Exception {
		assertEquals("00", post("/services", "ID=r\nCOMMAND=REMOVE_ALL_SESSION").getProperty("CODE"));
		assertEquals(0, agent.getSize());
	}

	@Test
	public void removeDummyTakesOnlyDummiesOlderThanRemainMinutes() throws Exception {
		Properties answer = post("/services", "ID=r\nCOMMAND=REMOVE_DUMMY\nREMAIN_MINUTES=15");
		// With 15 minutes, neither dummy is old enough (ten minutes and zero), so none is removed;
		// START_COUNT counts both dummies.
		assertEquals("2", answer.getProperty("START_COUNT"));
		assertEquals("0", answer.getProperty("REMOVE_COUNT"));
		/* a bad REMAIN_MINUTES falls back to 5 minutes */
		answer = post("/services", "ID=r\nCOMMAND=REMOVE_DUMMY\nREMAIN_MINUTES=ten");
		assertEquals("2", answer.getProperty("START_COUNT"));
		assertEquals("1", answer.getProperty("REMOVE_COUNT"));
		assertEquals("00", answer.getProperty("CODE"));
		assertNull(agent.get("oldDummy"));
		assertNotNull(agent.get("newDummy"));
		assertNotNull(agent.get("s1"));
	}

	@Test
	public void noCommandIsAnswered() throws Exception {
		Properties answer = post("/services", "ID=n");
		assertEquals("NO_COMMAND", answer.getProperty("RESULT"));
		// A message without COMMAND gets RESULT NO_COMMAND and no CODE.
		assertFalse(answer.containsKey("CODE"));
	}
}
