/*
 * Each frame, update walks the session's remote players and keeps one ChargeState per player id.
 * For each living avatar, syncEffects first starts, stops and moves two looping voices. update
 * then compares the current ground flag and ability bits with the previous frame's to fire
 * one-shot jump, land, dash, thud and slide sounds. Records of players who left are released and
 * dropped, and a missing or finished session makes releaseAll stop every loop. The shared tmpPos
 * vector is overwritten by both methods, so each sound sets it right before use.
 */
package org.example.hud;

import java.util.HashMap;
import java.util.Map;

import org.example.audio.Effects;
import org.example.audio.Voice;
import org.joml.Vector3f;

/**
 * Turns remote avatar state changes into one-shot sounds and keeps looping
 * charge sounds attached to their avatars.
 */
final class EffectSync {
    private final Game game;

    private static final class ChargeState {
        Voice chargeFx;
        /** Weapon index the charge loop was started for. */
        int chargeType = -1;
        Voice superChargeFx;
        int flags;
        /**
         * Holds the previous frame's ability bits copied from remote.abilities, not the previous
         * flags.
         */
        int prevFlags;
        boolean initialized;
        /**
         * Most negative vertical velocity seen while airborne; negated on landing to give the
         * impact speed, then reset to zero.
         */
        float fallSpeed;
    }

    /**
     * Keyed by player id; an entry is created on first sight and removed once the id leaves the
     * session's player map.
     */
    private final Map<Integer, ChargeState> states = new HashMap<>();
    private final Vector3f tmpPos = new Vector3f();

    EffectSync(Game game) {
        this.game = game;
    }

    void update() {
        if (game.session == null || game.session.worldState.finished) {
            releaseAll();
            return;
        }
        // Stops the loops of players no longer in the session before dropping their record, so no
        // voice keeps playing unowned.
        states.entrySet().removeIf(e -> {
            if (game.session.players.containsKey(e.getKey())) return false;
            releaseEffects(e.getValue());
            return true;
        });

        for (RemotePlayer remote : game.session.players.values()) {
            // Dead avatars keep their record unchanged this frame, but their loops are stopped.
            if (!remote.alive) {
                ChargeState dead = states.get(remote.playerId);
                if (dead != null) releaseEffects(dead);
                continue;
            }
            ChargeState state = states.computeIfAbsent(remote.playerId, id -> new ChargeState());
            int flags = remote.flags;
            int abilities = remote.abilities;
            syncEffects(remote, state);
            // First sight, a non-living avatar or bit 0x40 in the stored flags re-baselines the
            // record without sounds, so stale bits cannot look like a fresh transition.
            if (!state.initialized
                    || !remote.isAlive()
                    || (state.flags & 0x40) != 0) {
                state.initialized = true;
                state.flags = flags;
                state.prevFlags = abilities;
                state.fallSpeed = 0f;
                continue;
            }

            boolean wasGrounded = (state.flags & 1) != 0;
            boolean isGrounded = (flags & 1) != 0;
            tmpPos.set(remote.position);
            if (!isGrounded) state.fallSpeed = Math.min(state.fallSpeed, remote.velocity.y);
            // Jump fires only on the frame the ground bit clears while rising faster than 4.
            if (wasGrounded && !isGrounded && remote.velocity.y > 4f) {
                game.emitSound(Effects.SoundEvent.JUMP, tmpPos, 0.5f, 0.9f + game.random.nextFloat() * 0.2f, 45f, remote);
            }
            if (!wasGrounded && isGrounded) {
                float fallimpact = -state.fallSpeed;
                // Previous abilities carrying both bit 4 and bit 2 suppress the landing sound.
                boolean landingHandled = (state.prevFlags & 4) != 0
                        && (state.prevFlags & 2) != 0;
                if (!landingHandled && ((abilities & 2) != 0
                        || (state.prevFlags & 2) != 0 || fallimpact > 13f)) {
                    // Volume is floored by treating impacts below 18 as 18: impact 10 gives 18/25
                    // = 0.72, impact 30 gives 1.2, clamped to 1.
                    game.emitSound(Effects.SoundEvent.LAND, tmpPos,
                            Math.min(1f, Math.max(fallimpact, 18f) / 25f), 0.7f, 70f, remote);
                }
                state.fallSpeed = 0f;
            }
            if ((abilities & 0x20) != 0
                    && (state.prevFlags & 0x20) == 0) {
                // add shifts tmpPos itself one unit up, which is why later sounds rebuild it from
                // remote.position.
                game.emitSound(Effects.SoundEvent.DASH,
                        tmpPos.add(0f, 1f, 0f), 0.6f, 1f, 60f, remote);
            }
            /* Body thud: the latched flag is consumed here so the sound plays once. */
            if (remote.sneaking) {
                remote.sneaking = false;
                game.emitSound(Effects.SoundEvent.BODY_THUD,
                        tmpPos.set(remote.position).add(0f, 0.4f, 0f), 0.45f, 0.72f, 40f, remote);
                game.emitSound(Effects.SoundEvent.DEBRIS_KNOCK, tmpPos, 0.12f, 1.35f, 30f, remote);
            }
            /* Slide start: DASH at a lower pitch stands in for the slide sound. */
            if ((abilities & 2) != 0
                    && (state.prevFlags & 2) == 0
                    && !remote.canAct()) {
                game.emitSound(Effects.SoundEvent.DASH,
                        tmpPos.set(remote.position).add(0f, 1f, 0f), 0.7f, 0.55f, 60f, remote);
            }
            state.flags = flags;
            state.prevFlags = abilities;
        }
    }

