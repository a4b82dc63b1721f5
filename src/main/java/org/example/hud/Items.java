package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.render.IconSheet;
import org.example.terrain.ObjectType;
import org.example.terrain.Structures.StructureType;
import org.example.terrain.TileTypes;

/**
 * The creative inventory's catalog: every visible block tile, every world object, every structure,
 * the decorative items and the two building tools, by category tab, each with a baked icon.
 */
final class Items {
    /** Tab keys ("creative.tab." + key in the bundles); the last tab is the search. */
    static final String[] CATEGORY_KEYS = {"blocks", "objects", "buildings", "items", "search"};
    static final int CATEGORY_BLOCKS = 0, CATEGORY_OBJECTS = 1, CATEGORY_BUILDINGS = 2, CATEGORY_ITEMS = 3;
    static final int CATEGORY_SEARCH = 4;

    /** What a stack places: a block tile, an object, a structure, a decorative item or a tool. */
    static final int KIND_BLOCK = 0, KIND_OBJECT = 1, KIND_STRUCTURE = 2, KIND_ITEM = 3, KIND_TOOL = 4;
    /** The tools: the build palette and the colour palette. */
    private static final String[] TOOLS = {"build", "color"};
    /** The decorative items' tints (ShapeModels paints item slot i in colors[i]). */
    static final int[] colors = {0xB0703A, 0xD8B24A, 0x6C8FB8, 0x9A9A9A, 0x7C5A3A, 0xC0C8D0, 0x5E9E5A, 0xB04A3A};

    /** One catalog entry: kind and id (tile id, ordinal or slot), its name, tab, icon and flat colour. */
    record ItemStack(int kind, int id, String name, int tab, int iconIndex, int iconTexture) {
        String displayName() {
            return name;
        }

        int tabIndex() {
            return tab;
        }
    }

    private static final IconSheet SHEET = new IconSheet();
    private static final List<ItemStack> ALL = new ArrayList<>();
    private static final List<List<ItemStack>> BY_TAB = new ArrayList<>();

    static {
        for (int i = 0; i < CATEGORY_SEARCH; i++) BY_TAB.add(new ArrayList<>());
        for (int tile = 1; tile < TileTypes.TILE_COUNT; tile++) {
            if (!TileTypes.visible[tile] || TileTypes.tileColors[tile] == null) continue;
            final int id = tile;
            add(KIND_BLOCK, id, "Block " + id, CATEGORY_BLOCKS, TileTypes.mapColor[id],
                    canvas -> canvas.drawBlockFace(-1.6f, 0f, -1.6f, 1.6f, 3.2f, 1.6f, id));
        }
        for (ObjectType type : ObjectType.values())
            add(KIND_OBJECT, type.ordinal(), pretty(type.name()), CATEGORY_OBJECTS, 0x8A7A5A,
                    canvas -> canvas.drawModel(type, 0xFFFFFF, 0f, 0f, 0f, 0.6f, 1f));
        for (StructureType type : StructureType.values())
            add(KIND_STRUCTURE, type.ordinal(), pretty(type.name()), CATEGORY_BUILDINGS, 0x9C7B52,
                    canvas -> ShapeModels.addBuilding(canvas, type));
        for (int slot = 0; slot < colors.length; slot++) {
            final int s = slot;
            add(KIND_ITEM, s, "Item " + (s + 1), CATEGORY_ITEMS, colors[s], canvas -> ShapeModels.addItem(canvas, s));
        }
        for (int tool = 0; tool < TOOLS.length; tool++) {
            final int color = tool == 0 ? 0xC9A14E : 0x4A8FD0;
            add(KIND_TOOL, tool, pretty(TOOLS[tool]), CATEGORY_ITEMS, color,
                    canvas -> canvas.drawColoredBox(-1.2f, 0f, -1.2f, 1.2f, 2.4f, 1.2f, color, 0.3f));
        }
    }

    private Items() {
    }

    private static void add(int kind, int id, String name, int tab, int color, IconSheet.IconPainter painter) {
        ItemStack stack = new ItemStack(kind, id, name, tab, SHEET.addIcon(painter), color);
        ALL.add(stack);
        BY_TAB.get(tab).add(stack);
    }

    /** "LONGHOUSE" -> "Longhouse", "TURF_HOUSE" -> "Turf house". */
    private static String pretty(String name) {
        String lower = name.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /** The icons of every stack, baked in the background on first use. */
    static IconSheet iconSheet() {
        SHEET.startBakeAsync();
        return SHEET;
    }

    static ItemStack of(int kind, int id) {
        for (ItemStack stack : ALL) if (stack.kind == kind && stack.id == id) return stack;
        return null;
    }

    /** The stack of a block tile id. */
    static ItemStack byId(int tileId) {
        return of(KIND_BLOCK, tileId);
    }

    static ItemStack byId(ObjectType type) {
        return of(KIND_OBJECT, type.ordinal());
    }

    static ItemStack fromStructure(StructureType type) {
        return of(KIND_STRUCTURE, type.ordinal());
    }

    /** A decorative item by slot. */
    static ItemStack fromIndex(int slot) {
        return of(KIND_ITEM, slot);
    }

    /** A tool by its name ("build", "color"). */
    static ItemStack byName(String tool) {
        for (int i = 0; i < TOOLS.length; i++) if (TOOLS[i].equals(tool)) return of(KIND_TOOL, i);
        return null;
    }

    static List<ItemStack> listCategory(int tab) {
        return tab >= 0 && tab < BY_TAB.size() ? BY_TAB.get(tab) : List.of();
    }

    /** The stacks whose name holds the text (any case); everything for an empty text. */
    static List<ItemStack> search(String text) {
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        List<ItemStack> found = new ArrayList<>();
        for (ItemStack stack : ALL) if (stack.name.toLowerCase(Locale.ROOT).contains(needle)) found.add(stack);
        return found;
    }
}
