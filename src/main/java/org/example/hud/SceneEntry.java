package org.example.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.example.Localization;
import org.example.terrain.LayoutConfig;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * One scripted scene.
 */
final class SceneEntry {

    /**
     * The lowercase name forms the "showcase.group.<name>" translation key, and the declaration
     * order is the picker order. Renaming or reordering a group changes both.
     */
    enum SceneGroup { MOVE, WEAPON, MELEE, FORCE, HERO, ENEMY, BOSS, WORLD }

    final String key;
    final SceneGroup group;
    final String captionKey;
    final Object[] args;
    /** Which rail the scene plays on. */
    LayoutConfig.Area channel = LayoutConfig.Area.MOVE;
    float duration = 4.0f;
    float leadIn = 0.6f;
    float blend = 0.55f;
    /**
     * Stored as an ordinal, so reordering Hero changes what existing scenes mean. ULF is the
     * default and doubles as "no preset" in buildTags.
     */
    int cameraPreset = Hero.ULF.ordinal();
    Game.Weapon moveType;
    Consumer<SceneDirector> onStart = director -> {};
    Consumer<SceneDirector> onEnd = director -> {};
    /**
     * By default a scene is always available and has an empty reason label.
     */
    BooleanSupplier condition = () -> true;
    String conditionLabel = "";

    /**
     * @param captionKey translation key of the caption; {@code {0}}, {@code {1}} are replaced with
     *                   the {@code args}.
     */
    SceneEntry(String key, SceneGroup group, String captionKey, Object... args) {
        this.key = key;
        this.group = group;
        this.captionKey = captionKey;
        this.args = args;
    }

    SceneEntry withChannel(LayoutConfig.Area channel)        { this.channel = channel; return this; }
    SceneEntry withTiming(float leadIn, float duration) { this.leadIn = leadIn; this.duration = duration; return this; }
    SceneEntry withBlend(float blend)                   { this.blend = blend; return this; }
    SceneEntry withPreset(Hero hero)                           { this.cameraPreset = hero.ordinal(); return this; }
    SceneEntry withMove(Game.Weapon move)                    { this.moveType = move; return this; }
    SceneEntry withOnStart(Consumer<SceneDirector> c)    { this.onStart = c; return this; }
    SceneEntry withOnEnd(Consumer<SceneDirector> c)      { this.onEnd = c; return this; }
    SceneEntry withCondition(BooleanSupplier c, String why) { this.condition = c; this.conditionLabel = why; return this; }

    final List<String> tags = new ArrayList<>();
    SceneEntry withTags(String... t)                    { tags.addAll(List.of(t)); return this; }

    /** Derived tags for filtering: the group, the key's words, explicit {@code tags}, and the
     *  move/hero it plays. */
    List<String> buildTags() {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        out.add(group.name().toLowerCase(Locale.ROOT));
        // Leading, trailing or doubled dashes yield empty words, which are skipped. Key words are
        // kept in their case, while explicit tags are lowercased.
        for (String w : key.split("-")) {
            if (!w.isEmpty()) out.add(w);
        }
        for (String t : tags) out.add(t.toLowerCase(Locale.ROOT));
        if (moveType != null) out.add(moveType.name().toLowerCase(Locale.ROOT));
        // A scene set to ULF gets no hero tag, because it cannot be told apart from the default.
        if (cameraPreset != Hero.ULF.ordinal()) {
            out.add(Hero.fromIndex(cameraPreset).name().toLowerCase(Locale.ROOT));
        }
        // The LinkedHashSet drops duplicates and keeps first-seen order: group, key words, tags,
        // move, hero.
        return new ArrayList<>(out);
    }

    /** Frame counts at 30 frames per second. */
    int getHoldFrames() { return Math.round(duration * 30.0f); }
    /**
     * With the defaults (leadIn 0.6, duration 4.0), this gives 120 hold frames and round(4.6 * 30)
     * = 138 total frames.
     */
    int getTotalFrames() { return Math.round((leadIn + duration) * 30.0f); }

