/*
 * Draws the frame's world-space visuals into shared batches: weather particles, sky clouds,
 * falling and flung terrain, grapple ropes, local and remote player bodies with their cloth rigs,
 * enemy models, projectiles and pickups. renderPlayers first poses every body, and renderSelf,
 * renderGlowingEntities and renderTargetHighlights later draw those poses. Enemy models go through
 * a "current entity" held in fields (basis matrix, origin, scale, squash, tint, outline).
 * renderEntity fills these before calling net.draw, and the addPart and addPartRotated overloads
 * read them to map object-local boxes into world space. While the batching flag is set, the same
 * box paths spawn flung shards in game.shatter instead of emitting to the batch, which is how
 * spawnShatter breaks an enemy apart.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.example.cloth.PlayerRig;
import org.example.cloth.Pose;
import org.example.cloth.RopeSim;
import org.example.render.BlockBatchRenderer;
import org.example.render.ClothRenderer;
import org.example.terrain.WorldPreset;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Holds many mutable per-frame fields (current entity transform, outline, shatter state, scratch
 * vectors), so its drawing methods are meant to run one at a time on the render thread.
 */
final class CraftRenderer {
    final Game game;

    /**
     * Each entry holds six floats: a puff's center x, y, z followed by its box sizes along x, y
     * and z, written by buildClouds and read as c[0]..c[5] by renderClouds.
     */
    final List<float[]> clouds = new ArrayList<>();

    // Shatter mode: while set, every box an entity emits is spawned as a flung shard
    // instead of being drawn into the batch.
    private boolean batching;

    /**
     * Running shard counter, post-incremented for every shard spawned in shatter mode.
     * spawnShatter seeds it at serialId * 64, so an enemy with serialId 3 starts its shards at
     * 192.
     */
    private int drawIndex;
    /**
     * Base launch velocity shared by every shard of the enemy being shattered; the per-box windDir
     * push is added on top of it.
     */
    private final Vector3f windOffset = new Vector3f();
    /**
     * Position of the enemy at the moment it breaks, passed unchanged to every shard spawn.
     */
    private final Vector3f anchorPos = new Vector3f();
    /**
     * Squash factors applied about the current entity origin in emitPart and addBeamBatched.
     * renderEntity sets them from the rig stretch and resets both to 1 after drawing, so boxes
     * emitted outside renderEntity are not squashed.
     */
    float scaleY = 1f;
    float scaleX = 1f;
    /**
     * Optional horizontal push for shards. When it is non-zero, each shard is pushed along it or
     * against it, depending on which side of the origin the box sits.
     */
    final Vector3f windDir = new Vector3f();
    private static final float WEATHER_RATE = 5f;
    /**
     * Fractional spawn credit carried between frames, so a spawn rate below one per frame still
     * averages out correctly.
     */
    private float weatherAccumulator;
    private static final float SHARD_MIN_SPEED = 11f;

    CraftRenderer(Game game) {
        // modelState is a field initializer, and those run before the constructor body whatever
        // their position in the class, so it is already non-null here.
        modelState.shared = false;
        this.game = game;
    }

