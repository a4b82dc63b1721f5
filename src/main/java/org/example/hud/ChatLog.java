package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.Localization;

/**
 * The in-game chat (game.chat): the lines shown on screen, the open input box, and sending a typed
 * line through the multiplayer session; alone, a line only shows here.
 */
final class ChatLog {
    /** One chat line; an empty sender marks a host or system notice. */
    record Message(String sender, String text, boolean isSystem, boolean isTeam, float time) {
    }

    /** Lines kept for the chat box; the oldest go first. */
    static final int MAX_LINES = 50;

    private final Game game;
    final List<Message> messages = new ArrayList<>();
    /** The input box is open (the player is typing); chatOpen is read by the same meaning. */
    boolean open, chatOpen;

    ChatLog(Game game) {
        this.game = game;
    }

    boolean isOpen() {
        return open || chatOpen;
    }

    boolean isTyping() {
        return isOpen();
    }

    /** Adds a system line. */
    void addLine(String text) {
        addLine("", text, true, false);
    }

    void addLine(String sender, String text, boolean system, boolean team) {
        messages.add(new Message(sender, Localization.decodeTemplate(QuickChat.resolve(text)), system, team, game.time));
        while (messages.size() > MAX_LINES) messages.remove(0);
    }

    void addMessage(String sender, String text, boolean system) {
        addLine(sender, text, system, false);
    }

    /** Sends a line to everyone. */
    void say(String text) {
        send(text, false);
    }

    void send(String text) {
        send(text, false);
    }

    /** Sends a line (to the own team when team is set); a line starting with '/' is a command for the host. */
    void send(String text, boolean team) {
        MultiplayerSession session = game.session;
        if (text.startsWith("/")) {
            // The modifiers take a command here where this game is the authority, else send it to the host.
            game.modifiers.sendChat(text);
        } else if (session == null) {
            addLine(game.settings.playerName, text, false, team);
        } else {
            session.sendChatMessage(text, team);
        }
    }

    /** Shows a line from another speaker here only. */
    void send(String sender, String text, boolean team) {
        addLine(sender, text, false, team);
    }

    /** A host notice to one player: shown here when it is the local one, else sent to that player. */
    void sendTo(int playerId, String text) {
        if (game.session == null || playerId == game.localPlayerId()) addLine(text);
        else game.session.sendMessageTo(playerId, text);
    }

    /** Takes a typed line: sends it unless blank, and closes the input box. */
    void submit(String line) {
        String text = line.trim();
        if (!text.isEmpty()) send(text, false);
        open = chatOpen = false;
    }

    void clear() {
        messages.clear();
    }
    // The chat lines on screen (the HUD's message overlay)
    /** The last six lines, each for 8 s after it came (all six while the input box is open), bottom left above the vitals. */
    void render(org.example.render.Canvas canvas, float s) {
        float y = game.height - 200 * s;
        int shown = 0;
        for (int i = messages.size() - 1; i >= 0 && shown < 6; i--) {
            Message m = messages.get(i);
            float age = game.time - m.time();
            if (age > 8f && !isOpen()) break;
            float a = isOpen() ? 1f : Math.min(1f, (8f - age) / 0.5f);
            String text = m.sender().isEmpty() ? m.text() : m.sender() + ": " + m.text();
            canvas.drawText(text, 36 * s, y, 14 * s, m.isSystem() ? 0xA39886 : m.isTeam() ? 0x9FD8FF : 0xF0E7D4, a, 1, 0.02f);
            y -= 18 * s;
            shown++;
        }
    }

    // ModifierManager sends a typed line through the chat when it is "ready"
    /** Lines can go out to the match (a connected session). */
    boolean isReady() {
        return game.session != null && game.session.isConnected();
    }
}
