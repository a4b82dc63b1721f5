package org.example.render;

/** Small matrix helpers on plain float arrays. */
public final class MatrixMath {
    private MatrixMath() {
    }

    /** Writes the row-major 3x3 rotation yaw (about y), then pitch (about x), then roll (about z) into out: R = Ry * Rx * Rz. */
    public static void rotation(float yaw, float pitch, float roll, float[] out) {
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        float cr = (float) Math.cos(roll), sr = (float) Math.sin(roll);
        out[0] = cy * cr + sy * sp * sr;
        out[1] = -cy * sr + sy * sp * cr;
        out[2] = sy * cp;
        out[3] = cp * sr;
        out[4] = cp * cr;
        out[5] = -sp;
        out[6] = -sy * cr + cy * sp * sr;
        out[7] = sy * sr + cy * sp * cr;
        out[8] = cy * cp;
    }
}
