/*
 * Keeps a provision state code and a satisfied flag in volatile fields that can be read across
 * threads.
 */
package com.htc.android.mail.eassvc.provision;

public class PolicyStatus {
    final static int TOKENIZED_PROVISION_STATE_WORKING_PROVISION_ACTIVE       =  1;

    private volatile int state = 0;
    private volatile boolean satisfied = false;

    PolicyStatus() {
    }

    void setSatisfied(boolean satisfied) {
        this.satisfied = satisfied;
    }

    boolean isSatisfied() {
        return this.satisfied;
    }

    /**
     * True only when state equals 1; state starts at 0, so a new instance reports inactive.
     */
    boolean isProvisionActive() {
        return this.state == TOKENIZED_PROVISION_STATE_WORKING_PROVISION_ACTIVE;
    }
}
