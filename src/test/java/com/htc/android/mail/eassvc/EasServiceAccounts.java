package com.htc.android.mail.eassvc;

/** The service keeps its account list in a static field: each test's service loads its own. */
public final class EasServiceAccounts {
    private EasServiceAccounts() {
    }

    /**
     * Call this before building a service, so that the service loads its accounts afresh.
     */
    public static void forget() {
        EASAppSvc.accountList = null;
    }
}
