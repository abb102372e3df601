/*
 * Mutable holder for a sync pass's position. Count is fixed at construction, while offset, limit
 * and total can be changed through setters.
 */
package com.htc.android.mail.sync;

public class SyncCounter {
	private long limit;
	private long offset;
	private long count;
	private long total;
	
	/**
	 * The arguments come in the order count, offset, limit, total, which differs from the field
	 * order.
	 */
	SyncCounter(long cnt, long offs, long lmt, long ttl) {
		count = cnt;
		offset = offs;
		limit = lmt;
		total = ttl;
	}

	public void setLimit(long limit) {
		this.limit = limit;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setTotal(long total) {
		this.total = total;
	}
	
	public long getCount() {
		return count;
	}
	
	public long getLimit() {
		return limit;
	}
	
	public long getOffset() {
		return offset;
	}
	
	public long getTotal() {
		return total;
	}

	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		// Renders offset, limit and total as comma-separated values and leaves out count. For
		// example, offset 20, limit 10 and total 57 gives "20,10,57".
		stringBuffer.append(String.valueOf(offset)).append("," + String.valueOf(limit)).append("," + String.valueOf(total));
		return stringBuffer.toString();
	}
}
