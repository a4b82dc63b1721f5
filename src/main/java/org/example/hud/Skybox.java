package org.example.hud;

import org.example.render.Camera;
import org.example.terrain.WorldPreset;

/** The sky over the world: apply(preset) paints the sky and fog colours of a preset (the sandbox's zone previews). */
final class Skybox {
    void apply(WorldPreset preset) {
        if (preset != null) Camera.applySky(preset);
    }
}
