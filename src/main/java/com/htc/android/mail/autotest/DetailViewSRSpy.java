/*
 * Autotest spy that records, at construction, the generic signature of every public method of this
 * class, including ones inherited from Object. It returns that list unchanged.
 */
package com.htc.android.mail.autotest;

import com.htc.android.mail.activity.ReadThreadActivity;
import com.htc.lib1.autotest.middleware.ISRSpy;

import java.lang.reflect.Method;

public final class DetailViewSRSpy implements ISRSpy {
    
    private ReadThreadActivity.ActivityReference mTarget;
    private String[] mMethodList;
    
    public DetailViewSRSpy(ReadThreadActivity.ActivityReference activity) {
        mTarget = activity;
        // getMethods returns public methods only, including inherited ones, in no fixed order.
        Method[] methods = this.getClass().getMethods();
        mMethodList = new String[methods.length];
        
        for (int i = 0; i < mMethodList.length; i++) {
            mMethodList[i] = methods[i].toGenericString();
        }
    }

    @Override
    public String[] getMethodList() {
        return mMethodList;
    }

}