    /**
     * Resolves the caption: the scene's own key ({@code showcase.cap.<key>}) first, then the
     * caption key, each looked up in {@code captions} before {@code fallback}; without either the
     * scene key itself is used. The args are looked up the same way.
     */
    String resolveCaption(Map<String, String> captions, Map<String, String> fallback) {
        String ownKey = "showcase.cap." + key;
        String caption;
        if (captions.containsKey(ownKey)) caption = captions.get(ownKey);
        else if (captions.containsKey(captionKey)) caption = captions.get(captionKey);
        else caption = fallback.getOrDefault(ownKey, fallback.getOrDefault(captionKey, key));
        for (int i = 0; i < args.length; i++) {
            String arg = String.valueOf(args[i]);
            // Each arg is translated if either map knows it, else inserted as text. A value that
            // contains a later placeholder such as "{1}" is itself replaced on the later pass.
            String value = captions.getOrDefault(arg, fallback.getOrDefault(arg, arg));
            caption = caption.replace("{" + i + "}", value);
        }
        return caption;
    }

    @Override
    public String toString() {
        // Uses Localization directly, not resolveCaption, so any placeholders stay unreplaced.
        return key + " (" + Localization.translate(captionKey) + ")";
    }

    /**
     * Camera and world control for one showcase scene.
     */
    static final class SceneDirector {
        final Game game;
        final GifShowcaseRecorder recorder;
        final SceneEntry scene;
        final LayoutConfig animation;

        // Scene timeline in seconds.
        float time;
        float startTime = -1f;
        boolean active;
        Vector3f focus;
        /**
         * Matches the 30 fps of getHoldFrames and getTotalFrames. isAtTime and aimCameraAt assume
         * time advances by exactly this much per frame.
         */
        final float frameStep = 1f / 30f;

        /**
         * Indexed by KeyBinding ordinal, one slot per binding.
         */
        final boolean[] flagsSet = new boolean[KeyBinding.ALL.length];

        float[] track;
        int mode;
        final Vector3f positionTarget = new Vector3f();
        final Vector3f lookTarget = new Vector3f();
        float yawTarget, pitchTarget;
        float fieldOfView = 55f;
        float zoom = 1f;
        float distance = 4f;
        boolean cut;

        final List<Enemy> spawned = new ArrayList<>();
        final List<Enemy> otherCreatures = new ArrayList<>();
        final Vector3f aimPoint = new Vector3f();
        int count;

        boolean finished;

        SceneDirector(Game game, GifShowcaseRecorder recorder, SceneEntry scene,
                      LayoutConfig animation) {
            this.game = game;
            this.recorder = recorder;
            this.scene = scene;
            this.animation = animation;
        }

        // ---- Plumbing ----

        Sandbox getPlayback() { return game.sandbox; }
        PlayerController getCamera() { return game.player; }
        World getTerrain() { return game.world; }

        // ---- Timeline ----

        /** True on the one frame step in which {@code time} passes {@code t}. */
        boolean isAtTime(float t) {
            // With t = 1.0, the frames at 0.967 and 1.0 give false and then true. A larger step
            // can skip t, and a smaller one can fire on several frames.
            return time >= t && time - frameStep < t;
        }

        /** True while {@code time} is in {@code [from, to)}. */
        boolean isInTimeRange(float from, float to) {
            return time >= from && time < to;
        }

        // ---- Input ----

        /** Marks {@code flag} as set. */
        void markFlag(KeyBinding flag) {
            flagsSet[flag.ordinal()] = true;
        }

        /** {@link #markFlag} when {@code condition}, else nothing. */
        void markFlagIf(KeyBinding flag, boolean condition) {
            if (condition) markFlag(flag);
        }

        // ---- Stage geometry ----

        /** The stage point on the scene's rail, {@code height} above the stage base. */
        Vector3f worldPoint(float targetX, float height, float targetZ) {
            // Heights are relative to the stage base at world Y 20.0.
            return new Vector3f(worldX(targetX), 20.0f + height, worldZ(targetZ));
        }

        /** The world X of a stage X along the scene's rail. */
        float worldX(float targetX) { return animation.areaX(scene.channel, targetX); }
        /** The world Z of a stage Z along the scene's rail. */
        float worldZ(float targetZ) { return animation.areaY(scene.channel, targetZ); }

