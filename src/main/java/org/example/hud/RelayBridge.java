/*
 * Runs this client's direct peer-to-peer networking beside the lobby server's relay. handlePacket
 * starts a heartbeat thread and a UDP socket that contacts the host, with an optional UPnP port
 * mapping found in the background. update then resends address candidates when the public address
 * or the mapping changes, drives each PeerLink, reports a silent host and exchanges the route
 * table that drawLinkBadge shows. followLobby separately opens, rebuilds or leaves a relayed match
 * that follows the lobby's first member as host, and shutdown stops the loops, closes the socket
 * and releases any mapping.
 */
package org.example.hud;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.example.Localization;
import org.example.portmap.BigEndianShorts;
import org.example.portmap.Controls;
import org.example.portmap.PacketCodec;
import org.example.portmap.RelayHub;
import org.example.portmap.RelayHub.SessionAttacher;
import org.example.portmap.PeerLink;
import org.example.portmap.PortMapper;
import org.example.portmap.Protocol;
import org.example.portmap.Transport;
import org.example.portmap.UdpSocket;
import org.example.render.Canvas;

final class RelayBridge {

   /**
    * Direct links stay on unless the property is exactly "false".
    */
   static final boolean DIRECT_ENABLED = !"false".equals(System.getProperty("cragnarok.direct"));

   private static final boolean FORCE_RELAY = Boolean.getBoolean("cragnarok.forceRelay");

   /**
    * If the property is set, its boolean value decides; if not, UPnP runs unless the test harness
    * is quiet.
    */
   private static final boolean UPNP_ENABLED = System.getProperty("cragnarok.upnp") != null
         ? Boolean.getBoolean("cragnarok.upnp") : !DevTestHarness.quiet;

   private static final int UDP_PORT = Integer.getInteger("cragnarok.udpPort", Protocol.DEFAULT_PORT + 1);

   private static final long HEARTBEAT_MS = 300L;

   private final Game game;
   private final MatchState lobby;

   private UdpSocket udpSocket;
   /**
    * The volatile fields here are read by the heartbeat and UPnP threads while the game thread
    * writes them.
    */
   private volatile boolean closed;

   private volatile boolean relayLive;

   private InetSocketAddress lastAddress;
   /**
    * The UPnP thread and shutdown swap this under the instance lock, so a mapping found after
    * close is undone instead of kept.
    */
   private volatile PortMapper.PortMapping mapping;
   /**
    * Records whether the last candidates sent included a mapping, so update sends again when the
    * mapping arrives after the public address.
    */
   private boolean mappingReported;

   boolean forceRelay = FORCE_RELAY;
   private boolean remoteForceRelay;
   /**
    * Peer id to {1 if direct else 0, ping in ms}; the host fills it in sendPeerTable, a client in
    * readPeerTable and update, and drawLinkBadge reads it.
    */
   final Map<Integer, int[]> playerRoutes = new TreeMap<>();
   private float reportTimer;
   private boolean upnpStarted;

   private volatile boolean vanished;
   private long lastSilentReport;
   private int silentReports;

   /**
    * Last transport kind logged for each peer, so logLinkChange logs only changes.
    */
   private final Map<Integer, Transport.Kind> linkKinds = new TreeMap<>();

   RelayBridge(Game game, MatchState lobby) {
      this.game = game;
      this.lobby = lobby;
   }

   static void log(String msg) {
      if (MpTestBot.mpTestEnabled) MpTestBot.log(msg); else System.out.println(msg);
   }

   void handlePacket(PacketCodec.PacketReader r) {
      // Subtype 0 carries the key and an unsigned 16-bit host port, subtype 2 a peer's offer; any
      // other subtype is ignored.
      switch (r.readUnsignedByte()) {
         case 0 -> startNetwork(r.readLong(), r.readShort() & 0xFFFF);
         case 2 -> {
            int peer = r.readInt();
            long id = r.readLong();
            List<BigEndianShorts.PendingMessage> candidates = BigEndianShorts.readCandidates(r);
            if (udpSocket != null) udpSocket.handleOffer(peer, id, candidates);
         }
         default -> {}
      }
   }

