package org.example.hud;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.example.audio.Effects;
import org.example.cloth.Pose;
import org.example.cloth.PlayerRig;
import org.example.terrain.TileTypes;
import org.joml.Vector3f;

/**
 * Action particle and sound effects, plus the body sway handed to the renderer.
 *
 * <p>Every effect here is purely visual or audible and is driven by the state of each {@link Pose}.
 *
 * <p>This class borrows the {@link Game world}'s particle, smoke and sound systems.
 */
final class CombatEffects {

    private final Game world;

    /** Scratch for {@link #computeSway()} - reused so it is allocation-free. */
    private final float[] swayOffset = new float[3];

    /** Secondary effect sprites, updated, drawn and reset together with these effects. */
    final DebrisEffect trails;
    /** Strike debris and ground dust ({@link ParticlePool}). */
    private final ParticlePool particles = new ParticlePool();

    /** Effects RNG. */
    private final Random random = DevTestHarness.seededRandom( 71 );
    /** Scratch for position/grip sampling - reused so the per-frame FX loop stays allocation-free. */
    private final Vector3f scratchPos = new Vector3f();
    /**
     * Shared by the shockwave offset and grip sampling. Each use overwrites it.
     */
    private final Vector3f scratchOut = new Vector3f();

    /** Last observed {@code flags} bitfield per entity, for edge-detecting fresh strikes. */
    private final Map<Integer, Integer> lastFlags = new HashMap<>();

    CombatEffects( Game world ) {
        this.world = world;
        this.trails = new DebrisEffect( world );
        this.posing = trails;
    }

    /**
     * Body offset handed to the renderer each frame:
     * <ul>
     *   <li>{@code [0]} lateral sway, following the mantle progress.</li>
     *   <li>{@code [1]} vertical lift, following the mantle progress.</li>
     *   <li>{@code [2]} roll taken from the player's tilt.</li>
     * </ul>
     * Scaled by the settings' screen-motion scale ({@link GameSettings#shake}). Reuses {@link #swayOffset}.
     */
    float[] computeSway() {
        var p = world.player;
        // Maps dimLevel 0 to a mix of 0.4 and anything at or above 1 to 1.0. For example, 0.5
        // gives 0.7.
        var mix = Math.min( 1f, world.settings.shake ) * 0.6f + 0.4f;
        var m = p.getMantleProgress();
        // The phase peaks at mantle progress 0.4, falls back to 0 at 0.8 and stays 0 past that. A
        // negative progress means no mantle and gives no sway.
        var ph = m >= 0 ? (float)Math.sin( Math.PI * Math.min( 1f, m * 1.25f ) ) : 0f;  // 0 -> peak -> 0
        swayOffset[0] = -0.12f * ph * mix;
        swayOffset[1] = 0.14f * ph * mix;
        // Roll is opposite to the player's tilt.
        swayOffset[2] = -p.tilt * mix;
        return swayOffset;
    }

    /** Uniform float in [0,1) from the effects stream ({@link #random}). */
    private float nextRandom() {
        return random.nextFloat();
    }

    // ===== Weapon FX =====================================================================================================

    /**
     * Per-entity FX for one animated {@link Pose}: the one-shot event of its current action, debris from every
     * <em>fresh</em> grip flag, and sustained pulses while actions 10, 11 and 13 are held. When {@code withAudio} is set
     * the event sounds play unpositioned and no strike debris is emitted.
     */
    void emitForEntity( int id, Pose pose, Hero hero, boolean withAudio, float time ) {
        // The one-shot event plays only when the pose reports a position.
        if( pose.readPosition( scratchPos ) )
            playEvent( pose.getAction(), scratchPos, withAudio );

        // Per-grip fresh strike -> debris (rising edge of each grip flag).
        if( !withAudio ) {
            int flags = 0;
            for( int g = 0; g < 2; g++ )
                if( pose.isFlagSet( g ) ) flags |= 1 << g;
            // An entity not seen before counts as all-clear, so a flag already set on its first
            // frame is treated as fresh.
            int prev = lastFlags.getOrDefault( id, 0 );
            // Emits only on a rising edge, where the grip flag is set now and was clear last time.
            // A flag held over many frames yields debris once.
            for( int g = 0; g < 2; g++ ) if(( flags & 1 << g ) != 0 && (( prev & 1 << g ) == 0 )) emitDebris( pose.getGrip( g, scratchOut ));

            // Stored only on frames without audio, so frames with audio leave the remembered flags
            // untouched.
            lastFlags.put( id, flags );
        }

        // Sustained effects run whether or not audio is on and regardless of the strike edge.
        int act = pose.getAction();

        // Charging actions: orbiting motes once the strength passes 0.3.
        if(( act == 10 || act == 11 ) && pose.getStrength() > 0.30f )
            emitOrbit( pose, act );

        if( act == 13 && pose.getStrength() > 0.30f )
            emitTether( pose );
    }