        // ---- Camera ----

        /** {@link #placeCamera} on the surface below the stage point. */
        void placeCameraAuto(float targetX, float targetZ, float yawDegrees) {
            placeCamera(targetX, Float.NaN, targetZ, yawDegrees);
        }

        /** Put the free camera at the stage point {@code height} above the stage base (a NaN height
         * rests it on the surface below), facing {@code yawDegrees}. */
        void placeCamera(float targetX, float height, float targetZ, float yawDegrees) {
            float worldX = worldX(targetX);
            float worldZ = worldZ(targetZ);
            float baseY = Float.isNaN(height)
                    ? game.world.surfaceHeight(worldX, 60, worldZ)
                    : 20.0f + height;
            // A surface below -100 is treated as no ground, and the stage base 20.0 is used
            // instead.
            float groundY = baseY < -100f ? 20.0f : baseY;
            game.player.resetTo(worldX, groundY + 0.02f, worldZ);
            game.player.yaw = (float) Math.toRadians(yawDegrees);
            game.player.pitch = 0.05f;
            game.player.invulnerableTime = 1f;
        }

        /** Sets the camera's yaw and pitch in degrees. */
        void setCameraAngles(float yawDegrees, float pitchDegrees) {
            game.player.yaw = (float) Math.toRadians(yawDegrees);
            game.player.pitch = (float) Math.toRadians(pitchDegrees);
        }

        /**
         * Turn toward {@code origin}; a positive {@code maxRadPerSec} caps the turn per frame,
         * otherwise the camera turns at once.
         */
        void aimCameraAt(Vector3f origin, float maxRadPerSec) {
            Vector3f eye = game.player.getEyePosition(new Vector3f());
            Vector3f dir = new Vector3f(origin).sub(eye);
            // Skips turning when the target is at the eye, where normalize would divide by nearly
            // zero.
            if (dir.lengthSquared() < 1e-4f) return;
            dir.normalize();
            // Yaw 0 looks toward -Z, the same convention CameraDelta uses with sin(yaw),
            // -cos(yaw).
            float targetYaw = (float) Math.atan2(dir.x, -dir.z);
            // The clamp keeps asin in its domain when rounding pushes dir.y slightly past ±1.
            float targetPitch = (float) -Math.asin(Math.clamp(dir.y, -1f, 1f));
            if (maxRadPerSec <= 0f) {
                game.player.yaw = targetYaw;
                game.player.pitch = targetPitch;
                return;
            }
            // At 3 rad/s this allows 0.1 rad per frame.
            float maxStep = maxRadPerSec * frameStep;
            // Wraps the yaw difference into [-π, π] so the turn takes the short way: from 3.0 to
            // -3.0 the difference is -6.0, which wraps to about +0.28. Pitch is not wrapped.
            float dYaw = (float) Math.IEEEremainder(targetYaw - game.player.yaw, Math.PI * 2);
            game.player.yaw += Math.clamp(dYaw, -maxStep, maxStep);
            game.player.pitch += Math.clamp(targetPitch - game.player.pitch, -maxStep, maxStep);
        }

        /** Aim at a creature, lifted above the feet for ground units. */
        void aimAtCreature(Enemy creature, float maxRadPerSec) {
            if (creature == null) return;
            // Ground units are aimed at 20% of their scaled half height above the position (40%
            // for TROLL). Other units are aimed at their position.
            float lift = creature.type.ground
                    ? creature.type.halfHeight * creature.type.scale
                        * (creature.type == Enemy.Type.TROLL ? 0.4f : 0.2f) : 0f;
            aimCameraAt(new Vector3f(creature.position).add(0, lift, 0), maxRadPerSec);
        }

        /** Nearest living creature to the camera, or null. */
        Enemy findNearestCreature() {
            Enemy best = null;
            float bestD = Float.MAX_VALUE;
            for (Enemy e : game.enemies) {
                if (e.dead) continue;
                // Squared distance is enough for comparing. On a tie the earlier creature in the
                // list is kept.
                float d = e.position.distanceSquared(game.player.position);
                if (d < bestD) { bestD = d; best = e; }
            }
            return best;
        }

