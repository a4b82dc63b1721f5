/*
 * Checks PropMeshChecker's problem counts two ways: scanning a pack directory or one file, and
 * checking mesh text by name against a triangle budget. Each assertion expects an exact count, so
 * a change that adds, drops or merges a problem shows up here.
 */
package org.example.assets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.example.render.MaterialMath;
import org.example.terrain.ObjectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropMeshCheckerTest {
    @Test
    void builtInMeshesPassAndABrokenPackFileIsCounted(@TempDir Path dir) throws Exception {
        // An empty pack directory leaves only the built-in meshes to check, and they must count
        // nothing.
        assertEquals(0, PropMeshChecker.check(dir.toString(), null));
        ObjectType type = ObjectType.values()[0];
        // The broken file goes under the first object type's model path inside the pack directory.
        Path file = dir.resolve(MaterialMath.modelPath(type));
        Files.createDirectories(file.getParent());
        // a corner 60 m out, a colour above 1, a face pointing past the corners given
        Files.writeString(file, "v 0 0 0\nv 60 0 0\nv 0 1 0 1.5 0 0\nf 1 2 3\nf 1 2 4\n");
        assertEquals(3, PropMeshChecker.check(dir.toString(), null));
        // Passing the file alone, with no directory, gives the same three problems.
        assertEquals(3, PropMeshChecker.check(null, file));
    }

    @Test
    void materialsSwayAndTriangleBudget() {
        String quad = "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0.5\n";
        // The last argument is the triangle budget; a four-corner face with texture indices and a
        // well-formed usemtl line count nothing here.
        assertEquals(0, PropMeshChecker.check("ok", quad + "usemtl none@1,t0.5,e0\nf 1/1 2/1 3/1 4/1\n", 2));
        // two triangles against a default of none: over four times the budget; a face without corners
        assertEquals(2, PropMeshChecker.check("big", quad + "f 1 2 3 4\nf 1\n", 0));
        assertEquals(3, PropMeshChecker.check("mtl", quad + "usemtl no_such_texture@1\nusemtl none@0\n"
                + "usemtl none@1,x1\nf -1 -2 -3\n", 1));
        assertEquals(2, PropMeshChecker.check("sway", quad + "vt 2\nv 0 0 zero\nf 1/1 2/1 3/1\n", 1));
    }
}
