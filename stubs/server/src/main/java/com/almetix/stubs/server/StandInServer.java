package com.almetix.stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the iSignature server (/iSignatureServer) and the e-seal stamp system (/stamp):
 * one small HTTP program on 127.0.0.1, its data from a JSON file.
 * Usage: java -jar server.jar [port] [data.json]
 */
public class StandInServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        start(port, args.length > 1 ? args[1] : null);
        System.out.println("stand-in server on 127.0.0.1:" + port);
    }

    /** Starts the server on 127.0.0.1:port; dataFile null takes the bundled data. */
    public static HttpServer start(int port, String dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.start();
        return server;
    }
}
