/*
 * Keeps a multiplayer run in step between a host and its clients over the packet codec. Clients
 * only send requests as ACTION packets: their hero data on joining, raw input, toggles and
 * projectiles. The host decodes these in applyRemoteAction and applies them to the sender's hero
 * in the shared RunManager. The host answers with per-hero state, event codes, orb updates and a
 * full snapshot of run and enemy flags, which handlePacket on the client writes back into the same
 * RunManager and enemy list. Each send method checks game.isClient() or isServer() first, so on
 * the wrong side it does nothing or only clears queued data.
 */
package org.example.hud;

import java.util.HashSet;
import java.util.Set;

import org.example.portmap.PacketCodec.PacketReader;
import org.example.portmap.PacketCodec.PacketWriter;
import org.joml.Vector3f;

final class BattleSync {
    /**
     * Packet type ids; handlePacket switches on the four the host sends, and applyRemoteAction
     * accepts only ACTION.
     */
    static final int STATE_FULL = 90;
    static final int ACTION = 91;
    static final int UNIT_SYNC = 92;
    static final int EVENT_CODE = 93;
    static final int SNAPSHOT = 94;

    /**
     * Sub-kinds written as the first byte of an ACTION packet; applyRemoteAction switches on that
     * byte and ignores an unknown one.
     */
    private static final int ACTION_SPELL = 0;
    private static final int ACTION_ITEM = 1;
    private static final int ACTION_TOGGLE = 2;
    private static final int ACTION_PROJECTILE = 3;

    /** Player effect code carrying an applyPassive(itemId, tier) payload. */
    static final int EVENT_ITEM_USE = 40;
    /** Player effect code carrying a saga's progress for the player's own profile: saga index in the low byte, amount above. */
    static final int EVENT_SAGA = 41;

    /**
     * Shared run state that both the host and client paths read and write; game is taken from it
     * at construction.
     */
    final RunManager run;
    final Game game;

    BattleSync(RunManager run) {
        this.run = run;
        this.game = run.game;
    }

    /**
     * Host-side sends go out only while game.isOnline() is true.
     */
    private boolean isServer() { return game.isOnline(); }

    /**
     * Client-only: announces this player's hero to the host as an ACTION_SPELL packet. The hero
     * index is written twice, as a byte and as a trailing int; applyRemoteAction reads the byte as
     * the archetype and stores the int as heroType, and the level, rank and perk mask bytes arrive
     * as the values named power, speed and defense.
     */
    void sendPlayerState() {
        if (!game.isClient()) return;
        Profile profile = run.progression;
        int id = game.settings.hero; // the profile and the host's addHero go by the hero's index
        game.network.send(new PacketWriter(ACTION)
            .writeByte(ACTION_SPELL)
            .writeUtf(game.settings.playerName)
            .writeByte(id)
            .writeByte(profile.heroLevel(id))
            .writeByte(profile.heroRank(id))
            .writeByte(profile.perkMask(id))
            .writeBoolean(profile.isElite(id))
            .writeInt(id));
    }

    /**
     * A client forwards key, mouse and scroll unchanged to the host; the host applies them to its
     * own hero. Key 11 marks the hero ready, and key 12 continues after a victory with a nonzero
     * mouse value as the flag. Any other key goes through ForgeRules, and a refused action raises
     * effect code 15 locally before finishAction syncs the result.
     */
    void handleInput(int key, int mouse, int scroll) {
        if (!run.isActive()) return;
        if (game.isClient()) {
            game.network.send(new PacketWriter(ACTION)
                .writeByte(ACTION_ITEM).writeByte(key).writeInt(mouse).writeByte(scroll));
            return;
        }
        Building unit = run.heroById(game.localPlayerId());
        if (unit == null) return;
        if (key == 11) {
            unit.ready = true;
            return;
        }
        if (key == 12) {
            run.continueAfterVictory(mouse != 0);
            return;
        }
        boolean acted = ForgeRules.applyAction(run, unit, key, mouse, scroll);
        if (!acted) run.applyEffect(15, 0);
        finishAction(unit);
    }

