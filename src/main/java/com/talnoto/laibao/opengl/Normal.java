/*
 * Holds one vertex normal whose equality allows tiny float differences, and can normalise it into
 * a three-float array.
 */
package com.talnoto.laibao.opengl;

public class Normal {
    public static final float DIFF = 0.0000001f;

    float nx;
    float ny;
    float nz;

    public Normal(float nx, float ny, float nz) {
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Normal) {
            Normal tn = (Normal) o;
            if (Math.abs(this.nx - tn.nx) < DIFF
                    && Math.abs(this.ny - tn.ny) < DIFF
                    && Math.abs(this.nz - tn.nz) < DIFF)
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A constant hash puts every Normal in one bucket, so hash-based sets decide duplicates by
        // equals alone, where differences below DIFF on every axis count as equal.
        return 1;
    }

    /**
     * Copies the single normal's components into a new array and returns LoadUtil.vectorNormal of
     * it.
     */
    public static float[] getAverage(Normal sn) {
        float[] result = new float[3];
        result[0] += sn.nx;
        result[1] += sn.ny;
        result[2] += sn.nz;
        return LoadUtil.vectorNormal(result);
    }
}
