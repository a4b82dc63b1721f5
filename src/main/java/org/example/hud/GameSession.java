/*
 * Builds the session's helper sections over one Game and routes per-frame update, render, input
 * and network calls to them. It reuses the game's ModeController, creating one if there is none,
 * along with that controller's siege, so the game and the session share both. Network traffic uses
 * message type 18 with a subtype byte: the session handles subtype 3 (host status) and subtype 12
 * (map objects) itself and offers every other subtype to its sections in turn. Type 72 goes
 * straight to the modes. hostedMap is the map the host has picked for the next round; activeMap is
 * the one in play, and it is what a joining player is sent.
 */
package org.example.hud;

import java.nio.file.Path;
import java.util.List;

import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * the per-frame hub of a play session: forwards update/render/network calls
 * to the focused helper sections (ragnarok, omens, portals, longship crew,
 * siege hud, world session skills). a thin facade the game driver talks to.
 */
final class GameSession {
    final Game world;
    final Hitches ragnarok;
    final OmenController omens;
    final PortalManager portals;
    final Longship longship;
    final Siege siege;
    final WorldSession skills;
    private final CreativeTestDriver creativeTest;
    final StaticSim statics;
    final ModeController modes;

    GameSession(Game game) {
        world = game;
        ragnarok = new Hitches(game);
        omens = new OmenController(game);
        portals = new PortalManager(game);
        longship = new Longship(game);
        skills = new WorldSession(game);
        creativeTest = new CreativeTestDriver(game);
        statics = game.worldSim.statics;
        // Assigning back into the game means any later session finds and reuses this same
        // controller.
        if (game.modes == null) game.modes = new ModeController(game);
        modes = game.modes;
        // The siege is the game modes' own (one object).
        siege = modes.siege;
        // An optional startup map; if loading fails, the error is printed and hostedMap stays
        // null.
        String hostMap = System.getProperty("cragnarok.hostMap");
        if (hostMap != null) {
            try {
                hostedMap = MapFiles.load(Path.of(hostMap));
            } catch (Exception ex) {
                System.err.println("cragnarok.hostMap: " + ex);
            }
        }
    }

    boolean isPlaying() {
        if (world.level == null) return false;
        // With no local player object, playing is decided only by the game state being PLAYING or
        // DEAD.
        if (world.localPlayer == null) return world.state == Game.GameState.PLAYING || world.state == Game.GameState.DEAD;
        return world.isInGame() && !world.isSpectating() && !world.paused;
    }

    boolean isLocalGame() {
        return world.localPlayer == null || !world.isOnline();
    }

    boolean isSynced() {
        // Offline, the local setting decides. Online, bit 0 of the host's status flags decides;
        // flags starts at 1, so an online client counts as synced until the first status message
        // arrives.
        return isLocalGame() ? world.settings.ragnarokMode : (flags & 1) != 0;
    }

    boolean isHudVisible() {
        return siege.enabled;
    }

    void setHudVisible(boolean on) {
        // Only local games may change this. Zeroing the timer makes the host send a fresh status
        // message on the next update.
        if (!isLocalGame()) return;
        siege.enabled = on;
        timer = 0;
    }

    void setReady(boolean on) {
        if (!isLocalGame()) return;
        world.settings.ragnarokMode = on;
        world.settings.save();
        timer = 0;
    }

    void update(float dt) {
        boolean towerPlaying = isPlaying();

        // The skill test fires only on one exact frame, for a connected session with no local
        // player object, and only when nothing is loading.
        if (WorldSession.SKILL_TEST_FRAME >= 0 && world.session != null && world.session.isConnected()
                && world.frameCount == WorldSession.SKILL_TEST_FRAME
                && world.localPlayer == null && !skills.loading) {
            skills.begin();
        }
        tickSkills(dt);
        skills.tickTimers();
        creativeTest.tick();
        skills.flushQueue();

        if (SHARE_TEST_FRAME >= 0 && !skills.loading) {
            runShareTest();
        }

        // ragnarok input is off while the menu is open or chat has focus, even when sharing is on.
        ragnarok.setEnabled((world.isHost() ? world.settings.ragnarokMode : isSynced()) && !world.menu.isOpen() && !world.chat.isTyping());

        // Local simulation steps only in a local game that is playing and not loading. The
        // two-argument update below runs every frame, so visuals keep advancing online.
        if (isLocalGame() && towerPlaying && !skills.loading) {
            ragnarok.update(dt);
            omens.update(dt);
        }
        ragnarok.update(dt, towerPlaying);
        omens.tickVisuals(dt);
        portals.update(dt, towerPlaying);
        longship.update(dt, towerPlaying);
        siege.update(dt, towerPlaying);
        // The modes are stepped by the game's tickModes.

        if (world.isHost()) {
            // Counts down on the game's frameDelta rather than on dt. It resends every second, or
            // on the next frame after the timer is zeroed.
            timer -= world.frameDelta;
            if (timer <= 0) {
                timer = 1f;
                // Example: ragnarok mode on and siege off gives 1; both on gives 3. handleMessage
                // reads the same byte back.
                int flg = (world.settings.ragnarokMode ? 1 : 0) | (siege.enabled ? 2 : 0);
                if (world.session != null) world.session.send(buildMessage(3)
                        .writeByte(flg).writeUtf(hostedMap == null ? "" : hostedMap.name));
            }
        }
    }

