/*
 * Static entry points the 139 screens call to request an account: createStandardAccount, then
 * confirmStandardAccount after a delay, and identifyStandardAccount when replacing an account.
 */
package com.htc.android.mail.chinamail;

public class China139SendMessage {

	static final String TAG = "China139SendMessage";

	public static final void createStandardAccount() {
	}

	@Deprecated
    public static final void createEnterpriseAccount() {

    }
    
    @Deprecated
	public static final void createFreeAccount() {
	
	}

	public static final void cancelStandardAccount() {
	}
	
	@Deprecated
	public static final void canceEnterpriseAccount() {

	}
    
	@Deprecated
	public static final void canceFreeAccount() {

	}

	public static final void confirmStandardAccount() {
	}
    
	public static final void identifyStandardAccount() {
	}
}
