/*
 * Tests the HttpClient that HttpClientProvider supplies from a PicoContainer against a loopback
 * HTTP server started once for the class: gzip decoding, redirects to a Location that holds a
 * space, the configured read timeout, routing through a SOCKS proxy, the close-expired task, and
 * shutdown when the container stops. container builds a fresh container for each test from
 * settings laid over a BaseConfiguration, and get reads a whole body as a string. The server
 * echoes the raw request path, so a body shows which path actually arrived.
 */
package com.caldazo.picocontainer

import com.caldazo.configuration.BaseConfiguration
import com.caldazo.configuration.Configuration
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.util.zip.GZIPOutputStream

import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpGet
import org.apache.http.util.EntityUtils
import org.apache.log4j.Logger
import org.apache.log4j.SimpleLayout
import org.apache.log4j.WriterAppender
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.picocontainer.DefaultPicoContainer
import org.picocontainer.behaviors.Caching
import org.picocontainer.injectors.ProviderAdapter

class HttpClientProviderTest {

    static HttpServer server
    static String base

    @BeforeClass
    static void startServer() {
        // The server binds to loopback on a port the system picks.
        server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)
        server.createContext('/') { HttpExchange exchange ->
            String path = exchange.requestURI.rawPath
            // The server gzips only when the client asked for it, so a plain body proves both that
            // the header was sent and that the reply was decoded.
            if (path == '/gzip' && exchange.requestHeaders.getFirst('Accept-Encoding')?.contains('gzip')) {
                exchange.responseHeaders.add('Content-Encoding', 'gzip')
                exchange.sendResponseHeaders(200, 0)
                // Closing the GZIPOutputStream writes the gzip trailer and closes the response
                // body, which is why this branch returns without exchange.close.
                new GZIPOutputStream(exchange.responseBody).withStream { it << 'plain text' }
                return
            }
            if (path == '/old') {
                // A raw space is not legal in a URI, so the client has to encode it to follow the
                // redirect.
                exchange.responseHeaders.add('Location', '/a b')
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(302, -1)
            } else {
                exchange.sendResponseHeaders(200, 0)
                // rawPath keeps percent escapes, so a request for /a%20b echoes /a%20b.
                exchange.responseBody << path
            }
            exchange.close()
        }
        server.start()
        base = "http://localhost:${server.address.port}"
    }

    @AfterClass
    static void stopServer() {
        server.stop(0)
    }

    /**
     * Settings are put over the 'none' configuration, so each test changes only the keys it needs.
     */
    static DefaultPicoContainer container(Map<String, String> settings = [:]) {
        BaseConfiguration configuration = new BaseConfiguration('none')
        configuration.putAll(settings)
        DefaultPicoContainer pico = new DefaultPicoContainer(new Caching())
        pico.addComponent(Configuration, configuration)
        HttpClientProvider provider = new HttpClientProvider()
        pico.addAdapter(new ProviderAdapter(provider, provider))
        pico
    }

    static String get(HttpClient client, String url) {
        EntityUtils.toString(client.execute(new HttpGet(url)).entity)
    }

    @Test
    void readsAGzipEncodedBodyAsPlainText() {
        assert get(container().getComponent(HttpClient), "$base/gzip") == 'plain text'
    }

    @Test
    void followsARedirectWhoseLocationHasASpace() {
        // The echoed path shows that the space from the Location arrived percent-encoded as %20.
        assert get(container().getComponent(HttpClient), "$base/old") == '/a%20b'
    }

    @Test
    void givesUpAfterTheConfiguredReadTimeout() {
        // This server socket never accepts: the TCP connect completes through the backlog, but
        // nothing is ever sent back, so only the read timeout can end the request.
        new ServerSocket(0, 1, InetAddress.loopbackAddress).withCloseable { ServerSocket silent ->
            HttpClient client = container('http.readTimeout': '300').getComponent(HttpClient)
            long start = System.currentTimeMillis()
            try {
                get(client, "http://localhost:${silent.localPort}/")
                assert false
            } catch (SocketTimeoutException expected) {
                // The limit sits well above the configured 300 ms, yet low enough to show that the
                // setting took effect.
                assert System.currentTimeMillis() - start < 3000
            }
        }
    }

    @Test
    void reachesTheTargetThroughASOCKSProxy() {
        List<String> relayed = []
        new ServerSocket(0, 1, InetAddress.loopbackAddress).withCloseable { ServerSocket socks ->
            Thread.start { relay(socks.accept(), relayed) }
            HttpClient client = container('proxy.socks.host': 'localhost', 'proxy.socks.port': socks.localPort as String).getComponent(HttpClient)
            assert get(client, "$base/socks") == '/socks'
            assert relayed == ["127.0.0.1:${server.address.port}" as String]
        }
    }

    /** Answers one SOCKS 5 connect without authentication and relays both ways. */
    static void relay(Socket client, List<String> relayed) {
        DataInputStream input = new DataInputStream(client.inputStream)
        // The greeting's version byte is read, then the method count, and that many method bytes
        // are skipped.
        input.read()
        input.skipBytes(input.read())
        // The reply picks SOCKS version 5 with method 0, which is no authentication.
        client.outputStream.write([5, 0] as byte[])
        byte[] head = new byte[4]
        // The request header holds version, command, a reserved byte and the address type.
        input.readFully(head)
        // Address type 3 is a domain name preceded by a length byte, 1 is IPv4 with 4 bytes, and
        // any other type is read as 16 IPv6 bytes.
        byte[] address = new byte[head[3] == 3 ? input.read() : head[3] == 1 ? 4 : 16]
        input.readFully(address)
        String host = head[3] == 3 ? new String(address) : InetAddress.getByAddress(address).hostAddress
        // The port arrives as two bytes, high byte first.
        int port = input.readUnsignedShort()
        relayed << "$host:$port".toString()
        Socket target = new Socket(host, port)
        // The success reply is version 5, status 0, reserved 0, type 1, then four address bytes
        // and two port bytes, all zero.
        client.outputStream.write([5, 0, 0, 1, 0, 0, 0, 0, 0, 0] as byte[])
        // Client-to-target bytes are copied on a second thread while this thread copies the
        // replies back, each until its input ends.
        Thread.start { target.outputStream << input }
        client.outputStream << target.inputStream
    }

    @Test
    void schedulesTheCloseExpiredTaskOnTheTimerWhenStarted() {
        DefaultPicoContainer pico = container()
        TimerProvider timerProvider = new TimerProvider()
        pico.addAdapter(new ProviderAdapter(timerProvider, timerProvider))
        pico.addComponent(PoolingClientConnectionManagerCloseExpiredTask)
        pico.start()
        PoolingClientConnectionManagerCloseExpiredTask task = pico.getComponent(PoolingClientConnectionManagerCloseExpiredTask)
        // The task holds the same cached HttpClient that the container hands out.
        assert task.httpClient.is(pico.getComponent(HttpClient))
        // Cancelling here keeps the task from running on after the test.
        assert task.cancel()
        pico.stop()
    }

    @Test
    void stoppingTheContainerShutsThePoolAndLogs() {
        StringWriter log = new StringWriter()
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log)
        // The root logger's output is captured so the shutdown message can be checked.
        Logger.rootLogger.addAppender(appender)
        DefaultPicoContainer pico = container()
        pico.start()
        HttpClient client = pico.getComponent(HttpClient)
        assert get(client, "$base/before") == '/before'
        // Stopping runs through the provider's lifecycle, which logs and shuts the connection
        // pool.
        pico.stop()
        Logger.rootLogger.removeAppender(appender)
        assert log.toString().contains('stopped HttpClient')
        // Once the pool is shut, a later request fails with IllegalStateException.
        try {
            get(client, "$base/after")
            assert false
        } catch (IllegalStateException expected) {
        }
    }

}
