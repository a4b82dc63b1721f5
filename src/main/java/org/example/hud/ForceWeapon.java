package org.example.hud;

import java.util.HashMap;
import java.util.Map;

import org.example.audio.Effects;
import org.joml.Vector3f;

/**
 * The FORCE weapon: fire grabs the prop, block or loose stone in front of the caster
 * (GrabHelper), which then floats before its eyes; holding fire charges the throw, and alt fire
 * throws it along the aim, harder the longer fire was held. A cancel (weapon put away) drops it. A
 * client sends the grab and the throw to the host, which resolves both through {@link #fire}.
 */
final class ForceWeapon {
    /** Grab reach (the training ground's force plot tears its rocks from its start, about 20 away;
     *  GrabHelper's rays stop at 25), throw speed at no and at full charge, seconds to full charge. */
    static final float REACH = 24f, THROW_SPEED = 24f, FULL_THROW_SPEED = 46f, CHARGE_TIME = 1.2f;
    /** How far before the eye a held body floats. */
    static final float HOLD_DISTANCE = 3.2f;

    final Game game;
    /** Held body by owner id. */
    private final Map<Integer, Projectile> held = new HashMap<>();
    private float holdTime;
    /** The local player has grabbed (until the throw); a held body floats before it (lifting); the grab tore a loose stone out; throws so far. */
    boolean grabbing, lifting, tearing;
    int throwCount;

    ForceWeapon(Game game) {
        this.game = game;
    }

    /** Local input while FORCE is in hand: fire held grabs (again after each throw, as the training bot holds it), held fire charges, alt fire throws. */
    void hold(float delta, boolean ready) {
        boolean fireHeld = game.input.isHeld(KeyBinding.FIRE);
        if (!grabbing) {
            if (fireHeld && ready) {
                grabbing = true;
                holdTime = 0f;
                send(false, 0f);
            }
            return;
        }
        if (fireHeld) {
            holdTime += delta;
            game.chargeAmount = Math.min(1f, holdTime / CHARGE_TIME);
            game.chargingWeapon = Game.Weapon.FORCE; // the HUD's charge ring reads it with the charge
        }
        if (game.input.wasPressed(KeyBinding.ALT_FIRE)) {
            float power = Math.min(1f, holdTime / CHARGE_TIME);
            grabbing = false;
            holdTime = 0f;
            game.chargeAmount = 0f;
            send(true, power);
            if (game.isClient()) throwCount++;
            game.fireCooldown = 0.35f;
            game.recoil += 0.4f + 0.6f * power;
        }
    }

    /** Grab (throw false) or throw for the local player: a client asks the host, a host or solo game does it here. */
    private void send(boolean throwIt, float power) {
        game.prepareShot();
        if (game.isClient()) game.net.sendShot(Game.Weapon.FORCE.ordinal(), game.aimOrigin, game.aimDir, power, throwIt, false);
        else resolve(game.localPlayerId(), game.aimOrigin, game.aimDir, power, throwIt);
    }

    /** A grab (space false) or a throw (space true) of a caster, as weaponCtl hands it on. */
    void fire(RemotePlayer caster, boolean space, boolean autoAim, Vector3f origin, Vector3f dir, float power) {
        int owner = caster != null ? caster.playerId : game.localPlayerId();
        resolve(owner, origin, new Vector3f(dir).normalize(), Math.clamp(power, 0f, 1f), space);
    }

    private void resolve(int owner, Vector3f origin, Vector3f dir, float power, boolean throwIt) {
        Projectile body = held.get(owner);
        if (!throwIt) {
            if (body != null && !body.hidden) return;
            body = GrabHelper.startGrab(game, owner, origin, dir, REACH);
            if (body == null && tearLoose(origin, dir)) body = GrabHelper.startGrab(game, owner, origin, dir, REACH);
            if (body != null) held.put(owner, body);
            if (body != null && owner == game.localPlayerId()) tearing = body.active;
            return;
        }
        if (body == null) return;
        held.remove(owner);
        if (owner == game.localPlayerId()) throwCount++;
        if (body.hidden) return;
        body.visible = false;
        body.velocity.set(dir).mul(THROW_SPEED + (FULL_THROW_SPEED - THROW_SPEED) * power);
        game.playSound(Effects.SoundEvent.STONE_THROW, body.position, 1f, 1.1f - 0.4f * power);
    }

