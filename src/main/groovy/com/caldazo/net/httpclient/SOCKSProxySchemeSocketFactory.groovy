/*
 * Makes an HttpClient scheme open its sockets through a SOCKS proxy: createSocket ignores params
 * and returns an unconnected proxy-bound Socket, while @Delegate forwards every other method to
 * the wrapped factory.
 */
package com.caldazo.net.httpclient

import java.net.Proxy
import java.net.Socket

import org.apache.http.conn.scheme.SchemeSocketFactory
import org.apache.http.params.HttpParams

class SOCKSProxySchemeSocketFactory implements SchemeSocketFactory {

    @Delegate
    SchemeSocketFactory delegate
    Proxy proxy

    SOCKSProxySchemeSocketFactory(Proxy proxy, SchemeSocketFactory delegate) {
        assert proxy.type() == Proxy.Type.SOCKS
        this.proxy = proxy
        this.delegate = delegate
    }

    @Override
    Socket createSocket(HttpParams params) {
        return createSocket()
    }

    Socket createSocket() {
        new Socket(proxy)
    }
}
