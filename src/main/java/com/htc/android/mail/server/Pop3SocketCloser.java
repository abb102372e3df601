/*
 * Closes a POP3 connection's socket and buffered streams, each step skipping nulls and swallowing
 * its own IOException, then passes the stored list to Pop3Server.deleteFiles.
 */
package com.htc.android.mail.server;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

class Pop3SocketCloser implements Runnable {
	final Pop3Server owner;

	final Socket socket;

	final BufferedOutputStream output;
	final BufferedInputStream input;
	final ArrayList list;

	Pop3SocketCloser(Pop3Server owner, Socket socket,
			BufferedOutputStream output, BufferedInputStream input,
			ArrayList list) {
		this.owner = owner;
		this.socket = socket;
		this.output = output;
		this.input = input;
		this.list = list;
	}

	public void run() {
		try {
			if (socket != null) {
				if (DebugFlags.debugLog)
					Logger.debug("POP3Server", "close socket:" + socket);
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

		// Runs after all three closes, so it is reached even if each of them failed with an
		// IOException.
		Pop3Server.deleteFiles(list);
	}
}
