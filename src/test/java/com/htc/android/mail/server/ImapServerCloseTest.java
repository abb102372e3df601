/*
 * Gives an ImapServer fake streams, calls close(), then puts new streams in the same fields as a
 * reconnect would. It checks that close() closed the old input stream and left the new one open.
 */
package com.htc.android.mail.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** close() before a new connection (as probe() does before init()) leaves the new streams open. */
@RunWith(RobolectricTestRunner.class)
public class ImapServerCloseTest {

    @Test
    public void closeClosesOnlyTheStreamsOfTheClosedConnection() throws Exception {
        ImapServer server = new ImapServer(RuntimeEnvironment.getApplication(), null);
        final CountDownLatch reconnected = new CountDownLatch(1);
        final CountDownLatch inClosed = new CountDownLatch(1);
        final AtomicBoolean newInClosed = new AtomicBoolean();
        // The old output stream's close waits until the new connection is in place.
        server.mOut = new BufferedOutputStream(new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void close() throws IOException {
                try {
                    reconnected.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        });
        server.mIn = new BufferedInputStream(new ByteArrayInputStream(new byte[0])) {
            @Override
            public void close() throws IOException {
                super.close();
                inClosed.countDown();
            }
        };

        // If close() waits on the old output here, it returns after that stream's 5 second
        // timeout; otherwise the streams are swapped while closing still runs.
        server.close();
        // What init() does next: the streams of the new connection.
        server.mOut = new BufferedOutputStream(new java.io.ByteArrayOutputStream());
        server.mIn = new BufferedInputStream(new ByteArrayInputStream(new byte[0])) {
            @Override
            public void close() throws IOException {
                newInClosed.set(true);
                inClosed.countDown();
            }
        };
        // Releases the old output's close, so any closing still under way continues after the new
        // streams are in place.
        reconnected.countDown();

        // Ten seconds covers the old output's 5 second wait; either input's close counts the latch
        // down, and the flag tells which one did.
        assertTrue(inClosed.await(10, TimeUnit.SECONDS));
        assertFalse(newInClosed.get());
    }
}