        /** The n-th living creature, or null. */
        Enemy getCreatureByIndex(int index) {
            int seen = 0;
            for (Enemy e : game.enemies) {
                if (e.dead) continue;
                // The index counts only living creatures, in the order of game.enemies.
                if (seen++ == index) return e;
            }
            return null;
        }

        // ---- Creatures ----

        /** Spawn one creature on the surface at the stage point, facing the camera. */
        Enemy spawnCreature(Enemy.Type type, float targetX, float targetZ) {
            float worldX = worldX(targetX);
            float worldZ = worldZ(targetZ);
            float groundY = game.world.surfaceHeight(worldX, 50, worldZ);
            float y = groundY < -100f ? 20.0f : groundY;
            // Ground types start half their height plus 0.05 above the surface, and other types
            // start 3.5 above it.
            Enemy enemy = new Enemy(type, worldX, y + (type.ground ? type.halfHeight + 0.05f : 3.5f), worldZ, 0f);
            game.enemyAi.register(enemy);
            // Collision is resolved only when the new creature overlaps something at its spawn
            // point.
            if (game.enemyAi.overlapsSolid(enemy, enemy.position.x, enemy.position.y, enemy.position.z)) game.enemyAi.findFreeSpot(enemy);
            enemy.yaw = (float) Math.atan2(-(game.player.position.x - worldX), game.player.position.z - worldZ);
            enemy.turnTimer = 0f;
            game.enemies.add(enemy);
            return enemy;
        }

        /** {@link #spawnCreature} plus an anchor that keeps the creature in place. */
        Enemy spawnTrackedCreature(Enemy.Type type, float targetX, float targetZ) {
            Enemy enemy = spawnCreature(type, targetX, targetZ);
            spawned.add(enemy);
            // Stores a copy, so the anchor stays put while the creature moves.
            creatureAnchors.put(enemy, new Vector3f(enemy.position));
            return enemy;
        }

        /** Tracked creatures and their home points. */
        final Map<Enemy, Vector3f> creatureAnchors = new LinkedHashMap<>();

        /** Pulls tracked creatures back toward their anchors; drops anchors of creatures that
         * died or were thrown, pushed or moved away. */
        void updateAnchors() {
            // Uses the iterator's remove, because removing through the map during this loop would
            // throw ConcurrentModificationException.
            for (var it = creatureAnchors.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                Enemy creature = entry.getKey();
                Vector3f anchor = entry.getValue();
                if (creature.dead) {
                    it.remove();
                    continue;
                }
                float speed = (float) Math.hypot(creature.velocity.x, creature.velocity.z);
                // A creature is released for good once it rises faster than 2.5, moves sideways
                // faster than 1.4 times its type speed, or ends up more than 3 units from its
                // anchor. Only spawnTrackedCreature adds anchors.
                boolean launched = creature.velocity.y > 2.5f
                        || speed > creature.type.speed * 1.4f
                        || creature.position.distance(anchor) > 3f;
                if (launched) {
                    it.remove();
                    continue;
                }
                // Glide back toward the anchor instead of snapping.
                creature.position.x += (anchor.x - creature.position.x) * 0.6f;
                creature.position.z += (anchor.z - creature.position.z) * 0.6f;
                if (!creature.type.ground) creature.position.y += (anchor.y - creature.position.y) * 0.3f;
                creature.velocity.x = creature.velocity.z = 0f;
                creature.yaw = (float) Math.atan2(-(game.player.position.x - creature.position.x),
                    game.player.position.z - creature.position.z);
            }
        }

        /** Hits a creature with the rifle as the local player, from the camera's side. */
        void strikeCreature(Enemy creature, float strike) {
            if (creature == null) return;
            // The hit is credited to the local player with the rifle. attackerId is set back to -1
            // and the weapon index is restored afterwards.
            var previousWeapon = game.weaponIndex;
            game.attackerId = game.localPlayerId();
            game.weaponIndex = Game.Weapon.RIFLE.ordinal();
            // The push direction is flattened to horizontal, pointing from the camera to the
            // creature.
            game.combat.damageMob(creature, strike, new Vector3f(creature.position)
                .sub(game.player.position).setComponent(1, 0f).normalize());
            game.attackerId = -1;
            game.weaponIndex = previousWeapon;
        }

