package org.example.hud;

import java.util.List;
import java.util.TreeSet;
import org.example.Localization;
import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;

/** The co-op party lobby: who is here, who is ready, who is the host, and
 * which mission the coming run will play. */
final class CoopLobby {

    /** the host's slot - it always counts as ready */
    static final int HOST_SLOT = 0;
    static final int FIRST_SLOT = 1;

    final MissionManager session;
    final Game game;

    /** slots that have declared themselves ready - the host counts implicitly */
    final TreeSet<Integer> readySlots = new TreeSet<>();

    /** client side: the host's progress, received over the lobby sync */
    Progress formation;

    /** client side: the host's value received over the lobby sync */
    int lobbySize;

    /**
     * Starts at -2 so the first remote tick treats whatever index is current as new and follows
     * the host's pick.
     */
    private int lastMapId = -2;
    private float startTimer = -99f;

    /** an online lobby is pending - {@link #tick()} creates it once the
     * online service is ready */
    private boolean startPending;
    private float startTime;

    /** addresses shown in the invite box - refreshed while drawing */
    private List<String> friendAddresses;

    CoopLobby(MissionManager session) {
        this.session = session;
        this.game = session.game;
    }

    /** Whether this world is an online match at all. */
    boolean isActive() {
        return game.multiplayer != null && !game.multiplayer.creative;
    }

    /** Whether the party sits together in the shared lobby and can start a run. */
    boolean canStart() {
        return isActive() && game.multiplayer.joined && game.multiplayer.inLobby;
    }

    /** Whether the match is active and remote. */
    boolean isOpenLobby() {
        return isActive() && game.multiplayer.remote;
    }

    /** The mission the run would play: on the host the active mission,
     * otherwise the one at the index the host sent. null while none is picked. */
    Missions.Mission getPickedMission() {
        // The host uses its active mission, while a client reads the picked index.
        return game.isHost() ? session.activeMission
                : (session.missionIndex >= 0 ? Missions.byId(session.missionIndex) : null);
    }

    /** The difficulty tier the run would start at. */
    int getDifficulty() {
        return game.isHost() ? session.wrathLevel : session.savedWrath;
    }

    /** The progress the run uses - the one received over the lobby sync when
     * there is one, otherwise our own. */
    Progress getFormation() {
        // Falls back to our own progress on local matches, and before the first setup packet has
        // arrived.
        return isOpenLobby() && formation != null ? formation : session.getStats();
    }

    /** The value received over the lobby sync on a remote match, otherwise the
     * session's own. */
    int getLobbySize() {
        return isOpenLobby() ? lobbySize : session.getMaxWrath();
    }

    /** The host's slot always counts as ready. */
    boolean isSlotReady(int slot) {
        return slot == HOST_SLOT || readySlots.contains(slot);
    }

    int countReady() {
        int ready = 0;
        for (Object[] e : game.multiplayer.buildScoreboard())
            if (isSlotReady((int) e[0])) ready++;
        return ready;
    }

    /** Whether every connected slot - the host included - has declared ready. */
    boolean allReady() {
        // countReady only counts scoreboard entries, so this holds once every listed slot is
        // ready. An empty scoreboard gives 0 >= 0, which is true.
        return countReady() >= game.multiplayer.buildScoreboard().size();
    }

    /// Our own ready state.
    boolean isLocalReady() {
        // This reads only the set. The host's implicit readiness from isSlotReady does not count
        // here.
        return game.multiplayer != null && readySlots.contains(game.multiplayer.localId);
    }

    /** Sets up the run with friends: offline it opens the lobby right away,
     * online it waits for the online service before creating the lobby. */
    void playWithFriends(Missions.Mission mission, int wrath, boolean online) {
        session.setMission(mission, wrath);
        game.settings.soloRun = false;
        game.overlay.setVisible(false);
        Telemetry.track("coop_play_with_friends mission=" + mission.getKey() + " online=" + online);
        CoopTestDriver.log("play_with_friends mission=" + mission.getName() + " online=" + online);
        if (!online) {
            // Deferred with runLater, so the lobby opens after this call returns.
            game.runLater(game.actions::hostGame);
            return;
        }
        startPending = true;
        startTime = game.time;
        // A connect is requested only when the host service is missing or not ready. tickConnect
        // then polls for it.
        if (game.lanHost == null || !game.lanHost.isReady())
            game.runLater(game::connectOnline);
    }

