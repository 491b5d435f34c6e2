/*
 * Checks that ProxiedUrl reads its URL through the given HTTP proxy; a local HttpServer plays the
 * proxy and answers with the request URI it received.
 */
package com.gu.utils.url;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import junit.framework.TestCase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ProxiedUrlTest extends TestCase {

    public void testReadsThroughProxy() throws Exception {
        // plays the proxy: it answers for any URL, naming the one it was asked for
        HttpServer proxyServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxyServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = ("proxied " + exchange.getRequestURI()).getBytes();
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        proxyServer.start();
        try {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyServer.getAddress());
            // The .invalid host cannot be resolved, so the reply can only come through the proxy,
            // and an HTTP client sends the proxy the full URL as the request URI.
            ProxiedUrl url = new ProxiedUrl(new URL("http://no-such-host.invalid/page"), proxy);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.getInputStream()));
            assertEquals("proxied http://no-such-host.invalid/page", reader.readLine());
            reader.close();
        } finally {
            // A delay of 0 stops the server at once.
            proxyServer.stop(0);
        }
    }
}
