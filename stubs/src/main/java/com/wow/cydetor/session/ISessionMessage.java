/* Stand-in for the agent library's message type (see README): a message carries one session. */
package com.wow.cydetor.session;

import com.wow.cydetor.agent.CydetorAgentSession;

public interface ISessionMessage {
	CydetorAgentSession getSession();
}
