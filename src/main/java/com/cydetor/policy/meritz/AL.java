/*
 * A shared instance whose mapping list grows or shrinks one entry at a time.
 */
package com.cydetor.policy.meritz;

import com.cydetor.policy.AdoptPolicy;

import java.util.Vector;

/* 접근 허용 정책 (Access Allow) : mapping 은 "id;ip" 목록 */
public class AL extends AdoptPolicy {
	private static final AL instance = new AL();

	public static AL getInstance() {
		return instance;
	}

	public synchronized void addPolicyMapping(String data) {
		if (data == null)
			return;
		// The list is made on the first add, so a delete before any add does nothing.
		if (policies.get("mapping") == null)
			policies.put("mapping", new Vector<String>());
		policies.get("mapping").add(data);
	}

	public synchronized void delPolicyMapping(String data) {
		if (data == null || policies.get("mapping") == null)
			return;
		policies.get("mapping").remove(data);
	}
}
