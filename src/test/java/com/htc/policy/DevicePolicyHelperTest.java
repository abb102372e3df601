/*
 * Runs DevicePolicyHelper against two policy services. One is the stock service of the Robolectric
 * application. The other is VendorPolicyService, handed out by a ContextWrapper, whose methods
 * record their calls in order or throw. A method the service lacks surfaces as HtcDeviceException
 * with a null message. A method that throws surfaces as HtcDeviceException carrying the
 * InvocationTargetException message.
 */
package com.htc.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;

import com.htc.common.FeatureCheck.HtcDeviceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The helper reaches the maker's extensions of the device policy service by reflection: on a
 * stock system they are absent and every call says so; on a system that has them the calls go
 * through with their primitive signatures.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePolicyHelperTest {
    /**
     * The same admin component goes into every call. The fake service never looks at it.
     */
    private final ComponentName admin = new ComponentName("com.htc.android.mail", "Admin");

    /** A policy service with the maker's extensions, as the helper finds it by reflection. */
    static class VendorPolicyService {
        /**
         * Each call adds its name and argument, so the order of the calls can be checked as one
         * string.
         */
        final List<String> calls = new ArrayList<String>();

        public void setAllowWifi(ComponentName admin, int status) {
            calls.add("wifi " + status);
        }

        public void setPasswordAllowSimple(ComponentName admin, boolean allow) {
            calls.add("simple " + allow);
        }

        public void setSDEncryptionEnable(ComponentName admin, boolean required) {
            calls.add("sd " + required);
        }

        /**
         * The SecurityException comes out of a reflective invoke wrapped in
         * InvocationTargetException, which lets the failure path be tested.
         */
        public void setAllowBrowser(ComponentName admin, int status) {
            throw new SecurityException("not an active admin");
        }
    }

    /**
     * Only the "device_policy" lookup is redirected to the given object. Every other service comes
     * from the Robolectric application.
     */
    private static Context contextWith(final Object policyService) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                return "device_policy".equals(name) ? policyService : super.getSystemService(name);
            }
        };
    }

    @Test
    public void stockSystemHasNoExtensions() {
        DevicePolicyHelper helper = new DevicePolicyHelper(RuntimeEnvironment.getApplication());
        try {
            helper.setAllowBT(admin, 0);
            fail("stock DevicePolicyManager has no setAllowBT");
        } catch (HtcDeviceException e) {
            assertNull(e.getMessage());
        }
        try {
            // getStatusAllow is static and takes no context, yet on a stock system it fails the
            // same way.
            DevicePolicyHelper.getStatusAllow();
            fail("the status constants exist only with the extensions");
        } catch (HtcDeviceException e) {
            assertNull(e.getMessage());
        }
    }

    @Test
    public void extensionsAreCalledWithTheirArguments() throws Exception {
        VendorPolicyService service = new VendorPolicyService();
        DevicePolicyHelper helper = new DevicePolicyHelper(contextWith(service));
        helper.setAllowWifi(admin, 2);
        helper.setPasswordAllowSimple(admin, false);
        // the service spells this one without the final "d"
        helper.setSDEncryptionEnabled(admin, true);
        // The list's toString gives the calls in the order the helper made them, with each int or
        // boolean argument passed through unchanged.
        assertEquals("[wifi 2, simple false, sd true]", service.calls.toString());
    }

    @Test
    public void failingExtensionIsReportedAsDeviceException() {
        DevicePolicyHelper helper = new DevicePolicyHelper(contextWith(new VendorPolicyService()));
        try {
            helper.setAllowBrowser(admin, 1);
            fail("the service refused");
        } catch (HtcDeviceException e) {
            // The helper turns the service's SecurityException into this fixed message, not the
            // service's own text.
            assertEquals("Method Invoke failed with InvocationTargetException", e.getMessage());
        }
    }
}