    /** Creates the online lobby, named after the player and the mission. */
    private void hostLobby() {
        Missions.Mission mission = session.activeMission;
        String lobbyName = Localization.translate("coop.lobby_name", game.settings.playerName,
                mission != null ? mission.getTitle() : Localization.translate("map.title"));
        // Lobby names are capped at 32 characters.
        if (lobbyName.length() > 32) {
            lobbyName = lobbyName.substring(0, 32);
        }
        int code = mission != null ? mission.id() : game.settings.lobbyCode;
        game.lanHost.createLobby(lobbyName, false, code, 4, "", false);
    }

    // =================== Ready =====================

    /** Toggles our own ready flag and declares it over the wire - the flag
     * shows the sent state until the host's next setup packet replaces it. */
    void toggleReady() {
        if (!canStart() || !game.multiplayer.remote) return;
        boolean newState = !isLocalReady();
        // This changes the local flag before the host confirms it. The next setup packet
        // overwrites it either way.
        if (newState)
            readySlots.add(game.multiplayer.localId);
        else
            readySlots.remove(game.multiplayer.localId);
        // Action 0 followed by a boolean; onReadyMessage reads exactly this.
        game.multiplayer.sendToPeer(new PacketCodec.PacketWriter(66)
                .writeByte(0).writeBoolean(newState));
        game.sound.play(newState ? Effects.SoundEvent.UNLOCK : Effects.SoundEvent.UI_CLICK, 0.6f, newState ? 1.2f : 1.0f);
        CoopTestDriver.log("ready_sent " + newState);
    }

    /** Starts the countdown into the run when everybody is ready; otherwise
     * the first press opens a 4 second window in which a second press starts
     * anyway. */
    void requestStart() {
        if (!game.isOnline() || !game.multiplayer.inLobby) return;
        // The -99 sentinel makes the gap exceed 4 seconds, so a first press without everyone ready
        // only arms the window. For example, a press at 10 arms it, a press at 13 (gap 3) starts,
        // and a press at 15 (gap 5) just re-arms.
        if (!allReady() && game.time - startTimer > 4f) {
            startTimer = game.time;
            return;
        }
        // The window is disarmed so that a later press has to arm it again.
        startTimer = -99f;
        game.runLater(game.actions::joinHostedWorld);
    }

    /** The start button's current legend, telling why nothing starts yet. */
    String getStartLabel() {
        if (allReady()) return Localization.translate(getPickedMission() != null ? "coop.start" : "lobby.start");
        // This uses the same 4 second window as requestStart; the two must change together.
        if (game.time - startTimer <= 4f)
            return Localization.translate("coop.start_anyway");
        return Localization.translate("coop.start_wait", countReady(), game.multiplayer.buildScoreboard().size());
    }

    /** Clears all ready flags whenever the pick or the tier changes. */
    void onPickChanged(Missions.Mission oldMission, int oldWrath, Missions.Mission newMission, int newWrath) {
        // Missions are compared by reference, so the same mission at the same tier keeps
        // everyone's flags.
        if (oldMission == newMission && oldWrath == newWrath) return;
        readySlots.clear();
        startTimer = -99f;
    }

    // =================== Lifecycle =====================

    /** Readies the party afresh whenever a lobby is entered. */
    void onEnter() {
        // Every lobby entry starts from a clean state: no flags, no start window, no pending
        // lobby, no cached addresses.
        readySlots.clear();
        startTimer = -99f;
        lastMapId = -2;
        startPending = false;
        friendAddresses = null;
        if (!isActive()) return;
        // without an active mission, seed it from the picked index if unlocked
        if (game.isOnline() && session.activeMission == null && session.missionIndex >= 0) {
            Missions.Mission seed = Missions.byId(session.missionIndex);
            // Seeds only an unlocked mission, with the saved tier capped at the current maximum. A
            // saved 5 with a maximum of 3 starts at 3.
            if (seed != null && session.getStats().isUnlocked(seed))
                session.setMission(seed, Math.min(session.savedWrath, session.getMaxWrath()));
        }
        Missions.Mission pick = getPickedMission();
        // The campaign screen also opens with nothing picked when the session already has a
        // mission.
        if (pick != null || session.hasMission)
            openCampaignFor(pick);
        CoopTestDriver.log("lobby_entered pick=" + (pick == null ? "none" : pick.getName())
                + " screen=" + game.menu.page);
    }

