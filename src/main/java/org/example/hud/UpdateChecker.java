/*
 * Runs an update check against a server on a background thread, offers the returned download in a
 * panel, streams it to the Downloads folder, and separately sends per-weapon kill totals. tick is
 * called each frame and moves the state through IDLE, CHECKING, then AVAILABLE or NONE;
 * startDownload moves AVAILABLE or FAILED to DOWNLOADING, then DONE or FAILED. The worker threads
 * write the volatile fields, and tick and render read them on the game thread. Both network
 * exchanges go through sendRequest, which writes one framed packet and reads one length-prefixed
 * reply.
 */
package org.example.hud;

import org.example.Localization;
import org.example.VersionInfo;
import org.example.portmap.PacketCodec;
import org.example.portmap.Protocol;
import org.example.render.Canvas;

/**
 * Checks the update server for new versions, downloads them and sends per-weapon kill statistics.
 */
final class UpdateChecker {

    /**
     * render draws the panel only for AVAILABLE, DOWNLOADING, DONE and FAILED, so CHECKING and
     * NONE stay invisible to the player.
     */
    enum Status { IDLE, CHECKING, NONE, AVAILABLE, DOWNLOADING, DONE, FAILED }

    private final Game game;
    private final MatchController options;
    /**
     * These fields are volatile because the update-check and update-download threads write them
     * while tick and render read them on the game thread.
     */
    volatile Status state = Status.IDLE;
    volatile String latestVersion = "";
    volatile String downloadUrl = "";
    volatile String releaseNotes = "";
    volatile String errorMessage = "";
    volatile String savedPath = "";
    volatile float progress;
    /**
     * Rises at 2.5 per second once the panel is visible, so it reaches 1 after 0.4 seconds;
     * nothing resets it.
     */
    private float panelFade;
    /**
     * Stays at -1 until the first tick that sees DONE stores the game time.
     */
    private float doneTime = -1f;
    /**
     * Makes the automatic openFolder call happen once per completed download.
     */
    private boolean doneNotified;

    UpdateChecker(Game game, MatchController options) {
        this.game = game;
        this.options = options;
    }

    /**
     * Quiet launches skip the check unless the cragnarok.updateCheck property is true.
     */
    private static final boolean checkEnabled = !DevTestHarness.quiet
            || Boolean.getBoolean("cragnarok.updateCheck");
    private static final boolean weaponStatsEnabled = Boolean.getBoolean("cragnarok.weaponStats");

    /** Weapon stats are sent when the property is set, or outside quiet launches when the match option allows it. */
    private boolean weaponStatsAllowed() {
        return weaponStatsEnabled || (!DevTestHarness.quiet && options.matchStats.pendingAssists);
    }

    private String serverAddress() {
        // The cragnarok.updateServer property overrides the server from the game settings.
        return System.getProperty("cragnarok.updateServer", game.settings.server);
    }

    void tick(float delta) {
        // Start the background check after the first 20 frames, on the menu or with the overlay open
        if (state == Status.IDLE && checkEnabled && game.frameCount > 20
                && (game.state == Game.GameState.MENU || game.menu.isOpen())) {
            startUpdateCheck();
        }
        // The integer property cragnarok.updateDownload names a frame from which an available
        // update downloads by itself; the default Integer.MAX_VALUE leaves it to the button.
        if (state == Status.AVAILABLE
                && game.frameCount >= java.lang.Integer.getInteger("cragnarok.updateDownload", Integer.MAX_VALUE)) {
            startDownload();
        }
        if (state == Status.AVAILABLE || state == Status.DOWNLOADING
                || state == Status.DONE || state == Status.FAILED) {
            panelFade = Math.min(1f, panelFade + delta * 2.5f);
        }
        // The first tick that sees DONE records the time and opens the download folder.
        if (state == Status.DONE && !doneNotified) {
            doneNotified = true;
            doneTime = game.time;
            openFolder();
        }
    }

    /** Starts a check when idle or when the last check found nothing. */
    void checkForUpdate() {
        if (state == Status.IDLE || state == Status.NONE) startUpdateCheck();
    }

