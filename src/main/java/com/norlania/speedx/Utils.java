/*
 * Linear interpolation for ints, floats and packed ARGB colours. A factor of 0 gives a and a
 * factor of 1 gives b.
 */
package com.norlania.speedx;

public class Utils {
    public static int lerp(int a, int b, float factor) {
        // The cast truncates toward zero. Examples: lerp(0, 10, 0.25f) is 2, and lerp(10, 0,
        // 0.25f) is 10 + (int) -2.5 = 8.
        return a + (int)((b - a) * factor);
    } 
    
    public static float lerp(float a, float b, float factor) {
        return a + (b - a) * factor;
    }
    
    /**
     * Each 8-bit channel is interpolated on its own, and the unsigned shift keeps alpha in 0 to
     * 255. A factor in 0 to 1 keeps every channel in that range. Example: 0xFF000000 to 0xFFFFFFFF
     * at 0.5 gives 0xFF7F7F7F.
     */
    public static int lerpARGB(int src, int dst, float factor) {
        int srcA = src >>> 24;
        int srcR = (src >>> 16) & 0xff;
        int srcG = (src >>> 8) & 0xff;
        int srcB = (src >>> 0) & 0xff;
        int dstA = dst >>> 24;
        int dstR = (dst >>> 16) & 0xff;
        int dstG = (dst >>> 8) & 0xff;
        int dstB = (dst >>> 0) & 0xff;
        return (lerp(srcA, dstA, factor) << 24) | 
               (lerp(srcR, dstR, factor) << 16) | 
               (lerp(srcG, dstG, factor) << 8) | 
               lerp(srcB, dstB, factor);
    }
    
}
