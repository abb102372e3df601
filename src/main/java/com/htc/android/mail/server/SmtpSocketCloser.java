/*
 * Ends an SMTP session by writing QUIT to the output stream, then closing the socket, output and
 * input in that order.
 */
package com.htc.android.mail.server;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

class SmtpSocketCloser implements Runnable {
	final SmtpServer owner;

	final BufferedOutputStream output;
	final Socket socket;
	final BufferedInputStream input;

	SmtpSocketCloser(SmtpServer owner, BufferedOutputStream output,
			Socket socket, BufferedInputStream input) {
		this.owner = owner;
		this.output = output;
		this.socket = socket;
		this.input = input;
	}

	public void run() {

		// QUIT is written first, while the stream is still open; any exception from it is ignored
		// so the closes below still run, each skipping null and swallowing its IOException.
		try {
			SmtpServer.LineWriter.writeRawString("QUIT", output);
		} catch (Exception ex1) {
		}
		try {
			if (socket != null) {
				if (DebugFlags.debugLog)
					Logger.debug("SmtpServer", "close socket:" + socket);
				socket.close();
			}
		} catch (IOException ex1) {
		}

		try {
			if (output != null)
				output.close();
		} catch (IOException ex1) {
		}

		try {
			if (input != null)
				input.close();
		} catch (IOException ex1) {
		}
	}
}
