/*
 * Serves the singleton CydetorAgent over HTTP. GET requests carry a "cmd" query parameter and
 * write plain text or an HTML session table straight to the response for an operator. POST
 * requests go through a CydetorListener: it reads an ISessionMessage, service stores result
 * attributes on that message's session, and the same message is written back. The static
 * writeConsole flag is shared by all requests and is reset from the agent's "console" property at
 * the start of every service call, so a setConsole value lasts only until the next POST.
 */
package com.cydetor.servlet;

import com.cydetor.Common;
import com.cydetor.SmartQue;
import com.wow.cydetor.agent.CydetorAgent;
import com.wow.cydetor.agent.CydetorAgentSession;
import com.wow.cydetor.agent.CydetorListener;
import com.wow.cydetor.session.ISessionMessage;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Service extends HttpServlet {
	private static final long serialVersionUID = 1000003909L;
	/**
	 * Static, so one value covers every servlet thread; writeConsole(String) prints only while it
	 * is true.
	 */
	private static boolean writeConsole = false; /* console print 여부 */
	/**
	 * An unknown or absent cmd writes nothing to the response.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		System.out.println("============= GET METHOD ================= ");
		CydetorAgent agent = CydetorAgent.getInstance();
		PrintWriter out = resp.getWriter();
		if(req.getParameter("cmd")!=null){
			if(req.getParameter("cmd").equals("clearall")){
				// Read before clear so the message reports how many sessions were dropped.
				int ssize = agent.getSize();
				agent.clear();
				out.println("All Cydetor Agent Sessions are Cleared. [" + ssize + "] <br/>");
			}
			else if(req.getParameter("cmd").equals("cleardummy")){
				List<CydetorAgentSession> lst = agent.getAgentList(12); /* 12 : DUMMY */ 
				int ssize = 0;
				// Counts every listed session once expire is called, not confirmed removals; the
				// remaining count printed after the loop shows the actual effect.
				for(CydetorAgentSession a : lst){
					agent.expire(a.getID(), false); /* Dummy Session 제거 시도 */
					ssize++;
				}
				out.println("Dummy Cydetor Agent Sessions are Cleared. [" + ssize + "] <br/>");
				out.println("Left Cydetor Agent Sessions count " + agent.getSize() + ". <br/>");
				return;
			}
			else if(req.getParameter("cmd").equals("browse")){
				int ssize = agent.getSize(); /* 전체 사이즈 */
				out.println("<html><head><title>Cydetor Agent Monitoring</title></head><body>");
				out.println("Cydetor Agent Code : " + agent.getProperty("appCode") + " <br/>");
				out.println("Agent Cydetor Seesion have [" + ssize + "]. <br/><br/>");
				List<CydetorAgentSession> lst = agent.getAgentList();
				int i = 0;
				out.println("<table border=1>");
				for(CydetorAgentSession was : lst){
					i++;
					out.println("<tr>");
					out.print("<td>" + i + "</td>");
					// Only the create time is formatted by Common.getDateFromLAT; the text cells
					// go through escapeHtml so session values containing markup appear as text in
					// the table.
					out.print("<td>" + Common.getDateFromLAT(was.getCreateTime()) + "</td>");
					out.print("<td>" + escapeHtml(was.getID()) + "</td>");
					out.print("<td>" + escapeHtml(was.getUser()) + "</td>");
					out.println("<td>" + escapeHtml(was.getState()) + "</td>");
					out.println("</tr>");
				}
				out.println("</table>");
				out.println("</body></html>");
				return;
			}
			else if(req.getParameter("cmd").equals("quit")){ /* Agent 비활성화 */
				// Only the agent's "enable" property changes, and nothing is written to the
				// response for quit or recovery.
				agent.setProperty("enable", "false");
			}
			else if(req.getParameter("cmd").equals("recovery")){ /* Agent 활성화 */
				agent.setProperty("enable", "enable");
			}
		}
	}
	
	/**
	 * Exceptions from read, service or write end with a 500 status. Because service catches its
	 * own errors and sets CODE "90", a failed command still lets the message be written back.
	 * SmartQue.add runs only after a successful read, so failed reads are not counted.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try{
			CydetorListener listener = new CydetorListener(req,resp);
			/* request 수신 */			
			ISessionMessage req_msg = listener.read(); 
			SmartQue.add();
			/* 메시지 처리 */
			service(req_msg);
			/* response 전송 */
			listener.write(req_msg); 
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("[ERROR][Service.doPost] Error Message : " + e.getMessage());
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
		
	private void service(ISessionMessage req_msg){
		try {
			CydetorAgent agent = CydetorAgent.getInstance();
			
			String appCode = agent.getProperty("appCode");
			String console = agent.getProperty("console");
			// Re-evaluated on every message, so changes to the "console" property take effect on
			// the next POST.
			writeConsole = "on".equals(console);
			writeConsole("[" + appCode + "][cydetor/services] getSession : " + req_msg.getSession());
			// The cast fails with ClassCastException if COMMAND is not a String; the outer catch
			// then sets CODE "90".
			String command = (String) req_msg.getSession().getAttribute("COMMAND");
			writeConsole("[" + appCode + "][cydetor/services] command : " + command + " / " + req_msg.getSession().getID());
			if( command != null ){
				if ( command.equals("SERVER_SESSION_DESTROY") ) {
					/* 삭제 요청 */
					if(agent.get(req_msg.getSession().getID()) != null){
						writeConsole("[" + appCode + "][cydetor/services]  befor remove agent size : " + agent.getSize());
						agent.expire(req_msg.getSession().getID(), false);
						writeConsole("[" + appCode + "][cydetor/services]  after remove agent size : " + agent.getSize());
						req_msg.getSession().setAttribute("RESULT", "REMOVE SESSION");
					}
					else
						req_msg.getSession().setAttribute("RESULT", "EMPTY SESSION");
				}
				/* Monitoring Process */
				else if( command.equals ( "MONITOR" ) ) {
					String agentSize = agent.getSize()+"";
					String dummySize = agent.getAgentList(12).size()+"";
					String agentIO = SmartQue.get()+"";
					writeConsole("[cydetor/services] MONITOR - SmartQue : " + SmartQue.getString());
					// Integer division truncates to whole megabytes.
					String FreeMemory = Runtime.getRuntime().freeMemory()/1024/1024+"";
					String UsedMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024/1024  +"";
					// Integer percentage of heap in use: with 512 MB total and 128 MB free,
					// 100*128/512 = 25 free, so VM_USAGE is "75".
					String agentVM = (100 - ((100 * Runtime.getRuntime().freeMemory()) /  Runtime.getRuntime().totalMemory()))  +"";
					req_msg.getSession().setAttribute("AGENT_IO",agentIO);
					req_msg.getSession().setAttribute("AGENT_SIZE",agentSize);
					req_msg.getSession().setAttribute("DUMMY_SIZE",dummySize);
					req_msg.getSession().setAttribute("VM_FREE_MEMORY",FreeMemory);
					req_msg.getSession().setAttribute("VM_USED_MEMORY",UsedMemory);
					req_msg.getSession().setAttribute("VM_USAGE",agentVM);
				}else if(command.equals("AGENTLIST")){
					/* AGENTLIST 는 별도 처리 없음 */
				}
				/* 세션 전체 삭제 */
				else if ( command.equals( "REMOVE_ALL_SESSION" )){
					agent.clear();
					req_msg.getSession().setAttribute("CODE","00");
				}
				/* 유휴 세션 제거 */
				else if ( command.equals( "REMOVE_DUMMY" )){
					writeConsole("REMOVE_DUMMY START");
					String cut_min = (String) req_msg.getSession().getAttribute("REMAIN_MINUTES");
					// Default of 5 minutes (300000 ms) applies when REMAIN_MINUTES is missing or
					// not a number; Integer.parseInt(null) also throws NumberFormatException. "10"
					// gives 600000 ms.
					int iCut = 5*60*1000;
					int i = 0;
					int j = 0;
					try{
						iCut = Integer.parseInt(cut_min) * (60*1000);
					}catch(NumberFormatException ne){
						writeConsole("[cydetor/services] REMAIN_MINUTES ATTRIBUTE IS EMPTY OR WRONG" + cut_min);						
					}catch(Exception e){
						writeConsole("[cydetor/services] ERROR AT PARSING REMAIN_MINUTES : " + cut_min);
					}
					
					writeConsole("SET REMAIN_MINUTES = " + iCut);
					try{
						long now = System.currentTimeMillis();
						List<CydetorAgentSession> alist = agent.getAgentList(12);
						if(alist != null){
							// START_COUNT is the list size before any removal; j becomes
							// REMOVE_COUNT.
							i = alist.size();
							for(CydetorAgentSession wa : alist ){
								long createTime = wa.getCreateTime();
								// Strictly older than the cutoff: with the default, a session
								// created 7 minutes ago (420000 ms) is expired, while one exactly
								// 300000 ms old is kept.
								if(  (now-createTime) > iCut){
									writeConsole("\tcreateTime : " + createTime);
									writeConsole("\tnow : " + now);
									writeConsole("\tiCut : " +iCut + "\t"+ ((now-createTime) > iCut));
									agent.expire(wa.getID(), false);
									j++;
								}
							}					
						}
						else{
							writeConsole("NO DUMMY AGENT");
						}

					}catch(Exception e){
						writeConsole("[CydetorServices] ERROR AT REMOVE DUMMY AGENT");
						e.printStackTrace();
						// Rethrown to the outer catch, which sets CODE "90" and skips the
						// START_COUNT, REMOVE_COUNT and CODE "00" attributes.
						throw e;
					}
					writeConsole("DUMMY REMOVED");
					req_msg.getSession().setAttribute("START_COUNT",String.valueOf(i));
					req_msg.getSession().setAttribute("REMOVE_COUNT",String.valueOf(j));
					req_msg.getSession().setAttribute("CODE","00");
				}
			}
			else{
				req_msg.getSession().setAttribute("RESULT", "NO_COMMAND");
			}
		}catch(Exception e){
			e.printStackTrace();
			req_msg.getSession().setAttribute("CODE", "90");
			writeConsole("[ERROR][Monitor.monitor_jvm] Error Message : " + e.getMessage());
		}
	}
	
	/* HTML 출력용 이스케이프 */
	private static String escapeHtml(Object value){
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for(int k = 0; k < s.length(); k++){
			char c = s.charAt(k);
			switch(c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static void writeConsole(String args){
		if(writeConsole)
			System.out.println(args);
	}
	
	/**
	 * Overwritten by the next service call.
	 */
	public static void setConsole(boolean tf){
		writeConsole = tf;
	}
	
	public static void getAgentInfo(){
		
	}
	
}
