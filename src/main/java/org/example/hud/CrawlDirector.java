package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.render.SparkField;
import org.example.terrain.Finalizer;

/**
 * A crawl mission (a cavern realm's missions) fights from lair to lair: each band of five waves is
 * one lair's fight, placed at the world's spawn markers, and the last lair keeps a rune. A won
 * fight banks a kill, and a banked kill revives a hero who goes down; while kills are banked the
 * run is not lost.
 */
final class CrawlDirector {
    /** One lair: where its fight is, and whether a rune lies in it. */
    static final class Lair {
        final float x, y, z;
        final boolean hasRune;

        Lair(float x, float y, float z, boolean hasRune) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.hasRune = hasRune;
        }
    }

    /** The lairs of the crawl, in the order they are fought. */
    static final class Layout {
        private final List<Lair> lairs;
        final int lairCount;

        Layout(List<Lair> lairs) {
            this.lairs = lairs;
            this.lairCount = lairs.size();
        }

        Lair lair(int index) {
            return lairs.get(index);
        }
    }

    private final RunManager run;
    /** The crawl's lairs; null outside a crawl. */
    Layout layout;
    /** One bit per lair whose fight is won. */
    int clearedMask;
    /** Kills banked by won fights; each revives one downed hero. */
    int kills;
    private float pulse;

    CrawlDirector(RunManager run) {
        this.run = run;
    }

    static boolean isSet(int mask, int index) {
        return (mask & 1 << index) != 0;
    }

    boolean isCrawl() {
        return layout != null;
    }

    /** Lays out the lairs when the run's mission is a crawl. */
    void start() {
        layout = null;
        clearedMask = 0;
        kills = 0;
        Missions.Mission mission = run.economy.mission;
        if (mission == null || !mission.isCrawl() || run.game.world == null) return;
        List<Finalizer.Marker> markers = run.game.world.spawnMarkers;
        List<Lair> lairs = new ArrayList<>();
        int count = Math.min(mission.fightCount(), markers.size());
        for (int i = 0; i < count; i++) {
            // The markers are spread over the whole list, so the lairs lie apart.
            Finalizer.Marker m = markers.get(i * markers.size() / count);
            lairs.add(new Lair(m.x(), m.y(), m.z(), i == count - 1));
        }
        if (!lairs.isEmpty()) layout = new Layout(lairs);
    }

    void tick(float dt) {
        pulse += dt;
    }

    /** Host: every band of five cleared waves wins the next lair's fight and banks a kill. */
    void hostTick() {
        if (layout == null) return;
        int won = Math.min(layout.lairCount, run.bestWave / 5);
        for (int i = 0; i < won; i++) {
            if (isSet(clearedMask, i)) continue;
            clearedMask |= 1 << i;
            kills++;
            RunManager.log("crawl lair " + i + " won, kills=" + kills);
        }
    }

    /** A hero went down: a banked kill revives it. */
    void onHeroDown(Building hero) {
        if (layout == null || kills <= 0 || hero.reviving) return;
        kills--;
        hero.reviving = true;
        run.applyAction(hero, RunManager.ACTION_REVIVE, 0);
    }

    /** Solo: a banked kill revives the local hero instead of losing the run. */
    boolean tryRescue() {
        if (layout == null || kills <= 0) return false;
        kills--;
        run.applyAction(run.currentHero(), RunManager.ACTION_REVIVE, 0);
        return true;
    }

    /** Glows over the lairs still to fight; the rune's lair glows gold. */
    void render() {
        if (layout == null) return;
        float glow = 2f + 0.6f * (float) Math.sin(pulse * 3f);
        for (int i = 0; i < layout.lairCount; i++) {
            if (isSet(clearedMask, i)) continue;
            Lair lair = layout.lair(i);
            SparkField.queueTintedPoint(lair.x, lair.y + 3f, lair.z, 6f, lair.hasRune ? 0xFFD24A : 0xFF7A3A, glow);
        }
    }
}
