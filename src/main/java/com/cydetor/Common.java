/*
 * Formats a millisecond epoch time as a local yyyy-MM-dd HH:mm:ss string.
 */
package com.cydetor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Common {

	/* 시각(ms)을 yyyy-MM-dd HH:mm:ss 로 */
	public static String getDateFromLAT(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
