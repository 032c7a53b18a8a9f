package com.melsavo.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Test support: Android's HTTP stack sends a request without a body even when chunked streaming
 * was asked, as the Facebook SDK asks for every Graph request; the JVM's refuses to read its reply.
 * Installed once per JVM, this makes https connections to graph.facebook.com behave as Android's
 * (a chunked mode asked for a request that writes nothing is dropped); the others are left as they are.
 */
final class AndroidHttp {
    private AndroidHttp() {
    }

    static void install() {
        try {
            // Built before the factory is set, so it keeps the JVM's default https handler.
            URL base = new URL("https://graph.facebook.com/"); // keeps the JVM's own https handler
            // The factory can be set only once per JVM; a second call throws Error, which is
            // caught below. Returning null leaves every other protocol to the JVM.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected java.net.URLConnection openConnection(URL u) throws IOException {
                    // Resolving against base uses base's handler, so opening does not go through
                    // this factory again and cannot recurse.
                    HttpsURLConnection c = (HttpsURLConnection) new URL(base, u.toString()).openConnection();
                    // Only graph.facebook.com is wrapped; every other https host gets the plain
                    // JVM connection.
                    return u.getHost().equals("graph.facebook.com") ? new Graph(u, c) : c;
                }

                @Override
                protected java.net.URLConnection openConnection(URL u, Proxy p) throws IOException {
                    // The proxy is ignored; the connection is opened as without one.
                    return openConnection(u);
                }
            });
        } catch (Error | IOException alreadyInstalled) {
            // set by an earlier test in this JVM
        }
    }

    /** The JVM's connection, but chunked mode only once the request writes a body. */
    private static final class Graph extends HttpsURLConnection {
        private final HttpsURLConnection c;
        /**
         * -1 means no chunked mode was asked for.
         */
        private int chunk = -1;

        /**
         * super(u) only gives the wrapper its URL. Any method not overridden below acts on this
         * wrapper's own unconnected state, not on c.
         */
        Graph(URL u, HttpsURLConnection c) {
            super(u);
            this.c = c;
        }

        /**
         * Only recorded here; c gets it only if a body is written.
         */
        @Override public void setChunkedStreamingMode(int n) { chunk = n; }
        @Override public void setDoOutput(boolean b) { c.setDoOutput(b); }
        @Override public OutputStream getOutputStream() throws IOException {
            // Applied before c's stream is obtained, since the chunked mode cannot change once c
            // is connected.
            if (chunk >= 0) c.setChunkedStreamingMode(chunk);
            return c.getOutputStream();
        }
        @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        @Override public InputStream getErrorStream() { return c.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
        @Override public void setRequestMethod(String m) throws java.net.ProtocolException { c.setRequestMethod(m); }
        @Override public String getRequestMethod() { return c.getRequestMethod(); }
        @Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
        @Override public void addRequestProperty(String k, String v) { c.addRequestProperty(k, v); }
        @Override public String getRequestProperty(String k) { return c.getRequestProperty(k); }
        @Override public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
        @Override public void setConnectTimeout(int t) { c.setConnectTimeout(t); }
        @Override public void setReadTimeout(int t) { c.setReadTimeout(t); }
        @Override public void setUseCaches(boolean b) { c.setUseCaches(b); }
        @Override public void setDoInput(boolean b) { c.setDoInput(b); }
        @Override public String getHeaderField(String k) { return c.getHeaderField(k); }
        @Override public String getHeaderField(int n) { return c.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
        @Override public String getContentType() { return c.getContentType(); }
        @Override public String getContentEncoding() { return c.getContentEncoding(); }
        @Override public int getContentLength() { return c.getContentLength(); }
        @Override public void connect() throws IOException { c.connect(); }
        @Override public void disconnect() { c.disconnect(); }
        @Override public boolean usingProxy() { return c.usingProxy(); }
        @Override public String getCipherSuite() { return c.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return c.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return c.getServerCertificates(); }
    }
}
