package org.example.pathing;

/**
 * Result of one steering query, filled in place by {@link PathPlanner} (ground fields) and
 * {@link PathGrid} (the flyer field), so a caller can reuse one instance every frame.
 */
public final class NavHit {
    /** 0 when a move was found; else why not (see the query that filled it). */
    public int status;
    /** Whether the query found a move; PathGrid sets {@link #valid} instead. */
    public boolean found;
    public boolean valid;
    /** Node or cell the query stood on, or -1. */
    public int cell;
    /** Move kind of that node: 0 walk, 1 jump or leap, 2 dig, 3 at the target. */
    public int kind;
    /** Columns covered by a jump or leap move (1 for a jump up). */
    public int level;
    /** Path cost to the target in metres (ground fields). */
    public float cost;
    /** Path length to the target in metres (flyer field). */
    public float distance;
    /** Point to steer at: the next node's aim point, or the end of the looked-ahead line. */
    public float x, y, z;
    /** Point to steer at in the flyer field. */
    public float targetX, targetY, targetZ;
    /** Unit steering direction. */
    public float dirX, dirY, dirZ;
    /** A ledge lies a few steps ahead on the route: slow down. */
    public boolean dropAhead;
    /** The field was spread around a target that no active point reaches (approach mode). */
    public boolean spreadApplied;
    public float clearance;
    public boolean arrived;
    public boolean blocked;
    public int stallCount;
}
