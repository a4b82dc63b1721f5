/*
 * Runs PortMapper.open twice against local fake routers and checks what it asked for and what it
 * returned. First an HTTP server on loopback serves a UPnP device description and answers SOAP
 * calls, then a UDP socket answers NAT-PMP address and mapping requests. Each fake runs on its own
 * daemon thread and records what it received in a concurrent list, which the main thread inspects
 * after open and after running the mapping's unmap action. System properties set before each open
 * call point the mapper at the fakes.
 */
package org.example.portmap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks {@link PortMapper} against small stand-ins for the two protocols it speaks.
 */
public final class PortMappingSelfTest {

	/**
	 * Counts only checks that passed; it is reported in the final summary line.
	 */
	private static int checks;

	public static void main(String[] args) throws Exception {
		// Becomes the process exit code: 0 when both tests finish, 1 when any check or other error
		// throws.
		int status = 0;
		try {
			testUpnp();
			testNatPmp();
			System.out.println("UpnpSelfTest: all " + checks + " checks passed");
		} catch (Throwable e) {
			status = 1;
			System.out.println("UpnpSelfTest " + e.getMessage());
			e.printStackTrace(System.out);
		}
		System.exit(status);
	}

	/**
	 * Throws on the first failed check, so main skips every later check and exits with status 1.
	 */
	private static void check(boolean ok, String what) {
		if (!ok) {
			throw new IllegalStateException("FAILED: " + what);
		}
		checks++;
		System.out.println("  ok  " + what);
	}

