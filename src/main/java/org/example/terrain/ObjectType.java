/*
 * Enumerates prop kinds, each carrying a fixed height. Constant order is significant: ScenePlacer
 * compares ordinals against TABLE to pick out furniture, and Layout divides the constant count by
 * its nine fight columns to size the fight section.
 */
package org.example.terrain;

public enum ObjectType {
    GRASS(0.45f),
    FLOWERS(0.40f),
    BUSH(0.90f),
    FERN(0.70f),
    ROCK_SMALL(0.35f),
    ROCK(1.30f),
    ROCK_SPIRE(3.50f),
    TREE_OAK(6.00f),
    TREE_PINE(8.00f),
    TREE_PALM(7.00f),
    TREE_DEAD(4.50f),
    CACTUS(3.00f),
    CRYSTAL(1.6f),
    SKULLS(0.60f),
    BRAZIER(1.7f),
    BANNER(4.0f),
    BARREL(1.0f),
    CRATE(0.9f),
    COLUMN(4.0f),
    LAVA_ROCK(1.2f),
    ASTEROID(2.0f),
    LAMP_POST(3.5f),
    STATUE(5.0f),
    /**
     * This and every later constant count as furniture in ScenePlacer.isTall, so props of these
     * kinds skip the placement checks.
     */
    TABLE(0.8f),
    BENCH(0.46f),
    CHAIR(1.15f),
    STOOL(0.45f),
    BED(0.75f),
    HEARTH(1.3f),
    SHELF(1.9f),
    PAINTING_SHIP(0.85f),
    PAINTING_TREE(0.85f),
    TAPESTRY(1.95f),
    SHIELD(0.9f),
    HORNS(0.26f),
    WEAPON_RACK(1.8f),
    RUG(0.06f),
    ANVIL(0.85f),
    FORGE(2.5f),
    LANTERN(0.62f),
    THRONE(2.3f),
    CHEST(0.7f),
    TRACK(0.26f),
    MINECART(1.3f),
    ROPE(0.1f);

    public final float height;

    ObjectType(float height) {
        this.height = height;
    }
}