   private void startNetwork(long key, int hostPort) {
      // upnpStarted lets this run once per bridge even if subtype 0 arrives again.
      if (upnpStarted || closed) return;
      upnpStarted = true;

      Thread t = new Thread(() -> {
         while (!closed) {
            // While this client hosts a connected match and has not vanished, type 113 with the
            // current nanoTime goes out every 300 ms.
            if (relayLive && !vanished) {
               lobby.send(new PacketCodec.PacketWriter(113).writeLong(System.nanoTime()));
            }
            try {
               Thread.sleep(HEARTBEAT_MS);
            } catch (InterruptedException ex) {
               return;
            }
         }
      }, "nt-heartbeat");
      t.setDaemon(true);
      t.setPriority(Thread.MAX_PRIORITY);
      t.start();

      java.net.InetAddress hostAddr = lobby.hostAddress();
      // The heartbeat has already started either way; direct UDP also needs direct links enabled,
      // a positive host port, a known host address and no socket yet.
      if (!DIRECT_ENABLED || hostPort <= 0 || udpSocket != null || hostAddr == null) return;
      try {
         udpSocket = new UdpSocket(UDP_PORT, RelayBridge::log);
         udpSocket.delayMs = LagCompensation.LagConfig.lagMs;
      } catch (Exception ex) {
         // With no socket, udpSocket stays null, so the attachers, route badges and relay toggle
         // all do nothing and play goes over the relay.
         System.out.println("NT no UDP socket (" + ex.getMessage() + "): relay only");
         return;
      }
      udpSocket.contactHost(new InetSocketAddress(hostAddr, hostPort), key);

      if (UPNP_ENABLED) {
         int localPort = udpSocket.localPort();
         // Tries each local IPv4 address in turn until one maps; closed is checked under the same
         // lock shutdown uses, and a late mapping is undone outside the lock.
         Thread u = new Thread(() -> {
            for (java.net.InetAddress addr : UdpSocket.localAddresses()) {
               if (addr instanceof java.net.Inet4Address && !closed) {
                  PortMapper.PortMapping m = PortMapper.map(localPort, addr, RelayBridge::log);
                  if (m != null) {
                     boolean undo;
                     synchronized (RelayBridge.this) {
                        undo = closed;
                        if (!undo) mapping = m;
                     }
                     if (undo) m.unmapTask().run();
                     break;
                  }
               }
            }
         }, "nt-upnp");
         u.setDaemon(true);
         u.start();
      }
   }

   void setPeers(List<Integer> peers) {
      if (udpSocket != null) udpSocket.setPeers(peers);
   }

   /**
    * Candidates are sent in this order: the mapped external address as kind 2, then local
    * addresses until five entries (kind 3 for LAN, else 1), then the public IP with the local port
    * as kind 4. Example: a mapping and six local addresses give the mapping plus four locals, then
    * a sixth entry if the public port differs from the local one.
    */
   private void sendCandidates(InetSocketAddress publicAddr) {
      List<BigEndianShorts.PendingMessage> candidates = new ArrayList<>();
      int localPort = udpSocket.localPort();

      PortMapper.PortMapping m = mapping;
      if (m != null) candidates.add(new BigEndianShorts.PendingMessage(2,
            new InetSocketAddress(m.externalAddress(), m.externalPort())));

      for (java.net.InetAddress addr : UdpSocket.localAddresses()) {
         if (candidates.size() >= 5) break;
         candidates.add(new BigEndianShorts.PendingMessage(BigEndianShorts.isLanAddress(addr) ? 3 : 1, new InetSocketAddress(addr, localPort)));
      }

      if (publicAddr.getPort() != localPort && candidates.size() < 6) {
         candidates.add(new BigEndianShorts.PendingMessage(4, new InetSocketAddress(publicAddr.getAddress(), localPort)));
      }

      PacketCodec.PacketWriter w = new PacketCodec.PacketWriter(-90).writeByte(1);
      BigEndianShorts.writeCandidates(w, candidates);
      lobby.send(w);
      log("NT candidates " + candidates);
   }