    /** A grab that finds nothing loose tears the block it meets within reach out of the world as a loose
     *  stone (CombatResolver.Stones), which it then takes: the rocks of the training ground's force plot. */
    private boolean tearLoose(Vector3f origin, Vector3f dir) {
        org.example.terrain.World.RayHit hit = game.world.raycast(origin.x, origin.y, origin.z, dir.x, dir.y, dir.z, REACH + 1f);
        if (hit == null) return false;
        game.world.setBlock(hit.x(), hit.y(), hit.z(), (byte) 0);
        game.stones.add(org.example.terrain.World.cellCenter(hit.x()), org.example.terrain.World.cellCenter(hit.y()),
                org.example.terrain.World.cellCenter(hit.z()), 0.5f, hit.material());
        return true;
    }

    /** Drops the local player's held body where it floats. */
    void cancel() {
        Projectile body = held.remove(game.localPlayerId());
        if (grabbing && game.isClient()) send(true, 0f);
        game.chargeAmount = 0f;
        grabbing = false;
        if (body != null) {
            body.visible = false;
            body.velocity.set(0f, -1f, 0f);
        }
    }

    /** The local player's throw charge (0..1) while a grab lasts, else 0. */
    float level() {
        return grabbing ? Math.min(1f, holdTime / CHARGE_TIME) : 0f;
    }

    /** The local player holds a grabbed body. */
    boolean isHolding() {
        return held.containsKey(game.localPlayerId());
    }

    /** Keeps every held body before its owner's eyes; bodies whose owner left are dropped. */
    void update(float dt) {
        lifting = isHolding();
        if (!lifting) tearing = false;
        // A grab that found nothing ends here (a client learns of its grab from the host's body).
        if (grabbing && !lifting && !game.isClient()) grabbing = false;
        Vector3f eye = new Vector3f(), look = new Vector3f();
        for (var it = held.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            Projectile body = entry.getValue();
            int owner = entry.getKey();
            if (body.hidden || !body.visible) { it.remove(); continue; }
            if (owner == game.localPlayerId()) {
                game.player.getEyePosition(eye);
                game.player.getAimDirection(look);
            } else {
                RemotePlayer caster = game.session != null ? game.session.getPlayer(owner) : null;
                if (caster == null || !caster.isAlive()) { body.visible = false; it.remove(); continue; }
                caster.getEyePosition(eye);
                caster.getLookDirection(look);
            }
            Vector3f target = eye.fma(HOLD_DISTANCE + Projectile.scaleFor(body.speed), look.normalize());
            body.velocity.set(target).sub(body.position).mul(10f);
            body.position.fma(Math.min(1f, dt), body.velocity);
        }
    }

    void reset() {
        held.clear();
        throwCount = 0;
        lifting = tearing = false;
        holdTime = 0f;
        grabbing = false;
    }

    // The outline the training ground reads
    /** The prop, else the block to tear, a grab of the local player would take now (outlined); null while holding or with none in reach. */
    Object getTarget() {
        if (isHolding() || game.world == null) return null;
        Vector3f eye = game.player.getEyePosition(new Vector3f()), look = game.player.getAimDirection(new Vector3f());
        org.example.terrain.Prop prop = GrabHelper.findBestTarget(game, eye, look.normalize(), REACH);
        return prop != null ? prop : game.world.raycast(eye.x, eye.y, eye.z, look.x, look.y, look.z, REACH + 1f);
    }
}
