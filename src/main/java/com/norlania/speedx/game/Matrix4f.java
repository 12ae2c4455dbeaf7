package com.norlania.speedx.game;

/**
 * Row-major 4x4 matrix; m[i][3] is the translation column, so a point maps as
 * x' = m[0][0]*x + m[0][1]*y + m[0][2]*z + m[0][3]. Rotations turn by the right-hand rule, angles
 * in radians. The rotation setters write the 3x3 part only.
 */
public class Matrix4f {
	public float[][] m = new float[4][4];

	public void setIdentity() {
		for( int i = 0; i < 4; ++i ) {
			for( int j = 0; j < 4; ++j ) {
				m[i][j] = i == j ? 1.0f : 0.0f;
			}
		}
	}

	/**
	 * Turns about the unit axis by the angle whose sine and cosine are given.
	 */
	public void setupRotation( Vector3f axis, float sin, float cos ) {
		float x = axis.x, y = axis.y, z = axis.z;
		float t = 1.0f - cos;
		m[0][0] = t*x*x + cos;   m[0][1] = t*x*y - sin*z; m[0][2] = t*x*z + sin*y;
		m[1][0] = t*x*y + sin*z; m[1][1] = t*y*y + cos;   m[1][2] = t*y*z - sin*x;
		m[2][0] = t*x*z - sin*y; m[2][1] = t*y*z + sin*x; m[2][2] = t*z*z + cos;
	}

	public void setupRotate( float angle, Vector3f axis ) {
		setupRotation( axis, (float)Math.sin( angle ), (float)Math.cos( angle ) );
	}

	/**
	 * Identity turned about x, then y, then z.
	 */
	public void setupRotate( float x, float y, float z ) {
		setIdentity();
		setRotation( x, y, z );
	}

	/**
	 * Turns about x, then y, then z.
	 */
	public void setRotation( float x, float y, float z ) {
		float sx = (float)Math.sin( x ), cx = (float)Math.cos( x );
		float sy = (float)Math.sin( y ), cy = (float)Math.cos( y );
		float sz = (float)Math.sin( z ), cz = (float)Math.cos( z );
		m[0][0] = cz*cy; m[0][1] = cz*sy*sx - sz*cx; m[0][2] = cz*sy*cx + sz*sx;
		m[1][0] = sz*cy; m[1][1] = sz*sy*sx + cz*cx; m[1][2] = sz*sy*cx - cz*sx;
		m[2][0] = -sy;   m[2][1] = cy*sx;            m[2][2] = cy*cx;
	}

	/**
	 * Maps the point in, translation included; out may be in.
	 */
	public void transform( Vector3f out, Vector3f in ) {
		rotate( out, in );
		out.x += m[0][3];
		out.y += m[1][3];
		out.z += m[2][3];
	}

	/**
	 * Maps the direction in, without translation; out may be in.
	 */
	public void rotate( Vector3f out, Vector3f in ) {
		float x = in.x, y = in.y, z = in.z;
		out.set( m[0][0]*x + m[0][1]*y + m[0][2]*z,
				m[1][0]*x + m[1][1]*y + m[1][2]*z,
				m[2][0]*x + m[2][1]*y + m[2][2]*z );
	}
}
