/*
 * Fixed-value GameMode: id 0, name "ffa", endless, a null score label key and an empty subtitle,
 * none of which depend on the controller given to the constructor.
 */
package org.example.hud;

final class FfaMode implements GameMode {
    private final ModeController source;

    FfaMode(ModeController source) {
        this.source = source;
    }

    @Override
    public int getModeId() {
        return 0;
    }

    @Override
    public String getName() {
        return "ffa";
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
    public String getSubtitle() {
        return "";
    }
}
