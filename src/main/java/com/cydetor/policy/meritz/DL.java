package com.cydetor.policy.meritz;

import com.cydetor.policy.AdoptPolicy;

/* 중복 로그인 허용 정책 (Duplogin Allow) */
public class DL extends AdoptPolicy {
	private static final DL instance = new DL();

	public static DL getInstance() {
		return instance;
	}
}
