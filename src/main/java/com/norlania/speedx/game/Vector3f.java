package com.norlania.speedx.game;

/**
 * The static helpers read all their inputs before writing out, so out may be one of them.
 */
public class Vector3f {
	public float x;
	public float y;
	public float z;

	public void set( Vector3f v ) {
		set( v.x, v.y, v.z );
	}

	public void set( float x, float y, float z ) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setNegate( Vector3f v ) {
		set( -v.x, -v.y, -v.z );
	}

	public void add( Vector3f v ) {
		set( x + v.x, y + v.y, z + v.z );
	}

	public float length() {
		return (float)Math.sqrt( x*x + y*y + z*z );
	}

	/**
	 * A zero vector stays zero.
	 */
	public void normalize() {
		float len = length();
		if( len > 0.0f ) {
			set( x / len, y / len, z / len );
		}
	}

	public static void cross( Vector3f out, Vector3f a, Vector3f b ) {
		out.set( a.y*b.z - a.z*b.y, a.z*b.x - a.x*b.z, a.x*b.y - a.y*b.x );
	}

	public static float dot( Vector3f a, Vector3f b ) {
		return a.x*b.x + a.y*b.y + a.z*b.z;
	}

	/**
	 * t 0 gives a, t 1 gives b.
	 */
	public static void lerp( Vector3f out, Vector3f a, Vector3f b, float t ) {
		out.set( a.x + (b.x - a.x)*t, a.y + (b.y - a.y)*t, a.z + (b.z - a.z)*t );
	}

	public static float distanceSqr( Vector3f a, Vector3f b ) {
		float dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
		return dx*dx + dy*dy + dz*dz;
	}
}
