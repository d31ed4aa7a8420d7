package com.cydetor.policy.meritz;

import com.cydetor.policy.AdoptPolicy;

/* 중복 로그인 정책 (Duplogin Adopt) */
public class DA extends AdoptPolicy {
	private static final DA instance = new DA();

	public static DA getInstance() {
		return instance;
	}
}