    private void startUpdateCheck() {
        // CHECKING is set before the thread starts so the next tick does not launch a second
        // check.
        state = Status.CHECKING;
        String addr = serverAddress();
        Thread t = new Thread(() -> {
            try {
                // The request is type -125 with sub byte 0, the version string and the build
                // number; a reply that is not type -126 with sub byte 0 counts as no update.
                PacketCodec.PacketWriter request = new PacketCodec.PacketWriter(-125)
                        .writeByte(0) // PB SUB_VERSION_CHECK
                        .writeUtf(VersionInfo.VERSION_STRING)
                        .writeInt(VersionInfo.BUILD);
                byte[] body = sendRequest(addr, request);
                PacketCodec.PacketReader reader = new PacketCodec.PacketReader(body);
                if (reader.type != -126
                        || reader.readUnsignedByte() != 0) {
                    state = Status.NONE;
                    return;
                }
                boolean available = reader.readBoolean();
                String version = reader.readUtf();
                String url = reader.readUtf();
                String notes = reader.readUtf();
                // An offer is kept only with a non-empty version and an http or https URL;
                // anything else ends in NONE.
                if (available && !version.isEmpty()
                        && (url.startsWith("https://") || url.startsWith("http://"))) {
                    latestVersion = version;
                    downloadUrl = url;
                    releaseNotes = notes;
                    state = Status.AVAILABLE;
                    MpTestBot.log("pb update available " + version + " " + url);
                    System.out.println("Update available: " + version + " at " + url);
                } else {
                    state = Status.NONE;
                }
            } catch (Exception e) {
                // Any failure leaves the updater quiet
                state = Status.NONE;
            }
        }, "update-check");
        t.setDaemon(true);
        t.start();
    }