    /** After a hero action: the local hero's loadout is reapplied, a remote hero is sent
     * its state; the full state follows when a network is present. */
    private void finishAction(Building unit) {
        if (unit.id == game.localPlayerId()) run.applyLoadout(false);
        else sendUnitState(unit);
        if (game.network != null) sendFullState();
    }

    void sendAction(int action) {
        if (game.isClient()) game.network.send(new PacketWriter(ACTION).writeByte(ACTION_TOGGLE).writeByte(action));
    }

    void sendProjectile(int kind, Vector3f origin, Vector3f dir, float charge) {
        if (game.isClient()) {
            game.network.send(new PacketWriter(ACTION).writeByte(ACTION_PROJECTILE)
                .writeByte(kind).writeVector3f(origin).writeVector3f(dir).writeFloat(charge));
        }
    }

    /**
     * Host: decodes one ACTION packet from a client and does nothing for any other type. Each
     * branch reads all of its fields first, then looks up the sender's hero by player.playerId.
     */
    void applyRemoteAction(RemotePlayer player, PacketReader reader) {
        if (reader.type != ACTION) return;
        switch (reader.readByte()) {
            case ACTION_ITEM -> {
                int key = reader.readByte(), mouse = reader.readInt(), scroll = reader.readByte();
                Building unit = run.heroById(player.playerId);
                // Ready and action requests are dropped when the sender has no hero or the run is
                // not active.
                if (unit == null || !run.isActive()) return;
                if (key == 11) {
                    unit.ready = true;
                    sendFullState();
                    return;
                }
                // A client's key 12 is dropped here; handleInput acts on it only for the host's
                // own input.
                if (key == 12) return;
                boolean acted = ForgeRules.applyAction(run, unit, key, mouse, scroll);
                // A refused action sends event code 15 to that client instead of applying the
                // effect on the host.
                if (!acted) sendEvent(unit, 15, 0);
                finishAction(unit);
            }
            case ACTION_TOGGLE -> {
                int action = reader.readByte();
                Building unit = run.heroById(player.playerId);
                if (unit == null) return;
                // Toggle 1 spends the hero's Svalinn shield; toggle 2 spends an extra life without
                // taking the count below zero; other values change nothing.
                if (action == 1) unit.svalinnUsed = true;
                if (action == 2 && unit.extraLives > 0) unit.extraLives--;
            }
            case ACTION_PROJECTILE -> {
                int kind = reader.readByte();
                Vector3f origin = reader.readVector3f();
                Vector3f dir = reader.readVector3f();
                float charge = reader.readFloat();
                if (!run.isActive()) return;
                // Rejects a non-finite origin x and a direction that is zero, near zero or NaN;
                // the negated comparison is true for NaN, so such a packet also returns here.
                if (!Float.isFinite(origin.x) || !(dir.lengthSquared() > 1e-6f)) return;
                // The direction is normalized and the charge clamped to 0..1, so a client value of
                // 2.5 plays at full charge 1.
                run.effects.playEffect(player.playerId, kind, origin, dir.normalize(),
                    Math.clamp(charge, 0f, 1f));
            }
            case ACTION_SPELL -> {
                String name = reader.readUtf();
                int archetype = reader.readByte();
                int power = reader.readUnsignedByte();
                int speed = reader.readUnsignedByte();
                int defense = reader.readUnsignedByte();
                boolean background = reader.readBoolean();
                int rank = reader.readInt();
                // The hero's heroType is then set from the trailing int, and if the hero now
                // exists the joining client gets its own state and everyone gets a snapshot.
                run.addHero(player.playerId, name, archetype, power, speed, defense, background);
                Building joined = run.heroById(player.playerId);
                if (joined != null) {
                    joined.heroType = rank;
                    sendUnitState(joined);
                    sendFullState();
                }
            }
        }
    }