        // ---- Camera plans ----
        /** Drop any previously planned camera motion. */
        void clearTrack() { track = null; }

        /** Plan the camera at a stage point with an absolute yaw/pitch. */
        void planOrbit(float targetX, float height, float targetZ, float yawDegrees, float pitchDegrees) {
            mode = 0;
            positionTarget.set(worldPoint(targetX, height, targetZ));
            yawTarget = (float) Math.toRadians(yawDegrees);
            pitchTarget = (float) Math.toRadians(pitchDegrees);
            // An empty array marks a plan as set, while null (clearTrack) means no plan. mode
            // picks between orbit (0), focus (1) and look (2).
            track = new float[0];
        }

        /** Plan the camera at a stage point. */
        void planFocus(float targetX, float height, float targetZ) {
            mode = 1;
            positionTarget.set(worldPoint(targetX, height, targetZ));
            track = new float[0];
        }

        /** Plan a look target, kept as given. */
        void planLook(float targetX, float height, float targetZ) {
            mode = 2;
            // Unlike the other plans, these coordinates are stored without mapping through the
            // rail.
            lookTarget.set(targetX, height, targetZ);
            track = new float[0];
        }

        /** {@link #planOrbit} at the first stage point, looking at the second one. */
        void aimBetween(float targetX, float height, float targetZ, float focus, float focusZ, float focusDepth) {
            Vector3f eye = worldPoint(targetX, height, targetZ);
            // The last three arguments are read as the aim point's stage X, height and Z.
            Vector3f aim = worldPoint(focus, focusZ, focusDepth);
            Vector3f dir = new Vector3f(aim).sub(eye).normalize();
            planOrbit(targetX, height, targetZ,
                (float) Math.toDegrees(Math.atan2(dir.x, -dir.z)),
                (float) Math.toDegrees(-Math.asin(dir.y)));
        }

        /** {@link #planOrbit} at the stage point, looking at the world point {@code aim}. */
        void aimAt(float targetX, float height, float targetZ, Vector3f aim) {
            Vector3f eye = worldPoint(targetX, height, targetZ);
            Vector3f dir = new Vector3f(aim).sub(eye).normalize();
            planOrbit(targetX, height, targetZ,
                (float) Math.toDegrees(Math.atan2(dir.x, -dir.z)),
                (float) Math.toDegrees(-Math.asin(dir.y)));
        }

        void playMove(Game.Weapon move) {
            game.sandbox.giveWeapon(move);
            game.weaponSwapTimer = 0f;
        }

        void log(String line) {
            // Locale.ROOT keeps a '.' decimal separator in the log.
            System.out.printf(Locale.ROOT, "[media] %s t=%.2f %s%n", scene.key, time, line);
        }

        // The camera calls under the names the captures and the recorder use

        /** {@link #placeCameraAuto}: on the surface below the stage point, facing yawDegrees. */
        void placeCamera(float targetX, float targetZ, float yawDegrees) { placeCameraAuto(targetX, targetZ, yawDegrees); }

        /** {@link #placeCamera} at the stage point height above the stage base. */
        void setViewAngles(float targetX, float height, float targetZ, float yawDegrees) { placeCamera(targetX, height, targetZ, yawDegrees); }

        /** {@link #setCameraAngles}, in degrees. */
        void tiltCamera(float yawDegrees, float pitchDegrees) { setCameraAngles(yawDegrees, pitchDegrees); }

        /** {@link #aimBetween}: the camera at the first stage point, looking at the second. */
        void planShot(float targetX, float height, float targetZ, float focus, float focusZ, float focusDepth) {
            aimBetween(targetX, height, targetZ, focus, focusZ, focusDepth);
        }

        /** {@link #planFocus}: the camera's planned stage point. */
        void moveTo(int targetX, int height, int targetZ) { planFocus(targetX, height, targetZ); }
    }
}
