package org.example.hud;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.example.terrain.RegionFinder;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Structure statics: after blocks are broken, the solid pieces that no longer rest on the ground
 * break off as {@link FallingStructure}s, fall under gravity and are set back as blocks where they
 * land. The world feeds the cells it lost to its frontier; {@link RegionFinder} finds the pieces.
 */
final class StaticSim {
    private static final float GRAVITY = 30f;
    private static final float SHAKE_SECONDS = 0.25f;
    /** Cells the region search may look at per step. */
    private static final int SEARCH_BUDGET = 20000;

    private final Game game;
    private World host;
    private final Set<Long> moving = new HashSet<>();
    private int checks, collapses;

    StaticSim(Game game) {
        this.game = game;
    }

    /** Blocks that take part in the statics: the solid, drawn ones. */
    static boolean isStaticBlock(int id) {
        return id > 0 && id < TileTypes.hasColors.length && TileTypes.hasColors[id] && World.isSolidId(id);
    }

    void attachHost(World level) {
        reset();
        host = level;
        game.regionFinder = new RegionFinder(level);
    }

    void reset() {
        game.fallingStructures.clear();
        moving.clear();
        checks = collapses = 0;
    }

    /** A block changed: a static block taken out may leave the blocks around it hanging. */
    void onBlockUpdate(int x, int y, int z, int oldType, int newType) {
        if (host != null && isStaticBlock(oldType) && !isStaticBlock(newType)) {
            checks++;
        }
    }

    /** One host step: break off what hangs free, move the falling pieces, land those that hit ground. */
    void simulate(float dt) {
        if (host == null || game.regionFinder == null) return;
        if (!host.frontier.isEmpty()) {
            List<long[]> regions;
            synchronized (host.frontier) {
                regions = game.regionFinder.collectRegions(SEARCH_BUDGET);
            }
            for (long[] region : regions) breakOff(region);
        }
        step(dt, true);
    }

    /** A client moves the pieces the host reported without setting blocks: the host's edits arrive on their own. */
    void interpolate(float dt) {
        step(dt, false);
    }

    private void breakOff(long[] region) {
        FallingStructure s = new FallingStructure(region, host, SHAKE_SECONDS);
        for (int i = 0; i < region.length; i++) {
            moving.add(region[i]);
            host.setBlock(s.xs[i], s.ys[i], s.zs[i], (byte) 0);
        }
        game.fallingStructures.add(s);
        collapses++;
        game.playSound(Effects.SoundEvent.TOWER_CREAK, centre(s, new Vector3f()), Math.min(1f, 0.3f + region.length * 0.01f), 1f);
    }

    private void step(float dt, boolean place) {
        List<FallingStructure> list = game.fallingStructures;
        for (int i = list.size() - 1; i >= 0; i--) {
            FallingStructure s = list.get(i);
            if (s.shake > 0f) {
                s.shake -= dt;
                continue;
            }
            s.velocity -= GRAVITY * dt;
            int from = s.dropCells();
            s.yOffset += s.velocity * dt;
            int to = s.dropCells();
            for (int d = from - 1; d >= to; d--) {
                if (blocked(s, d)) {
                    s.yOffset = (d + 1) * World.CELL_SIZE;
                    land(s, place);
                    list.remove(i);
                    break;
                }
            }
        }
    }

    /** True when any cell of the piece, dropped by d cells, would stand in a solid block or below the world. */
    private boolean blocked(FallingStructure s, int d) {
        World w = host != null ? host : game.world;
        for (int i = 0; i < s.xs.length; i++) {
            int y = s.ys[i] + d;
            if (y < 0 || w.isSolid(s.xs[i], y, s.zs[i])) return true;
        }
        return false;
    }

    private void land(FallingStructure s, boolean place) {
        int d = s.dropCells();
        for (int i = 0; i < s.xs.length; i++) {
            moving.remove(RegionFinder.packPos(s.xs[i], s.ys[i], s.zs[i]));
            if (place && host.getBlock(s.xs[i], s.ys[i] + d, s.zs[i]) == 0) {
                host.setBlock(s.xs[i], s.ys[i] + d, s.zs[i], s.types[i]);
            }
        }
        Vector3f at = centre(s, new Vector3f());
        float impact = Math.min(1f, -s.velocity / 15f);
        game.playSound(Effects.SoundEvent.DEBRIS_HEAVY, at, 0.4f + 0.6f * impact, 0.8f);
        int colour = TileTypes.mapColor[s.types[0] & 0xFF];
        game.particles.spawnBurst(at.x, at.y, at.z, 6 + Math.min(30, s.xs.length), 3f + 4f * impact, 1.2f, 0.35f,
                ChunkUtil.dustColor(colour), 0f, -0.5f);
    }

    private static Vector3f centre(FallingStructure s, Vector3f out) {
        float x = 0, y = 0, z = 0;
        for (int i = 0; i < s.xs.length; i++) {
            x += s.xs[i];
            y += s.ys[i];
            z += s.zs[i];
        }
        int n = Math.max(1, s.xs.length);
        return out.set(World.cellCenter(0) + x / n * World.CELL_SIZE, World.cellCenter(0) + y / n * World.CELL_SIZE + s.yOffset,
                World.cellCenter(0) + z / n * World.CELL_SIZE);
    }

    /** Dust trailing under the falling pieces. */
    void render() {
        for (FallingStructure s : game.fallingStructures) {
            if (s.shake > 0f || s.velocity > -4f) continue;
            int i = (int) (game.random.nextFloat() * s.xs.length);
            game.particles.spawn(World.cellCenter(s.xs[i]), World.toWorld(s.ys[i]) + s.yOffset, World.cellCenter(s.zs[i]),
                    0f, 1f, 0f, 0.8f, 0.3f, ChunkUtil.dustColor(TileTypes.mapColor[s.types[i] & 0xFF]), 0f, 0f, 1.5f);
        }
    }

    /** Whether the cell packed as {@link RegionFinder#packPos} belongs to a piece that is falling. */
    boolean hasStatic(long key) {
        return moving.contains(key);
    }

    /** A piece the host broke off: its cell count, then x, y, z and block id of each cell. */
    void handlePacket(PacketCodec.PacketReader reader) {
        int n = reader.readInt();
        long[] region = new long[n];
        byte[] types = new byte[n];
        for (int i = 0; i < n; i++) {
            region[i] = RegionFinder.packPos(reader.readShort(), reader.readShort(), reader.readShort());
            types[i] = (byte) reader.readByte();
        }
        if (game.world == null) return;
        FallingStructure s = new FallingStructure(region, game.world, SHAKE_SECONDS);
        System.arraycopy(types, 0, s.types, 0, n);
        game.fallingStructures.add(s);
    }

    int checks() {
        return checks;
    }

    int collapses() {
        return collapses;
    }

    int movingCount() {
        return game.fallingStructures.size();
    }

    String describe() {
        return String.format(Locale.ROOT, "statics: %d falling, %d cells, %d checks, %d collapses",
                game.fallingStructures.size(), moving.size(), checks, collapses);
    }

    long stateHash() {
        long h = collapses;
        for (FallingStructure s : game.fallingStructures) {
            h = h * 31 + s.xs.length;
            h = h * 31 + Math.round(s.yOffset * 100f);
        }
        return h;
    }
}