   SessionAttacher createAttacher() {
      // Does nothing without a UDP socket, leaving that session on the relay; the forceRelay value
      // copied here is refreshed on every host update.
      return (peerId, session, send, release) -> {
         if (udpSocket == null) return;
         PeerLink link = new PeerLink(udpSocket, peerId, send, release, RelayBridge::log);
         link.forceRelay = forceRelay;
         session.bind(link, RelayBridge::isNatPacket);
      };
   }

   void attachPeer(MultiplayerSession session, Consumer<byte[]> relayOut, int remoteId) {
      if (udpSocket == null) return;
      // Binds the link to the host for a joined session, with relayOut as its relay path.
      session.bindPeer(send -> new PeerLink(udpSocket, remoteId, relayOut, send, RelayBridge::log), RelayBridge::isNatPacket);
   }

   // types 4 and 76 always match; type 3 only while bit 7 of byte 56 is clear
   static boolean isNatPacket(byte[] raw) {
      // Byte 4 holds the packet type; anything shorter than 5 bytes never matches.
      if (raw.length < 5) return false;
      int type = raw[4];
      if (type == 4 || type == 76) return true;
      return type == 3 && raw.length > 56 && (raw[56] & 128) == 0;
   }

   // The match of a lobby of the server runs over the server's relay (110): the first member hosts it, the others join that host
   private MultiplayerSession relayed;
   private int relayHost, relayMember;
   private boolean rejoining;
   private final java.util.Set<Integer> relayedPeers = new java.util.HashSet<>();

   /** Opens the lobby's match once this client is in a lobby of the server; the host keeps a peer for each other member. */
   private void followLobby() {
      if (relayed != null && game.session != relayed) {
         // the game left the lobby's match (or hosts another): it leaves the lobby too, else the match would open again
         relayed = null;
         lobby.leaveLobby();
         return;
      }
      if (relayed != null && relayed.remote && !lobby.isOnline() && !rejoining) {
         // the link to the lobby server (the match's relay) dropped: log in again and rejoin the lobby
         rejoining = true;
         game.connectOnline();
         lobby.joinWhenReady(lobby.lobbyName);
      }
      // the lobby passed to another host (the host left), or this client is back in it under a new number (a reconnect):
      // the lobby's match is followed again, the running world kept (MultiplayerSession.copyFrom)
      MultiplayerSession previous = relayed != null && relayed.remote && lobby.isJoined() && !lobby.members.isEmpty()
            && (lobby.members.get(0).number() != relayHost || lobby.playerId != relayMember) ? relayed : null;
      // With no relayed match yet, nothing opens while the game already has a session or this
      // client has no lobby with members.
      if (relayed == null && (game.session != null || !lobby.isJoined() || lobby.members.isEmpty())) return;
      if (relayed == null || previous != null) {
         rejoining = false;
         relayedPeers.clear();
         relayMember = lobby.playerId;
         relayHost = lobby.members.get(0).number();
         // Copied into a local so the lambda keeps this host's number even after relayHost changes
         // on a later handover.
         int host = relayHost;
         relayed = lobby.isHost()
               ? MultiplayerSession.openLocal(game, lobby.versus, RelayHub.createLocal(lobby::sendFramed, relayedPeers::remove))
               : MultiplayerSession.joinRelay(game, bytes -> lobby.sendFramed(Protocol.wrap(host, bytes)), game.settings.playerName);
         if (!relayed.remote) {
            // Only a match hosted here takes its time and kill limits from RankSettings; a joined
            // match gets them from its host.
            relayed.worldState.timeLimit = RankSettings.maxRankEntries();
            relayed.worldState.killLimit = RankSettings.rankPageSize();
         }
         // The old world is copied in before setSession, so the game never sees the new session
         // empty.
         if (previous != null) relayed.copyFrom(previous);
         game.setSession(relayed);
      }
      if (relayed.remote) return;
      RelayHub hub = relayed.getLink();
      // relayedPeers.add is false for members already registered, so each member gets one local
      // peer; the removeIf below drops peers whose member left the lobby.
      for (MatchState.Member member : lobby.members)
         if (member.number() != lobby.playerId && relayedPeers.add(member.number())) hub.registerLocal(member.number(), member.name());
      relayedPeers.removeIf(number -> {
         boolean gone = lobby.members.stream().noneMatch(member -> member.number() == number);
         if (gone) hub.removeLocal(number);
         return gone;
      });
   }