    // automated share test: -Dcragnarok.shareTest=<frame>
    // loads a fresh map at +0, resets the map loader at +180,
    // then loads the first listed map at +360
    static final int SHARE_TEST_FRAME = Integer.getInteger("cragnarok.shareTest", -1);
    /**
     * Stages make each step run once and only after the step before it.
     */
    private int shareTestStage;

    private void runShareTest() {
        // Frames elapsed since the configured start frame.
        int t = world.frameCount - SHARE_TEST_FRAME;
        if (t == 0 && shareTestStage == 0) {
            shareTestStage = 1;
            MapFiles test = new MapFiles();
            test.name = "ShareTest " + world.settings.playerName;
            test.author = world.settings.playerName;
            test.id = 129;
            // Forty voxels of type 23 in a row along x, from 480 to 519, at y 40 and z 480.
            for (int x = 0; x < 40; x++) test.voxels.put(MapFiles.packKey(480 + x, 40, 480), (byte) 23);
            test.bones.add(new MapFiles.Bone(0, 240, 20, 240, 0, 0, 0, 0));
            playMap(test);
        }
        if (t == 180 && shareTestStage == 1) {
            shareTestStage = 2;
            skills.reset();
        }
        if (t == 360 && shareTestStage == 2) {
            shareTestStage = 3;
            if (!skills.worldList.entries.isEmpty()) { skills.worldList.select(0); skills.worldList.open(); }
            else MpTestBot.log("maps none listed");
        }
    }

    void reset() {
        // Only the active map is forgotten; the host's pick is kept.
        activeMap = null;
        ragnarok.reset();
        omens.reset();
        portals.reset();
        longship.resetSeats();
        modes.cleanupIfOver();
    }

    void unload() {
        ragnarok.unload();
        modes.startMatch();
        omens.reset();
        siege.reset();
    }

    boolean isBusy() {
        return skills.loading;
    }

    void tickSkills(float dt) { skills.update(dt); }

    void render(Canvas surface, float dt) {
        skills.render(surface, dt);
    }

    static final int ATTACK_MESSAGE_TYPE = 18;

    static final int V_SHOT = 0;
    static final int V_NLIGHT = 1;
    static final int V_SLOW = 2;
    static final int V_BOULDER = 3;
    static final int V_SIEGETOWER = 4;
    static final int V_RAM = 5;
    static final int V_WALLBASH = 6;
    static final int V_CATAPULT = 7;
    static final int V_LANCE = 8;
    static final int V_MELTDOWN = 9;
    static final int V_CHAIN = 10;
    static final int V_DEMONSHOT = 11;
    static final int V_FORTRESS = 12;
    static final int V_LEVERSHOOT = 13;

    static PacketCodec.PacketWriter buildMessage(int type) {
        // Every message starts with type 18 and then the subtype byte.
        return new PacketCodec.PacketWriter(ATTACK_MESSAGE_TYPE).writeByte(type);
    }

    // map picked for hosting, and the map currently in play
    MapFiles hostedMap, activeMap;

    /**
     * The map is prepared and bound to the level before the renderer and camera are marked dirty
     * and refreshed. After that it becomes the active map and the HUD is refreshed.
     */
    void playMap(MapFiles map) {
        world.audio.stopAll();
        skills.prepare(map);
        map.bindTo(world.level);
        world.worldRenderer.dirty = true;
        world.cameraRig.dirty = true;
        world.cameraRig.refresh();
        activeMap = map;
        world.refreshHud();
        MpTestBot.log("map play " + map);
    }

    // id of the hosted map, or null when none is picked
    Long getHostedMapId() {
        // A boxed Long, so that null can stand for no pick.
        return hostedMap == null ? null : hostedMap.id;
    }

    // revision of the hosted map, or 0 when none is picked
    int getHostedMapRevision() {
        return hostedMap == null ? 0 : hostedMap.revision;
    }

