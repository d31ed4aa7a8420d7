/*
 * Each policy singleton keeps a default policy and named string lists, set under the instance
 * lock. The static readers load a pipe-separated policy log and keep only lines of exactly five
 * fields. Each kept line becomes the inner part of a JSON object with fixed keys. getViolationList
 * filters by policy code and result, and getDupLoginList keeps only codes DA and DL. A log that
 * can't be read gives null, not an empty list.
 */
package com.cydetor.policy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/* 정책 공통 : 기본 정책(allow/deny)과 이름별 목록, 정책 로그 조회 */
public abstract class AdoptPolicy {
	protected String defaultPolicy;
	protected HashMap<String, Vector<String>> policies = new HashMap<String, Vector<String>>();

	public synchronized void setDefaultPolicy(String policy) {
		defaultPolicy = policy;
	}

	public synchronized void setPolicy(String name, Vector<String> list) {
		policies.put(name, list);
	}

	/* 로그 한 줄 : time|policycode|userid|ip|result , 다섯 필드가 아니면 건너뜀. 파일을 읽을 수 없으면 null */
	private static List<String[]> readLog(String file) {
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
		List<String[]> logs = new ArrayList<String[]>();
		for (String line : lines) {
			// The -1 limit keeps trailing empty fields, so "a|b|c|d|" still gives five fields with
			// an empty result.
			String[] f = line.split("\\|", -1);
			if (f.length == 5)
				logs.add(f);
		}
		return logs;
	}

	private static String toJson(String[] f) {
		String[] names = { "time", "policycode", "userid", "ip", "result" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i > 0)
				sb.append(",");
			// Backslashes are escaped before quotes; the other order would double the backslash
			// added for each quote.
			sb.append("\"").append(names[i]).append("\":\"").append(f[i].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
		}
		return sb.toString();
	}

	/* policycode 가 ALL 이면 전체, filter 가 all 이면 전체 */
	public static List<String> getViolationList(String file, String policycode, String filter) {
		List<String[]> logs = readLog(file);
		if (logs == null)
			return null;
		List<String> lst = new ArrayList<String>();
		for (String[] f : logs) {
			if (("ALL".equals(policycode) || f[1].equals(policycode)) && ("all".equals(filter) || f[4].equals(filter)))
				lst.add(toJson(f));
		}
		return lst;
	}

	/* 중복 로그인 정책(DA, DL) 로그 */
	public static List<String> getDupLoginList(String file) {
		List<String[]> logs = readLog(file);
		if (logs == null)
			return null;
		List<String> lst = new ArrayList<String>();
		for (String[] f : logs) {
			if (f[1].equals("DA") || f[1].equals("DL"))
				lst.add(toJson(f));
		}
		return lst;
	}
}