   /** A packet another member relayed: the host hands it to that member's peer, a client takes its host's. */
   void relayed(int from, byte[] data) {
      // a member that joined in this frame gets its peer before its first packet; a lobby passed to this client in
      // this frame is hosted here before a member's greeting to its new host comes in (it was dropped, the member never joined)
      if (relayed != null) followLobby();
      MultiplayerSession session = relayed;
      if (session == null) return;
      // On a client, packets from members other than the current host are dropped.
      if (!session.remote) session.getLink().deliverLocal(from, data);
      else if (from == relayHost) session.sendBytes(data);
   }

   void update(float delta) {
      checkFrameHitch();
      followLobby();
      MultiplayerSession session = game.session;

      // True only while this client hosts a connected match; the heartbeat thread reads it.
      relayLive = session != null && session.isConnected() && !session.remote;

      if (session != null && session.isConnected() && session.remote) checkSnapshotGap(session);
      if (udpSocket == null) return;

      InetSocketAddress addr = udpSocket.publicAddress();
      // Example: the address is found with no mapping yet, so candidates go out and
      // mappingReported stays false; when the mapping lands, the second test sends again and sets
      // it true.
      if (addr != null && (!addr.equals(lastAddress) || mapping != null && !mappingReported)) {
         lastAddress = addr;
         mappingReported = mapping != null;
         sendCandidates(addr);
      }

      session = game.session;
      if (session != null && session.isConnected()) {
         if (!session.remote) {
            for (Controls p : session.getLink().listEndpoints()) {
               PeerLink l = p.link();
               if (l == null) continue;
               l.forceRelay = forceRelay;
               l.update();
               logLinkChange(p.id, l);
            }
            // Every second the host sends its route table; drawRelayToggle zeroes the timer so a
            // toggle goes out on the next frame.
            if ((reportTimer -= delta) <= 0.0F) {
               reportTimer = 1.0F;
               sendPeerTable(session);
            }
         } else {
            PeerLink l = session.hostLink();
            if (l != null) {
               // The client's link follows the host's flag from readPeerTable or the startup
               // property.
               l.forceRelay = remoteForceRelay || FORCE_RELAY;
               l.update();
               logLinkChange(session.localId, l);
               // The client's own route comes from its live link each frame; readPeerTable keeps
               // this entry when it replaces the table.
               playerRoutes.put(session.localId, new int[]{l.isDirect() ? 1 : 0, l.stats().ping()});

               // A broken direct path is reported only during play, not in the lobby, while
               // loading or after the match ends.
               if (!session.inLobby && !session.loading && !session.worldState.finished) checkDirectPath(l);
            }
         }
      }
   }

   private void logLinkChange(int peerId, PeerLink link) {
      Transport.Kind kind = link.kind();
      if (linkKinds.get(peerId) == kind) return;
      linkKinds.put(peerId, kind);
      UdpSocket.Route route = link.route();
      log("NT link player=" + peerId + " " +
            (kind == Transport.Kind.UDP ? "direct via " + (route == null ? "-" : route.endpoint()) : "relay") +
            (route != null && route.rtt() >= 0 ? " rtt=" + route.rtt() : ""));
   }

