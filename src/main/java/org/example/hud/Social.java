package org.example.hud;

import java.util.List;
import java.util.Locale;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * The lobby's social side: the session chat as the lobby shows it (its last lines, the line being
 * typed and the ranked switch beside it), the lobby's state on the lobby server and the creative
 * lobby's key-binding modal.
 */
final class Social {
    final LobbyView lobby;
    final CreativeView creative;

    Social(Game game) {
        lobby = new LobbyView(game);
        creative = new CreativeView(game);
    }

    /** The session's lobby. */
    static final class LobbyView {
        private final Game game;
        final LobbyChat chat;

        LobbyView(Game game) {
            this.game = game;
            chat = new LobbyChat(game);
        }

        /** The lobby is open on the lobby server ("Online lobby is open": others find it in the list). */
        boolean isOpen() {
            return game.online != null && game.online.isJoined();
        }

        /** Seconds as m:ss; 75 gives "1:15". */
        String formatTime(int seconds) {
            return seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
        }
    }

    /** The session chat (game.chat) in the lobby: its lines, its input line and the ranked switch. */
    static final class LobbyChat {
        static final int LINES = 6;
        private final Game game;
        final ChatInput input;

        LobbyChat(Game game) {
            this.game = game;
            input = new ChatInput(game);
        }

        /** Height of the chat block: the lines and the input row under them. */
        float height(float s) {
            return LINES * 18 * s + 44 * s;
        }

        /** Draws the last lines and the input row in the block that ends at bottom + height. */
        void render(WidgetRenderer ui, float x, float bottom, float w, float s, boolean host) {
            Canvas g = game.canvas;
            g.fillBar(x + 20 * s, bottom, w - 40 * s, height(s) - 8 * s, 0.5f);
            drawLines(g, x + 32 * s, bottom + 8 * s, s);
            input.drawLine(g, x + 32 * s, bottom + LINES * 18 * s + 12 * s, w - 64 * s, s);
        }

        /** The chat in a free rectangle beside the lobby (under the map card): the last lines that fit, the input row at its foot. */
        void place(float x, float y, float w, float h) {
            float s = game.height / 900f;
            int rows = Math.min(LINES, (int) ((h - 44 * s) / (18 * s)));
            if (rows <= 0) return;
            List<ChatLog.Message> messages = game.chat.messages;
            int first = Math.max(0, messages.size() - rows);
            for (int i = first; i < messages.size(); i++) {
                ChatLog.Message m = messages.get(i);
                game.canvas.drawText(lineOf(m), x, y + (i - first) * 18 * s, 14 * s,
                        m.isSystem() ? 0xA39886 : m.isTeam() ? 0x9FD8FF : 0xF0E7D4, 1, 1, 0.02f);
            }
            input.drawLine(game.canvas, x, y + rows * 18 * s + 8 * s, w, s);
        }

        /** The lobby's ranked switch: the host turns it while online; returns whether the lobby is ranked. */
        boolean drawRankedToggle(WidgetRenderer ui, float x, float y, float w, float h, boolean host, boolean online) {
            MatchState match = game.online;
            boolean ranked = match != null && match.rankEnabled;
            boolean picked = ui.drawToggle("ranked", x, y, w, h, Localization.translate("ranked.mode"), ranked);
            if (host && online && match != null && picked != ranked) {
                match.rankEnabled = picked;
                if (game.session != null) game.session.clearSyncTimer();
            }
            return match != null && match.rankEnabled;
        }

        /** A host as the lobby list shows it: its address, marked when it is a friend's. */
        String formatName(String address, boolean friend) {
            return friend ? address + " - " + Localization.translate("coop.with_friends") : address;
        }

        /** While the input is open the chat takes the frame (the death screen waits); false otherwise. */
        boolean drawOverlay(Canvas canvas) {
            if (!input.isOpen()) return false;
            input.update();
            float s = game.height / 900f;
            drawLines(canvas, 36 * s, game.height - 200 * s - LINES * 18 * s, s);
            input.drawLine(canvas, 36 * s, game.height - 190 * s, game.width / 2f, s);
            return true;
        }

