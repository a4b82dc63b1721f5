package org.example.hud;

import org.example.terrain.LevelRegistry;
import org.example.terrain.World;
import org.example.terrain.WorldPreset;
import org.joml.Vector3f;

/**
 * What the world flow keeps between worlds: the last generated world and its spawns (cache), the
 * campaign world chosen to play and the disconnect message (state).
 */
final class WorldStore {
    private final Game game;
    final State state = new State();
    final Cache cache = new Cache();
    /** The cached world was started (restartWorld ran on it). */
    private boolean started;

    WorldStore(Game game) {
        this.game = game;
    }

    /** A cached world has been started and is still on screen. */
    boolean isLoaded() {
        return started && cache.hasCachedWorld();
    }

    /** The cached world is now in play. */
    void start() {
        started = cache.world != null;
    }

    /** Forgets the cached world (the campaign choice stays). */
    void clear() {
        cache.world = null;
        started = false;
    }

    /** The campaign world chosen to play, and the variant a seed and level get. */
    static final class State {
        /** The campaign mission to play next; null for none. */
        Missions.Mission lastWorld;
        /** The seed of the chosen mission's world; null without one. */
        Long savedSeed;
        /** Leaving a campaign world reopens the campaign map. */
        boolean openCampaignOnExit;
        /** A chosen world (a mission with its seed) is in play: no mission bonus is paid on top of it. */
        boolean active;
        final Disconnect disconnect = new Disconnect();

        /** Picks the variant for a level: a registered level's own, else one of the seed's preset by the seed. */
        int pickVariant(long seed, int site) {
            if (LevelRegistry.find(site) != null) return LevelRegistry.variantOf(site);
            int count = LevelRegistry.variants(WorldPreset.presetForSeed(seed)).size();
            return count > 1 ? (int) Math.floorMod(seed, (long) count) : 0;
        }

        /** Chooses the mission to play (null: none); a seed of 0 keeps the mission's own. */
        void select(Missions.Mission mission, long seed) {
            lastWorld = mission;
            savedSeed = mission == null ? null : seed != 0 ? seed : mission.seed();
            openCampaignOnExit = active = mission != null;
        }
    }

    /** The reason the last connection ended, kept for the menu until a new session starts. */
    static final class Disconnect {
        private String lastReason;

        /** The menu message for a lost connection (an encoded template), remembered until resetSession. */
        String message(String reason, boolean resumeCampaign) {
            lastReason = reason;
            return reason;
        }

        void resetSession() {
            lastReason = null;
        }
    }

    /** The last generated world and the spawns it offers. */
    final class Cache {
        private World world;

        void store(World w) {
            world = w;
        }

        /** The stored world is the one on screen. */
        boolean hasCachedWorld() {
            return world != null && world == game.world;
        }

        /** The stored world on screen has a start of its own (its generator set one). */
        boolean hasSpawnCache() {
            return hasCachedWorld() && (world.spawnX != 0f || world.spawnZ != 0f || !world.spawnPoints.isEmpty());
        }

        /** The player start of the stored world; a world of another level starts at its first spawn point. */
        Vector3f spawnFor(int site) {
            if ((world.site == site || world.spawnPoints.isEmpty()) && (world.spawnX != 0f || world.spawnZ != 0f))
                return new Vector3f(world.spawnX, world.spawnY, world.spawnZ);
            float[] p = world.spawnPoints.isEmpty() ? new float[]{world.centerX, world.arenaFloor + 1f, world.centerZ} : world.spawnPoints.get(0);
            return new Vector3f(p[0], p[1], p[2]);
        }

        /** Where the camera starts after a restart: the stored start. */
        Vector3f eyeFor(int site) {
            return spawnFor(site);
        }

        /** The heading of spawn i: the world's start heading for 0, else facing the centre from spawn point i. */
        float yawFor(int i) {
            if (i <= 0 || i > world.spawnPoints.size()) return world.spawnYaw;
            float[] p = world.spawnPoints.get(i - 1);
            return (float) Math.atan2(world.centerX - p[0], -(world.centerZ - p[2]));
        }
    }
}