    /** Three motes bouncing in an arc between both end points, for the first 2.45 seconds of the action. */
    private void emitTether( Pose p ) {
        float begin = p.getTime();
        // The tether shows only during the first 2.45 seconds of the action and then stops
        // emitting.
        if( begin > 2.45f ) return;

        var l = p.getPoint( -1, new Vector3f() );
        var r = p.getPoint( 1, new Vector3f() );

        for( int i = 0; i < 3; i++ ) {
            // Triangle wave: each mote's phase runs 0 to 1 along the tether and back to 0, offset
            // by a third per mote. For example, begin 0.2 and i 1 give 0.583, which folds to 2 -
            // 1.167 = 0.833.
            float s = ( begin * 1.25f + i / 3f ) % 1f;
            if( s >= 0.5f ) s = 2f - s * 2f; else s *= 2f;
            float x = l.x + (r.x - l.x) * s;
            float z = l.z + (r.z - l.z) * s;
            // The arc rises 0.55 above the straight line at the midpoint (s 0.5) and sits 0.08
            // higher throughout, so the motes stay clear of the end points.
            float y = l.y + (r.y - l.y) * s + 0.55f * (float) Math.sin( Math.PI * s ) + 0.08f;
            float flicker = 0.85f + 0.15f * (float) Math.sin( begin * 20f + i );

            world.blockBatch.addBoxTextured( x, y, z, 0.13f * flicker, 0.13f * flicker, 0.13f * flicker, begin * 6f + i, 0, 0, 0.64000005f, 1.9200001f, 0.96000004f, 1f, -1, -1, -1, -1 );

            // About half of the motes also shed a rising spark.
            if( nextRandom() < 0.5F ) world.particles.addParticle( x, y, z, 0, 1.2f, 0, 0.3f, 0.06f, 0x9AFFC0, 1f, -1f, 1f );
        }
    }

    /**
     * Fresh-strike debris at the world-space grip, tinted by the tile there (or a pale default).
     */
    private void emitDebris( Vector3f pos ) {
        int tile = world.world.blockAt( pos.x, pos.y, pos.z );
        // The 0..82 bounds keep the index inside the tile tables. Liquids, colorless tiles and
        // empty tiles fall back to the pale default. Other tiles blend their map color with the
        // 0xF8F4EC tint at weight 0.75.
        int base = tile > 0 && tile < 82 && TileTypes.hasColors[ tile ] && !TileTypes.liquid[ tile ]
                ? ParticleEffects.blendColor( TileTypes.mapColor[ tile ], 0xF8F4EC, 0.75f ) : 0xE8E0D0;
        int swingers = 2;

        for( int i = 0; i < swingers; i++ ) {
            float x = pos.x + ( nextRandom() - 0.5f ) * 0.2f;
            float y = pos.y + ( nextRandom() - 0.5f ) * 0.2f;
            float z = pos.z + ( nextRandom() - 0.5f ) * 0.2f;
            particles.add( x, y, z, ( nextRandom() - 0.5f ) * 1.4f, 0.4f + nextRandom() * 0.5f, ( nextRandom() - 0.5f ) * 1.4f, 0.4f, 0.35f + nextRandom() * 0.2f, 0.45f + nextRandom() * 0.25f, base, 0.5f, nextRandom() * 6.28f );
        }
    }