    static byte[] sendRequest(String addr, PacketCodec.PacketWriter request) throws Exception {
        String host = addr.trim();
        int port = Protocol.DEFAULT_PORT;
        // The port is split off only when there is exactly one colon and it is not first. Example:
        // "host.example:7777" gives host "host.example" and port 7777, while an address with
        // several colons keeps the whole text and DEFAULT_PORT. A non-numeric port throws to the
        // caller.
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon) {
            port = java.lang.Integer.parseInt(host.substring(colon + 1).trim());
            host = host.substring(0, colon);
        }
        try (java.net.Socket socket = new java.net.Socket()) {
            // Connecting may take up to 3 seconds, and each later read up to 4 seconds.
            socket.connect(new java.net.InetSocketAddress(host, port), 3000);
            socket.setSoTimeout(4000);
            java.io.OutputStream out = socket.getOutputStream();
            out.write(request.toFramedBytes());
            out.flush();
            java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
            // The reply is a four-byte length followed by the body; a length outside 1 to 65536 is
            // rejected before any buffer is allocated.
            int len = in.readInt();
            if (len <= 0 || len > 65536) throw new java.io.IOException("bad reply");
            byte[] body = new byte[len];
            in.readFully(body);
            return body;
        }
    }

    /** Starts the download - stream to disk, report progress. */
    void startDownload() {
        // Only AVAILABLE or FAILED may start a download, so the retry button reuses this method
        // and a click during DOWNLOADING does nothing.
        if (state != Status.AVAILABLE && state != Status.FAILED) return;
        state = Status.DOWNLOADING;
        progress = 0f;
        String url = downloadUrl;
        Thread t = new Thread(() -> {
            try {
                java.nio.file.Path dir = DirectoryLocator.getDownloadsDir();
                java.nio.file.Files.createDirectories(dir);
                // The name is the last URL segment with any query or fragment cut off and every
                // character other than letters, digits, dot, underscore and hyphen removed.
                // Example: ".../Cragnarok-1.2.zip?x=1" becomes "Cragnarok-1.2.zip"; a name without
                // .zip is replaced by "Cragnarok-" plus the digits and dots of the version.
                String fileName = url.substring(url.lastIndexOf('/') + 1).replaceAll("[?#].*", "")
                        .replaceAll("[^A-Za-z0-9._\\-]", "");
                if (!fileName.toLowerCase().endsWith(".zip")) {
                    fileName = "Cragnarok-" + latestVersion.replaceAll("[^0-9.]", "") + ".zip";
                }
                java.nio.file.Path target = dir.resolve(fileName);
                // Bytes go to a .part file first, and the target name appears only after the move
                // that follows a complete copy.
                java.nio.file.Path temp = dir.resolve(fileName + ".part");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) java.net.URI.create(url).toURL().openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(20000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "Cragnarok/" + VersionInfo.VERSION_STRING);
                int code = conn.getResponseCode();
                // Any non-2xx status becomes an exception and so ends in FAILED.
                if (code / 100 != 2) throw new java.io.IOException("HTTP " + code);
                long total = conn.getContentLengthLong();
                long received = 0L;
                try (java.io.InputStream in = conn.getInputStream();
                     java.io.OutputStream out = java.nio.file.Files.newOutputStream(temp)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        received += n;
                        // Progress moves only when the server sends a length. Example: 32768 of
                        // 131072 bytes gives 0.25; with no length it stays 0 until the final 1.
                        if (total > 0) progress = Math.min(1f, received / (float) total);
                    }
                }
                // An earlier download with the same name is overwritten.
                java.nio.file.Files.move(temp, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                savedPath = target.toString();
                progress = 1f;
                state = Status.DONE;
                MpTestBot.log("pb update downloaded " + savedPath + " bytes=" + received);
                System.out.println("Update saved to " + savedPath);
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null".
                errorMessage = String.valueOf(e.getMessage());
                state = Status.FAILED;
                System.err.println("Update download failed: " + e);
            }
        }, "update-download");
        t.setDaemon(true);
        t.start();
    }

    /** Opens the folder of the saved download, selecting the file in Explorer on Windows. */
    void openFolder() {
        // Quiet launches, and calls made before any file is saved, do nothing.
        if (DevTestHarness.quiet || savedPath.isEmpty()) return;
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) {
                // The /select switch opens Explorer with the saved file highlighted.
                new ProcessBuilder("explorer.exe", "/select," + savedPath).start();
            } else if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().open(java.nio.file.Path.of(savedPath).getParent().toFile());
            }
        } catch (Exception e) {
            System.err.println("Could not open the folder: " + e);
        }
    }

    void render(WidgetRenderer ui, float scale) {
        Status st = state;
        if (st != Status.AVAILABLE && st != Status.DOWNLOADING && st != Status.DONE && st != Status.FAILED) return;
        Canvas canvas = game.canvas;
        float e = KillFeed.easeOut(panelFade);
        float w = 420f * scale;
        float h = 150f * scale;
        // At fade 0 the panel sits 30 scaled units to the right and slides in to 60 units from the
        // right edge as e reaches 1.
        float x = game.width - w - 60f * scale + 30f * scale * (1f - e);
        float y = 128f * scale;
        int save = canvas.save();
        canvas.fillRect(x, y, w, h, 1.0f);
        // The accent bar's alpha swings between 0.5 and 1.0, one cycle about every 2.1 seconds.
        float pulse = 0.75f + 0.25f * (float) Math.sin(game.time * 3f);
        canvas.fillBar(x + 3f * scale, y + 3f * scale, 6f * scale, h - 6f * scale, 0xF2C060, pulse, 4);
        float pad = 26f * scale;
        canvas.drawText(Localization.translate("update.available", latestVersion), x + pad, y + 16f * scale,
                canvas.measureText(Localization.translate("update.available", latestVersion), 22f * scale, w - 50f * scale, 1, 0.06f), 0xFFE7B8, 1.0f, 0.06f);
        // The second line shows download percent, the saved file name, a failure note, or the
        // release notes, falling back to a hint when the notes are empty.
        String info = switch (st) {
            case DOWNLOADING -> Localization.translate("update.downloading", java.lang.Math.round(progress * 100f));
            case DONE -> Localization.translate("update.saved", java.nio.file.Path.of(savedPath).getFileName());
            case FAILED -> Localization.translate("update.failed");
            default -> releaseNotes.isEmpty() ? Localization.translate("update.hint") : releaseNotes;
        };
        canvas.drawText(info, x + pad, y + 50f * scale, canvas.measureText(info, 14f * scale,
                w - 50f * scale, 1, 0.04f), st == Status.FAILED ? 0xF0B04A : 0xF0E7D4, 0.9f, 1, 0.04f);
        float bx = x + pad;
        float by = y + h - 60f * scale;
        float bw = w - 52f * scale;
        // The bottom area holds a progress bar while downloading, an open button when done, and
        // otherwise a download or retry button whose true result from drawTab starts the download.
        if (st == Status.DOWNLOADING) {
            canvas.fillRoundRect(bx, by + 12f * scale, bw, 18f * scale, 1.0f);
            // The fill width is the inner bar width scaled by progress.
            canvas.fillRect(bx + 3f * scale, by + 15f * scale, (bw - 6f * scale) * progress, 12f * scale, 0xF2C060, 1.0f);
        } else if (st == Status.DONE) {
            if (ui.drawTab("updopen", bx, by, bw, 44f * scale, Localization.translate("update.open"), 0x93CF5C, false)) openFolder();
        } else {
            if (ui.drawTab("upddl", bx, by, bw, 44f * scale,
                    Localization.translate(st == Status.FAILED ? "update.retry" : "update.download"),
                    0xE3AE55, true)) startDownload();
        }
        canvas.restore(save, 0, 0, 1, x, y, e);
    }

    /** Sends the match's per-weapon kill totals to the update server. */
    void reportWeaponStats(int matchSec, MatchStats stats) {
        if (!weaponStatsAllowed()) return;
        Game.Weapon[] weapons = Game.Weapon.values();
        int[] totals = new int[weapons.length];
        int sum = 0;
        // Kill counts at index i of each player's weaponKills are added to weapons[i], both per
        // weapon and into the overall sum.
        for (MatchStats.PlayerStats ms : stats.players.values()) {
            for (int i = 0; i < weapons.length; i++) {
                totals[i] += ms.weaponKills[i];
                sum += ms.weaponKills[i];
            }
        }
        if (sum == 0) return; // no kills - nothing to report
        java.util.List<Integer> used = new java.util.ArrayList<>();
        // Only weapons with at least one kill are listed in the packet.
        for (int i = 0; i < weapons.length; i++) if (totals[i] > 0) used.add(i);
        // Sub byte 1 marks weapon stats: version, match seconds, the entry count, then one name
        // and count per used weapon.
        PacketCodec.PacketWriter writer = new PacketCodec.PacketWriter(-125)
                .writeByte(1) // PB SUB_WEAPON_STATS
                .writeUtf(VersionInfo.VERSION_STRING)
                .writeByte(matchSec)
                .writeByte(used.size());
        // Each weapon's total is capped at 2000 before it is written.
        for (int i : used) writer.writeUtf(weapons[i].name()).writeShort(Math.min(2000, totals[i]));
        String addr = serverAddress();
        // The sum is copied into a local variable so the lambda can capture it.
        int kills = sum;
        Thread t = new Thread(() -> {
            try {
                byte[] body = sendRequest(addr, writer);
                PacketCodec.PacketReader reader = new PacketCodec.PacketReader(body);
                // The send counts as ok only for a reply of type -126 with sub byte 1 and a true
                // flag.
                boolean ok = reader.type == -126
                        && reader.readUnsignedByte() == 1
                        && reader.readBoolean();
                MpTestBot.log("pb weapon_stats sent kills=" + kills + " ok=" + ok);
                if (DevTestHarness.quiet) System.out.println("PB weapon stats sent: " + kills + " kills, ok=" + ok);
            } catch (Exception e) {
                if (DevTestHarness.quiet) System.out.println("PB weapon stats not sent: " + e.getMessage());
            }
        }, "weapon-stats");
        t.setDaemon(true);
        t.start();
    }

}
