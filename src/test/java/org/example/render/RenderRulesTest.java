package org.example.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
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
}