    /**
     * Host: sends one remote hero its Building state as STATE_FULL; the host's own hero and a
     * player without an input channel are skipped.
     */
    void sendUnitState(Building unit) {
        if (!isServer() || unit.id == game.localPlayerId()) return;
        RemotePlayer target = game.network.find(unit.id);
        if (target == null || target.input == null) return;
        PacketWriter writer = new PacketWriter(STATE_FULL);
        unit.writeTo(writer);
        target.input.send(writer);
    }

    /**
     * Host: sends a code and value to the hero's player; the receiver's handlePacket turns codes
     * 40 and 41 into passive calls and passes any other code to run.applyEffect.
     */
    void sendEvent(Building unit, int code, int value) {
        if (!isServer()) return;
        RemotePlayer target = game.network.find(unit.id);
        if (target != null && target.input != null)
            target.input.send(new PacketWriter(EVENT_CODE).writeByte(code).writeInt(value));
    }

    /** Packs the item id into the low byte and the tier above it. */
    void sendItemEvent(Building unit, int itemId, int tier) {
        // Example: item 5 at tier 2 gives 5 | 512 = 517, and the receiver takes the tier back as
        // 517 >> 8 = 2; an itemId of 256 or more would spill into the tier bits.
        sendEvent(unit, EVENT_ITEM_USE, itemId | (tier << 8));
    }

    /**
     * Host: broadcasts the snapshot that handlePacket reads back field by field, so the write
     * order here and the read order there must match. Run fields come first, then one entry per
     * hero, then the enemy flags; the hero count is one byte, read back unsigned.
     */
    void sendFullState() {
        if (!isServer()) return;
        PacketWriter writer = new PacketWriter(SNAPSHOT)
            .writeByte(run.phase.ordinal())
            .writeByte(run.waveGoal)
            .writeBoolean(run.hardMode)
            .writeBoolean(run.endless)
            .writeByte(run.difficulty)
            .writeFloat(run.forgeTimer)
            .writeByte(run.stacks)
            .writeByte(run.bestWave);
        writer.writeByte(run.heroesById.size());
        for (Building unit : run.heroesById.values()) {
            // maxHealth is rounded to a short, and the shield is reported as available only while
            // the hero has Svalinn and has not spent it through toggle 1.
            writer.writeByte(unit.id).writeInt(unit.silver)
                .writeBoolean(unit.ready).writeBoolean(unit.down)
                .writeShort(Math.round(unit.stats.maxHealth))
                .writeByte(unit.level)
                .writeBoolean(unit.stats.svalinnShield && !unit.svalinnUsed).writeByte(unit.extraLives);
            // Items go as a byte count followed by one byte per id.
            int[] itemIds = unit.itemIds();
            writer.writeByte(itemIds.length);
            for (int id : itemIds) writer.writeByte(id);
        }
        // Stunned, marked or elite enemies, at most 400 of them.
        int flagged = 0;
        // The count is computed in a first pass so it can precede the entries; both loops use the
        // same condition and the same 400 limit, so count and entries agree.
        for (Enemy enemy : game.enemies)
            if (enemy.stunTimer > 0f || enemy.marked || enemy.elite) flagged++;
        writer.writeShort(Math.min(flagged, 400));
        int sent = 0;
        for (Enemy enemy : game.enemies)
            if (enemy.stunTimer > 0f || enemy.marked || enemy.elite) {
                // The test sees sent before the increment, so entries 0 through 399 are written
                // and the 401st match breaks.
                if (sent++ >= 400) break;
                // Flag bits are stunned 1, marked 2 and elite 4, so a stunned elite is sent as 5.
                writer.writeInt(enemy.serialId)
                    .writeByte((enemy.stunTimer > 0f ? 1 : 0) | (enemy.marked ? 2 : 0) | (enemy.elite ? 4 : 0));
            }
        game.network.broadcast(writer);
    }

