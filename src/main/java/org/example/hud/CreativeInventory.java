/*
 * Holds the creative-mode hotbar and draws both the in-game hotbar strip and the full item-picker
 * screen. The game is expected to call tick each frame to advance the open animation and the
 * name-popup timer, render for the hotbar, and renderScreen while the screen is open. renderScreen
 * reads typed text first, then lays out the search field, category tabs, scrollable grid and
 * hotbar row while noting what the cursor is over. Only after all of that drawing does it apply
 * clicks, drag releases and digit keys to the hotbar array. heldStack and heldSlot carry a dragged
 * stack from one frame to the next.
 */
package org.example.hud;

import java.util.List;
import org.example.Localization;
import org.example.audio.Effects.SoundEvent;
import org.example.render.Canvas;
import org.example.render.IconSheet;
import org.example.terrain.ObjectType;
import org.example.terrain.Structures.StructureType;
import org.lwjgl.glfw.GLFW;

/**
 * The creative-mode inventory: a nine-slot hotbar plus the full inventory screen
 * (closed with {@code E} or {@code Escape}) with category tabs, a search field and
 * drag-and-drop slot management.
 */
final class CreativeInventory {

    /**
     * Hotbar size; it is also the modulus in setSelected and the number of digit keys read,
     * GLFW_KEY_1 through GLFW_KEY_1 + 8.
     */
    static final int SLOT_COUNT = 9;
    static final int COLUMNS = 10;
    /**
     * The grid shows COLUMNS * VISIBLE_ROWS = 50 cells at a time; scrolling moves it by whole
     * rows.
     */
    static final int VISIBLE_ROWS = 5;

    private final Game game;

    /**
     * A null entry is an empty slot. selectStack matches entries by reference (==), so an equal
     * but distinct stack counts as a new item.
     */
    final Items.ItemStack[] hotbar = new Items.ItemStack[SLOT_COUNT];
    int selectedSlot = 0;
    boolean open;
    int selectedTab = 0;
    String searchText = "";
    boolean searching;
    /**
     * Measured in rows and clamped to 0..rowCount - VISIBLE_ROWS. It is reset to 0 whenever the
     * tab or the search text changes.
     */
    private float scrollOffset;
    /**
     * Seconds since the last toggle. It drives the slide-in ease, and the close keys are ignored
     * while it is still 0.
     */
    private float openAnim;
    /**
     * Seconds left on the selected-item name popup. It is set to 2.2 on selection and counted down
     * by tick without a floor; render only shows the popup while it is positive.
     */
    private float pulse;

    /**
     * The stack following the cursor. heldSlot is the hotbar slot it was lifted from, or -1 when
     * it was taken from the grid.
     */
    Items.ItemStack heldStack;
    private int heldSlot = -1;
    /**
     * The cursor position at the last click. A release places the held stack only if the cursor
     * has since moved more than 8 * uiScale.
     */
    private double pressX, pressY;
    /**
     * Holds last frame's ui.hovered; release is computed as this being true and the current value
     * being false.
     */
    private boolean wasMouseDown;
    /**
     * Id of what was hovered last frame. The hover sound plays only when the id changes to a
     * non-empty one.
     */
    private String hoverKey = "";

    CreativeInventory(Game game) {
        this.game = game;
        hotbar[0] = Items.byId(17);
        hotbar[1] = Items.byId(30);
        hotbar[2] = Items.byId(16);
        hotbar[3] = Items.byId(1);
        hotbar[4] = Items.byId(23);
        hotbar[5] = Items.byId(ObjectType.BRAZIER);
        hotbar[6] = Items.fromStructure(StructureType.LONGHOUSE);
        hotbar[7] = Items.fromIndex(0);
        hotbar[8] = Items.of(4, 0);
    }

    Items.ItemStack getSelectedStack() { return hotbar[selectedSlot]; }

