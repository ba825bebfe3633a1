/*
 * Maps 2D coordinates through nested block placements. Each instance holds homogeneous 3x3
 * translation, scale and rotation matrices; transform applies its own matrices first, then each
 * enclosing transform from innermost to outermost, dropping any z value.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import org.locationtech.jts.geom.Coordinate;

/**
 * Transforms coordinates by translation, scale and rotation, followed by the transforms of its parents
  */
public final class Transform2D {
    private double[][] translation;
    private double[][] scale;
    private double[][] rotation;
    private ArrayList<Transform2D> parents = new ArrayList<>();

    /**
     * parents lists the outermost transform first and the direct parent last: C built on B, which
     * is built on A, holds [A, B].
     */
    public Transform2D(double x, double y, double scaleX, double scaleY, double rotateDegrees, Transform2D parent) {
        this(x, y, scaleX, scaleY, rotateDegrees);
        this.parents.addAll(parent.parents);
        this.parents.add(parent);
    }

    public Transform2D(double x, double y, double scaleX, double scaleY, double rotateDegrees) {

        double rotate = Math.toRadians(rotateDegrees);
        double cos = Math.cos(rotate);
        double sin = Math.sin(rotate);
        // A negative X scale mirrors the block, so the rotation direction is flipped to match.
        // With rotateDegrees 90 and scaleX -1, sin becomes -1 instead of 1.
        if (scaleX < 0) {
            sin = -sin;
        }

        translation = new double[][] { { 1, 0, x }, { 0, 1, y }, { 0, 0, 1 } };
        scale = new double[][] { { scaleX, 0, 0 }, { 0, scaleY, 0 }, { 0, 0, 1 } };
        rotation = new double[][] { { cos, sin, 0 }, { -sin, cos, 0 }, { 0, 0, 1 } };
    }

    /**
     * Reads m2 as m2[j][k], giving m1 times the transpose of m2. The diagonal scale is unchanged,
     * and the stored rotation becomes {{cos,-sin},{sin,cos}}, a counterclockwise turn.
     */
    private static double[][] multiply(double[][] m1, double[][] m2) {
        double[][] result = new double[m1.length][m2[0].length];

        for (int i = 0; i < m1.length; i++) {
            for (int j = 0; j < m2[0].length; j++) {
                for (int k = 0; k < m2.length; k++) {
                    result[i][j] += m1[i][k] * m2[j][k];
                }
            }
        }
        return result;
    }

    private Coordinate transformPoint(Coordinate p) {
        double[] vector = { p.x, p.y, 1 };
        // Points are rotated, then scaled, then translated: with 90 degrees and translation
        // (10,0), (1,0) becomes (0,1), then (10,1).
        double[][] matrix = multiply(multiply(this.translation, scale), rotation);
        double[] result = new double[matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < 3; j++) {
                result[i] += matrix[i][j] * vector[j];
            }
        }

        return new Coordinate(result[0], result[1]);

    }

    private Coordinate transformWithParents(Coordinate p1) {
        Coordinate result = transformPoint(p1);

        // Walking from the last entry back applies the direct parent first and the outermost last.
        for (int i = this.parents.size() - 1; i >= 0; i--) {
            result =  this.parents.get(i).transformPoint(result);
        }

        return result;
    }

    public Coordinate transform(Coordinate p1) {
        return transformWithParents(new Coordinate(p1.x, p1.y));
    }

}
