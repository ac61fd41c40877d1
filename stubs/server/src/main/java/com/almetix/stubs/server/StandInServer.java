/*
 * Loads the data once and registers both handlers on one loopback HttpServer that shares it, with
 * a cached thread pool so that exchanges run concurrently. reply answers every request with HTTP
 * 200, so failures reach the client only in the body.
 */
package com.almetix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the iSignature server (/iSignatureServer) and the e-seal stamp system (/stamp):
 * one small HTTP program on 127.0.0.1, its data from a JSON file.
 * Usage: java -jar server.jar [port] [data.json]
 */
public class StandInServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        start(port, args.length > 1 ? args[1] : null);
        System.out.println("stand-in server on 127.0.0.1:" + port);
    }

    /** Starts the server on 127.0.0.1:port; dataFile null takes the bundled data. */
    public static HttpServer start(int port, String dataFile) throws Exception {
        StandInData data = new StandInData(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/iSignatureServer", new ISignatureServer(data));
        server.createContext("/stamp", new StampSystem(data));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
