package com.htc.android.mail.easclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The known-domain table that lets Exchange setup skip auto-discover.
 */
public class AutoDiscoverInfoTest {
    private static final String WINDOWS_LIVE = "com.htc.android.windowslive";
    private static final String EXCHANGE = "com.htc.android.mail.eas";

    @Test
    public void knownDomainGivesItsServerForItsPackage() {
        // The domain matches regardless of case and surrounding spaces. The table is looked up by
        // package as well as domain.
        AutoDiscoverInfo info = AutoDiscoverInfo.find("Jane.Doe@Hotmail.COM ", WINDOWS_LIVE);
        assertNotNull(info);
        assertEquals("m.hotmail.com", info.serverName);
        // An empty domain goes with signing in by the whole address.
        assertEquals("", info.domain);
        assertTrue(info.useSsl);
        // these servers sign in with the whole address
        assertEquals("Jane.Doe@Hotmail.COM", AutoDiscoverInfo.getUserName(" Jane.Doe@Hotmail.COM ", info));
    }

    @Test
    public void otherPackagesAndDomainsAreNotInTheTable() {
        // an Exchange account of the same domain goes through auto-discover
        assertNull(AutoDiscoverInfo.find("jane@hotmail.com", EXCHANGE));
        assertNull(AutoDiscoverInfo.find("jane@example.org", WINDOWS_LIVE));
        // the domain must match whole, not as a suffix
        assertNull(AutoDiscoverInfo.find("jane@nothotmail.com", WINDOWS_LIVE));
    }
}
