/*
 * Runs a real server on a free loopback port in a background thread and drives it with raw socket
 * clients that speak its length-prefixed frames. The tests cover the ping and the health command's
 * exit codes, login with name rules, joining a lobby by code, forwarding between members, profiles
 * kept across a restart in the same data folder, and brokering a direct UDP path between two lobby
 * members. Each test stops its server in a finally block, so a failed assertion does not leave it
 * listening.
 */
package org.example.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.net.InetSocketAddress;
import java.util.List;
import org.example.game.Profile;
import org.example.portmap.BigEndianShorts;
import org.example.portmap.Link;
import org.example.portmap.PacketCodec;
import org.example.portmap.Protocol;
import org.example.portmap.UdpSocket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerLauncherTest {
    /**
     * JUnit gives each test a fresh folder, so profiles do not leak between tests, while a restart
     * within one test reuses it.
     */
    @TempDir
    Path dataDir;

    /** A client on loopback that speaks the server's frames. */
    private static final class Peer implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;

        Peer(int port) throws IOException {
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
            // A five-second read timeout turns a missing reply into an exception instead of a hung
            // test.
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
        }

        /**
         * Treats the first packet that arrives after sending as the reply; use until where other
         * packets may come first.
         */
        PacketCodec.PacketReader ask(PacketCodec.PacketWriter packet) throws IOException {
            socket.getOutputStream().write(packet.toFramedBytes());
            return next();
        }

        PacketCodec.PacketReader next() throws IOException {
            return new PacketCodec.PacketReader(body());
        }

        byte[] body() throws IOException {
            // Each frame is a big-endian four-byte length followed by that many body bytes.
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            return body;
        }

        PacketCodec.PacketReader hello(String name, String key) throws IOException {
            // Hello sends an int and a version string before the name and key; the tests expect a
            // welcome or a refusal back.
            return ask(new PacketCodec.PacketWriter(ServerLauncher.TYPE_HELLO).writeInt(5).writeUtf("1.0.0")
                    .writeUtf(name).writeUtf(key));
        }

        PacketCodec.PacketReader join(String lobby, String password) throws IOException {
            return ask(new PacketCodec.PacketWriter(Protocol.TYPE_JOIN_REQUEST).writeUtf(lobby).writeUtf(password));
        }

        /** The next packet of this type; others on the way are skipped. */
        PacketCodec.PacketReader until(int type) throws IOException {
            // Keeps reading until the type matches; if it never comes, the socket timeout ends the
            // wait with an exception.
            for (PacketCodec.PacketReader packet = next(); ; packet = next()) if (packet.type == type) return packet;
        }

        @Override public void close() throws IOException { socket.close(); }
    }

    private ServerLauncher start() throws IOException {
        // Port 0 lets the server pick a free port, which port() reports; the empty consumer
        // discards its log lines.
        ServerLauncher server = new ServerLauncher(0, dataDir, line -> {});
        Thread thread = new Thread(server::run, "test-server");
        // A daemon thread cannot keep the test JVM alive if the server fails to stop.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    void answersPingOnAFreeLoopbackPort() throws IOException {
        ServerLauncher server = start();
        try {
            HealthCheck.ping("127.0.0.1", server.port());
        } finally {
            server.stop();
        }
    }

    @Test
    void healthExitCodes() throws Exception {
        ServerLauncher server = start();
        int free;
        try (ServerSocket probe = new ServerSocket(0)) {
            free = probe.getLocalPort();
        }
        try {
            // Exit code 0 when a server answers, 1 when the port has no listener, 2 when the
            // target cannot be parsed.
            assertEquals(0, health("127.0.0.1:" + server.port()));
            assertEquals(1, health(String.valueOf(free)));
            assertEquals(2, health("localhost:port"));
        } finally {
            server.stop();
        }
    }

    /** HealthCheck.main ends the JVM with its verdict, so it runs in a JVM of its own. */
    private static int health(String target) throws Exception {
        // Starts the java binary of the running JVM with the same class path, so the child sees
        // the same classes.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), HealthCheck.class.getName(), "--health", target)
                .redirectErrorStream(true).start();
        // Reading all output before waiting drains the pipe, so the child cannot block on a full
        // buffer; the output also becomes the failure message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), output);
        return process.exitValue();
    }

    @Test
    void lobbyNicknamesForwardingAndProfilesAcrossARestart() throws IOException {
        ServerLauncher server = start();
        try (Peer astrid = new Peer(server.port()); Peer bjorn = new Peer(server.port());
             Peer rude = new Peer(server.port())) {
            // The welcome starts with the player's number, followed by their profile.
            PacketCodec.PacketReader welcome = astrid.hello("Astrid", "key-a");
            assertEquals(ServerLauncher.TYPE_WELCOME, welcome.type);
            int astridNumber = welcome.readInt();
            assertEquals("Astrid", Profile.readFrom(welcome).name);
            assertEquals(ServerLauncher.TYPE_WELCOME, bjorn.hello("Bjorn", "key-b").type);
            // A name that starts with a bad word is refused with a message key.
            PacketCodec.PacketReader refused = rude.hello("Shitstorm", "key-c");
            assertEquals(ServerLauncher.TYPE_REFUSED, refused.type);
            assertEquals("srv.bad_name", refused.readUtf());
            // A join sent before a successful hello is refused.
            assertEquals("srv.login_first", rude.join("Valhalla", "").readUtf());

            // The first joiner opens the lobby; the accept carries the lobby id, a string the test
            // skips, then the lobby code.
            PacketCodec.PacketReader opened = astrid.join("Valhalla", "");
            assertEquals(Protocol.TYPE_JOIN_ACCEPT, opened.type);
            int lobbyId = opened.readInt();
            opened.readUtf();
            String code = opened.readUtf();
            // Skips ahead to the direct-path packet that follows the join.
            astrid.until(ServerLauncher.TYPE_DIRECT);
            assertEquals("srv.no_such_code", bjorn.join("ZZZZ22", "").readUtf());
            // The lowercased code still finds the lobby, so codes match regardless of case.
            PacketCodec.PacketReader joined = bjorn.join(code.toLowerCase(), "");
            assertEquals(lobbyId, joined.readInt());
            bjorn.until(ServerLauncher.TYPE_DIRECT);
            // The member already in the lobby gets a room notice whose first boolean is true after
            // this join.
            PacketCodec.PacketReader notice = astrid.next();
            assertEquals(Protocol.TYPE_ROOM_NOTIFY, notice.type);
            assertTrue(notice.readBoolean());

            byte[] inner = new PacketCodec.PacketWriter(Protocol.TYPE_POSITION_RELAY).writeInt(77).toFramedBytes();
            // The framed packet is wrapped for forwarding with target -1, and Bjorn, the only
            // other member, receives it.
            astrid.socket.getOutputStream().write(Protocol.wrap(-1, inner));
            byte[] relayed = bjorn.body();
            assertEquals(Protocol.TYPE_FORWARD, relayed[0]);
            // In the relayed copy, the field that Protocol.readLength reads holds the sender's
            // number, so the receiver can tell who sent it.
            assertEquals(astridNumber, Protocol.readLength(relayed));
            PacketCodec.PacketReader data = new PacketCodec.PacketReader(Protocol.unwrap(relayed));
            assertEquals(Protocol.TYPE_POSITION_RELAY, data.type);
            assertEquals(77, data.readInt());
        } finally {
            server.stop();
        }

        // A new server on the same data folder loads the profiles the first one saved.
        server = start();
        try (Peer again = new Peer(server.port()); Peer other = new Peer(server.port())) {
            PacketCodec.PacketReader welcome = again.hello("Astrid", "key-a");
            assertEquals(ServerLauncher.TYPE_WELCOME, welcome.type);
            // Names are compared without regard to case, so a different key cannot claim a stored
            // name.
            assertEquals("srv.name_taken", other.hello("astrid", "key-z").readUtf());
        } finally {
            server.stop();
        }
    }

    @Test
    void brokersADirectPathBetweenTwoLobbyMembers() throws Exception {
        ServerLauncher server = start();
        try (Peer astrid = new Peer(server.port()); Peer bjorn = new Peer(server.port())) {
            // Index i holds player i's number, UDP socket and TCP peer.
            int[] numbers = new int[2];
            UdpSocket[] sockets = new UdpSocket[2];
            Peer[] peers = {astrid, bjorn};
            for (int i = 0; i < 2; i++) {
                PacketCodec.PacketReader welcome = peers[i].hello("Player" + i, "key-" + i);
                numbers[i] = welcome.readInt();
                peers[i].join("Bifrost", "");
                PacketCodec.PacketReader start = peers[i].until(ServerLauncher.TYPE_DIRECT);
                // Sub-type 0 starts the exchange and carries a key and the server's UDP port.
                assertEquals(0, start.readUnsignedByte());
                long key = start.readLong();
                // The port is sent as a signed short; masking with 0xFFFF maps, for example, -1
                // back to 65535.
                int udpPort = start.readShort() & 0xFFFF;
                sockets[i] = new UdpSocket(0, line -> {});
                // Sends the key to the server's UDP port so the server can learn this socket's
                // public address.
                sockets[i].contactHost(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort), key);
            }
            try {
                for (int i = 0; i < 2; i++) {
                    // Polls up to 300 times at 10 ms, so three seconds, for the server's answer.
                    for (int wait = 0; sockets[i].publicAddress() == null && wait < 300; wait++) Thread.sleep(10);
                    // On loopback no address translation happens, so the address the server saw
                    // has the socket's own port.
                    assertEquals(sockets[i].localPort(), sockets[i].publicAddress().getPort());
                    // Sub-type 1 sends this player's candidate addresses to the server.
                    PacketCodec.PacketWriter candidates = new PacketCodec.PacketWriter(ServerLauncher.TYPE_DIRECT).writeByte(1);
                    BigEndianShorts.writeCandidates(candidates, List.of(new BigEndianShorts.PendingMessage(3,
                            new InetSocketAddress(InetAddress.getLoopbackAddress(), sockets[i].localPort()))));
                    peers[i].socket.getOutputStream().write(candidates.toFramedBytes());
                }
                for (int i = 0; i < 2; i++) {
                    PacketCodec.PacketReader offer = peers[i].until(ServerLauncher.TYPE_DIRECT);
                    // Sub-type 2 is the offer: the other player's number, a key and that player's
                    // candidates.
                    assertEquals(2, offer.readUnsignedByte());
                    int peer = offer.readInt();
                    assertEquals(numbers[1 - i], peer);
                    sockets[i].handleOffer(peer, offer.readLong(), BigEndianShorts.readCandidates(offer));
                }
                // Calls punch for up to three seconds until the link reports OPEN.
                for (int wait = 0; wait < 300 && sockets[0].punch(numbers[1]).state() != Link.PunchState.OPEN; wait++) {
                    Thread.sleep(10);
                }
                assertEquals(Link.PunchState.OPEN, sockets[0].punch(numbers[1]).state());
            } finally {
                // The UDP sockets close before the server stops in the outer finally.
                for (UdpSocket socket : sockets) socket.close();
            }
        } finally {
            server.stop();
        }
    }
}
