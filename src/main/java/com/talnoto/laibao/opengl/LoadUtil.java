/*
 * Turns an OBJ file into flat per-corner arrays that LoadedObjectVertexNormalTexture draws as
 * GL_TRIANGLES. loadFromFile reads positions, texture coordinates and faces, and addCorner with
 * index turns each face corner into zero-based indices. The indices are then expanded into one
 * position and one texture pair per corner, so shared vertices repeat. Normals are summed per
 * original vertex from unit face normals made by vectorNormal, so every copy of a shared vertex
 * gets the same smoothed normal. Call it where the GL context is current, since the returned
 * object compiles shaders when it is constructed.
 */
package com.talnoto.laibao.opengl;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Wavefront OBJ model: v, vt and f lines (v/vt/vn or v/vt, quads and polygons split into
 * triangles). Normals are computed: each vertex gets the average of its faces' normals.
 */
public class LoadUtil {
    private static final String TAG = "LoadUtil";

    public static LoadedObjectVertexNormalTexture loadFromFile(File file, MySurfaceView mv) {
        List<Float> v = new ArrayList<>();
        List<Float> vt = new ArrayList<>();
        List<Integer> faceV = new ArrayList<>();
        List<Integer> faceT = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first stops leading spaces from making an empty first token. Blank
                // lines, comments, and vn, o, g or usemtl lines match none of the cases below and
                // are skipped.
                String[] t = line.trim().split("\\s+");
                if (t[0].equals("v")) {
                    v.add(Float.parseFloat(t[1]));
                    v.add(Float.parseFloat(t[2]));
                    v.add(Float.parseFloat(t[3]));
                } else if (t[0].equals("vt")) {
                    vt.add(Float.parseFloat(t[1]));
                    // V is stored as 1 - v, so 0.25 in the file becomes 0.75; this turns the
                    // bottom-up OBJ coordinate into a top-down one.
                    vt.add(1 - Float.parseFloat(t[2]));
                } else if (t[0].equals("f")) {
                    // Splits the face as a fan around its first corner: "f 1 2 3 4" gives
                    // triangles 1-2-3 and 1-3-4. The current counts are passed so negative indices
                    // resolve against what has been read so far.
                    for (int i = 2; i + 1 < t.length; i++) {
                        addCorner(t[1], v.size() / 3, vt.size() / 2, faceV, faceT);
                        addCorner(t[i], v.size() / 3, vt.size() / 2, faceV, faceT);
                        addCorner(t[i + 1], v.size() / 3, vt.size() / 2, faceV, faceT);
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse failure yields null instead of a partial model, including a short
            // v line or a face index past the lists.
            Log.e(TAG, "loadFromFile: " + file, e);
            return null;
        }
        int n = faceV.size();
        float[] vertices = new float[n * 3];
        float[] textures = new float[n * 2];
        // sums has one slot per original vertex coordinate, laid out like v, so faces sharing a
        // vertex add into the same place.
        float[] sums = new float[v.size()];
        for (int i = 0; i < n; i++) {
            int a = faceV.get(i);
            vertices[i * 3] = v.get(a * 3);
            vertices[i * 3 + 1] = v.get(a * 3 + 1);
            vertices[i * 3 + 2] = v.get(a * 3 + 2);
            int b = faceT.get(i);
            // Corners without a vt index keep texture coordinate (0, 0).
            if (b >= 0) {
                textures[i * 2] = vt.get(b * 2);
                textures[i * 2 + 1] = vt.get(b * 2 + 1);
            }
        }
        // face normal (b - a) × (c - a), summed on each of the face's vertices
        for (int i = 0; i + 2 < n; i += 3) {
            // Unit normals are summed, so each face weighs the same whatever its area. The a, b, c
            // winding decides which side the normal points to.
            float[] u = new float[3], w = new float[3];
            for (int k = 0; k < 3; k++) {
                u[k] = vertices[(i + 1) * 3 + k] - vertices[i * 3 + k];
                w[k] = vertices[(i + 2) * 3 + k] - vertices[i * 3 + k];
            }
            float[] normal = vectorNormal(new float[]{u[1] * w[2] - u[2] * w[1],
                    u[2] * w[0] - u[0] * w[2], u[0] * w[1] - u[1] * w[0]});
            for (int j = i; j < i + 3; j++) {
                for (int k = 0; k < 3; k++) {
                    sums[faceV.get(j) * 3 + k] += normal[k];
                }
            }
        }
        float[] normals = new float[n * 3];
        for (int i = 0; i < n; i++) {
            int a = faceV.get(i) * 3;
            // Each corner reads the sum of its original vertex, so all copies of a shared vertex
            // get identical normals.
            float[] average = Normal.getAverage(new Normal(sums[a], sums[a + 1], sums[a + 2]));
            System.arraycopy(average, 0, normals, i * 3, 3);
        }
        return new LoadedObjectVertexNormalTexture(mv, vertices, normals, textures);
    }

    /**
     * One "v/vt/vn" corner; indices are 1-based, negative ones count back from the end. A
     * missing vt gives -1.
     */
    private static void addCorner(String corner, int vCount, int vtCount, List<Integer> faceV, List<Integer> faceT) {
        // "3/1/2" gives p = [3, 1, 2]. "3//2" leaves p[1] empty, and "3" has only one part; both
        // give a vt of -1.
        String[] p = corner.split("/");
        faceV.add(index(p[0], vCount));
        faceT.add(p.length > 1 && !p[1].isEmpty() ? index(p[1], vtCount) : -1);
    }

    private static int index(String s, int count) {
        int i = Integer.parseInt(s);
        // Turns 1-based indices into 0-based ones, so "3" gives 2. Negative indices count back
        // from the end: with 8 vertices read, "-1" gives 7.
        return i < 0 ? count + i : i - 1;
    }

    /**
     * The vector scaled to length 1; a zero vector stays zero.
     */
    public static float[] vectorNormal(float[] vector) {
        // For (3, 0, 4) the length is 5, giving (0.6, 0, 0.8). A zero length returns zeros,
        // because dividing by it would give NaN.
        float length = (float) Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
        if (length == 0) {
            return new float[]{0, 0, 0};
        }
        return new float[]{vector[0] / length, vector[1] / length, vector[2] / length};
    }
}
