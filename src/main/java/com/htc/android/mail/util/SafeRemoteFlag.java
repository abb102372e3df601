/*
 * Exposes a settable boolean through an ICaller stub so it can be read over a binder call, and
 * provides a helper that queries such an interface.
 */
package com.htc.android.mail.util;

import android.os.RemoteException;

public class SafeRemoteFlag extends ICaller.CallerStub {

    private boolean remoteFlag;

    public void setRemoteFlag(boolean remoteFlag) {
        this.remoteFlag = remoteFlag;
    }

    @Override
    public boolean isEnabled() {
        return this.remoteFlag;
    }

    public static class RemoteFlagReader {

        /**
         * A null interface gives false, but a RemoteException leaves the initial true, so a failed
         * call reads as enabled.
         */
        public static boolean queryRemoteFlag(ICaller interTask) {
            boolean isEnabled = true;
            try {
                if (interTask == null) {
                    isEnabled = false;
                } else {
                    isEnabled = interTask.isEnabled();
                }
            } catch (RemoteException e) {
            }
            return isEnabled;
        }
    }
}
