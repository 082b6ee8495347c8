/*
 * Wraps the socket factory of a TLS SSLContext initialised with null arguments, which selects the
 * platform's default key managers, trust managers and random source. Every createSocket overload
 * delegates and then passes the result through enableTls, so each SSL socket it returns is limited
 * to TLSv1.1 and TLSv1.2. Cipher suite queries are forwarded to the delegate unchanged.
 */
package com.synenex.cleartoken;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Tls12SocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public Tls12SocketFactory() throws KeyManagementException, NoSuchAlgorithmException {

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);
        delegate = sslContext.getSocketFactory();
    }

    /**
     * Sockets that are not SSLSocket, and null, are returned untouched. setEnabledProtocols throws
     * IllegalArgumentException if the platform does not support one of the named protocols.
     */
    private Socket enableTls(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    /**
     * Layers TLS over the already connected socket s. When autoClose is true, closing the returned
     * socket also closes s.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * The socket is unconnected, so the protocol limit is in place before any later connect and
     * handshake.
     */
    public Socket createSocket() throws IOException {
        return enableTls(delegate.createSocket());
    }

    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }
}
