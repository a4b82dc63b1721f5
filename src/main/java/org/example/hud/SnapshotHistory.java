package org.example.hud;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Bounded undo/redo snapshot history for the editor: committed snapshots go onto
 *  {@link #undo}; undo moves them across to redo and back, and a fresh action wipes the redo stack. */
final class SnapshotHistory {
    /** Max snapshots kept on the undo stack. */
    static final int MAX_HISTORY = 100;
    /** Per-snapshot point cap: a snapshot that reaches it is marked full and records no more points. */
    static final int MAX_POINTS = 400_000;

    /** One history frame: recorded points (x, y, z triples) plus the bones added and removed. */
    static final class Snapshot {
        int[] points = new int[48];
        int size;
        final List<MapFiles.Bone> added = new ArrayList<>(), removed = new ArrayList<>();
        boolean full; // point cap hit: further points are ignored
        void append(int x, int y, int z) {
            if (full) return;
            // The cap is checked before growing the array. size counts ints, so size / 3 is the
            // number of points.
            if (size / 3 >= MAX_POINTS) {
                full = true;
                return;
            }
            // The array doubles from 48 ints (16 points), so appends stay amortised O(1).
            if (size + 3 > points.length) points = Arrays.copyOf(points, points.length * 2);
            points[size++] = x; points[size++] = y; points[size++] = z;
        }
        int pointCount() { return size / 3; }
        /**
         * A snapshot with no points and no bone changes counts as empty and is dropped by commit.
         */
        boolean isEmpty() { return size == 0 && added.isEmpty() && removed.isEmpty(); }
    }
    private final ArrayDeque<Snapshot> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    private Snapshot current;

    /** Start a snapshot at the beginning of a (potential) action. Closes the previous one first
     *  (so two actions in a row never merge) and opens an empty one for the action to fill. */
    Snapshot begin() {
        commit();
        current = new Snapshot();
        return current;
    }
    /** The currently-open snapshot, or null when no action is being recorded. */
    Snapshot getCurrent() { return current; }
    /** Close the current action: an action that touched nothing is dropped, a full one clears
     *  the undo history, anything else lands on the undo stack. Any new action invalidates the
     *  redo stack. */
    void commit() {
        Snapshot s = current;
        current = null;
        if (s == null || s.isEmpty()) return;
        // Redo is cleared before the full check, so a capped snapshot empties both stacks.
        redo.clear();
        if (s.full) {
            // a capped snapshot can't be undone faithfully, so the whole undo history goes
            undo.clear();
            return;
        }
        undo.push(s);
        while (undo.size() > MAX_HISTORY) undo.removeLast(); // drop the oldest
    }
    /** Close any open action, pop the newest snapshot onto redo and return it for the caller to
     *  apply in reverse — null when there is nothing left to undo. */
    Snapshot undo() {
        // An open non-empty action is committed first and becomes the snapshot this call undoes.
        commit(); // close an open action first
        Snapshot s = undo.poll();
        if (s != null) redo.push(s);
        return s;
    }
    /** The mirror of {@link #undo} — pop the newest redo snapshot back onto the undo stack
     *  for the caller to re-apply; null when the redo stack is empty. */
    Snapshot redo() {
        // Committing a non-empty open action clears redo, so this call then returns null.
        commit();
        Snapshot s = redo.poll();
        if (s != null) undo.push(s);
        return s;
    }
    /** Snapshots currently undoable. */
    int undoDepth() { return undo.size(); }
    /** Snapshots currently redoable. */
    int redoDepth() { return redo.size(); }
    /** Forget both stacks and any open action. */
    void reset() { undo.clear(); redo.clear(); current = null; }
}
