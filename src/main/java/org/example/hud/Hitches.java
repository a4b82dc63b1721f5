package org.example.hud;

import org.example.Localization;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Ragnarok, the world event of a play session: its phases run one after another (the long
 * winter, Surtr's fire, the rising sea), each for its own time, then the event ends. The host runs
 * the clock and sends the state to the others (session packet 14); every game draws the phase's
 * weather round the camera, raises the flood level while the sea rises, and shows the phase and
 * the time left at the top of the screen.
 */
final class Hitches {
    /** Session message id of the event's state. */
    static final int STATE_MESSAGE = 14;

    /** The phases in the order they come, with their length in seconds and their colour. */
    enum RagnarokPhase {
        FIMBULWINTER(45f, 0xCFE8FF),
        SURTR_FIRE(40f, 0xFF6A2A),
        RISING_SEA(50f, 0x3A8AD8);

        final float duration;
        final int color;

        RagnarokPhase(float duration, int color) {
            this.duration = duration;
            this.color = color;
        }

        String key() {
            return "ragnarok." + name().toLowerCase(java.util.Locale.ROOT);
        }

        String getKey() {
            return key();
        }
    }

    /** Where and when something the event steers (the longship) meets its goal: arc length at contact. */
    record Target(Vector3f position, float contactTime) {
    }

    /** How far the sea rises over the rising-sea phase, in metres. */
    static final float FLOOD_RISE = 6f;

    private final Game game;
    private RagnarokPhase phase;
    private float elapsed;
    private boolean enabled = true, paused, changed;

    Hitches(Game game) {
        this.game = game;
    }

    /** Starts the event at the given phase (the phases after it follow). */
    void start(RagnarokPhase first) {
        phase = first;
        elapsed = 0f;
        changed = true;
    }

    /** Ends the event at once; the sea falls back. */
    void stop() {
        phase = null;
        elapsed = 0f;
        changed = true;
        PlayerController.waterLevel = Float.NEGATIVE_INFINITY;
    }

    boolean isRunning() {
        return phase != null;
    }

    boolean isActive() {
        return isRunning();
    }

    void setEnabled(boolean on) {
        enabled = on;
    }

    /** The host's clock: the phase runs out and the next one starts, the last one ends the event. */
    void update(float dt) {
        if (phase == null || paused) return;
        elapsed += dt;
        if (elapsed >= phase.duration) {
            int next = phase.ordinal() + 1;
            if (next < RagnarokPhase.values().length) start(RagnarokPhase.values()[next]);
            else stop();
        }
        if (changed && game.session != null && game.isHost()) game.session.send(buildPacket());
        changed = false;
    }

    /** Every frame on every game: the weather round the camera and the flood level. */
    void update(float dt, boolean playing) {
        paused = !playing;
        if (phase == null) return;
        PlayerController.waterLevel = height();
        if (!playing) return;
        Vector3f c = game.cameraPos;
        for (int i = 0; i < 3; i++) {
            float x = c.x + (game.visualRandom.nextFloat() - 0.5f) * 30f, z = c.z + (game.visualRandom.nextFloat() - 0.5f) * 30f;
            switch (phase) {
                case FIMBULWINTER -> game.particles.addParticle(x, c.y + 12f, z, 0.6f, -3f, 0.3f, 4f, 0.08f, 0xF4F8FF, 0.2f, 0f, 0.1f);
                case SURTR_FIRE -> game.particles.addParticle(x, c.y + 10f, z, 0f, -5f, 0f, 2.5f, 0.12f, 0xFF7A30, 1f, 1f, 0.2f);
                case RISING_SEA -> game.particles.addParticle(x, c.y + 14f, z, 0f, -14f, 0f, 1f, 0.06f, 0xA8C8E8, 0f, 4f, 0f);
            }
        }
    }

    /** The flood level while the sea rises (the world's water line plus the rise so far), else far below everything. */
    float height() {
        World w = game.world;
        if (phase != RagnarokPhase.RISING_SEA || w == null) return Float.NEGATIVE_INFINITY;
        return w.waterLevel * World.CELL_SIZE + FLOOD_RISE * Math.min(1f, elapsed / phase.duration);
    }

    /** The event sets no camera of its own. */
    float[] buffer() {
        return null;
    }

    /** A joining player needs the state while the event runs. */
    boolean hasPending() {
        return phase != null;
    }

    PacketCodec.PacketWriter buildPacket() {
        return GameSession.buildMessage(STATE_MESSAGE).writeByte(phase == null ? 0xFF : phase.ordinal()).writeFloat(elapsed);
    }

    boolean readState(int messageId, PacketCodec.PacketReader reader) {
        if (messageId != STATE_MESSAGE) return false;
        int ordinal = reader.readUnsignedByte();
        float time = reader.readFloat();
        if (ordinal < RagnarokPhase.values().length) {
            phase = RagnarokPhase.values()[ordinal];
            elapsed = time;
        } else {
            stop();
        }
        return true;
    }

    /** The phase's name and the seconds left, at the top of the screen. */
    void render(Canvas canvas, float time, float fov) {
        if (phase == null || !enabled) return;
        String text = Localization.translate(phase.key() + ".title") + "  " + (int) Math.ceil(phase.duration - elapsed);
        float size = 18f, width = canvas.measureText(text, size, 1, 0.1f);
        float pulse = 0.75f + 0.25f * (float) Math.sin(time * 3f);
        canvas.drawText(text, (game.width - width) / 2f, 64f, size, phase.color, pulse, 1, 0.1f);
    }

    void pause() {
        paused = true;
    }

    /** Drops the event with the world (new round, world unloaded, session closed). */
    void reset() {
        stop();
    }

    void clear() {
        stop();
    }

    void unload() {
        stop();
    }

    void dispose() {
        stop();
    }
}
