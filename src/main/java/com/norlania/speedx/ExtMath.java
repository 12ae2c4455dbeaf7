package com.norlania.speedx;

/**
 * Maths that CLDC 1.1's Math lacks.
 */
public class ExtMath {
    /**
     * Arc cosine in radians for x in [-1, 1], as sqrt(1 - x) times a polynomial in x (error below
     * 2e-8 on [0, 1]); negative x uses acos(-x) = pi - acos(x).
     */
    public static double acos(double x) {
        double ax = Math.abs(x);
        double p = ACOS_COEFFS[ACOS_COEFFS.length - 1];
        for (int i = ACOS_COEFFS.length - 2; i >= 0; --i) {
            p = p * ax + ACOS_COEFFS[i];
        }
        double result = Math.sqrt(1.0 - ax) * p;
        return x < 0 ? Math.PI - result : result;
    }

    private static final double[] ACOS_COEFFS = {
        1.5707963050, -0.2145988016, 0.0889789874, -0.0501743046,
        0.0308918810, -0.0170881256, 0.0066700901, -0.0012624911
    };
}