    /** Opens the Campaign screen in lobby mode with the pick selected. */
    private void openCampaignFor(Missions.Mission pick) {
        game.menu.openCampaign(true);
        if (pick != null)
            game.menu.campaign.select(pick);
        // Records the index already shown so tick does not reselect the same mission.
        lastMapId = session.missionIndex;
    }

    /** Per-frame upkeep: the pending online lobby, and following the host's
     * pick on remote matches. */
    void tick() {
        tickConnect();
        // follow the host's pick on the lobby and campaign screens
        if (canStart() && game.multiplayer.remote && session.missionIndex != lastMapId) {
            // The index is recorded even when the page is neither lobby nor campaign. A pick that
            // arrives on another page is therefore not applied later.
            lastMapId = session.missionIndex;
            Missions.Mission pick = getPickedMission();
            MenuScreen2.Page p = game.menu.page;
            if (pick != null && (p == MenuScreen2.Page.LOBBY || p == MenuScreen2.Page.CAMPAIGN)) {
                // From the lobby page this switches to the campaign screen before selecting; on
                // the campaign screen it only reselects.
                if (p != MenuScreen2.Page.CAMPAIGN) game.menu.openCampaign(true);
                game.menu.campaign.select(pick);
                CoopTestDriver.log("map_follows pick=" + pick.getName() + " wrath=" + getDifficulty());
            }
        }
    }

    /** Creates the pending online lobby once the service is ready - gives up
     * without a service, on failure, or after 20 seconds. */
    private void tickConnect() {
        if (!startPending) return;
        // The 20 seconds run from startTime, set in playWithFriends. Without a service the wait
        // ends at once.
        if (game.lanHost == null || game.time - startTime > 20f) {
            startPending = false;
            return;
        }
        if (game.lanHost.isFailed()) {
            startPending = false;
            return;
        }
        // Both readiness and a target are required. Until then the wait continues each frame.
        if (game.lanHost.isReady() && game.lanHost.hostAddress() != null) {
            startPending = false;
            hostLobby();
        }
    }

    // =================== Progress =====================

    /** Adds the kept-progress note to a defeat message when asked to and a run
     * result exists. */
    String withProgressNote(String defeat, boolean solo) {
        Progress.MissionResult run = session.reward;
        if (solo && run != null) {
            CoopTestDriver.log("progress_kept gold=" + run.getGold()
                    + " waves=" + run.getWaves());
            return Localization.translate("coop.progress_kept", Localization.decodeTemplate(defeat),
                    run.getGold(), run.getWaves());
        }
        return defeat;
    }

    // =================== Net =====================

    /** Sends the ready flags to everybody, after pruning peers that left. */
    void syncReady() {
        if (!game.isOnline() || game.multiplayer.creative) return;
        // drop ready flags of peers that left
        readySlots.removeIf(id -> !game.multiplayer.players.containsKey(id));
        PacketCodec.PacketWriter w = buildReadyPacket();
        game.multiplayer.sendPacket(w);
    }

    private PacketCodec.PacketWriter buildReadyPacket() {
        // ready flags, followed by the unlocked missions and the maximum tier
        var w = new PacketCodec.PacketWriter(66)
                .writeByte(1).writeByte(readySlots.size());
        for (int id : readySlots) w.writeByte(id);
        int[] unlocked = session.getStats().getUnlockedIds();
        w.writeShort(unlocked.length);
        // Each id goes out as id + 1 in a single byte. onSetupMessage subtracts the 1 again.
        for (int home : unlocked) w.writeByte(home + 1);
        w.writeByte(session.getMaxWrath());
        return w;
    }

