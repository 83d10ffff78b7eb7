package com.weldario;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.weldario.stubs.backend.BackendServer;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * The servers that the app talks to, started once on this machine for the test JVM: GreenMail
 * for SMTP and IMAP, and the backend replacement. The settings that point the app at them are
 * set before the app's classes read them.
 */
public final class TestServers {

	public static GreenMail mail;
	public static BackendServer backend;

	public static synchronized void start() {
		// Started once per JVM; synchronized, so two callers can't start two sets.
		if (backend != null) {
			return;
		}
		try {
			// Free ports from the system, so runs don't depend on fixed ports being unused.
			int smtp = freePort();
			int imap = freePort();
			mail = new GreenMail(new ServerSetup[] {new ServerSetup(smtp, "127.0.0.1", "smtp"),
					new ServerSetup(imap, "127.0.0.1", "imap")});
			mail.start();
			backend = new BackendServer();
			// Port 0: the backend picks its own port, and the URLs below carry it.
			backend.start(0);
			// These must be set before the app's classes read them, which is why test classes call
			// start in a static block.
			System.setProperty("story.mail.smtp.host", "127.0.0.1");
			System.setProperty("story.mail.smtp.port", String.valueOf(smtp));
			System.setProperty("story.mail.imap.host", "127.0.0.1");
			System.setProperty("story.mail.imap.port", String.valueOf(imap));
			// Plain connections: the GreenMail setups above are "smtp" and "imap", not their SSL
			// kinds.
			System.setProperty("story.mail.ssl", "false");
			System.setProperty("story.post.url", backend.getPostUrl());
			System.setProperty("story.log.url", backend.getLogUrl());
			System.setProperty("story.font.url", backend.getBaseUrl() + "/files/font");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