    private void syncEffects(RemotePlayer remote, ChargeState state) {
        boolean alive = remote.isAlive();
        // kills serves as the weapon index here; it must fall inside Weapon.values(), or no loop
        // plays.
        boolean charging = alive && remote.hasAbility(128)
                && remote.kills >= 0 && remote.kills < Game.Weapon.values().length;
        // A changed weapon index stops the old loop so the block below restarts it with the new
        // tier's sound and pitch.
        if (state.chargeFx != null && (!charging || remote.kills != state.chargeType)) {
            game.effects.stop(state.chargeFx);
            state.chargeFx = null;
        }
        remote.getEyePosition(tmpPos);
        if (charging && state.chargeFx == null) {
            Game.Weapon tier = Game.Weapon.values()[remote.kills];
            boolean sniper = tier == Game.Weapon.SNIPER;
            // With a spread factor of 1 a normal weapon gets pitch 1.5; a factor of 0.5 gives 3,
            // clamped to 2.
            float pitch = sniper ? 1.8f / WeaponController2.spreadFactor(tier)
                    : Math.clamp(1.5f / WeaponController2.spreadFactor(tier), 0.9f, 2f);
            /* Looping charge sound, pitched by the weapon's spread factor and kept at the eye position. */
            state.chargeFx = game.effects.play(
                    sniper ? Effects.SoundEvent.SNIPER_CHARGE : Effects.SoundEvent.CHARGE,
                    tmpPos.x, tmpPos.y, tmpPos.z, 0.6f, pitch, 0f, Game.ownerOf(remote));
            state.chargeType = remote.kills;
        }
        // The pattern match skips the position update when play returned null or a non-Voice.
        if (state.chargeFx instanceof Voice voice) {
            voice.setPosition(tmpPos.x, tmpPos.y, tmpPos.z);
        }

        boolean blinking = alive && remote.hasAbility(4)
                && !remote.canAct();
        if (!blinking && state.superChargeFx != null) {
            game.effects.stop(state.superChargeFx);
            state.superChargeFx = null;
        }
        // tmpPos is reused, so the charge loop above must already have taken the eye position.
        remote.getCenterPosition(tmpPos);
        if (blinking && state.superChargeFx == null) {
            /* Looping sound that follows the avatar's center while the ability lasts. */
            state.superChargeFx = game.effects.play(Effects.SoundEvent.SUPER_CHARGE,
                    tmpPos.x, tmpPos.y, tmpPos.z, 0.6f, 1f, 60f, Game.ownerOf(remote));
        }
        if (state.superChargeFx instanceof Voice voice) {
            voice.setPosition(tmpPos.x, tmpPos.y, tmpPos.z);
        }
    }

    private void releaseEffects(ChargeState state) {
        game.effects.stop(state.chargeFx);
        game.effects.stop(state.superChargeFx);
        state.superChargeFx = null;
        state.chargeFx = null;
        // Resetting chargeType to -1 means the next charge always counts as a new weapon.
        state.chargeType = -1;
    }

    void releaseAll() {
        for (ChargeState state : states.values()) {
            releaseEffects(state);
        }
        // Clearing after the loop makes the next update start every avatar uninitialized.
        states.clear();
    }
}
