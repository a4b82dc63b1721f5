package org.example.render;

import org.example.terrain.World;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The scene's light and air, shared by every world shader: sun, sky palette, fog, grading and the
 * GLSL that reads them. Static state: one sky for the one world on screen.
 */
public final class Camera {
    /** Sky palette, linear RGB. ArrivalCutscene saves, tints and restores these arrays in place. */
    public static final float[] skyZenith = {0.22f, 0.38f, 0.68f}, skyMid = {0.42f, 0.58f, 0.82f},
            skyHorizon = {0.70f, 0.78f, 0.88f}, skyLow = {0.55f, 0.55f, 0.52f},
            ambientTint = {0.45f, 0.52f, 0.66f}, fogColor = {0.66f, 0.74f, 0.84f}, sunTint = {1.0f, 0.93f, 0.80f},
            cloudTint = {0.95f, 0.95f, 0.97f}, hazeColor = {0.85f, 0.80f, 0.72f}, lightTint = {1f, 1f, 1f};
    /** Unit vector toward the sun; null while no world is attached (no sun, no shadow pass). */
    public static float[] sunDirection = {0.45f, 0.78f, 0.35f};
    public static float fogStart = 60f, fogEnd = 180f;
    public static float dimming = 0f, lightLevel = 1f, sunSize = 1f, emitStrength = 1.6f;
    public static float exposure = 1f, saturation = 1f, bloomStrength = 0.6f, fieldOfView = 70f;
    public static final float[] grade = {1f, 1f, 1f}, lift = {0f, 0f, 0f};
    /** This frame's projection times view; the game sets it before drawing world shapes and particles. */
    public static final Matrix4f viewProj = new Matrix4f();

    /** Fragment-shader prelude: light uniforms, the global gP, SparkField's point lights, occlusion tint, shade and fogged. */
    public static final String SHADER_COMMON = """
            uniform vec3 uSun, uSunLight, uSkyLight, uGroundLight, uFogColor, uHaze;
            uniform vec2 uFog;
            uniform vec4 uLightPos[%d];
            uniform vec3 uLightColor[%d];
            uniform int uLightCount;
            vec3 gP;
            vec3 ambient(vec3 n) { return mix(uGroundLight * 0.6, uSkyLight, n.y * 0.5 + 0.5); }
            vec3 occlusion(float k) { return mix(vec3(1.0), uSkyLight * 0.6 + uGroundLight * 0.2, k); }
            vec3 pointLights(vec3 p, vec3 n) {
                vec3 sum = vec3(0.0);
                for (int i = 0; i < uLightCount; i++) {
                    vec3 d = uLightPos[i].xyz - p;
                    float len = max(length(d), 1e-3);
                    float fall = clamp(1.0 - len / uLightPos[i].w, 0.0, 1.0);
                    sum += uLightColor[i] * fall * fall * (0.35 + 0.65 * max(dot(n, d / len), 0.0));
                }
                return sum;
            }
            vec3 shade(vec3 albedo, vec3 n, vec3 v, float ao, float sunVis, float metal, float gloss) {
                float ndl = max(dot(n, uSun), 0.0) * sunVis;
                vec3 light = ambient(n) + uSunLight * ndl * 0.9;
                vec3 c = albedo * (1.0 - metal * 0.6) * (light * ao + pointLights(gP, n));
                float h = pow(max(dot(n, normalize(uSun + v)), 0.0), exp2(3.0 + gloss * 7.0));
                return c + uSunLight * h * gloss * sunVis * (0.2 + metal * 0.8);
            }
            vec3 fogged(vec3 c, float dist, vec3 toEye, float amount) {
                float f = smoothstep(uFog.x, uFog.y, dist) * clamp(amount, 0.0, 1.0);
                vec3 air = mix(uFogColor, uHaze, pow(max(dot(-toEye, uSun), 0.0), 6.0) * 0.6);
                return mix(c, air, f);
            }
            """.formatted(SparkField.DEFAULT_BUDGET, SparkField.DEFAULT_BUDGET);

    private Camera() {
    }

    /** The centre of viewProj's near plane, a stand-in for the eye a hand's width in front of it. */
    static float[] eye() {
        Vector3f near = new Matrix4f(viewProj).invert().transformProject(new Vector3f(0f, 0f, -1f));
        return new float[]{near.x, near.y, near.z};
    }

    /** Unit right and up vectors of the view in world space, from the rows of viewProj. */
    static float[] rightUp() {
        Matrix4f m = viewProj;
        float rx = m.m00(), ry = m.m10(), rz = m.m20(), ux = m.m01(), uy = m.m11(), uz = m.m21();
        float rl = (float) Math.max(1e-6, Math.sqrt(rx * rx + ry * ry + rz * rz)), ul = (float) Math.max(1e-6, Math.sqrt(ux * ux + uy * uy + uz * uz));
        return new float[]{rx / rl, ry / rl, rz / rl, ux / ul, uy / ul, uz / ul};
    }