    /** One-shot particles and sound for the given action, at {@code pos}. */
    private void playEvent( int action, Vector3f pos, boolean withAudio ) {
        switch( action ) {
            case 4:
                emitBurst( pos, 16, 6.5f, 0.55f, 0.07f, 0xFFC860, 1.4f, 18f );
                playSound( Effects.DEBRIS_KNOCK, pos, 0.55f, 0.72f, withAudio );
                playSound( Effects.BODY_THUD, pos, 0.35f, 0.6f, withAudio );
                break;
            case 5:
                playSound( Effects.DEBRIS_KNOCK, pos, 0.12f, 0.9f, withAudio );
                break;
            case 6:
                emitDust( pos, 4, 0.5f );
                playSound( Effects.DASH, pos, 0.35f, 0.62f, withAudio );
                break;
            case 7:
                emitDust( pos, 3, 0.4f );
                playSound( Effects.BODY_THUD, pos, 0.25f, 0.8f, withAudio );
                break;
            case 8: {
                // The shockwave spawns 1.5 below the event position. scratchOut is reused here
                // before any grip sampling in the same call.
                scratchOut.set( pos ).sub( 0f, 1.5f, 0f );
                world.shockwaves.spawn( scratchOut, 0.55f );
                playSound( Effects.BOSS_ROAR, pos, 0.5f, 0.62f, withAudio );
                break;
            }
            case 9:
                emitDust( pos, 5, 0.8f );
                playSound( Effects.BODY_THUD, pos, 0.5f, 0.55f, withAudio );
                playSound( Effects.DEBRIS_KNOCK, pos, 0.2f, 0.5f, withAudio );
                break;
            case 10:
                emitBurst( pos, 22, 5f, 0.8f, 0.08f, 0x7AF0FF, 1.6f, 0f );
                emitBurst( pos, 10, 3f, 0.6f, 0.06f, 0xC8A0FF, 1.5f, 0f );
                playSound( Effects.DASH, pos, 0.45f, 1.35f, withAudio );
                break;
            case 11:
                emitBurst( pos, 14, 2.5f, 0.9f, 0.06f, 0x7AF0FF, 1.5f, -1f );
                playSound( Effects.DASH, pos, 0.3f, 0.7f, withAudio );
                break;
            case 12:
                emitBurst( pos, 18, 3.5f, 0.7f, 0.08f, 0x3EE07A, 1.5f, -1f );
                playSound( Effects.HERO_BLINK, pos, 0.3f, 1.3f, withAudio );
                break;
            case 13:
                emitBurst( pos, 30, 5f, 0.6f, 0.1f, 0x6AFFA0, 1.7f, 0f );
                emitBurst( pos, 10, 3f, 0.5f, 0.07f, 0xF2C649, 1.4f, 0f );
                playSound( Effects.HERO_DECOY_BURST, pos, 0.3f, 1.4f, withAudio );
                break;
            case 14:
                // Vertical column of alternating-color streaks shooting upward.
                for( int i = 0; i < 16; i++ )
                    world.particles.addParticle( pos.x, pos.y + i * 0.35f, pos.z, 0, 22f, 0, 0.35f + i * 0.02f, 0.09f, i % 2 == 0 ? 0xE8FBFF : 0x8AE8FF, 1.5f, 0f, 0f );
                playSound( Effects.BOW_RELEASE, pos, 0.5f, 1f, withAudio );
                break;
            case 15:
                emitBurst( pos, 24, 2.5f, 0.9f, 0.08f, 0xE8FBFF, 1f, -0.5f );
                emitDust( pos, 3, 0.5f );
                playSound( Effects.FROST_BLAST, pos, 0.35f, 1.1f, withAudio );
                break;
            case 16:
                emitBurst( pos, 30, 2.5f, 1.4f, 0.08f, 0xFFF0B0, 1.3f, 1.2f );
                emitBurst( pos, 16, 2f, 1.4f, 0.07f, 0xFF9AB8, 1.1f, 1.2f );
                playSound( Effects.HERO_HEAL_BURST, pos, 0.3f, 1.2f, withAudio );
                break;
            case 17:
                emitBurst( pos, 20, 1.5f, 1.1f, 0.07f, 0xFFC85A, 1.5f, -1.5f );
                playSound( Effects.HERO_HEAL_BURST, pos, 0.22f, 1.35f, withAudio );
                break;
            default:
                break;
        }
    }

    /** Plays {@code sound} unpositioned when {@code withAudio} is set, otherwise at {@code pos}. */
    private void playSound( Effects.SoundEvent sound, Vector3f pos, float volume, float pitch, boolean withAudio ) {
        // Unpositioned playback ignores pos.
        if( withAudio )
            world.sounds.play( sound, volume, pitch );
        else
            world.sounds.playAt( sound, pos.x, pos.y, pos.z, volume, pitch );
    }

    /** Spherical burst of {@code count} particles, biased upward, with randomized speed, life and size. */
    private void emitBurst( Vector3f pos, int count, float speed, float life, float size, int color, float brightness, float gravity ) {
        for( int i = 0; i < count; i++ ) {
            float dx = nextRandom() * 2f - 1f;
            // The vertical component spans [-0.2, 1.2), so most particles leave upward.
            float dy = nextRandom() * 1.4f - 0.2f;
            float dz = nextRandom() * 2f - 1f;
            // The small addend keeps the division finite if all three random offsets come out
            // zero.
            float len = (float) Math.sqrt( dx * dx + dy * dy + dz * dz ) + 0.0001f;
            // Each particle gets 40% to 100% of the nominal speed.
            float v = speed * ( 0.4f + nextRandom() * 0.6f );
            world.particles.addParticle( pos.x, pos.y, pos.z, dx / len * v, dy / len * v, dz / len * v,
                    life * ( 0.5f + nextRandom() * 0.5f ), size * ( 0.6f + nextRandom() * 0.6f ), color, brightness, gravity, 1.5f );
        }
    }

