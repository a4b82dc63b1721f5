/*
 * Ties together the wave subsystems a Game owns. planWave seeds and builds each wave and records
 * its archetype, mutation and hp scale, which applyModifiers, speedBonus and swarmingFactor then
 * read for each enemy. Enemies queued with track join game.enemies on the next update or on flush.
 * update, lateUpdate, stop and pause forward per-frame work to the generator, affix manager, foe
 * AI, last-stand and summary objects. The hosting side broadcasts wave state as packet 88 from
 * sendState, and readPacket writes the same fields back on the receiving side.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.joml.Vector3f;

/** Coordinates the per-wave systems: wave generation, enemy modifiers, per-frame updates, rendering and network sync. */
final class WaveDirector {

    /**
     * Sub-ids written as the first byte of each packet; readPacket switches on them and routes
     * both stand ids to the last-stand object.
     */
    static final int PACKET_ID = 88;
    static final int SUB_STATE = 0;
    static final int SUB_STAND_A = 1;
    static final int SUB_STAND_B = 2;

    final Game game;
    final WaveGenerator hordes;
    final AffixManager frenzy;
    final FoeAi swarm;
    final LastStand flyers;
    final WaveSummary summary;

    WaveGenerator.Archetype archetype = WaveGenerator.Archetype.HORDE;
    WaveGenerator.Mutation mutation = WaveGenerator.Mutation.NONE;
    int waveIndex = -1;

    /**
     * Long.MIN_VALUE marks that no seed has been applied yet, so the first planWave reseeds for
     * any other seed value.
     */
    private long lastSeen = Long.MIN_VALUE;
    private final List<Enemy> pending = new ArrayList<>();
    private float hpScale = 1.0f;
    private float spawnTimer, summaryTimer;
    private int lastStamp = -1;

    WaveDirector(Game player) {
        this.game = player;
        this.hordes = new WaveGenerator(player);
        this.frenzy = new AffixManager(player);
        this.swarm = new FoeAi(player);
        this.flyers = new LastStand(player);
        this.summary = new WaveSummary();
    }

    /**
     * Leaves hpScale, the timers and lastStamp as they are; the next planWave overwrites hpScale.
     */
    void reset() {
        frenzy.clear();
        swarm.reset();
        flyers.reset();
        summary.reset();
        pending.clear();
        archetype = WaveGenerator.Archetype.HORDE;
        mutation = WaveGenerator.Mutation.NONE;
        waveIndex = -1;
        lastSeen = Long.MIN_VALUE;
    }

    boolean isActive() {
        return waveMode() && !game.suspended;
    }

    /** Co-op rounds and solo play run waves (no session is solo); a versus round runs none. */
    private boolean waveMode() {
        return game.session == null || game.session.isWaveMode();
    }

    WaveGenerator.Wave planWave(int round, boolean bossRound, int fallbackBase, float fallbackInc, boolean won) {
        // Uses the session seed only in wave mode, otherwise the world seed. Because it reseeds
        // only when the seed changes, the generator's sequence carries on across rounds that share
        // a seed.
        long block = game.session != null && game.session.isWaveMode() ? game.session.seed : game.world.seed;
        if (block != lastSeen) {
            hordes.reseed(block);
            lastSeen = block;
        }
        WaveGenerator.Wave wave;
        if (!waveMode()) {
            // Versus rounds build a plain wave from planGroups, adding a zeroed flag array and a
            // null pod per group so the three lists stay the same length.
            wave = new WaveGenerator.Wave();
            for (List<Enemy.Type> group : WaveGenerator.planGroups(game, fallbackBase, fallbackInc)) {
                wave.groups.add(group); wave.groupFlags.add(new int[group.size()]); wave.groupPods.add(null);
            }
        } else {
            wave = hordes.buildWave(round, bossRound, fallbackBase, fallbackInc, won);
        }
        archetype = wave.archetype;
        mutation = wave.mutation;
        waveIndex = round;
        hpScale = wave.hpScale;
        // Starts the stand and the summary for this round, then broadcasts the new archetype and
        // mutation.
        flyers.start(round, wave);
        summary.beginWave(round);
        sendState();
        return wave;
    }

    /** Subtitle for the given round, or null */
    String subtitle(int round) {
        // Runs even when the method goes on to return null.
        summary.showWave(round);
        // Null for a round other than the planned one, or when waves are inactive. HORDE and BOSS
        // have no subtitle.
        if (waveIndex != round || !isActive()) return null;
        return switch (archetype) {
            case HORDE, BOSS -> null;
            default -> Localization.rawText(archetype.key() + ".sub");
        };
    }

