package org.example.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.example.terrain.ObjectType;
import org.example.terrain.World;
import org.junit.jupiter.api.Test;

/** Rules of the render package that need no GL: rotation matrices and the texture palette. */
class RenderRulesTest {
    @Test
    void rotationTurnsAndStaysOrthonormal() {
        float[] m = new float[9];
        MatrixMath.rotation((float) (Math.PI / 2), 0f, 0f, m);
        // Yaw a quarter turn takes +z to +x.
        assertEquals(1f, m[2], 1e-6f);
        assertEquals(0f, m[8], 1e-6f);
        MatrixMath.rotation(0f, (float) (Math.PI / 2), 0f, m);
        // Pitch a quarter turn takes +z to -y.
        assertEquals(-1f, m[5], 1e-6f);
        MatrixMath.rotation(0.7f, -0.4f, 1.9f, m);
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                float dot = m[i * 3] * m[j * 3] + m[i * 3 + 1] * m[j * 3 + 1] + m[i * 3 + 2] * m[j * 3 + 2];
                assertEquals(i == j ? 1f : 0f, dot, 1e-5f);
            }
    }

    @Test
    void paletteNamesColoursAndAverages() {
        int gold = Arrays.asList(Names.TEXTURE_NAMES).indexOf("gold");
        assertTrue(gold >= Names.TERRAIN_LAYERS);
        assertEquals(0xD9A83A, Palette.colorOf(gold));
        assertEquals("textures/gold_surface.png", Palette.fileName(gold, true));
        assertEquals("textures/terrain_03.png", Palette.fileName(3, false));
        // The generated image's mean stays near its base colour (noise spreads it 0.78..1.18).
        float[] avg = Palette.averageColors();
        assertEquals(0xD9 / 255f, avg[gold * 3], 0.08f);
        assertEquals(0x3A / 255f, avg[gold * 3 + 2], 0.08f);
        // Ramps are the colour images sampled every 16th texel.
        Palette.Table table = Palette.create();
        assertEquals(Names.textures()[0][5][0], table.getRamps()[5][0]);
        assertEquals(Names.textures()[0][5][16 * Names.SIZE + 16], table.getRamps()[5][table.getSize() + 1]);
    }

    @Test
    void propModelsFitTheirTypeAndSurviveObj() {
        for (ObjectType type : ObjectType.values()) {
            float[] mesh = MaterialMath.mesh(type);
            assertTrue(mesh.length > 0 && mesh.length % (3 * 14) == 0, type + " is whole triangles");
            float[] sizes = MaterialMath.sizesOf(type);
            // Every model stands on its base and is as tall as its type (the rope hangs 2 m).
            assertEquals(0f, MaterialMath.baseHeight(type), 1e-4f, type.name());
            assertEquals(type == ObjectType.ROPE ? 2f : type.height, sizes[1], type.height * 0.05f + 0.01f, type.name());
            float r = MaterialMath.radius(type);
            assertTrue(r >= sizes[1] / 2 - 1e-4f && r <= Math.sqrt(sizes[0] * sizes[0] + sizes[1] * sizes[1] + sizes[2] * sizes[2]) / 2 + 1e-4f, type.name());
        }
        float[] crate = MaterialMath.modelData(ObjectType.CRATE);
        String obj = VoxelWorld.toObj("crate", crate);
        assertTrue(obj.contains("\nf 1//1 2//2 3//3\n"));
        assertTrue(Arrays.equals(crate, VoxelWorld.decodeFloats(obj.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void attachedWorldSetsFogAndSun() {
        Camera.attachWorld(new World(7L, 64, 32, 64));
        // 64 cells of 0.5 m: a 32 m world keeps the 60 m fog floor.
        assertEquals(60f, Camera.fogEnd);
        assertEquals(21f, Camera.fogStart, 1e-4f);
        Camera.attachWorld(new World(8L, 400, 32, 200));
        assertEquals(200f, Camera.fogEnd);
        float[] sun = Camera.sunDirection;
        assertEquals(1f, sun[0] * sun[0] + sun[1] * sun[1] + sun[2] * sun[2], 1e-5f);
        assertTrue(sun[1] >= Math.sin(Math.toRadians(35)) - 1e-6 && sun[1] <= Math.sin(Math.toRadians(65)) + 1e-6);
    }

    @Test
    void particlesExpireAfterTheirLife() {
        ParticleEmitter emitter = new ParticleEmitter(2);
        emitter.add(0, 0, 0, 0, 1, 0, 9.8f, 1f, 0.5f, 0xFFFFFF, 1f, 0f);
        emitter.add(0, 0, 0, 0, 1, 0, 9.8f, 1f, 2f, 0xFFFFFF, 1f, 0f);
        emitter.add(0, 0, 0, 0, 1, 0, 9.8f, 1f, 2f, 0xFFFFFF, 1f, 0f);
        assertEquals(2, emitter.size(), "capacity caps the live particles");
        emitter.update(0.6f);
        assertEquals(1, emitter.size());
        emitter.update(1.5f);
        assertEquals(0, emitter.size());
    }

    @Test
    void faderDimsParticlesCloseToTheEyeAndThinsACrowdInView() {
        ParticleFader.quality = 1;
        ParticleFader.centerX = ParticleFader.centerY = ParticleFader.centerZ = 0f;
        ParticleFader.lookX = ParticleFader.lookY = 0f;
        ParticleFader.lookZ = -1f;
        ParticleFader.zoneRadius = 0f;
        ParticleFader.nearRadius = 3.5f;
        ParticleFader.nearStrength = 0.6f;
        // One burst beside the eye (outside the view cone), then twenty big ones 8 ahead in view: 20 x 1.5 is over the 5.5 budget.
        float[] data = new float[21 * 13];
        data[0] = 1.75f;
        data[3] = 0.1f;
        data[7] = 1f;
        for (int i = 1; i < 21; i++) {
            data[i * 13 + 2] = -8f;
            data[i * 13 + 3] = 4f;
            data[i * 13 + 7] = 1f;
        }
        ParticleFader.fadeParticles(data, 21, 13);
        // Half nearRadius away keeps 0.6 + 0.4 * 0.25 of its alpha.
        assertEquals(0.7f, data[7], 1e-4f);
        assertEquals(Math.max(0.45f, 5.5f / 30f), data[13 + 7], 1e-4f);
        assertEquals(20, ParticleFader.facingCount);
        float[] off = {1.75f, 0, 0, 0.1f, 0, 0, 0, 1f, 0, 0, 0, 0, 0};
        ParticleFader.quality = 0;
        ParticleFader.fadeParticles(off, 1, 13);
        assertEquals(1f, off[7]);
    }
}
