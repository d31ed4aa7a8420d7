/*
 * Tests the /monitor endpoint: JVM figures for a posted message, and policy logs asked for by date
 * through GET. writeLogs writes today's log and a dated one under target/test-logs, one
 * time|code|user|ip|result per line. line builds each expected JSON entry with server Server1.
 */
package com.cydetor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cydetor.Common;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class MonitorTest extends WebAppTest {
	/**
	 * The first ten characters of the formatted time give today as yyyy-MM-dd; asking for that
	 * date should read the file that has no date suffix.
	 */
	private static final String TODAY = Common.getDateFromLAT(System.currentTimeMillis()).substring(0, 10);

	@BeforeClass
	public static void writeLogs() throws Exception {
		Path dir = Files.createDirectories(Paths.get("target/test-logs"));
		// The non-log line has one field, so it is dropped and appears in no expected answer.
		Files.write(dir.resolve("MERITZ1_Policy.log"), Arrays.asList(
				"09:00:01|AA|kim|10.1.2.3|deny",
				"not a log line",
				"09:00:02|AA|lee|10.1.2.4|allow",
				"09:00:03|DL|park|10.1.2.5|deny"), StandardCharsets.UTF_8);
		Files.write(dir.resolve("MERITZ1_Policy.log.2026-01-02"), Arrays.asList(
				"08:00:01|DA|choi|10.1.2.6|allow",
				"08:00:02|AL|jung|10.1.2.7|deny"), StandardCharsets.UTF_8);
	}

	private static String line(String time, String code, String user, String ip, String result) {
		return "{\"server\":\"Server1\",\"time\":\"" + time + "\",\"policycode\":\"" + code + "\",\"userid\":\"" + user
				+ "\",\"ip\":\"" + ip + "\",\"result\":\"" + result + "\"}";
	}

	@Test
	public void jvmFiguresForNoCommandOrServerMonitorJvm() throws Exception {
		for (String body : new String[] { "ID=j", "ID=j\nCOMMAND=SERVER_MONITOR_JVM" }) {
			Properties answer = post("/monitor", body);
			assertEquals("WAIN01", answer.getProperty("INSTANCE"));
			for (String key : new String[] { "TotalMemory", "FreeMemory", "UsedMemory", "AvailableProcessors" })
				Long.parseLong(answer.getProperty(key));
		}
		// An unknown command gets an answer without INSTANCE.
		assertFalse(post("/monitor", "ID=j\nCOMMAND=OTHER").containsKey("INSTANCE"));
	}

	@Test
	public void policyLogOfTodayWithFilters() throws Exception {
		String aa = line("09:00:01", "AA", "kim", "10.1.2.3", "deny");
		String dl = line("09:00:03", "DL", "park", "10.1.2.5", "deny");
		// Entries come in file order and are joined by a comma and a newline; the last one ends
		// with a newline alone.
		assertEquals(aa + ",\n" + line("09:00:02", "AA", "lee", "10.1.2.4", "allow") + ",\n" + dl + "\n",
				get("/monitor?cmd=getPolicyLog&logdate=" + TODAY));
		// filter=deny keeps kim and park, and adding policycode=AA leaves only kim.
		assertEquals(aa + ",\n" + dl + "\n", get("/monitor?cmd=getPolicyLog&filter=deny&logdate=" + TODAY));
		assertEquals(aa + "\n", get("/monitor?cmd=getPolicyLog&policycode=AA&filter=deny&logdate=" + TODAY));
	}

	@Test
	public void policyLogOfAnEarlierDay() throws Exception {
		assertEquals(line("08:00:02", "AL", "jung", "10.1.2.7", "deny") + "\n",
				get("/monitor?cmd=getPolicyLog&policycode=AL&logdate=2026-01-02"));
	}

	@Test
	public void dupLoginLogHoldsDaAndDlOnly() throws Exception {
		assertEquals(line("09:00:03", "DL", "park", "10.1.2.5", "deny") + "\n", get("/monitor?cmd=getDupLoginLog&logdate=" + TODAY));
		// Only DA and DL lines are kept from either file; the AA and AL lines are dropped.
		assertEquals(line("08:00:01", "DA", "choi", "10.1.2.6", "allow") + "\n", get("/monitor?cmd=getDupLoginLog&logdate=2026-01-02"));
	}

	@Test
	public void missingOrPathLogdateGivesEmptyAnswer() throws Exception {
		// A date with no file and a path-like date both give an empty body.
		assertEquals("", get("/monitor?cmd=getPolicyLog&logdate=1999-01-01"));
		assertEquals("", get("/monitor?cmd=getDupLoginLog&logdate=../../x"));
	}
}
