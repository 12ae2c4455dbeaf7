/*
 * Generates an endless random 3D path as a cubic Hermite spline over a sliding window of eight
 * control nodes, and walks along it in steps of roughly fixed length. begin must run first: it
 * lays four nodes straight along z, extends the rest with addPointAt, sets each inner tangent to
 * half the difference of its neighbours, and returns the point at parameter 1. Each next call
 * moves t forward with reparametrize, then evaluates the position and the unit direction there.
 * generateNextSegment then shifts the window one node forward once t nears its end, with t0
 * holding the parameter of nodes[0]. The fields mtx and p are scratch state shared by the helpers.
 */
package com.norlania.speedx.game;

import com.norlania.speedx.Debug;
import com.norlania.speedx.Utils;

import java.util.Random;

public class Spline {

	private class Node {
		public Vector3f p = new Vector3f();
		public Vector3f m = new Vector3f();
	};

	public Spline(float arcSegment, Random r) {

		this.rng = r;

		t0 = 0.0f;
		t = 1.0f;

		this.segmentLen = arcSegment;
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = new Node();
		}
	}

	public void begin(Vector3f p, Vector3f m) {

		mtx.setIdentity();
		// Both random angles lie within plus or minus two thirds of NODE_ANGLE_MAX.
		mtx.setupRotate(
				0.0f,
				(float) (2.0 * (2.0 * rng.nextFloat() - 1.0) * NODE_ANGLE_MAX / 3.0),
				(float) (2.0 * (2.0 * rng.nextFloat() - 1.0) * NODE_ANGLE_MAX / 3.0));

		// subspline
		for (int i = 0; i < 4; i++) {
			// With segmentLen 1 the nodes sit at z = 0, 12.5, 25 and 37.5.
			nodes[i].p.set(0.0f, 0.0f, NODE_HALF_DISTANCE * i * segmentLen);
		}

		// rest of the spline
		for (int i = 4; i < nodes.length; i++) {
			// addPointAt reads the two preceding nodes, so it can only start after the straight
			// part.
			addPointAt(i);
		}

		// initialize the first tangent (actually this tangent is not used)
		nodes[0].m.set(nodes[1].p.x - nodes[0].p.x, nodes[1].p.y
				- nodes[0].p.y, nodes[1].p.z - nodes[0].p.z);

		// reset tangents
		for (int i = 1; i < nodes.length - 1; i++) {
			// tangentAt reads both neighbours, so the first and last nodes are skipped.
			tangentAt(i);
		}

		t = 1.0f;
		t0 = 0.0f;
		interpolate(t, p, m);
	}

	/**
	 * Advances along the spline by one arc segment
	 * 
	 * @param p
	 *            resulting path position
	 * @param m
	 *            resulting normalized path direction
	 */
	public void next(Vector3f p, Vector3f m) {
		// parametize the next point given a fixed increment on the arc length
		t = reparametrize(t, segmentLen);

		interpolate(t, p, m);
		generateNextSegment(t);
	}

	private void interpolate(float time, Vector3f p) {
		// n is the whole part of the local parameter. For example, t0 = 2 and time = 3.4 give n =
		// 1 and a local time of 0.4. The node n + 1 must exist, so time - t0 has to stay below 7.
		int n = (int) (time - t0);
		time = time - n - t0;
		float _1_t = (1.0f - time);
		float _1_t2 = _1_t * _1_t;
		float t2 = time * time;
		float _2t = 2.0f * time;

		// Hermite polynomials
		float h00 = (1.0f + _2t) * _1_t2;
		float h10 = time * _1_t2;
		float h01 = t2 * (3.0f - _2t);
		float h11 = -t2 * _1_t;

		p.set(nodes[n].p.x * h00 + nodes[n].m.x * h10 + nodes[n + 1].p.x * h01 + nodes[n + 1].m.x * h11,
				nodes[n].p.y * h00 + nodes[n].m.y * h10 + nodes[n + 1].p.y * h01 + nodes[n + 1].m.y * h11,
				nodes[n].p.z * h00 + nodes[n].m.z * h10 + nodes[n + 1].p.z * h01 + nodes[n + 1].m.z * h11);
	}

	private void interpolate(float time, Vector3f p, Vector3f m) {
		int n = (int) (time - t0);
		time = time - n - t0;
		float _1_t = (1.0f - time);
		float _1_t2 = _1_t * _1_t;

		float t2 = time * time;
		float _2t = 2.0f * time;
		float _3t2 = 3.0f * t2;

		// Hermite polynomials
		float h00 = (1.0f + _2t) * _1_t2;
		float h10 = time * _1_t2;
		float h01 = t2 * (3.0f - _2t);
		float h11 = -t2 * _1_t;

		// Hermite derivatives (direction)
		float H00 = -6.0f * time * _1_t;
		float H10 = _3t2 - 4.0f * time + 1.0f;
		// h01 equals 1 - h00, so its derivative is the negation of H00.
		float H01 = -H00;
		float H11 = _3t2 - _2t;

		p.set(nodes[n].p.x * h00 + nodes[n].m.x * h10 + nodes[n + 1].p.x * h01 + nodes[n + 1].m.x * h11,
				nodes[n].p.y * h00 + nodes[n].m.y * h10 + nodes[n + 1].p.y * h01 + nodes[n + 1].m.y * h11,
				nodes[n].p.z * h00 + nodes[n].m.z * h10 + nodes[n + 1].p.z * h01 + nodes[n + 1].m.z * h11);

		m.set(nodes[n].p.x * H00 + nodes[n].m.x * H10 + nodes[n + 1].p.x * H01 + nodes[n + 1].m.x * H11,
				nodes[n].p.y * H00 + nodes[n].m.y * H10 + nodes[n + 1].p.y * H01 + nodes[n + 1].m.y * H11,
				nodes[n].p.z * H00 + nodes[n].m.z * H10 + nodes[n + 1].p.z * H01 + nodes[n + 1].m.z * H11);

		// Only the direction is wanted, so the derivative's length is dropped.
		m.normalize();
	}

	/**
	 * Return the parameter whose point lies the given distance away from
	 * the point at parameter time
	 */
	private float reparametrize(float time, float arclen) {
		float arclen2 = arclen * arclen; // avoid sqrt computation
		float tmin = time;
		float dmin = 0.0f;
		float dist = 0.0f;

		interpolate(time, start);

		// Marches forward in steps of STEP until the straight-line distance from start reaches
		// arclen. The squared distances are compared against arclen2.
		do {
			tmin = time;
			dmin = dist;
			time += STEP;
			interpolate(time, p);
			dist = Vector3f.distanceSqr(start, p);
		} while (dist < arclen2);

		dmin = (float) Math.sqrt(dmin);
		dist = (float) Math.sqrt(dist);

		// Interpolates linearly between the last two samples. For arclen 1, dmin 0.98 and dist
		// 1.02 the fraction is 0.5, so the result is tmin + 0.0025.
		return Utils.lerp(tmin, time, (arclen - dmin) / (dist - dmin));
	}

	private void generateNextSegment(float time) {
		// Fires once the local parameter passes 5. This leaves room for the following steps to
		// keep n + 1 inside the array.
		if (time - t0 > nodes.length - 3) {

			for (int i = 0; i < nodes.length - 1; i++) {
				nodes[i].m.x = nodes[i + 1].m.x;
				nodes[i].m.y = nodes[i + 1].m.y;
				nodes[i].m.z = nodes[i + 1].m.z;
				nodes[i].p.x = nodes[i + 1].p.x;
				nodes[i].p.y = nodes[i + 1].p.y;
				nodes[i].p.z = nodes[i + 1].p.z;
			}

			// Keeps the global t mapped to the same curve point after every node has moved down
			// one index.
			t0 += 1.0f;
			addPointAt(nodes.length - 1);
			// Node 6 can only get its tangent now that node 7 exists.
			tangentAt(nodes.length - 2);
		}
	}

	// New random point along a cone following the direction of the previous
	// segment
	private void addPointAt(int ndx) {
		final float rand = rng.nextFloat();

		// distance from previous control point
		final float distance = NODE_HALF_DISTANCE + NODE_HALF_DISTANCE * rand;

		// max angle from previous tangent
		final float angleMax = (2.0f * NODE_ANGLE_MAX + rand * NODE_ANGLE_MAX) / 3.0f;

		Debug.trace("rotation fixed to zero");

		// About half the time a new rotation is set. Otherwise the rotation left in mtx from the
		// previous call is applied again.
		if( 0 == (rng.nextInt() & 1) ) {
			mtx.setRotation(0.0f,
				(2.0f * rng.nextFloat() - 1.0f) * angleMax, (2.0f * rng
						.nextFloat()
						- 1.0f)
						* angleMax);
		}

		// new direction
		p.set(nodes[ndx - 1].p.x - nodes[ndx - 2].p.x, nodes[ndx - 1].p.y
				- nodes[ndx - 2].p.y, nodes[ndx - 1].p.z - nodes[ndx - 2].p.z);
		// The unit direction is taken from the last segment, so the turn is relative to the
		// current heading.
		p.normalize();

		// rotation of the direction
		mtx.rotate(p, p);

		nodes[ndx].p.set(p.x * distance * segmentLen + nodes[ndx - 1].p.x, p.y
				* distance * segmentLen + nodes[ndx - 1].p.y, p.z * distance
				* segmentLen + nodes[ndx - 1].p.z);
	}

	private void tangentAt(int ndx) {
		// Each tangent spans the two neighbouring nodes at half weight.
		nodes[ndx].m.set(0.5f * (nodes[ndx + 1].p.x - nodes[ndx - 1].p.x),
				0.5f * (nodes[ndx + 1].p.y - nodes[ndx - 1].p.y),
				0.5f * (nodes[ndx + 1].p.z - nodes[ndx - 1].p.z));
	}

	/**
	 * The parameter increment used by reparametrize. A smaller value tracks the distance more
	 * closely but needs more interpolate calls.
	 */
	private static final float STEP = 0.005f;

	private static final float NODE_HALF_DISTANCE = 25.0f / 2.0f;

	private static final float NODE_ANGLE_MAX = 1.0471976f;

	/**
	 * The window of control points. Its length sets both the shift threshold and the index bound
	 * in interpolate.
	 */
	private Node[] nodes = new Node[8];

	private float segmentLen;

	// left end of spline
	private float t0 = 0.0f;

	// current interpolation
	private float t = 1.0f;

	private Matrix4f mtx = new Matrix4f();

	private Random rng;

	private Vector3f start = new Vector3f();

	/**
	 * Scratch vector shared by reparametrize and addPointAt. Its value does not carry over between
	 * calls.
	 */
	private Vector3f p = new Vector3f();
}
