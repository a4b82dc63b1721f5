/*
 * Runs an endless free-for-all in which the host keeps replacing a random modifier. The first whim
 * comes after WHIM_START_TIMER and each later one after WHIM_INTERVAL, and a new whim is never the
 * current one. onTick counts down on every peer, but only the hosting side rolls a whim, activates
 * it and broadcasts its index as action 19. Clients apply that index in onSpawn and stay in step
 * through onInput and onCancel, which carry the index and the timer. A kill of another player
 * gives the killer one point, and onReset picks the single top scorer or -1 on a tie.
 */
package org.example.hud;

import java.util.Map;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.portmap.PacketCodec.PacketReader;
import org.example.portmap.PacketCodec.PacketWriter;
import org.example.render.Canvas;
import org.joml.Vector3f;

/**
 * «Прихоть Локи»: хост периодически включает случайный модификатор и рассылает его клиентам.
 * Очко получает убийца.
 */
final class LokiMode implements GameMode {

    /**
     * Delay before the first whim after onStart, shorter than the 30 seconds between later whims.
     */
    static final float WHIM_START_TIMER = 6F;
    /**
     * Цвет режима
     */
    static final int COLOR = 0x8DFF6A;
    static final float WHIM_INTERVAL = 30F;
    /**
     * Модификаторы, из которых выбирается прихоть
     */
    static final ModifierManager.Modifier[] WHIMS = {
            ModifierManager.Modifier.MOON, ModifierManager.Modifier.HYPER,
            ModifierManager.Modifier.INSTAGIB, ModifierManager.Modifier.ROCKETS,
            ModifierManager.Modifier.METEORS, ModifierManager.Modifier.THUNDER,
            ModifierManager.Modifier.BOUNCY, ModifierManager.Modifier.VAMPIRE,
            ModifierManager.Modifier.CHAIN, ModifierManager.Modifier.GLASS,
            ModifierManager.Modifier.PINATA, ModifierManager.Modifier.BARRELS,
            ModifierManager.Modifier.QUAKE
    };
    private final ModeController host;
    /**
     * -1 means no whim has been chosen yet; it is sent as whimIndex + 1 so it fits an unsigned
     * byte as 0.
     */
    int whimIndex = -1;
    float timer;
    /**
     * Counts the whims rolled on the host; only its low 7 bits are broadcast.
     */
    private int whimCount;

    LokiMode(ModeController host) {
        this.host = host;
    }

    @Override
    public int getModeId() {
        return 11;
    }

    @Override
    public String getName() {
        return "loki";
    }

    @Override
    public boolean isEndless() {
        return true;
    }

    @Override
    public String getScoreLabelKey() {
        return null;
    }

    @Override
    public int getMinPlayers() {
        return 2;
    }

    @Override
    public String getSubtitle() {
        // With no session the goal is 0, which shows the "no limit" text instead of a kill goal.
        int goal = host.game.session == null ? 0 : host.game.session.scoreboard.killLimit;
        return goal > 0
                ? Localization.translate("mode.loki.goal", goal)
                : Localization.translate("lobby.no_limit");
    }

    @Override
    public void onStart() {
        whimIndex = -1;
        timer = WHIM_START_TIMER;
        whimCount = 0;
    }

    @Override
    public void onEvent(int victim, int killer, int hits, boolean permanent) {
        // Negative killer ids and self-kills score nothing.
        if (killer >= 0 && killer != victim) host.addScore(killer, 1);
    }