    /** Ring of ground dust around {@code pos}, tinted by the tile just below it (or a pale default). */
    private void emitDust( Vector3f pos, int count, float scale ) {
        int tile = world.world.blockAt( pos.x, pos.y - 0.2f, pos.z );
        int base = tile > 0 && tile < 82 && TileTypes.hasColors[ tile ] && !TileTypes.liquid[ tile ]
                ? ParticleEffects.blendColor( TileTypes.mapColor[ tile ], 0xF8F4EC, 0.75f ) : 0xECE4D6;
        for( int i = 0; i < count; i++ ) {
            // A full turn in radians, giving a random direction around the ring.
            float ang = nextRandom() * 6.283f;
            float v = 1.5f + nextRandom() * 1.5f;
            particles.add( pos.x, pos.y + 0.1f, pos.z, (float) Math.cos( ang ) * v, 0.5f + nextRandom() * 0.6f,
                    (float) Math.sin( ang ) * v, 0.35f, scale * ( 0.7f + nextRandom() * 0.5f ), 0.7f + nextRandom() * 0.4f, base, 0.5f, nextRandom() * 6.28f );
        }
    }

    /**
     * Motes orbiting the chest while charging, faded in by the strength past 0.3. Action 11 uses a wider, slower ring
     * of seven motes at foot height.
     */
    private void emitOrbit( Pose pose, int action ) {
        // Maps strength 0.3 to 0 and 0.8 or more to 1. For example, 0.55 gives 0.5. Callers only
        // get here above 0.3, so fade is positive.
        float fade = Math.min( 1f, (pose.getStrength() - 0.30f) / 0.5f );
        float time = pose.getTime();
        var chest = pose.rigPose.worldPositions[ PlayerRig.BONE_CHEST ];
        boolean ring = action == 11;

        int n = ring ? 7 : 5;
        for( int i = 0; i < n; i++ ) {
            // Motes are spaced evenly at 2π/n apart. The ring turns at 1.1 rad/s and the chest
            // orbit at 2.4 rad/s.
            double ang = time * (ring ? 1.1f : 2.4f) + i * Math.PI * 2 / n;
            float r = ring ? 0.8f : 0.62f;

            float x = chest.x + (float) Math.cos( ang ) * r;
            float z = chest.z + (float) Math.sin( ang ) * r;
            // The ring follows the left foot height, 0.15 below it. Chest motes bob 0.12 around a
            // point 0.15 above the chest.
            float y = ring ? pose.rigPose.worldPositions[ PlayerRig.BONE_FOOT_L ].y - 0.15f : chest.y + 0.15f + 0.12f * (float) Math.sin( time * 3f + i );
            float pulse = 0.8f + 0.2f * (float) Math.sin( time * 6f + i * 1.7f );

            int base = i % 2 == 0 ? 0x6AF0FF : 0xB48AFF;
            float brightness = 1.5f;
            var p = world.blockBatch;

            p.addBoxTextured( x, y, z, 0.07f * fade, 0.18f * fade, 0.03f * fade, (float) ang, 0, 0, Game.redOf( base ) * brightness * pulse, Game.greenOf( base ) * brightness * pulse, Game.blueOf( base ) * brightness * pulse, 1f, -1, -1, -1, -1 );
            p.addBoxTextured( x, y + 0.05f * fade, z, 0.12f * fade, 0.025f * fade, 0.03f * fade, (float) ang, 0, 0, Game.redOf( base ) * brightness * pulse, Game.greenOf( base ) * brightness * pulse, Game.blueOf( base ) * brightness * pulse, 1f, -1, -1, -1, -1 );
            world.particleEmitter.addSmoke( x, y + 0.02f * fade, z, 0.2f * fade, base, 0.5f * pulse, 0.2f );
        }
    }

    /** Ticks debris and trail effects every frame. */
    void update( float dt ) {
        particles.update( dt );
        trails.update( dt );
    }

    /** Draws every active debris piece and trail effect. */
    void render() {
        particles.draw( world.particleEmitter );
        trails.render( world.blockBatch );
    }

    /** Clears all effects and the remembered strike flags. */
    void reset() {
        // Forgetting the flags makes the next set grip flag of any entity count as fresh.
        particles.clear();
        trails.reset();
        lastFlags.clear();
    }

    // The names the entity pass (CraftRenderer) calls these effects by
    /** The armor debris under the entity pass's name (the same object as {@link #trails}). */
    final DebrisEffect posing;

    /** One body's action effects for the frame: the local player's play unpositioned ({@code local}). */
    void applyPose( int id, Pose pose, Hero hero, boolean local, float time ) {
        emitForEntity( id, pose, hero, local, time );
    }

    /** Advances the effects by the frame's step. */
    void tick() {
        update( world.frameDelta );
    }

    /** Draws the effects; {@code partial} is the tick fraction the bodies were posed at. */
    void render( float partial ) {
        render();
    }
}
