/*
 * Command-line probe that reads a target from the arguments, opens a TCP connection, sends one
 * length-prefixed ping frame carrying a nonce, and reads reply frames until one is a pong that
 * echoes the same nonce. main turns the outcome into a process exit code and prints the round-trip
 * time. ping reports every failure, including a timeout or a server that never answers with the
 * right frame, as an exception.
 */
package org.example.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import org.example.portmap.Protocol;

/**
 * {@code --health host:port} (or just {@code port}): connects, sends a PING and waits for the
 * PONG. Exit code 0 = healthy, 1 = unhealthy, 2 = bad usage.
 */
public final class HealthCheck {
    private static final int TIMEOUT_MS = 4000;

    private HealthCheck() {}

    public static void main(String[] args) {
        String target = "127.0.0.1:" + Protocol.DEFAULT_PORT;
        for (int i = 0; i < args.length; i++) {
            // If the flag appears more than once, the last one that has a value wins; a trailing
            // "--health" with nothing after it leaves the default in place.
            if (args[i].equals("--health") && i + 1 < args.length) target = args[i + 1];
        }
        // Exactly one argument that is not the flag is taken as the target itself, e.g. "5000" or
        // "host:5000".
        if (args.length == 1 && !args[0].equals("--health")) target = args[0]; // convenience: bare port

        String host;
        int port;
        try {
            // Splitting at the last colon gives "host:5000" host "host" and port 5000, while
            // ":5000" falls back to loopback; a non-numeric port ends in exit code 2.
            int colon = target.lastIndexOf(':');
            if (colon >= 0) {
                host = colon == 0 ? "127.0.0.1" : target.substring(0, colon);
                port = Integer.parseInt(target.substring(colon + 1));
            } else {
                host = "127.0.0.1";
                port = Integer.parseInt(target);
            }
        } catch (NumberFormatException e) {
            System.err.println("Usage: --health [host:]port   (default 127.0.0.1:" + Protocol.DEFAULT_PORT + ")");
            System.exit(2);
            // Unreachable after System.exit, but it lets the compiler see host and port as
            // definitely assigned below.
            return;
        }

        long start = System.nanoTime();
        try {
            ping(host, port);
            System.out.printf("healthy: %s:%d answered in %.0f ms%n", host, port, (System.nanoTime() - start) / 1e6);
            System.exit(0);
        } catch (IOException | RuntimeException e) {
            System.out.println("unhealthy: " + host + ":" + port + ": " + e.getMessage());
            System.exit(1);
        }
    }

    /** Throws when no PONG arrives within [TIMEOUT_MS]; reads at most 8 frames looking for it. */
    static void ping(String host, int port) throws IOException {
        // The nonce changes with every run, so only the pong answering this ping is accepted.
        long nonce = System.nanoTime() ^ 0x5DEECE66DL;
        try (var socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            // The timeout applies to each read separately, not to the whole exchange.
            socket.setSoTimeout(TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            var out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(9);      // opcode + long
            out.writeByte('q');   // PING
            out.writeLong(nonce);
            out.flush();
            var in = new DataInputStream(socket.getInputStream());
            // Frames that arrive before the pong are read and discarded.
            for (int frames = 0; frames < 8; frames++) {
                int length = in.readInt();
                // Lengths outside 1 to 65536 are rejected before a buffer of that size is
                // allocated.
                if (length < 1 || length > 0x10000) throw new IOException("bad frame length " + length);
                byte[] payload = new byte[length];
                in.readFully(payload);
                // A pong is exactly one opcode byte plus an 8-byte long; any other length or nonce
                // keeps the loop reading.
                if (payload[0] == '|' && length == 9
                        && ByteBuffer.wrap(payload, 1, 8).getLong() == nonce) return;
            }
            throw new IOException("no PONG");    // SocketTimeoutException is an IOException too
        }
    }
}