    /**
     * Fits the air to a new world: fog reaching across its widest side (clamped to 60..400 m) and
     * a sun whose height and bearing follow the world's seed, between 35 and 65 degrees up.
     */
    public static void attachWorld(World world) {
        float extent = Math.max(world.scaleX, world.scaleZ);
        fogEnd = Math.clamp(extent, 60f, 400f);
        fogStart = fogEnd * 0.35f;
        java.util.Random random = new java.util.Random(world.seed);
        double bearing = random.nextDouble() * Math.PI * 2, elevation = Math.toRadians(35 + random.nextDouble() * 30);
        sunDirection = new float[]{(float) (Math.cos(elevation) * Math.cos(bearing)), (float) Math.sin(elevation),
                (float) (Math.cos(elevation) * Math.sin(bearing))};
    }

    /** Sets the fog range and every light uniform of SHADER_COMMON. */
    public static void applyFog(ShaderProgram shader, float start, float end) {
        shader.setUniform2f("uFog", start, end);
        applyLight(shader);
    }

    /** Sets the light uniforms with the scene fog, or with fog pushed out of reach when fog is false. */
    public static void applyUniforms(ShaderProgram shader, boolean fog) {
        applyFog(shader, fog ? fogStart : 1e6f, fog ? fogEnd : 2e6f);
    }

    private static void applyLight(ShaderProgram shader) {
        float[] sun = sunDirection != null ? sunDirection : new float[]{0f, 1f, 0f};
        float len = (float) Math.sqrt(sun[0] * sun[0] + sun[1] * sun[1] + sun[2] * sun[2]);
        shader.setUniform3f("uSun", sun[0] / len, sun[1] / len, sun[2] / len);
        // Dimming (clouds) takes light from the sun; lightLevel scales the whole sky.
        float sunK = lightLevel * Math.max(0f, 1f - dimming * 0.6f) * (sunDirection != null ? 1f : 0f);
        shader.setUniform3f("uSunLight", sunTint[0] * lightTint[0] * sunK, sunTint[1] * lightTint[1] * sunK, sunTint[2] * lightTint[2] * sunK);
        float skyK = 0.35f + 0.65f * lightLevel;
        shader.setUniform3f("uSkyLight", ambientTint[0] * skyK, ambientTint[1] * skyK, ambientTint[2] * skyK);
        shader.setUniform3f("uGroundLight", skyLow[0] * skyK, skyLow[1] * skyK, skyLow[2] * skyK);
        shader.setUniform3f("uFogColor", fogColor[0], fogColor[1], fogColor[2]);
        shader.setUniform3f("uHaze", hazeColor[0], hazeColor[1], hazeColor[2]);
        // The sparks SparkField kept at its last flush: position and radius, linear colour.
        shader.setUniform4fv("uLightPos", SparkField.pointData);
        shader.setUniform3fv("uLightColor", SparkField.pointColors);
        shader.setUniform1i("uLightCount", SparkField.visibleCount);
    }

    // The sky a world preview binds (the sandbox's zone stops)
    /** The preset the sky palette follows and its level's own sky colours (null: the preset's). */
    public static org.example.terrain.WorldPreset boundPreset;
    public static org.example.terrain.LevelRegistry.Sky boundSky;

    /** Binds the sky palette to a preset and a level's own sky (null for the preset's colours). */
    public static void bindPreset(org.example.terrain.WorldPreset preset, org.example.terrain.LevelRegistry.Sky sky) {
        boundPreset = preset;
        boundSky = sky;
    }

    /** Sets the sky and fog colours from the bound preset (its level's sky where one is bound). */
    public static void applySky(org.example.terrain.WorldPreset preset) {
        org.example.terrain.LevelRegistry.Sky sky = preset == boundPreset ? boundSky : null;
        setColor(skyZenith, sky != null ? sky.zenithColor() : preset.zenith);
        setColor(skyHorizon, sky != null ? sky.horizonColor() : preset.horizon);
        setColor(fogColor, sky != null ? sky.fogColor() : preset.fog);
        for (int i = 0; i < 3; i++) skyMid[i] = (skyZenith[i] + skyHorizon[i]) * 0.5f;
    }

    private static void setColor(float[] target, int rgb) {
        target[0] = (rgb >> 16 & 0xFF) / 255f;
        target[1] = (rgb >> 8 & 0xFF) / 255f;
        target[2] = (rgb & 0xFF) / 255f;
    }
}
