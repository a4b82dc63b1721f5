/*
 * Runs a round-based mode in which players stand on stacked, noise-shaped discs of blocks that
 * crumble about a second after being stepped on; the last player above the lowest layer wins the
 * round, and three wins take the match. The host drives rounds in onTick, rebuilding the discs
 * with placeBlocks during breaks and scoring with endRound. Host and clients alike advance the
 * shared crumbleTimers in updateBlocks, and each eliminates only its own player in
 * checkElimination. onInput and onCancel carry round, phase, timing and geometry from host to
 * clients in one field order, and onSpawn reacts to round start and end broadcasts. onStart must
 * run first to size the arena.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.example.terrain.PerlinNoise;
import org.example.terrain.World;
import org.joml.Vector3f;

final class SpleefMode implements GameMode
{
    static final int   BASE_LAYERS      = 3;
    static final int   GOAL_WINS        = 3;
    static final float MIN_RADIUS       = 14f;
    static final float START_RADIUS     = 14f;
    static final float MAX_RADIUS       = 24f;
    static final float RADIUS_PER_PLAYER = 107f;
    static final float LAYER_HEIGHT     = 6.0f;
    static final float UNIT             = 1.0f;
    /**
     * Seconds of break between a round's end and the next round's start; the arena is rebuilt
     * during its last 1.2 seconds.
     */
    static final float ROUND_TIME       = 4.0f;
    /**
     * After COLLAPSE_TIME seconds of play the discs start crumbling from the edge inward, and the
     * safe radius reaches zero COLLAPSE_SPAN seconds later.
     */
    static final float COLLAPSE_TIME    = 75.0f;
    static final float COLLAPSE_SPAN    = 30.0f;
    static final int   LAYER_LIMIT      = 2;
    /**
     * With at least this many players, onStart asks buildArena for one layer beyond BASE_LAYERS.
     */
    static final int   LARGE_MAP_PLAYERS = 9;
    private static final int BLUE_TINT  = 0x9FE6FF;
    private static final int GOLD_TINT  = 0xFFE08A;
    /**
     * phase holds one of these two values; roundNumber 0 together with PHASE_ENDED is the pre-game
     * wait before round 1.
     */
    private static final int PHASE_PLAYING = 0;
    private static final int PHASE_ENDED = 1;
    private final ModeController game;
    int               roundNumber;
    int       phase;
    float           phaseTime;
    final Vector3f center = new Vector3f();
    /**
     * Standing height of the top layer; each lower layer sits LAYER_HEIGHT below it.
     */
    float             topY;
    int               layers   = BASE_LAYERS;
    float             radius   = MIN_RADIUS;
    /**
     * Maps a packed block position to the seconds since it was marked to crumble; the host removes
     * the block once its timer reaches 1.
     */
    private final Map<Long, Float> crumbleTimers = new HashMap<Long, Float>();
    /**
     * Every block placed by the last placeBlocks call, so the next rebuild can clear them and
     * crumbleBlocks can scan them.
     */
    private final List<Long>       blockPositions = new ArrayList<Long>();
    /**
     * Remembers which timed blocks were kind 23, because once a block is removed the world no
     * longer reports its kind for the burst colour.
     */
    private final Set<Long>        goldBlocks = new HashSet<Long>();
    /**
     * Set once the arena for the coming round is placed; startRound clears it so the following
     * break triggers exactly one rebuild.
     */
    private boolean   blocksBuilt;
    private float     sfxCooldown;
    private float     startDelay;
    private long      seed;
    private int       lastSpectateRound = -1;
    SpleefMode(ModeController game) { this.game = game; }

    @Override public int getModeId() { return 6; }
    @Override public String getName() { return "spleef"; }
    @Override public boolean hasBonusRound() { return true; }
    @Override public String getScoreLabelKey() { return "mode.col.rounds"; }
    @Override public String getSubtitle() {
        return Localization.translate("mode.spleef.goal", GOAL_WINS);
    }
    @Override public boolean allowsSave() { return false; }
    @Override public float getViewDistance() { return 565.0f; }
    @Override public float getTargetTime() {
        // Counts down a 105-second round clock, held at zero once exceeded; -1 before round 1 and
        // during breaks.
        return roundNumber > 0 && phase == PHASE_PLAYING ? Math.max(0.0f, 105.0f - phaseTime) : -1.0f;
    }
    @Override public boolean isLocked() { return true; }
    /**
     * Returns 0 whatever value is passed, and resets the kill position to the origin when attacker
     * and victim differ.
     */
    @Override public float adjustValue(int attackerId, int victimId, float damage, Vector3f killPos) {
        if (attackerId != victimId && killPos != null) killPos.zero();
        return 0.0f;
    }
    /**
     * Camera looks from the arena centre one layer below the top.
     */
    @Override public Vector3f getCameraPosition() { return new Vector3f(center.x, topY - LAYER_HEIGHT, center.z); }
    @Override public void onPause() {
        // Queues one large tinted point above each layer's centre, the top layer in the bluer
        // tint.
        for (int i = 0; i < layers; i++) SparkField.queueTintedPoint(center.x, topY - i * LAYER_HEIGHT + 1.5f, center.z, 16.0f, i == 0 ? 0x9FE6FF : 0xC8F2FF, 1.3f);
    }
    /**
     * Finds a standing spot on the layer nearest the player's marker height, or null when none of
     * 16 random tries lands on a usable block.
     */
    @Override public Vector3f getPositionFor(int playerId) {
        Vector3f origin = game.getMarkerPosition(playerId);
        if (origin == null) return null;
        World world = game.game.world;
        // Example: topY 66 and marker y 55 give 11/6 ≈ 1.83, rounded to layer 2 at y 54; the
        // result is clamped to the existing layers.
        int layer = Math.clamp(Math.round((topY - origin.y) / LAYER_HEIGHT), 0, layers - 1);
        float y = topY - layer * LAYER_HEIGHT;
        // The seed combines player id and game time in 1.6-second steps, so a player's suggested
        // spot stays put within a window and differs between players.
        long seed = playerId * 7919L + (long) (game.game.gameTime / 1.6f) * 31L;
        java.util.Random rng = new java.util.Random(seed);
        for (int i = 0; i < 16; i++) {
            double t = rng.nextDouble() * Math.PI * 2.0;
            // Tries fall between 2 units from the centre and 1 unit inside the radius.
            double r = 2.0 + rng.nextDouble() * (radius - 3.0f);
            float x = center.x + (float) (Math.cos(t) * r);
            float z = center.z + (float) (Math.sin(t) * r);
            int bx = World.toBlock(x), by = World.toBlock(y) - 1, bz = World.toBlock(z);
            int block = world.getBlock(bx, by, bz);
            // Only an intact block of kind 10 or 23 that is not already crumbling counts as ground
            // under the spot.
            if ((block == 10 || block == 23) && !crumbleTimers.containsKey(packBlockPos(bx, by, bz))) {
                return new Vector3f(x, y, z);
            }
        }
        return null;
    }
    /**
     * Places each player by their rank among sorted marker ids, so all peers compute the same
     * slots; an unknown id falls back to slot 0.
     */
    @Override public Vector3f getSpawnPoint(int playerId) {
        List<Integer> ids = new ArrayList<>();
        game.visitPlayerMarkers((id, pos, alive) -> ids.add(id));
        Collections.sort(ids);
        int slot = Math.max(0, ids.indexOf(Integer.valueOf(playerId)));
        int count = Math.max(1, ids.size());
        // players are spread evenly around the ring, rotated a little each round
        double angle = slot * Math.PI * 2.0 / count + roundNumber * 0.9;
        // A lone player spawns at the centre; otherwise at 55% of the radius, e.g. 8.8 for radius
        // 16. With 4 players, slot 1 in round 2 sits at π/2 + 1.8 radians.
        float dist = count == 1 ? 0.0f : radius * 0.55f;
        return new Vector3f(center.x + (float) Math.cos(angle) * dist, topY + 0.05f, center.z + (float) Math.sin(angle) * dist);
    }
    @Override public float scaleValue(int playerId, float delay) {
        // While playing: the remaining round clock plus 4, at least 6; during a break: the
        // remaining break, at least 1.
        return phase == PHASE_PLAYING ? Math.max(2.0f, 105.0f - phaseTime) + 4.0f : Math.max(1.0f, ROUND_TIME - phaseTime);
    }
    /**
     * Standing height of the lowest layer; anyone more than 5 below it counts as out in onTick,
     * checkElimination and canInteract.
     */
    float getFloorY() { return topY - (layers - 1) * LAYER_HEIGHT; }
    /**
     * Converts the second argument to a world height and the first and third to horizontal
     * coordinates; inside means within the stack's height band and within radius + 2 of the centre
     * horizontally.
     */
    boolean isPlayerInside(int layerIndex, int territoryRadius, int floorY) {
        float y = World.toWorld(territoryRadius);
        if (y < getFloorY() - 1.5f || y > topY + 0.5f) return false;
        return Math.hypot(World.toWorld(layerIndex) - center.x, World.toWorld(floorY) - center.z) < radius + 2.0f;
    }
    /**
     * Credits stat 13 of netKillerId with the arena blocks lying within power + 0.3 of pos, only
     * during play with a killer set and pos near the stack. Example: power 1.2 gives cells 3,
     * scanning a 7×7×7 cube.
     */
    void countBlocksNear(Vector3f pos, float power) {
        Game core = game.game;
        if (phase != PHASE_PLAYING || core.netKillerId < 0) return;
        if (Math.abs(pos.y - topY) > layers * LAYER_HEIGHT + 2.0f) return;
        int cells = (int) Math.ceil(power * 2.0f);
        int mined = 0;
        int bx = World.toBlock(pos.x), by = World.toBlock(pos.y), bz = World.toBlock(pos.z);
        for (int x = bx - cells; x <= bx + cells; x++) {
            for (int y = by - cells; y <= by + cells; y++) {
                for (int z = bz - cells; z <= bz + cells; z++) {
                    int block = core.world.getBlock(x, y, z);
                    if ((block == 10 || block == 23)
                        && pos.distance(World.toWorld(x), World.toWorld(y), World.toWorld(z)) < power + 0.3f) mined++;
                }
            }
        }
        game.addPlayerStat(core.netKillerId, 13, mined);
    }
    @Override public Game.Weapon[] getWeaponChoices(int playerId) {
        return new Game.Weapon[] { Game.Weapon.ROCKET, Game.Weapon.SHOTGUN, Game.Weapon.STONE, Game.Weapon.FORCE, Game.Weapon.GRAPPLE };
    }
    /**
     * Resets to the pre-game wait: round 0 in the ended phase, with round 1 starting 1.2 seconds
     * after the first arena is placed.
     */
    @Override public void onStart() {
        Game core = game.game;
        roundNumber = 0;
        phase = PHASE_ENDED;
        phaseTime = 0.0f;
        crumbleTimers.clear();
        blockPositions.clear();
        blocksBuilt = false;
        startDelay = 1.2f;
        int players = Math.max(1, game.getPlayerCount());
        // base area of a 14-block radius disc plus extra area per player beyond two
        float area = 615.75214f + Math.max(0, players - 2) * RADIUS_PER_PLAYER;
        // Example: 4 players give area 615.75 + 214 = 829.75 and radius √(829.75/π) ≈ 16.25; the
        // radius hits the 24 cap from 14 players on.
        radius = Math.clamp((float) Math.sqrt(area / Math.PI), MIN_RADIUS, MAX_RADIUS);
        int startLayers = players >= LARGE_MAP_PLAYERS ? BASE_LAYERS + 1 : BASE_LAYERS;
        buildArena(core.world, startLayers);
        core.world.blockGuard = game::isEditable;
    }
    /**
     * Sets topY well above the highest terrain under the arena and drops lower layers that would
     * come within 5 units of that terrain.
     */
    private void buildArena(World world, int startLayers) {
        center.set(world.centerX, 0.0f, world.centerZ);
        float top = world.groundY;
        // Samples terrain every 2 units inside radius + 2; heights at or below -100 are ignored.
        for (float dx = -radius - 2.0f; dx <= radius + 2.0f; dx += 2.0f) {
            for (float dz = -radius - 2.0f; dz <= radius + 2.0f; dz += 2.0f) {
                if (dx * dx + dz * dz > (radius + 2.0f) * (radius + 2.0f)) continue;
                float h = world.heightAt(world.centerX + dx, world.centerZ + dz);
                if (h > -100.0f) top = Math.max(top, h);
            }
        }
        // Example: terrain top 40, groundY 40, sizeY 128 give topY = max(62, 66) = 66; the lowest
        // of 3 layers is at 54, above 45, so all are kept.
        topY = Math.min(Math.max(top + 22.0f, world.groundY + 26.0f), world.sizeY - 8.0f);
        layers = startLayers;
        while (layers > 1 && topY - (layers - 1) * LAYER_HEIGHT < top + 5.0f) layers--;
        center.y = topY;
    }
    @Override public void onTick(float dt, boolean host) {
        Game core = game.game;
        phaseTime += dt;
        // Takes one screenshot per round while spectating.
        if (game.isSpectating() && lastSpectateRound != roundNumber) {
            lastSpectateRound = roundNumber;
            game.captureScreenshot("spectate", 1.5f);
            MpTestBot.log("spleef spectating round=" + roundNumber);
        }
        // Runs on every peer before the host check, so clients mark and animate crumbling blocks
        // too; only the host removes them.
        updateBlocks(dt, host);
        // Clients stop here: round flow reaches them through onSpawn and onCancel.
        if (!host) { checkElimination(); return; }
        if (roundNumber == 0) {
            if (!blocksBuilt) placeBlocks();
            if ((startDelay -= dt) <= 0.0f) startRound(1);
            return;
        }
        if (phase == PHASE_ENDED) {
            // Rebuilds once after 2.8 seconds of the 4-second break, so blocks exist before the
            // round starts.
            if (!blocksBuilt && phaseTime > ROUND_TIME - 1.2f) placeBlocks();
            if (phaseTime >= ROUND_TIME) startRound(roundNumber + 1);
            return;
        }
        checkElimination();
        // The void level uses the same 5-unit margin below the floor as elimination.
        core.world.voidSettings.setLevel(getFloorY() - 5.0f);
        // Example: at phaseTime 90 the collapse fraction is 15/30 = 0.5, so only blocks within
        // half the radius stay safe.
        if (phaseTime > COLLAPSE_TIME) crumbleBlocks(Math.min(1.0f, (phaseTime - COLLAPSE_TIME) / COLLAPSE_SPAN));
        // counts[0] is the number alive above the threshold, counts[1] the last such id, and
        // total[0] counts all markers.
        int[] counts = { 0, -1 }, total = { 0 };
        game.visitPlayerMarkers((id, pos, alive) -> {
            total[0]++;
            if (alive && pos.y > getFloorY() - 5.0f) { counts[0]++; counts[1] = id; }
        });
        // After a 3-second grace the round ends when nobody remains, or when at least two markers
        // exist and at most one remains; a solo player's round ends only when they fall.
        if (phaseTime > 3.0f && (counts[0] == 0 || (total[0] >= 2 && counts[0] <= 1))) {
            endRound(counts[0] == 1 ? counts[1] : -1);
        }
    }
    private void startRound(int number) {
        roundNumber = number;
        phase = PHASE_PLAYING;
        phaseTime = 0.0f;
        // Clearing blocksBuilt lets the next break rebuild, and clearing the timers keeps the
        // previous round's marks from carrying over.
        blocksBuilt = false;
        crumbleTimers.clear();
        game.broadcastAction(1, number, 0, center);
        MpTestBot.log("spleef round " + number + " top=" + topY + " layers=" + layers + " blocks=" + blockPositions.size());
    }
    private void endRound(int winner) {
        phase = PHASE_ENDED;
        phaseTime = 0.0f;
        if (winner >= 0) { game.addScore(winner, 1); game.addPlayerStat(winner, 14, 1); }
        // onSpawn reads 255 as "no winner".
        game.broadcastAction(2, winner < 0 ? 255 : winner, roundNumber, null);
        MpTestBot.log("spleef round " + roundNumber + " won by " + (winner < 0 ? "nobody" : game.game.getPlayerName(winner)));
        // A third round win ends the match.
        if (winner >= 0 && game.scoreOf(winner) >= GOAL_WINS) game.setWinner(4, -1, winner);
    }
    @Override public void onReset() {
        // Picks the highest score, and a tie at the top gives -1. Example: scores 2, 2, 3 give the
        // 3's player, since a higher score clears the tie; 3, 2, 3 give -1.
        int best = -1;
        int bestScore = -1;
        boolean tie = false;
        for (Map.Entry<?, ?> e : game.scores.entrySet()) {
            int score = (Integer) e.getValue();
            if (score > bestScore) {
                bestScore = score;
                best = (Integer) e.getKey();
                tie = false;
                continue;
            }
            if (score == bestScore) tie = true;
        }
        game.winner = tie ? -1 : best;
    }
    /**
     * Kind 1 announces a round start and kind 2 a round end; other kinds are ignored.
     */
    @Override public void onSpawn(int kind, int value, int extra, Vector3f origin) {
        Game core = game.game;
        if (kind == 1) {
            roundNumber = value;
            phase = PHASE_PLAYING;
            phaseTime = 0.0f;
            crumbleTimers.clear();
            game.updateSpectatorCamera();
            // Clears the void level at round start; the host sets it again on every playing tick.
            core.world.voidSettings.clear();
            core.hud.banner.show(Localization.translate("mode.round_n", value), Localization.translate("mode.spleef.round_sub"), 2.6f, 0);
            core.sound.play(Effects.SoundEvent.WAVE_START, 0.7f);
            game.captureScreenshot("round", 3.2f);
        } else if (kind == 2) {
            phase = PHASE_ENDED;
            phaseTime = 0.0f;
            boolean me = value == core.getLocalPlayerId();
            String title = value == 255 ? Localization.translate("mode.spleef.nobody") : me ? Localization.translate("mode.spleef.you_won") : Localization.translate("mode.spleef.won", core.getPlayerName(value));
            // Banner style 0 is used when nobody won or the local player won, and style 2
            // otherwise.
            core.hud.banner.show(title, Localization.translate("mode.round_over", extra), 3.0f, value == 255 || me ? 0 : 2);
            core.sound.play(me ? Effects.SoundEvent.WAVE_CLEAR : Effects.SoundEvent.ACCOLADE, 0.7f);
            game.captureScreenshot("roundend", 0.7f);
        }
    }
    /**
     * Draws each crumbling block brightening and shifting toward pale gold over its one-second
     * timer, with cracks, then a ring of rising sparks around the top rim.
     */
    @Override public void onWin() {
        Game core = game.game;
        for (Map.Entry<Long, Float> e : crumbleTimers.entrySet()) {
            long encoded = e.getKey();
            int bx = (int) (encoded >> 32), by = (int) ((encoded >> 16) & 0xffff), bz = (short) (encoded & 0xffff);
            float braceTimer = e.getValue();
            float t = Math.min(1.0f, braceTimer / 1.0f);
            float x = World.toWorld(bx), y = World.toWorld(by), z = World.toWorld(bz);
            // The wobble starts at 60% of the timer and grows to 0.02 units at the end.
            float wobble = t > 0.6f ? (float) Math.sin(core.gameTime * 60.0f + bx * 7 + bz * 3) * 0.02f * (t - 0.6f) / 0.4f : 0.0f;
            int spark = Canvas.lerpColor(BLUE_TINT, 0xFFF6D8, t);
            core.blockRenderer.addBox(x + wobble, y, z - wobble, 0.53f, 0.53f, 0.53f, 0.0f,
                Game.red(spark), Game.green(spark), Game.blue(spark), 0.35f + 2.2f * t * t);
            // Multiplies the packed position by a fixed constant and keeps bits 40–47, giving each
            // block a stable 0–1 value so its crack angle does not change between frames.
            float debrisSeed = ((encoded * -7046029254386353131L) >>> 40 & 255) / 255.0f;
            float debrisYaw = debrisSeed * 3.14f;
            float debrisWidth = 0.2f + 0.33f * t;
            core.blockRenderer.addBox(x, y + 0.27f, z, debrisWidth, 0.012f, 0.03f, debrisYaw, 0.12f, 0.2f, 0.32f, 0.0f);
            // A second crossing crack appears after 35% of the timer.
            if (t > 0.35f) {
                core.blockRenderer.addBox(x, y + 0.27f, z, debrisWidth * 0.8f, 0.012f, 0.03f, debrisYaw + 1.9f, 0.12f, 0.2f, 0.32f, 0.0f);
            }
        }
        // Shows 18 sparks circling the rim during play or the pre-game wait; lift cycles from 0 to
        // 3 every 5 seconds while fading out.
        if (phase == PHASE_PLAYING || roundNumber == 0) {
            for (int i = 0; i < 18; i++) {
                double a = i * Math.PI * 2.0 / 18 + core.gameTime * 0.15f;
                float lift = (core.gameTime * 0.6f + i * 0.37f) % 3.0f;
                SparkField.queueTintedPoint(center.x + (float) Math.cos(a) * (radius + 0.6f), topY + lift,
                    center.z + (float) Math.sin(a) * (radius + 0.6f), 0.09f, i % 3 == 0 ? 0xFFE08A : 0x9FE6FF,
                    1.6f * (1 - lift / 3.0f));
            }
        }
    }
    private void checkElimination() {
        Game core = game.game;
        // Only the local player is checked, after a 1.5-second grace, and only while alive in the
        // playing state.
        if (phase != PHASE_PLAYING || phaseTime < 1.5f || core.state != Game.GameState.PLAYING
            || !core.player.isAlive() || core.player.health <= 0.0f) return;
        if (core.player.position.y > getFloorY() - 5.0f) return;
        MpTestBot.log("spleef out round=" + roundNumber + " t=" + Math.round(phaseTime * 10) / 10.0f);
        // No killer is credited; damage cause 114 applies only to this hit and is reset
        // afterwards.
        core.netKillerId = -1;
        core.damageCause = 114;
        // Clearing invulnerability and dealing health + 1000 makes the hit lethal.
        core.player.invulnerableTime = 0.0f;
        core.combat.takeDamage(core.player.health + 1000.0f);
        core.damageCause = -1;
    }
    /**
     * Clears the previous arena, draws a fresh seed, and fills each layer as a noise-edged disc
     * with holes.
     */
    private void placeBlocks() {
        Game core = game.game;
        World world = core.world;
        blocksBuilt = true;
        for (long encoded : blockPositions) {
            int bx = (int) (encoded >> 32), by = (int) ((encoded >> 16) & 0xffff), bz = (short) (encoded & 0xffff);
            int block = world.getBlock(bx, by, bz);
            // Only cells still holding kind 10 or 23 are cleared, so cells changed since placement
            // are left alone.
            if (block == 10 || block == 23) world.updateBlock(bx, by, bz, (byte) 0);
        }
        blockPositions.clear();
        seed = core.random.nextLong();
        PerlinNoise noise = new PerlinNoise(seed), detail = new PerlinNoise(seed ^ 0x5bd1e995L);
        int tx = World.toBlock(center.x), tz = World.toBlock(center.z);
        for (int layer = 0; layer < layers; layer++) {
            // Each layer is 1.2 narrower than the one above. Example: radius 16 gives layer 2 a
            // radius of 13.6 and a scan of ceil(27.2) + 2 = 30 cells on each side.
            float r = radius - layer * 1.2f;
            // Blocks sit one cell below the layer's standing height.
            int y = World.toBlock(topY - layer * LAYER_HEIGHT) - 1;
            int extent = (int) Math.ceil(r * 2.0f) + 2;
            double phase = layer * 1.7;
            for (int bx = tx - extent; bx <= tx + extent; bx++) {
                for (int bz = tz - extent; bz <= tz + extent; bz++) {
                    float dx = World.toWorld(bx) - center.x, dz = World.toWorld(bz) - center.z;
                    float d = (float) Math.hypot(dx, dz);
                    double a = Math.atan2(dz, dx);
                    // The edge wobbles by up to 7% with angle; cells beyond it are skipped.
                    if (d > r * (1.0f + 0.07f * (float) noise.noise2D(Math.cos(a) * 2.0 + layer * 5, Math.sin(a) * 2.0))) continue;
                    double n = noise.noise3D(dx * 0.16, dz * 0.16, layer * 3.1);
                    // Holes open where noise exceeds 0.28, except within 3.5 of the centre and
                    // within 1.2 of the edge, so the middle and the outer ring stay solid.
                    if (d > 3.5f && d < r * (1.0f + 0.07f * (float) noise.noise2D(Math.cos(a) * 2.0 + layer * 5, Math.sin(a) * 2.0)) - 1.2f && n > 0.28) continue;
                    boolean rim = d > r * (1.0f + 0.07f * (float) noise.noise2D(Math.cos(a) * 2.0 + layer * 5, Math.sin(a) * 2.0)) - 0.8f;
                    // Rim cells (the outer 0.8) and hot cells (thin radial streaks where the sine
                    // nears ±1, plus spots of the detail noise) become kind 23, the rest kind 10.
                    boolean hot = Math.abs(Math.sin(a * 5.0 + phase + d * 0.45)) > 0.97 || detail.noise3D(dx * 0.3, dz * 0.3, layer) > 0.55;
                    int kind = rim || hot ? 23 : 10;
                    // Only empty, in-bounds cells are filled and recorded, so existing blocks are
                    // never overwritten.
                    if (world.inBounds(bx, y, bz) && world.getBlock(bx, y, bz) == 0) {
                        world.setBlock(bx, y, bz, (byte) kind);
                        blockPositions.add(packBlockPos(bx, y, bz));
                    }
                }
            }
        }
    }
    /**
     * Marks up to 60 new blocks per call, in placement order, lying outside the safe radius;
     * removed or already timed blocks are skipped. A fraction of 0 keeps the whole radius safe,
     * and 1 leaves nothing safe.
     */
    private void crumbleBlocks(float plague) {
        World world = game.game.world;
        float safe = radius * (1.0f - plague);
        int count = 0;
        for (long encoded : blockPositions) {
            if (count >= 60) break;
            int bx = (int) (encoded >> 32), by = (int) ((encoded >> 16) & 0xffff), bz = (short) (encoded & 0xffff);
            if ((float) Math.hypot(World.toWorld(bx) - center.x, World.toWorld(bz) - center.z) < safe) continue;
            if (world.getBlock(bx, by, bz) == 0 || crumbleTimers.containsKey(encoded)) continue;
            crumbleTimers.put(encoded, 0.0f);
            count++;
        }
    }
    private void updateBlocks(float dt, boolean host) {
        Game core = game.game;
        World world = core.world;
        // Blocks start to be marked 0.8 seconds into a round.
        if (phase == PHASE_PLAYING && phaseTime > 0.8f) {
            if (core.player.onGround && core.state == Game.GameState.PLAYING && core.player.health > 0.0f) {
                markBlocksUnderPlayer(core.player.position);
            }
            if (core.session != null) {
                for (RemotePlayer rp : core.session.players.values()) {
                    // Remote players are counted only when alive and carrying flag 1.
                    if (rp.alive && rp.isAlive() && rp.hasFlag(1)) markBlocksUnderPlayer(rp.position);
                }
            }
        }
        sfxCooldown -= dt;
        int bursts = 0;
        for (Iterator<Map.Entry<Long, Float>> it = crumbleTimers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Float> e = it.next();
            long encoded = e.getKey();
            int bx = (int) (encoded >> 32);
            int by = (int) ((encoded >> 16) & 0xffff);
            int bz = (short) (encoded & 0xffff);
            // Once the block is gone, its timer is dropped with a burst of particles, limited to 6
            // bursts per tick.
            if (world.getBlock(bx, by, bz) != 10 && world.getBlock(bx, by, bz) != 23) {
                boolean gold = goldBlocks.remove(encoded);
                if (bursts++ < 6) {
                    // The kind comes from goldBlocks, because the world now reports the block as
                    // removed.
                    int old = gold ? 23 : world.getBlock(bx, by, bz);
                    core.particles.burst(World.toWorld(bx), World.toWorld(by), World.toWorld(bz), 5, 3.0f,
                        0.5f, 0.1f, old == 23 ? 0xFFE08A : 0x9FE6FF, 1.0f, -8.0f);
                }
                it.remove();
                continue;
            }
            float timer = e.getValue() + dt;
            e.setValue(timer);
            if (world.getBlock(bx, by, bz) == 23) goldBlocks.add(encoded); else goldBlocks.remove(encoded);
            // Only the host removes the block; other peers keep the timer until the world shows
            // the block gone.
            if (host && timer >= 1.0f) {
                world.updateBlock(bx, by, bz, (byte) 0);
                if (sfxCooldown <= 0.0f) {
                    // The shatter sound plays at most every 0.12 seconds, pitched 1.1 to 1.34 by
                    // (bx + bz) & 3.
                    sfxCooldown = 0.12f;
                    core.playSound(Effects.SoundEvent.ICE_SHATTER, new Vector3f(World.toWorld(bx), World.toWorld(by), World.toWorld(bz)), 0.45f, 1.1f + ((bx + bz) & 3) * 0.08f);
                }
            }
        }
    }
    /**
     * Tests the four corners ±0.28 around the player's x and z in the cell containing y − 0.1;
     * putIfAbsent keeps an existing timer running.
     */
    private void markBlocksUnderPlayer(Vector3f eye) {
        World world = game.game.world;
        if (eye.y < getFloorY() - 1.5f || eye.y > topY + 2.0f) return;
        int bottom = World.toBlock(eye.y - 0.1f);
        for (int i = 0; i < 4; i++) {
            int bx = World.toBlock(eye.x + (i % 2 == 0 ? -0.28f : 0.28f));
            int bz = World.toBlock(eye.z + (i < 2 ? -0.28f : 0.28f));
            int block = world.getBlock(bx, bottom, bz);
            if (block == 10 || block == 23) crumbleTimers.putIfAbsent(packBlockPos(bx, bottom, bz), 0.0f);
        }
    }
    @Override public boolean canInteract(Canvas c, float ui, float x, float y) {
        Game core = game.game;
        int[] alive = { 0 };
        game.visitPlayerMarkers((id, pos, currentlyAlive) -> {
            // Counts visible markers above the elimination threshold, whatever their alive flag.
            if (game.isMarkerVisible(id) && pos.y > getFloorY() - 5.0f) alive[0]++;
        });
        ModeController.drawShadowedText(c, phase == PHASE_PLAYING ? Localization.translate("mode.spleef.left", alive[0]) : Localization.translate("mode.round_break"), x, y + 4.0f * ui, 16.0f * ui, 0x9FE6FF, 1.0f, 0.08f);
        ModeController.drawShadowedText(c, Localization.translate("mode.round_n", Math.max(1, roundNumber)) + "   " + Localization.translate("mode.spleef.wins", game.scoreOf(core.getLocalPlayerId()), GOAL_WINS), x, y + 28.0f * ui, 13.0f * ui, 0xD8C8A8, 0.9f, 0.20f);
        if (phase == PHASE_PLAYING && phaseTime > COLLAPSE_TIME) {
            String warning = Localization.translate("mode.spleef.collapse");
            // The warning's alpha pulses between 0.7 and 1.0.
            ModeController.drawCenteredShadowedText(c, warning, core.width / 2.0f, 14.0f * ui, 16.0f * ui, GOLD_TINT, 0.7f + 0.3f * (float) Math.abs(Math.sin(core.gameTime * 5.0f)), 0.12f);
        }
        return true;
    }
    /**
     * The write order must match onCancel; roundNumber, phase and layers go out as single bytes
     * and are read back unsigned.
     */
    @Override public void onInput(PacketCodec.PacketWriter out) {
        out.writeByte(roundNumber);
        out.writeByte(phase);
        out.writeFloat(phaseTime);
        out.writeFloat(topY);
        out.writeByte(layers);
        out.writeVector3f(center);
        out.writeFloat(radius);
    }
    @Override public void onCancel(PacketCodec.PacketReader in) {
        roundNumber = in.readUnsignedByte();
        int newPhase = in.readUnsignedByte();
        float newPhaseTime = in.readFloat();
        topY = in.readFloat();
        layers = in.readUnsignedByte();
        in.readVector3fInto(center);
        radius = in.readFloat();
        // The local phaseTime, which onTick advances, is replaced only on a phase change or a
        // drift above 0.5 seconds, so small network delays do not make the clock jump.
        if (newPhase != phase || Math.abs(newPhaseTime - phaseTime) > 0.5f) phaseTime = newPhaseTime;
        phase = newPhase;
    }
    // x in the high 32 bits, y in bits 16-31, z in the low 16 bits
    private static long packBlockPos(int x, int y, int z) {
        // The unpacking code reads y unsigned (0–65535) and sign-extends z through short, so z
        // round-trips from -32768 to 32767 and y must lie in 0–65535.
        return ((long) x << 32) | ((long) y << 16) | (z & 0xffff);
    }
}
