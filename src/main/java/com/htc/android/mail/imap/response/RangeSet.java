/*
 * Collects "a:b" ranges and single numbers from comma-separated specs, keeps a running count of
 * the numbers they cover, and renders them as one parenthesized SQL condition. Repeated addSpec
 * calls accumulate.
 */
package com.htc.android.mail.imap.response;

import com.htc.android.mail.DeviceUtils;

import java.util.ArrayList;

public class RangeSet {
	private ArrayList<NumberRange> ranges = new ArrayList<NumberRange>();
	private ArrayList<String> singles = new ArrayList<String>();
	/**
	 * Sum of the range sizes plus one per accepted single value; overlapping or repeated entries
	 * are counted again each time.
	 */
	private int count = 0;
	public void addSpec(String spec) {
		String[] specs = spec.split(",");
		for(String s : specs) {
			if(s.contains(":")) {
				NumberRange range = NumberRange.parse(s);
				if(range!=null) {
					ranges.add(range);
					count += range.size();
				}
			}
			else {
				try {
					// Parsing and printing again normalizes the value, so " 007" is stored as "7".
					// A non-number is logged and skipped, and count is unchanged.
					singles.add(Long.toString(Long.parseLong(s.trim())));
					count ++;
				}
				catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public int getCount() {
		return count;
	}
	/**
	 * Builds an SQL condition matching uidCol against all ranges and single values.
	 */
	public String buildWhereClause(String uidCol) {
		StringBuffer sb = new StringBuffer();
		int size = ranges.size();
		if(size > 0)
			sb.append(" ( ").append(ranges.get(0).buildWhereClause(uidCol)).append(" ) ");
		for(int i=1; i<size; i++) {
			sb.append(" OR ").append(" ( ").append(ranges.get(i).buildWhereClause(uidCol)).append(" ) ");
		}
		String _singles = DeviceUtils.joinList(singles, false);
		String sql = "";
		// With ranges and singles, the result has the form ( ( range ) OR ( range ) ) OR ( uidCol
		// IN ( singles ) ), and the return wraps it once more.
		if(sb.length() > 0 && _singles.length() > 0) {
			sql = " ( " + sb.append(" ) ")
			  .append(" OR ")
			  .append(" ( ").append(uidCol).append(" IN ( ").append(_singles).append(" ) ").append(" ) ")
			  .toString();
		}
		else if(sb.length() == 0 && _singles.length() == 0) {
			sql = "";
		}
		else {
			if(sb.length()>0) {
				sql = sb.toString();
			}
			else if(_singles.length()>0) {
				sql = uidCol + " IN ( "+ _singles + " ) ";
			}
		}
        // An empty set yields an empty string rather than a condition. Any other result gets one
        // more pair of parentheses, so it combines with other conditions as a unit.
        return sql.length() > 0 ? " ( " + sql + " ) " : sql;
    }
}
