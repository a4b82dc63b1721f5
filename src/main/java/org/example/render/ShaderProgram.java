/*
 * Compiles a vertex and a fragment shader, each prefixed with a GLSL 330 core version line, and
 * links them into one GL program that can be bound, deleted and fed uniforms. Uniform locations
 * are looked up by name once per instance and cached. The glUniform calls act on whichever program
 * is currently bound, so use() must come before the setters.
 */
package org.example.render;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

public final class ShaderProgram {
    private final int programId;
    private final Map<String, Integer> uniformCache = new HashMap<>();

    public ShaderProgram(String vsSrc, String fsSrc) {
        int vs = compileShader(GL33.GL_VERTEX_SHADER, vsSrc);
        int fs;
        try {
            fs = compileShader(GL33.GL_FRAGMENT_SHADER, fsSrc);
        } catch (RuntimeException e) {
            GL33.glDeleteShader(vs);
            throw e;
        }

        programId = GL33.glCreateProgram();
        GL33.glAttachShader(programId, vs);
        GL33.glAttachShader(programId, fs);
        GL33.glLinkProgram(programId);
        if (GL33.glGetProgrami(programId, GL33.GL_LINK_STATUS) == GL11.GL_FALSE) {
            // The link log is read before the program is deleted, because the log belongs to the
            // program object.
            String log = GL33.glGetProgramInfoLog(programId);
            GL33.glDeleteProgram(programId);
            GL33.glDeleteShader(vs);
            GL33.glDeleteShader(fs);
            throw new IllegalStateException(log);
        }

        // After a successful link, the shader objects are only marked for deletion; GL frees them
        // once the program they are attached to is deleted.
        GL33.glDeleteShader(vs);
        GL33.glDeleteShader(fs);
    }

    private static int compileShader(int type, String src) {
        int id = GL33.glCreateShader(type);
        // The version directive has to come first, so sources passed in must not declare their
        // own.
        GL33.glShaderSource(id, "#version 330 core\n" + src);
        GL33.glCompileShader(id);
        if (GL33.glGetShaderi(id, GL33.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL33.glGetShaderInfoLog(id);
            GL33.glDeleteShader(id);
            throw new IllegalStateException(log);
        }
        return id;
    }

    public void use() {
        GL33.glUseProgram(programId);
    }

    public void delete() {
        GL33.glDeleteProgram(programId);
    }

    private int uniformLocation(String name) {
        // A location of -1, for a name that is unknown or optimized out, is cached as well; GL
        // ignores uniform calls at -1.
        return uniformCache.computeIfAbsent(name, n -> GL33.glGetUniformLocation(programId, n));
    }

    public void setUniformMatrix4(String name, Matrix4f matrix) {
        // The 16-float buffer comes from the thread-local stack and is released when the try block
        // ends, after the upload.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL33.glUniformMatrix4fv(uniformLocation(name), false, matrix.get(stack.mallocFloat(16)));
        }
    }

    public void setUniform3f(String name, float x, float y, float z) {
        GL33.glUniform3f(uniformLocation(name), x, y, z);
    }

    public void setUniform4f(String name, float x, float y, float z, float w) {
        GL33.glUniform4f(uniformLocation(name), x, y, z, w);
    }

    public void setUniform2f(String name, float x, float y) {
        GL33.glUniform2f(uniformLocation(name), x, y);
    }

    public void setUniform1f(String name, float value) {
        GL33.glUniform1f(uniformLocation(name), value);
    }

    public void setUniform1i(String name, int value) {
        GL33.glUniform1i(uniformLocation(name), value);
    }

    public void setUniform2fv(String name, float[] values) {
        GL33.glUniform2fv(uniformLocation(name), values);
    }

    public void setUniform4fv(String name, float[] values) {
        GL33.glUniform4fv(uniformLocation(name), values);
    }

    public void setUniform3fv(String name, float[] values) {
        GL33.glUniform3fv(uniformLocation(name), values);
    }
}
