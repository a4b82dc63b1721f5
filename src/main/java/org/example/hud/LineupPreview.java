package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.cloth.PlayerAnimations;
import org.example.cloth.Pose;
import org.example.cloth.RopeSim;
import org.example.cloth.SurfaceProbe;
import org.joml.Vector3f;

/**
 * Debug lineup driven by the {@code cragnarok.animLineup} system property:
 * lays out animation moves in front of the player and plays them against
 * the terrain. Inactive unless the property is set — {@link #render} then
 * returns at its null guard.
 */
final class LineupPreview {
    /**
     * Lineup spec, format {@code NAME,NAME;param;param}. Names are moves
     * (or ALL). Params: dist=(meters ahead), gap=(meters between slots),
     * at=(elapsed time after which the moves stop), remote (draw a separate
     * body fed through snapshots), heroes (each slot drawn as a hero, with
     * banners), skin=N (body variant) or skins (cycle all four variants).
     * Null unless the JVM is launched with the property.
     */
    static final String lineupSpec = System.getProperty("cragnarok.animLineup");
    private final Game game;
    private final List<PlayerAnimations.PoseController> slots = new ArrayList<>();
    private final List<Pose> bodies = new ArrayList<>();
    /** Surface probe that shifts queries by the slot's offset before delegating. */
    private static final class OffsetProbe implements SurfaceProbe {
        SurfaceProbe next;
        final Vector3f offset = new Vector3f();

        /**
         * Shifts the ray origin into the slot's place in the world, then shifts the hit back into
         * slot coordinates. The normal is left as is because a translation does not change it.
         */
        @Override
        public boolean probe(float ox, float oy, float oz, float dx, float dy, float dz,
                             float maxDistance, Vector3f hitPos, Vector3f hitNormal) {
            if (!next.probe(ox + offset.x, oy + offset.y, oz + offset.z, dx, dy, dz,
                    maxDistance, hitPos, hitNormal)) {
                return false;
            }
            hitPos.sub(offset);
            return true;
        }
    }

    /**
     * slots, probes and bodies (and banners in heroes mode) are parallel lists indexed by slot.
     */
    private final List<OffsetProbe> probes = new ArrayList<>();
    private float distance = 7f;
    private float gap = 2.4f;
    /**
     * A negative value means there is no stop time, and each move loops when it reaches its
     * duration.
     */
    private float startAt = -1f;
    /**
     * Carried time toward the next 30 Hz tick.
     */
    private float tickAccum;

    private boolean remote;
    private boolean atReached;
    private boolean heroes;
    private boolean skins;
    private int skinIndex;
    /** Banner ropes, one per slot in heroes mode, so each body has its own sim. */
    private final List<RopeSim> banners = new ArrayList<>();

    LineupPreview(Game game) {
        this.game = game;
        if (lineupSpec == null) return;
        Locale loc = Locale.ROOT;
        // The first ';' part is the move list and the rest are params. Unknown params are ignored,
        // and a malformed number or an unknown move name throws from this constructor.
        String[] halves = lineupSpec.split(";");
        for (int h = 1; h < halves.length; h++) {
            String p = halves[h].trim().toLowerCase(loc);
            if (p.startsWith("dist=")) distance = Float.parseFloat(p.substring(5));
            else if (p.startsWith("gap=")) gap = Float.parseFloat(p.substring(4));
            else if (p.startsWith("at=")) startAt = Float.parseFloat(p.substring(3));
            else if (p.equals("remote")) remote = true;
            else if (p.equals("heroes")) heroes = true;
            else if (p.equals("skins")) skins = true;
            else if (p.startsWith("skin=")) skinIndex = Integer.parseInt(p.substring(5));
        }
        List<PlayerAnimations.MoveKind> picks = new ArrayList<>();
        for (String name : halves[0].split(",")) {
            name = name.trim().toUpperCase(loc);
            // ALL adds every move. Repeated names are kept, and each one gets its own slot.
            if (name.equals("ALL")) picks.addAll(List.of(PlayerAnimations.MoveKind.values()));
            else if (!name.isEmpty()) picks.add(PlayerAnimations.MoveKind.valueOf(name));
        }
        for (PlayerAnimations.MoveKind k : picks) {
            Pose body = new Pose();
            body.camera.visible = false;
            PlayerAnimations.PoseController slot = new PlayerAnimations.PoseController(k, body);
            OffsetProbe probe = new OffsetProbe();
            slot.stance = probe;
            slots.add(slot);
            probes.add(probe);
            /* Remote mode draws a separate Pose that is fed from the slot's
                   snapshots; otherwise the slot's own Pose is drawn. */
            Pose drawn = remote ? new Pose() : body;
            if (remote) {
                drawn.speedScale = 20;
                drawn.camera.visible = false;
            }
            bodies.add(drawn);
            // banners.size() equals the slot index here, so each banner matches the hero drawn for
            // that slot.
            if (heroes) banners.add(new RopeSim(
                    Hero.fromIndex(banners.size() % Hero.ALL.length).getBaseRig(),
                    Hero.fromIndex(banners.size() % Hero.ALL.length).buildMesh()));
        }
    }

