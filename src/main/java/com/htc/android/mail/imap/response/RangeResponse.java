/*
 * An ImapValue that accumulates comma-separated numbers and ranges in a RangeSet, which supplies
 * the count and the SQL filter.
 */
package com.htc.android.mail.imap.response;

public class RangeResponse extends ImapValue {
	private RangeSet ranges = new RangeSet();
	public RangeResponse() {
		this.addFlags(32);
	}
	public int getCount() {
		return ranges.getCount();
	}
	public void addRanges(String spec) {
		if(spec!=null && !"".equals(spec)) {
			ranges.addSpec(spec);
		}
	}
	public String buildWhereClause(String uidCol) {
		return ranges.buildWhereClause(uidCol);
	}
}
