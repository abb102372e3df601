package com.htc.android.mail;

/**
*  class representing an attendee of a meeting
*/
class Attendee {
	public String mName;
	public String mAddr;
	
	/**
	 * Name and address are stored as given; either may be null.
	 */
	public Attendee(String name, String addr) {
		this.mName = name;
		this.mAddr = addr;
	}
}