    /** Host: registers a joiner's ready declaration and echoes it to the party. */
    void onReadyMessage(RemotePlayer rp, PacketCodec.PacketReader pkt) {
        // Packet 66 carries both messages. Action 0 is a joiner's ready declaration, and action 1
        // is the host's setup, handled by onSetupMessage.
        int action = pkt.readUnsignedByte();
        if (action != 0) return;
        boolean ready = pkt.readBoolean();
        if (!game.multiplayer.inLobby || game.multiplayer.creative) return;
        // add and remove return true only when the set changes, so a repeated declaration neither
        // re-broadcasts nor replays the sound.
        if (ready ? readySlots.add(rp.playerId) : readySlots.remove(rp.playerId)) {
            syncReady();
            CoopTestDriver.log("ready " + rp.name + "=" + ready + " (" + countReady()
                    + "/" + game.multiplayer.buildScoreboard().size() + ")");
            if (ready) game.sound.play(Effects.SoundEvent.UNLOCK, 0.5f, 1.3f);
        }
    }

    /** Client: applies the host's lobby state - who is ready, the unlocked
     * missions and the maximum tier. */
    void onSetupMessage(PacketCodec.PacketReader pkt) {
        int action = pkt.readUnsignedByte();
        if (action != 1) return;
        // The host's list replaces ours entirely, including the flag toggleReady set
        // optimistically.
        readySlots.clear();
        int count = pkt.readUnsignedByte();
        for (int i = 0; i < count; i++)
            readySlots.add(pkt.readUnsignedByte());
        // The count is sent as a short, and masking with 0xFFFF reads it as unsigned (0 to 65535),
        // so it can never be negative when sizing the array.
        int reserve = pkt.readShort() & 0xFFFF;
        int[] homes = new int[reserve];
        for (int i = 0; i < reserve; i++)
            homes[i] = pkt.readUnsignedByte() - 1;
        formation = Progress.fromIds(homes);
        // Whatever byte the host sends, the tier is held to 0..8.
        lobbySize = Math.clamp(pkt.readUnsignedByte(), 0, 8);
    }

    // =================== HUD =====================

    /** Draws a check mark for a ready slot, otherwise three pulsing dots. */
    private void drawPlayerSlot(Canvas canvas, float x, float y, float s, boolean ready, float alpha, int slot) {
        if (ready) {
            canvas.drawDot(x, y, 12 * s, 0x2A6A24, alpha);
            canvas.drawDot(x, y - 0.8f * s, 10.5f * s, 0x5AB04A, alpha);
            canvas.drawLine(x - 5 * s, y, x - 1.5f * s, y + 4 * s, 2.6f * s, 0xFFFFFF, alpha);
            canvas.drawLine(x - 1.5f * s, y + 4 * s, x + 5.5f * s, y - 4.5f * s, 2.6f * s, 0xFFFFFF, alpha);
        } else {
            for (int i = 0; i < 3; i++) {
                // Each dot lags the previous by 0.9 rad, and the slot shifts the phase, so the
                // dots ripple and rows do not pulse together. jump stays within 0..1.
                float jump = 0.5f + 0.5f * (float) Math.sin(game.time * 4f - i * 0.9f + slot);
                canvas.drawDot(x + (i - 1) * 8 * s, y, (2.4f + 1.2f * jump) * s, 0x8A7A60, (0.45f + 0.5f * jump) * alpha);
            }
        }
    }

    /** Draws a slot's ready indicator at the given spot. */
    void drawPanel(float x, float y, float s, int slot) {
        if (!isActive()) return;
        drawPlayerSlot(game.canvas, x, y, s * 0.8f, isSlotReady(slot), 1f, slot);
    }

    /** Rect of the lobby card in screen space. */
    float[] getPanelBounds(float s) {
        // This applies the same 8-row cap as render. Without multiplayer, one row is reserved.
        int players = game.multiplayer == null ? 1 : Math.min(game.multiplayer.buildScoreboard().size(), 8);
        // The 48 reserved here is the invite box, drawn only when not remote, which advances the
        // rows by 6 + 42.
        float ribbon = game.multiplayer != null && !game.multiplayer.remote ? 48 * s : 0f;
        float x = 40 * s, y = 118 * s;
        float w = 390 * s;
        // For example, with s = 1, 3 players and a local match, the height is 74 + 126 + 48 + 108
        // + 76 = 432.
        float h = 74 * s + players * 42 * s + ribbon + 108 * s + 76 * s;
        return new float[]{x, y, w, h};
    }

