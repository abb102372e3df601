package com.htc.android.mail.util;

import java.io.IOException;
import java.net.Socket;

/**
 * Closes a socket off the caller's thread; a failing close is ignored.
 */
class SocketCloser implements Runnable {
    final Socket socket;

    SocketCloser(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            // A null socket makes this a no-op.
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }
}
