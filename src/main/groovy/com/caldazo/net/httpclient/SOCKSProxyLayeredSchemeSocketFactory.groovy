/*
 * Routes the plain sockets an HttpClient scheme creates through a SOCKS proxy, while @Delegate
 * forwards every method not written here, such as connecting, to the wrapped factory.
 */
package com.caldazo.net.httpclient

import java.net.Proxy
import java.net.Socket

import org.apache.http.conn.scheme.LayeredSocketFactoryAdaptor
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory
import org.apache.http.conn.scheme.SchemeLayeredSocketFactoryAdaptor2
import org.apache.http.params.HttpParams

class SOCKSProxyLayeredSchemeSocketFactory implements SchemeLayeredSocketFactory {

    @Delegate
    SchemeLayeredSocketFactory delegate
    Proxy proxy

    SOCKSProxyLayeredSchemeSocketFactory(Proxy proxy, SchemeLayeredSocketFactory delegate) {
        // Groovy asserts always run, so a proxy that is not SOCKS fails here with an
        // AssertionError.
        assert proxy.type() == Proxy.Type.SOCKS
        this.proxy = proxy
        this.delegate = delegate
    }

    SOCKSProxyLayeredSchemeSocketFactory(final Proxy proxy, LayeredSocketFactoryAdaptor layeredSocketFactoryAdaptor) {
        // .@factory reads the adaptor's field directly, bypassing any getter.
        this(proxy, new SchemeLayeredSocketFactoryAdaptor2(layeredSocketFactoryAdaptor.@factory))
    }

    @Override
    Socket createSocket(HttpParams params) {
        createSocket()
    }

    Socket createSocket() {
        new Socket(proxy)
    }

    @Override
    Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) {
        // Layering over an existing socket is refused.
        throw new UnsupportedOperationException()
    }

}