    /** Whether a point lies on the lobby card. */
    boolean hitTest(double x, double y, float s) {
        if (!canStart()) return false;
        float[] r = getPanelBounds(s);
        return x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3];
    }

    /** Paints the lobby card: who is here, the shared pick and the action - a
     * ready declaration, or the start button. */
    void render(WidgetRenderer gui, float s, float enter) {
        if (!canStart()) return;

        Canvas canvas = game.canvas;
        List<Object[]> board = game.multiplayer.buildScoreboard();
        int shown = Math.min(board.size(), 8);

        float[] bounds = getPanelBounds(s);
        float sx = bounds[0], sy = bounds[1];
        float sw = bounds[2];
        float rowH = 42 * s;
        float sh = bounds[3];
        float eased = KillFeed.easeOut(enter);
        // the card slides in from the left
        float dropX = sx - (1 - eased) * 40 * s;
        canvas.drawPanelShadow(dropX, sy, sw, sh, 0f, 4 * s, eased);
        canvas.drawGradientPanel(dropX, sy, sw, sh, 0f, 0xF8F3E9, 0xEBE1CF, 0.97f * eased, 8);
        canvas.drawOutline(dropX, sy, sw, sh, 2.4f * s, 0x8A6120, 0.85f * eased);
        canvas.drawOutline(dropX + 0.8f * s, sy + 0.8f * s, sw - 1.6f * s, sh - 1.6f * s, 1.1f * s, 0xF3D98F, eased);
        canvas.drawOutline(dropX + 7 * s, sy + 7 * s, sw - 14 * s, sh - 14 * s, Math.max(1, 0.9f * s), 0xC9A14E, 0.6f * eased);
        // top accent bar in the picked mission's accent colour
        Missions.Mission discord = getPickedMission();
        int tint = discord != null ? discord.getTheme().accent : 0xC9A14E;
        canvas.drawBar(dropX + 12 * s, sy + 12 * s, sw - 24 * s, 6 * s, Canvas.lerp(tint, 0xFFFFFF, 0.3f), eased, tint, eased);

        canvas.fillRect(dropX, sy, sw, sh);
        float cx = dropX + 24 * s;
        float ty = sy + 30 * s;

        // ---- header ----
        canvas.drawText(Localization.translate("coop.party"), cx, ty, 22 * s, 0x1B2840, eased, 1, 0.12f);
        canvas.drawTextRight(Localization.translate("coop.ready_count", countReady(), board.size()), dropX + sw - 24 * s, ty + 6 * s, 13 * s, allReady() ? 0x3A8A30 : 0x6A5A40, eased, 1, 0.2f);
        canvas.drawRule(cx, ty + 32 * s, sw - 48 * s, Math.max(1, 1.2f * s), 0xC9A14E, 0.6f * eased);

        // ---- one row per player, at most 8: colour dot, name, host tag and
        // ready state; our own row is highlighted ----
        float ry = sy + 74 * s;
        for (int i = 0; i < shown; i++) {
            Object[] entry = board.get(i);
            int pid = (int) entry[0];
            boolean isHost = (boolean) entry[2];
            boolean isMe = pid == game.multiplayer.localId;
            boolean rdy = isSlotReady(pid);
            float[] wool = RemotePlayer.tintFor(pid); // the player's colour
            // Packs 0..1 floats into 0xRRGGBB, capping each at 1 so a channel cannot exceed 255
            // and spill into the next. (1, 0.5, 0) gives 0xFF7F00.
            int woolRgb = ((int) (Math.min(1f, wool[0]) * 255) << 16)
                        | ((int) (Math.min(1f, wool[1]) * 255) << 8)
                        | (int) (Math.min(1f, wool[2]) * 255);
            if (isMe)
                canvas.drawHighlight(dropX + 10 * s, ry, sw - 20 * s, rowH - 4 * s,
                        0xF3D98F, 0.28f * eased, 0xF3D98F, 0f);
            float dotX = cx + 8 * s;
            canvas.drawHalo(dotX, ry + rowH / 2f - 2 * s, 9 * s, 0x8A6120, eased);
            canvas.drawHalo(dotX, ry + rowH / 2f - 2 * s, 6.5f * s, Canvas.lerp(woolRgb, 0x000000, 0.1f), eased);
            String name = (String) entry[1];
            float nameW = canvas.measureText(name, 19 * s, sw - 170 * s, 1, 0.03f);
            canvas.drawText(name, cx + 26 * s, ry + (rowH - 4 * s - nameW) / 2f, nameW, isMe ? 0x8A5A10 : 0x1B2840, eased, 1, 0.03f);
            if (isHost) {
                float hostX = cx + 34 * s + canvas.measureFit(name, nameW, 1, 0.03f);
                canvas.drawText(Localization.translate("common.host"), hostX, ry + (rowH - 4 * s) / 2f - 6 * s, 11 * s, 0x4A7A2A, eased, 1, 0.25f);
            }
            drawPlayerSlot(canvas, dropX + sw - 40 * s, ry + rowH / 2f - 2 * s, s, rdy, eased, pid);
            ry += rowH;
        }

        // ---- invite box - where friends join ----
        if (!game.multiplayer.remote) {
            float iy = ry + 6 * s;
            boolean hosted = game.multiplayer.isConnected() && game.lanHost != null;
            String head = Localization.translate(hosted ? "lobby.online_lobby" : "lobby.friends_join");
            // the local addresses are refreshed every frame while not hosted online
            if (!hosted) friendAddresses = MultiplayerSession.listLanHosts();
            // A hosted lobby shows the service address, so no local list is needed.
            List<String> toAddr = hosted ? java.util.List.of() : this.friendAddresses;
            // falls back to loopback when no address is known
            String addr = hosted ? game.lanHost.roomCode
                    : (toAddr.isEmpty() ? "127.0.0.1" : toAddr.get(0)) + " : " + game.multiplayer.getPort();
            canvas.drawText(head, cx, iy, 11 * s, 0x6A5A40, eased, 1, 0.25f);
            float aw = canvas.measureText(addr, 16 * s, sw - 48 * s, 1, 0.04f);
            canvas.drawText(addr, cx, iy + 16 * s, aw, 0x2A5A8A, eased, 1, 0.04f);
            ry = iy + 42 * s;
        }

        // ---- shared pick + action ----
        float py = ry + 6 * s;
        canvas.drawRule(cx, py, sw - 48 * s, Math.max(1, 1.2f * s), 0xC9A14E, 0.6f * eased);
        py += 12 * s;
        canvas.drawText(Localization.translate("coop.pick"), cx, py, 12 * s, 0x6A5A40, eased, 1, 0.3f);
        py += 20 * s;
        if (discord != null) {
            String title = discord.getTitle();
            float tw = canvas.measureText(title, 22 * s, sw - 48 * s, 1, 0.04f);
            canvas.drawText(title, cx, py, tw, 0x1B2840, eased, 1, 0.04f);
            String sub = discord.getTheme().getLabel() + "  \u2013  " + Missions.nameOf(getDifficulty());
            float sw2 = canvas.measureText(sub, 14 * s, sw - 48 * s, 1, 0.10f);
            canvas.drawText(sub, cx, py + 30 * s, sw2, Mission.difficultyColor(getDifficulty()), eased, 1, 0.1f);
        } else {
            String hint = Localization.translate(game.isHost() ? "coop.host_picks" : "coop.pick_hint");
            float hw = canvas.measureText(hint, 15 * s, sw - 48 * s, 1, 0.05f);
            canvas.drawText(hint, cx, py + 6 * s, hw, 0x6A5A40, eased, 1, 0.05f);
        }

        // The button sits 72 from the bottom, inside the 76 reserved at the end of getPanelBounds.
        float by = sy + sh - 72 * s;
        float btnW = sw - 48 * s;
        if (game.multiplayer.remote) {
            boolean meReady = isLocalReady();
            if (gui.drawTab("coopready", cx, by, btnW, 52 * s, Localization.translate(meReady ? "coop.not_ready" : "coop.ready"), meReady ? 0xA8A49A : 0x93CF5C, !meReady))
                toggleReady();
        } else if (discord != null) {
            if (gui.drawTab("coopstart", cx, by, btnW, 52 * s, getStartLabel(), allReady() ? 0x93CF5C : 0xF0B04A, allReady()))
                requestStart();
        } else {
            // no mission picked: hint at a free run
            String free = Localization.translate("coop.or_free_run");
            canvas.drawTextCentered(free, dropX + sw / 2f, by + 16 * s, canvas.measureText(free, 13 * s, btnW, 1, 0.1f), 0x6A5A40, eased, 1, 0.1f);
        }
    }
}