   private void checkDirectPath(PeerLink link) {
      long inactiveMs = link.directLostAt();
      // Zero means the direct path is not lost; otherwise it is a millisecond time on the nanoTime
      // clock, so the difference is how long the path has been down.
      if (inactiveMs == 0L) return;
      reportSilentHost(System.nanoTime() / 1_000_000L - inactiveMs, "the direct path broke");
   }

   private void checkSnapshotGap(MultiplayerSession session) {
      long gapMs = (System.nanoTime() - lastSnapshotNanos) / 1_000_000L;
      // Counts only when the last snapshot belonged to this session; a gap under 800 ms resets the
      // report count so a later silence can report again, while exactly 800 does neither.
      boolean gapping = !session.inLobby && !session.loading && !session.worldState.finished && lastSnapshotPlayer == session;
      if (gapping && gapMs > NO_SNAPSHOT_MS) {
         reportSilentHost(gapMs, "no snapshot");
      } else if (gapMs < NO_SNAPSHOT_MS) {
         silentReports = 0;
      }
   }

   private void reportSilentHost(long sinceMs, String reason) {
      long now = System.nanoTime() / 1_000_000L;
      // Reports stop after 10 until that reset, come at least 300 ms apart and need a valid lobby
      // player id; each sends type -90, subtype 3 with this client's id.
      if (silentReports >= 10 || now - lastSilentReport < HEARTBEAT_MS || lobby.playerId < 0) return;
      lastSilentReport = now;
      silentReports++;
      lobby.send(new PacketCodec.PacketWriter(-90).writeByte(3)
            .writeInt(lobby.playerId));
      log("NT host_silent reported (" + reason + ", " + sinceMs + " ms)");
   }

   /**
    * Static, so it is shared by every bridge; recordSnapshot writes it.
    */
   private static volatile long lastSnapshotNanos;
   private static long lastFrameNanos;
   private static final long NO_SNAPSHOT_MS = 800L;

   private static final boolean LOG_ENABLED = MpTestBot.mpTestEnabled || SocialTestDriver.socialTestEnabled;

   private static void debugLog(String msg) {
      if (SocialTestDriver.socialTestEnabled) SocialTestDriver.log(msg); else log(msg);
   }

   private static void checkFrameHitch() {
      if (!LOG_ENABLED) return;
      long nanos = System.nanoTime();
      // The first call only sets the baseline; later frames more than 100 ms apart are logged when
      // test logging is on.
      long gapMs = lastFrameNanos == 0L ? 0L : (nanos - lastFrameNanos) / 1_000_000L;
      lastFrameNanos = nanos;
      if (gapMs > 100L) debugLog("NT frame_hitch ms=" + gapMs);
   }

   static void recordSnapshot(MultiplayerSession session) {
      long now = System.nanoTime();
      // The first snapshot gives a gap of 0; gaps over 150 ms are logged when test logging is on.
      long gapMs = lastSnapshotNanos == 0L ? 0L : (now - lastSnapshotNanos) / 1_000_000L;
      lastSnapshotNanos = now;
      lastSnapshotPlayer = session;
      if (gapMs > 150L && LOG_ENABLED) debugLog("NT snap_gap ms=" + gapMs);
   }

   private static MultiplayerSession lastSnapshotPlayer;

   void markVanished() {
      // Stops the heartbeat's sends and tells the socket and the lobby.
      vanished = true;
      if (udpSocket != null) udpSocket.vanished = true;
      lobby.onVanished();
      log("NT vanished (no traffic any more)");
   }

