/*
 * Holds one shared access policy instance, reached through getInstance.
 */
package com.cydetor.policy.meritz;

import com.cydetor.policy.AdoptPolicy;

/* 접근 정책 (Access Adopt) */
public class AA extends AdoptPolicy {
	private static final AA instance = new AA();

	public static AA getInstance() {
		return instance;
	}
}
