/*
 * Represents an inclusive range of numbers parsed from "low:high" text and turns it into an SQL
 * condition on the absolute value of a column. The constructor orders the bounds, so "9:3" and
 * "3:9" give the same range, and parse returns null when the text has no colon.
 */
package com.htc.android.mail.imap.response;

public class NumberRange {
	private long low;
	private long high;
	public static NumberRange parse(String spec) {
		NumberRange range = null;
		int index = spec.indexOf(':');
		if(index!=-1) {
			String l = spec.substring(0,index);
			String h = spec.substring(++index, spec.length());
			range = new NumberRange(l,h);
		}
		return range;
	}
	public NumberRange(long l, long h) {
		if(l<h) {
			low = l;
			high = h;
		}
		else {
			low = h;
			high = l;
		}
	}
	public int size() {
		// Inclusive count: for 3:9 it is 9 - 3 + 1 = 7.
		return (int)(high-low+1);
	}
	public NumberRange(String l, String h) {
		this(Long.parseLong(l), Long.parseLong(h));
	}
	/**
	 * Builds an SQL condition that matches ABS(uidCol) within this range.
	 */
	public String buildWhereClause(String uidCol) {
		StringBuffer sb = new StringBuffer();
		sb.append(" ABS(").append(uidCol).append(") ")
		  .append(" <= ").append(high)
		  .append(" AND ")
		  .append(" ABS(").append(uidCol).append(") ")
		  .append(" >= ").append(low);
		return sb.toString();
	}
}