	/** Pretends to be a router's description page and its WANIPConnection service. */
	private static void testUpnp() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port, and binding to loopback keeps the fake
		// unreachable from other machines.
		try (ServerSocket description = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			int port = description.getLocalPort();
			Thread router = new Thread(() -> {
				// Serves one request per connection; closing the server socket at the end of the
				// try makes accept throw, the catch swallows it, and this condition ends the loop.
				while (!description.isClosed()) {
					try (Socket connection = description.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(),
								StandardCharsets.UTF_8));
						String requestLine = in.readLine();
						int contentLength = 0;
						String soapAction = "";
						String header;
						// Header names are matched case-insensitively, and the blank line that
						// ends the headers stops the loop.
						while ((header = in.readLine()) != null && !header.isEmpty()) {
							String lower = header.toLowerCase();
							if (lower.startsWith("content-length:")) {
								contentLength = Integer.parseInt(header.substring("content-length:".length()).trim());
							}
							if (lower.startsWith("soapaction:")) {
								soapAction = header.substring("soapaction:".length()).trim();
							}
						}
						char[] body = new char[contentLength];
						// A single read may return fewer characters than asked for, so it repeats
						// until the whole body is in.
						for (int read = 0; read < contentLength; ) {
							read += in.read(body, read, contentLength - read);
						}
						String payload;
						// The description lists two services with WANCommonInterfaceConfig first,
						// and the AddPortMapping check below requires the WANIPConnection action,
						// so picking the first listed service would fail.
						if (requestLine.startsWith("GET /desc.xml")) {
							payload = "<?xml version=\"1.0\"?><root><device><deviceList><device><serviceList>"
									+ "<service><serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1"
									+ "</serviceType><controlURL>/common</controlURL></service>"
									+ "<service><serviceType>urn:schemas-upnp-org:service:WANIPConnection:1"
									+ "</serviceType><controlURL>/ctl</controlURL></service>"
									+ "</serviceList></device></deviceList></device></root>";
						} else {
							// Each SOAP call is kept as its action header followed by its body, so
							// later checks can search both.
							requests.add(soapAction + " " + new String(body));
							if (soapAction.contains("GetExternalIPAddress")) {
								payload = "<s:Envelope><s:Body><u:GetExternalIPAddressResponse>"
										+ "<NewExternalIPAddress>203.0.113.7</NewExternalIPAddress>"
										+ "</u:GetExternalIPAddressResponse></s:Body></s:Envelope>";
							} else {
								payload = "<s:Envelope><s:Body><u:Ok/></s:Body></s:Envelope>";
							}
						}
						byte[] out = payload.getBytes(StandardCharsets.UTF_8);
						OutputStream reply = connection.getOutputStream();
						reply.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + out.length
								+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
						reply.write(out);
						reply.flush();
					} catch (Exception ignored) {
						// a test stand-in without an error path
					}
				}
			}, "fake-igd");
			// Daemon so a thread still blocked in accept cannot keep the JVM running.
			router.setDaemon(true);
			router.start();

			System.setProperty("cragnarok.upnpLocation", "http://127.0.0.1:" + port + "/desc.xml");
			PortMapper.PortMapping mapping = PortMapper.open(27017, InetAddress.getLoopbackAddress(),
					line -> System.out.println("    " + line));
			check(mapping != null && mapping.address().getHostAddress().equals("203.0.113.7")
					&& mapping.port() == 27017 && mapping.protocol().equals("upnp"),
					"upnp: mapping on the router's external address (" + mapping + ")");
			String add = requests.stream().filter(r -> r.contains("#AddPortMapping")).findFirst().orElse("");
			check(add.contains("<NewProtocol>UDP</NewProtocol>")
					&& add.contains("<NewExternalPort>27017</NewExternalPort>")
					&& add.contains("<NewInternalPort>27017</NewInternalPort>")
					&& add.contains("<NewInternalClient>127.0.0.1</NewInternalClient>")
					&& add.contains("<NewLeaseDuration>3600</NewLeaseDuration>")
					&& add.contains("WANIPConnection:1#AddPortMapping"),
					"upnp: AddPortMapping asks for UDP 27017 to this machine with a one-hour lease");
			// unmap returns an action; running it should send DeletePortMapping to the fake.
			mapping.unmap().run();
			check(requests.stream().anyMatch(r -> r.contains("#DeletePortMapping")
					&& r.contains("<NewExternalPort>27017</NewExternalPort>")), "upnp: the mapping is removed again");
		}
	}

	/** Pretends to be a router speaking NAT-PMP at the address given in {@code cragnarok.natpmpGateway}. */
	private static void testNatPmp() throws Exception {
		// UPnP first finds no router, so everything below must come from the NAT-PMP fallback.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The socket is closed when this try ends, leaving a loopback port with nothing
			// listening, so the UPnP attempt finds no router.
			System.setProperty("cragnarok.upnpLocation", "http://127.0.0.1:" + silent.getLocalPort() + "/none.xml");
		}
		try (DatagramSocket gateway = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			System.setProperty("cragnarok.natpmpGateway", "127.0.0.1:" + gateway.getLocalPort());
			List<String> received = new CopyOnWriteArrayList<>();
			Thread router = new Thread(() -> {
				byte[] request = new byte[64];
				while (!gateway.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(request, request.length);
						gateway.receive(packet);
						byte[] reply;
						// Byte 1 is the opcode: 0 asks for the external address, anything else is
						// treated as a mapping request; each reply opcode is the request's plus
						// 128.
						if (request[1] == 0) {
							reply = new byte[12];
							reply[1] = (byte) 128;
							// Bytes 4 to 7 of the address reply hold the epoch, here 1, and bytes
							// 8 to 11 the external address 198.51.100.9.
							reply[7] = 1;
							// The address the router knows us by: the one to advertise.
							reply[8] = (byte) 198;
							reply[9] = (byte) 51;
							reply[10] = (byte) 100;
							reply[11] = (byte) 9;
							received.add("address");
						} else {
							// Reads the port at offset 4 and the lifetime at offset 8; a request
							// for 27017 with lifetime 3600 is logged as "map udp 27017 life 3600".
							int externalPort = BigEndianShorts.readShort(request, 4);
							int lifetime = Protocol.readInt(request, 8);
							received.add("map udp " + externalPort + " life " + lifetime);
							// A router is free to answer with a different external port.
							int granted = lifetime == 0 ? 0 : 40000;
							reply = new byte[16];
							reply[1] = (byte) 129;
							BigEndianShorts.writeShort(reply, 8, externalPort);
							BigEndianShorts.writeShort(reply, 10, granted);
							Protocol.writeInt(reply, 12, lifetime);
						}
						gateway.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					} catch (Exception ignored) {
						// receive throws once the socket closes at the end of the try, which ends
						// this thread.
						return;
					}
				}
			}, "fake-natpmp");
			router.setDaemon(true);
			router.start();

			PortMapper.PortMapping mapping = PortMapper.open(27017, InetAddress.getLoopbackAddress(),
					line -> System.out.println("    " + line));
			// Expecting 40000 rather than the requested 27017 proves the mapper reports the port
			// the router granted.
			check(mapping != null && mapping.address().getHostAddress().equals("198.51.100.9")
					&& mapping.port() == 40000 && mapping.protocol().equals("nat-pmp"),
					"nat-pmp: external address and the port the router picked (" + mapping + ")");
			check(received.contains("address") && received.contains("map udp 27017 life 3600"),
					"nat-pmp: asked for the address and a UDP mapping of 27017 for an hour");
			mapping.unmap().run();
			// NAT-PMP removes a mapping by asking for the same port with a lifetime of 0.
			check(received.contains("map udp 27017 life 0"), "nat-pmp: the mapping is removed again (lifetime 0)");
		}
	}
}
