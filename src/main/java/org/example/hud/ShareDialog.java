/*
 * Modal panel that lists maps shared on the server, taken from the lobby state, next to the local
 * map files, with a download button on each shared map and an upload button on each local one.
 * Opening it or toggling it on reloads the local list, and toggling also asks the lobby to
 * refresh. draw lays out two columns of at most nine rows each and defers button actions through
 * game.runLater; download and refresh also reload the local list afterwards. An upload read
 * failure is stored in lobby.error as an encoded template and decoded when drawn.
 */
package org.example.hud;

import java.nio.file.Path;
import java.util.List;

import org.example.Localization;
import org.example.render.Canvas;

final class ShareDialog {
  boolean visible;
  /**
   * Local map files as of the last open, toggle-on, download or refresh.
   */
  private List<Path> files = List.of();
  private final Game game;

  ShareDialog(Game game) { this.game = game; }
  void open() {
    visible = true;
    files = MapFiles.listMaps();
  }
  void toggle(MatchState lobby) {
    visible = !visible;
    if (visible) {
      files = MapFiles.listMaps();
      lobby.refresh();
    }
  }
  void draw(WidgetRenderer ui, float scale, MatchState lobby) {
    Canvas c = game.canvas; c.setTextScale(.55f);
    // The panel is 1100 scaled units wide, narrowed to keep a 30-unit margin on each side of small
    // screens, and centred.
    float w = Math.min(1100 * scale, game.width - 60 * scale), h = 620 * scale, x = (game.width - w) / 2f, y = (game.height - h) / 2f;
    ui.drawPanel(x, y, w, h, Localization.translate("share.title"));
    // Two equal columns with 26-unit gaps at both edges and between them, so 78 scaled units go to
    // gaps.
    float cw = (w - 78 * scale) / 2f, left = x + 26 * scale, right = left + cw + 26 * scale, top = y + 76 * scale, row = 44 * scale;
    ui.drawLabelRow(Localization.translate("share.server"), left, top, cw);
    ui.drawLabelRow(Localization.translate("share.mine"), right, top, cw);
    float ry = top + 30 * scale;
    if (lobby.sharedMaps.isEmpty()) {
      c.drawText(lobby.searchDone ? Localization.translate("share.none_server") : Localization.translate("browser.loading"), left + 8 * scale, ry + 8 * scale, 15 * scale, 0xa39886, 1f, 1, .05f);
    }
    // Stops after nine rows.
    int cnt = 0; for (MatchState.ShareEntry l : lobby.sharedMaps) { if (cnt++ >= 9) break;
      c.fillPanel(left, ry, cw, row - 4 * scale, .7f);
      c.drawText(l.title(), left + 12 * scale, ry + 4 * scale, 17 * scale, 0xf0e7d4, 1f, 1, .02f);
      // Size in KiB, shown as at least 1, so a 500-byte map shows 1.
      String info = Localization.translate("share.info", l.author(), Math.max(1, l.sizeBytes() / 1024), l.playerCount());
      c.drawText(info, left + 12 * scale, ry + 23 * scale, c.measureText(info, 11 * scale, cw - 150 * scale, 1, .05f), 0xa39886, 1f, 1, .05f);
      int id = l.id(); if (ui.drawSelectable("mget" + id, left + cw - 132 * scale, ry + 6 * scale, 120 * scale, 28 * scale, Localization.translate("share.download"), 0x93cf5c)) game.runLater(() -> { lobby.download(id); files = MapFiles.listMaps(); });
      ry += row;
    }
    ry = top + 30 * scale;
    if (files.isEmpty()) c.drawText(Localization.translate("editor.none"), right + 8 * scale, ry + 8 * scale, 15 * scale, 0xa39886, 1f, 1, .05f);
    cnt = 0; for (Path f : files) { if (cnt++ >= 9) break;
      String name = f.getFileName().toString().replace(MapFiles.EXTENSION, "");
      c.fillPanel(right, ry, cw, row - 4 * scale, .7f);
      c.drawText(name, right + 12 * scale, ry + 11 * scale, 17 * scale, 0xf0e7d4, 1f, 1, .02f);
      // Upload ids use the counter after it was incremented, so they run from 1 to 9.
      if (ui.drawSelectable("mput" + cnt, right + cw - 132 * scale, ry + 6 * scale, 120 * scale, 28 * scale, Localization.translate("share.upload"), 0xe3ae55)) game.runLater(() -> { try { lobby.upload(MapFiles.readMapFile(f)); } catch (Exception e) { lobby.error = Localization.encodeTemplate("share.broken", String.valueOf(e.getMessage())); } });
      ry += row;
    }
    if (!lobby.error.isEmpty()) { String e = Localization.decodeTemplate(lobby.error); c.drawText(e, left, y + h - 118 * scale, c.measureText(e, 16 * scale, w - 52 * scale, 1, .05f), 0xe3ae55, 1f, 1, .05f); }
    if (ui.drawTab("mrefresh", left, y + h - 76 * scale, 220 * scale, 50 * scale, Localization.translate("browser.refresh"), 0xa8a49a, false)) game.runLater(() -> { lobby.refresh(); files = MapFiles.listMaps(); });
    // Closing takes effect at once, unlike the other buttons, which are deferred.
    if (ui.drawTab("mclose", x + w - 246 * scale, y + h - 76 * scale, 220 * scale, 50 * scale, Localization.translate("share.close"), 0xe3ae55, true)) visible = false;
  }
}
