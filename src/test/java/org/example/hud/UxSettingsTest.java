/*
 * Writes a UxSettings with six changed fields into a Properties object and checks that a fresh
 * instance loads the same six values. It then overwrites three entries with bad values and checks
 * that load pulls them back into range.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class UxSettingsTest {
    @Test
    void saveAndLoadRoundTripAndClampWhatTheFileHolds() {
        UxSettings saved = new UxSettings();
        saved.damageNumbers = 2;
        saved.compass = false;
        saved.crossSize = 1.25f;
        saved.lobbyName = "fjord";
        saved.lastMission = 7;
        saved.recordScore = 12345;
        Properties file = new Properties();
        saved.save(file);
        UxSettings loaded = new UxSettings();
        loaded.load(file);
        assertEquals(2, loaded.damageNumbers);
        assertFalse(loaded.compass);
        assertEquals(1.25f, loaded.crossSize);
        assertEquals("fjord", loaded.lobbyName);
        assertEquals(7, loaded.lastMission);
        assertEquals(12345, loaded.recordScore);

        // In the same Properties, a damageNumbers of 9 loads as 2, a cross size of 0.1 loads as
        // 0.6, and the unreadable declutter text "many" loads as 1.
        file.setProperty("ux.damageNumbers", "9");
        file.setProperty("ux.cross.size", "0.1");
        file.setProperty("ux.declutter", "many");
        UxSettings clamped = new UxSettings();
        clamped.load(file);
        assertEquals(2, clamped.damageNumbers);
        assertEquals(0.6f, clamped.crossSize);
        assertEquals(1, clamped.declutter);
    }
}
