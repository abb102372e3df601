/*
 * Forwards each stream call to a wrapped stream until close() drops the reference. After that,
 * read, skip, available and reset throw IOException, while mark does nothing and markSupported
 * reports false.
 */
package com.htc.lib1.mail.io.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper that causes an inputstream to throw an IOException when it is used after
 * it has been closed. 
 */
public class ClosableInputStream extends InputStream {

        /**
         * Null once closed; ensureOpen tests this field.
         */
        private InputStream wrapped;

        public ClosableInputStream(InputStream wrapped) {
                this.wrapped = wrapped;
        }

        public int read() throws IOException {
                ensureOpen();
                return wrapped.read();
        }

        public int available() throws IOException {
                ensureOpen();
                return wrapped.available();
        }

        /**
         * Only drops the reference: the wrapped stream itself is not closed and stays open for any
         * other holder, and a second close() has no effect.
         */
        public void close() {
                wrapped = null;
        }

        public synchronized void reset() throws IOException {
                ensureOpen();
                wrapped.reset();
        }

        /**
         * Does not throw after close, unlike the reading methods, just as mark cannot throw an
         * IOException.
         */
        public boolean markSupported() {
                return wrapped == null ? false : wrapped.markSupported();
        }

        public synchronized void mark(int readLimit) {
                if (wrapped != null) {
                        wrapped.mark(readLimit);
                }
        }

        public long skip(long n) throws IOException {
                ensureOpen();
                return wrapped.skip(n);
        }

        public int read(byte[] b) throws IOException {
                ensureOpen();
                return wrapped.read(b);
        }

        public int read(byte[] b, int off, int len) throws IOException {
                ensureOpen();
                return wrapped.read(b, off, len);
        }

        private void ensureOpen() throws IOException {
                if (wrapped == null) {
                        throw new IOException("Stream is closed");
                }
        }

}