        /** The footer row of a creative lobby: the newest line, or the input line while typing. */
        void drawFooter(WidgetRenderer ui, float x, float y, float w, float h) {
            float s = game.height / 900f;
            if (input.isOpen()) {
                input.drawLine(game.canvas, x, y + (h - 16 * s) / 2f, w, s);
                return;
            }
            List<ChatLog.Message> messages = game.chat.messages;
            if (messages.isEmpty()) return;
            game.canvas.drawText(lineOf(messages.get(messages.size() - 1)), x, y + (h - 15 * s) / 2f, 15 * s, 0xA39886, 1, 1, 0.02f);
        }

        private void drawLines(Canvas g, float x, float y, float s) {
            List<ChatLog.Message> messages = game.chat.messages;
            int first = Math.max(0, messages.size() - LINES);
            for (int i = first; i < messages.size(); i++) {
                ChatLog.Message m = messages.get(i);
                g.drawText(lineOf(m), x, y + (i - first) * 18 * s, 14 * s,
                        m.isSystem() ? 0xA39886 : m.isTeam() ? 0x9FD8FF : 0xF0E7D4, 1, 1, 0.02f);
            }
        }

        private static String lineOf(ChatLog.Message m) {
            return m.sender().isEmpty() ? m.text() : m.sender() + ": " + m.text();
        }
    }

    /** The line being typed into the session chat: the chat key opens it, enter sends it, escape drops it. */
    static final class ChatInput {
        static final int MAX_LENGTH = 120;
        private final Game game;
        private final StringBuilder line = new StringBuilder();

        ChatInput(Game game) {
            this.game = game;
        }

        boolean isOpen() {
            return game.chat.isOpen();
        }

        /** Takes this frame's keys; returns true on the frame a line is sent or dropped (the lobby skips that frame's clicks). */
        boolean render(WidgetRenderer ui, float s) {
            if (!isOpen()) {
                if (game.input.isActionPressed(KeyBinding.CHAT)) {
                    game.input.consumeTypedText();
                    line.setLength(0);
                    game.chat.open = true;
                }
                return false;
            }
            return update();
        }

        /** Typing, backspace (259), enter (257) and escape (256); true when the line was sent or dropped. */
        boolean update() {
            String typed = game.input.consumeTypedText();
            if (!typed.isEmpty()) line.append(typed, 0, Math.min(typed.length(), MAX_LENGTH - line.length()));
            if (game.input.isPressed(259) && line.length() > 0) line.setLength(line.length() - 1);
            if (game.input.isPressed(257)) {
                game.chat.submit(line.toString());
                line.setLength(0);
                return true;
            }
            if (game.input.isPressed(256)) {
                game.chat.open = game.chat.chatOpen = false;
                line.setLength(0);
                return true;
            }
            return false;
        }

        void drawLine(Canvas g, float x, float y, float w, float s) {
            if (!isOpen()) return;
            boolean caret = ((int) (game.time * 2f) & 1) == 0;
            g.drawText("> " + line + (caret ? "_" : ""), x, y, 16 * s, 0xF0E7D4, 1, 1, 0.02f);
        }
    }

    /** The creative lobby's key-binding modal. */
    static final class CreativeView {
        final BindingModal modal;

        CreativeView(Game game) {
            modal = new BindingModal(game);
        }
    }

    /** The creative controls over the lobby; its back tab, or back pressed (cancelBinding), closes it. */
    static final class BindingModal {
        private final Game game;
        private boolean cancelled;

        BindingModal(Game game) {
            this.game = game;
        }

        /** Back was pressed: the modal closes on its next frame. */
        void cancelBinding() {
            cancelled = true;
        }

        /** Draws the modal; true when it closes. */
        boolean render(WidgetRenderer ui, float s) {
            if (cancelled) {
                cancelled = false;
                return true;
            }
            float w = 560 * s, h = 420 * s;
            float x = (game.width - w) / 2f, y = (game.height - h) / 2f;
            ui.drawPanel(x, y, w, h, Localization.translate("ctl.title"));
            String[] keys = {"ctl.cr.break", "ctl.cr.place", "ctl.cr.pick", "ctl.cr.inventory", "ctl.cr.fly", "ctl.cr.undo", "ctl.cr.redo"};
            for (int i = 0; i < keys.length; i++) {
                game.canvas.drawText(Localization.translate(keys[i]), x + 30 * s, y + 70 * s + i * 34 * s, 17 * s, 0xF0E7D4, 1, 1, 0.02f);
            }
            return ui.drawTab("crback", x + 30 * s, y + h - 70 * s, 200 * s, 46 * s, Localization.translate("common.back"), 0xA8A49A, false);
        }
    }
}