    void hostMap() {
        // The active map is cleared first, so a non-host, or a host with no pick, is left with no
        // active map.
        activeMap = null;
        if (hostedMap == null || !world.isHost()) return;
        activeMap = hostedMap;
        hostedMap.bindTo(world.level);
        world.worldRenderer.dirty = true;
        // Clients receive this as subtype 12 and rebuild the map with decodeMap.
        if (world.session != null) world.session.send(encodeMap(hostedMap));
        // The camera refresh is skipped while a cinematic plays.
        if (!world.cinematic.isPlaying()) world.cameraRig.refresh();
        MpTestBot.log("map hosted " + hostedMap);
    }

    String getMapName() {
        // Online clients show the name carried by the last host status message.
        return isLocalGame() ? (hostedMap == null ? "" : hostedMap.name) : lastMapName;
    }

    private String lastMapName = "";
    private int flags = 1;

    // lobby map picker: the host pre-selects the next map in the list
    private List<Path> mapFiles = List.of();
    private float timer;

    void loadMapList() {
        mapFiles = MapFiles.listFiles();
        if (mapFiles.isEmpty()) {
            hostedMap = null;
            return;
        }
        // Files are matched by the file name derived from the hosted map's name; the last match
        // wins. With no match, next becomes 0, so the first file is picked. Example: with 3 files
        // and the pick at index 2, next is 3, the list does not wrap, and the pick becomes null.
        int hostedIndex = -1;
        if (hostedMap != null) {
            for (int i = 0; i < mapFiles.size(); i++) {
                if (mapFiles.get(i).getFileName().toString()
                        .equals(MapFiles.fileNameFor(hostedMap.name)))
                    hostedIndex = i;
            }
        }
        int next = hostedIndex + 1;
        if (next >= mapFiles.size()) {
            hostedMap = null;
            timer = 0;
            return;
        }
        try {
            hostedMap = MapFiles.load(mapFiles.get(next));
            // A map with a sourceMap is passed over for the first later file that has none; if
            // there is none, the pick stays null.
            if (hostedMap.sourceMap != null) {
                // preset references another map: skip in cycle
                MapFiles preset = hostedMap;
                hostedMap = null;
                for (int j = next + 1; j < mapFiles.size() && hostedMap == null; j++) {
                    MapFiles f = MapFiles.load(mapFiles.get(j));
                    if (f.sourceMap == null) hostedMap = f;
                }
                MpTestBot.log("lobby skips preset map " + preset.name);
            }
        } catch (Exception ex) {
            System.err.println("Map " + mapFiles.get(next) + ": " + ex);
            hostedMap = null;
        }
        // Zeroing the timer makes the host broadcast the new map name on the next update.
        timer = 0;
    }

    static PacketCodec.PacketWriter encodeMap(MapFiles map) {
        // Layout: name, bone count as a short, then for each bone a kind byte and seven floats
        // (position, pitch, yaw, roll, size), 29 bytes per bone.
        PacketCodec.PacketWriter w = buildMessage(12).writeUtf(map.name).writeShort(map.bones.size());
        for (var b : map.bones) {
            w.writeByte(b.getKind()).writeFloat(b.getX()).writeFloat(b.getY()).writeFloat(b.getZ())
                    .writeFloat(b.getPitch()).writeFloat(b.getYaw()).writeFloat(b.getRoll()).writeFloat(b.getSize());
        }
        return w;
    }

    static MapFiles decodeMap(PacketCodec.PacketReader r) {
        MapFiles map = new MapFiles();
        map.name = r.readUtf();
        // The count is read as unsigned and capped at 4000.
        int count = Math.min(4000, r.readShort() & 0xffff);
        for (int i = 0; i < count; i++) {
            int kind = r.readUnsignedByte();
            float x = r.readFloat(), y = r.readFloat(), z = r.readFloat();
            float pitch = r.readFloat(), yaw = r.readFloat(), roll = r.readFloat(), size = r.readFloat();
            // A rejected bone is skipped only after all its fields are read, so the stream stays
            // aligned. The sum is non-finite when any field is NaN or infinite, or when large
            // finite values overflow. Kinds above 13 fall outside the V_ constants.
            if (kind > 13 || !Float.isFinite(x + y + z + pitch + yaw + roll + size)) continue;
            map.bones.add(new MapFiles.Bone(kind, x, y, z, pitch, yaw, roll, size));
        }
        return map;
    }

    boolean isPassable(int bx, int bz) {
        return modes.isSameTeam(bx, bz) && !modes.friendlyFire;
    }

    float getAltitude(float fallback) { return modes.adjustDuration(fallback); }

    Vector3f getPosition() { return modes.getFocusPoint(); }

    void setPosition(Vector3f at, float dmg) {
        siege.onCarve(at, dmg);
        modes.applyBlast(at, dmg);
    }

