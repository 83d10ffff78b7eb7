/*
 * Stand-in for the old JSSE provider class that MailSMTP registers; current JDKs and Android no
 * longer ship it. It carries the name of the platform's own JSSE provider, so
 * Security.addProvider() finds that name installed already and leaves the provider list as it is.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	public Provider() {
		// Registers no services, unlike the JDK's SunJSSE provider.
		super("SunJSSE", 1.0, "stand-in: the platform's JSSE provider is used");
	}
}
