/*
 * Closes a connection's socket and its buffered output and input streams, then shuts down the
 * HttpClient's connection manager if it has one. Each close has its own try block that swallows
 * IOException, so a failure on one does not stop the later steps. Null members are skipped.
 */
package com.htc.android.mail.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;

class HttpConnectionCloser implements Runnable {
	final Socket socket;

	final HttpClient httpClient;

	final HuxServer owner;

	final BufferedOutputStream output;
	final BufferedInputStream input;

	HttpConnectionCloser(HuxServer owner, Socket socket, BufferedOutputStream output,
			BufferedInputStream input, HttpClient httpClient) {
		this.owner = owner;
		this.socket = socket;
		this.output = output;
		this.input = input;
		this.httpClient = httpClient;
	}

	public void run() {
		try {
			if (socket != null)
				socket.close();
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

		if (httpClient != null) {
			ClientConnectionManager cm = httpClient.getConnectionManager();
			if (cm != null)
				cm.shutdown();
		}
	}
}
