package org.example.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * The game's sound system: plays and holds the {@link SoundEvent} effects through the voice
 * pool of its {@link MixBus}, in 3D around a listener, with ducking, concussion, a limiter and
 * the music. The device thread writes the mix to a javax.sound.sampled line where one opens; with
 * no sound device the mix still runs, paced by the clock, and every call works the same.
 * {@link #create} makes an offline engine that the caller renders by hand, {@link #disabled}
 * one that does nothing at all.
 */
public final class Effects {

    /** Every sound the game plays; each is rendered by the generator its recipe names. */
    public enum SoundEvent {
        ACCOLADE, ALERT, AMMO_TICK, ANVIL, ARMOR_BREAK, ARRIVAL_BOOM, ARRIVAL_IMPACT,
        ARRIVAL_REENTRY, AXE_HIT, AXE_QUAKE, AXE_SWING, BANNER_CRY, BLIZZARD_LOOP, BLOCK,
        BODY_THUD, BOLT_CHARGE, BOLT_DASH, BOSS_FALL, BOSS_ROAR, BOSS_STEP, BOW_RELEASE,
        BREAK_EARTH, BREAK_ICE, BREAK_METAL, BREAK_SAND, BREAK_STONE, BREAK_WOOD, BUILDER_DIG,
        CASCADE_EARTH, CASCADE_STONE, CHARGE, CHARGE_READY, CHARGE_READY_HEAVY, CHAT_MSG,
        COLLAPSE_BOOM, COUNTDOWN, CRASH, DASH, DEBRIS_HEAVY, DEBRIS_KNOCK, DEFEAT, DRY_FIRE,
        EARTH_CRACK, ENEMY_SHOT, EXPLOSION, EXPLOSION_BIG, EXPLOSION_FAR, EXPLOSION_SMALL,
        FALCON_TAKEOFF, FIN_BUILD, FIN_EXHALE, FIN_LINE, FIN_RELEASE, FIN_STRIKE, FIREBALL,
        FIRE_LOOP, FIRE_SWEEP, FLAME_LOOP, FROST_BLAST, GLORY_RIP, GLORY_SLAM, GLORY_WHOOSH,
        GOD_AFTER, GOD_BEAM_LOOP, GOD_FOCUS, GOD_IMPACT, GOD_SKY_TEAR, HACKSILVER, HAMMER_STRIKE,
        HAMMER_THROW, HEALER_CHANT, HEL_ERUPT, HEL_PULSE, HERO_BLINK, HERO_DECOY_BURST,
        HERO_HEAL_BURST, HERO_SPIRIT_HIT, HERO_TRAP_SPRING, HIT, HOOK, HORN_BLAST, HURRICANE_LOOP,
        HURT, ICE_SHATTER, JUMP, KILL, KILL_CONFIRM, KILL_CONFIRM_HEAD, KILL_CRUNCH, LAND, LASER,
        LAUNCH, LAVA, LEADER_HORN, LEVEL_UP, LIMB_BREAK, MATCH_START, METEOR_WHOOSH, MINE_LAUNCH,
        MULTI_KILL, PARRY, PICKUP_AMMO, PICKUP_HEALTH, PING_CALL, PING_MARK, POD_IMPACT,
        POD_INCOMING, PORTAL_OPEN, PORTAL_SPAWN, PROP_WOOD, PUNCH_CHARGE, PUNCH_COLOSSAL, RAIN,
        RIFLE, RING_BLADE, ROCKET, ROCK_THROW, RUBBLE_EARTH_1, RUBBLE_EARTH_2, RUBBLE_ICE_1,
        RUBBLE_ICE_2, RUBBLE_METAL_1, RUBBLE_METAL_2, RUBBLE_SAND, RUBBLE_STONE_1, RUBBLE_STONE_2,
        RUBBLE_STONE_3, RUBBLE_STONE_4, RUBBLE_WOOD_1, RUBBLE_WOOD_2, RUNE_POWER, RUNNER_SHRIEK,
        SHOTGUN, SHOTGUN_PUMP, SINGULARITY, SKY_BOOM, SNIPER, SNIPER_CHARGE, STAR_DING, STOMP,
        STONE_BALL_SHATTER, STONE_GRAB, STONE_SUCK_LOOP, STONE_THROW, SUPER_CHARGE, SUPER_JUMP,
        SWORD_SWING, THUNDER, TOWER_CREAK, UI_CLICK, UI_HOVER, ULT_BEAM, ULT_BLIZZARD,
        ULT_FOLKVANGR, ULT_MIRAGE, ULT_OVERDRIVE, ULT_READY, ULT_SHATTER, ULT_TITAN_DIVE,
        ULT_TITAN_IMPACT, ULT_TITAN_LEAP, UNLOCK, VALKYRIE_SCREAM, VICTORY, VOID_WARP, VOLVA_RAISE,
        VOXEL_SHATTER, WAVE_CLEAR, WAVE_START, WIND_GUST, WING_BEAT, WOLF_HOWL, WORM_BURST,
        WORM_RUMBLE, XP_TICK;
    }

    /** Hears every sound the engine starts, e.g. for captions. */
    public interface SoundListener {
        void onSound(SoundEvent event, boolean positional, float x, float y, float z, float gain, int bucket);
    }

    public static volatile SoundListener soundListener;

    public static final SoundEvent BODY_THUD = SoundEvent.BODY_THUD, DASH = SoundEvent.DASH,
            DEBRIS_KNOCK = SoundEvent.DEBRIS_KNOCK, HERO_HEAL_BURST = SoundEvent.HERO_HEAL_BURST,
            BOSS_ROAR = SoundEvent.BOSS_ROAR, BOW_RELEASE = SoundEvent.BOW_RELEASE,
            FROST_BLAST = SoundEvent.FROST_BLAST, HERO_BLINK = SoundEvent.HERO_BLINK,
            HERO_DECOY_BURST = SoundEvent.HERO_DECOY_BURST;

    static final int RATE = 44_100;
    private static final int COUNT = SoundEvent.values().length;
    /** Source id of sounds with no emitter of their own. */
    static final int NO_SOURCE = -1;
    private static final int LOCAL_SOURCE = Integer.MIN_VALUE + 1, SHARED_SOURCE = Integer.MIN_VALUE;

    /** Most voices of one effect that play at once. */
    static final int[] caps = new int[COUNT];
    /** How fast each effect fades with distance: 1 is the usual inverse-distance fall. */
    static final float[] rolloff = new float[COUNT];
    /** Audible range in metres; held sounds further away go virtual. */
    static final float[] range = new float[COUNT];
    /** How deep each effect ducks the world bus, in dB. */
    static final float[] duckDb = new float[COUNT];
    /** Pitch jitter per play; 0 for timed and held sounds. */
    static final float[] jitter = new float[COUNT];

    static {
        SoundParams.init();
        for (int i = 0; i < COUNT; i++) {
            caps[i] = SoundParams.capOf(i) > 0 ? SoundParams.capOf(i) : 4;
            rolloff[i] = 1f;
            range[i] = SoundParams.rangeOf(i) > 0 ? SoundParams.rangeOf(i) : 70f;
            duckDb[i] = 20f * SoundParams.duckOf(i);
            jitter[i] = SoundParams.jitterOf(i) > 0 ? SoundParams.jitterOf(i) : 0.05f;
        }
        // Big blasts carry far, fall slowly and duck the world around them.
        Object[][] heavy = {
                {SoundEvent.EXPLOSION, 6f}, {SoundEvent.EXPLOSION_BIG, 10f}, {SoundEvent.EXPLOSION_SMALL, 3f},
                {SoundEvent.EXPLOSION_FAR, 2f}, {SoundEvent.GOD_IMPACT, 12f}, {SoundEvent.POD_IMPACT, 8f},
                {SoundEvent.ARRIVAL_IMPACT, 10f}, {SoundEvent.ARRIVAL_BOOM, 8f}, {SoundEvent.THUNDER, 4f},
                {SoundEvent.ULT_TITAN_IMPACT, 8f}, {SoundEvent.BOSS_FALL, 6f}, {SoundEvent.SNIPER, 2.5f},
                {SoundEvent.CRASH, 2f}, {SoundEvent.LASER, 1.5f}, {SoundEvent.POD_INCOMING, 0f},
                {SoundEvent.GOD_FOCUS, 0f}, {SoundEvent.GOD_SKY_TEAR, 6f}, {SoundEvent.SKY_BOOM, 8f}};
        for (Object[] h : heavy) {
            int i = ((SoundEvent) h[0]).ordinal();
            rolloff[i] = 0.25f;
            range[i] = Math.max(range[i], 600f);
            duckDb[i] = Math.max(duckDb[i], (Float) h[1]);
            caps[i] = Math.max(caps[i], 6);
        }
        for (SoundEvent e : new SoundEvent[]{SoundEvent.SINGULARITY, SoundEvent.POD_INCOMING,
                SoundEvent.GOD_FOCUS, SoundEvent.GOD_SKY_TEAR, SoundEvent.ARRIVAL_REENTRY}) {
            jitter[e.ordinal()] = 0;
        }
        caps[SoundEvent.RIFLE.ordinal()] = 8;
    }

    private static final SoundParams.Instrument[] INSTRUMENTS = SoundParams.Instrument.values();
    private static volatile Effects instance;

    private final MixBus bus;
    private final float[][] fx;
    private final boolean enabled;
    private final float[] sfxGain = {1f};
    private final long[] lastStart = new long[COUNT];
    private final java.util.Map<Long, Long> lastBySource = new java.util.HashMap<>();
    private final java.util.Random random = new java.util.Random();
    private final AudioDirector director;
    private volatile boolean ready = true;
    private volatile Thread thread;
    private volatile boolean running;
    private SourceDataLine line;

    private Effects(float[][] fx, boolean enabled) {
        this.fx = fx;
        this.enabled = enabled;
        this.bus = new MixBus();
        this.director = new AudioDirector(enabled ? bus.music : null);
        java.util.Arrays.fill(lastStart, Long.MIN_VALUE / 2);
    }

    /** An offline engine over the given samples (indexed by ordinal), rendered by {@link #render}. */
    public static Effects create(float[][] fx) {
        return new Effects(fx, true);
    }

    /** An engine that plays nothing: no thread, no synthesis, every call a no-op. */
    public static Effects disabled() {
        return new Effects(null, false);
    }

    /**
     * The game's engine: starts the device thread, which synthesises every effect once (plays
     * before that return null) and then writes the mix to the default output line, or keeps time
     * on its own where none opens.
     */
    public static Effects getInstance() {
        Effects e = instance;
        if (e == null) {
            synchronized (Effects.class) {
                if (instance == null) {
                    instance = Boolean.getBoolean("cragnarok.nosound") ? disabled() : new Effects(new float[COUNT][], true);
                    instance.ready = false;
                    instance.start();
                }
                e = instance;
            }
        }
        return e;
    }

    public static Effects instance() {
        return getInstance();
    }

    private void start() {
        if (!enabled) return;
        try {
            AudioFormat format = new AudioFormat(RATE, 16, 2, true, false);
            SourceDataLine l = AudioSystem.getSourceDataLine(format);
            l.open(format, 4 * 2048);
            l.start();
            line = l;
        } catch (Exception | LinkageError noDevice) {
            line = null;
        }
        running = true;
        Thread t = new Thread(this::pump, "sound-mixer");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** The device loop: renders 512-frame blocks and writes them out, or waits them out without a line. */
    private void pump() {
        if (!ready) {
            float[][] all = NoiseSource.prerender(true);
            System.arraycopy(all, 0, fx, 0, all.length);
            ready = true;
        }
        float[] l = new float[512], r = new float[512];
        byte[] pcm = new byte[512 * 4];
        long next = System.nanoTime();
        while (running) {
            render(l, r, 512);
            if (line != null) {
                for (int i = 0; i < 512; i++) {
                    short a = WavCodec.toPcm16(l[i]), b = WavCodec.toPcm16(r[i]);
                    pcm[4 * i] = (byte) a;
                    pcm[4 * i + 1] = (byte) (a >> 8);
                    pcm[4 * i + 2] = (byte) b;
                    pcm[4 * i + 3] = (byte) (b >> 8);
                }
                line.write(pcm, 0, pcm.length);
            } else {
                next += 512 * 1_000_000_000L / RATE;
                long wait = next - System.nanoTime();
                if (wait > 0) java.util.concurrent.locks.LockSupport.parkNanos(wait);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** True once the samples are synthesised and the engine can play them. */
    public boolean isReady() {
        return enabled && ready;
    }

    public MixBus mixer() {
        return bus;
    }

    /** The music director: states and stingers for the music this engine plays. */
    public AudioDirector getDirector() {
        return director;
    }

    /** Renders the next {@code n} frames of the mix into {@code left} and {@code right}, from index 0. */
    public synchronized void render(float[] left, float[] right, int n) {
        if (!enabled) {
            java.util.Arrays.fill(left, 0, n, 0f);
            java.util.Arrays.fill(right, 0, n, 0f);
            return;
        }
        bus.render(left, right, n);
    }

    // ------------------------------------------------------------------------------- playing

    /** Plays an effect at the listener; a held effect loops until stopped. */
    public Voice play(SoundEvent e, float volume) {
        return play(e, volume, 1f, 0f);
    }

    public Voice play(SoundEvent e, float volume, float pitch) {
        return play(e, volume, pitch, 0f);
    }

    /** The legacy play: one gap state per effect, and the oldest voice is stolen when full. */
    public Voice play(SoundEvent e, float volume, float pitch, float pan) {
        return start(e, volume, pitch, pan, Float.NaN, 0, 0, 0, SHARED_SOURCE, 0, true);
    }

    /** The local player's own sound: it takes priority over every other source. */
    public Voice playLocal(SoundEvent e, float volume, float pitch) {
        return start(e, volume, pitch, 0f, Float.NaN, 0, 0, 0, LOCAL_SOURCE, 2, false);
    }

    /** A held effect of the local player: it loops until {@link #stop} and then plays its tail. */
    public Voice hold(SoundEvent e, float volume, float pitch) {
        return playLocal(e, volume, pitch);
    }

    public Voice play3d(SoundEvent e, float x, float y, float z, float volume, float pitch) {
        return play3d(e, x, y, z, volume, pitch, 0f, NO_SOURCE);
    }

    /**
     * A sound at a world position from the emitter {@code source} (its own gap state), heard
     * within {@code maxDistance} metres (0 for the effect's own range).
     */
    public Voice play3d(SoundEvent e, float x, float y, float z, float volume, float pitch, float maxDistance, int source) {
        return start(e, volume, pitch, 0f, x, y, z, maxDistance, source, 1, false);
    }

    public Voice playSpatial(SoundEvent e, float x, float y, float z, float volume, float pitch, float maxDistance, int source) {
        return play3d(e, x, y, z, volume, pitch, maxDistance, source);
    }

    private synchronized Voice start(SoundEvent e, float volume, float pitch, float pan, float x, float y, float z,
                                     float maxDistance, int source, int priority, boolean legacy) {
        if (!enabled || !ready || e == null || fx[e.ordinal()] == null) return null;
        int i = e.ordinal();
        boolean positional = !Float.isNaN(x);
        // A retrigger of the same effect from the same source within 40 ms is dropped.
        long now = bus.samples;
        long key = (long) i << 32 | (source & 0xffffffffL);
        Long last = legacy ? (Long) lastStart[i] : lastBySource.get(key);
        if (last != null && now - last < RATE * 0.04) return null;
        if (legacy) lastStart[i] = now; else lastBySource.put(key, now);
        if (lastBySource.size() > 4096) lastBySource.values().removeIf(t -> now - t > RATE);
        NoiseSource.LoopInfo loop = NoiseSource.loopInfo(e);
        // Held sounds keep their pitch, so their loop seams stay where the recipe put them.
        float factor = loop != null ? 1f : 1f + jitter[i] * (random.nextFloat() * 2 - 1);
        Voice v = new Voice(INSTRUMENTS[i], fx[i], null, priority, source, loop != null,
                loop == null, 0f, now, Math.max(0f, volume) * sfxGain[0], Math.max(0.05f, pitch), factor,
                loop != null ? 0.12f : 0.025f, Math.clamp(pan, -1f, 1f), 1f, loop, loop != null);
        v.posX = x;
        v.posY = y;
        v.posZ = z;
        v.holdSeconds = maxDistance > 0 ? maxDistance : range[i];
        if (!bus.admit(v, legacy)) return null;
        SoundListener listener = soundListener;
        if (listener != null) {
            listener.onSound(e, positional, x, y, z, volume, source);
        }
        return v;
    }

    /** Stops a voice without a cut: a held sound plays its release tail, anything else ramps out. */
    public void stop(Voice v) {
        if (v == null || !v.isActive()) return;
        synchronized (this) {
            if (v.hasLoop && v.delaySeconds >= v.loopStart) v.release();
            else v.fadeOut(v.hasLoop ? 0.12f : 0.025f);
        }
    }

    /** Fades a voice out over {@code seconds}. */
    public void stop(Voice v, float seconds) {
        if (v == null) return;
        synchronized (this) {
            v.fadeOut(seconds);
        }
    }

    /** Fades every voice out at once, queued ones included. */
    public synchronized void stopAll() {
        bus.stopAll();
    }

    /** The listener's position and facing: yaw 0 looks along -z, and positive yaw turns right. */
    public synchronized void setListener(float x, float y, float z, float yaw) {
        bus.listen(x, y, z, yaw);
    }

    /** Master, music and effects volumes. */
    public synchronized void setMaster(float master, float music, float effects) {
        bus.master = Math.max(0f, master);
        bus.music.gain = Math.max(0f, music);
        sfxGain[0] = Math.max(0f, effects);
    }

    /** Pulls the world bus down by {@code db} for {@code seconds}, e.g. under a cutscene line. */
    public synchronized void setGain(float db, float seconds) {
        if (enabled) bus.duck.addGain(db, seconds);
    }

    /** A blast too close: muffles and lowers the world for a moment, deeper for larger strengths (0..1). */
    public synchronized void concuss(float strength) {
        if (enabled) bus.duck.startDuck(strength);
    }

    /** Stops the device thread and closes the line. */
    public void shutdown() {
        running = false;
        Thread t = thread;
        if (t != null) {
            try {
                t.join(500);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        if (line != null) line.close();
    }

    // ------------------------------------------------------------- the names the game's files use

    public Voice play(SoundEvent e) {
        return play(e, 1f);
    }

    public Voice play(SoundEvent e, float x, float y, float z, float volume, float pitch, float maxDistance, int source) {
        return play3d(e, x, y, z, volume, pitch, maxDistance, source);
    }

    public Voice playSound(SoundEvent e, float volume, float pitch) {
        return play(e, volume, pitch);
    }

    public Voice playPitched(SoundEvent e, float volume, float pitch) {
        return play(e, volume, pitch);
    }

    public Voice playAt(SoundEvent e, float x, float y, float z, float volume, float pitch) {
        return play3d(e, x, y, z, volume, pitch);
    }

    public Voice playLoop(SoundEvent e, float volume, float pitch) {
        return hold(e, volume, pitch);
    }

    public Voice playLoop(SoundEvent e, float x, float y, float z, float volume, float pitch, float maxDistance, int source) {
        return playSpatial(e, x, y, z, volume, pitch, maxDistance, source);
    }

    public Voice startLoop(SoundEvent e, float volume, float pitch) {
        return hold(e, volume, pitch);
    }

    /** Stops a held sound by the handle a play returned; other handles are ignored. */
    public void stopLoop(Object handle) {
        if (handle instanceof Voice v) stop(v);
    }

    public void stopLoop(Object handle, float seconds) {
        if (handle instanceof Voice v) stop(v, seconds);
    }

    public void fadeOut(Object handle, float seconds) {
        stopLoop(handle, seconds);
    }

    // ----------------------------------------------------------------------------- distance

    /** Gain at {@code distance} metres: 1 within 2 m, then an inverse-distance fall scaled by {@code rolloff}. */
    public static float distanceGain(float distance, float rolloff) {
        return 2f / (2f + rolloff * Math.max(0f, distance - 2f));
    }

    /** The air's low-pass at {@code distance} metres: open up close, about 2.7 kHz at 240 m. */
    public static float lowPassHz(float distance) {
        return Math.max(400f, 20_000f * (float) Math.exp(-Math.max(0f, distance) / 120f));
    }

    // Stopping a sound by the handle its callers keep as an Object
    /** Stops a sound by a handle a play returned (a Voice); any other handle is ignored. */
    public void stop(Object handle) {
        stopLoop(handle);
    }

    // Positional play under the shapes the world systems call

    /** A sound at a world position (play3d). */
    public Voice play(SoundEvent e, float x, float y, float z, float volume, float pitch) {
        return play3d(e, x, y, z, volume, pitch);
    }

    /** A sound at a world position heard within maxDistance metres. */
    public Voice play(SoundEvent e, float x, float y, float z, float volume, float pitch, float maxDistance) {
        return play3d(e, x, y, z, volume, pitch, maxDistance, NO_SOURCE);
    }

    // The acoustics' hooks (ReverbSimulator): listener updates, room reverb and per-source occlusion

    /** A playing positional sound as the acoustics see it. */
    public interface Source {
        float x();
        float y();
        float z();
        void setOcclusion(float amount);
    }

    /** Told of each listener update: where the listener is and the seconds since the last update. */
    public interface UpdateHook {
        void update(org.joml.Vector3f listener, float dt);
    }

    private volatile UpdateHook updateHook;

    public void setUpdateHook(UpdateHook hook) {
        updateHook = hook;
    }

    /** Moves the listener (setListener) and then runs the update hook, outside the engine's lock. */
    public void updateListener(float x, float y, float z, float yaw, float dt) {
        setListener(x, y, z, yaw);
        UpdateHook hook = updateHook;
        if (hook != null) hook.update(new org.joml.Vector3f(x, y, z), dt);
    }

    /** The room's reverb: wet level (0..1), decay in seconds (0.25..4.2), damping (0..1) and pre-delay in seconds. */
    public void setReverb(float wet, float decaySeconds, float damping, float preDelaySeconds) {
        bus.reverb.targetEnergy = Math.clamp(wet, 0f, 1f);
        bus.reverb.targetRoom = Math.clamp(decaySeconds / 4.2f, 0f, 1f);
        bus.reverb.targetDamping = Math.clamp(damping, 0f, 1f);
        bus.reverb.targetPreDelay = Math.clamp(preDelaySeconds, 0f, 0.08f);
    }

    /** A low rumble of strength (8 and more at full volume) that dies away over seconds (a landing, a quake). */
    public void rumble(float strength, float seconds) {
        stop(hold(SoundEvent.WORM_RUMBLE, Math.clamp(strength / 8f, 0f, 1f), 1f), seconds);
    }

    /** Hands every playing positional sound to action, under the engine's lock. */
    public synchronized void forEachSource(java.util.function.Consumer<Source> action) {
        for (Voice v : bus.voices()) {
            if (!v.finished && !Float.isNaN(v.posX)) action.accept(v);
        }
    }
}
