/*
 * Runs SoundLab's command line for one named effect and checks what it writes: a wav whose decoded
 * sample count equals that effect's render, and a metrics row for it.
 */
package org.example.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundLabTest {
    @Test
    void rendersOneNamedEffectToAWavOfItsLength(@TempDir Path dir) throws Exception {
        // The arguments are the output directory, a lower-case effect name and --no-png; the wav
        // comes out under the upper-case name.
        SoundLab.main(new String[] {dir.toString(), "explosion", "--no-png"});
        float[] wav = WavCodec.decodeWav(Files.readAllBytes(dir.resolve("EXPLOSION.wav")));
        assertEquals(NoiseSource.render(Effects.SoundEvent.EXPLOSION).length, wav.length);
        assertTrue(Files.readString(dir.resolve("metrics.csv")).contains("\nEXPLOSION,true,"));
        assertEquals(2, Files.list(dir).count(), "the wav and metrics.csv, nothing for effects not named");
    }
}