    /** Sends the pending orb spawns and pickups in one packet. */
    void sendPendingUpdates(SilverOrbs updates) {
        // Off the host the queued spawns, pickups and drained flag are discarded, so they do not
        // pile up between calls.
        if (!isServer()) {
            updates.spawned.clear();
            updates.collected.clear();
            updates.drained = false;
            return;
        }
        // Nothing is sent when there is nothing pending.
        if (updates.spawned.isEmpty() && updates.collected.isEmpty() && !updates.drained) return;
        PacketWriter writer = new PacketWriter(UNIT_SYNC).writeShort(updates.spawned.size());
        for (SilverOrbs.Orb orb : updates.spawned)
            writer.writeInt(orb.orbId).writeVector3f(orb.pos).writeVector3f(orb.vel).writeByte(orb.count);
        writer.writeShort(updates.collected.size());
        for (int[] pickup : updates.collected)
            writer.writeInt(pickup[0]).writeByte(pickup[1]);
        writer.writeBoolean(updates.drained);
        // The drained flag is reset and both lists cleared once written, so each pending update is
        // broadcast once.
        updates.drained = false;
        game.network.broadcast(writer);
        updates.spawned.clear();
        updates.collected.clear();
    }

    /**
     * Same as sendFullState, with the same host-only check.
     */
    void refreshState() { sendFullState(); }

    /** A hero ability's effect in multiplayer: a client hands it to the host (which plays it for the caster); the host plays its own. */
    void broadcastEffect(int effect, Vector3f origin, Vector3f dir, float power) {
        // The host's own effect plays with dir and power unchanged, while one received from a
        // client is normalized and clamped in applyRemoteAction.
        if (game.isClient()) sendProjectile(effect, origin, dir, power);
        else run.effects.playEffect(game.localPlayerId(), effect, origin, dir, power);
    }

    /** Host: a remote hero's saga progress goes to its player, whose own profile keeps it. */
    void applyProgressRemote(Building hero, int index, int amount) {
        // Java binds & before |, so this is (index & 0xff) | (amount << 8): index 3 with amount 7
        // gives 3 | 1792 = 1795, and the receiver recovers 1795 & 0xff = 3 and 1795 >> 8 = 7.
        sendEvent(hero, EVENT_SAGA, index & 0xff | amount << 8);
    }

