/*
 * Per-vertex record of position, texture coordinates and RGB bytes, copied field by field.
 */
package com.norlania.speedx.game;

public class Vertex {
	public Vector3f		pos = new Vector3f();
	public float 	u; 
	public float 	v;
	public byte		r;
	public byte		g;
	public byte		b;	
	
	public void set( Vertex v ) {
		pos.set( v.pos );
		u = v.u;
		this.v = v.v;
		this.r = v.r;
		this.g = v.g;
		this.b = v.b;	
	}
}