    void onRound(int round) {
        flyers.hold(round);
    }

    void applyModifiers(Enemy enemy, int poolMask, boolean won) {
        if (!waveMode()) return;
        // The chained assignment scales maxHealth and resets health to it, discarding any damage
        // taken before.
        if (hpScale != 1.0f) enemy.health = enemy.maxHealth *= hpScale;
        // Boss flag: triple health
        if ((poolMask & 0x200000) != 0) {
            enemy.boss = true;
            // Stacks on the hpScale result: a BRUTE at hpScale 1.2 becomes 204, then 612 as a
            // boss.
            enemy.health = enemy.maxHealth *= 3.0f;
            enemy.lean = 0.0f;
        }
        // The low nine bits pass on as the affix mask. Bit 0x400000 chooses applyAffixes;
        // otherwise elite affixes apply when any of those nine bits or 0x100000 is set, with
        // 0x100000 also passed as a flag.
        int heavyT3Mask = poolMask & 0x1ff;
        if ((poolMask & 0x400000) != 0) {
            frenzy.applyAffixes(enemy, heavyT3Mask);
        } else if (heavyT3Mask != 0 || (poolMask & 0x100000) != 0) {
            frenzy.applyEliteAffixes(enemy, heavyT3Mask, (poolMask & 0x100000) != 0);
        }
        if (mutation == WaveGenerator.Mutation.GLASS) enemy.speed *= 1.5f;
    }

    int rollSeed(Enemy enemy) {
        // The Random is seeded from the session or world seed times 131 plus the wave number, and
        // only the enemy's type varies the call. Enemies of one type in the same wave and seed
        // therefore get the same result.
        return AffixManager.pickAffixes(new Random((game.session != null ? game.session.seed : game.world.seed) * 131L + game.wave), 25, 1, enemy.type, true);
    }

    float swarmingFactor() {
        return mutation == WaveGenerator.Mutation.SWARMING && isActive() ? 1.25f : 1.0f;
    }

    void track(Enemy enemy) {
        pending.add(enemy);
    }

    // The tracked enemies join game.enemies now, not at the next update
    void flush() {
        game.enemies.addAll(pending);
        pending.clear();
    }

    float speedBonus(Enemy enemy) {
        float mult = AffixManager.sizeMultiplier(enemy);
        // The multipliers compound. A ground enemy near a banner in an active SWIFT wave gets the
        // size multiplier × 1.2 × 1.3, that is × 1.56.
        if (enemy.type.ground && swarm.isNearBanner(enemy)) mult *= 1.2f;
        if (mutation == WaveGenerator.Mutation.SWIFT && isActive()) mult *= 1.3f;
        return mult;
    }

    float chargeBonus(Enemy enemy) {
        return swarm.isNearBanner(enemy) ? 1.3f : 1.0f;
    }

    /**
     * Applies the type multiplier, then the affix reduction, then a 25% cut near a banner. A hit
     * of 100 that the first two leave unchanged becomes 75.
     */
    float damageFor(Enemy enemy, float damage, boolean skylineEdge) {
        damage = FoeAi.damageMultiplier(enemy, damage);
        damage = frenzy.reduceDamage(enemy, damage, skylineEdge);
        if (swarm.isNearBanner(enemy)) damage *= 0.75f;
        return damage;
    }

    void release(Enemy enemy) {
        frenzy.onKilled(enemy);
        swarm.rememberSpot(enemy);
        flyers.rewardCapture(enemy);
    }

    boolean tint(Enemy enemy, float[] rgba) {
        // Changes rgba in place only for frozen enemies and reports whether it did. Alpha is
        // raised to at least 0.08.
        if (!enemy.frozen) return false;
        rgba[0] *= 0.72f;
        rgba[1] *= 0.95f;
        rgba[2] *= 0.9f;
        rgba[3] = Math.max(rgba[3], 0.08f);
        return true;
    }

    int frameOf(Enemy enemy) {
        return AffixManager.colorOf(enemy);
    }

    float frenzyScale() {
        return frenzy.slowFactor();
    }