    /** Spawns ambient weather particles around the camera for the current realm's weather. */
    void spawnWeather(float dt) {
        WorldPreset.AmbientParticle weather = game.world.realm.ambient;
        if (weather == WorldPreset.AmbientParticle.NONE) return;
        Random random = game.random;
        // The credit grows by 5 per second. At dt 0.0167 (60 fps) one spawn fires about every 12
        // frames, and a 0.5 s hitch adds 2.5, which gives two loop passes and leaves 0.5 for the
        // next frame.
        weatherAccumulator += dt * 5f;
        while (weatherAccumulator >= 1f) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The spot is picked on a ring 4 to 22 units from windPos, in a uniformly random
            // horizontal direction.
            double dist = 4f + random.nextFloat() * 18f;
            float px = game.windPos.x + (float) (Math.cos(angle) * dist);
            float pz = game.windPos.z + (float) (Math.sin(angle) * dist);
            // Taking the higher of terrain surface and water level puts particles on the water
            // surface over lakes instead of on the lake bed.
            float ground = Math.max(game.world.surfaceAt(px, pz), game.world.waterLevel);
            // Spots whose ground lies more than 8 units above or below windPos height, such as
            // cliff bottoms, spawn nothing. The credit is still spent at the end of the pass, so
            // skipped spots lower the effective rate.
            if (!(Math.abs(ground - game.windPos.y) > 8f)) {
                switch (weather) {
                    case DUST:
                        // Dust starts 0.15 to 0.95 above the ground at the chosen spot.
                        game.particles.spawn(px, ground + 0.15f + random.nextFloat() * 0.8f, pz, 2.5f + random.nextFloat() * 1.5f,
                                0.1f + random.nextFloat() * 0.3f, 0.8f + random.nextFloat(), 1.4f + random.nextFloat(),
                                0.06f + random.nextFloat() * 0.04f, 16049344, 0.45f, 0f, 0.1f);
                        break;
                    case EMBERS:
                        // Embers start 0.1 above the ground and take one of two colors at random.
                        game.particles.spawn(px, ground + 0.1f, pz, (random.nextFloat() - 0.5f) * 1.2f, 1.2f + random.nextFloat(),
                                (random.nextFloat() - 0.5f) * 1.2f, 1.2f + random.nextFloat() * 0.8f,
                                0.08f + random.nextFloat() * 0.04f, random.nextBoolean() ? 16742944 : 16760896, 1f, -0.3f,
                                0.3f);
                        break;
                    case SNOW:
                        // Snow spawns three flakes per credit, scattered in a 6-unit square around
                        // the spot and placed 1.5 to 7.5 units above windPos height rather than
                        // above the ground.
                        for (int i = 0; i < 3; i++) {
                            game.particles.spawn(px + (random.nextFloat() - 0.5f) * 6f, game.windPos.y + 1.5f + random.nextFloat() * 6f,
                                    pz + (random.nextFloat() - 0.5f) * 6f, 0.6f + random.nextFloat() * 0.5f,
                                    -1.1f - random.nextFloat() * 0.6f, (random.nextFloat() - 0.5f) * 0.6f,
                                    3f + random.nextFloat() * 2f, 0.06f + random.nextFloat() * 0.04f, 16514559, 0.35f, 0f,
                                    0.05f);
                        }
                        break;
                    case MOTES:
                        // Motes float between 1 below and 3 above windPos height, with a color
                        // picked from three choices.
                        game.particles.spawn(px, game.windPos.y - 1f + random.nextFloat() * 4f, pz, (random.nextFloat() - 0.5f) * 0.4f,
                                0.15f + random.nextFloat() * 0.2f, (random.nextFloat() - 0.5f) * 0.4f,
                                2f + random.nextFloat() * 1.5f, 0.05f + random.nextFloat() * 0.03f,
                                (new int[]{8055039, 13144319, 16767088})[random.nextInt(3)], 1f, 0f, 0.2f);
                        break;
                    default:
                        break;
                }
            }
            // The credit is consumed after the switch, even when the height check skipped the
            // spawn.
            weatherAccumulator -= 1f;
        }
    }

    /** Draws the blocks of every falling structure. */
    void renderFoliage() {
        for (FallingStructure s : game.fallingStructures) {
            // While s.shake is positive, every cell of the structure jitters together along x
            // only, following a 0.03-unit sine at 70 rad/s of game time.
            float shake = s.shake > 0f ? (float) Math.sin(game.gameTime * 70f) * 0.03f : 0f;
            for (int idx : s.cells) {
                byte type = s.types[idx];
                // Types marked invisible in TileTypes.visible are skipped entirely.
                if (TileTypes.visible[type]) {
                    int[] tex = TileTypes.tileColors[type];
                    // Falling cells use their structure's own light sample per cell, unlike the
                    // flung shells below, which are drawn at full light.
                    int light = s.lightAt(idx);
                    // Each cell is drawn as a half-size box at its world-converted center and also
                    // carries its grid coordinates. The last argument is 1 only for block types
                    // that VoxelLighter reports as emitting light.
                    game.batch.emit(World.toWorld(s.xs[idx]) + shake, World.toWorld(s.ys[idx]) + s.yOffset,
                            World.toWorld(s.zs[idx]), 0.5f, 0f, 0f, 0f, light, tex[0], tex[2], type, s.xs[idx],
                            s.ys[idx], s.zs[idx], org.example.terrain.VoxelLighter.emitsLight(type) ? 1f : 0f);
                }
            }
        }
        // The shells an ability tore out of the ground, where they fly (their blocks go back into the world as they land).
        for (VoxelShell c : game.chunks) {
            // Only the shell's surfaceIndices are drawn, at VoxelLighter.MAX_LEVEL light and with
            // the emission flag always 0.
            for (int idx : c.surfaceIndices) {
                byte type = c.values[idx];
                if (TileTypes.visible[type]) game.batch.emit(World.toWorld(c.xs[idx]), World.toWorld(c.ys[idx]) + c.offsetY, World.toWorld(c.zs[idx]), 0.5f, 0f, 0f, 0f,
                        org.example.terrain.VoxelLighter.MAX_LEVEL, TileTypes.tileColors[type][0], TileTypes.tileColors[type][2], type, c.xs[idx], c.ys[idx], c.zs[idx], 0f);
            }
        }
    }

    /** Breaks an enemy apart: every box of its body is spawned as a flung shard. */
    void spawnShatter(Enemy e) {
        // Fling shards faster the harder the impact (carrying the shot's momentum),
        // with a little burst kick so they read as blasted apart, not dropped.
        float speed = Math.clamp(e.velocity.length() * 0.06f, 11f, 34f);
        // Speed is the impact speed scaled by 0.06 and clamped to 11..34. A velocity length of 100
        // gives 6, raised to 11, and a length of 1000 gives 60, capped to 34. The direction
        // follows the enemy's own velocity.
        windOffset.set(e.velocity);
        // Near-zero velocity cannot be normalized, so in that case the shards launch straight up
        // at the chosen speed.
        if (windOffset.lengthSquared() > 1e-4f) windOffset.normalize(speed);
        else windOffset.set(0, speed, 0);
        // Knockback adds on top of the launch, at half its horizontal strength and 0.3 of its
        // vertical strength.
        windOffset.add(e.knockback.x * 0.5f, e.knockback.y * 0.3f, e.knockback.z * 0.5f);
        anchorPos.set(e.position);
        drawIndex = e.serialId * 64; // seed per-enemy so fragment layouts vary
        e.flashTime = 0;             // no hit-flash over the breaking shell
        // Shatter mode turns each box renderEntity emits into one flung shard.
        batching = true;
        // White tint and zero flash are passed. Because batching is set, renderEntity skips the
        // rig update and reuses the last pose, and every emitPart or addBeamBatched box becomes a
        // shard while addSprite output is dropped.
        renderEntity(e, 1f, 1f, 1f, 0f);
        // The flag must be cleared right after, or the next normal renderEntity would turn that
        // enemy into shards too.
        batching = false;
        // The last numeric argument grows with the enemy type's move speed, at 0.4 plus 0.15 per
        // unit.
        game.impacts.play(ImpactEffects.ImpactKind.SHATTER, e.position, 0.4f + 0.15f * CreatureController.getMoveSpeed(e.type), false);
    }

    /** Rebuilds the cloud puffs for sky realms; other realms have none. */
    void buildClouds(WorldPreset realm) {
        // The list is cleared first, so switching to a realm without clouds leaves none behind.
        clouds.clear();
        if (realm != WorldPreset.SKY && realm != WorldPreset.ASGARD) return;
        // Seeding from the realm ordinal makes each realm rebuild the same layout every time.
        Random random = new Random(7 + realm.ordinal());
        for (int i = 0; i < realm.clouds; i++) {
            // Cluster centers span from 300 units before to 300 units past the map on x and z, the
            // same span renderClouds wraps over.
            float cx = -300f + random.nextFloat() * (game.world.width + 600f);
            float cz = -300f + random.nextFloat() * (game.world.depth + 600f);
            float cy = 4f + random.nextFloat() * 40f;
            // Indices 0, 3, 6 and so on produce no puffs but have already drawn their center
            // values, so 9 clouds yield 6 clusters and the layout of the rest stays stable.
            if (i % 3 != 0) {
                float size = 1f;
                // Each cluster gets 3 to 5 puffs. size stays 1, so the multipliers below leave the
                // offsets and extents unchanged.
                int puffs = 3 + random.nextInt(3);
                for (int j = 0; j < puffs; j++) {
                    clouds.add(new float[]{cx + (random.nextFloat() - 0.5f) * 24f * size,
                            cy + (random.nextFloat() - 0.5f) * 5f, cz + (random.nextFloat() - 0.5f) * 20f * size,
                            (10f + random.nextFloat() * 18f) * size, (4f + random.nextFloat() * 5f) * size,
                            (10f + random.nextFloat() * 12f) * size});
                }
            }
        }
    }

    /** Draws the drifting clouds, wrapping them around the map along x. */
    void renderClouds() {
        WorldPreset realm = game.world.realm;
        // The wrap span matches the -300..width+300 range that buildClouds scatters clouds over.
        float span = game.world.width + 600f;
        float r = Game.redOf(realm.cloudColor);
        float g = Game.greenOf(realm.cloudColor);
        float b = Game.blueOf(realm.cloudColor);
        // Hell-realm clouds are drawn at 0.03 alpha and all other realms at 0.12.
        float alpha = realm == WorldPreset.HELL ? 0.03f : 0.12f;
        for (float[] c : clouds) {
            // The cloud drifts 2.5 units per second along x. Java's % keeps the sign of the
            // dividend, so the second "+ span) % span" folds negatives back into range. Example
            // with width 400 (span 1000), c[0] 680 and gameTime 40: 680 + 100 + 300 = 1080, 1080 %
            // 1000 = 80, so x = -220.
            float x = -300f + ((c[0] + game.gameTime * 2.5f + 300f) % span + span) % span;
            game.batch.emit(x, c[1], c[2], c[3], c[4], c[5], 0f, 0f, r, g, b, alpha, 37, 37, 37, 37);
        }
        // Glow output queued by the cloud emits is flushed before anything else draws.
        game.fx.glow.flush();
    }

    /** Where the local grapple rope starts: the hand in first-person, beside the eye otherwise. */
    Vector3f getRopeOrigin() {
        Vector3f eye = game.player.getEyePosition(new Vector3f());
        Vector3f forward = game.player.getLookDirection(new Vector3f());
        // side is a horizontal unit vector derived from the player's yaw.
        Vector3f side = new Vector3f((float) Math.cos(game.player.yaw), 0f, (float) Math.sin(game.player.yaw));
        if (!game.thirdPerson) {
            // In first person the origin is the right-hand bone from modelState's last pose
            // update. The eye vector is reused only as storage for the result.
            return eye.set(modelState.rigPose.worldPositions[PlayerRig.BONE_HAND_R]);
        }
        // In third person the origin sits 0.6 ahead of the eye along the look direction, 0.3 to
        // the side and 0.3 below.
        return eye.fma(0.6f, forward).fma(0.3f, side).add(0f, -0.3f, 0f);
    }

    /** Draws the local player's grapple rope and its three-pronged hook. */
    void renderGrapple() {
        if (!game.player.pulling) return;
        Vector3f from = getRopeOrigin();
        Vector3f to = new Vector3f(game.player.pullTarget);
        Vector3f dir = new Vector3f(to).sub(from);
        float length = dir.length();
        // A target closer than 0.1 draws nothing, which also avoids dividing by a near-zero
        // length.
        if (length < 0.1f) return;
        dir.div(length);
        // The visible tip is pulled back to the ropeExtend fraction of the full length. A 20-unit
        // pull at extend 0.5 draws a 10-unit rope.
        to.set(from).fma(length * game.ropeExtend, dir);
        Vector3f side = new Vector3f(dir).cross(0f, 1f, 0f);
        // A vertical rope makes the cross product with world up vanish, so the x axis is used as
        // the side vector.
        if (side.lengthSquared() < 1e-4f) side.set(1f, 0f, 0f);
        side.normalize();
        // side, up and dir form an orthonormal frame that the wobble and hook prongs are laid out
        // in.
        Vector3f up = new Vector3f(side).cross(dir).normalize();
        // The segment count is about one per 1.2 units of drawn rope, clamped to 12..60. A fully
        // extended 20-unit rope gives 16 segments, and 100 units would give 83, capped to 60.
        int segments = Math.min(60, Math.max(12, (int) (length * game.ropeExtend / 1.2f)));
        float width = 0.07f;
        Vector3f prev = new Vector3f(from);
        Vector3f point = new Vector3f();
        for (int i = 1; i <= segments; i++) {
            float t = (float) i / segments;
            // sin(t*pi) is zero at both ends, so the wobble and sag never move the hand end or the
            // hook end.
            float envelope = (float) Math.sin(t * Math.PI);
            // The phase term t*18 - gameTime*40 makes the wobble travel along the rope over time.
            float wave = game.ropeWobble * envelope * (float) Math.sin(t * 18f - game.gameTime * 40f);
            float sag = (game.player.pulling ? 0f : 0.04f) * length * envelope * (1f - game.ropeExtend * 0.7f);
            point.set(from).lerp(to, t).fma(wave, side).fma(wave * 0.5f - sag, up);
            float glow = game.player.pulling ? 0.35f : 0f;
            // Each segment is emitted from the previous point to the current one with texture 54,
            // the same rope texture the remote rope uses.
            game.batch.emit(prev.x, prev.y, prev.z, point.x, point.y, point.z, width, 0.9f, 0.9f,
                    0.92f, glow, 54);
            prev.set(point);
        }
        Vector3f hook = new Vector3f(to);
        // The hook shank is a 0.35-long piece ending at the rope tip.
        game.batch.emit(hook.x - dir.x * 0.35f, hook.y - dir.y * 0.35f,
                hook.z - dir.z * 0.35f, hook.x, hook.y, hook.z, 0.1f, 1f, 1f, 1f,
                0f, 31);
        for (int i = 0; i < 3; i++) {
            // The three prongs sit 120 degrees apart. They spin at 20 rad/s while the rope is
            // still extending and hold still once ropeExtend reaches 1.
            double angle = i * Math.PI * 2.0 / 3.0 + game.gameTime * (game.ropeExtend < 1f ? 20 : 0);
            Vector3f spoke = new Vector3f(side).mul((float) Math.cos(angle)).fma((float) Math.sin(angle), up);
            // Each prong starts 0.3 behind the tip, reaches 0.22 outward and 0.05 forward, and the
            // barb then runs 0.2 forward and slightly back inward.
            Vector3f base = new Vector3f(hook).fma(-0.3f, dir);
            Vector3f tip = new Vector3f(base).fma(0.22f, spoke).fma(0.05f, dir);
            Vector3f barb = new Vector3f(tip).fma(0.2f, dir).fma(-0.05f, spoke);
            game.batch.emit(base.x, base.y, base.z, tip.x, tip.y, tip.z, 0.05f, 0.9f,
                    0.9f, 0.9f, 0f, 31);
            game.batch.emitLine(tip.x, tip.y, tip.z, barb.x, barb.y, barb.z, 0.045f, 0.7f,
                    1f, 0.25f, 0.8f);
        }
    }

    /**
     * The local player's pose. renderLocalPlayer writes and updates it, renderSelf draws it, and
     * getRopeOrigin reads its right-hand bone.
     */
    final Pose modelState = new Pose();

    /**
     * Created lazily by getLightMap and re-pointed at the current world on every later call.
     */
    private TerrainProbe lightMap;
    private RobotRenderer spriteRenderer;
    /**
     * Last velocity copied while alive, replayed into the pose while dead.
     */
    private final Vector3f lastPos = new Vector3f();

    // Cloth rig of the local body; rebuilt whenever the hero model changes.
    private RopeSim bodyLight;
    /**
     * Hero that bodyLight was built for. A mismatch with the current hero triggers the rebuild.
     */
    private Hero lastDim;

    /**
     * Result of the previous frame's near-body test, which widens the thresholds while the body is
     * hidden.
     */
    private boolean wasNear;
    // Softened body visibility (1 = fully shown, 0 = hidden at the lens).
    private float proximity = 1f;
    /**
     * Light direction passed as is to every cloth simulate call, both local and remote.
     */
    static final Vector3f LIGHT_DIR = new Vector3f(1.2f, 0, 0.6f);
    /**
     * One foot-drift tracker per owner, created on demand; key -1 is the local player.
     */
    private final Map<Integer, FootDriftTracker> viewLayers = new TreeMap<>();
    /**
     * Cape clip monitors, currently only filled for the local player under key -1.
     */
    private final Map<Integer, CapeClipMonitor> fpLayers = new TreeMap<>();
    /**
     * RANGE plus or minus STEP gives 22.5 and 27.5, the edges of the visibility band used in
     * renderTargetHighlights.
     */
    static final float RANGE = 25f;
    static final float STEP = 2.5f;
    /**
     * Scratch r, g, b and flash values exchanged with cosmetics.applyTint and enemyRegistry.tint.
     */
    private final float[] tintOut = new float[4];
    /**
     * 70 matches the low-health threshold that turns on pickup beacons in renderAll.
     */
    private static final float TOOL_SHIELD_MAX = 70f;
    /**
     * 9 squared is the 81 that renderAll compares squared pickup distance against for beacons.
     */
    private static final float BEACON_MIN_DIST = 9f;

    // A rig built for another model mis-sizes against the new one, so it is rebuilt on a model swap.
    static RopeSim ropeFor(Hero m, RopeSim cloth, Hero forModel) {
        // The existing simulation is kept only when it exists and was built for the same hero;
        // otherwise a fresh one is built from the hero's base rig and mesh. Callers remove the old
        // one from the cloth renderer before storing the result.
        return (cloth != null && forModel == m) ? cloth : new RopeSim(m.getBaseRig(), m.buildMesh());
    }

    TerrainProbe getLightMap() {
        // Re-binding on every call makes the probe follow a world swap without being rebuilt.
        if (lightMap == null) lightMap = new TerrainProbe(game.world);
        else lightMap.setTerrain(game.world);
        return lightMap;
    }

    RobotRenderer getSpriteRenderer() {
        // Built once over game.batch; its flag fields (slim, glowBatch, overlayBatch and the like)
        // are shared and reset by each caller after use.
        if (spriteRenderer == null) spriteRenderer = new RobotRenderer(game.batch);
        return spriteRenderer;
    }

    /**
     * Poses all bodies for this frame without drawing them; the draw methods later read these
     * poses.
     */
    void renderPlayers(float dt) {
        TerrainProbe anim = getLightMap();
        // Without a session (a solo game) the bodies are posed by the frame's time alone, a hitch capped at 0.1 s.
        float a = game.session != null ? game.session.interpolator.partial(dt) : Math.clamp(dt, 0f, 0.1f);
        // In the menu the local body is not re-posed. The local fraction is also scaled by
        // Camera.lightLevel, while remote bodies get the raw value.
        if (game.state != Game.GameState.MENU)
            renderLocalPlayer(a * org.example.render.Camera.lightLevel, anim);
        if (game.roster != null) {
            for (RemotePlayer ep : game.roster.units.values()) {
                // Players whose alive field is false are skipped entirely and keep their previous
                // pose.
                if (!ep.alive) continue;
                renderRemotePlayer(ep, a, anim);
            }
        }
        // Skins render only after every pose is filled in.
        game.skins.render(a);
    }

    int getRenderLayer() {
        // The render layer, also used as the team value, comes from SkinDraw for the local hero.
        return SkinDraw.layerFor(game, game.getHero());
    }

    private FootDriftTracker getLayer(int ownerId) {
        // The tracker label is "local" for negative ids and "remote" plus the id otherwise. Keys
        // stay ordered because the map is a TreeMap.
        return viewLayers.computeIfAbsent(ownerId, k -> new FootDriftTracker(k < 0 ? "local" : "remote" + k));
    }

    private void renderLocalPlayer(float frac, TerrainProbe anim) {
        PlayerController p = game.player;
        Pose m = modelState;
        Pose.CameraPose mv = m.camera;
        CameraDelta mot = p.animator;
        mot.offset.set(game.cameraPos);
        // range is the largest of the player's speed, half the wind aura strength and the trail
        // speed.
        mot.range = Math.max(p.speed, Math.max(0.5f * game.auras.wind.strength(), game.auras.trail.speed()));
        int team = getRenderLayer();
        // The camera delta carries the player and render layer packed into bits.
        mot.packedBits = CameraDelta.encodeCamera(p, team);
        // The camera rig adjustment runs only when a roster exists, i.e. in a multiplayer game.
        if (game.roster != null) game.cameraRig.apply(mot);
        // applyTo copies the camera delta into the pose first, and the fields set below then
        // overwrite their parts.
        mot.applyTo(mv);
        mv.position.set(p.position);
        if (game.state == Game.GameState.DEAD) mv.velocity.set(lastPos); // freeze so leg bob stops
        else lastPos.set(mv.velocity.set(p.velocity));
        mv.yaw = p.yaw;
        mv.pitch = p.pitch;
        mv.grounded = p.onGround;
        mv.crouching = p.crouchedDown;
        mv.sliding = p.sliding;
        // slam is true while the player crouches or rolls.
        mv.slam = p.crouching || p.isRolling();
        mv.dashing = p.dashTimer > 0;
        mv.hookRope = p.pulling;
        // Both the hook rope and reeling flags follow the single pulling state for the local
        // player.
        mv.reeling = p.pulling;
        mv.hookAnchor.set(p.pullTarget);
        mv.sprinting = game.boostSpeed > 0f;
        mv.rolling = p.isRolling();
        mv.dead = game.state == Game.GameState.DEAD;
        // Health maps to 0..1 over 0..100.
        mv.health = Math.clamp(p.health / 100f, 0f, 1f);
        mv.gripOffset = game.selectedWeapon.grip;
        game.cosmetics.apply(game.localPlayerId(), mv, game.selectedWeapon, m);
        mv.hideBody = !game.isInGame();
        // The animation frame advances with tickCount only while playing; any other state uses
        // frame 0.
        mv.animFrame = game.animations.frameFor(game.localPlayerId(),
                game.state == Game.GameState.PLAYING ? game.tickCount : 0);
        game.fx.glow.apply(game.localPlayerId(), mv, true);
        game.auras.apply(game.localPlayerId(), mv);
        // A landing only sets the flags when the landing speed is positive; otherwise earlier
        // values in the pose remain.
        if (p.landingSpeed > 0) {
            mv.landed = true;
            mv.landImpact = p.landingSpeed;
        }
        // Network interpolation, then weapon overrides, are applied last so they win over the
        // values set above.
        if (game.session != null) game.session.interpolator.apply(game.localPlayerId(), mv);
        if (game.combat.hasWeapon()) game.combat.weapon.apply(mv);
        // The contact array filled for owner -1 is handed back to posing.apply after the pose
        // update.
        float[] localContact = game.skins.posing.fill(-1, mv);
        m.update(frac, anim);
        if (FootDriftTracker.enabled) getLayer(-1).update(m, frac, anim);
        Hero mod = game.getHero();
        game.skins.posing.apply(-1, localContact, m, mod, team, Game.WHITE_TINT, getSpriteRenderer(), true);
        game.skins.applyPose(-1, m, mod, true, frac);

        // The cloth rig is rebuilt when it is missing or the hero changed, and the old rig goes to
        // renderer().remove before it is replaced.
        if (bodyLight == null || lastDim != mod) {
            if (bodyLight != null) game.renderer().remove(bodyLight);
            bodyLight = ropeFor(mod, bodyLight, lastDim);
            lastDim = mod;
        }
        // Layer settings are reapplied every frame, since the render layer can change without a
        // hero swap.
        SkinDraw.applyLayer(bodyLight.settings, mod, team);
        if (game.renderer().enabled) {
            // The cloth is only stepped while the cloth renderer is enabled; otherwise it keeps
            // its last state.
            bodyLight.simulate(frac, m.rigPose, anim, mv.velocity, LIGHT_DIR);
        }
        if (CapeClipMonitor.enabled && game.renderer().enabled)
            fpLayers.computeIfAbsent(-1, k -> new CapeClipMonitor("local")).sample(m, mod, bodyLight, frac);
    }

    /**
     * Mirrors renderLocalPlayer but builds the pose from the remote player's replicated flags and
     * abilities instead of the local controller.
     */
    private void renderRemotePlayer(RemotePlayer ep, float frac, TerrainProbe anim) {
        Pose.CameraPose c = ep.camera.camera;
        // The loadout fills the pose first, and the fields below overwrite their parts.
        ep.loadout.fill(c);
        c.position.set(ep.position);
        // Keep the last heading while dead so the body collapses along it.
        if (ep.isAlive()) ep.moveDir.set(c.velocity.set(ep.velocity));
        else c.velocity.set(ep.moveDir);
        c.yaw = ep.yaw;
        c.pitch = ep.pitch;
        // Flag bit 8 also makes renderGlowingEntities draw this player's rope, and bit 128 gives
        // that rope its glow.
        c.grounded = ep.hasFlag(1);
        c.sliding = ep.hasFlag(2);
        c.crouching = ep.hasFlag(4);
        c.hookRope = ep.hasFlag(8);
        c.reeling = ep.hasFlag(128);
        c.rolling = ep.hasFlag(16);
        c.sprinting = ep.hasFlag(32);
        c.dead = !ep.isAlive();
        c.slam = ep.hasAbility(2);
        c.dashing = ep.hasAbility(32);
        c.hookAnchor.set(ep.eyeTarget);
        // The weapon indexed by ep.kills supplies the grip here, the cosmetics below and the team
        // color in renderGlowingEntities.
        c.gripOffset = Game.Weapon.byIndex(ep.kills).grip;
        game.cosmetics.apply(ep.playerId, c, Game.Weapon.byIndex(ep.kills), ep.camera);
        c.health = Math.clamp(ep.health / 100f, 0f, 1f);
        c.hideBody = false;
        // Alive players take their animation frame from airTime clamped to 0..17; dead players use
        // frame 0.
        c.animFrame = ep.isAlive() ? game.animations.frameFor(ep.playerId, Math.clamp(ep.airTime, 0, 17)) : 0;
        game.fx.glow.apply(ep.playerId, c, true);
        game.auras.apply(ep.playerId, c);
        // Unlike the local path, session is used without a null check, so a roster with remote
        // players requires an active session.
        game.session.interpolator.apply(ep.playerId, c);
        float[] remoteContact = game.skins.posing.fill(ep.playerId, c);
        ep.camera.update(frac, anim);
        if (FootDriftTracker.enabled) getLayer(ep.playerId).update(ep.camera, frac, anim);
        Hero mod = Hero.fromIndex(ep.heroSlot);
        int team = ep.heroColor();
        game.skins.posing.apply(ep.playerId, remoteContact, ep.camera, mod, team,
                ep.getTintColor(), getSpriteRenderer(), false);
        game.skins.applyPose(ep.playerId, ep.camera, mod, false, frac);

        // On a remote player, weapon holds the cloth simulation and heroType the hero it was built
        // for; the rig is rebuilt the same way as the local one.
        if (ep.weapon == null || ep.heroType != mod) {
            if (ep.weapon != null) game.renderer().remove(ep.weapon);
            ep.weapon = ropeFor(mod, ep.weapon, ep.heroType);
            ep.heroType = mod;
        }
        SkinDraw.applyLayer(ep.weapon.settings, mod, team);
        if (game.renderer().enabled) ep.weapon.simulate(frac, ep.camera.rigPose, anim, c.velocity, LIGHT_DIR);
    }

    /** Draws a swarm projectile as a cluster of orbiting cubes. */
    private void renderMob(Projectile p) {
        // A grabbed projectile is drawn by GrabHelper instead.
        if (GrabHelper.renderGrabbed(game, p)) return;
        float s = Projectile.scaleFor(p.speed);
        // Multiplying the id by a fixed odd constant seeds a per-projectile hash, so each swarm
        // keeps its own cube layout from frame to frame.
        long seed = p.id * -7046029254386353131L;
        // The cube count grows with speed: 5 at speed 0 and 14 at speed 1.
        int n = 5 + Math.round(p.speed * 9f);
        // The swarm spins at 1.2 rad/s when visible and 4 rad/s otherwise, offset by the id so
        // neighbouring swarms are out of phase.
        float rot = game.gameTime * (p.visible ? 1.2f : 4f) + p.id;
        // A positive material takes its map color; material 0 or below uses a fixed default color.
        int baseRgb = p.material > 0 ? TileTypes.mapColor[p.material] : 9406070;
        for (int i = 0; i < n; i++) {
            // Each cube mixes its own hash, and different unitFloat slots of it give the cube
            // independent angle, elevation, radius, size and shade values.
            long qh = ChunkUtil.mix(seed + i * 7146057691288625177L);
            float a1 = ChunkUtil.unitFloat(qh, 1) * 6.283f + rot * (0.3f + ChunkUtil.unitFloat(qh, 4) * 0.2f);
            float el = (ChunkUtil.unitFloat(qh, 2) - 0.5f) * 2.6f;
            float rr = i == 0 ? 0f : s * (0.35f + 0.45f * ChunkUtil.unitFloat(qh, 3));   // i==0 = core
            // The angle and elevation are turned into a point on a sphere of radius rr around the
            // projectile.
            float cx = p.position.x + (float) (Math.cos(a1) * Math.cos(el)) * rr;
            float cy = p.position.y + (float) Math.sin(el) * rr;
            float cz = p.position.z + (float) (Math.sin(a1) * Math.cos(el)) * rr;
            // The core cube is 0.75 of the swarm scale; orbiting cubes get 0.35 to 0.6 of it.
            float cube = i == 0 ? s * 0.75f : s * (0.35f + 0.25f * ChunkUtil.unitFloat(qh, 5));
            float shade = 0.8f + 0.35f * ChunkUtil.unitFloat(qh, 6);
            game.batch.emit(cx, cy, cz, cube, cube, cube, a1,
                    Game.redOf(baseRgb) * shade, Game.greenOf(baseRgb) * shade, Game.blueOf(baseRgb) * shade, 0f);
        }
        // Visible swarms also get four small markers orbiting a quarter turn apart, just outside
        // the swarm radius.
        if (p.visible) {
            for (int i = 0; i < 4; i++) {
                double ga = game.gameTime * 2f + i * Math.PI / 2;
                float sx = p.position.x + (float) Math.cos(ga) * (s + 0.25f);
                float sz = p.position.z + (float) Math.sin(ga) * (s + 0.25f);
                game.batch.emit(sx, p.position.y + (float) Math.sin(game.gameTime * 3f + i) * s * 0.5f, sz,
                        0.07f, 0.16f, 0.03f, (float) ga, 0.4f, 1f, 0.8f, 1f);
            }
        }
    }

    void renderSelf() {
        // A dead player outside the game draws nothing.
        if (game.state == Game.GameState.DEAD && !game.isInGame()) return;
        PlayerController me = game.player;
        // Outside the game reveal is 0; in game it is the control factor, or 1 while dashing.
        float reveal = game.isInGame()
                ? Math.max(me.controlFactor, me.dashTimer > 0 ? 1f : 0f)
                : 0f;
        // onTarget means first person with the camera effectively inside the body: a shoulder
        // distance under 1, or windPos within 1.4 of the body point at 55% height.
        boolean onTarget = !game.thirdPerson && (
                game.shoulderCamera.getDistance() < 1.0f ||
                game.windPos.distance(me.position.x, me.position.y + me.getHeight() * 0.55f, me.position.z) < 1.4f);
        float bdist = game.windPos.distance(me.position.x, me.position.y + me.getHeight() * 0.55f, me.position.z);
        // Hysteresis: once hidden, the camera must move a little further away before the body returns.
        float reveal2 = wasNear ? 0.3f : 0f;
        // A shown body hides at shoulder distance 1.8 or body distance 2.0 and only reappears past
        // 2.1 or 2.3, so small camera jitter does not flicker it.
        wasNear = onTarget || (!game.thirdPerson && (game.shoulderCamera.getDistance() < 1.8f + reveal2 || bdist < 2.0f + reveal2));
        float pdt = Math.clamp(game.frameDelta, 0f, 0.1f);
        // With dt capped at 0.1, the body fades out at 6 per second (about 0.17 s) and back in at
        // 4 per second (0.25 s).
        proximity = wasNear ? Math.max(0f, proximity - pdt * 6f)
                            : Math.min(1f, proximity + pdt * 4f);
        // Outside the game the fade is forced: fully shown, or hidden when dead.
        if (!game.isInGame()) proximity = game.state != Game.GameState.DEAD ? 1f : 0f;
        if (ClothRenderer.CLOTH_LOG) {
            ClothRenderer.watched = bodyLight;
            if (game.isInGame() && bodyLight != null && proximity <= 0.01f) game.renderer().watchedHiddenClose++;
        }
        // The cloth is queued with the fade as its strength and skipped once fully hidden.
        if (bodyLight != null && proximity > 0f)
            game.renderer().enqueue(bodyLight, proximity);
        getSpriteRenderer().focusPoint = (game.isInGame() && !game.thirdPerson) ? game.windPos : null;
        // headScale is a static shared by every draw, so it is saved here and restored at the end;
        // first person forces it to 1.
        float _hsSelf = RobotRenderer.headScale;
        if (!game.thirdPerson) RobotRenderer.headScale = 1f;
        // meStart marks where the body's boxes begin in the batch, so the wardrobe and glow passes
        // below touch only this body.
        int meStart = game.batch.count();
        getSpriteRenderer().slim = true;
        float selfDist = game.windPos.distance(me.position.x, me.position.y + 1f, me.position.z);
        // An ink outline is added only when the camera is outside the body and more than 2.2 units
        // away; its size grows with distance, e.g. 0.014 at 10 units.
        if (INK_ENABLED && game.isInGame() && !onTarget && selfDist > 2.2f) {
            getSpriteRenderer().glowBatch = game.inkBatch;
            getSpriteRenderer().glowSize = 0.006f + selfDist * 0.0008f;
        }
        getSpriteRenderer().withHidden(getRenderLayer(), game.skins.posing.fill(-1))
            .renderWithTint(modelState, game.getHero(), Game.WHITE_TINT, game.selectedWeapon.color, game.shake > 0, me.speed, reveal, game.gameTime,
                    game.isInGame() ? null : game.windPos, game.chargeAmount, me.pitch);
        // These fields belong to the shared sprite renderer and must be cleared before other
        // bodies draw.
        getSpriteRenderer().glowBatch = null;
        getSpriteRenderer().slim = false;
        // The cloth follows the body part offset that the sprite draw just produced.
        if (bodyLight != null)
            bodyLight.offset.set(getSpriteRenderer().partOffset);
        if (!game.isInGame())
            game.wardrobe.drawSelf(modelState, game.getHero(), getRenderLayer(),
                    game.skins.posing.fill(-1), game.selectedWeapon.color, game.selectedWeapon, game.renderer().enabled ? bodyLight : null, meStart);
        game.fx.glow.apply(game.localPlayerId(), meStart, game.shake > 0 && game.isInGame() && game.state == Game.GameState.PLAYING);
        // Cosmetic gear and a held weapon are mutually exclusive in game: one or the other is
        // drawn.
        if (game.isInGame() && !game.combat.hasWeapon()) game.cosmetics.draw(modelState, game.localPlayerId(), game.selectedWeapon, !game.thirdPerson ? game.windPos : null);
        if (game.isInGame() && game.combat.hasWeapon()) game.combat.weapon.draw(modelState);
        // Wings are drawn only while shielded, playing and not viewed from inside the body.
        if (me.shielded && game.state == Game.GameState.PLAYING && !onTarget) {
            renderWings(modelState, me.velocity, me.yaw);
        }
        RobotRenderer.headScale = _hsSelf;
        getSpriteRenderer().focusPoint = null;
    }

    /**
     * Updates the per-player reveal state and draws glow silhouettes for revealed
     * players, plus an x-ray outline for pickable players hidden behind terrain.
     */
    void renderTargetHighlights() {
        if (game.roster == null) return;
        // The periodic pulse is on during the first 1.5 s of every 12 s of game time, only for the
        // Sigrun hero while playing.
        boolean ravenVision = game.getHero() == Hero.SIGRUN && game.state == Game.GameState.PLAYING
                && (game.gameTime % 12f) <= 1.5f;   // periodic reveal pulse
        Vector3f eye = game.windPos;
        for (RemotePlayer ep : game.roster.units.values()) {
            ep.lean = Math.max(0, ep.lean - game.frameDelta);
            // The flags are reset before the skip checks, so a skipped player ends the frame
            // unrevealed and not glowing.
            ep.revealed = false;
            ep.glowing = false;
            if (!ep.alive || !ep.isAlive() || game.state == Game.GameState.MENU || game.cinematic.isPlaying()) continue;
            if (game.matchController.spectator.isViewingTarget(ep)) continue;
            // An override state of 0 hides the player from highlights entirely.
            if (game.combat.marks.overrideState(ep.playerId) == 0) continue;

            float dist = eye.distance(ep.position.x, ep.position.y + 1f, ep.position.z);
            // A player counts as occluded when either the ray to 1.1 or the ray to 1.7 above their
            // feet is blocked.
            ep.occluded = blocked(eye, ep.position.x, ep.position.y + 1.1f, ep.position.z, dist)
                    || blocked(eye, ep.position.x, ep.position.y + 1.7f, ep.position.z, dist);
            int _stage = game.roster.espMode;
            // Candidates are PvP opponents not currently locked on. Non-candidates are shown
            // whenever espMode is non-zero; candidates need one of the listed reasons.
            boolean _candidate = game.pvpMode && !game.combat.marks.lockedOn(ep.playerId);
            boolean _show = !_candidate ? (_stage != 0)
                    : _stage == 2 || ravenVision
                    || (_stage != 0 && ep.lean > 0)
                    || game.camp.isRavenCamp(ep.playerId)
                    || game.matchController.spectator.isActive()
                    || game.combat.marks.isTargeted(ep.playerId);
            int _hov = game.combat.marks.overrideState(ep.playerId); // 1 = show, 0 = hide, negative = no override
            if (_hov >= 0) _show = _hov == 1;
            int tint = RemotePlayer.colorOf(ep.playerId);
            // Shown candidates have their color pulled 78% toward a fixed highlight color before
            // marks may replace it.
            if (_candidate && _show) tint = blend(tint, 16722458, 0.78f);
            int shownTint = game.combat.marks.tintFor(ep.playerId, tint);
            ep.tint = shownTint;
            ep.pickable = _candidate;
            // Between 22.5 and 27.5 the previous visible value is kept.
            if (dist > 27.5f) ep.visible = true;        // hysteresis band around RANGE
            else if (dist < 22.5f) ep.visible = false;
            // The silhouette fades to 0 only when the player is inside the near band and occluded;
            // otherwise it targets full strength.
            float target = (!ep.visible && ep.occluded) ? 0f : 1f;
            // The fade rises at 5 per second and falls at 2.5 per second, clamped at the target.
            ep.scale = target > ep.scale ? Math.min(target, ep.scale + game.frameDelta * 5f)
                                               : Math.max(target, ep.scale - game.frameDelta * 2.5f);
            ep.revealed = _show;
            ep.glowing = _show && ep.scale > 0.01f;
            float tx = Game.redOf(shownTint), ty = Game.greenOf(shownTint), tz = Game.blueOf(shownTint);
            Hero mod = Hero.fromIndex(ep.heroSlot);
            getSpriteRenderer().slim = true;
            if (ep.glowing) {
                getSpriteRenderer().overlayBatch = game.glowBatch;
                getSpriteRenderer().glowColor[0] = tx;
                getSpriteRenderer().glowColor[1] = ty;
                getSpriteRenderer().glowColor[2] = tz;
                // Alpha falls with distance but never below 0.45: at 40 units it is 0.9, and at
                // 200 units it is clamped to 0.45, then multiplied by the fade.
                getSpriteRenderer().overlayAlpha = Math.clamp(1.15f - dist / 160f, 0.45f, 1f)
                        * ep.scale;
                // The glow spread widens by 0.0012 per unit of distance on top of 0.02.
                getSpriteRenderer().overlaySpread = 0.02f + dist * 0.0012f;
                getSpriteRenderer().renderWithTint(ep.camera, mod, ep.getTintColor(),
                        0, false, 0, 0, game.gameTime);
            }
            // Behind-wall x-ray: an outline that grows with distance so it stays readable past occluders.
            float xray = (_candidate && ep.occluded && dist > 2.5f)
                    ? (_show ? ep.scale : 1f) : 0f;
            if (xray > 0.01f) {
                int gc = game.combat.marks.tintFor(ep.playerId, RemotePlayer.colorOf(ep.playerId));
                getSpriteRenderer().overlayBatch = game.inkBatch;
                getSpriteRenderer().glowColor[0] = Game.redOf(gc);
                getSpriteRenderer().glowColor[1] = Game.greenOf(gc);
                getSpriteRenderer().glowColor[2] = Game.blueOf(gc);
                getSpriteRenderer().overlayAlpha = 1.0f;
                // At 20 units the outline spread is 0.075, scaled by the x-ray strength.
                getSpriteRenderer().overlaySpread = (0.025f + dist * 0.0025f) * xray;
                getSpriteRenderer().renderWithTint(ep.camera, mod, ep.getTintColor(), 0, false, 0, 0, game.gameTime);
            }
            // The overlay settings are cleared after each player so the next draw starts without
            // them.
            getSpriteRenderer().overlayBatch = null;
            getSpriteRenderer().overlaySpread = 0f;
        }
        getSpriteRenderer().slim = false;
    }

    /** Occlusion test: is there solid terrain between the eye and a point on a target? */
    private boolean blocked(Vector3f eye, float tx, float ty, float tz, float dist) {
        // Targets within 0.5 count as blocked, since the direction would be unreliable.
        if (dist < 0.5f) return true;
        float dx = (tx - eye.x) / dist, dy = (ty - eye.y) / dist, dz = (tz - eye.z) / dist;
        World.RayHit hit = game.world.castRay(eye.x, eye.y, eye.z, dx, dy, dz, dist);
        // A hit counts only if it lands more than 0.5 short of the target, so terrain at the
        // target itself does not occlude it.
        return hit != null && hit.distance() < dist - 0.5f;
    }

    /** Linear blend of two packed 0xRRGGBB colors. */
    private static int blend(int a, int b, float t) {
        // t = 0 returns a and t = 1 returns b. For a red channel of 200 blended toward 0 at t =
        // 0.78, the result is round(200 * 0.22) = 44.
        int r = Math.round(((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int g = Math.round(((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = Math.round((a & 255) * (1 - t) + (b & 255) * t);
        return r << 16 | g << 8 | bl;
    }

    /** Draws the bodies, gear, wings, cloth and grapple ropes of remote players. */
    void renderGlowingEntities() {
        if (game.roster == null) return;
        // The arrival cutscene draws its own figures (the loop runs it) while it plays.
        if (game.cinematic.isPlaying()) return;
        Vector3f apex = new Vector3f();
        for (RemotePlayer ep : game.roster.units.values()) {
            if (!ep.alive) continue;
            // In PvP dead players are not drawn at all.
            if (!ep.isAlive() && game.pvpMode) continue;
            // Living players are skipped when the spectator views through them or their override
            // state is 0.
            if (ep.isAlive() && (game.matchController.spectator.isViewingTarget(ep) || game.combat.marks.overrideState(ep.playerId) == 0)) continue;
            // Ability bit 8 selects the reckless skin and also drives the glow pass below.
            boolean skinReckless = ep.hasAbility(8);
            // Abilities 1 or 32 give a full reveal; without either the reveal is 0.
            float reveal = !ep.hasAbility(1) && !ep.hasAbility(32) ? 0f : 1f;
            int team = Game.Weapon.byIndex(ep.kills).color;
            // _s marks this body's first batch entry, so the glow pass applies only to its boxes.
            int _s = game.batch.count();
            getSpriteRenderer().slim = true;
            float _eDist = game.windPos.distance(ep.position.x, ep.position.y + 1f, ep.position.z);
            // Same ink rule as the local body: more than 2.2 units away, with size growing with
            // distance.
            if (INK_ENABLED && _eDist > 2.2f) {
                getSpriteRenderer().glowBatch = game.inkBatch;
                getSpriteRenderer().glowSize = 0.006f + _eDist * 0.0008f;
            }
            getSpriteRenderer().withHidden(ep.heroColor(), game.skins.posing.fill(ep.playerId))
                    .renderWithTint(ep.camera, Hero.fromIndex(ep.heroSlot), ep.getTintColor(),
                            team, skinReckless, ep.camera.camera.range,
                            reveal, game.gameTime);
            getSpriteRenderer().glowBatch = null;
            getSpriteRenderer().slim = false;
            game.fx.glow.apply(ep.playerId, _s, skinReckless && ep.isAlive());
            game.cosmetics.draw(ep.camera, ep.playerId, Game.Weapon.byIndex(ep.kills), null);
            if (ep.shielded) renderWings(ep.camera, ep.velocity, ep.yaw);
            // The cloth rig prepared in renderRemotePlayer is queued for drawing here.
            if (ep.weapon != null) game.renderer().enqueue(ep.weapon);
            if (ep.isAlive() && ep.hasFlag(8)) {
                // Grapple rope from the hand to the hooked point.
                apex.set(ep.camera.rigPose.worldPositions[PlayerRig.BONE_HAND_R]);
                Vector3f hookPoint = ep.eyeTarget;
                game.batch.emit(apex.x, apex.y, apex.z, hookPoint.x, hookPoint.y, hookPoint.z, 0.07f,
                        0.9f, 0.9f, 0.92f, ep.hasFlag(128) ? 0.35f : 0f, 54);
            }
        }
    }

    void renderAll() {
        // The hero select screen animates only while the menu shows its heroes page.
        if (game.state == Game.GameState.MENU && game.menu.page == MenuScreen2.Page.HEROES)
            game.menu.heroSelect.update(game.frameDelta);
        // Order matters for shared state: ropes and remote players first, then the ticks, then
        // enemies, projectiles, pickups, terrain and finally the shatter shards.
        renderGrapple();
        renderGlowingEntities();
        game.skins.tick();
        game.animations.tick();
        game.decals.tick();
        game.camp.renderAll();
        game.fx.tick();
        game.auras.tick();
        // Enemies
        for (Enemy e : game.enemies) {
            if (e.removed) continue;
            // Enemies hidden by an aura are skipped, and none of their overlays are drawn.
            if (game.auras.isHidden(e)) continue;
            float lr = 1f, lg = 1f, lb = 1f, lflash = 0f;
            // Seekers toggle between two outline colors every 1/6 s of game time, i.e. three
            // blinks per second.
            int eCol = (e.type == Enemy.Type.SEEKER && ((int) (game.gameTime * 6f) % 2 == 0)) ? 16769088 : 16722458;
            // The contact fade is 0 within 0.8 of the hull and 1 from 4.0 beyond it. A hull of 1
            // at distance 3 gives (3 - 1 - 0.8) / 3.2 = 0.375.
            float ef = Math.clamp((e.position.distance(game.windPos) - e.type.radius * e.type.scale - 0.8f) / 3.2f, 0f, 1f);   // contact fade
            // ethin ranges from 0.3 when touching to 1 when clear.
            float ethin = 0.3f + 0.7f * ef;
            if (e.flashTime > 0) {
                // Hit flash: a brief brightness spike, softened up close.
                float boost = 1f + 1.2f * ethin;
                lr = lg = lb = boost;
                lflash = 0.6f * ethin;
                eCol = 16777215;
            }
            // A stun replaces the flash values, alternating warm and cool every 1/8 s, i.e. four
            // cycles per second.
            if (e.isStunned()) {
                boolean on = ((int) (game.gameTime * 8f)) % 2 == 0;
                lr = on ? 1.9f : 0.6f; lg = on ? 1.1f : 1.0f; lb = on ? 0.35f : 1.9f;
                lflash = 0.35f;
                eCol = 16751136;
            }
            // Cosmetic tints multiply the color and can only raise the flash.
            if (game.cosmetics.applyTint(e, tintOut)) {
                lr *= tintOut[0]; lg *= tintOut[1]; lb *= tintOut[2];
                lflash = Math.max(lflash, tintOut[3]);
            }
            // tintOut is loaded with the current values because the registry both reads and writes
            // it.
            if (e.affixed) {
                tintOut[0] = lr; tintOut[1] = lg; tintOut[2] = lb; tintOut[3] = lflash;
                game.enemyRegistry.tint(e, tintOut);
                lr = tintOut[0]; lg = tintOut[1]; lb = tintOut[2]; lflash = tintOut[3];
            }
            // The hit boost is additive and reaches full strength for any hitTimer of 0.6 or more.
            if (e.hitTimer > 0) {
                float h = Math.min(1f, e.hitTimer / 0.6f);
                lr += h * 1.6f; lg += h * 0.9f; lb += h * 0.2f;
                lflash = Math.max(lflash, h * 0.8f);
            }
            // The outline needs the setting on, the camera outside the enemy hull and a contact
            // fade of at least 0.12; otherwise outlineColor is -1, meaning none.
            outlineColor = game.settings.enemyOutlines && !isNearPlayer(e) && !(ef < 0.12f)
                    ? eCol : -1;
            // The width grows by 0.0018 per unit of distance and shrinks up close with the contact
            // fade.
            outlineWidth = (0.022f + e.position.distance(game.windPos) * 0.0018f) * (0.3f + 0.7f * ef);
            // When no colored outline applies, the ink pass still gives a thin dark edge unless
            // the camera is inside the hull.
            if (outlineColor < 0 && INK_ENABLED && !isNearPlayer(e)) {
                outlineColor = 2761267;
                outlineWidth = 0.006f + e.position.distance(game.windPos) * 0.0008f;
            }
            int affix = game.enemyRegistry.frameOf(e);
            // An affix frame color replaces any other outline, except up close or during a hit
            // flash.
            if (affix >= 0 && !isNearPlayer(e) && ef >= 0.12f && e.flashTime <= 0) {
                outlineColor = affix;
                outlineWidth = (0.030f + e.position.distance(game.windPos) * 0.0022f) * (0.3f + 0.7f * ef);
            }
            if (e.frozen)
                renderEntity(e, lr, lg, lb, lflash);
            else
                renderEntity(e, lr, lg, lb, lflash);
            // Clearing the outline keeps later world-space boxes, such as wings or the alert mark,
            // from being outlined.
            outlineColor = -1;
            game.cosmetics.clear(e);
            if (e.isAlerted()) {
                // Floating exclamation mark over alerted enemies
                float markY = e.position.y + e.type.halfHeight * e.type.scale + 0.9f + (float) Math.sin(game.gameTime * 8f) * 0.1f;
                game.batch.emit(e.position.x, markY + 0.25f, e.position.z, 0.14f, 0.4f, 0.14f, 0f, 1f, 0.15f, 0.1f, 1f);
                game.batch.emit(e.position.x, markY - 0.12f, e.position.z, 0.14f, 0.14f, 0.14f, 0f, 1f, 0.15f, 0.1f, 1f);
            }
        }

        // Projectiles
        for (Projectile p : game.projectiles) {
            if (p.hidden) continue;
            if (p.kind == 0) {
                // The streak and core lie along the direction of flight.
                Vector3f d = new Vector3f(p.velocity).normalize();
                // Bullet: a short streak plus a small core.
                game.batch.emitLine(p.position.x - d.x * 0.35f, p.position.y - d.y * 0.35f, p.position.z - d.z * 0.35f,
                        p.position.x + d.x * 0.25f, p.position.y + d.y * 0.25f, p.position.z + d.z * 0.25f, 0.2f, 0.25f, 0.3f, 0.22f, 0f);
                game.batch.emit(p.position.x + d.x * 0.3f, p.position.y + d.y * 0.3f, p.position.z + d.z * 0.3f, 0.12f, 9305946, 1f);
            } else if (p.kind == 2) {
                // Fireball: pulsing core + counter-spinning shell.
                float s = 0.5f + (float) Math.sin(game.gameTime * 25f) * 0.07f;
                game.batch.emit(p.position.x, p.position.y, p.position.z, s, s, s, game.gameTime * 6f, 1f, 0.45f, 0.1f, 1f);
                game.batch.emit(p.position.x, p.position.y, p.position.z, s * 0.6f, s * 0.6f, s * 0.6f, -game.gameTime * 8f, 1f, 0.9f, 0.5f, 1f);
            } else if (p.kind == 3) {
                // Cyan plasma bolt, flickering; faster ones render bigger.
                float s = 0.55f + (float) Math.sin(game.gameTime * 30f) * 0.08f + p.speed * 0.3f;
                game.batch.emit(p.position.x, p.position.y, p.position.z, s, s, s, game.gameTime * 7f, 0.3f, 0.9f, 1f, 1f);
                game.batch.emit(p.position.x, p.position.y, p.position.z, s * 0.55f, s * 0.55f, s * 0.55f, -game.gameTime * 9f, 1f, 1f, 1f, 1f);
            } else if (p.kind == 5) {
                renderMob(p);
            } else if (p.kind == 7) {
                game.chainController.renderRope(p);
            } else if (p.kind == 8) {
                game.chainController.renderSeed(p);
            } else if (Projectile.isExplosive(p.kind)) {
                game.weapons.renderProjectile(p);
            } else if (p.kind == 1) {
                float s = 0.36f + (float) Math.sin(game.gameTime * 30f) * 0.06f;
                game.batch.emit(p.position.x, p.position.y, p.position.z, s, 16734975, 1f);
            }
        }
        // Pickups get a tall beacon beam while the player's health is low.
        boolean tool = !game.isPaused() && game.player.health > 0 && game.player.health <= 70f;
        for (Particle d : game.particleList) {
            // Each pickup bobs 0.08 and pulses by its own phase, so neighbours move out of step.
            float bob = (float) Math.sin(game.gameTime * 4f + d.spinPhase) * 0.08f;
            float beamPulse = 0.42f + (float) Math.sin(game.gameTime * 8f + d.spinPhase) * 0.05f;
            // Visible pickups draw a translucent cube with a colored band on top taken from their
            // group; the rest draw a pulsing core with a white cross.
            if (d.visible) {
                game.batch.emit(d.position.x, d.position.y + bob, d.position.z, 0.42f, 0.30f, 0.30f,
                        d.spinPhase, 0f, 1f, 1f, 1f, 0.10f, 36, 36, 36, 36);
                int band = d.group;
                game.batch.emit(d.position.x, d.position.y + bob + 0.20f, d.position.z, 0.16f, 0.08f, 0.16f,
                        d.spinPhase, Game.redOf(band), Game.greenOf(band), Game.blueOf(band), 1f);
            } else {
                float by = d.position.y + bob;
                game.batch.emit(d.position.x, by, d.position.z, beamPulse, beamPulse, beamPulse, d.spinPhase, 0.25f, 1f, 0.4f, 1f);
                game.batch.emit(d.position.x, by, d.position.z, 0.5f, 0.13f, 0.13f, d.spinPhase, 1f, 1f, 1f, 1f);
                game.batch.emit(d.position.x, by, d.position.z, 0.13f, 0.5f, 0.13f, d.spinPhase, 1f, 1f, 1f, 1f);
                // Beacons appear only farther than 9 units from the player (81 is 9 squared), as a
                // 3.2-tall beam centered 1.9 above the pickup.
                if (tool && d.position.distanceSquared(game.player.position) > 81f)
                    game.batch.emit(d.position.x, by + 1.9f, d.position.z, 0.045f, 3.2f, 0.045f, 0f, 0.35f, 1f, 0.5f, 1f);
            }
        }

        renderFoliage();
        // A death position is passed to the shard draw only in first person outside the menu, not
        // while rolling, and with no dev camera override.
        boolean localDead = !game.thirdPerson && game.state != Game.GameState.MENU && !game.player.isRolling()
                && DevTestHarness.watchSpec == null && DevTestHarness.camOverride == null;
        // The shard draw is timed as profiler stage 20.
        long t0 = HitchProfiler.beginStage();
        game.shatter.draw(game.viewMatrix, game.projectionMatrix, game.windPos,
                localDead ? new Vector3f(game.deathPos.x, game.deathPos.y - 0.5f, game.deathPos.z) : null);
        HitchProfiler.endStage(20, t0);
    }

    /**
     * Read once at class load from the cragnarok.ink system property, which defaults to true; any
     * value other than "true", ignoring case, turns the ink outlines off.
     */
    static final boolean INK_ENABLED = Boolean.parseBoolean(System.getProperty("cragnarok.ink", "true")), inkEnabled = INK_ENABLED;
    /**
     * -1 means no outline; any other value is a packed 0xRRGGBB color for the inflated hull.
     */
    int outlineColor = -1;
    float outlineWidth;
    /**
     * Origin and uniform scale of the current entity; every object-local box is placed relative to
     * these.
     */
    float originX;
    float originY;
    float originZ;
    float scale;
    /**
     * Yaw, pitch and roll of the current entity, passed to the batch per box; they match the
     * angles the basis matrix was built from.
     */
    float rotX;
    float rotY;
    float rotZ;
    /**
     * Row-major 3x3 basis of the current entity, written by renderEntity.
     */
    private final float[] matrix = new float[9];
    /**
     * Default tint used by the addPart overloads that take no color. tintA fills the alpha slot
     * and is set from the enemy's flash amount.
     */
    float tintR = 1f;
    float tintG = 1f;
    float tintB = 1f;
    float tintA;
    /**
     * Created on the first renderEntity call and reused for every enemy after that.
     */
    private Context net;
    private final Vector3f tmpPos = new Vector3f();

    void addPart(float x, float y, float z, float sx, float sy, float sz, float r, float g, float b, float a) {
        // Colored parts with no texture pass -1 for both faces.
        addPart(x, y, z, sx, sy, sz, r, g, b, a, -1, -1);
    }

    void addPart(float x, float y, float z, float sx, float sy, float sz, float r, float g, float b, float a,
            int texSide, int texTop) {
        // Parts take the current entity's rotation unchanged; addPartRotated adds offsets to it.
        emitPart(x, y, z, sx, sy, sz, rotX, rotY, rotZ, r, g, b, a, texSide, texTop);
    }

    /** Emits one object-local box of the current entity, transformed to world space. */
    private void emitPart(float x, float y, float z, float sx, float sy, float sz, float yaw, float pitch, float roll,
            float r, float g, float b, float a, int texSide, int texTop) {
        float[] m = matrix;
        // World position is origin + M * local * scale. With an identity basis, scale 2, local
        // (0.5, 1, 0) and origin (10, 5, 3) the box lands at (11, 7, 3).
        float wx = originX + (m[0] * x + m[1] * y + m[2] * z) * scale;
        float wy = originY + (m[3] * x + m[4] * y + m[5] * z) * scale;
        float wz = originZ + (m[6] * x + m[7] * y + m[8] * z) * scale;
        // Squash toward the entity origin: scaleY squashes y, scaleX squashes x and z.
        if (scaleY != 1f || scaleX != 1f) {
            wx = originX + (wx - originX) * scaleX;
            wy = originY + (wy - originY) * scaleY;
            wz = originZ + (wz - originZ) * scaleX;
            sx *= scaleX;
            sy *= scaleY;
            sz *= scaleX;
        }
        if (batching) {
            // Shards under 0.004 of world volume are dropped: a 0.1 cube at scale 1.5 has volume
            // 0.0034 and yields no shard.
            if (sx * sy * sz * scale * scale * scale < 0.004f) return;
            float wfx = windOffset.x, wfz = windOffset.z;
            if (windDir.lengthSquared() > 0) {
                // Push the shard outward along windDir on whichever side of the origin it sits.
                float s = (wx - originX) * windDir.x + (wz - originZ) * windDir.z >= 0 ? 1f : -1f;
                wfx += windDir.x * s;
                wfz += windDir.z * s;
            }
            // Shard colors are capped at 1.2 per channel and alpha is scaled by 0.6. Every shard
            // shares the launch anchor, and its index comes from the running counter.
            game.shatter.spawn(wx, wy, wz, sx * scale, sy * scale, sz * scale, yaw, pitch, roll,
                    Math.min(r, 1.2f), Math.min(g, 1.2f), Math.min(b, 1.2f),
                    a * 0.6f, texSide, texTop,
                    wfx, windOffset.y, wfz,
                    anchorPos, 5f, drawIndex++, 8f);
            return;
        }
        game.batch.emit(wx, wy, wz, sx * scale, sy * scale, sz * scale, yaw, pitch, roll, r, g, b, a, texSide, texSide, texSide, texTop);
        // Outline: an inflated hull in the outline color behind the box.
        if (outlineColor >= 0 && sx * scale > 0.06f && sy * scale > 0.06f && sz * scale > 0.06f) {
            // Doubling the width adds it to the full size, so the hull sticks out by outlineWidth
            // on each face.
            float ow = outlineWidth * 2f;
            // When the camera is inside the inflated hull (with a 0.45 margin), no hull is drawn.
            if (insideBox(wx, wy, wz, sx * scale + ow, sy * scale + ow, sz * scale + ow)) return;
            game.inkBatch.emit(wx, wy, wz, sx * scale + ow, sy * scale + ow, sz * scale + ow, yaw, pitch, roll,
                    Game.redOf(outlineColor), Game.greenOf(outlineColor), Game.blueOf(outlineColor), 1f, -1, -1, -1, -1);
        }
    }

    /** isNearPlayer under the name the dev lineup reads: the camera stands in the enemy, so it gets no outline. */
    boolean isHighlighted(Enemy e) {
        return isNearPlayer(e);
    }

    /** Whether the camera is within the enemy's hull radius (outlines are suppressed there). */
    private boolean isNearPlayer(Enemy e) {
        // reach is 1.3 times the scaled hull radius plus 0.3; radius 0.5 at scale 2 gives 1.6.
        // Squared distances are compared to avoid a square root.
        float reach = e.type.radius * e.type.scale * 1.3f + 0.3f;
        return e.position.distanceSquared(game.windPos) < reach * reach;
    }

    /** Whether the camera lies inside this oriented box (with a 0.45 margin), in the current entity's basis. */
    private boolean insideBox(float bx, float by, float bz, float sx, float sy, float sz) {
        float[] M = matrix;
        float dx = game.windPos.x - bx, dy = game.windPos.y - by, dz = game.windPos.z - bz;
        float pad = 0.45f;
        // Multiplying the offset by the transpose (the basis columns) undoes the rotation and
        // expresses the camera in the box's own axes, where each axis is compared against half its
        // size plus the margin.
        return Math.abs(M[0] * dx + M[3] * dy + M[6] * dz) < sx / 2f + pad
            && Math.abs(M[1] * dx + M[4] * dy + M[7] * dz) < sy / 2f + pad
            && Math.abs(M[2] * dx + M[5] * dy + M[8] * dz) < sz / 2f + pad;
    }

    void addPart(float x, float y, float z, float sx, float sy, float sz, int texSide, int texTop) {
        // The current entity tint is used, with both textures supplied by the caller.
        addPart(x, y, z, sx, sy, sz, tintR, tintG, tintB, tintA, texSide, texTop);
    }

    void addPart(float x, float y, float z, float sx, float sy, float sz, int texSide, int texTop, float shade) {
        // shade scales the color only; alpha stays at tintA.
        addPart(x, y, z, sx, sy, sz, tintR * shade, tintG * shade, tintB * shade, tintA, texSide, texTop);
    }

    void addPart(float x, float y, float z, float sx, float sy, float sz) {
        // The texture defaults to 27 on both sides, with the current tint.
        addPart(x, y, z, sx, sy, sz, 27, 27);
    }

    RenderState rigOf(Enemy e) {
        // Each enemy gets one RenderState, built from its type on first use and kept on the enemy
        // afterwards.
        if (e.renderState == null) e.renderState = new RenderState(e.type);
        return e.renderState;
    }

    /** Stretches e's body (a thrown enemy along its flight) by sx, sy, sz, leaning it lean radians forward; 1, 1, 1, 0 resets. */
    void setStretch(Enemy e, float sx, float sy, float sz, float lean) {
        // The stretch values are stored on the rig, and renderEntity reads them to set the squash
        // and lean on the next draw.
        RenderState st = rigOf(e);
        st.stretchX = sx;
        st.stretchY = sy;
        st.stretchZ = sz;
        st.lean = lean;
    }

    void renderEntity(Enemy e, float cr, float cg, float cb, float ca) {
        // net is built lazily, on the first enemy drawn.
        if (net == null) net = new Context(this);
        RenderState rig = rigOf(e);
        // While shattering the rig is not updated, so the shards reproduce the last drawn pose and
        // animation does not advance.
        if (!batching) rig.update(e, game.frameCount, game.frameDelta, game.gameTime, getLightMap(), e.position.distance(game.windPos));
        if (GaitTracker.enabled && !batching)
            GaitTracker.record(e, rig, game.frameDelta, game.frameCount);
        // Pitch and roll combine the enemy's tilt with the rig's animated offsets.
        float yaw = e.yaw, rx = e.tiltX + rig.offsetX, rz = e.tiltZ + rig.offsetY;
        // A seeker in attack phase 0 takes its yaw and pitch from the rig's swing.
        if (e.type == Enemy.Type.SEEKER && e.attackPhase == 0) {
            yaw = rig.swing(e); rx = e.tiltX + rig.swingOffset();
        }
        // Drones add their bob to yaw, and 0.6 of it to roll.
        if (e.type == Enemy.Type.DRONE) { yaw += rig.bob; rz += rig.bob * 0.6f; }
        // The basis, scale, rotation and origin must all be written before net.draw runs, because
        // every addPart call made while drawing reads these fields. Setting them after the draw
        // would place the parts with the previous enemy's transform.
        // The squash scales x and z together, so a stretch takes the mean of its two sides.
        rx += rig.lean;
        // Stretches of 1.2, 0.8 and 1.0 give scaleX 1.1 and scaleY 0.8.
        scaleX = (rig.stretchX + rig.stretchZ) * 0.5f;
        scaleY = rig.stretchY;
        BlockBatchRenderer.writeRotationMatrix(yaw, rx, rz, matrix);
        scale = e.type.scale;
        rotX = yaw; rotY = rx; rotZ = rz;
        originX = e.position.x + rig.offX;
        originZ = e.position.z + rig.offZ;
        // Ground enemies are raised by their ground clearance; the others sit at their rig offset.
        originY = e.position.y + rig.offY + (e.type.ground ? CreatureController.getGroundClearance(e) : 0f);
        tintR = cr; tintG = cg; tintB = cb; tintA = ca;
        // The last argument is true while the enemy is fading out.
        net.draw(e, rig, e.fadeTimer > 0);
        // The squash is reset so boxes emitted after this enemy are not scaled about its origin.
        scaleX = scaleY = 1f;
    }

    /**
     * Drawing code can check this to avoid work that should not turn into shards.
     */
    boolean isBatching() { return batching; }

    /** Basis of the current entity (3x3, row-major). */
    float[] getMatrix() { return matrix; }

    /** Transforms an object-local point of the current entity to world coordinates. */
    Vector3f transformPoint(float ox, float oy, float oz, Vector3f target) {
        float[] m = matrix;
        // Uses the same mapping as emitPart but without the scaleX/scaleY squash.
        return target.set(originX + (m[0] * ox + m[1] * oy + m[2] * oz) * scale,
                          originY + (m[3] * ox + m[4] * oy + m[5] * oz) * scale,
                          originZ + (m[6] * ox + m[7] * oy + m[8] * oz) * scale);
    }

    void addPartRotated(float x, float y, float z, float sx, float sy, float sz, float dPitch, float dRoll, float r,
            float g, float b, float a, int texSide, int texTop) {
        // The pitch and roll offsets are added on top of the current entity's angles; yaw is
        // unchanged.
        emitPart(x, y, z, sx, sy, sz, rotX, rotY + dPitch, rotZ + dRoll, r, g, b, a, texSide, texTop);
    }

    /** Draws the glider wings at both wing anchors of a body. */
    void renderWings(Pose m, Vector3f velocity, float yaw) {
        // Facing from horizontal velocity; the yaw is the fallback when barely moving.
        float sp = (float) Math.hypot(velocity.x, velocity.z);
        // Above 1.5 units/s of horizontal speed the wings face the direction of travel; slower,
        // they face the yaw.
        float fx = sp > 1.5f ? velocity.x / sp : (float) Math.sin(yaw);
        float fz = sp > 1.5f ? velocity.z / sp : -(float) Math.cos(yaw);
        // The facing angle uses the same atan2(-x, z) convention as the yaw in addLine.
        float facing = (float) Math.atan2(-fx, fz);
        World map = game.world;
        for (int s = 0; s < 2; s++) {
            // The loop runs once for each side anchor of the pose: -1 and then 1.
            m.sidePosition(s == 0 ? -1 : 1, tmpPos);
            // Each wing is anchored 0.12 ahead of and 0.11 below the side point.
            float ax = tmpPos.x + fx * 0.12f, ay = tmpPos.y - 0.11f, az = tmpPos.z + fz * 0.12f;
            // Moving faster than 1 unit/s pitches the wing by the climb ratio, clamped to plus or
            // minus 0.5.
            float pitch = sp > 1.0f ? Math.clamp(velocity.y / sp, -0.5f, 0.5f) : 0f;
            if (map != null) {
                // Follow the terrain slope when the ground ahead and behind is close to the wing.
                float hF = map.heightAt(ax + fx * 0.70f, ay + 1.2f, az + fz * 0.70f);
                float hB = map.heightAt(ax - fx * 0.70f, ay + 1.2f, az - fz * 0.70f);
                if (Math.abs(hF - ay) < 0.9f && Math.abs(hB - ay) < 0.9f) {
                    pitch = Math.clamp((hF - hB) / 1.4f, -0.9f, 0.9f);
                }
            }
            // Roll is the negative angle of the pitch slope, and rake lifts the front piece by
            // 0.84 times the pitch.
            float roll = (float) -Math.atan(pitch);
            float rake = pitch * 0.84f;
            // The four boxes are the main spar, a thinner strip above it, a front tip piece angled
            // 0.6 further and a rear block, all emitted in world space.
            addBox(ax, ay, az, 0.12f, 0.035f, 1.55f, facing, roll, 0.86f, 0.16f, 0.12f, 0f);
            addBox(ax, ay + 0.02f, az, 0.04f, 0.012f, 1.30f, facing, roll, 0.97f, 0.96f, 0.93f, 0f);
            addBox(ax + fx * 0.84f, ay + rake + 0.05f, az + fz * 0.84f, 0.12f, 0.035f, 0.20f, facing, roll - 0.6f, 0.86f, 0.16f,
                    0.12f, 0f);
            addBox(ax - fx * 0.10f, ay + 0.05f, az - fz * 0.10f, 0.15f, 0.06f, 0.34f, facing, roll, 0.20f, 0.20f, 0.22f, 0f);
        }
    }

    void addLine(float x1, float y1, float z1, float x2, float y2, float z2, float width, float r, float g, float b, float a,
            int tex) {
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        // The beam is centered at the midpoint. It is lengthened by 0.3 times the width so that
        // consecutive segments overlap at their joints.
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Written as a negated comparison so that a NaN length is rejected along with zero-length
        // lines.
        if (!(len > 0.0001f)) return;
        addBeamBatched((x1 + x2) / 2f, (y1 + y2) / 2f, (z1 + z2) / 2f,
                width, width, len + width * 0.3f,
                (float) Math.atan2(-dx, dz), (float) -Math.asin(Math.clamp(dy / len, -1f, 1f)), 0f,
                r, g, b, a, tex, tex);
    }

    void addBox(float x, float y, float z, float sx, float sy, float sz, float yaw, float pitch, float r, float g, float b,
            float a) {
        // Untextured box with no roll, emitted in world space.
        addBeamBatched(x, y, z, sx, sy, sz, yaw, pitch, 0f, r, g, b, a, -1, -1);
    }

    void addBeam(float x, float y, float z, float sx, float sy, float sz, float yaw, float r, float g, float b, float a,
            int tex) {
        // Yaw-only textured box, using the same texture on sides and top.
        addBeamBatched(x, y, z, sx, sy, sz, yaw, 0f, 0f, r, g, b, a, tex, tex);
    }

    void addSprite(float x, float y, float z, float size, float angle, int color) {
        // Sprites are dropped in shatter mode, so they never become shards.
        if (batching) return;
        game.batch.emit(x, y, z, size, size, size, angle,
                Game.redOf(color), Game.greenOf(color), Game.blueOf(color), 1f);
    }

    /** Emits one world-space box (no entity basis applied). */
    private void addBeamBatched(float x, float y, float z, float sx, float sy, float sz, float yaw, float pitch, float roll,
            float r, float g, float b, float a, int texSide, int texTop) {
        // Even world-space boxes are squashed about the current entity origin; outside
        // renderEntity both factors are 1, so nothing changes.
        if (scaleY != 1f || scaleX != 1f) {
            x = originX + (x - originX) * scaleX;
            y = originY + (y - originY) * scaleY;
            z = originZ + (z - originZ) * scaleX;
            sx *= scaleX;
            sy *= scaleY;
            sz *= scaleX;
        }
        if (batching) {
            // Sizes are already in world units here, so the volume cut uses them without the
            // entity scale.
            if (sx * sy * sz < 0.004f) return;
            float wfx = windOffset.x, wfz = windOffset.z;
            if (windDir.lengthSquared() > 0) {
                float s = (x - originX) * windDir.x + (z - originZ) * windDir.z >= 0 ? 1f : -1f;
                wfx += windDir.x * s;
                wfz += windDir.z * s;
            }
            game.shatter.spawn(x, y, z, sx, sy, sz, yaw, pitch, roll,
                    Math.min(r, 1.2f), Math.min(g, 1.2f), Math.min(b, 1.2f),
                    a * 0.6f, texSide, texTop,
                    wfx, windOffset.y, wfz,
                    anchorPos, 5f, drawIndex++, 8f);
            return;
        }
        game.batch.emit(x, y, z, sx, sy, sz, yaw, pitch, roll, r, g, b, a, texSide, texSide, texSide, texTop);
        if (outlineColor >= 0 && sx > 0.06f && sy > 0.06f && sz > 0.06f) {
            float ow = outlineWidth * 2f;
            float dx = game.windPos.x - x;
            float dy = game.windPos.y - y;
            float dz = game.windPos.z - z;
            // Skip the hull when the camera is inside its bounding sphere.
            float reach = (Math.max(sx, Math.max(sy, sz)) + ow) * 0.5f + 0.45f;
            if (dx * dx + dy * dy + dz * dz < reach * reach) return;
            game.inkBatch.emit(x, y, z, sx + ow, sy + ow, sz + ow, yaw, pitch, roll,
                    Game.redOf(outlineColor), Game.greenOf(outlineColor), Game.blueOf(outlineColor), 1f, -1, -1, -1, -1);
        }
    }
}
