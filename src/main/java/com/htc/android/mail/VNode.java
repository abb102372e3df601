/*
 * Mutable holder for a name, an integer status starting at 1, and an initially empty property
 * list.
 */
package com.htc.android.mail;

import java.util.ArrayList;

public class VNode {
	public String VName;
	public int parseStatus;
	public ArrayList<PropertyNode> propList;

	public VNode() {
		this.propList = new ArrayList<PropertyNode>();
		this.parseStatus = 1;
	}
}
