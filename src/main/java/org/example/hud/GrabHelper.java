/*
 * Lets the local player pick up a world object and carry it as a Projectile. startGrab weighs
 * three candidates along the aim: a block hit, the best-scoring prop from findBestTarget, and a
 * stone raycast. It removes the chosen object from the world, builds the carried body and sends
 * packet 84, which applyRemoteAction decodes in the same field order on peers. getGrabDistance
 * runs the same lookups without removing anything. renderGrabbed draws carried bodies through the
 * static qTmp and offTmp scratch objects, so its calls must not overlap across threads.
 */
package org.example.hud;

import java.util.Map;

import org.example.audio.Effects;
import org.example.portmap.PacketReader;
import org.example.portmap.PacketWriter;
import org.example.render.MaterialMath;
import org.example.terrain.ObjectType;
import org.example.terrain.Prop;
import org.example.terrain.TileTypes;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class GrabHelper {

    // Kind of grabbed object, as sent in the grab packet.
    static final int KIND_ITEM = 0;
    static final int KIND_BLOCK = 1;
    static final int KIND_STONE = 2;

    /**
     * Hard cap on every lookup, whatever reach a caller passes.
     */
    private static final float MAX_REACH = 25.0f;

    private GrabHelper() {}

    /**
     * Grass, flowers and ferns are never grab targets.
     */
    private static boolean isNonFoliage(ObjectType type) {
        return switch (type) {
            case GRASS, FLOWERS, FERN -> false;
            default -> true;
        };
    }
    /**
     * Scores active non-foliage props inside a cone around dir, aiming at a point 40% up each
     * prop's scaled height. proj is a cosine only if dir is unit length. Example: hY=2 gives
     * radius max(0.5, 0.7)=0.7; at dist 10 the half-angle is 0.12+0.07=0.19 rad, so minDot≈0.982,
     * and proj 0.99 scores (0.99-0.982+0.01)/1.2≈0.015. Returns null when no prop qualifies.
     */
    static Prop findBestTarget(Game game, Vector3f origin, Vector3f dir, float reach) {
        Prop best = null;
        float bestScore = 0;
        for (Prop p : game.world.props) {
            if (!p.active || !isNonFoliage(p.type)) continue;
            float hY = p.type.height * p.scale;
            float ty = p.y + hY * 0.4f;
            float dx = p.x - origin.x, dy = ty - origin.y, dz = p.z - origin.z;
            float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist < 1.5f) continue;
            if (dist > MAX_REACH) continue;
            // Taller props get extra allowance beyond reach: 2 plus 30% of their height.
            if (dist > reach + 2.0f + hY * 0.3f) continue;
            float radius = Math.max(0.5f, hY * 0.35f);
            float proj = (dx * dir.x + dy * dir.y + dz * dir.z) / dist;
            float minDot = (float) Math.cos(Math.min(0.45f, 0.12f + radius / dist));
            if (proj < minDot) continue;
            // The +0.01 keeps a prop exactly on the cone edge above the starting bestScore of 0.
            // The divisor favours nearer props.
            float score = (proj - minDot + 0.01f) / (1.0f + dist * 0.02f);
            if (score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        return best;
    }

    /**
     * Returns -1 when nothing is in range. Otherwise it returns the nearer of the prop's aim point
     * and the block hit. A stone alone reports a fixed 6.0.
     */
    static float getGrabDistance(Game game, Vector3f origin, Vector3f dir, float reach) {
        int blockIdx = game.stones.raycast(origin, dir, Math.min(MAX_REACH, reach + 1.0f));
        Vector3f hit = new Vector3f();
        Prop ray = game.blocks.findHit(origin, dir, Math.min(MAX_REACH, reach + 1.0f), hit);
        Prop best = findBestTarget(game, origin, dir, reach);

        float dist = -1.0f;
        if (best != null) {
            dist = origin.distance(best.x, best.y + best.type.height * best.scale * 0.4f, best.z);
        }
        if (ray != null) dist = dist < 0 ? origin.distance(hit) : Math.min(dist, origin.distance(hit));
        if (blockIdx >= 0 && dist < 0) dist = 6.0f;
        return dist;
    }
    /**
     * Returns null when nothing can be grabbed, leaving the world untouched.
     */
    static Projectile startGrab(Game game, int myOwner, Vector3f origin, Vector3f dir, float reach) {
        int blockIdx = game.stones.raycast(origin, dir, Math.min(MAX_REACH, reach + 1.0f));
        Vector3f center = new Vector3f();
        Prop rayHit = game.blocks.findHit(origin, dir, Math.min(MAX_REACH, reach + 1.0f), center);

        Prop hit = findBestTarget(game, origin, dir, reach);

        Projectile grabbed;
        int kind, meta;
        int centerIdx;
        // A block hit wins when it is nearer than the prop's base point (not its 40% aim point).
        // Otherwise the prop is taken, and a stone is used only when neither exists.
        if (rayHit != null && (hit == null || origin.distance(center) < origin.distance(hit.x, hit.y, hit.z))) {
            game.blocks.removeSource(rayHit);
            grabbed = createGrabbedBody(game, myOwner, rayHit, center);
            kind = KIND_BLOCK;
            meta = rayHit.type.ordinal();
            centerIdx = -1;
        } else if (hit != null) {
            float surf = MaterialMath.centerHeight(hit.type) * hit.scale;
            center.set(hit.x, hit.y + surf, hit.z);
            // Taken before removeProp so peers can drop the prop at the same list position.
            centerIdx = game.world.props.indexOf(hit);
            game.world.removeProp(hit);
            grabbed = createGrabbedBody(game, myOwner, hit, center);
            kind = KIND_ITEM;
            meta = hit.type.ordinal();
            game.particles.emit(hit.x, hit.y + 0.2f, hit.z, 16, 5.0f, 0.9f, 0.25f, 0x9A8A70, 0, -2.0f);
        } else if (blockIdx >= 0) {
            float[] bd = game.stones.get(blockIdx);
            // bd[4] holds the stone's tile id
            int solid = (int) bd[4];
            grabbed = new Projectile(5, true,
                    new Vector3f(bd[0], bd[1], bd[2]), new Vector3f(0, 3, 0), 0, 30);
            grabbed.speed = 0.04f;
            // lifeFrames carries the stone's tile id, falling back to 3 when the id is not
            // positive. renderGrabbed later reads it back as the tile id.
            grabbed.lifeFrames = solid > 0 ? solid : 3;
            grabbed.active = true;
            center.set(bd[0], bd[1], bd[2]);
            game.stones.removeNear(center, 0.01f); // taken, as a remote player's grab removes it (applyRemoteAction)
            kind = KIND_STONE;
            meta = grabbed.lifeFrames;
            centerIdx = -1;
        } else return null;

        // hits records the FORCE weapon ordinal for the carried body.
        grabbed.hits = Game.Weapon.FORCE.ordinal();
        grabbed.owner = myOwner;
        grabbed.visible = true;
        game.projectiles.add(grabbed);
        // Stones play at pitch 1.3, props and blocks at 0.8.
        game.playSound(Effects.SoundEvent.STONE_GRAB, center, 0.8f, kind == KIND_STONE ? 1.3f : 0.8f);
        if (game.isOnline()) {
            game.network.sendSound(Effects.SoundEvent.STONE_GRAB, center, 0.8f, kind == KIND_STONE ? 1.3f : 0.8f, null);
            // Field order must match the reads in applyRemoteAction. centerIdx is -1 for block and
            // stone grabs.
            game.network.send(new PacketWriter(84)
                .writeInt(grabbed.id).writeByte(kind).writeByte(meta)
                .writeFloat(grabbed.scale).writeInt(grabbed.color).writeInt(centerIdx).writeVector3f(center));
        }
        return grabbed;
    }

    /**
     * speed is the cube root of the scaled box volume divided by 2.6, clamped to 0.08..1. Half
     * extents of 0.5 each at scale 1 give volume 1, so speed ≈0.385. target stores the ObjectType
     * ordinal, which selects the prop drawing path in renderGrabbed.
     */
    private static Projectile createGrabbedBody(Game game, int myOwner, Prop p, Vector3f center) {
        Projectile pr = new Projectile(
                5, true, center, new Vector3f(0, 3, 0), 0, 30);
        float[] d = MaterialMath.halfExtents(p.type);
        pr.speed = Math.clamp((float) Math.cbrt(8.0f * d[0] * d[1] * d[2] * p.scale * p.scale * p.scale) / 2.6f, 0.08f, 1.0f);
        pr.target = p.type.ordinal();
        pr.scale = p.scale;
        pr.color = p.color;
        pr.lifeFrames = WeaponController3.isSolidProp(p.type) ? 6 : 3;
        return pr;
    }

    // Applies a grab received from another player.
    static void applyRemoteAction(Game game, org.example.portmap.PacketCodec.PacketReader r, Map<Integer, int[]> anim, Map<Integer, Float> propScales) {
        // Reads the fields in the order startGrab writes them.
        int id = r.readInt();
        int kind = r.readByte();
        int meta = r.readByte();
        float scale = r.readFloat();
        int color = r.readInt();
        int idx = r.readInt();
        Vector3f center = r.readVector3f();
        if (kind == KIND_STONE) {
            // Stone records hold 2, the tile id clamped to 1..81, and 0. Other records are kept
            // only when meta is a valid ObjectType ordinal.
            anim.put(id, new int[]{2, Math.clamp(meta, 1, 81), 0});
        } else if (meta < ObjectType.values().length) {
            anim.put(id, new int[]{kind, meta, color});
            propScales.put(id, scale);
        }
        switch (kind) {
            case KIND_ITEM -> {
                // Indices out of range, including -1, remove nothing.
                if (idx >= 0 && idx < game.world.props.size()) game.world.removeProp(game.world.props.get(idx));
            }
            case KIND_BLOCK -> {
                if (meta < ObjectType.values().length) {
                    // Removes the nearest block of that type within 3.0 of the sent center.
                    game.blocks.removeNearestOfKind(ObjectType.values()[meta], center, 3.0f);
                }
            }
            case KIND_STONE -> game.stones.removeNear(center, 1.5f);
            default -> {
            }
        }
    }

    private static final Quaternionf qTmp = new Quaternionf();
    private static final Vector3f offTmp = new Vector3f();
    /**
     * Returns false when nothing was drawn: a stone with no tile colour, or a body that is neither
     * a prop type nor active.
     */
    static boolean renderGrabbed(Game game, Projectile pr) {
        // Spins at 0.8 while visible and 3.2 otherwise. Adding pr.id offsets each body's phase.
        float spin = game.time * (pr.visible ? 0.8f : 3.2f) + pr.id;
        if (pr.target >= 0 && pr.target < ObjectType.values().length) {
            ObjectType type = ObjectType.values()[pr.target];
            // Rotate about the object's center rather than its base.
            qTmp.identity().rotateY(spin * 0.7f)
                .rotateX(pr.visible ? 0.25f * (float) Math.sin(game.time * 1.3f + pr.id) : spin)
                .rotateZ(spin * 0.4f);
            // The rotated center-height vector is subtracted below so the object turns around its
            // middle, keeping that point at pr.position.
            qTmp.transform(offTmp.set(0, MaterialMath.centerHeight(type) * pr.scale, 0));
            game.propRenderer.draw(type, pr.position.x - offTmp.x, pr.position.y - offTmp.y, pr.position.z - offTmp.z,
                qTmp.x, qTmp.y, qTmp.z, qTmp.w, pr.scale, pr.color);
            if (pr.visible) spawnSparks(game, pr, Math.max(0.6f, MaterialMath.radius(type) * pr.scale * 0.8f));
        } else if (pr.active) {
            // Same 1..81 clamp as applyRemoteAction, so the tile colour lookup stays in range.
            int tid = Math.clamp(pr.lifeFrames, 1, 81);
            int[] rgb = TileTypes.tileColors[tid];
            if (rgb == null) return false;
            float x = pr.position.x, y = pr.position.y, z = pr.position.z;
            game.batch.addVoxelRaw(x, y, z, 0.5f, spin, spin * 0.7f, spin * 0.3f,
                rgb[1], rgb[0], rgb[2], tid, pr.id & 0xFF, 0, pr.id * 7 & 0xFF, TileTypes.solid[tid] ? 0.8f : 0);
            if (pr.visible) spawnSparks(game, pr, 0.5f);
        } else return false;
        return true;
    }

    // Four sparks circling the carried object.
    private static void spawnSparks(Game game, Projectile pr, float r) {
        for (int i = 0; i < 4; i++) {
            // Sparks are spaced π/2 apart on a circle of radius r+0.25 and bob vertically by up to
            // half of r.
            double a = game.time * 2.0f + i * Math.PI / 2;
            float sx = pr.position.x + (float) Math.cos(a) * (r + 0.25f);
            float sz = pr.position.z + (float) Math.sin(a) * (r + 0.25f);
            game.batch.addBox(sx, pr.position.y + (float) Math.sin(game.time * 3.0f + i) * r * 0.5f, sz,
                0.07f, 0.16f, 0.03f, (float) a, 0.4f, 1.0f, 0.8f, 1);
        }
    }
}
