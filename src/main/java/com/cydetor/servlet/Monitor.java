/*
 * Answers two kinds of requests for one server instance. A GET with a cmd parameter reads a policy
 * log file and prints its entries as comma-separated JSON-style objects. A POST reads a session
 * message through the listener, adds JVM figures to it when asked, and writes the same message
 * back. The WAIN system property ties the paths together: GET uses it to pick the server label and
 * the file prefix, and monitor_jvm reports it as INSTANCE. The log path is built from the session
 * manager's logPath property, that prefix and a file name that must pass isPlainFileName.
 */
package com.cydetor.servlet;

import com.cydetor.Common;
import com.cydetor.policy.AdoptPolicy;
import com.wow.cydetor.agent.CydetorListener;
import com.wow.cydetor.session.ISessionMessage;
import com.wow.cydetor.session.CydetorSessionManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Monitor extends HttpServlet {
	private static final long serialVersionUID = 1000000909L;

	/**
	 * Writes nothing when cmd is missing or unknown. The two commands build the same file path;
	 * they differ only in which AdoptPolicy reader they call.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		System.out.println("============= GET METHOD ================= ");

		PrintWriter out = resp.getWriter();

		// -- PARAMETER -------------------------------------------------------
		String cmd      = req.getParameter("cmd");
		
		if (cmd != null) {
			if (cmd.equals("getPolicyLog")) {
				CydetorSessionManager s_mgr = CydetorSessionManager.getInstance();
				
				String WAIN     = System.getProperty("WAIN");
				String logPath  = s_mgr.getProperty("logPath");
				
				String server = "";
				String daemon = "";
				
				// WAIN is expected to be set here. A value containing neither "01" nor "02" leaves
				// server and daemon empty, so the path becomes logPath + "/_" + the file name.
				if (WAIN.contains("01")) {
					server = "Server1";
					daemon = "MERITZ1";
				} else if (WAIN.contains("02")) {
					server = "Server2";
					daemon = "MERITZ2";
				}
				
				String  logFile = "Policy.log"                           ;
				String  logdate = req.getParameter("logdate")            ;
				String  policycode  = req.getParameter("policycode") ; if (policycode  == null) { policycode  = "ALL"; }
				String  filter  = req.getParameter("filter") ;         if (filter  == null) { filter  = "all"; }
				
				// today is the first 10 characters of Common.getDateFromLAT, so logdate only
				// counts as today when it is in that same form.
				String  today   = Common.getDateFromLAT(System.currentTimeMillis()).substring(0, 10);
				
				// With no logdate, or with logdate equal to today, Policy.log is read. Any other
				// value X reads Policy.log.X, giving logPath/<daemon>_Policy.log.X.
				if (logdate != null && !today.equals(logdate)) {
					logFile = "Policy.log." + logdate;
				}
				
				// A logdate containing '/', '\\' or NUL makes lst null, so no file is read and the
				// response body stays empty.
				List<String> lst = isPlainFileName(logFile)
						? AdoptPolicy.getViolationList(logPath + "/" + daemon + "_" + logFile, policycode, filter)
						: null;
				
				if (lst != null) {
					System.out.println(WAIN + " - getPolicyLog has " + lst.size() + " logs.");
					
					StringBuilder   sb   = new StringBuilder();
					
					// Each entry s becomes {"server":"<server>",s},\n. For two entries a and b the
					// result is {"server":"Server1",a},\n{"server":"Server1",b}, with no enclosing
					// array.
					for (String s : lst) {
						sb.append("{").append("\"server\":\"").append(server).append("\",").append(s).append("},\n");
					}
					
					// Removes the trailing ",\n" of the last object. With an empty list sb stays
					// empty, the delete is skipped and a blank line is printed.
					if (sb.length() > 2) {
						sb.delete(sb.length() - 2, sb.length());
					}
					
					out.println(sb.toString());
				} else {
					System.out.println(WAIN + " - getPolicyLog has no List Object."); 
				}
			} else if (cmd.equals("getDupLoginLog")) {
				// Repeats the server, date and file-name steps of getPolicyLog and reads the same
				// Policy.log file, but takes its entries from AdoptPolicy.getDupLoginList.
				CydetorSessionManager s_mgr = CydetorSessionManager.getInstance();
				
				String WAIN     = System.getProperty("WAIN");
				String logPath  = s_mgr.getProperty("logPath");
				
				String server = "";
				String daemon = "";
				
				if (WAIN.contains("01")) {
					server = "Server1";
					daemon = "MERITZ1";
				} else if (WAIN.contains("02")) {
					server = "Server2";
					daemon = "MERITZ2";
				}
				
				String  logFile = "Policy.log"                           ;
				String  logdate = req.getParameter("logdate")            ;
				String  policycode  = req.getParameter("policycode") ; if (policycode  == null) { policycode  = "ALL"; }
				String  filter  = req.getParameter("filter") ;         if (filter  == null) { filter  = "all"; }
				
				String  today   = Common.getDateFromLAT(System.currentTimeMillis()).substring(0, 10);
				
				if (logdate != null && !today.equals(logdate)) {
					logFile = "Policy.log." + logdate;
				}
				
				List<String> lst = isPlainFileName(logFile)
						? AdoptPolicy.getDupLoginList(logPath + "/" + daemon + "_" + logFile)
						: null;
				
				if (lst != null) {
					System.out.println(WAIN + " - getDupLoginLog has " + lst.size() + " logs.");
					
					StringBuilder   sb   = new StringBuilder();
					
					for (String s : lst) {
						sb.append("{").append("\"server\":\"").append(server).append("\",").append(s).append("},\n");
					}
					
					if (sb.length() > 2) {
						sb.delete(sb.length() - 2, sb.length());
					}
					
					out.println(sb.toString());
				} else {
					System.out.println(WAIN + " - getDupLoginLog has no List Object."); 
				}
			}
		}
	}

	/**
	 * COMMAND in the incoming session decides whether JVM figures are added, then the same message
	 * is sent back as the reply. An exception before the write sets status 500 and no reply is
	 * written.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			CydetorListener listener = new CydetorListener(req, resp);
			ISessionMessage  req_msg = listener.read();

			String cmd = (String)req_msg.getSession().getAttribute("COMMAND");

			// JVM stats are reported when no command or SERVER_MONITOR_JVM is sent
			if (cmd == null || cmd.equals("SERVER_MONITOR_JVM")) {
				monitor_jvm(req_msg);
			}

			listener.write(req_msg);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("[ERROR][Montior.doPost] Error Message : " + e.getMessage());
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Memory figures are whole mebibytes from integer division, so 536870912 bytes gives "512".
	 * UsedMemory calls totalMemory and freeMemory again, so it can differ slightly from
	 * TotalMemory minus FreeMemory. Errors are only logged; attributes set before the failure stay
	 * on the message.
	 */
	private void monitor_jvm(ISessionMessage req_msg) {
		try {
			String TotalMemory       = (Runtime.getRuntime().totalMemory() / 1024 / 1024) + "";
			String FreeMemory        = (Runtime.getRuntime().freeMemory() / 1024 / 1024) + "";
			String UsedMemory        = ((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()) / 1024 /1024) + "";
			String AvailableProcessors = Runtime.getRuntime().availableProcessors() + "";

			req_msg.getSession().setAttribute("INSTANCE", System.getProperty("WAIN"));
			req_msg.getSession().setAttribute("TotalMemory", TotalMemory);
			req_msg.getSession().setAttribute("FreeMemory", FreeMemory);
			req_msg.getSession().setAttribute("UsedMemory", UsedMemory);
			req_msg.getSession().setAttribute("AvailableProcessors", AvailableProcessors);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("[ERROR][Monitor.monitor_jvm] Error Message : " + e.getMessage());
		}
	}

	private static boolean isPlainFileName(String name) {
		// Returns true only when the name has no '/', '\\' or NUL character. "Policy.log.x"
		// passes, while "Policy.log../a" fails.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	/**
	 * Copies each key of the session manager's property set, with its value, into a new map. Keys
	 * are cast to String, so a non-String key throws ClassCastException.
	 */
	private static HashMap<String, String> getProperties() {
		CydetorSessionManager s_mgr = CydetorSessionManager.getInstance();
		Set<Object>                  keyset = s_mgr.getPropertyKeySet();

		HashMap<String, String> hm = new HashMap<String, String>();

		for (Object key : keyset) {
			hm.put((String) key, s_mgr.getProperty((String) key));
		}

		return hm;
	}

}
