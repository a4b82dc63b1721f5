/*
 * Runs a two-team capture-the-flag match by keeping per-team flag arrays (state, carrier,
 * position, drop timer, base), indexed by the team that owns the flag. onStart must run first: it
 * places both bases and homes both flags. The authoritative side's onTick moves flags between
 * home, carried and dropped, scores captures and reports each change through
 * controller.broadcastAction, using the codes that onSpawn switches on. onSpawn applies those
 * codes to local state with sound, banners and feed lines, while onInput and onCancel copy the
 * arrays through a packet in matching order. The remaining methods draw flags, rings, beams and
 * HUD pennants, and getPositionFor picks movement targets for bots.
 */
package org.example.hud;

import java.util.function.IntPredicate;

import org.example.Localization;
import org.example.audio.Effects.SoundEvent;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.example.terrain.Finalizer.Marker;
import org.example.terrain.World;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class CaptureTheFlagMode implements GameMode {
    /**
     * Flag states stored in states; a flag moves HOME to CARRIED on theft, CARRIED to DROPPED when
     * its carrier vanishes, and back to HOME on capture or return. STATE_RETURNING is never
     * assigned here and falls into the switch defaults.
     */
    static final int STATE_HOME = 0;
    static final int STATE_CARRIED = 1;
    static final int STATE_DROPPED = 2;
    static final int STATE_RETURNING = 3;
    // reach for picking up or returning a flag
    static final float CARRY_RANGE = 1.8f;
    // seconds before a dropped flag flies home
    static final float DROP_TIMEOUT = 15.0f;
    // distance from the own base at which a carried flag is captured
    static final float PICKUP_RANGE = 2.4f;
    // radius of the paved plinth under each base
    static final float PLINTH_RADIUS = 2.6f;

    /**
     * Supplies the world, teams, markers, scoring and broadcasting that every method reads
     * through.
     */
    private final ModeController controller;
    /** Per team flag state. Entry 0 is team 0's flag. */
    final int[] states = new int[2];
    /** Carrier player id while {@link #states} is {@link #STATE_CARRIED} (-1 otherwise). */
    final int[] carriers = {-1, -1};
    /** Flag world position (the carrier's marker position while carried). */
    final Vector3f[] positions = {new Vector3f(), new Vector3f()};
    /** Home base positions, fixed for the match. */
    final Vector3f[] basePositions = {new Vector3f(), new Vector3f()};
    /** Seconds left before a dropped flag flies home. */
    final float[] dropTimers = new float[2];

    /**
     * Fall speed of each flag, used only while it is dropped; drop sets an upward toss and onTick
     * adds gravity.
     */
    private final Vector3f[] velocities = {new Vector3f(), new Vector3f()};
    /**
     * Cleared by onStart and set by buildPlinths, so the terrain is edited once per match, on the
     * first active tick.
     */
    private boolean plinthsBuilt;

    CaptureTheFlagMode(ModeController controller) {
        this.controller = controller;
    }

    @Override
    public int getModeId() {
        return 7;
    }

    @Override
    public String getName() {
        return "ctf";
    }

    @Override
    public boolean hasTimer() {
        return true;
    }

    @Override
    public int getMinPlayers() {
        return 4;
    }

    @Override
    public boolean isCoop() {
        return true;
    }

    @Override
    public String getScoreLabelKey() {
        return "mode.col.captures";
    }

    @Override
    public boolean allowsSave() {
        return false;
    }

    @Override
    public String getSubtitle() {
        // The 3 passed here is the same capture count at which onTick declares a winner.
        return Localization.translate("mode.ctf.goal", 3);
    }

    @Override
    public void onStart() {
        // Needs the world's markers to be loaded, because bases snap onto them.
        World world = controller.game.world;
        // team bases on opposite sides of the arena centre along the camera angle
        float cameraYaw = controller.cameraAngle;
        // Unit direction along the camera yaw; the two bases sit on opposite ends of this axis
        // through the arena centre.
        float dirX = (float) Math.cos(cameraYaw);
        float dirZ = (float) Math.sin(cameraYaw);
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            float side = teamIndex == 0 ? -1f : 1f;
            // Ideal base point at 72% of the radius, on the negative side for team 0 and the
            // positive side for team 1. With radius 50 it lies 36 units from the centre.
            float bx = world.centerX + dirX * (world.arenaRadius * 0.72f) * side;
            float bz = world.centerZ + dirZ * (world.arenaRadius * 0.72f) * side;
            // snap to the nearest marker in that team's half
            Marker best = null;
            float bestDistance = Float.MAX_VALUE;
            for (Marker marker : world.markers) {
                // toward is the marker's signed distance along the axis. Multiplying by side makes
                // it positive in this team's half.
                float toward = (marker.getX() - world.centerX) * dirX
                        + (marker.getZ() - world.centerZ) * dirZ;
                // Skips markers less than 20% of the radius into the team's half. With radius 50,
                // a marker 8 units along the axis on the correct side is still skipped.
                if (toward * side < world.arenaRadius * 0.2f) {
                    continue; // not in that team's half
                }
                float d = (float) Math.hypot(marker.getX() - bx, marker.getZ() - bz);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = marker;
                }
            }
            // A marker gives the base its exact height. Without one, the ideal point is used, with
            // its height sampled from 10 units above the arena floor.
            if (best != null) {
                basePositions[teamIndex].set(best.x(), best.y(), best.z());
            } else {
                basePositions[teamIndex].set(bx, controller.sampleHeight(bx, world.arenaFloor + 10f, bz), bz);
            }
            states[teamIndex] = STATE_HOME;
            carriers[teamIndex] = -1;
            positions[teamIndex].set(basePositions[teamIndex]);
            dropTimers[teamIndex] = 0f;
            velocities[teamIndex].zero();
        }
        // Every flag starts home with no carrier, no timer and no velocity, so stale match state
        // never carries over.
        plinthsBuilt = false; // built lazily on the first active tick
    }

    /** Paves a round plinth under each base and clears the space above it. */
    private void buildPlinths() {
        // Set before any edit, so a later tick never paves the bases twice.
        plinthsBuilt = true;
        World world = controller.game.world;
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            int cx = World.worldToBlock(basePositions[teamIndex].x);
            int cz = World.worldToBlock(basePositions[teamIndex].z);
            // The plinth layer is the block row just under each base point.
            int baseBlockY = World.worldToBlock(basePositions[teamIndex].y) - 1;
            // A square of ceil(2.6 * 2) = 6 blocks each way is scanned. The distance test below
            // trims it to a disc of radius 2.6.
            int extent = (int) Math.ceil(PLINTH_RADIUS * 2f);
            for (int bx = cx - extent; bx <= cx + extent; bx++) {
                for (int bz = cz - extent; bz <= cz + extent; bz++) {
                    float distance = (float) Math.hypot(
                            World.blockToWorld(bx) - basePositions[teamIndex].x,
                            World.blockToWorld(bz) - basePositions[teamIndex].z);
                    // Only cells that are already solid are repaved, so the plinth follows the
                    // existing ground and never builds over gaps.
                    if (distance > PLINTH_RADIUS || !world.isSolid(bx, baseBlockY, bz)) {
                        continue;
                    }
                    // Cells beyond 2.05 from the centre get one block id and the inner disc gets
                    // another, which gives the plinth a rim.
                    world.setBlock(bx, baseBlockY, bz,
                            distance > 2.05f ? (byte) 23 : (byte) 16);
                    // Clears four blocks above each paved cell, but leaves cells holding 0 or 9 as
                    // they are.
                    for (int clear = 1; clear <= 4; clear++) {
                        if (world.blockAt(bx, baseBlockY + clear, bz) != 0
                                && world.blockAt(bx, baseBlockY + clear, bz) != 9) {
                            world.setBlock(bx, baseBlockY + clear, bz, (byte) 0);
                        }
                    }
                }
            }
        }
        MpTestBot.log("ctf plinths built at " + basePositions[0] + " and " + basePositions[1]);
    }

    /** True for blocks on or above either base plinth. */
    @Override
    public boolean canTrade(int blockX, int blockY, int blockZ) {
        // Both bases are checked; the first hit returns true.
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            int cx = World.worldToBlock(basePositions[teamIndex].x);
            int cz = World.worldToBlock(basePositions[teamIndex].z);
            int baseBlockY = World.worldToBlock(basePositions[teamIndex].y) - 1;
            // The ceil(6.2) = 7 block box is a quick bounds check. The hypot test then keeps only
            // a cylinder of radius 3.1, from the plinth layer up to six blocks above it.
            int extent = (int) Math.ceil(6.2f);
            if (blockX >= cx - extent && blockX <= cx + extent
                    && blockZ >= cz - extent && blockZ <= cz + extent
                    && blockY >= baseBlockY && blockY <= baseBlockY + 6
                    && (float) Math.hypot(
                    World.blockToWorld(blockX) - basePositions[teamIndex].x,
                    World.blockToWorld(blockZ) - basePositions[teamIndex].z) <= 3.1f) {
                return true;
            }
        }
        return false;
    }

    /** Team index the player carries for (-1 if none). */
    int indexOfCarrier(int playerId) {
        // Only flags in STATE_CARRIED count, so a carriers entry left over in another state never
        // matches.
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            if (states[teamIndex] == STATE_CARRIED && carriers[teamIndex] == playerId) {
                return teamIndex;
            }
        }
        return -1;
    }

    @Override
    public void onTick(float deltaSec, boolean active) {
        // The passive side makes no state changes. Transitions arrive through onSpawn and
        // onCancel; here carried flags only track their carrier, and drop timers count down,
        // clamped at 0.
        if (!active) { // non-authoritative side only follows carriers and counts down
            for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
                if (states[teamIndex] == STATE_CARRIED) {
                    Vector3f carrierPos = controller.getMarkerPosition(carriers[teamIndex]);
                    if (carrierPos != null) {
                        positions[teamIndex].set(carrierPos);
                    }
                } else if (states[teamIndex] == STATE_DROPPED) {
                    dropTimers[teamIndex] = Math.max(0, dropTimers[teamIndex] - deltaSec); // countdown only
                }
            }
            return;
        }
        // Plinths are built by the side that runs the authoritative tick.
        if (!plinthsBuilt) {
            buildPlinths();
        }
        // Team 0's flag is handled before team 1's in each tick, so a capture ending the match
        // skips team 1's flag for that tick.
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            int ownTeam = teamIndex;
            int otherTeam = 1 - teamIndex;
            switch (states[teamIndex]) {
                case STATE_HOME -> {
                    // keep the flag on its base and let an enemy steal it
                    positions[teamIndex].set(basePositions[teamIndex]);
                    // Only enemies not already carrying a flag may take a home flag, with the 1.8
                    // reach from findNearest.
                    int thief = findNearest(positions[teamIndex],
                            id -> controller.teams.teamOf(id) == otherTeam, true);
                    if (thief >= 0) {
                        pickUp(teamIndex, thief, 12);
                    }
                }
                case STATE_CARRIED -> {
                    // The flag follows its carrier. A missing or hidden carrier marker drops it at
                    // the last known spot, and continue skips the capture check for that tick.
                    int carrier = carriers[teamIndex];
                    Vector3f carrierPos = controller.getMarkerPosition(carrier);
                    if (carrierPos == null || !controller.isMarkerVisible(carrier)) {
                        drop(teamIndex, carrierPos != null ? carrierPos : positions[teamIndex]);
                        continue;
                    }
                    positions[teamIndex].set(carrierPos);
                    // captured by bringing it to the carrier's own base while
                    // that team's flag is home
                    if (states[otherTeam] == STATE_HOME
                            && (float) Math.hypot(carrierPos.x - basePositions[otherTeam].x,
                            carrierPos.z - basePositions[otherTeam].z) < PICKUP_RANGE
                            && Math.abs(carrierPos.y - basePositions[otherTeam].y) < 3f) {
                        // Capture needs the carrier within 2.4 horizontally and 3 vertically of
                        // its own team's base, while its own team's flag is home there. The taken
                        // flag goes home, and both the scoring team and the carrier gain one
                        // point.
                        states[teamIndex] = STATE_HOME;
                        carriers[teamIndex] = -1;
                        positions[teamIndex].set(basePositions[teamIndex]);
                        controller.addTeamScore(otherTeam, 1);
                        controller.addScore(carrier, 1);
                        controller.addPlayerStat(carrier, 7, 1);
                        controller.broadcastAction(5, carrier, otherTeam,
                                basePositions[otherTeam]);
                        // Once the scoring team reaches 3 captures the match ends, and return
                        // skips the other flag's tick.
                        if (controller.teamScores[otherTeam] >= 3) {
                            controller.setWinner(3, otherTeam, -1);
                            return;
                        }
                    }
                }
                case STATE_DROPPED -> {
                    // The timer may go below zero here. The check below treats any value at or
                    // below 0 as expired.
                    dropTimers[teamIndex] -= deltaSec;
                    // fall under gravity so a flag dropped in the air lands
                    // instead of floating where it was last carried
                    float ground = controller.sampleHeight(positions[teamIndex].x,
                            positions[teamIndex].y + 0.5f, positions[teamIndex].z);
                    // Gravity of 25 units/s² acts only while the flag is more than 0.02 above the
                    // sampled ground. After a drop at dt = 0.05, vy goes from 3 to 1.75 and y
                    // rises by 0.0875.
                    if (positions[teamIndex].y > ground + 0.02f) {
                        velocities[teamIndex].y -= 25f * deltaSec;
                        positions[teamIndex].fma(deltaSec, velocities[teamIndex]);
                        // Clamps to the ground and stops, so the flag never sinks through.
                        if (positions[teamIndex].y < ground) {
                            positions[teamIndex].y = ground;
                            velocities[teamIndex].zero();
                        }
                    }
                    // timing out or falling off the arena returns the flag home
                    if (dropTimers[teamIndex] <= 0f
                            || positions[teamIndex].y < -20f
                            || (controller.game.world.voidSettings.isEnabled()
                            && positions[teamIndex].y < -8f)) {
                        // Expired timers and flags below -20, or below -8 with the void enabled,
                        // go home with trigger 255, which onSpawn reports as flying home rather
                        // than a player return.
                        returnFlag(teamIndex, 255);
                        continue;
                    }
                    // an own-team player touching it returns it
                    int returner = findNearest(positions[teamIndex],
                            id -> controller.teams.teamOf(id) == ownTeam, false);
                    // unclaimedOnly is false here, so a teammate carrying the enemy flag can still
                    // return their own flag.
                    if (returner >= 0) {
                        controller.addPlayerStat(returner, 8, 1);
                        returnFlag(teamIndex, returner);
                        continue;
                    }
                    // re-theft
                    int thief = findNearest(positions[teamIndex],
                            id -> controller.teams.teamOf(id) == otherTeam, true);
                    // A re-theft uses action code 3 instead of the 12 used at home. onSpawn treats
                    // both codes the same way.
                    if (thief >= 0) {
                        pickUp(teamIndex, thief, 3);
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Nearest live player satisfying the predicate within carry range.
     * {@code unclaimedOnly} skips anyone already carrying a flag.
     */
    private int findNearest(Vector3f position, IntPredicate team, boolean unclaimedOnly) {
        // Single-element arrays let the lambda update the result and best distance.
        int[] found = {-1};
        // Starting at CARRY_RANGE means only players strictly closer than 1.8 can win. With nobody
        // in reach the result stays -1.
        float[] bestDistance = {CARRY_RANGE};
        controller.visitPlayerMarkers((id, pos, alive) -> {
            // Skips dead players, players failing the team test and, if asked, current carriers.
            if (!alive || !team.test(id) || (unclaimedOnly && indexOfCarrier(id) >= 0)) {
                return;
            }
            float distance = (float) Math.hypot(pos.x - position.x, pos.z - position.z);
            // Distance is measured horizontally, with a separate limit of 2.5 on height
            // difference. The nearest passing player wins, and an equal distance keeps the earlier
            // one.
            if (distance < bestDistance[0] && Math.abs(pos.y - position.y) < 2.5f) {
                bestDistance[0] = distance;
                found[0] = id;
            }
        });
        return found[0];
    }

    /** First available own-team bot re-routes to hunt the flag carrier. */
    private void tagCarrierTarget(int ownTeam, int carrierId) {
        // Called from onSpawn after a theft, with ownTeam being the team whose flag was taken.
        Game game = controller.game;
        // Only acts in a networked game.
        if (!game.isNetworked()) {
            return;
        }
        Bot carrierBot = game.bots.getBot(carrierId);
        if (carrierBot != null) {
            carrierBot.sendChatLine(9, true);
        }
        Bot pursuer = null;
        // The pursuer is the first bot id in botIds order that is on the robbed team and not the
        // carrier itself.
        for (int candidate : controller.game.bots.botIds()) {
            if (candidate == carrierId || controller.teams.teamOf(candidate) != ownTeam) {
                continue;
            }
            Bot bot = game.bots.getBot(candidate);
            if (bot != null) { // first available own-side bot
                pursuer = bot;
                break;
            }
        }
        if (pursuer != null) {
            pursuer.sendChatLine(11, true);
            // getPositionFor steers a bot toward flagTarget while that player still carries a
            // flag.
            pursuer.flagTarget = carrierId;
            pursuer.flagTimer = 12f;
        }
    }

    private void pickUp(int teamIndex, int carrierId, int actionCode) {
        // Sets state and carrier together; indexOfCarrier relies on both.
        states[teamIndex] = STATE_CARRIED;
        carriers[teamIndex] = carrierId;
        // Reports the flag's position at pickup, which is its base for code 12.
        controller.broadcastAction(actionCode, carrierId, teamIndex, positions[teamIndex]);
    }

    private void drop(int teamIndex, Vector3f at) {
        // Read before carriers is cleared so the broadcast can name who dropped it.
        int carrier = carriers[teamIndex];
        states[teamIndex] = STATE_DROPPED;
        carriers[teamIndex] = -1;
        dropTimers[teamIndex] = DROP_TIMEOUT;
        // Raised by 0.5 and tossed up at 3 units/s, so onTick's gravity step lands it on the
        // ground below.
        positions[teamIndex].set(at).add(0f, 0.5f, 0f);
        velocities[teamIndex].set(0f, 3f, 0f); // toss it up; gravity finishes the job
        // A -1 carrier is clamped to 0 so the reported id stays non-negative.
        controller.broadcastAction(4, Math.max(0, carrier), teamIndex,
                positions[teamIndex]);
    }

    private void returnFlag(int teamIndex, int byPlayer) {
        // Resets carrier and position along with state. onSpawn case 6 applies the same reset on
        // receivers.
        states[teamIndex] = STATE_HOME;
        carriers[teamIndex] = -1;
        positions[teamIndex].set(basePositions[teamIndex]);
        // byPlayer is a returning player id, or 255 for a timeout or a fall.
        controller.broadcastAction(6, byPlayer, teamIndex,
                basePositions[teamIndex]);
    }

    /**
     * The team with more captures wins and a tie has no winner. Scores of 2 and 1 give 0; scores
     * of 1 and 1 give -1.
     */
    @Override
    public void onReset() {
        // the team with more captures wins; a tie has no winner
        controller.winnerTeam = controller.teamScores[0] == controller.teamScores[1] ? -1
                : controller.teamScores[0] > controller.teamScores[1] ? 0 : 1;
    }

    @Override
    public void onResume() {
        // a flag carrier can't keep a combo going or hold the grapple:
        // switch to another weapon if the grapple is selected
        Game game = controller.game;
        // Only the local player is affected, and only while carrying a flag.
        if (indexOfCarrier(game.localPlayerId()) < 0) {
            return;
        }
        // Zeroing the chain and its clock ends the combo.
        game.varietyCount = 0;
        game.comboTimer = 0f;
        // The first loadout entry that is neither null nor the grapple is picked, with a
        // one-second swap timer. With no such entry the grapple stays selected.
        if (game.selectedWeapon == Game.Weapon.GRAPPLE) {
            for (Game.Weapon candidate : game.loadout) {
                if (candidate != null && candidate != Game.Weapon.GRAPPLE) {
                    game.selectedWeapon = candidate;
                    game.weaponSwapTimer = 1f;
                    break;
                }
            }
        }
    }

    /** A flag carrier can't make this pick. */
    @Override
    public boolean isValidPick(int playerId, int slot) {
        // slot is ignored; the answer depends only on whether the player carries a flag.
        return indexOfCarrier(playerId) < 0;
    }

    @Override
    public void onInput(PacketCodec.PacketWriter packet) {
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            // Per team this writes a state byte, carrier + 1, position, drop timer and base. The
            // +1 shift lets -1 travel as 0 in a byte, and onCancel must read in the same order.
            packet.writeByte(states[teamIndex])
                    .writeByte(carriers[teamIndex] + 1) // carrier id can be -1
                    .writeVector3f(positions[teamIndex])
                    .writeFloat(dropTimers[teamIndex])
                    .writeVector3f(basePositions[teamIndex]);
        }
    }

    /**
     * Mirrors onInput field by field. Both teams are read in order 0 then 1.
     */
    @Override
    public void onCancel(PacketCodec.PacketReader packet) {
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            states[teamIndex] = packet.readUnsignedByte();
            // Undoes the +1 shift: an unsigned byte in 0..255 gives carriers -1..254.
            carriers[teamIndex] = packet.readUnsignedByte() - 1;
            Vector3f position = packet.readVector3f();
            float dropTimer = packet.readFloat();
            packet.readVector3fInto(basePositions[teamIndex]);
            // Carried flag positions are not applied, because the passive tick keeps them on the
            // carrier each frame.
            if (states[teamIndex] != STATE_CARRIED) {
                positions[teamIndex].set(position); // carried flags snap to carrier each tick
            }
            // Drift of 0.6 s or less is ignored and left to the local countdown; a larger gap is
            // snapped to the received timer.
            if (Math.abs(dropTimer - dropTimers[teamIndex]) > 0.6f) {
                dropTimers[teamIndex] = dropTimer;
            }
        }
    }

    @Override
    public void onSpawn(int eventType, int trigger, int team, Vector3f position) {
        // Applies one broadcast event. team is the flag's owner for codes 3, 12, 4 and 6, and the
        // scoring team for code 5.
        Game game = controller.game;
        int localId = game.localPlayerId();
        int localTeam = controller.teams.teamOf(localId);
        int teamColor = controller.teams.teamColor(team);
        switch (eventType) {
            // Theft events. The local player's own team hears the horn at a lower pitch (0.8) than
            // the enemy team does (1.05).
            case 3, 12 -> {
                states[team] = STATE_CARRIED;
                carriers[team] = trigger;
                game.playSound(SoundEvent.LEADER_HORN, position, 1.0f, team == localTeam ? 0.8f : 1.05f);
                SparkField.spawnBurst(position.x, position.y + 2f, position.z, 12f, teamColor, 3f, 0.3f);
                // Banners depend on the viewer: the carrier, the robbed team, or the thieves. Only
                // the third branch also posts a feed line.
                if (trigger == localId) {
                    game.hud.banner.show(Localization.translate("mode.ctf.you_carry"),
                            Localization.translate("mode.ctf.you_carry_sub"), 2.4f, 0);
                } else if (team == localTeam) {
                    game.hud.banner.show(Localization.translate("mode.ctf.ours_taken"),
                            Localization.translate("mode.ctf.by", game.playerName(trigger)), 2.2f, 2);
                } else {
                    if (controller.teams.teamOf(trigger) == localTeam) {
                        game.hud.banner.show(Localization.translate("mode.ctf.we_took", game.playerName(trigger)), false);
                    }
                    game.postFeed(Localization.encodeTemplate("mode.ctf.feed_taken", game.playerName(trigger)));
                }
                controller.captureScreenshot("taken", 0.5f);
                MpTestBot.log("ctf taken team=" + team + " by " + game.playerName(trigger));
                // one bot of the robbed team hunts the carrier
                tagCarrierTarget(team, trigger);
            }
            case 4 -> {
                states[team] = STATE_DROPPED;
                carriers[team] = -1;
                // Resets the timer to the full 15 s on every receiver, matching drop on the
                // authoritative side.
                dropTimers[team] = DROP_TIMEOUT;
                positions[team].set(position);
                game.playSound(SoundEvent.PROP_WOOD, position, 0.9f, 0.8f);
                game.playSound(SoundEvent.DEBRIS_HEAVY, position, 0.7f, 0.7f);
                game.postFeed(Localization.encodeTemplate("mode.ctf.feed_dropped",
                        Localization.rawText(controller.teams.teamLabel(team))));
                // Players without a team see no banner.
                if (localTeam >= 0) {
                    game.hud.banner.show(Localization.translate(
                            team == localTeam ? "mode.ctf.ours_down" : "mode.ctf.theirs_down"),
                            team == localTeam);
                }
                MpTestBot.log("ctf dropped team=" + team);
                // the bot that dropped the flag reacts
                if (game.isNetworked()) {
                    Bot carrierBot = game.bots.getBot(Math.max(0, trigger));
                    if (carrierBot != null) {
                        carrierBot.sendChatLine(10, true);
                    }
                }
            }
            case 5 -> {
                // The flag that was carried home belongs to the other team, so that flag is the
                // one reset to its base.
                int scoredTeam = 1 - team;
                states[scoredTeam] = STATE_HOME;
                carriers[scoredTeam] = -1;
                positions[scoredTeam].set(basePositions[scoredTeam]);
                // Sound and banner wording depend on whether the local team scored.
                boolean ourScore = team == localTeam;
                game.sounds.play(ourScore ? SoundEvent.WAVE_CLEAR : SoundEvent.DEFEAT, 0.7f);
                game.playSound(SoundEvent.GOD_IMPACT, position, 0.8f, 1.2f);
                SparkField.spawnBurst(position.x, position.y + 3f, position.z, 20f, teamColor, 5f, 0.5f);
                game.particles.burst(position.x, position.y + 1.5f, position.z,
                        50, 12f, 1.2f, 0.25f, teamColor, 1f, -4f);
                game.particles.burst(position.x, position.y + 1.5f, position.z,
                        30, 9f, 1f, 0.2f, 0xFFE08A, 1f, -4f);
                game.hud.banner.show(
                        Localization.translate(ourScore ? "mode.ctf.captured_us" : "mode.ctf.captured_them",
                                controller.teams.teamName(team)),
                        Localization.translate("mode.ctf.by", game.playerName(trigger)),
                        2.8f, ourScore ? 0 : 2);
                controller.captureScreenshot("capture", 0.4f);
                MpTestBot.log("ctf capture team=" + team + " by " + game.playerName(trigger));
            }
            case 6 -> {
                states[team] = STATE_HOME;
                carriers[team] = -1;
                positions[team].set(basePositions[team]);
                game.playSound(SoundEvent.PORTAL_OPEN, basePositions[team], 0.8f, 1.2f);
                SparkField.spawnBurst(basePositions[team].x, basePositions[team].y + 2f,
                        basePositions[team].z, 12f, teamColor, 3f, 0.3f);
                // 255 marks a return by timeout or fall, which gets the flew-home feed line and
                // the (timer) log tag.
                if (trigger != 255) {
                    game.postFeed(Localization.encodeTemplate("mode.ctf.feed_returned", game.playerName(trigger)));
                } else {
                    game.postFeed(Localization.encodeTemplate("mode.ctf.feed_flew_home",
                            Localization.rawText(controller.teams.teamLabel(team))));
                }
                if (team == localTeam) {
                    game.hud.banner.show(Localization.translate("mode.ctf.ours_home"), false);
                }
                MpTestBot.log("ctf returned team=" + team + (trigger != 255
                        ? " by " + game.playerName(trigger) : " (timer)"));
            }
            default -> {
            }
        }
    }

    @Override
    public void onWin() {
        Game game = controller.game;
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            int teamColor = controller.teams.teamColor(teamIndex);
            Vector3f basePosition = basePositions[teamIndex];
            // The ring is drawn brighter (1.4) while the flag is home and dim (0.5) otherwise.
            float particleAlpha = states[teamIndex] == STATE_HOME ? 1.4f : 0.5f;
            // slowly turning ring at the base, brighter while the flag is home
            for (int i = 0; i < 16; i++) {
                // Sixteen boxes π/8 apart on a radius of 2.25. Team 0's ring turns at +0.3 rad/s
                // and team 1's at -0.3.
                double angle = i * Math.PI / 8.0 + game.time * (teamIndex == 0 ? 0.3f : -0.3f);
                game.blockRenderer.addBox(
                        basePosition.x + (float) Math.cos(angle) * 2.25f,
                        basePosition.y + 0.04f,
                        basePosition.z + (float) Math.sin(angle) * 2.25f,
                        0.3f, 0.05f, 0.1f, (float) -angle,
                        Game.red(teamColor), Game.green(teamColor),
                        Game.blue(teamColor), particleAlpha);
            }
            switch (states[teamIndex]) {
                case STATE_HOME -> drawFlag(game, basePosition.x, basePosition.y, basePosition.z,
                        0f, 0f, teamColor, 1f);
                case STATE_CARRIED -> {
                    // A local carrier in first person doesn't see the flag they are carrying.
                    if (carriers[teamIndex] == game.localPlayerId() && !game.thirdPerson) {
                        break; // first person: the own carried flag isn't drawn
                    }
                    RemotePlayer carrier = game.session == null ? null : game.session.getPlayer(carriers[teamIndex]);
                    Vector3f carrierPosition = controller.getMarkerPosition(carriers[teamIndex]);
                    if (carrierPosition == null) {
                        break;
                    }
                    // Uses the session player's yaw when found, otherwise the local player's yaw.
                    float facingYaw = carrier != null ? carrier.yaw : game.localPlayer.yaw;
                    // carried behind-and-above, waving with a light streak trail
                    float carriedX = carrierPosition.x - (float) Math.sin(facingYaw) * 0.35f;
                    float carriedZ = carrierPosition.z + (float) Math.cos(facingYaw) * 0.35f;
                    drawFlag(game, carriedX, carrierPosition.y + 0.3f, carriedZ, 0.25f, facingYaw, teamColor, 1.2f);
                    for (int i = 0; i < 8; i++) {
                        // Eight trail points spaced 0.125 apart in a cycle that repeats 1.3 times
                        // per second. Each rises and trails back as trail grows and fades as 1.8 *
                        // (1 - trail); every third point is gold.
                        float trail = (game.time * 1.3f + i * 0.125f) % 1f;
                        float jitter = (float) Math.sin(game.time * 3f + i * 2.1f) * 0.25f;
                        org.example.render.SparkField.queueTintedPoint(
                                carriedX - (float) Math.sin(facingYaw) * trail * 1.4f + jitter,
                                carrierPosition.y + 2.6f + trail * 0.8f,
                                carriedZ + (float) Math.cos(facingYaw) * trail * 1.4f + jitter,
                                0.08f, i % 3 == 0 ? 0xFFE08A : teamColor, 1.8f * (1f - trail));
                    }
                }
                case STATE_DROPPED -> {
                    Vector3f position = positions[teamIndex];
                    drawFlag(game, position.x, position.y, position.z, 0.45f, game.time * 0.2f, teamColor, 0.8f);
                    // countdown ring until it flies home
                    int ringParticles = Math.round(DROP_TIMEOUT);
                    // Points below ceil(timer) stay lit. At 7.2 s left, points 0 to 7 are lit and
                    // the other seven are drawn grey with alpha 0.
                    int litParticles = (int) Math.ceil(dropTimers[teamIndex]);
                    for (int i = 0; i < ringParticles; i++) {
                        double angle = i * Math.PI * 2.0 / ringParticles;
                        boolean lit = i < litParticles;
                        org.example.render.SparkField.queueTintedPoint(
                                position.x + (float) Math.cos(angle) * 1.1f, position.y + 0.1f,
                                position.z + (float) Math.sin(angle) * 1.1f,
                                lit ? 0.12f : 0.07f, lit ? teamColor : 0x404040, lit ? 1.6f : 0f);
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Draws a flag on a pole: a waving grid of cells in the team colour with a
     * gold emblem and bottom border.
     */
    static void drawFlag(Game game, float baseX, float baseY, float baseZ,
                         float carrySide, float yaw, int teamColor, float size) {
        // The pole is 3.4 long. carrySide leans it sideways by carrySide * 3.4 and lowers the tip.
        float length = 3.4f;
        float sideX = (float) Math.sin(yaw) * carrySide * length;
        float sideZ = -(float) Math.cos(yaw) * carrySide * length;
        float tipX = baseX + sideX;
        float tipZ = baseZ + sideZ;
        // The tip drops by carrySide² * 30% of the length. carrySide 0.25 gives a tip height of
        // 3.336 and a side offset of 0.85; 0.45 gives 3.193 and 1.53.
        float tipY = baseY + length * (1f - carrySide * carrySide * 0.3f);

        // pole (wood tint)
        game.blockRenderer.addSegmentDefault(baseX, baseY, baseZ, tipX, tipY, tipZ,
                0.09f, 0.42f, 0.28f, 0.16f, 0f);
        // gold finial and crossbar
        game.blockRenderer.addBox(tipX, tipY + 0.1f, tipZ, 0.16f, 0.2f, 0.16f, yaw,
                1f, 0.82f, 0.4f, 0.8f);
        // The crossbar is turned a quarter turn from yaw so it runs across the cloth.
        game.blockRenderer.addBox(tipX, tipY - 0.12f, tipZ, 1.3f, 0.07f, 0.07f, yaw + 1.5707964f,
                0.95f, 0.78f, 0.36f, 0.4f);

        float red = Game.red(teamColor);
        float green = Game.green(teamColor);
        float blue = Game.blue(teamColor);
        // The cloth is a 5 by 6 grid of boxes, each 0.24 wide and about 0.283 tall.
        int columns = 5;
        int rows = 6;
        float cellWidth = 1.2f / columns;
        float cellHeight = 1.7f / rows;
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                // across runs from -0.4 to 0.4 across the cloth; down is each cell's distance
                // below the top.
                float across = (column + 0.5f) / columns - 0.5f;
                float down = (row + 0.5f) * cellHeight;
                // wind ripple growing towards the bottom
                float ripple = (float) Math.sin(game.time * 3.2f + column * 0.9f + row * 0.5f)
                        * 0.12f * (0.3f + down);
                // Each cell is placed along the yaw direction and pushed sideways by a ripple that
                // grows with down, so the bottom waves most.
                float particleX = tipX + (float) Math.cos(yaw) * across * 1.2f
                        + (float) Math.sin(yaw) * ripple;
                float particleZ = tipZ + (float) Math.sin(yaw) * across * 1.2f
                        - (float) Math.cos(yaw) * ripple;
                float particleY = tipY - 0.2f - down;
                // emblem: a gold cross on the team-coloured field
                boolean emblem = (column == 2 && row >= 1 && row <= 4)
                        || (row == 2 && (column == 1 || column == 3));
                // The emblem cross is column 2 over rows 1 to 4 plus row 2 at columns 1 and 3. The
                // bottom row is the border.
                boolean border = row == rows - 1;
                // Emblem and border cells stay at full gold, while field cells shimmer between 0.7
                // and 1.0 brightness.
                float shimmer = emblem || border ? 1f
                        : 0.85f + 0.15f * (float) Math.sin(game.time * 3.2f + column + row);
                // size scales only the cells' alpha, not their geometry.
                if (emblem || border) {
                    game.blockRenderer.addBox(particleX, particleY, particleZ,
                            cellWidth * 1.02f, cellHeight * 1.02f, 0.05f, yaw,
                            1f, 0.84f, 0.42f, 0.9f * size);
                } else {
                    game.blockRenderer.addBox(particleX, particleY, particleZ,
                            cellWidth * 1.02f, cellHeight * 1.02f, 0.05f, yaw,
                            red * shimmer, green * shimmer, blue * shimmer, 0.35f * size);
                }
            }
        }
    }

    /** Team-coloured beam above each flag. */
    @Override
    public void onLose() {
        Game game = controller.game;
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            // A carried flag uses the carrier's marker and is skipped if that marker is missing.
            Vector3f position = states[teamIndex] == STATE_CARRIED
                    ? controller.getMarkerPosition(carriers[teamIndex]) : positions[teamIndex];
            if (position != null) {
                // Intensity is steady at 1 when home and otherwise pulses between 0.6 and 1.0,
                // twice as fast while carried as while dropped.
                float intensity = states[teamIndex] == STATE_HOME ? 1f
                        : 0.6f + 0.4f * (float) Math.abs(Math.sin(game.time * (states[teamIndex] == STATE_CARRIED ? 6f : 3f)));
                // carried flags ride above the carrier's head
                controller.renderSpawnBeam(position.x, position.y + (states[teamIndex] == STATE_CARRIED ? 3.6f : 3.4f),
                        position.z, controller.teams.teamColor(teamIndex), intensity);
            }
        }
    }

    @Override
    public Vector3f getCameraPosition() {
        // keep the view on an active runner
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            // Team 0's carrier is checked before team 1's. A carrier without a marker is skipped.
            if (states[teamIndex] == STATE_CARRIED) {
                Vector3f carrierPosition = controller.getMarkerPosition(carriers[teamIndex]);
                if (carrierPosition != null) {
                    return new Vector3f(carrierPosition);
                }
            }
        }
        // Returns a copy of team 0's flag position when no carrier can be followed, so callers
        // can't move the flag.
        return new Vector3f(positions[0]);
    }

    @Override
    public void attachMarkers(ModeController.MarkerSink markers) {
        // a carrier is pointed at its own base; otherwise every flag except
        // our own one at home is marked
        Game game = controller.game;
        int localId = game.localPlayerId();
        int ourTeam = controller.teams.teamOf(localId);
        // A carrying local player with a team sees only their own base marker, 4 units above it.
        if (indexOfCarrier(localId) >= 0 && ourTeam >= 0) {
            markers.mark(basePositions[ourTeam].x, basePositions[ourTeam].y + 4f, basePositions[ourTeam].z,
                    controller.teams.teamColor(ourTeam), true);
            return;
        }
        // With no team, ourTeam never equals a team index, so both flags are marked.
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            if (teamIndex == ourTeam && states[teamIndex] == STATE_HOME) {
                continue; // skip our own flag while it is home
            }
            Vector3f position = states[teamIndex] == STATE_CARRIED
                    ? controller.getMarkerPosition(carriers[teamIndex]) : positions[teamIndex];
            if (position != null) {
                markers.mark(position.x, position.y + 4f, position.z,
                        controller.teams.teamColor(teamIndex), true);
            }
        }
    }

    /**
     * Kept as a field so each drawBaseHud call reuses one vector.
     */
    private final Vector4f clipPos = new Vector4f();

    /** Own-base beacon label with distance fade. */
    private void drawBaseHud(Canvas canvas) {
        Game game = controller.game;
        int ourTeam = controller.teams.teamOf(game.localPlayerId());
        // The base label shows only while the local team's flag sits at home.
        if (ourTeam < 0 || states[ourTeam] != STATE_HOME) {
            return;
        }
        Vector3f base = basePositions[ourTeam];
        // Projects a point 4.4 above the base.
        clipPos.set(base.x, base.y + 4.4f, base.z, 1f);
        game.viewProjection.transform(clipPos);
        // A w of 0.05 or less means the point is behind the camera or too close to divide by.
        if (clipPos.w <= 0.05f) {
            return;
        }
        float clipX = clipPos.x / clipPos.w;
        float clipY = clipPos.y / clipPos.w;
        // Labels near the screen edges are dropped: beyond 0.90 horizontally and 0.85 vertically
        // in normalized device coordinates.
        if (Math.abs(clipX) > 0.90f || Math.abs(clipY) > 0.85f) {
            return;
        }
        float screenX = (clipX * 0.5f + 0.5f) * game.width;
        // Device y points up, so it is flipped for screen pixels.
        float screenY = (0.5f - clipY * 0.5f) * game.height;
        float viewDistance = game.cameraPos.distance(base.x, base.y, base.z);
        // The label is hidden at 4 units or closer, fades in up to 8, stays full up to 20 and
        // fades out by 60. At 40 units alpha is 0.5.
        float fadeIn = Math.clamp((60f - viewDistance) / 40f, 0f, 1f);
        float fadeOut = Math.clamp((viewDistance - 4f) / 4f, 0f, 1f);
        float alpha = fadeIn * fadeOut;
        if (alpha <= 0.01f) {
            return;
        }
        // The text scales with screen height, 13 px on a 900-pixel-high screen.
        float glyphSize = 13f * (game.height / 900f);
        ModeController.drawCenteredShadowedText(canvas, Localization.translate("mode.ctf.your_base"),
                screenX, screenY, glyphSize,
                controller.teams.teamColor(ourTeam), 0.85f * alpha, 0.15f);
    }

    @Override
    public void onPause() {
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            // A carried flag with no marker gets no point, but its base still does.
            Vector3f position = states[teamIndex] == STATE_CARRIED
                    ? controller.getMarkerPosition(carriers[teamIndex]) : positions[teamIndex];
            if (position != null) {
                SparkField.queueTintedPoint(position.x, position.y + 2.5f, position.z, 8f,
                        controller.teams.teamColor(teamIndex), 1.8f);
            }
            SparkField.queueTintedPoint(basePositions[teamIndex].x, basePositions[teamIndex].y + 0.6f,
                    basePositions[teamIndex].z, 6f, controller.teams.teamColor(teamIndex), 1f);
        }
    }

    @Override
    public boolean canInteract(Canvas canvas, float uiScale, float screenWidth, float screenHeight) {
        Game game = controller.game;
        // Draws the mode banner and base label first, then the pennants and guidance on top.
        controller.hudRenderer.drawBanner(canvas, uiScale, 3, "mode.ctf.unit");
        drawBaseHud(canvas);
        float cx = game.width / 2f;
        float rowY = 96f * uiScale;
        // two pennant indicators: flag state in a team-coloured pole
        for (int teamIndex = 0; teamIndex < 2; teamIndex++) {
            // Pennants for team 0 and team 1 sit 30 left of and 18 right of the screen centre,
            // scaled by uiScale.
            float x = cx + (teamIndex == 0 ? -30f : 18f) * uiScale;
            int color = controller.teams.teamColor(teamIndex);
            // Alpha is full when home, throbs between 0.55 and 1 at 6 rad/s while carried, and
            // between 0.4 and 1 at 3 rad/s while dropped.
            float alpha = states[teamIndex] == STATE_HOME ? 1f
                    : (states[teamIndex] == STATE_CARRIED
                    ? 0.55f + 0.45f * (float) Math.abs(Math.sin(game.time * 6f)) // carried: urgent throb
                    : 0.4f + 0.6f * (float) Math.abs(Math.sin(game.time * 3f)));  // dropped: timeout
            // pole
            canvas.fillRect(x - 1f * uiScale, rowY - 10f * uiScale, 2f * uiScale, 20f * uiScale,
                    0x2A1A0C, 0.8f * alpha);
            // pennant
            canvas.fillRect(x + 1f * uiScale, rowY - 10f * uiScale, 11f * uiScale, 9f * uiScale,
                    color, alpha);
            // Dropped flags show whole seconds left, rounded up.
            if (states[teamIndex] == STATE_DROPPED) {
                ModeController.drawShadowedText(canvas, String.valueOf((int) Math.ceil(dropTimers[teamIndex])),
                        x + 16f * uiScale, rowY - 10f * uiScale, 12f * uiScale, color, alpha, 0f);
            }
        }
        // carrier and defender guidance
        int ownTeam = controller.teams.teamOf(game.localPlayerId());
        // A carrier is told to bring the flag home, or that their own flag must be home first. A
        // teammate whose flag is stolen is told to get it back.
        if (indexOfCarrier(game.localPlayerId()) >= 0 && ownTeam >= 0) {
            boolean home = states[ownTeam] == STATE_HOME;
            ModeController.drawCenteredShadowedText(canvas,
                    Localization.translate(home ? "mode.ctf.bring_home" : "mode.ctf.need_home"),
                    cx, rowY + 18f * uiScale, 14f * uiScale,
                    home ? 0xFFE08A : 0xFF9A6A, 0.8f + 0.2f * (float) Math.sin(game.time * 4f), 0.12f);
        } else if (ownTeam >= 0 && states[ownTeam] == STATE_CARRIED) {
            ModeController.drawCenteredShadowedText(canvas, Localization.translate("mode.ctf.get_it_back"),
                    cx, rowY + 18f * uiScale, 14f * uiScale,
                    0xFF9A6A, 0.8f + 0.2f * (float) Math.sin(game.time * 4f), 0.12f);
        }
        // Always false; the HUD is drawn here without claiming input.
        return false;
    }

    @Override
    public Vector3f getPositionFor(int actorId) {
        // Actors without a team get no target.
        int ownTeam = controller.teams.teamOf(actorId);
        if (ownTeam < 0) {
            return null;
        }
        int otherTeam = 1 - ownTeam;
        // Runners head to their own base, where onTick scores captures.
        if (indexOfCarrier(actorId) >= 0) {
            return new Vector3f(basePositions[ownTeam]); // runners score at their own base
        }
        // a bot tagged to hunt a carrier follows it until that player no
        // longer carries a flag
        Bot bot = controller.game.bots.getBot(actorId);
        // flagTarget 0 means no hunt. A target that no longer carries is cleared here on the next
        // query.
        if (bot != null && bot.flagTarget != 0) {
            if (indexOfCarrier(bot.flagTarget) < 0) {
                bot.flagTarget = 0;
            } else {
                Vector3f target = controller.getMarkerPosition(bot.flagTarget);
                if (target != null) {
                    // The hunter stands 2.5 off the carrier on each axis, with the side chosen
                    // from the actor id's parity and divisibility by 3, so hunters spread out.
                    return new Vector3f(target).add(actorId % 2 == 0 ? 2.5f : -2.5f, 0f,
                            actorId % 3 == 0 ? 2.5f : -2.5f);
                }
            }
        }
        // recover the own flag if it is carried or lies loose; otherwise a
        // share stays home to defend and the rest go for the enemy flag
        if (states[ownTeam] == STATE_CARRIED) {
            // A stolen own flag sends the bot after its carrier. This returns null if that marker
            // is missing.
            return controller.getMarkerPosition(carriers[ownTeam]);
        }
        if (states[ownTeam] == STATE_DROPPED) {
            return new Vector3f(positions[ownTeam]);
        }
        // 7 ≡ 1 and 3 ≡ 0 modulo 3, so the test holds exactly for ids divisible by 3. Id 6 gives
        // 45 and defends; id 4 gives 31 and attacks.
        boolean defend = Math.floorMod(actorId * 7 + 3, 3) == 0;
        if (defend) {
            // Defenders wait 3 units off the base. Their ids are divisible by 3, so the z offset
            // is always +3.
            return new Vector3f(basePositions[ownTeam]).add(actorId % 2 == 0 ? 3 : -3, 0f,
                    actorId % 3 == 0 ? 3 : -3);
        }
        // Attackers chase the enemy flag's carrier if it is taken, otherwise a copy of the flag's
        // position.
        if (states[otherTeam] == STATE_CARRIED) {
            return controller.getMarkerPosition(carriers[otherTeam]);
        }
        return new Vector3f(positions[otherTeam]);
    }

    // The team whose flag the player carries (-1 if none), as the bots ask it
    int teamFor(int playerId) {
        // Same answer as indexOfCarrier: the owner team of the carried flag, or -1.
        return indexOfCarrier(playerId);
    }
}
