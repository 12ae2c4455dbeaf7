/*
 * Mutable pair of public floats, x and y, written together by set.
 */
package com.norlania.speedx.game;

public class Vector2f {
	public float x;
	public float y;

	public Vector2f() {
	}

	public Vector2f( float x, float y ) {
		set( x, y );
	}

	public void set( float x, float y ) {
		this.x = x;
		this.y = y;
	}
}
