/*
 * Declares the hooks a game mode offers: identity, rules, lifecycle events, networking and value
 * adjustments. Only getModeId and getName have no default, so a mode overrides just the hooks it
 * needs. The defaults describe a plain mode: at least two players, no timer, time limit or bonus
 * round, not endless, co-op or team based, values passed through unchanged, and saving allowed.
 * Lookups return null, -1, NaN or false when the mode has no answer.
 */
package org.example.hud;

import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.joml.Vector3f;

interface GameMode {
    int getModeId();

    String getName();

    default String getSubtitle() {
        return "";
    }

    default int getMinPlayers() {
        return 2;
    }

    default boolean hasTimer() {
        return false;
    }

    default int getTimeLimit() {
        return 0;
    }

    default boolean isEndless() {
        return false;
    }

    /** Whether the players fight together against the world (sorted last in the vote). */
    default boolean isCoop() {
        return false;
    }

    /** How far the mode lets players see; 0 keeps the world's own distance. */
    default float getViewDistance() {
        return 0f;
    }

    default boolean isTeamBased() {
        return false;
    }

    default String getScoreLabelKey() {
        return "mode.col.points";
    }

    default void onReset() {
    }

    default void onSpawn(int snapshotType, int playerId, int slot, Vector3f hint) {
    }

    default void onInput(PacketCodec.PacketWriter writer) {
    }

    default void onEvent(int type, int source, int amount, boolean isLocal) {
    }

    /**
     * Returns the value unchanged, so a mode that doesn't override it leaves every value as it is.
     */
    default float adjustValue(int valueType, int targetId, float value, Vector3f position) {
        return value;
    }

    /**
     * -1 means the mode finds no slot.
     */
    default int findSlot(int snapshotType, int search) {
        return -1;
    }

    default boolean canInteract(Canvas canvas, float originX, float originZ, float time) {
        return false;
    }

    default boolean canTrade(int targetId, int withId, int slot) {
        return false;
    }

    default Vector3f getSpawnPoint(int playerId) {
        return null;
    }

    default Vector3f getCameraPosition() {
        return null;
    }

    default void attachMarkers(ModeController.MarkerSink sink) {
    }

    /**
     * Two similar checks have opposite defaults: isValidPick rejects every pick, while isAllowed
     * permits every one.
     */
    default boolean isValidPick(int clickedId, int clickedSlot) {
        return false;
    }

    default Vector3f getPositionFor(int id) {
        return null;
    }

    default boolean isOver() {
        return false;
    }

    default float getTargetTime() {
        // NaN means no target time; any comparison with it is false.
        return Float.NaN;
    }

    default float getProgress() {
        return 0f;
    }

    default boolean isLocked() {
        return false;
    }

    default void onWin() {
    }

    default void onLose() {
    }

    default boolean isAllowed(int clickedId, int clickedSlot) {
        return true;
    }

    /**
     * Returns the value unchanged unless a mode changes it.
     */
    default float scaleValue(int valueType, float value) {
        return value;
    }

    default void onUpdate(float deltaTime) {
    }

    default void onPause() {
    }

    default void onResume() {
    }

    default void onStart() {
    }

    default void onRound(int seed) {
    }

    default void onTick(float deltaTime, boolean isHost) {
    }

    default void onCancel(PacketCodec.PacketReader reader) {
    }

    default Game.Weapon[] getWeaponChoices(int playerId) {
        return null;
    }

    default boolean hasBonusRound() {
        return false;
    }

    default boolean allowsSave() {
        return true;
    }
}