   private void sendPeerTable(MultiplayerSession session) {
      playerRoutes.clear();
      // Type 98, subtype 3, the force-relay flag, a count byte, then per endpoint an id byte, a
      // direct byte and a ping short clamped to -1..9999; ids above 255 are skipped because they
      // do not fit one byte.
      PacketCodec.PacketWriter w = new PacketCodec.PacketWriter(98)
            .writeByte(3).writeBoolean(forceRelay);

      List<int[]> rows = new ArrayList<>();
      for (Controls p : session.getLink().listEndpoints()) {
         if (p.id > 255) continue;
         int ping = p.stats().ping();
         int[] s = game.network.stats.rows.get(p.id);
         // A negative link ping falls back to the ping in the network stats.
         if (ping < 0 && s != null) ping = s[0];
         int[] route = {p.linkKind() == Transport.Kind.UDP ? 1 : 0, ping};
         playerRoutes.put(p.id, route);
         rows.add(new int[]{p.id, route[0], route[1]});
      }
      w.writeByte(rows.size());
      for (int[] r : rows) w.writeByte(r[0]).writeByte(r[1]).writeShort(Math.min(9999, Math.max(-1, r[2])));
      session.sendPacket(w);
   }

   void readPeerTable(PacketCodec.PacketReader r) {
      // Reads the layout sendPeerTable writes and ignores other subtypes.
      if (r.readUnsignedByte() != 3) return;
      remoteForceRelay = r.readBoolean();
      int n = r.readUnsignedByte();
      Map<Integer, int[]> fresh = new TreeMap<>();
      for (int i = 0; i < n; i++) {
         int peerId = r.readUnsignedByte();
         int direct = r.readUnsignedByte();
         int ping = r.readShort();
         fresh.put(peerId, new int[]{direct, ping});
      }

      MultiplayerSession session = game.session;
      int[] own = session == null ? null : playerRoutes.get(session.localId);
      playerRoutes.clear();
      playerRoutes.putAll(fresh);
      if (own != null) playerRoutes.put(session.localId, own);
   }

   void shutdown() {
      // closed is set first so the heartbeat and UPnP loops stop; the unmap runs on a non-daemon
      // thread so the JVM does not exit before it finishes.
      closed = true;
      relayLive = false;
      if (udpSocket != null) udpSocket.close();
      PortMapper.PortMapping m;
      synchronized (this) {
         m = mapping;
         mapping = null;
      }
      if (m != null) {
         Thread t = new Thread(m.unmapTask(), "nt-unmap");
         t.setDaemon(false);
         t.start();
      }
   }

   void drawLinkBadge(Canvas canvas, float x, float y, float s, int peerId) {
      if (udpSocket == null) return;
      int[] route = playerRoutes.get(peerId);
      if (route == null) return;
      int direct = route[0], ping = route[1];
      int[] s2 = game.network.stats.rows.get(peerId);
      // A positive ping from the network stats replaces the one from the table.
      if (s2 != null && s2[0] > 0) ping = s2[0];
      String label = Localization.translate(direct == 1 ? "nt.direct" : "nt.relay") +
            (ping >= 0 ? "  " + Localization.translate("nt.ms", ping) : "");
      int color = direct == 1 ? 0x93CF5C : 0xA39886;
      float dot = 13f * s;
      canvas.fillRect(x, y + dot * 0.3f, dot * 0.42f, dot * 0.42f, color, 0.95f);
      canvas.drawText(label, x + dot * 0.7f, y, dot, color, 0.95f, 1, 0.12f);
   }

   float drawRelayToggle(WidgetRenderer gui, float x, float y, float w, float s) {
      // Returns 0 without a socket, else the 34 * s height used; a click flips forceRelay and
      // zeroes the report timer.
      if (udpSocket == null) return 0f;
      String label = Localization.translate(forceRelay ? "nt.force_relay" : "nt.allow_direct");
      if (gui.drawSelectable("ntrelay", x, y, w, 28f * s, label,
            forceRelay ? 0xF0B04A : 0xA8A49A)) {
         forceRelay = !forceRelay;
         reportTimer = 0f;
         log("NT force_relay=" + forceRelay);
      }
      return 34f * s;
   }
}
