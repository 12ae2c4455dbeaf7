package com.norlania.speedx.game;

/**
 * A full-screen flash. Colour and alpha are given as 0..1 and kept as 0..255 ints, the form that
 * Game's blendFullScreenQuad takes; duration is in seconds.
 */
public class FlashData {
	public final int r;
	public final int g;
	public final int b;
	public final int a;
	public final float duration;
	public final boolean additive;

	public FlashData( float r, float g, float b, float a, float duration, boolean additive ) {
		this.r = (int)(r * 255);
		this.g = (int)(g * 255);
		this.b = (int)(b * 255);
		this.a = (int)(a * 255);
		this.duration = duration;
		this.additive = additive;
	}
}
