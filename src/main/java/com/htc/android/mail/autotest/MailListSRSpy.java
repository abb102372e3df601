package com.htc.android.mail.autotest;

import android.text.TextUtils;
import android.util.Log;

import com.htc.android.mail.MultipleActivitiesMain;
import com.htc.lib1.autotest.middleware.ISRSpy;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Spy that exposes the state of the mail list to the autotest middleware.
 */

public final class MailListSRSpy implements ISRSpy {
    private static final String TAG = "MailListSRSpy";
   
    //  All methods need to be exposed 
    private String[] mMethodList;
    //  The weak reference of target activity
    private WeakReference<MultipleActivitiesMain.AccountActions> mTarget;
    

    /**
     * Constructor
     * @param ref The target activity
     */
    public MailListSRSpy(WeakReference<MultipleActivitiesMain.AccountActions> ref) {
        mTarget = ref;
        // Get all the public methods of this spy for the spy proxy
        Method[] methods = this.getClass().getMethods();
        mMethodList = new String[methods.length];
        // Convert method into string format
        for (int index = 0; index < mMethodList.length; ++index) {   
            // toGenericString keeps the full signature with parameter and return types, so
            // overloads stay distinguishable in the exposed list.
            mMethodList[index] = methods[index].toGenericString();                               
        }                            
    }

    @Override
    public String[] getMethodList() {
        return mMethodList;
    }
    
    /**
     * Check thread view is enabled
     */
    public boolean isThreadViewEnabled() {
        // The spy holds the activity only weakly; once it is collected every query answers with
        // its failure value instead of throwing.
        MultipleActivitiesMain.AccountActions activity = mTarget.get();
        if (null == activity) {
            Log.e(TAG, "Activity has been GC");
            return false;
        }
        return activity.canSwitchAccount();
    }
    
    /**
     * Check loading is finished
     */
    public boolean isLoadingFinish() {
        MultipleActivitiesMain.AccountActions activity = mTarget.get();
        if (null == activity) {
            Log.e(TAG, "Activity has been GC");
            return false;
        }
        return activity.isSearchNotShown();
    }
    
    
    /**
     * Get account type by account email address
     * @param emailAddress The email address string of the account
     * @return The account type, -1 on failure
     */
    public int getAccountType(final String emailAddress) {
        // Both failure cases return -1, so a caller cannot tell a collected activity from an empty
        // address.
        MultipleActivitiesMain.AccountActions activity = mTarget.get();
        if (null == activity) {
            Log.e(TAG, "Activity has been GC");
            return -1;
        } else if (TextUtils.isEmpty(emailAddress)) {
            Log.e(TAG, "emailAddress is empty!");
            return -1;
        } else {
            return activity.getAccountIdByEmail(emailAddress);
        }
    }
}