    boolean isGrounded() { return modes.showIntro(); }

    boolean isMoving() { return modes.isObjectivePending(); }

    String[] getLabels(int which) { return siege.winMessages(which); }

    Boolean getLabelFlag(int which) { return siege.didTeamWin(which); }

    boolean handleMessage(PacketCodec.PacketReader m) {
        // type 72 belongs to the modes and is checked before the type 18 filter.
        if (m.type == 72) return modes.handlePacket(m);
        // Returning false lets the caller pass the message on elsewhere.
        if (m.type != ATTACK_MESSAGE_TYPE) return false;
        int t = m.readUnsignedByte();
        if (t == 3) {
            // Same layout that update writes: flags byte, where bit 1 is the siege HUD, then the
            // hosted map name.
            flags = m.readUnsignedByte(); siege.enabled = (flags & 2) != 0; lastMapName = m.readUtf(); return true;
        }
        if (t == 12) {
            MapFiles map = decodeMap(m);
            map.applyTo(world.level);
            world.worldRenderer.dirty = true;
            activeMap = map;
            // During a cinematic every camera is refreshed, not just the current one.
            if (world.cinematic.isPlaying()) world.cameraRig.refreshAll(); else world.cameraRig.refresh();
            MpTestBot.log("map objects " + map.bones.size());
            return true;
        }
        // Short-circuit order: the first section that returns true consumes the message; if none
        // does, the result is false.
        return ragnarok.readState(t, m) || omens.readState(t, m) || portals.handlePacket(t, m) || longship.readState(t, m) || siege.applySnapshot(t, (org.example.portmap.PacketReader) m);
    }

    boolean handleSnapshot(RemotePlayer from, PacketCodec.PacketReader m) {
        // Same routing as handleMessage, but for messages tied to one remote player, and the
        // session itself claims no subtype here.
        if (m.type == 72) return modes.handleMemberPacket(from, m);
        if (m.type != ATTACK_MESSAGE_TYPE) return false;
        int t = m.readUnsignedByte();
        return portals.handleUnknownPacket(from, t, m) || longship.handleEvent(from, t, m) || siege.applyMeteorPacket(from, t, (org.example.portmap.PacketReader) m);
    }

    // resync for a joining player: map first, then the sections' state
    void writeState(RemotePlayer to) {
        // The map is sent only when one is active and the local side is not spectating.
        if (activeMap != null && !world.isSpectating()) to.input.write(encodeMap(activeMap));
        if (ragnarok.hasPending()) to.input.write(ragnarok.buildPacket());
        if (omens.current != null) to.input.write(omens.buildSnapshot());
        to.input.write(portals.writeState());
        to.input.write(longship.buildSnapshot());
        modes.sendStateTo(to);
    }

    void dispose() {
        ragnarok.dispose();
        portals.renderPortals();
        longship.render();
        siege.render();
        modes.onFireInput();
        skills.release();
    }

    boolean isEffectActive() {
        return longship.interact();
    }

    boolean isEffectBusy() {
        return longship.isSeated();
    }

    void advanceEffects(float dt) {
        longship.holdSeat(dt);
    }

    void tick(float dt) {
        portals.checkPlayerTeleport();
        modes.notifyModeTick(dt);
    }

    void updateProjectiles(float dt) {
        portals.updateTeleports(dt);
    }

    void draw(Matrix4f view, Matrix4f model, Matrix4f eye, Vector3f cam, float time) {
        portals.renderView(view, model, eye, cam, time);
    }

    void pause() {
        ragnarok.pause();
        modes.onAltFireInput();
    }

    void clearWorld() {
        ragnarok.clear();
        omens.renderWorld();
        portals.renderGlow();
        siege.renderCoreGlow();
        modes.onReloadInput();
    }

    void renderOverlay(Canvas surface, float time) {
        // The base render receives the game's frameDelta, not the time argument.
        render(surface, world.frameDelta);
        skills.renderOverlay(surface, time);
        ragnarok.render(surface, time, world.camera.getFov());
        // The omens' and the siege's panels take the HUD's scale (they were handed the time).
        omens.renderHud(surface, world.hud.scale);
        portals.drawOverlay(surface, time);
        siege.renderHud(surface, world.hud.scale);
    }

    float getTerrainHeight() { return ragnarok.height(); }

    float[] getBufferData() {
        // the sources are tried in order: skills, ragnarok, modes, then longship.
        float[] fromSkills = skills.takeBuffer();
        if (fromSkills != null) return fromSkills;
        float[] fromTerrain = ragnarok.buffer();
        if (fromTerrain == null) fromTerrain = modes.getCameraPose();
        return fromTerrain != null ? fromTerrain : longship.getDebugCamera();
    }

}
