/*
 * Asks the home router to forward a UDP port to this host, first with UPnP and then, when that
 * yields nothing or fails, with NAT-PMP. The UPnP path finds the device description from a system
 * property or one SSDP search, picks the WAN connection service out of it with regular
 * expressions, and sends AddPortMapping and GetExternalIPAddress over SOAP. The NAT-PMP path finds
 * the gateway from a property or the Linux routing table, asks for the external address, and then
 * asks for the mapping. Each path returns a PortMapping whose unmap task sends the deleting form
 * of the request; failures are only logged, and open then returns null.
 */
package org.example.portmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens a UDP port on the home router so that peers can reach this machine directly: UPnP
 * (the router's description, then SOAP on its WANIPConnection service) and, where that finds no
 * router, NAT-PMP. Where the router is looked for is a setting: {@code cragnarok.upnpLocation}
 * names the description URL (else SSDP discovery asks the LAN), {@code cragnarok.natpmpGateway}
 * names host:port of the NAT-PMP gateway (else the default route's gateway, port 5351).
 */
public final class PortMapper {
    /**
     * Lease asked for in both protocols, one hour; the NAT-PMP path logs the lifetime the gateway
     * actually granted.
     */
    static final int LEASE_SECONDS = 3600;
    /**
     * Bounds the SSDP wait and each HTTP connect and read; NAT-PMP retries use their own waits.
     */
    private static final int TIMEOUT_MS = 2000;
    private static final String SSDP_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    /**
     * Used for the gateway found in the routing table and for a gateway setting that has no port.
     */
    private static final int NAT_PMP_PORT = 5351;

    /** A mapping the router granted; {@link #unmap()} removes it again. */
    public record PortMapping(InetAddress address, int port, String protocol, Runnable unmap) {
        public InetAddress externalAddress() { return address; }

        public int externalPort() { return port; }

        public Runnable unmapTask() { return unmap; }

        @Override public String toString() {
            return protocol + " " + address.getHostAddress() + ":" + port;
        }
    }

    private PortMapper() {}

    /** Maps UDP {@code port} of {@code local} on the router; null when no router granted it. */
    public static PortMapping open(int port, InetAddress local, Consumer<String> log) {
        // A null result (no router answered, or no WAN service) and an exception both fall through
        // to NAT-PMP.
        try {
            PortMapping mapping = upnp(port, local, log);
            if (mapping != null) return mapping;
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers failures such as a malformed LOCATION rejected by
            // URI.create.
            log.accept("upnp: " + e.getMessage());
        }
        try {
            return natPmp(port, log);
        } catch (IOException | RuntimeException e) {
            log.accept("nat-pmp: " + e.getMessage());
            // When both protocols fail the result is null, never an exception.
            return null;
        }
    }

    public static PortMapping map(int port, InetAddress local, Consumer<String> log) {
        return open(port, local, log);
    }

    // ----- UPnP

    private static PortMapping upnp(int port, InetAddress local, Consumer<String> log) throws IOException {
        // The property skips SSDP entirely; without it, discovery may wait up to TIMEOUT_MS.
        String location = System.getProperty("cragnarok.upnpLocation");
        if (location == null) location = discover();
        if (location == null) {
            log.accept("upnp: no router answered");
            return null;
        }
        URI base = URI.create(location);
        // With no SOAP action or body, http issues a plain GET for the description XML; base is
        // kept to resolve the control URL.
        String description = http(base.toURL(), null, null);
        String serviceType = null, controlUrl = null;
        // DOTALL lets a service block span lines, and the lazy group stops at the first closing
        // tag, so each match is one service. The loop ends at the first WANIPConnection or
        // WANPPPConnection service that also names a controlURL.
        Matcher service = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL).matcher(description);
        while (service.find() && controlUrl == null) {
            String type = tag(service.group(1), "serviceType");
            if (type != null && (type.contains(":WANIPConnection:") || type.contains(":WANPPPConnection:"))) {
                serviceType = type;
                controlUrl = tag(service.group(1), "controlURL");
            }
        }
        if (controlUrl == null) {
            log.accept("upnp: " + location + " offers no WANIPConnection");
            return null;
        }
        // A relative controlURL such as /ctl/IPConn is resolved against the description URL; an
        // absolute one replaces it.
        URL control = base.resolve(controlUrl).toURL();
        // A final copy, because serviceType is reassigned in the loop and so cannot be captured by
        // the unmap lambda.
        String type = serviceType;
        // Asks for the same external and internal port with an empty remote host. A router refusal
        // comes back as a non-2xx status, which http turns into an IOException.
        soap(control, type, "AddPortMapping", "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + port
                + "</NewExternalPort><NewProtocol>UDP</NewProtocol><NewInternalPort>" + port
                + "</NewInternalPort><NewInternalClient>" + local.getHostAddress()
                + "</NewInternalClient><NewEnabled>1</NewEnabled><NewPortMappingDescription>Cragnarok</NewPortMappingDescription>"
                + "<NewLeaseDuration>" + LEASE_SECONDS + "</NewLeaseDuration>");
        // The external address comes from the reply to a second SOAP call, not from
        // AddPortMapping.
        String external = tag(soap(control, type, "GetExternalIPAddress", ""), "NewExternalIPAddress");
        if (external == null || external.isBlank()) throw new IOException("the router named no external address");
        // The unmap task captures control, type and port, so it can send DeletePortMapping later
        // without discovering the router again.
        PortMapping mapping = new PortMapping(InetAddress.getByName(external.trim()), port, "upnp", () -> {
            try {
                // Errors on removal are only logged, so running the task never throws an
                // IOException.
                soap(control, type, "DeletePortMapping", "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + port
                        + "</NewExternalPort><NewProtocol>UDP</NewProtocol>");
                log.accept("upnp: mapping of " + port + " removed");
            } catch (IOException e) {
                log.accept("upnp: removing the mapping failed: " + e.getMessage());
            }
        });
        log.accept("upnp: mapped " + mapping);
        return mapping;
    }

    /** SSDP: asks the LAN for an internet gateway device; its LOCATION, or null. */
    private static String discover() throws IOException {
        // MX 2 lets devices delay their answer by up to two seconds, within TIMEOUT_MS; ST limits
        // answers to internet gateway devices.
        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + SSDP_GROUP + ":" + SSDP_PORT + "\r\nMAN: \"ssdp:discover\"\r\n"
                + "MX: 2\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            socket.send(new DatagramPacket(search, search.length, new InetSocketAddress(SSDP_GROUP, SSDP_PORT)));
            byte[] buffer = new byte[2048];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            // Only the first datagram that arrives is read; later answers are ignored.
            socket.receive(reply);
            // Case-insensitive and multiline, so a LOCATION header on any line matches; the value
            // runs to the first whitespace.
            Matcher m = Pattern.compile("(?im)^location:\\s*(\\S+)").matcher(
                    new String(buffer, 0, reply.getLength(), StandardCharsets.US_ASCII));
            return m.find() ? m.group(1) : null;
        } catch (SocketTimeoutException e) {
            // A timeout means no router answered and yields null; other I/O errors propagate to
            // open.
            return null;
        }
    }

    private static String soap(URL control, String serviceType, String action, String arguments) throws IOException {
        // arguments is already XML and sits inside the action element, whose namespace is the
        // service type.
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                + " xmlns:u=\"" + serviceType + "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        // The SOAPAction header carries the quoted service type and action, joined by #.
        return http(control, "\"" + serviceType + "#" + action + "\"", body);
    }

    /** GET without a body, else a SOAP POST; the reply's text. */
    private static String http(URL url, String soapAction, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                connection.setRequestProperty("SOAPAction", soapAction);
                // Fixed-length mode sends a Content-Length header instead of chunking the body.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Only 200 to 299 pass: 500 / 100 is 5, so a 500 reply becomes an IOException.
            if (status / 100 != 2) throw new IOException(url + " answered HTTP " + status);
            try (InputStream in = connection.getInputStream()) {
                // The reply is decoded as UTF-8 whatever charset it declares.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String tag(String xml, String name) {
        // An optional namespace prefix is allowed on both tags, so u:NewExternalIPAddress matches
        // the name NewExternalIPAddress. name goes into the pattern unquoted, and the first match
        // is returned trimmed.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    // ----- NAT-PMP

    private static PortMapping natPmp(int port, Consumer<String> log) throws IOException {
        InetSocketAddress gateway = natPmpGateway();
        if (gateway == null) throw new IOException("no gateway known");
        try (DatagramSocket socket = new DatagramSocket()) {
            // Opcode 0 asks for the external address, which bytes 8 to 11 of the 12-byte reply
            // hold.
            byte[] address = natPmpRequest(socket, gateway, new byte[] {0, 0}, 12);
            InetAddress external = InetAddress.getByAddress(Arrays.copyOfRange(address, 8, 12));
            // The 16-byte mapping reply holds the granted external port at bytes 10 and 11 and the
            // lifetime at bytes 12 to 15; the granted port may differ from the one suggested.
            byte[] granted = natPmpRequest(socket, gateway, mapRequest(port, LEASE_SECONDS), 16);
            int externalPort = BigEndianShorts.readShort(granted, 10);
            PortMapping mapping = new PortMapping(external, externalPort, "nat-pmp", () -> {
                // A fresh socket, because the one above is closed when natPmp returns.
                try (DatagramSocket unmapSocket = new DatagramSocket()) {
                    // Lifetime 0 turns the request into a deletion.
                    natPmpRequest(unmapSocket, gateway, mapRequest(port, 0), 16);
                    log.accept("nat-pmp: mapping of " + port + " removed");
                } catch (IOException e) {
                    log.accept("nat-pmp: removing the mapping failed: " + e.getMessage());
                }
            });
            log.accept("nat-pmp: mapped " + mapping + " (lease " + Protocol.readInt(granted, 12) + " s)");
            return mapping;
        }
    }

    /** version 0, opcode 1 (UDP), reserved, internal port, suggested external port, lifetime. */
    private static byte[] mapRequest(int port, int lifetime) {
        byte[] request = new byte[12];
        request[1] = 1;
        BigEndianShorts.writeShort(request, 4, port);
        // A deletion suggests external port 0; otherwise the internal port is also suggested as
        // the external one.
        BigEndianShorts.writeShort(request, 6, lifetime == 0 ? 0 : port);
        Protocol.writeInt(request, 8, lifetime);
        return request;
    }

    /** Sends with the RFC's doubling waits (250 ms up) and checks the reply's opcode and result. */
    private static byte[] natPmpRequest(DatagramSocket socket, InetSocketAddress gateway, byte[] request, int replySize)
            throws IOException {
        byte[] reply = new byte[replySize];
        // Waits of 250, 500, 1000 and 2000 ms give four sends, about 3.75 s in all, before giving
        // up.
        for (int wait = 250; wait <= 2000; wait *= 2) {
            socket.send(new DatagramPacket(request, request.length, gateway));
            socket.setSoTimeout(wait);
            try {
                DatagramPacket packet = new DatagramPacket(reply, reply.length);
                socket.receive(packet);
                // A short reply, or one whose opcode is not the request's plus 128 (129 for a
                // mapping), skips to the next round, which sends again with a longer wait.
                if (packet.getLength() < replySize || (reply[1] & 0xFF) != 128 + request[1]) continue;
                int result = BigEndianShorts.readShort(reply, 2);
                // A nonzero result code is final and is not retried.
                if (result != 0) throw new IOException("gateway refused with result code " + result);
                return reply;
            } catch (SocketTimeoutException e) {
                // ask again, waiting longer
            }
        }
        throw new IOException("no answer from " + gateway);
    }

    private static InetSocketAddress natPmpGateway() throws IOException {
        String setting = System.getProperty("cragnarok.natpmpGateway");
        if (setting != null) {
            int colon = setting.lastIndexOf(':');
            // A host:port setting splits at the last colon, and a bare host gets port 5351. A
            // non-numeric port throws NumberFormatException, which open catches.
            return colon < 0 ? new InetSocketAddress(setting, NAT_PMP_PORT)
                    : new InetSocketAddress(setting.substring(0, colon), Integer.parseInt(setting.substring(colon + 1)));
        }
        // Linux: the default route's gateway, a little-endian hex field of /proc/net/route
        Path routes = Path.of("/proc/net/route");
        // Without this file there is no gateway, and natPmp fails with no gateway known.
        if (!Files.isReadable(routes)) return null;
        List<String> lines = Files.readAllLines(routes);
        // Skips the header line; Math.min keeps subList valid on an empty file.
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            String[] f = line.trim().split("\\s+");
            // Destination 00000000 marks the default route, and field 2 holds its gateway.
            if (f.length > 2 && f[1].equals("00000000")) {
                long hex = Long.parseLong(f[2], 16);
                // The lowest byte is the first octet, so the field 01020304 yields the octets 4,
                // 3, 2, 1.
                byte[] ip = {(byte) hex, (byte) (hex >> 8), (byte) (hex >> 16), (byte) (hex >> 24)};
                return new InetSocketAddress(InetAddress.getByAddress(ip), NAT_PMP_PORT);
            }
        }
        return null;
    }
}