    void update(float dt) {
        // Pending enemies are added before the pause check, so they join even on a paused frame.
        if (!pending.isEmpty()) {
            game.enemies.addAll(pending);
            pending.clear();
        }
        if (game.isPaused()) return;
        frenzy.updateAffixes(dt);
        swarm.tickRemembered(dt);
        // Affix and remembered-spot timers advance even when waves are inactive; the stand, FRENZY
        // and the broadcast below need an active wave.
        if (!isActive()) return;
        flyers.tick(dt);
        if (mutation == WaveGenerator.Mutation.FRENZY) {
            for (Enemy foe : game.enemies) {
                // Bit 8 marks an enemy already boosted. The 1.3× speed therefore applies only on
                // the first update that finds the enemy below half health.
                if (!foe.dead && (foe.statusBits & 8) == 0 && foe.health < foe.maxHealth * 0.5f) {
                    foe.statusBits |= 8;
                    foe.speed *= 1.3f;
                }
            }
        }
        // Periodic state broadcast
        if (game.isHost() && (spawnTimer -= dt) <= 0f) {
            // On the host, spawnTimer counts down the broadcast interval of 3.
            spawnTimer = 3f;
            sendState();
        }
    }

    void lateUpdate(float dt) {
        frenzy.updateEffects(dt);
        swarm.spawnAmbientParticles(dt);
        flyers.animate(dt);
        summary.tick(dt);
    }

    void stop() {
        frenzy.renderAuras();
        swarm.tickBehaviorEffects();
        flyers.renderBeams();
    }

    void pause() {
        frenzy.renderEffects();
        flyers.renderGlow();
    }

    void renderWorld(Canvas canvas, float sx, float sy, float rot) {
        // Also skipped before the first wave.
        if (!isActive() || game.wave < 1) return;
        summary.render(canvas, sx, sy, rot, archetype, mutation);
    }

    void renderHud(Canvas canvas, float scaleX, float scaleY) {
        if (!isActive()) return;
        frenzy.drawAffixLabels(canvas, scaleX, scaleY, game.height / 2f - 175f * scaleX);
        flyers.drawHud(canvas, scaleX, scaleY);
    }

    /** Builds the summary line; null while the round number is below 2 */
    String summaryText() {
        // Guarded by frameCount, so repeated calls in one frame subtract frameDelta only once. The
        // host then rebroadcasts at most once per second of summed frameDelta while the text is
        // requested.
        if (game.isHost() && lastStamp != game.frameCount) {
            lastStamp = game.frameCount;
            if ((summaryTimer -= game.frameDelta) <= 0f) {
                summaryTimer = 1f;
                sendState();
            }
        }
        if (game.wave < 2) return null;
        // Holds the number of set bits in archetypeMask, not the mask itself.
        int modsMask = Integer.bitCount(hordes.archetypeMask);
        return Localization.translate("end.summary",
                WaveSummary.label(WaveSummary.rankFor(game.wave)), frenzy.kills, modsMask,
                swarm.raisedCount);
    }

    private void sendState() {
        // Only the hosting side writes. kills and raisedCount are capped at 32767 so they fit in a
        // short.
        if (!game.isHosting()) return;
        PacketCodec.PacketWriter pw = new PacketCodec.PacketWriter(PACKET_ID)
                .writeByte(SUB_STATE).writeShort(waveIndex)
                .writeByte(archetype.ordinal())
                .writeByte(mutation.ordinal())
                .writeShort(Math.min(32767, frenzy.kills))
                .writeShort(hordes.archetypeMask)
                .writeShort(Math.min(32767, swarm.raisedCount));
        game.network.send(pw);
        flyers.sendState();
    }

    void readPacket(PacketCodec.PacketReader reader) {
        int subId = reader.readByte();
        switch (subId) {
            case SUB_STATE -> {
                waveIndex = reader.readShort();
                // Indexes past the last constant are clamped to the last one.
                archetype = WaveGenerator.Archetype.values()[Math.min(reader.readByte(), WaveGenerator.Archetype.values().length - 1)];
                mutation = WaveGenerator.Mutation.values()[Math.min(reader.readByte(), WaveGenerator.Mutation.values().length - 1)];
                // A packet that ends after the mutation byte leaves the three counters unchanged.
                if (reader.hasMore()) {
                    frenzy.kills = reader.readShort();
                    // Masked to 16 bits, matching the short the sender writes.
                    hordes.archetypeMask = reader.readShort() & 0xFFFF;
                    swarm.raisedCount = reader.readShort();
                }
            }
            // Any other sub-id is ignored, and the rest of its payload is left unread.
            case SUB_STAND_A, SUB_STAND_B -> flyers.readState(subId, reader);
        }
    }

    void playSound(Effects.SoundEvent event, Vector3f pos, float pitchRand, float volume) {
        game.playSound(event, pos, pitchRand, volume);
    }
}
