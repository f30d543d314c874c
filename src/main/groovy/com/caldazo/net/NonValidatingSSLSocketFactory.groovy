/*
 * An SSLSocketFactory whose sockets trust every certificate. Not for production.
 */
package com.caldazo.net

import java.security.cert.X509Certificate

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Makes its sockets from an {@link SSLContext} with a trust manager that accepts any certificate.
 */
class NonValidatingSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Every socket method below hands its work to this factory, taken from the TLS context built
	 * in the constructor.
	 */
	private final SSLSocketFactory factory

	NonValidatingSSLSocketFactory() {
		X509TrustManager trustAll = new X509TrustManager() {
			void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			X509Certificate[] getAcceptedIssuers() {
				// The accepted-issuer list is an empty array rather than null.
				new X509Certificate[0]
			}
		}
		SSLContext context = SSLContext.getInstance('TLS')
		// Null key managers and a null SecureRandom leave those two at their defaults; only the
		// trust managers are replaced.
		context.init(null, [trustAll] as TrustManager[], null)
		// The factory is made once, so all sockets share this one context.
		factory = context.socketFactory
	}

	String[] getDefaultCipherSuites() {
		factory.defaultCipherSuites
	}

	String[] getSupportedCipherSuites() {
		factory.supportedCipherSuites
	}

	/**
	 * This makes an unconnected socket, for callers that connect it themselves, for example with a
	 * timeout.
	 */
	Socket createSocket() {
		factory.createSocket()
	}

	/**
	 * This layers TLS over an already connected socket; autoClose decides whether closing the TLS
	 * socket also closes the one underneath.
	 */
	Socket createSocket(Socket socket, String host, int port, boolean autoClose) {
		factory.createSocket(socket, host, port, autoClose)
	}

	Socket createSocket(String host, int port) {
		factory.createSocket(host, port)
	}

	Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
		factory.createSocket(host, port, localHost, localPort)
	}

	Socket createSocket(InetAddress host, int port) {
		factory.createSocket(host, port)
	}

	Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) {
		factory.createSocket(host, port, localHost, localPort)
	}

}
