/*
 * Handles POST messages read through the listener whose application code contains "SSO".
 * POLICY_RELOAD reloads one policy singleton (AA, AL, DA or DL) from the database.
 * REALTIME_POLICY_ADD and REALTIME_POLICY_DEL change the mapping entries of AL in place. After
 * dispatch the same message is written back, so results reach the caller as the session attributes
 * POLICYSET and CODE. A reload reads the default from T_CYDETOR_POLICIES, then the matching rows
 * of T_CYDETOR_MATTERS. It sorts their data into lists by itemcode, hands the lists to the
 * singleton through setPolicy, and records the load with DBUtil.updatePolicyLoad.
 */
package com.cydetor.servlet;

import com.cydetor.DBUtil;
import com.cydetor.policy.meritz.AA;
import com.cydetor.policy.meritz.AL;
import com.cydetor.policy.meritz.DA;
import com.cydetor.policy.meritz.DL;
import com.wow.cydetor.agent.CydetorAgentSession;
import com.wow.cydetor.agent.CydetorListener;
import com.wow.cydetor.session.ISessionMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Policy extends HttpServlet {
	private static final long serialVersionUID = 1000001909L;
	
	/**
	 * Only prints a console marker; the response body is left empty.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		System.out.println("============= GET METHOD ================= ");
	
	}
	
	/**
	 * A null app code or command is replaced by a placeholder so that contains and equals cannot
	 * throw. Any other code or command skips both helpers, and the message is echoed back
	 * unchanged.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
     		String receiveAppCode = ""; // 受信後のAPPコード
			String command = "";	// 受信後のCOMMAND
     		
			CydetorListener listener = new CydetorListener(req, resp);
			ISessionMessage req_msg = listener.read();
			{
				receiveAppCode = ((CydetorAgentSession)req_msg.getSession()).getAppCode();					// セッションから"APPコード"を取得
		 		if(receiveAppCode == null) receiveAppCode = "NO_APPCODE";
		 		
		 		command = (String)req_msg.getSession().getAttribute("COMMAND");		// セッションから"COMMAND"を取得
		 		if(command == null) command = "NO_COMMAND";
		 		if(receiveAppCode.contains("SSO") && command.equals("POLICY_RELOAD")) {	// SSO登録 と POLICY_RELOAD
		 			policy_set(req_msg);		// -- メモリポリシーセット ----------------------------------------------
		 		} else if(receiveAppCode.contains("SSO") && (command.equals("REALTIME_POLICY_ADD") || command.equals("REALTIME_POLICY_DEL"))) {
		 			policy_adopt(req_msg);
		 		}
			}
			// The write comes after dispatch so that attributes set by the helpers go into the
			// reply. Both helpers catch their own exceptions, so the 500 path is reached mainly
			// through listener or cast failures.
			listener.write(req_msg);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("[ERROR][Policy.doPost] Error Message : " + e.getMessage());
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Re-checks the app code and command itself, so it acts only for an SSO POLICY_RELOAD. A
	 * POLICY_CODE other than AA, AL, DA or DL, including null, loads nothing but still sets
	 * POLICYSET and CODE "00".
	 */
	private void policy_set(ISessionMessage req_msg) {
		String receiveAppCode = ""; // 受信後のAPPコード
		String command = ""; // 受信後のCOMMAND

		try {

			receiveAppCode = ((CydetorAgentSession) req_msg.getSession()).getAppCode(); // セッションから"APPコード"を取得
			if (receiveAppCode == null)
				receiveAppCode = "NO_APPCODE";

			command = (String) req_msg.getSession().getAttribute("COMMAND"); // セッションから"COMMAND"を取得
			if (command == null)
				command = "NO_COMMAND";

			// SSO登録 と POLICY_RELOAD
			if (receiveAppCode.contains("SSO") && command.equals("POLICY_RELOAD")) {
				
				// ポリシーコードを中心にロードする。
				String policycode = (String) req_msg.getSession().getAttribute("POLICY_CODE");
				
				if ("AA".equals(policycode)) {
										
					AA policyAccessAdopt = AA.getInstance();
					String sql = "select * from T_CYDETOR_POLICIES where policyCode='AA'";
					Vector<HashMap<String, Object>> rows = DBUtil.getResultSet(sql);
					String policyAccessAdopt_defalutPolicy = "";
					// Keeps the allowed value of the last policy row. With no rows it stays "",
					// the default becomes "deny" and the matters query asks for allowed=''.
					for (HashMap<String, Object> data : rows){
						policyAccessAdopt_defalutPolicy = (String)data.get("allowed");
					}	
					// Only "AW" maps to "allow"; every other value maps to "deny". A null allowed
					// column throws here, and the catch then sets CODE "90".
					policyAccessAdopt.setDefaultPolicy(policyAccessAdopt_defalutPolicy.equals("AW") ? "allow" : "deny");
					
					// Loads only the matter rows whose allowed value equals the default just read
					// and whose metaCode is NR.
					sql = "select * from T_CYDETOR_MATTERS where policyCode='AA'  and allowed='"+policyAccessAdopt_defalutPolicy+"' and metaCode='NR'";
					Vector<HashMap<String, Object>> rowsAA = DBUtil.getResultSet(sql);
					
					// データ所属タイプ別としてロード
					Vector<String> vUserid = new Vector<String>();
					Vector<String> vDivCode = new Vector<String>();
					Vector<String> vAccessIP = new Vector<String>();
					Vector<String> vEamCode = new Vector<String>();			
					 
					// Rows with itemcode ID, DV, IP or EM fill the userid, divCode, accessIP and
					// eamCode lists; rows with any other itemcode are ignored.
					for (HashMap<String, Object> data : rowsAA){
					
						if ("ID".equals(data.get("itemcode"))) {
							vUserid.add((String)data.get("data"));
						} else if ("DV".equals(data.get("itemcode"))) {
							vDivCode.add((String)data.get("data")); 
						} else if ("IP".equals(data.get("itemcode"))) {
							vAccessIP.add((String)data.get("data"));
						} else if ("EM".equals(data.get("itemcode"))) {
							vEamCode.add((String)data.get("data"));
						}
					}
					
					policyAccessAdopt.setPolicy("userid", vUserid);
					policyAccessAdopt.setPolicy("divCode", vDivCode);
					policyAccessAdopt.setPolicy("accessIP", vAccessIP);
					policyAccessAdopt.setPolicy("eamCode", vEamCode);
					
					// Runs only after all four setPolicy calls, and passes the raw allowed value,
					// not "allow" or "deny".
					DBUtil.updatePolicyLoad(policycode, policyAccessAdopt_defalutPolicy); 
					
				} else if ("AL".equals(policycode)) {

					// Follows the same default and query steps as AA, but sorts itemcodes MP, ID
					// and IP into mapping, userid and accessIP.
					AL policyAccessAllow = AL.getInstance();
					String sql = "select * from T_CYDETOR_POLICIES where policyCode='AL'";
					Vector<HashMap<String, Object>> rows = DBUtil.getResultSet(sql);
					String policyAccessAllow_defalutPolicy = "";
					for (HashMap<String, Object> data : rows){
						policyAccessAllow_defalutPolicy = (String)data.get("allowed");
					}	
					
					policyAccessAllow.setDefaultPolicy(policyAccessAllow_defalutPolicy.equals("AW") ? "allow" : "deny"); 
					
					sql = "select * from T_CYDETOR_MATTERS where policyCode='AL'  and allowed='"+policyAccessAllow_defalutPolicy+"' and metaCode='NR'";
					rows = DBUtil.getResultSet(sql);

					// データ所属タイプ別としてロード
					Vector<String> mapping = new Vector<String>();
					Vector<String> specialid = new Vector<String>();
					Vector<String> sharedip = new Vector<String>();


					for (HashMap<String, Object> data : rows){
						if ("MP".equals(data.get("itemcode"))) {
							String mappingString = (String)data.get("data");
							
							String[] ips = mappingString.split(";");
							
							// "id;ip" 形式、ipが"*"で終わる場合は1～255に展開
							if(ips.length>1){
								String id = ips[0];
								String ip = ips[1];
								if (ip.contains("*")) {
									for (int i=1 ; i<=255 ; i++) {
										mapping.add(id+";"+ip.subSequence(0, ip.length()-1)+i);  
									}
								} else {
									// Adds the original data string unchanged, including any parts
									// after the second ';'.
									mapping.add((String)data.get("data")); 
								}
							}							
							
						} else if ("ID".equals(data.get("itemcode"))) {
							specialid.add((String)data.get("data"));
							
						} else if ("IP".equals(data.get("itemcode"))) {
							sharedip.add((String)data.get("data"));
						}
					}
					policyAccessAllow.setPolicy("mapping", mapping);
					policyAccessAllow.setPolicy("userid", specialid);
					policyAccessAllow.setPolicy("accessIP", sharedip);
					DBUtil.updatePolicyLoad(policycode, policyAccessAllow_defalutPolicy);
					
				} else if ("DA".equals(policycode)) {
					// Same steps as AA, with DA in both queries and in updatePolicyLoad.
					DA policyDuploginAdopt = DA.getInstance(); 
					
					String sql = "select * from T_CYDETOR_POLICIES where policyCode='DA'";					
					Vector<HashMap<String, Object>> rows = DBUtil.getResultSet(sql);
					String policyDuploginAdopt_defalutPolicy = "";
					for (HashMap<String, Object> data : rows){
						policyDuploginAdopt_defalutPolicy = (String)data.get("allowed");
					}	
					policyDuploginAdopt.setDefaultPolicy(policyDuploginAdopt_defalutPolicy.equals("AW") ? "allow" : "deny");

					sql = "select * from T_CYDETOR_MATTERS where policyCode='DA'  and allowed='"+policyDuploginAdopt_defalutPolicy+"' and metaCode='NR'";
					Vector<HashMap<String, Object>> rowsDA = DBUtil.getResultSet(sql);
					
					// データ所属タイプ別としてロード
					Vector<String> vUserid = new Vector<String>();
					Vector<String> vDivCode = new Vector<String>();
					Vector<String> vAccessIP = new Vector<String>();
					Vector<String> vEamCode = new Vector<String>();			
					 
					for (HashMap<String, Object> data : rowsDA){
						if ("ID".equals(data.get("itemcode"))) {
							vUserid.add((String)data.get("data"));
						} else if ("DV".equals(data.get("itemcode"))) {
							vDivCode.add((String)data.get("data")); 
						} else if ("IP".equals(data.get("itemcode"))) {
							vAccessIP.add((String)data.get("data"));
						} else if ("EM".equals(data.get("itemcode"))) {
							vEamCode.add((String)data.get("data"));
						}
					}
					
					policyDuploginAdopt.setPolicy("userid", vUserid);
					policyDuploginAdopt.setPolicy("divCode", vDivCode);
					policyDuploginAdopt.setPolicy("accessIP", vAccessIP);
					policyDuploginAdopt.setPolicy("eamCode", vEamCode);

					DBUtil.updatePolicyLoad(policycode, policyDuploginAdopt_defalutPolicy);

				} else if ("DL".equals(policycode)) {
					// Same steps as AA, with DL in both queries and in updatePolicyLoad.
					DL policyDuploginAllow = DL.getInstance();
					String sql = "select * from T_CYDETOR_POLICIES where policyCode='DL'";
					Vector<HashMap<String, Object>> rows = DBUtil.getResultSet(sql);
					String policyDuploginAllow_defalutPolicy = "";
					for (HashMap<String, Object> data : rows){
						policyDuploginAllow_defalutPolicy = (String)data.get("allowed");
					}	
					policyDuploginAllow.setDefaultPolicy(policyDuploginAllow_defalutPolicy.equals("AW") ? "allow" : "deny");
					sql = "select * from T_CYDETOR_MATTERS where policyCode='DL'  and allowed='"+policyDuploginAllow_defalutPolicy+"' and metaCode='NR'";
					Vector<HashMap<String, Object>> rowsDL = DBUtil.getResultSet(sql);
					// データ所属タイプ別としてロード
					Vector<String> vUserid = new Vector<String>();
					Vector<String> vDivCode = new Vector<String>();
					Vector<String> vAccessIP = new Vector<String>();
					Vector<String> vEamCode = new Vector<String>();			
					 
					for (HashMap<String, Object> data : rowsDL){
						if ("ID".equals(data.get("itemcode"))) {
							vUserid.add((String)data.get("data"));
						} else if ("DV".equals(data.get("itemcode"))) {
							vDivCode.add((String)data.get("data")); 
						} else if ("IP".equals(data.get("itemcode"))) {
							vAccessIP.add((String)data.get("data"));
						} else if ("EM".equals(data.get("itemcode"))) {
							vEamCode.add((String)data.get("data"));
						}
					}
					
					policyDuploginAllow.setPolicy("userid", vUserid);
					policyDuploginAllow.setPolicy("divCode", vDivCode);
					policyDuploginAllow.setPolicy("accessIP", vAccessIP);
					policyDuploginAllow.setPolicy("eamCode", vEamCode);
					DBUtil.updatePolicyLoad(policycode, policyDuploginAllow_defalutPolicy);
				}
				// POLICYSET carries this instance's WAIN value; CODE "00" follows any branch that
				// did not throw.
				req_msg.getSession().setAttribute("POLICYSET", System.getProperty("WAIN"));
				req_msg.getSession().setAttribute("CODE" , "00"); 
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("[ERROR][Policy.policy_reload] Error Message : " + e.getMessage());
			// A failure sets CODE "90". POLICYSET is left unset, because the exception skips the
			// lines that set it.
			req_msg.getSession().setAttribute("CODE", "90");
		}
	}

	/**
	 * Acts only on AL, and again re-checks the SSO app code and command. The catch only logs, so
	 * after a failure the reply keeps whatever CODE the message already carried.
	 */
	private void policy_adopt(ISessionMessage req_msg) {
		String receiveAppCode = ""; // 受信後のAPPコード
		String command = ""; // 受信後のCOMMAND

		try {

			receiveAppCode = ((CydetorAgentSession) req_msg.getSession()).getAppCode(); // セッションから"APPコード"を取得
			if (receiveAppCode == null)
				receiveAppCode = "NO_APPCODE";

			command = (String) req_msg.getSession().getAttribute("COMMAND"); // セッションから"COMMAND"を取得
			if (command == null)
				command = "NO_COMMAND";
			// SSO登録 と REALTIME_POLICY_ADD
			if (receiveAppCode.contains("SSO") && command.equals("REALTIME_POLICY_ADD"))  {

				AL policy = AL.getInstance();
				String data = (String) req_msg.getSession().getAttribute("MAPPINGDATA");
				String data_del = (String) req_msg.getSession().getAttribute("MAPPINGDATA_DEL");
				
				// For an add, MAPPINGDATA is applied first and MAPPINGDATA_DEL second, both from
				// the same message.
				policy.addPolicyMapping(data);
				policy.delPolicyMapping(data_del);
				req_msg.getSession().setAttribute("POLICYSET", System.getProperty("WAIN"));
				req_msg.getSession().setAttribute("CODE" , "00"); 
			} else if (receiveAppCode.contains("SSO") && command.equals("REALTIME_POLICY_DEL"))  {
				
				AL policy = AL.getInstance();
				String data = (String) req_msg.getSession().getAttribute("MAPPINGDATA");
				
				// For a delete, only MAPPINGDATA is used; any MAPPINGDATA_DEL attribute is not
				// read.
				policy.delPolicyMapping(data);
				req_msg.getSession().setAttribute("POLICYSET", System.getProperty("WAIN"));
				req_msg.getSession().setAttribute("CODE" , "00"); 
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("[ERROR][Policy.policy_adopt] Error Message : " + e.getMessage());
		}
	}
}