    /**
     * Client: applies a packet from the host to the local run; types not listed here are ignored.
     */
    void handlePacket(PacketReader reader) {
        switch (reader.type) {
            case SNAPSHOT -> {
                RunManager.RunPhase old = run.phase;
                int phase = reader.readUnsignedByte();
                run.waveGoal = reader.readUnsignedByte();
                run.hardMode = reader.readBoolean();
                run.endless = reader.readBoolean();
                run.difficulty = reader.readUnsignedByte();
                run.forgeTimer = reader.readFloat();
                run.stacks = reader.readUnsignedByte();
                run.bestWave = reader.readUnsignedByte();
                // remoteHeroes and savedStats are rebuilt from scratch on each snapshot, so a hero
                // missing from it disappears from both.
                run.remoteHeroes.clear();
                int count = reader.readUnsignedByte();
                run.savedStats.clear();
                for (int i = 0; i < count; i++) {
                    int id = reader.readUnsignedByte();
                    int silver = reader.readInt();
                    boolean ready = reader.readBoolean();
                    boolean downed = reader.readBoolean();
                    int hp = reader.readShort();
                    int stance = reader.readUnsignedByte();
                    boolean relic = reader.readBoolean();
                    int charge = reader.readUnsignedByte();
                    int items = reader.readUnsignedByte();
                    int[] inventory = new int[items];
                    for (int j = 0; j < items; j++) inventory[j] = reader.readByte();
                    // id, silver, ready, downed, hp, stance, relic, charge
                    run.remoteHeroes.add(new int[]{id, silver, ready ? 1 : 0, downed ? 1 : 0,
                        hp, stance, relic ? 1 : 0, charge});
                    // savedStats maps each hero id to the item ids received for it.
                    run.savedStats.put(id, inventory);
                }
                // The enemy flags are replaced, not OR-ed, with the received set.
                int flags = reader.readShort();
                Set<Integer> stunned = new HashSet<>();
                Set<Integer> marked = new HashSet<>();
                Set<Integer> elite = new HashSet<>();
                for (int i = 0; i < flags; i++) {
                    int serial = reader.readInt();
                    int bits = reader.readUnsignedByte();
                    if ((bits & 1) != 0) stunned.add(serial);
                    if ((bits & 2) != 0) marked.add(serial);
                    if ((bits & 4) != 0) elite.add(serial);
                }
                for (Enemy enemy : game.enemies) {
                    // No real stun timer is sent; a stunned enemy gets 1f as a marker and the rest
                    // 0f, and an enemy absent from the list loses all three flags.
                    enemy.stunTimer = stunned.contains(enemy.serialId) ? 1f : 0f;
                    enemy.marked = marked.contains(enemy.serialId);
                    enemy.elite = elite.contains(enemy.serialId);
                }
                // An out-of-range phase byte maps to the last phase instead of throwing. The run
                // fields above are already written even if the OFF check below returns early.
                RunManager.RunPhase next = RunManager.RunPhase.values()[Math.min(phase, RunManager.RunPhase.values().length - 1)];
                // While this client is OFF, a snapshot with another phase leaves the phase as it is.
                if (old == RunManager.RunPhase.OFF && next != RunManager.RunPhase.OFF) return;
                run.phase = next;
                // Transitions run only on a change; FORGE to FIGHT calls only endForgePhase, while
                // VICTORY to FIGHT resets the results.
                if (next != old) {
                    if (next == RunManager.RunPhase.FORGE) run.drops.startForgePhase();
                    if (old == RunManager.RunPhase.FORGE) run.drops.endForgePhase();
                    if (next == RunManager.RunPhase.VICTORY) run.finishVictory();
                    if (next == RunManager.RunPhase.LOST) run.finishDefeat();
                    if (old == RunManager.RunPhase.VICTORY && next == RunManager.RunPhase.FIGHT) run.results.reset();
                }
            }
            case STATE_FULL -> {
                // The first STATE_FULL creates the local hero with the local player id; later ones
                // update that same object in place.
                Building unit = run.activeHero != null ? run.activeHero : new Building(game.localPlayerId());
                int oldSilver = unit.silver;
                unit.readFrom(reader);
                run.activeHero = unit;
                // Only a silver gain during FIGHT feeds drops: 40 to 55 adds 15, while a loss or a
                // gain in another phase adds nothing.
                if (unit.silver > oldSilver && run.phase == RunManager.RunPhase.FIGHT)
                    run.drops.addSilver(unit.silver - oldSilver);
                run.applyLoadout(false);
            }
            case UNIT_SYNC -> {
                // Reads in the order sendPendingUpdates writes: spawns, pickups, then the drained
                // flag that triggers pullAll.
                int spawns = reader.readShort();
                for (int i = 0; i < spawns; i++) {
                    int orbId = reader.readInt();
                    Vector3f pos = reader.readVector3f();
                    Vector3f vel = reader.readVector3f();
                    int value = reader.readUnsignedByte();
                    run.spawner.addOrb(orbId, pos, vel, value);
                }
                int pickups = reader.readShort();
                for (int i = 0; i < pickups; i++) {
                    int orbId = reader.readInt();
                    int playerId = reader.readByte();
                    run.spawner.collect(orbId, playerId);
                }
                if (reader.readBoolean()) run.spawner.pullAll();
            }
            case EVENT_CODE -> {
                int code = reader.readByte();
                int value = reader.readInt();
                // Unpacks as sendItemEvent and applyProgressRemote pack; for an item-use event
                // only the tier is used.
                if (code == EVENT_ITEM_USE) run.passives.onSagaTier(run.currentHero(), value >> 8);
                else if (code == EVENT_SAGA) run.passives.addSagaProgress(value & 0xff, value >> 8);
                else run.applyEffect(code, value);
            }
        }
    }

}
