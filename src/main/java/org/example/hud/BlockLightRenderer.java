package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Torchlight cast by prop light sources — hearths, forges, lanterns, braziers
 * — as flickering point lights. Caches the light props per loaded world and
 * culls by horizontal distance so only nearby fires are queued.
 */
final class BlockLightRenderer {
    private static final float MAX_LIGHT_DISTANCE = 55f;
    private World world;
    /** Light props of the current world; rescanned when the world changes. */
    private final List<org.example.terrain.Prop> lights = new ArrayList<>();

    void render(World world, Vector3f anchor, float gameTime) {
        if (world == null) {
            return;
        }
        // The cache is rebuilt only when a different World object is passed. Props added to the
        // same world later are not picked up.
        if (world != this.world) {
            this.world = world;
            lights.clear();
            for (org.example.terrain.Prop prop : world.props) {
                switch (prop.type) {
                    case HEARTH, FORGE, LANTERN, BRAZIER -> lights.add(prop);
                    default -> {}
                }
            }
        }
        for (org.example.terrain.Prop prop : lights) {
            if (!prop.burning) {
                continue;
            }
            // Cull by distance: a props-heavy chunk shouldn't queue dozens of
            // lights that are off-screen or far away.
            float dx = prop.x - anchor.x;
            float dz = prop.z - anchor.z;
            // The cull uses horizontal distance only. The vertical limit is checked separately
            // below.
            if (dx * dx + dz * dz > MAX_LIGHT_DISTANCE * MAX_LIGHT_DISTANCE) {
                continue;
            }
            // Flick stays between 0.7 and 1.0. The x and z terms keep neighbouring lights out of
            // phase.
            float flick = 0.85f + 0.15f * (float) Math.sin(gameTime * 9.3f + prop.x * 1.7f + prop.z)
                    * (float) Math.sin(gameTime * 5.1f + prop.z * 0.9f);
            // Skip lights far above or below the viewer
            if (Math.abs(prop.y - anchor.y) > 30f) {
                continue;
            }
            // Light height and radius scale with prop.scale. Intensity does not.
            switch (prop.type) {
                case HEARTH -> org.example.render.SparkField.queueTintedPoint(
                        prop.x, prop.y + 0.9f * prop.scale, prop.z, 7.5f * prop.scale, 0xFFA048, 2.2f * flick);
                case FORGE -> org.example.render.SparkField.queueTintedPoint(
                        prop.x, prop.y + 1.3f * prop.scale, prop.z, 8f * prop.scale, 0xFF8A30, 2.6f * flick);
                case LANTERN -> org.example.render.SparkField.queueTintedPoint(
                        prop.x, prop.y + 0.3f * prop.scale, prop.z, 5f * prop.scale, 0xFFC870, 1.4f * flick);
                case BRAZIER -> org.example.render.SparkField.queueTintedPoint(
                        prop.x, prop.y + 1.6f * prop.scale, prop.z, 7f * prop.scale, 0xFFA850, 1.8f * flick);
                default -> {}
            }
        }

    }
}