    void render(SurfaceProbe collider, float delta) {
        if (lineupSpec == null || slots.isEmpty()) return;
        // Yaw 0 faces -Z, and right is perpendicular to it in the XZ plane.
        Vector3f ahead = new Vector3f((float) Math.sin(game.player.yaw), 0f, -(float) Math.cos(game.player.yaw));
        Vector3f right = new Vector3f((float) Math.cos(game.player.yaw), 0f, (float) Math.sin(game.player.yaw));
        int count = slots.size();
        boolean playing = !atReached;
        // atReached is never cleared, so once the first slot passes the at time, every slot stays
        // frozen.
        if (startAt >= 0 && slots.getFirst().elapsed >= startAt) {
            playing = false;
            atReached = true;
        }
        tickAccum += delta;
        // 30 Hz snapshot tick
        boolean posTick = tickAccum >= 0.033333335f;
        // Subtracting keeps the remainder, so ticks average 30 per second, with at most one tick
        // per frame.
        if (posTick) tickAccum -= 0.033333335f;
        for (int i = 0; i < count; i++) {
            PlayerAnimations.PoseController slot = slots.get(i);
            OffsetProbe slotCollider = probes.get(i);
            slotCollider.next = collider;
            // Slots are centered on the aim line. For example, three slots with a gap of 2.4 sit
            // at -2.4, 0 and 2.4 across.
            Vector3f p = new Vector3f(game.playerPos).fma(distance, ahead)
                    .fma((i - (count - 1) / 2f) * gap, right);
            // Sampled from 4 m above the player. A result below -999 counts as no ground and gives
            // height 0.
            float gy = game.terrain.heightAt(p.x, game.playerPos.y + 4, p.z);
            if (playing) {
                // Updated only while playing, so frozen bodies stay where they were last placed.
                slotCollider.offset.set(p.x - slot.body.position.x,
                        gy < -999 ? 0f : gy, p.z - slot.body.position.z);
                float t = slot.elapsed;
                // Without an at time, a finished move restarts. With one, the move keeps running
                // past its duration until it stops.
                if (startAt < 0 && t >= slot.kind.duration) slot.reset();
                slot.update(delta);
                if (remote) applyMotion(slot, bodies.get(i), slotCollider, posTick, delta);
            }
            Pose drawn = bodies.get(i);
            /* Move the rig points to the slot position for drawing; undone at the end. */
            offsetPoints(drawn, slotCollider.offset);
            /* In heroes mode each slot is drawn as a different hero (cycled
                   by slot index); skins puts the cast through the four
                   variants of one body. */
            Hero hero = heroes ? Hero.fromIndex(i % Hero.ALL.length) : null;
            // With skins, slot i uses variant (i / hero count) % 4, so each full round of heroes
            // moves on to the next variant.
            int skinIdx = skins ? (i / Hero.ALL.length) % 4 : skinIndex;
            /* Outline width grows with the slot's distance from the player. */
            if (CraftRenderer.inkEnabled) {
                game.bodyRenderer.getSpriteRenderer().glowBatch = game.inkBatch;
                // Example: a slot 10 m away gets 0.006 + 0.008 = 0.014.
                game.bodyRenderer.getSpriteRenderer().glowSize = 0.006f + game.playerPos.distance(p) * 0.0008f;
            }
            game.bodyRenderer.getSpriteRenderer().withHidden(skinIdx, 0L).renderWithTint(drawn, hero,
                    heroes ? Game.WHITE_TINT : RemotePlayer.tintFor(i),
                    heroTypeAt(drawn.camera.weapon).color, false, drawn.camera.smoothing,
                    drawn.camera.mirrored ? 1f : 0f, game.time);
            // Cleared so sprites drawn later are not outlined in this color.
            game.bodyRenderer.getSpriteRenderer().glowBatch = null;
            if (heroes) {
                RopeSim banner = banners.get(i);
                SkinDraw.applySkin(banner.settings, hero, skinIdx);
                banner.simulate(delta, drawn.rig, collider, drawn.camera.look,
                        CraftRenderer.LIGHT_DIR);
                drawn.attach(banner);
                game.renderer().enqueue(banner);
            }
            // Puts the rig back in slot coordinates for the next simulation step.
            offsetPoints(drawn, new Vector3f(slotCollider.offset).negate());
        }
    }

    /**
     * An out-of-range index is clamped to the first or last weapon.
     */
    private static Game.Weapon heroTypeAt(int index) {
        return Game.Weapon.values()[Math.clamp(index, 0, Game.Weapon.values().length - 1)];
    }

    /** Feeds a slot's avatar the way a remote player is fed: camera state
        and position copied on each 30 Hz tick, position advanced by the
        velocity on the frames between. */
    private void applyMotion(PlayerAnimations.PoseController slot, Pose drawn,
                             SurfaceProbe slotCollider, boolean posTick, float delta) {
        Pose.CameraPose src = slot.pose.camera;
        Pose.CameraPose to = drawn.camera;
        if (posTick) {
            to.yaw = src.yaw;
            to.pitch = src.pitch;
            to.roll = src.roll;
            to.mirrored = src.mirrored;
            to.dist = src.dist;
            to.height = src.height;
            to.lag = src.lag;
            to.shake = src.shake;
            to.fov = src.fov;
            to.bob = src.bob;
            to.offset.set(src.offset);
            to.near = src.near;
            to.far = src.far;
            to.sway = src.sway;
            to.tilt = src.tilt;
            to.smoothing = src.smoothing;
            to.damping = src.damping;
            to.wobble = src.wobble;
            to.fade = src.fade;
            to.lift = src.lift;
            to.drift = src.drift;
            to.anchor.set(src.anchor);
            // look holds the body velocity between ticks and drives the extrapolation below.
            to.look.set(slot.body.velocity);
            to.eye.set(slot.body.position);
        } else {
            // Between ticks, the eye moves by look × delta from the last snapshot.
            to.eye.fma(delta, to.look);
        }
        drawn.step(delta, slotCollider);
    }

    /**
     * Mutates the points in place, so each call must be undone with the negated offset.
     */
    private static void offsetPoints(Pose drawn, Vector3f delta) {
        for (Vector3f point : drawn.rig.worldPositions) point.add(delta);
    }
}