    @Override
    public void onTick(float dt, boolean hosting) {
        // Every peer decrements the timer so the on-screen countdown runs between syncs, but only
        // the host acts when it reaches zero.
        timer -= dt;
        if (!hosting || timer > 0F) return;
        timer = WHIM_INTERVAL;
        // новая прихоть не повторяет текущую
        int pick = host.game.random.nextInt(WHIMS.length - (whimIndex >= 0 ? 1 : 0));
        // The roll skips the current whim without bias: with 13 whims and whimIndex 4, nextInt(12)
        // gives 0..11, and values 4..11 shift to 5..12, so each of the other 12 is equally likely.
        // With no whim yet, all 13 are candidates.
        if (whimIndex >= 0 && pick >= whimIndex) pick++;
        whimIndex = pick;
        whimCount++;
        ModifierManager.Modifier w = WHIMS[pick];
        // QUAKE runs for 8 seconds; every other whim runs 30 seconds, the same as WHIM_INTERVAL.
        host.game.modifiers.activateFor(w, w == ModifierManager.Modifier.QUAKE ? 8F : 30F);
        // Kind 19 is the only kind onSpawn accepts; the count is masked to 0..127.
        host.broadcastAction(19, pick, whimCount & 0x7F, null);
        MpTestBot.log("loki whim " + w.name + " #" + whimCount);
    }

    @Override
    public void onReset() {
        // победитель — единственный лидер по очкам, при ничьей -1
        int leader = -1, leaderScore = -1;
        boolean tie = false;
        // A tie is flagged only at the current top score, and a higher score clears it: scores 3,
        // 5, 5 give -1, while 5, 5, 7 give the player with 7.
        for (Map.Entry<Integer, Integer> entry : host.scores.entrySet()) {
            if (entry.getValue() > leaderScore) {
                leaderScore = entry.getValue();
                leader = entry.getKey();
                tie = false;
            } else if (entry.getValue() == leaderScore) {
                tie = true;
            }
        }
        host.winner = tie ? -1 : leader;
    }

    @Override
    public void onInput(PacketWriter authority) {
        // Adding 1 maps "no whim" (-1) to byte 0.
        authority.writeByte(whimIndex + 1).writeFloat(timer);
    }

    @Override
    public void onCancel(PacketReader reader) {
        // Subtracting 1 restores -1 for byte 0; the min keeps a byte larger than the table inside
        // WHIMS.
        whimIndex = Math.min(reader.readUnsignedByte() - 1, WHIMS.length - 1);
        float serverTimer = reader.readFloat();
        // The timer only snaps to the host's value when they differ by more than half a second, so
        // small drift does not make the shown seconds jump.
        if (Math.abs(serverTimer - timer) > 0.5F) timer = serverTimer;
    }

    @Override
    public void onSpawn(int kind, int index, int whims, Vector3f pos) {
        // Other action kinds and out-of-range indices are ignored, so the WHIMS lookup below
        // cannot go out of bounds.
        if (kind != 19 || index < 0 || index >= WHIMS.length) return;
        Game game = host.game;
        whimIndex = index;
        // The client restarts its own countdown when the whim arrives.
        timer = WHIM_INTERVAL;
        ModifierManager.Modifier w = WHIMS[index];
        game.hud.banner.show(Localization.translate("mode.loki.whim", w.upperName()),
                w.blurb(), 2.8F, 0);
        game.sound.play(Effects.SoundEvent.RUNE_POWER, 0.8F);
        game.sound.play(Effects.SoundEvent.THUNDER, 0.35F);
        host.captureScreenshot("whim", 1.2F);
    }

    @Override
    public boolean canInteract(Canvas g, float s, float hint, float top) {
        Game game = host.game;
        // Rounds up, so 0.2 seconds left shows 1; a negative timer shows 0.
        int sec = (int) Math.ceil(Math.max(0F, timer));
        String text = whimIndex < 0
                ? Localization.translate("mode.loki.waiting", sec)
                : Localization.translate("mode.loki.now", WHIMS[whimIndex].upperName(), sec);
        // In the last 4 seconds the text alpha pulses between 0.65 and 1.
        float alpha = timer < 4F ? 0.65F + 0.35F * (float) Math.abs(Math.sin(game.time * 6F)) : 1F;
        ModeController.drawCenteredShadowedText(g, text, game.width / 2F, 14 * s, 15 * s, COLOR, alpha, 0.14F);
        return false;
    }
}