    void setSelected(int index) {
        if (index == selectedSlot) return;
        // floorMod wraps out-of-range steps, e.g. -1 becomes 8 and 9 becomes 0. The equality check
        // above compares the unwrapped index, so passing 9 while slot 0 is selected still replays
        // the pulse and sound.
        selectedSlot = Math.floorMod(index, SLOT_COUNT);
        pulse = 2.2f;
        game.audio.play(SoundEvent.UI_HOVER, 0.35f);
    }

    void selectStack(Items.ItemStack stack) {
        if (stack == null) return;
        // If this exact instance is already on the hotbar, that slot is selected and nothing is
        // copied.
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (hotbar[i] == stack) { setSelected(i); pulse = 2.2f; return; }
        }
        // Placement order is the selected slot if it is empty, else the first empty slot from the
        // left, else the selected slot is overwritten. Example: slot 3 is selected and filled,
        // slots 5 and 7 are empty, so the stack goes to 5.
        int target = hotbar[selectedSlot] == null ? selectedSlot : -1;
        for (int i = 0; i < SLOT_COUNT && target < 0; i++) if (hotbar[i] == null) target = i;
        if (target < 0) target = selectedSlot;
        hotbar[target] = stack;
        // Assigning selectedSlot directly skips setSelected, so the click sound plays instead of
        // the hover sound.
        selectedSlot = target;
        pulse = 2.2f;
        game.audio.play(SoundEvent.UI_CLICK, 0.4f);
    }

    void toggle() {
        open = !open;
        // openAnim restarts on both opening and closing, so the close keys in handleSearchInput
        // stay inactive until tick has advanced it.
        openAnim = 0f;
        if (!open) close();
        else {
            searching = false;
            // Characters typed before opening are dropped so they are not taken as the start of a
            // search.
            game.input.consumeTypedText();   // clear pending text
            // Focus stays off while the screen is open; close turns it back on.
            game.setFocused(false);
            game.audio.play(SoundEvent.UI_CLICK, 0.5f);
        }
    }

    private void close() {
        open = false;
        // A stack lifted from the hotbar goes back to its slot only if that slot is still empty. A
        // stack picked from the grid is simply discarded.
        if (heldStack != null && heldSlot >= 0 && hotbar[heldSlot] == null) hotbar[heldSlot] = heldStack;
        heldStack = null;
        heldSlot = -1;
        searching = false;
        game.setFocused(true);
    }

    List<Items.ItemStack> getVisibleStacks() {
        // The search tab lists matches for the current query; any other tab index lists that
        // category.
        return selectedTab == Items.CATEGORY_SEARCH ? Items.search(searchText)
                                                    : Items.listCategory(selectedTab);
    }

    void tick(float dt) {
        openAnim += dt;
        pulse -= dt;
    }

    // =====================================================================
    // Hotbar rendering
    // =====================================================================

    private float[] computeLayout(float uiScale) {
        float slot = 54f * uiScale;
        float spacing = 6f * uiScale;
        // At uiScale 1 this is 9 * 54 + 8 * 6 = 534 px, centred horizontally.
        float width = SLOT_COUNT * slot + (SLOT_COUNT - 1) * spacing;
        float x = (game.width - width) / 2f;
        float y = game.height - slot - 22f * uiScale;
        // The array order x, y, slot, spacing is the order render unpacks it in.
        return new float[]{x, y, slot, spacing};
    }

    void render(Canvas c, float uiScale) {
        float[] layout = computeLayout(uiScale);
        float x = layout[0], y = layout[1], slot = layout[2], spacing = layout[3];

        Canvas.iconTexture = Items.iconSheet().getTexture(); // drawIcon samples the catalog's sheet
        for (int i = 0; i < SLOT_COUNT; i++) {
            float sx = x + i * (slot + spacing);
            boolean active = i == selectedSlot;
            // The selected slot is raised 5 scaled pixels, and its frame and number follow it.
            float lift = active ? 5f * uiScale : 0f;
            float sy = y - lift;
            c.fillRect(sx, sy, slot, slot, 0x14233A, active ? 0.42f : 0.26f);
            c.fillGradient(sx, sy, slot, slot * 0.5f, 0xFFFFFF, active ? 0.16f : 0.07f, 0xFFFFFF, 0f);
            if (active) {
                c.strokeRect(sx - 2f * uiScale, sy - 2f * uiScale, slot + 4f * uiScale, slot + 4f * uiScale,
                        Math.max(1f, 2.2f * uiScale), 0x8A6120, 0.95f);
                c.strokeRect(sx - 1f * uiScale, sy - 1f * uiScale, slot + 2f * uiScale, slot + 2f * uiScale,
                        Math.max(1f, 1.2f * uiScale), 0xF3D98F, 1f);
            } else c.strokeRect(sx, sy, slot, slot, Math.max(1f, uiScale), 0xC9A14E, 0.55f);
            Items.ItemStack stack = hotbar[i];
            if (stack != null) drawStack(c, stack, sx + 3f * uiScale, sy + 3f * uiScale, slot - 6f * uiScale, 1f);
            // The number shown is i + 1, matching the digit keys used on the inventory screen.
            c.drawText(String.valueOf(i + 1), sx + 4f * uiScale, sy + 2f * uiScale, 11f * uiScale,
                    active ? 0xF3D98F : 0xF0E7D4, active ? 1f : 0.7f, 1, 0f);
        }

        Items.ItemStack selected = hotbar[selectedSlot];
        if (selected != null && pulse > 0f) {
            // Alpha stays at 1 while pulse is 0.5 or more, then fades over the last half second;
            // e.g. pulse 0.25 gives alpha 0.5.
            float alpha = Math.min(1f, pulse * 2f);
            float tsize = 17f * uiScale;
            // The name starts 6 scaled pixels low and rises into place over the first 1/6 s.
            // Example: 0.1 s after selection, min(1, 0.6) = 0.6, so lift = 0.4 * 6 = 2.4 px at
            // scale 1.
            float lift = (1f - Math.min(1f, (2.2f - pulse) * 6f)) * 6f * uiScale;
            String name = selected.displayName();
            float tx = game.width / 2f - c.measureText(name, tsize, 1, 0.1f) / 2f;
            float ty = y - 34f * uiScale + lift;
            c.drawText(name, tx, ty, tsize, 0.6f * alpha, 1, 0.1f);
            c.drawText(name, tx, ty, tsize, 0xFFF4E0, alpha, 1, 0.1f);
        }
    }

    /**
     * Draws the hover tooltip with the item name over its translated category name.
     */
    private void drawTab(Canvas c, Items.ItemStack stack, float x, float y, float uiScale) {
        String title = stack.displayName();
        String sub = Localization.translate("creative.tab." + Items.CATEGORY_KEYS[stack.tabIndex()]);
        float titleSize = 16f * uiScale, subSize = 11f * uiScale;
        // The width fits the wider of the two lines plus 12 scaled pixels of padding on each side.
        float width = Math.max(c.measureText(title, titleSize, 1, 0.04f),
                c.measureText(sub, subSize, 1, 0.16f)) + 24f * uiScale;
        float height = 50f * uiScale;
        // Pulls the box left or up so it stays 8 scaled pixels inside the right and bottom screen
        // edges.
        x = Math.min(x, game.width - width - 8f * uiScale);
        y = Math.min(y, game.height - height - 8f * uiScale);
        c.fillRoundRect(x, y, width, height, 4f * uiScale, 2f * uiScale, 1f);
        c.fillRoundGradient(x, y, width, height, 4f * uiScale, 0xF8F3E9, 0xEBE1CF, 1f, 8);
        c.strokeRoundRect(x, y, width, height, 4f * uiScale, Math.max(1f, uiScale), 0xC9A14E, 1f);
        c.drawShadow(x, y, width, height);
        c.drawText(title, x + 12f * uiScale, y + 7f * uiScale, titleSize, 0x1B2840, 1f, 1, 0.04f);
        c.drawText(sub, x + 12f * uiScale, y + 29f * uiScale, subSize, 0x7A5418, 1f, 1, 0.16f);
    }

    /** Draws an item icon into a square slot, or a plain inset square while the icon sheet is not ready. */
    static void drawStack(Canvas c, Items.ItemStack stack, float x, float y, float size, float alpha) {
        IconSheet sheet = Items.iconSheet();
        // Until the icon sheet has a texture, a solid square tinted with the stack's own colour
        // value is drawn instead.
        if (sheet.isReady() && sheet.getTexture() != 0) {
            float[] uv = IconSheet.getUvBounds(stack.iconIndex());
            c.drawIcon(x, y, size, size, uv[0], uv[1], uv[2], uv[3], 0xFFFFFF, alpha);
        } else {
            // An inset of 22% on each side leaves the square covering the middle 56% of the slot.
            float inset = size * 0.22f;
            c.fillRect(x + inset, y + inset, size - 2 * inset, size - 2 * inset,
                    stack.iconTexture(), alpha);
        }
    }

    // =====================================================================
    // Full inventory screen
    // =====================================================================

    void renderScreen(Canvas c, WidgetRenderer ui) {
        // Sizes scale with window height relative to 900 px; e.g. a 1080 px window gives 1.2.
        float uiScale = game.height / 900f;
        ui.begin(uiScale);
        Canvas.iconTexture = Items.iconSheet().getTexture(); // drawIcon samples the catalog's sheet
        // Typed text and the close keys are handled before drawing. If they close the screen, the
        // rest of this frame is still drawn.
        handleSearchInput();

        // Slide and fade in.
        float anim = Math.min(1f, openAnim * 6f);
        // Quadratic ease-out over the first 1/6 s. Example: openAnim 0.05 gives anim 0.3 and ease
        // 1 - 0.49 = 0.51.
        float ease = 1f - (1f - anim) * (1f - anim);
        c.setAlpha(0.38f * ease);
        c.translate(ease, (1f - ease) * 18f * uiScale);

        float cell = 64f * uiScale, spacing = 8f * uiScale;
        // At scale 1 the grid is 10 * 64 + 9 * 8 = 712 px wide, and the panel is 712 + 68 = 780
        // px.
        float gridWidth = COLUMNS * cell + (COLUMNS - 1) * spacing;
        float sidePadding = 34f * uiScale;
        float panelWidth = gridWidth + 2 * sidePadding;
        float panelHeight = 690f * uiScale;
        float panelX = (game.width - panelWidth) / 2f;
        float panelY = (game.height - panelHeight) / 2f;
        ui.drawPanel(panelX, panelY, panelWidth, panelHeight,
                Localization.translate("creative.inventory") + "  \u2013  "
                        + Localization.translate("creative.tab." + Items.CATEGORY_KEYS[selectedTab]));

        double mouseX = ui.cursorX, mouseY = ui.cursorY;
        // The search field and the tabs set click to false once they use it, so the hotbar and
        // grid actions below do not also fire on the same click.
        boolean click = ui.clicked;
        boolean inside = ui.hovered;
        boolean release = wasMouseDown && !inside;
        // Each hovered section overwrites this id; the hover sound compares it with last frame's.
        String hovered = "";
        Items.ItemStack hoveredStack = null;
        int hoveredHotbar = -1;
        boolean hoveredInGrid = false;

        // Search field.
        float fieldWidth = 250f * uiScale, fieldHeight = 36f * uiScale;
        float fieldX = panelX + panelWidth - sidePadding - fieldWidth, fieldY = panelY + 18f * uiScale;
        c.fillRect(fieldX, fieldY, fieldWidth, fieldHeight, 1f);
        if (searching) c.fillRect(fieldX, fieldY + fieldHeight - 2f * uiScale, fieldWidth, 2f * uiScale,
                0x1F7F86, 1f);
        // The placeholder shows only when the text is empty and not being edited. Otherwise a
        // trailing underscore blinks, on for half of each half-second period of blinkTime.
        String label = searchText.isEmpty() && !searching ? Localization.translate("creative.search")
                : searchText + (searching && (int) (game.blinkTime * 2f) % 2 == 0 ? "_" : "");
        c.fillBar(fieldX + 18f * uiScale, fieldY + fieldHeight / 2f - uiScale, 7f * uiScale,
                Math.max(1f, 2f * uiScale), 0x8A6120, 1f);
        c.drawLine(fieldX + 23f * uiScale, fieldY + fieldHeight / 2f + 4f * uiScale,
                fieldX + 28f * uiScale, fieldY + fieldHeight / 2f + 9f * uiScale,
                Math.max(1f, 2.4f * uiScale), 0x8A6120, 1f);
        c.drawText(label, fieldX + 38f * uiScale,
                WidgetRenderer.centerTextY(fieldY, fieldHeight, 17f * uiScale), 17f * uiScale,
                searchText.isEmpty() && !searching ? 0xA39886 : 0xF0E7D4, 1f, 1, 0.04f);
        // Clicking the field switches to the search tab, starts editing and scrolls back to the
        // top.
        if (click && ui.contains(fieldX, fieldY, fieldWidth, fieldHeight)) {
            searching = true;
            selectedTab = Items.CATEGORY_SEARCH;
            scrollOffset = 0f;
            click = false;
        }

        // Category tab row.
        int tabCount = Items.CATEGORY_KEYS.length;
        float tabSpacing = 6f * uiScale;
        // All tabs split the grid width equally, so tab width shrinks as categories are added.
        float tabWidth = (gridWidth - (tabCount - 1) * tabSpacing) / tabCount;
        float tabHeight = 58f * uiScale;
        float tabTop = panelY + 72f * uiScale;
        for (int i = 0; i < tabCount; i++) {
            float tx = panelX + sidePadding + i * (tabWidth + tabSpacing);
            boolean active = i == selectedTab, tabHover = ui.contains(tx, tabTop, tabWidth, tabHeight);
            float tabLift = active ? 4f * uiScale : 0f;
            if (active) {
                c.fillRoundRect(tx, tabTop - tabLift, tabWidth, tabHeight, 5f * uiScale, 2.5f * uiScale, 1f);
                c.fillRoundGradient(tx, tabTop - tabLift, tabWidth, tabHeight, 5f * uiScale,
                        0xFFFFFF, 0xF8F3E9, 1f, 8);
                c.strokeRoundRect(tx, tabTop - tabLift, tabWidth, tabHeight, 5f * uiScale,
                        Math.max(1f, 2f * uiScale), 0x8A6120, 1f);
                c.strokeRoundRect(tx, tabTop - tabLift, tabWidth, tabHeight, 5f * uiScale,
                        Math.max(1f, uiScale), 0xF3D98F, 1f);
            } else {
                c.fillRect(tx, tabTop, tabWidth, tabHeight, 1f);
                if (tabHover) c.fillRect(tx, tabTop, tabWidth, tabHeight, 0xC9A14E, 0.14f);
            }
            float icon = tabHeight - 12f * uiScale;
            float ix = tx + (tabWidth - icon) / 2f, iy = tabTop - tabLift + 6f * uiScale;
            // The search tab draws a magnifier. Every other category must be non-empty, since its
            // first item is fetched with get(0) for the tab icon.
            if (i == Items.CATEGORY_SEARCH) {
                float glassX = tx + tabWidth / 2f - 3f * uiScale;
                float glassY = tabTop - tabLift + tabHeight / 2f - 3f * uiScale;
                c.fillBar(glassX, glassY, 11f * uiScale, Math.max(1f, 3f * uiScale),
                        active ? 0x2A5D8F : 0x8A6120, 1f);
                c.drawLine(glassX + 8f * uiScale, glassY + 8f * uiScale, glassX + 16f * uiScale, glassY + 16f * uiScale,
                        Math.max(1f, 4f * uiScale), active ? 0x2A5D8F : 0x8A6120, 1f);
            } else drawStack(c, Items.listCategory(i).get(0), ix, iy, icon, active || tabHover ? 1f : 0.8f);
            if (tabHover) {
                hovered = "tab" + i;
                if (click) {
                    selectedTab = i;
                    scrollOffset = 0f;
                    // Picking the search tab starts editing; picking any other tab ends it.
                    searching = i == Items.CATEGORY_SEARCH;
                    game.audio.play(SoundEvent.UI_CLICK, 0.5f);
                    click = false;
                }
            }
        }

        // Scrollable item grid.
        List<Items.ItemStack> stacks = getVisibleStacks();
        // Ceiling division with a minimum of one row: 23 stacks give 3 rows, and an empty list
        // gives 1.
        int rowCount = Math.max(1, (stacks.size() + COLUMNS - 1) / COLUMNS);
        // Example: 8 rows with 5 visible allow 3 rows of scroll.
        float maxScroll = Math.max(0, rowCount - VISIBLE_ROWS);
        float gridX = panelX + sidePadding, gridY = tabTop + tabHeight + 22f * uiScale;
        float gridHeight = VISIBLE_ROWS * cell + (VISIBLE_ROWS - 1) * spacing;
        if (ui.contains(gridX, gridY, gridWidth, gridHeight) && game.input.scrollDelta != 0f)
            scrollOffset = Math.clamp(scrollOffset - Math.signum(game.input.scrollDelta), 0f, maxScroll);
        int firstIndex = Math.round(scrollOffset) * COLUMNS;
        for (int i = 0; i < COLUMNS * VISIBLE_ROWS; i++) {
            float cx = gridX + (i % COLUMNS) * (cell + spacing);
            float cy = gridY + (i / COLUMNS) * (cell + spacing);
            c.fillRect(cx, cy, cell, cell, 1f);
            int index = firstIndex + i;
            if (index < stacks.size()) {
                Items.ItemStack stack = stacks.get(index);
                boolean cellHover = ui.contains(cx, cy, cell, cell);
                if (cellHover) {
                    c.fillRect(cx, cy, cell, cell, 0xC9A14E, 0.18f);
                    c.strokeRect(cx, cy, cell, cell, Math.max(1f, 1.6f * uiScale), 0xC9A14E, 0.9f);
                    // The id includes the tab, so the same index on another tab counts as a new
                    // hover and replays the sound.
                    hovered = "item" + index + "/" + selectedTab;
                    hoveredStack = stack;
                    hoveredInGrid = true;
                }
                drawStack(c, stack, cx + 4f * uiScale, cy + 4f * uiScale, cell - 8f * uiScale, 1f);
            }
        }
        if (stacks.isEmpty()) c.drawTextCentered(Localization.translate("creative.nothing"),
                gridX + gridWidth / 2f, gridY + gridHeight / 2f - 10f * uiScale, 18f * uiScale,
                0xA39886, 1f, 1, 0.08f);
        // Any cursor position inside the grid rectangle counts, including empty cells and gaps.
        if (ui.contains(gridX, gridY, gridWidth, gridHeight)) hoveredInGrid = true;
        if (maxScroll > 0f) {
            float rail = gridX + gridWidth + 12f * uiScale, railHeight = gridHeight;
            // The thumb height is the visible fraction of the rail with a 24-scaled-pixel minimum;
            // 10 rows give half the rail.
            float thumbHeight = Math.max(24f * uiScale, railHeight * VISIBLE_ROWS / rowCount);
            // The thumb runs from the top of the rail at offset 0 to the bottom at maxScroll.
            float thumbY = gridY + (railHeight - thumbHeight) * scrollOffset / maxScroll;
            c.fillRect(rail, gridY, 4f * uiScale, railHeight, 0xC9A14E, 0.3f);
            c.fillRect(rail - 2f * uiScale, thumbY, 8f * uiScale, thumbHeight, 0x8A6120, 0.9f);
        }

        // Hotbar row.
        float hotbarY = gridY + gridHeight + 44f * uiScale;
        ui.drawLabelRow(Localization.translate("creative.hotbar"), gridX, hotbarY - 28f * uiScale, gridWidth);
        // The nine slots are spread over the grid width; at scale 1 the gap is (712 - 576) / 8 =
        // 17 px.
        float slotSpacing = (gridWidth - SLOT_COUNT * cell) / (SLOT_COUNT - 1);
        for (int i = 0; i < SLOT_COUNT; i++) {
            float sx = gridX + i * (cell + slotSpacing), sy = hotbarY;
            boolean active = i == selectedSlot, slotHover = ui.contains(sx, sy, cell, cell);
            c.fillRect(sx, sy, cell, cell, 1f);
            if (active) {
                c.strokeRect(sx - 2f * uiScale, sy - 2f * uiScale, cell + 4f * uiScale, cell + 4f * uiScale,
                        Math.max(1f, 2.2f * uiScale), 0x8A6120, 1f);
                c.strokeRect(sx - uiScale, sy - uiScale, cell + 2f * uiScale, cell + 2f * uiScale,
                        Math.max(1f, uiScale), 0xF3D98F, 1f);
            }
            if (slotHover) {
                c.fillRect(sx, sy, cell, cell, 0x1F7F86, 0.14f);
                hovered = "slot" + i;
                // Set for empty slots too, so a drop or digit swap can land there. hoveredStack is
                // only set when the slot is filled.
                hoveredHotbar = i;
                if (hotbar[i] != null) hoveredStack = hotbar[i];
            }
            if (hotbar[i] != null) drawStack(c, hotbar[i], sx + 4f * uiScale, sy + 4f * uiScale, cell - 8f * uiScale, 1f);
            c.drawText(String.valueOf(i + 1), sx + 5f * uiScale, sy + 3f * uiScale,
                    12f * uiScale, 0xA39886, 1f, 1, 0f);
        }

        String hint = Localization.translate("creative.inv_hint");
        c.drawTextCentered(hint, panelX + panelWidth / 2f, panelY + panelHeight - 36f * uiScale,
                c.measureText(hint, 13f * uiScale, panelWidth - 2 * sidePadding, 1, 0.06f),
                0xA39886, 1f, 1, 0.06f);

        // Drag-and-drop, shift-click quick moves and 1-9 assignment.
        boolean shift = game.input.isDown(GLFW.GLFW_KEY_LEFT_SHIFT) || game.input.isDown(GLFW.GLFW_KEY_RIGHT_SHIFT);   // left or right shift
        // Precedence is hotbar slot first, then a grid item, then anywhere else, which drops
        // whatever is held.
        if (click) {
            pressX = mouseX;
            pressY = mouseY;
            if (hoveredHotbar >= 0) {
                if (heldStack != null) placeHeldInto(hoveredHotbar);
                else if (hotbar[hoveredHotbar] != null) {
                    // Shift-click empties the slot. A plain click lifts the stack and leaves the
                    // slot empty until placeHeldInto or close fills it.
                    if (shift) hotbar[hoveredHotbar] = null;
                    else { heldStack = hotbar[hoveredHotbar]; heldSlot = hoveredHotbar; hotbar[hoveredHotbar] = null; }
                    game.audio.play(SoundEvent.UI_CLICK, 0.45f);
                }
            } else if (hoveredStack != null && hoveredInGrid) {
                if (shift) {
                    int free = -1;
                    // A shift-click in the grid copies the item into the first empty slot, or
                    // overwrites the selected slot when none is free.
                    for (int i = 0; i < SLOT_COUNT && free < 0; i++) if (hotbar[i] == null) free = i;
                    hotbar[free < 0 ? selectedSlot : free] = hoveredStack;
                    heldStack = null;
                } else { heldStack = hoveredStack; heldSlot = -1; }
                game.audio.play(SoundEvent.UI_CLICK, 0.45f);
            } else if (heldStack != null) { heldStack = null; heldSlot = -1; }
        } else if (release && heldStack != null && Math.hypot(mouseX - pressX, mouseY - pressY) > 8f * uiScale) {
            // Dropping outside the hotbar after a drag discards the held stack.
            if (hoveredHotbar >= 0) placeHeldInto(hoveredHotbar);
            else { heldStack = null; heldSlot = -1; }
        }
        // Key codes 49..57 are the digit keys 1-9.
        for (int i = 0; i < SLOT_COUNT && !searching; i++) if (game.input.isPressed(GLFW.GLFW_KEY_1 + i)) {
            // Over a hotbar slot, digit key i swaps slot i with it; over a grid item, the key
            // copies the item into slot i. Digit keys are ignored while the search text is being
            // edited.
            if (hoveredHotbar >= 0) { var temp = hotbar[i]; hotbar[i] = hotbar[hoveredHotbar]; hotbar[hoveredHotbar] = temp; }
            else if (hoveredStack != null) hotbar[i] = hoveredStack;
            game.audio.play(SoundEvent.UI_CLICK, 0.45f);
        }
        // Plays the hover sound once per newly hovered element, not every frame.
        if (!hovered.isEmpty() && !hovered.equals(hoverKey)) game.audio.play(SoundEvent.UI_HOVER, 0.35f);
        hoverKey = hovered;

        // A held stack is drawn centred on the cursor at 90% of cell size, and it replaces the
        // tooltip.
        if (heldStack != null) drawStack(c, heldStack, (float) mouseX - cell * 0.45f, (float) mouseY - cell * 0.45f, cell * 0.9f, 0.95f);
        else if (hoveredStack != null) drawTab(c, hoveredStack, (float) mouseX + 16f * uiScale, (float) mouseY + 18f * uiScale, uiScale);
        // Stored for the release check on the next frame.
        wasMouseDown = inside;
        c.translate(1f, 0f);
        ui.end();
    }

    /**
     * Placing a stack lifted from another hotbar slot swaps the two slots; a stack from the grid
     * overwrites the target. Example: lift A from slot 2 and drop it on B in slot 5, giving slot 5
     * = A and slot 2 = B.
     */
    private void placeHeldInto(int slot) {
        Items.ItemStack previous = hotbar[slot];
        hotbar[slot] = heldStack;
        if (heldSlot >= 0) {
            if (heldSlot != slot) hotbar[heldSlot] = previous;
            heldStack = null;
        } else {
            heldStack = null;
        }
        heldSlot = -1;
        game.audio.play(SoundEvent.UI_CLICK, 0.5f, 1.15f);
    }

    // =====================================================================
    // Input handling
    // =====================================================================

    private void handleSearchInput() {
        // Typed text is consumed every frame, so characters typed while not editing do not pile
        // up.
        String typed = game.input.consumeTypedText();
        if (searching) {
            if (!typed.isEmpty()) {
                // Appends the new text and keeps at most the first 24 characters.
                searchText = (searchText + typed).substring(0, Math.min(24, searchText.length() + typed.length()));
                scrollOffset = 0f;
            }
            // 259 = backspace
            if (game.input.isPressed(GLFW.GLFW_KEY_BACKSPACE) && !searchText.isEmpty())
                searchText = searchText.substring(0, searchText.length() - 1);
            // 257 = enter, 256 = escape
            if (game.input.isPressed(GLFW.GLFW_KEY_ENTER) || game.input.isPressed(GLFW.GLFW_KEY_ESCAPE))
                searching = false;
            // Returning here means E and Escape cannot close the screen during editing; Escape
            // only ends editing.
            return;
        }
        // 69 = E, 256 = escape
        if (openAnim > 0 && (game.input.isPressed(GLFW.GLFW_KEY_E) || game.input.isPressed(GLFW.GLFW_KEY_ESCAPE)))
        { toggle(); return; }
        // Typing while not editing starts a new search that replaces the old text, keeping letters
        // only; e.g. "a1b" becomes "ab".
        StringBuilder letters = new StringBuilder();
        for (char ch : typed.toCharArray()) if (Character.isLetter(ch)) letters.append(ch);
        if (!letters.isEmpty()) {
            searching = true;
            selectedTab = Items.CATEGORY_SEARCH;
            searchText = letters.toString();
            scrollOffset = 0f;
        }
    }
}
