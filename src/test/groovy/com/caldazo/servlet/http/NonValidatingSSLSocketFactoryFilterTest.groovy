/*
 * Starts a loopback HTTPS server with a self-signed certificate made by keytool and checks that
 * NonValidatingSSLSocketFactoryFilter lets HttpsURLConnection read from it between init and
 * destroy. It also checks that destroy restores the default SSL socket factory, so the same
 * request then fails its handshake.
 */
package com.caldazo.servlet.http

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.security.KeyStore

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class NonValidatingSSLSocketFactoryFilterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    @Test
    void trustsASelfSignedServerUntilDestroyed() {
        File keystore = new File(folder.root, 'localhost.p12')
        char[] password = 'changeit'.toCharArray()
        // keytool from the running JDK writes a one-day RSA key pair for CN=localhost with a
        // matching DNS SAN, so only the unknown issuer stands in the way, not the host name.
        Process keytool = ["${System.getProperty('java.home')}/bin/keytool", '-genkeypair', '-alias', 'localhost',
                '-keyalg', 'RSA', '-dname', 'CN=localhost', '-ext', 'SAN=dns:localhost', '-validity', '1',
                '-storetype', 'PKCS12', '-keystore', keystore.path, '-storepass', 'changeit'].execute()
        // Waiting for keytool and draining its output ensures the keystore file exists before it
        // is loaded.
        keytool.waitForProcessOutput(System.out, System.err)
        KeyStore keys = KeyStore.getInstance('PKCS12')
        keystore.withInputStream { keys.load(it, password) }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.defaultAlgorithm)
        keyManagers.init(keys, password)
        SSLContext context = SSLContext.getInstance('TLS')
        // The context gets key managers only; the null trust managers and random take the
        // defaults.
        context.init(keyManagers.keyManagers, null, null)

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)
        server.httpsConfigurator = new HttpsConfigurator(context)
        server.createContext('/') { it.sendResponseHeaders(200, 0); it.responseBody.withStream { it << 'secret' } }
        server.start()
        URL url = new URL("https://localhost:${server.address.port}/")
        // Connection: close keeps keep-alive from reusing the connection opened under the filter's
        // factory, so the second read must make a fresh handshake.
        Closure<String> read = { url.openConnection().with { setRequestProperty('Connection', 'close'); inputStream.text } }
        // The factory in place before init is kept so the test can check that destroy put it back.
        def original = HttpsURLConnection.defaultSSLSocketFactory
        NonValidatingSSLSocketFactoryFilter filter = new NonValidatingSSLSocketFactoryFilter()
        try {
            filter.init(null)
            assert read() == 'secret'
            filter.destroy()
            // is checks identity, so this must be the very same object as before init.
            assert HttpsURLConnection.defaultSSLSocketFactory.is(original)
            try {
                // The self-signed issuer is not in the default trust store, so this handshake
                // fails.
                read()
                assert false
            } catch (SSLHandshakeException expected) {
            }
        } finally {
            server.stop(0)
        }
    }

}
