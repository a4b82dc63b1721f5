package org.example.hud;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The animation frame of each body: an 18-frame cycle that starts at frame 0 when the body first shows. */
final class BodyFrames {
    static final int FRAMES = 18;
    /** The tick each body's cycle started at. */
    private final Map<Integer, Integer> starts = new HashMap<>();
    private final Set<Integer> seen = new HashSet<>();

    int frameFor(int id, float tick) {
        seen.add(id);
        int t = (int) tick;
        return Math.floorMod(t - starts.computeIfAbsent(id, k -> t), FRAMES);
    }

    /** Bodies not drawn since the last tick start over when they show again. */
    void tick() {
        starts.keySet().retainAll(seen);
        seen.clear();
    }
}
