package com.norlania.speedx.game;

/**
 * RGBA colour with 0..1 channels.
 */
public class Color {
	public float r;
	public float g;
	public float b;
	public float a;

	public Color() {
	}

	public Color( float r, float g, float b ) {
		this( r, g, b, 1.0f );
	}

	public Color( float r, float g, float b, float a ) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	/**
	 * rgb is 0xRRGGBB, or 0xAARRGGBB when hasAlpha is set; without alpha the colour is opaque.
	 */
	public Color( int rgb, boolean hasAlpha ) {
		this( ((rgb >> 16) & 0xFF) / 255.0f, ((rgb >> 8) & 0xFF) / 255.0f, (rgb & 0xFF) / 255.0f,
				hasAlpha ? ((rgb >>> 24) / 255.0f) : 1.0f );
	}

	public void set( Color c ) {
		r = c.r;
		g = c.g;
		b = c.b;
		a = c.a;
	}

	/**
	 * Packed 0xAARRGGBB, each channel clamped to 0..255.
	 */
	public int toInt() {
		return (toByte( a ) << 24) | (toByte( r ) << 16) | (toByte( g ) << 8) | toByte( b );
	}

	/**
	 * t 0 gives from, t 1 gives to; out may be from or to.
	 */
	public static void blend( Color from, Color to, float t, Color out ) {
		out.r = from.r + (to.r - from.r) * t;
		out.g = from.g + (to.g - from.g) * t;
		out.b = from.b + (to.b - from.b) * t;
		out.a = from.a + (to.a - from.a) * t;
	}

	private static int toByte( float channel ) {
		return Math.max( 0, Math.min( 255, (int)(channel * 255) ) );
	}
}
