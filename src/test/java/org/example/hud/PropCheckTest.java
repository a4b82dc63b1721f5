package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PropCheckTest {
    @Test
    void landscapeWorldsHaveNoPropsOutOfPlace() {
        assertEquals(0, PropCheck.check("landscape", false));
    }
}
