package org.example.hud;

import java.util.Locale;

import org.example.portmap.PacketCodec;
import org.example.terrain.World;
import org.joml.Vector3f;

final class WorldSimulation {
    final Game world;
    final PlantGrowthSimulator cells;
    final FireEffects particles;
    final StaticSim statics;
    final ReverbSimulator projectiles;
    final Ticker ticker;
    private World host;
    int tickBudget;
    long staticsNanos;
    final long[] phaseNanos = new long[4];
    final long[] phaseMaxNanos = new long[4];
    long tickCount;
    private int editCount;

    WorldSimulation(Game game) {
        this.world = game;
        this.cells = new PlantGrowthSimulator(game);
        this.particles = new FireEffects(game);
        this.statics = new StaticSim(game);
        this.projectiles = new ReverbSimulator(game);
        this.ticker = new Ticker(game);
    }

    void attachHost(World level) {
        host = level;
        cells.setLevel(level);
        particles.reset();
        statics.attachHost(level);
        projectiles.setScene(level);
        level.editListener = this::onCellEdit;
    }

    void reset() {
        cells.reset();
        particles.reset();
        statics.reset();
    }

    private void onCellEdit(int x, int y, int z, int oldType, int newType) {
        boolean remote = host.isRemote();
        if (remote && world.isClient() && MpTestBot.mpTestEnabled && editCount++ % 200 == 0) {
            MpTestBot.log("sim edits seen " + editCount);
        }
        particles.onBlockChanged(x, y, z, oldType, newType, remote);
        if ((oldType == 28 || oldType == 21 || oldType == 37) && world.state == Game.GameState.PLAYING
                && world.session != null && HotBlockTracker.isBurnable(newType)) {
            float heat = oldType == 37 ? 0.35f : 0.55f;
            cells.addHeat(x, y, z, heat);
        }
        if (!world.isClient() && world.state != Game.GameState.MENU) {
            cells.onBlockUpdate(x, y, z, oldType, newType);
            statics.onBlockUpdate(x, y, z, oldType, newType);
        }
    }

    private static final int MAX_BUDGET_NANOS = 70000;
    /** The voxel light is stepped (the graphics setting, see QualityPresets.applySettings). */
    boolean voxelLight = true;

    void advanceTick() {
        long tStart = System.nanoTime();
        if (voxelLight && host != null && host.lighter != null) {
            tickBudget = host.lighter.update(MAX_BUDGET_NANOS);
        }
        addPhaseTime(0, System.nanoTime() - tStart);
        tickCount++;
        ticker.advance(world.gameTime);
    }

    private void addPhaseTime(int phase, long nanos) {
        phaseNanos[phase] += nanos;
        phaseMaxNanos[phase] = Math.max(phaseMaxNanos[phase], nanos);
    }

    void simulate(float dt) {
        long tStart = System.nanoTime();
        ticker.begin();
        cells.tick(dt);
        long cellEnd = System.nanoTime();
        statics.simulate(dt);
        staticsNanos = System.nanoTime() - tStart;
        if (DevTestHarness.frameStats && staticsNanos > 4_000_000L) {
            System.out.printf(Locale.ROOT,
                    "worldSim slow host tick frame %d: cells %.2f ms, statics %.2f ms (%s)%n",
                    world.frameCount, (cellEnd - tStart) / 1.0e6,
                    (staticsNanos - (cellEnd - tStart)) / 1.0e6, statics.describe());
        }
        addPhaseTime(1, staticsNanos);
        if (world.isHosting()) {
            sendCellUpdates();
        } else {
            cells.eventQueue.clear();
        }
    }

    void interpolate(float partialTick) {
        long t0 = System.nanoTime();
        if (world.isClient()) {
            cells.ageItems(partialTick);
            statics.interpolate(partialTick);
        }
        particles.update(partialTick);
        addPhaseTime(2, System.nanoTime() - t0);
    }

    void finishFrame() {
        long t = System.nanoTime();
        particles.render();
        statics.render();
        addPhaseTime(3, System.nanoTime() - t);
    }

    void flushEffects() {
        particles.renderGlows();
    }

    void spawnParticles(Vector3f pos, float rotation) {
        projectiles.update(pos, rotation);
    }

    void addCellSource(Vector3f pos, float speed, boolean inward) {
        if (world.isClient() || world.paused || host == null) {
            return;
        }
        cells.applyPressure(pos.x, pos.y, pos.z, speed, inward);
    }

    boolean hasStatic(long key) {
        return statics.hasStatic(key);
    }

    private void sendCellUpdates() {
        PlantGrowthSimulator.IntQueue queue = cells.eventQueue;
        if (queue.size == 0) {
            return;
        }
        PacketCodec.PacketWriter writer = new PacketCodec.PacketWriter(
                PACKET_FIRE_PROPS).writeInt(queue.size / 2);
        // the queue holds (index, value) pairs
        for (int i = 0; i < queue.size; i += 2) {
            writer.writeInt(queue.get(i)).writeByte(queue.get(i + 1));
        }
        queue.clear();
        world.network.send(writer);
    }

    void handlePacket(PacketCodec.PacketReader reader) {
        switch (reader.type) {
            case PACKET_FIRE_PROPS -> {
                int count = reader.readInt();
                if (MpTestBot.mpTestEnabled) {
                    MpTestBot.log("fire props seen n=" + count);
                }
                for (int i = 0; i < count; i++) {
                    int index = reader.readInt();
                    int item = reader.readByte();
                    cells.trackItemAt(index, item);
                }
            }
            case PACKET_STATICS -> statics.handlePacket(reader);
            default -> {
            }
        }
    }

    static final int PACKET_FIRE_PROPS = 95;
    static final int PACKET_STATICS = 96;

    long getStateHash() {
        return cells.stateHash() * 31L + statics.stateHash();
    }
}
