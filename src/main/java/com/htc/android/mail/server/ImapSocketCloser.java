/*
 * Closes an IMAP connection's socket, then its buffered output and input streams, logging the
 * socket when debug logging is on. Each step swallows its own IOException so later closes still
 * run, and null members are skipped.
 */
package com.htc.android.mail.server;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

class ImapSocketCloser implements Runnable {
	final Socket socket;

	final ImapServer owner;

	final BufferedOutputStream output;
	final BufferedInputStream input;

	ImapSocketCloser(ImapServer owner, Socket socket,
			BufferedOutputStream output, BufferedInputStream input) {
		this.owner = owner;
		this.socket = socket;
		this.output = output;
		this.input = input;
	}

	public void run() {
		try {
			if (socket != null) {
				if (DebugFlags.debugLog)
					Logger.debug("ImapServer", "close socket:" + socket);
				socket.close();
			}
		} catch (IOException e) {
		}

		try {
			if (output != null)
				output.close();
		} catch (IOException e) {
		}

		try {
			if (input != null)
				input.close();
		} catch (IOException e) {
		}
	}
}
