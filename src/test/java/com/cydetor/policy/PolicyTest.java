/*
 * Tests the /policy endpoint of the running web app against the database named by db.url. Each
 * test posts a Properties message through send. It then reads the policy singletons' fields
 * directly, which it can do because it shares their package.
 */
package com.cydetor.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cydetor.DBUtil;
import com.cydetor.policy.meritz.AA;
import com.cydetor.policy.meritz.AL;
import com.cydetor.policy.meritz.DA;
import com.cydetor.policy.meritz.DL;
import com.cydetor.servlet.WebAppTest;
import com.wow.cydetor.session.CydetorSessionManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class PolicyTest extends WebAppTest {

	/**
	 * Runs once per class, after WebAppTest's own BeforeClass has started the server.
	 */
	@BeforeClass
	public static void loadDatabase() throws Exception {
		try (Connection con = DriverManager.getConnection(CydetorSessionManager.getInstance().getProperty("db.url"), "sa", "");
				Statement st = con.createStatement()) {
			st.execute("runscript from 'src/main/resources/schema.sql'");
			st.execute("insert into T_CYDETOR_POLICIES (policyCode, allowed) values ('AA','AW'), ('DA','DN'), ('DL','AW'), ('AL','AW')");
			// Each policy gets one value for each matter type ID, DV, IP and EM, which reload
			// should give back as userid, divCode, accessIP and eamCode. AL instead gets two MP
			// rows, one of them with a star.
			st.execute("insert into T_CYDETOR_MATTERS values "
					+ "('AA','AW','NR','ID','kim'), ('AA','AW','NR','DV','D01'), ('AA','AW','NR','IP','10.1.2.3'), ('AA','AW','NR','EM','E01'), "
					+ "('DA','DN','NR','ID','lee'), ('DA','DN','NR','DV','D02'), ('DA','DN','NR','IP','10.1.2.4'), ('DA','DN','NR','EM','E02'), "
					+ "('DL','AW','NR','ID','park'), ('DL','AW','NR','DV','D03'), ('DL','AW','NR','IP','10.1.2.5'), ('DL','AW','NR','EM','E03'), "
					+ "('AL','AW','NR','MP','kim;10.0.0.*'), ('AL','AW','NR','MP','lee;10.0.1.7'), ('AL','AW','NR','ID','park'), ('AL','AW','NR','IP','10.0.2.1')");
		}
	}

	private static Properties send(String appCode, String body) throws Exception {
		// Every message carries session ID p and the given app code, one key=value per line.
		return post("/policy", "ID=p\nAPPCODE=" + appCode + "\n" + body);
	}

	@Test
	public void reloadSetsDefaultAndListsAndRecordsTheLoad() throws Exception {
		AdoptPolicy[] policies = { AA.getInstance(), DA.getInstance(), DL.getInstance() };
		// Expectations follow the inserted rows: allowed AW becomes allow, and DN becomes deny.
		String[][] expected = { { "AA", "allow", "kim", "D01", "10.1.2.3", "E01" }, { "DA", "deny", "lee", "D02", "10.1.2.4", "E02" },
				{ "DL", "allow", "park", "D03", "10.1.2.5", "E03" } };
		for (int i = 0; i < policies.length; i++) {
			String[] e = expected[i];
			Properties answer = send("SSO", "COMMAND=POLICY_RELOAD\nPOLICY_CODE=" + e[0]);
			assertEquals("00", answer.getProperty("CODE"));
			assertEquals("WAIN01", answer.getProperty("POLICYSET"));
			assertEquals(e[1], policies[i].defaultPolicy);
			assertEquals(Arrays.asList(e[2]), policies[i].policies.get("userid"));
			assertEquals(Arrays.asList(e[3]), policies[i].policies.get("divCode"));
			assertEquals(Arrays.asList(e[4]), policies[i].policies.get("accessIP"));
			assertEquals(Arrays.asList(e[5]), policies[i].policies.get("eamCode"));
			// A non-null loadTime shows that the reload stamped the row; the key is lowercase
			// because getResultSet lowercases labels.
			assertNotNull(DBUtil.getResultSet("select loadTime from T_CYDETOR_POLICIES where policyCode='" + e[0] + "'").get(0).get("loadtime"));
		}
	}

	@Test
	public void reloadOfAlExpandsStarMapping() throws Exception {
		assertEquals("00", send("SSO_ADMIN", "COMMAND=POLICY_RELOAD\nPOLICY_CODE=AL").getProperty("CODE"));
		AL al = AL.getInstance();
		Vector<String> mapping = al.policies.get("mapping");
		// kim;10.0.0.* expands to last octets 1 through 255, which is 255 entries; lee's single
		// entry makes 256. So index 254 is .255 and index 255 is lee.
		assertEquals(256, mapping.size());
		assertEquals("kim;10.0.0.1", mapping.get(0));
		assertEquals("kim;10.0.0.255", mapping.get(254));
		assertEquals("lee;10.0.1.7", mapping.get(255));
		assertEquals(Arrays.asList("park"), al.policies.get("userid"));
		assertEquals(Arrays.asList("10.0.2.1"), al.policies.get("accessIP"));
	}

	@Test
	public void realtimeAddAndDelChangeMapping() throws Exception {
		AL al = AL.getInstance();
		// The mapping is reset first because the singleton keeps its state from whichever test ran
		// before.
		al.setPolicy("mapping", new Vector<String>(Arrays.asList("kim;10.0.0.1")));
		// One add message can both add and delete: lee is added and kim is removed in the same
		// request.
		assertEquals("00", send("SSO", "COMMAND=REALTIME_POLICY_ADD\nMAPPINGDATA=lee;10.0.0.2\nMAPPINGDATA_DEL=kim;10.0.0.1").getProperty("CODE"));
		assertEquals(Arrays.asList("lee;10.0.0.2"), al.policies.get("mapping"));
		assertEquals("00", send("SSO", "COMMAND=REALTIME_POLICY_ADD\nMAPPINGDATA=park;10.0.0.3").getProperty("CODE"));
		assertEquals("00", send("SSO", "COMMAND=REALTIME_POLICY_DEL\nMAPPINGDATA=lee;10.0.0.2").getProperty("CODE"));
		assertEquals(Arrays.asList("park;10.0.0.3"), al.policies.get("mapping"));
	}

	@Test
	public void appCodeWithoutSsoChangesNothing() throws Exception {
		AL al = AL.getInstance();
		al.setPolicy("mapping", new Vector<String>());
		// App code APP gets an answer without CODE and leaves the mapping empty, for adds and
		// reloads alike.
		assertFalse(send("APP", "COMMAND=REALTIME_POLICY_ADD\nMAPPINGDATA=kim;10.0.0.1").containsKey("CODE"));
		assertFalse(send("APP", "COMMAND=POLICY_RELOAD\nPOLICY_CODE=AL").containsKey("CODE"));
		assertTrue(al.policies.get("mapping").isEmpty());
	}
}
