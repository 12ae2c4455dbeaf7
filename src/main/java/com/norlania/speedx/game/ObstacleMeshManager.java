/*
 * Builds and draws meshes for three kinds of obstacles (cubes, beams and spikes) with M3G
 * immediate-mode rendering. Each kind has a storage set that keeps up to MAX_OBSTACLES obstacles
 * in per-slot arrays: float vertices, RGBA byte colors and texture coordinates. Each set also has
 * a fixed triangle index layout built in its constructor. Callers pick a set by type code. Adding
 * computes geometry from four base corners and a size with the static cubeMesh, beamMesh or
 * spikeMesh into the next free slot, and removals shift later slots down so live obstacles stay in
 * slots 0..count-1 in insertion order. Rendering converts each live obstacle to 1/64 fixed point
 * and issues one draw call per obstacle.
 */
package com.norlania.speedx.game;

import com.norlania.speedx.Debug;

import java.util.Random;
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * 
 * ObstacleMeshManager.
 * 
 * OVERVIEW: Special class for manage obstacles meshes and colors
 */
public class ObstacleMeshManager {

	/**
	 * Type codes passed to add, explode, remove and render; getObstaclesSet maps each to its set,
	 * and any other value yields null, so those calls then throw NullPointerException.
	 */
	public static final int OBSTACLE_CUBE = 0;
	public static final int OBSTACLE_BEAM = 1;
	public static final int OBSTACLE_SPIKE = 2;
	public static final int OBSTACLE_TYPES_COUNT = 3;

	/**
	 * Meshes are built from four-vertex quads: a cube has 6 faces (24 vertices), a beam has top,
	 * bottom and four sides split into three parts each, 14 quads (56), and a spike has an apex
	 * plus four base corners (5).
	 */
	public static final int VERTICES_PER_CUBE = 24;
	public static final int VERTICES_PER_BEAM = 56;
	public static final int VERTICES_PER_SPIKE = 5;

	/**
	 * Capacity of each set; slot arrays are allocated once at this size, and an add beyond it
	 * indexes past the arrays and throws ArrayIndexOutOfBoundsException.
	 */
	public static final int MAX_OBSTACLES = 50;

	/**
	 * Share of the texture's v range given to each end part of a beam side; the middle part gets 1
	 * - 2*0.33 = 0.34, while the geometry splits at 10% and 90% of the height, so the end parts
	 * stretch more texture over less height.
	 */
	public static final float BEAM_PARTS_LEN = 0.33f;
	/**
	 * Apex height of a spike above its base plane, as a fraction of size.
	 */
	public static final float SPIKE_HEIGHT = 0.9f;

	/**
	 * Seconds an Explosion stays alive; its update reports true once more time than this has
	 * passed.
	 */
	public static final float EXPLOSION_DURATION = 0.75f;

	/**
	 * Abstract obstacles set
	 */
	private abstract class ObstaclesSet {
		/**
		 * Operations the manager invokes on whichever set getObstaclesSet returns for a type code.
		 */
		public abstract void removeAt(int ndx);
		public abstract void removeFromBeginning(int count);

		public abstract void clear();
		public abstract void update(float timestamp);
		public abstract void render(Graphics3D g3d, Appearance appearance, Transform transform, Color lightColor);

		/**
		 * verts holds four base corners and size is the extrusion height; the static mesh builders
		 * below turn them into vertices.
		 */
		public abstract void add(Vector3f[] verts, Color col, float size);

		public abstract void addExplosion(Random rng, float timestamp, Vector3f origin, Color col, float[] vertices);

		public abstract float[] obstacleVertices(int ndx);
	}

	/**
	 * Explosion of an obstacle split into parts
	 */
	private class Explosion {
		/**
		 * Per-part state as parallel arrays, one entry per explosion part, sized by
		 * _ExplosionParts in the constructor.
		 */
		Vector3f[] centers;
		Vector3f[] axes;
		float[] rotations;
		Vector3f[] translate;
		float animationCoeff;
		float rotationSpeed;
		Vector3f origin = new Vector3f();
		Color color = new Color();
		float [] vertices;
		int[][] indices;
		float timestamp;

		int _VerticesPerExplosion;
		int _ExplosionParts;
		int _PartIndices;

		/**
		 * Copies origin, color and the first 3*_VerticesPerExplosion floats of verts, so later
		 * changes to the caller's array do not reach it; indices is kept by reference. verts must
		 * hold at least that many floats.
		 */
		public Explosion(Random rng, float timestamp, Vector3f origin, Color color, float[] verts, int [][] indices,
					int _VerticesPerExplosion, int _ExplosionParts, int _PartIndices) {
			this.timestamp = timestamp;
			this.origin.set(origin);
			this.color.set(color);
			this._VerticesPerExplosion = _VerticesPerExplosion;
			this._ExplosionParts = _ExplosionParts;
			this._PartIndices = _PartIndices;
			this.indices = indices;

			axes = new Vector3f[_ExplosionParts];
			translate = new Vector3f[_ExplosionParts];
			rotations = new float[_ExplosionParts];
			centers = new Vector3f[_ExplosionParts];
			for(int i = 0;i<_ExplosionParts;++i) {
				axes[i] = new Vector3f();
				translate[i] = new Vector3f();
				centers[i] = new Vector3f();
				// nextFloat returns values in [0,1), so every axis points into the positive octant
				// before normalizing.
				axes[i].set(rng.nextFloat(), rng.nextFloat(), rng.nextFloat());
				axes[i].normalize();
				// Spin speed from 400 up to, but not including, 800.
				rotations[i] = 400+400*rng.nextFloat();
			}

			vertices = new float[3*_VerticesPerExplosion];
			for(int i = 0;i<3*_VerticesPerExplosion;++i) {
				vertices[i] = verts[i];
			}
		}

		/**
		 * Returns true once the explosion has outlived EXPLOSION_DURATION so its owner can drop
		 * it; otherwise moves each part outward from origin. Example: 0.375 s after creation
		 * animationCoeff is 0.375/0.75 = 0.5, so each part sits 10*0.5 = 5 units from its center
		 * along the unit direction from origin to that center.
		 */
		public boolean update(float timestamp) {
			// if timestamp larget then alive time of explosion return true after remove managed by container hold this object
			if(timestamp-this.timestamp>EXPLOSION_DURATION) return true;

			// Progress from 0 at creation to 1 at EXPLOSION_DURATION; the early return above keeps
			// it at most 1.
			this.animationCoeff = (timestamp-this.timestamp)/EXPLOSION_DURATION;
			for(int i = 0;i<_ExplosionParts;++i) {
				translate[i].x = centers[i].x - origin.x;
				translate[i].y = centers[i].y - origin.y;
				translate[i].z = centers[i].z - origin.z;
				// Only the direction from origin to the center is kept here; the distance comes
				// from animationCoeff below.
				translate[i].normalize();

				translate[i].x = translate[i].x*10f*animationCoeff + centers[i].x;
				translate[i].y = translate[i].y*10f*animationCoeff + centers[i].y;
				translate[i].z = translate[i].z*10f*animationCoeff + centers[i].z;
			}

			return false;
		}

		public void render() {
			Debug.trace("Render explosion");
		}
	}

	/**
	 * Obstacles set storage
	 */
	private abstract class ObstaclesSetStorage extends ObstaclesSet {
		/**
		 * indicesCount is the number of triangle strips, and every subclass fills it with strips
		 * of 3 indices, hence 3*indicesCount index slots. Slot arrays for all MAX_OBSTACLES
		 * obstacles are allocated here once. The M3G arrays hold one obstacle at a time: positions
		 * as 3 shorts, UVs as 2 bytes and colors as 4 bytes per vertex.
		 */
		public ObstaclesSetStorage(int verticesPerObstacle, int indicesCount, int verticesPerExplosionPart) {

			verticesCount = verticesPerObstacle;
			vertices = new float[MAX_OBSTACLES][3 * verticesPerObstacle];
			colors = new byte[MAX_OBSTACLES][4 * verticesPerObstacle];
			texCoords = new float[MAX_OBSTACLES][2 * verticesPerObstacle];

			indices = new int[3 * indicesCount];
			indicesLen = new int[indicesCount];

			posConvertBuffer = new short[verticesPerObstacle * 3];
			uvConvertBuffer = new byte[verticesPerObstacle * 2];
			colorConvertBuffer = new byte[verticesPerObstacle * 4];

			vertexBuffer = new VertexBuffer();
			verticesArray = new VertexArray(verticesPerObstacle, 3, 2);
			uvArray = new VertexArray(verticesPerObstacle, 2, 1);
			colorArray = new VertexArray(verticesPerObstacle, 4, 1);
		}

		/**
		 * Builds the M3G strip array from indices and indicesLen, which the subclass constructor
		 * fills; subclasses call it after each add, and render needs it to have run at least once.
		 */
		public void createIndexBuffer() {
			indexBuffer = new TriangleStripArray(indices, indicesLen);
		}

		/**
		 * Drops slot ndx by shifting every later vertex and color row down one place, across the
		 * whole slot range, and decrementing the count. Example: slots A,B,C,D with count 3,
		 * removeAt(1) leaves A,C,D,... with B's arrays moved to the last slot, count 2.
		 */
		public void removeAt(int ndx) {
			--obstaclesCount;
			// Removing the final slot needs no shift.
			if(ndx == vertices.length-1) return;

			byte []removedColors = colors[ndx];
			float []removedVertices = vertices[ndx];

			for(int i = ndx;i<vertices.length-1;++i) {
				vertices[i] = vertices[i+1];
				colors[i] = colors[i+1];
			}
			// The removed row arrays are recycled into the last slot so nothing is allocated;
			// texCoords rows are not moved because every slot holds the same UVs.
			vertices[vertices.length-1] = removedVertices;
			colors[colors.length-1] = removedColors;
		}

		/**
		 * Removes the count oldest obstacles, slots 0..count-1, by repeated removeAt(0); a zero or
		 * negative count does nothing. Each call shifts the full slot range, so removing k
		 * obstacles moves about k*MAX_OBSTACLES rows.
		 */
		public void removeFromBeginning(int count) {
			if(count>0) {
				for(int i = 0;i<count;++i) {
					removeAt(0);
				}
			}
		}

		/**
		 * Forgets all obstacles without touching slot data; later adds overwrite the slots from
		 * index 0.
		 */
		public void clear() {
			obstaclesCount = 0;
		}

		/**
		 * Same as clear, and also drops any pending explosions.
		 */
		public void reset() {
			obstaclesCount = 0;
			explosions.removeAllElements();
		}

		public void update(float timestamp) {
			Debug.error("remove explosions");
		}

		/**
		 * Draws each live obstacle with its own g3d.render call, reloading the one shared
		 * VertexBuffer and its arrays each time, so g3d must already be bound to a render target.
		 * indexBuffer supplies the same topology for every obstacle.
		 */
		public void render(Graphics3D g3d, Appearance appearance, Transform transform, Color lightColor) {
			if(obstaclesCount > 0) {
				for(int i = 0;i<obstaclesCount;++i) {
					// convert positions and uv to 1/64 fixed point
					int idxPos = 0;
					int idxUV = 0;
					for(int k = 0;k<verticesCount;++k) {
						// Scaled by 64, truncated to short, then set with scale 1/64: x = 1.5
						// becomes 96 and renders as 96/64 = 1.5, while 0.01 becomes 0. Coordinates
						// must stay within about ±511 so that value*64 fits in a short.
						posConvertBuffer[idxPos] = (short) (vertices[i][idxPos++]*64.f);
						posConvertBuffer[idxPos] = (short) (vertices[i][idxPos++]*64.f);
						posConvertBuffer[idxPos] = (short) (vertices[i][idxPos++]*64.f);

						// UVs lie in 0..1, so the largest value, 64, fits in a signed byte.
						uvConvertBuffer[idxUV] = ( byte) ( texCoords[i][idxUV++]*64.f);
						uvConvertBuffer[idxUV] = ( byte) ( texCoords[i][idxUV++]*64.f);
					}
					verticesArray.set(0, verticesCount, posConvertBuffer);
					uvArray.set(0, verticesCount, uvConvertBuffer);
					colorArray.set(0, verticesCount, colors[i]);

					// Scale 1/64 undoes the fixed-point conversion; a null bias leaves positions
					// and UVs unshifted.
					vertexBuffer.setPositions( verticesArray, 1.f/64.f, null);
					vertexBuffer.setTexCoords(0, uvArray, 1.f/64.f, null);
					vertexBuffer.setColors(colorArray);
					g3d.render( vertexBuffer, indexBuffer, appearance, transform);
				}
				Debug.trace("render explozions");
			}
		}

		/**
		 * Returns the live slot array itself, not a copy, so writes through it change what is
		 * drawn.
		 */
		public float[] obstacleVertices(int ndx) {
			return vertices[ndx]; 
		}

		/**
		 * Writes one RGBA color to every vertex of slot ndx. Components are scaled by 255, so 1.0
		 * gives 255, stored as the bit pattern 0xFF after the byte cast. The r, g, b, a order
		 * matches the 4-component colorArray.
		 */
		public void fillColor(int ndx, Color lightColor) {
			byte a = (byte) (255*lightColor.a);
			byte r = (byte) (255*lightColor.r);
			byte g = (byte) (255*lightColor.g);
			byte b = (byte) (255*lightColor.b);
			byte[] col = colors[ndx];
			for(int i = 0;i<col.length;) {
				col[i++] = r;
				col[i++] = g;
				col[i++] = b;
				col[i++] = a;
			}
		}

		/**
		 * Row i holds obstacle i's x,y,z triples; rows 0..obstaclesCount-1 are live, in insertion
		 * order.
		 */
		protected float[][] vertices;
		protected byte[][] colors;
		protected float[][] texCoords;
		/**
		 * Flattened strip indices, three per strip, with indicesLen giving each strip's length.
		 */
		protected int[] indices;
		protected int[] indicesLen;
		/**
		 * Number of live slots, which is also the slot the next add fills.
		 */
		protected int obstaclesCount;
		protected int verticesCount;

		protected Vector explosions = new Vector();

		// auxiliary arrays
		private short[] posConvertBuffer;
		private byte[] uvConvertBuffer;
		private byte[] colorConvertBuffer;

		// rendering objects
		protected VertexBuffer vertexBuffer;
		protected VertexArray verticesArray;
		protected VertexArray uvArray;
		protected VertexArray colorArray;
		protected IndexBuffer indexBuffer;
	}

	/*
	*	CubesSet
	 */	
	private class CubesSet extends ObstaclesSetStorage {
		/**
		 * Each face f owns vertices 4f..4f+3 and is drawn as two one-triangle strips, (v, v+1,
		 * v+2) and (v+1, v+2, v+3), splitting the quad along its v+1/v+2 diagonal. Face 2, for
		 * example, uses vertices 8 to 11. The 12 strips match the 12 passed to super.
		 */
		public CubesSet() {
			super(ObstacleMeshManager.VERTICES_PER_CUBE, 12, 2);

			int ni = 0, nl = 0;
			for (int f = 0; f < 6; ++f) {
				int v = f << 2;

				indicesLen[nl++] = 3;
				indices[ni++] = v+0;
				indices[ni++] = v+1;
				indices[ni++] = v+2;

				indicesLen[nl++] = 3;
				indices[ni++] = v+1;
				indices[ni++] = v+2;
				indices[ni++] = v+3;
			}

			for (int k = 0; k < ObstacleMeshManager.MAX_OBSTACLES; ++k) {
				// create default texture coordinates
				ni = 0;
				// Each face gets (0,0),(1,0),(0,1),(1,1), matching cubeMesh's per-face order of
				// two base corners followed by the two corners above them.
				for (int i = 0;i<6;++i) {
					texCoords[k][ni++] = 0.0f; texCoords[k][ni++] = 0.0f; 
					texCoords[k][ni++] = 1.0f; texCoords[k][ni++] = 0.0f; 
					texCoords[k][ni++] = 0.0f; texCoords[k][ni++] = 1.0f; 
					texCoords[k][ni++] = 1.0f; texCoords[k][ni++] = 1.0f; 
				}
			}
		}

		/**
		 * fillColor must run first because the count is only advanced inside the mesh call, so
		 * both write the same slot.
		 */
		public void add(Vector3f[] verts, Color col, float size) {
			fillColor(obstaclesCount, col);
			
			cubeMesh(vertices[obstaclesCount++], verts, size);

			createIndexBuffer();
		}	

		public void addExplosion(Random rng, float timestamp, Vector3f origin, Color col, float[] vertices) {

			
		}
	}

	/*
	*	BeamsSet
	 */	
	private class BeamsSet extends ObstaclesSetStorage {
		/**
		 * Same two-triangle-per-quad layout as cubes, for 14 quads: top, bottom and three stacked
		 * quads on each of four sides, giving 28 strips and 56 vertices.
		 */
		public BeamsSet() {
			super(ObstacleMeshManager.VERTICES_PER_BEAM, 28, 2);

			int ni = 0, nl = 0;
			for (int f = 0; f < 14; ++f) {
				int v = f << 2;

				indicesLen[nl++] = 3;
				indices[ni++] = v+0;
				indices[ni++] = v+1;
				indices[ni++] = v+2;

				indicesLen[nl++] = 3;
				indices[ni++] = v+1;
				indices[ni++] = v+2;
				indices[ni++] = v+3;
			}

			float bottomV = ObstacleMeshManager.BEAM_PARTS_LEN;
			float centerV = 1.0f - ObstacleMeshManager.BEAM_PARTS_LEN;

			// create default texture coordinates
			for (int k = 0; k < ObstacleMeshManager.MAX_OBSTACLES; ++k) {
				int idx = 0;
				// Bottom and top quads get the full texture; each side's three quads then get v
				// ranges 0..0.33, 0.33..0.67 and 0.67..1, in the bottom-to-top order beamMesh
				// writes them.
				for(int side = 0;side<2;++side) {
					texCoords[k][idx++] = 0.0f; texCoords[k][idx++] = 0.0f; 
					texCoords[k][idx++] = 1.0f; texCoords[k][idx++] = 0.0f; 
					texCoords[k][idx++] = 0.0f; texCoords[k][idx++] = 1.0f; 
					texCoords[k][idx++] = 1.0f; texCoords[k][idx++] = 1.0f; 

				}
				for(int side = 0;side<4;++side) {
					texCoords[k][idx++] = 0.0f; texCoords[k][idx++] = 0.0f; 
					texCoords[k][idx++] = 1.0f; texCoords[k][idx++] = 0.0f; 
					texCoords[k][idx++] = 0.0f; texCoords[k][idx++] = bottomV; 
					texCoords[k][idx++] = 1.0f; texCoords[k][idx++] = bottomV; 

					texCoords[k][idx++] = 0.0f; texCoords[k][idx++] = bottomV; 
					texCoords[k][idx++] = 1.0f; texCoords[k][idx++] = bottomV; 
					texCoords[k][idx++] = 0.0f; texCoords[k][idx++] = centerV; 
					texCoords[k][idx++] = 1.0f; texCoords[k][idx++] = centerV; 

					texCoords[k][idx++] = 0.0f; texCoords[k][idx++] = centerV; 
					texCoords[k][idx++] = 1.0f; texCoords[k][idx++] = centerV; 
					texCoords[k][idx++] = 0.0f; texCoords[k][idx++] = 1.0f; 
					texCoords[k][idx++] = 1.0f; texCoords[k][idx++] = 1.0f; 
				}
			}
		}

		public void add(Vector3f[] verts, Color col, float size) {
			fillColor(obstaclesCount, col);
			
			beamMesh(vertices[obstaclesCount++], verts, size);

			createIndexBuffer();
		}	

		public void addExplosion(Random rng, float timestamp, Vector3f origin, Color col, float[] vertices) {
			
		}
	}


	/*
	*	SpikesSet
	 */	
	private class SpikesSet extends ObstaclesSetStorage {
		/**
		 * Four triangles fan from the apex, vertex 0, around the base: (0,1,2), (0,2,3), (0,3,4)
		 * and, wrapping round, (0,4,1). This is why 2+f equal to 5 is replaced by 1.
		 */
		public SpikesSet() {
			super(ObstacleMeshManager.VERTICES_PER_SPIKE, 4, 1);

			int ni = 0, nl = 0;

			for (int f = 0; f < 4; ++f) {
				int ofs = (2+f != 5) ? (2+f) : 1;
				indicesLen[nl++] = 3;
				indices[ni++] = 0; indices[ni++] = 1+f; indices[ni++] = ofs;
			}

			// texture coordinates are same for all, so I compute them once by obstacle index.
			for(int i = 0;i<ObstacleMeshManager.MAX_OBSTACLES;++i) {
				ni = 0;
				// create default texture coordinates - top of pyramide
				texCoords[i][ni++] = 0.5f; texCoords[i][ni++] = 0.0f;
				for(int j = 0;j<4;++j) {
					// The apex is at (0.5,0) and the base corners alternate between (0,1) and
					// (1,1).
					texCoords[i][ni++] = (j % 2) != 0 ? 1.f : 0.f; texCoords[i][ni++] = 1.0f; 
				}
			}
		}

		/**
		 * As in the other sets, color and mesh go into the current slot before the count moves on.
		 */
		public void add(Vector3f[] verts, Color col, float size) {
			fillColor(obstaclesCount, col);
			
			spikeMesh(obstacleVertices(obstaclesCount++), verts, size);

			createIndexBuffer();
		}	

		public void addExplosion(Random rng, float timestamp, Vector3f origin, Color col, float[] vertices) { }
	}


	private Random rng;
	private BeamsSet beams;
	private CubesSet cubes;
	private SpikesSet spikes;

	/**
	 * Builds all three sets, which allocates every slot array up front.
	 */
	public ObstacleMeshManager(Random rng) {
		this.rng = rng;

		beams = new BeamsSet();
		cubes = new CubesSet();
		spikes = new SpikesSet();
	}

	/**
	 * An unknown type makes getObstaclesSet return null, and this call then throws
	 * NullPointerException.
	 */
	public void add(int type, Vector3f[] verts, Color col, float size) {
		add(getObstaclesSet(type), verts, col, size);
	}
	/**
	 * Drops the broken obstacle's mesh, the ndx-th of its type, so the set stays in step with the
	 * game's obstacle list.
	 */
	public void explode(int type, float timestamp, Vector3f origin, Color col, int ndx) {
		// Later obstacles of the type move down one index, so the caller must shift any indices it
		// holds above ndx.
		getObstaclesSet(type).removeAt(ndx);
	}

	public void addExplosion(int type, float timestamp, Vector3f origin, Color col, float[] vertices) {
		Debug.error("Add explozion");
	}

	/**
	 * Empties the three sets but, unlike reset, leaves their explosion lists.
	 */
	public void clear() {
		cubes.clear();
		beams.clear();
		spikes.clear();
	}

	/**
	 * Drops the count oldest obstacles of the type, those added first.
	 */
	public void remove(int type, int count) {
		getObstaclesSet(type).removeFromBeginning(count);
	}

	public void update(float timestamp) {
		this.cubes.update(timestamp);
		this.spikes.update(timestamp);
		this.beams.update(timestamp);
	}

	/**
	 * Draws only the one type, so each type can be drawn with its own appearance and transform.
	 */
	public void render(Graphics3D g3d, int type, Appearance appearance, Transform transform, Color lightColor) {
		getObstaclesSet(type).render(g3d, appearance, transform, lightColor);
	}

	/**
	 * The returned vector is shared static state, overwritten by the next mesh build.
	 */
	public static Vector3f createCubeMesh ( float [] dst, Vector3f[] verts, float size) {
		return cubeMesh( dst, verts,  size);
	}

	/**
	 * Scratch edge vectors shared by all three mesh builders, so each build replaces the previous
	 * one's values.
	 */
	private static Vector3f u = new Vector3f();
	private static Vector3f v = new Vector3f();
	/**
	 * Extrudes the base quad verts[0..3] by size along its unit normal into 24 vertices (72
	 * floats) in dst, four per face, and returns that normal, t1. verts[0] and verts[1] form one
	 * edge, and verts[2] and verts[3] form the opposite edge, with verts[2] across from verts[0].
	 * Example: a=(0,0,0), b=(1,0,0), c=(0,0,1), d=(1,0,1) with size 2 gives a normal along the y
	 * axis and top corners 2 units off the base.
	 */
	static Vector3f cubeMesh(float[] dst, Vector3f[] verts, float size) {
		float x1 = verts[0].x, y1 = verts[0].y, z1 = verts[0].z;
		float x2 = verts[1].x, y2 = verts[1].y, z2 = verts[1].z;

		float x3 = verts[2].x, y3 = verts[2].y, z3 = verts[2].z;
		float x4 = verts[3].x, y4 = verts[3].y, z4 = verts[3].z;

		u.x = x3 - x1;
		u.y = y3 - y1;
		u.z = z3 - z1;

		v.x = x2 - x1;
		v.y = y2 - y1;
		v.z = z2 - z1;

		// The normal comes from the cross product of the two edges leaving verts[0]; which side of
		// the base it points to depends on the corner winding.
		Vector3f.cross( t1, u, v);
		t1.normalize();

		t.x = t1.x*size;
		t.y = t1.y*size;
		t.z = t1.z*size;

		// base corners
		float bfx1 = x1, bfy1 = y1, bfz1 = z1; // a
		float bfx2 = x2, bfy2 = y2, bfz2 = z2; // b
		float bbx1 = x3, bby1 = y3, bbz1 = z3; // c
		float bbx2 = x4, bby2 = y4, bbz2 = z4; // d

		// top
		float bfx1_tx = bfx1+t.x, bfy1_ty = bfy1+t.y, bfz1_tz = bfz1+t.z; // e
		float bfx2_tx = bfx2+t.x, bfy2_ty = bfy2+t.y, bfz2_tz = bfz2+t.z; // f
		float bbx1_tx = bbx1+t.x, bby1_ty = bby1+t.y, bbz1_tz = bbz1+t.z; // g
		float bbx2_tx = bbx2+t.x, bby2_ty = bby2+t.y, bbz2_tz = bbz2+t.z; // h

		int idx = 0;
		// bottom face
		dst[idx++] = bfx1; dst[idx++] = bfy1; dst[idx++] = bfz1;
		dst[idx++] = bfx2; dst[idx++] = bfy2; dst[idx++] = bfz2;
		dst[idx++] = bbx1; dst[idx++] = bby1; dst[idx++] = bbz1;
		dst[idx++] = bbx2; dst[idx++] = bby2; dst[idx++] = bbz2;

		// top face
		dst[idx++] = bfx1_tx; dst[idx++] = bfy1_ty; dst[idx++] = bfz1_tz;
		dst[idx++] = bfx2_tx; dst[idx++] = bfy2_ty; dst[idx++] = bfz2_tz;

		dst[idx++] = bbx1_tx; dst[idx++] = bby1_ty; dst[idx++] = bbz1_tz;
		dst[idx++] = bbx2_tx; dst[idx++] = bby2_ty; dst[idx++] = bbz2_tz;

		// front face (a, b, e, f)
		dst[idx++] = bfx1; dst[idx++] = bfy1; dst[idx++] = bfz1;
		dst[idx++] = bfx2; dst[idx++] = bfy2; dst[idx++] = bfz2;
		dst[idx++] = bfx1_tx; dst[idx++] = bfy1_ty; dst[idx++] = bfz1_tz;
		dst[idx++] = bfx2_tx; dst[idx++] = bfy2_ty; dst[idx++] = bfz2_tz;

		// back face (c, d, g, h)
		dst[idx++] = bbx1; dst[idx++] = bby1; dst[idx++] = bbz1;
		dst[idx++] = bbx2; dst[idx++] = bby2; dst[idx++] = bbz2;
		dst[idx++] = bbx1_tx; dst[idx++] = bby1_ty; dst[idx++] = bbz1_tz;
		dst[idx++] = bbx2_tx; dst[idx++] = bby2_ty; dst[idx++] = bbz2_tz;

		// left face (a, c, e, g)
		dst[idx++] = bfx1; dst[idx++] = bfy1; dst[idx++] = bfz1;
		dst[idx++] = bbx1; dst[idx++] = bby1; dst[idx++] = bbz1;
		dst[idx++] = bfx1_tx; dst[idx++] = bfy1_ty; dst[idx++] = bfz1_tz;
		dst[idx++] = bbx1_tx; dst[idx++] = bby1_ty; dst[idx++] = bbz1_tz;

		// rigth face (b ,d ,f, h)
		dst[idx++] = bfx2; dst[idx++] = bfy2; dst[idx++] = bfz2;
		dst[idx++] = bbx2; dst[idx++] = bby2; dst[idx++] = bbz2;
		dst[idx++] = bfx2_tx; dst[idx++] = bfy2_ty; dst[idx++] = bfz2_tz;
		dst[idx++] = bbx2_tx; dst[idx++] = bby2_ty; dst[idx++] = bbz2_tz;

		return t1;
	}

	public void reset() {
		cubes.reset();
		spikes.reset();
		beams.reset();
	}

	/**
	 * Like cubeMesh, but each side face is three stacked quads, giving 56 vertices (168 floats).
	 * It returns t, the unit normal itself, where cubeMesh returns t1. Example: size 2 puts the
	 * side splits at 0.2 and 1.8 along the normal and the top at 2.
	 */
	static Vector3f beamMesh(float[] dst, Vector3f[] verts, float size) {
		float x1 = verts[0].x, y1 = verts[0].y, z1 = verts[0].z;
		float x2 = verts[1].x, y2 = verts[1].y, z2 = verts[1].z;

		float x3 = verts[2].x, y3 = verts[2].y, z3 = verts[2].z;
		float x4 = verts[3].x, y4 = verts[3].y, z4 = verts[3].z;

		u.x = x3 - x1;
		u.y = y3 - y1;
		u.z = z3 - z1;

		v.x = x2 - x1;
		v.y = y2 - y1;
		v.z = z2 - z1;

		Vector3f.cross( t, u, v);
		t.normalize();

		float bfx1 = x1, bfy1 = y1, bfz1 = z1;
		float bfx2 = x2, bfy2 = y2, bfz2 = z2;
		float bbx1 = x3, bby1 = y3, bbz1 = z3;
		float bbx2 = x4, bby2 = y4, bbz2 = z4;

		// side faces are split by height at 0.1 and 0.9 of size
		float o = 0.1f*size;
		float p = 0.9f*size;

		float o_tx = o*t.x, o_ty = o*t.y, o_tz = o*t.z;
		float p_tx = p*t.x, p_ty = p*t.y, p_tz = p*t.z;

		float size_tx = size*t.x, size_ty = size*t.y, size_tz = size*t.z;

		int idx = 0;
		// bottom face
		dst[idx++] = bfx1; dst[idx++] = bfy1; dst[idx++] = bfz1;
		dst[idx++] = bfx2; dst[idx++] = bfy2; dst[idx++] = bfz2;
		dst[idx++] = bbx1; dst[idx++] = bby1; dst[idx++] = bbz1;
		dst[idx++] = bbx2; dst[idx++] = bby2; dst[idx++] = bbz2;

		// top face
		dst[idx++] = bfx1+size_tx; dst[idx++] = bfy1+size_ty; dst[idx++] = bfz1+size_tz;
		dst[idx++] = bfx2+size_tx; dst[idx++] = bfy2+size_ty; dst[idx++] = bfz2+size_tz;
		dst[idx++] = bbx1+size_tx; dst[idx++] = bby1+size_ty; dst[idx++] = bbz1+size_tz;
		dst[idx++] = bbx2+size_tx; dst[idx++] = bby2+size_ty; dst[idx++] = bbz2+size_tz;

		// front face, three parts
		dst[idx++] = bfx1; dst[idx++] = bfy1; dst[idx++] = bfz1;
		dst[idx++] = bfx2; dst[idx++] = bfy2; dst[idx++] = bfz2;
		dst[idx++] = bfx1+o_tx; dst[idx++] = bfy1+o_ty; dst[idx++] = bfz1+o_tz;
		dst[idx++] = bfx2+o_tx; dst[idx++] = bfy2+o_ty; dst[idx++] = bfz2+o_tz;

		dst[idx++] = bfx1+o_tx; dst[idx++] = bfy1+o_ty; dst[idx++] = bfz1+o_tz;
		dst[idx++] = bfx2+o_tx; dst[idx++] = bfy2+o_ty; dst[idx++] = bfz2+o_tz;
		dst[idx++] = bfx1+p_tx; dst[idx++] = bfy1+p_ty; dst[idx++] = bfz1+p_tz;
		dst[idx++] = bfx2+p_tx; dst[idx++] = bfy2+p_ty; dst[idx++] = bfz2+p_tz;

		dst[idx++] = bfx1+p_tx; dst[idx++] = bfy1+p_ty; dst[idx++] = bfz1+p_tz;
		dst[idx++] = bfx2+p_tx; dst[idx++] = bfy2+p_ty; dst[idx++] = bfz2+p_tz;
		dst[idx++] = bfx1+size_tx; dst[idx++] = bfy1+size_ty; dst[idx++] = bfz1+size_tz;
		dst[idx++] = bfx2+size_tx; dst[idx++] = bfy2+size_ty; dst[idx++] = bfz2+size_tz;

		// back face, three parts
		dst[idx++] = bbx1; dst[idx++] = bby1; dst[idx++] = bbz1;
		dst[idx++] = bbx2; dst[idx++] = bby2; dst[idx++] = bbz2;
		dst[idx++] = bbx1+o_tx; dst[idx++] = bby1+o_ty; dst[idx++] = bbz1+o_tz;
		dst[idx++] = bbx2+o_tx; dst[idx++] = bby2+o_ty; dst[idx++] = bbz2+o_tz;

		dst[idx++] = bbx1+o_tx; dst[idx++] = bby1+o_ty; dst[idx++] = bbz1+o_tz;
		dst[idx++] = bbx2+o_tx; dst[idx++] = bby2+o_ty; dst[idx++] = bbz2+o_tz;
		dst[idx++] = bbx1+p_tx; dst[idx++] = bby1+p_ty; dst[idx++] = bbz1+p_tz;
		dst[idx++] = bbx2+p_tx; dst[idx++] = bby2+p_ty; dst[idx++] = bbz2+p_tz;

		dst[idx++] = bbx1+p_tx; dst[idx++] = bby1+p_ty; dst[idx++] = bbz1+p_tz;
		dst[idx++] = bbx2+p_tx; dst[idx++] = bby2+p_ty; dst[idx++] = bbz2+p_tz;
		dst[idx++] = bbx1+size_tx; dst[idx++] = bby1+size_ty; dst[idx++] = bbz1+size_tz;
		dst[idx++] = bbx2+size_tx; dst[idx++] = bby2+size_ty; dst[idx++] = bbz2+size_tz;

		// left face, three parts
		dst[idx++] = bfx1; dst[idx++] = bfy1; dst[idx++] = bfz1;
		dst[idx++] = bbx1; dst[idx++] = bby1; dst[idx++] = bbz1;
		dst[idx++] = bfx1+o_tx; dst[idx++] = bfy1+o_ty; dst[idx++] = bfz1+o_tz;
		dst[idx++] = bbx1+o_tx; dst[idx++] = bby1+o_ty; dst[idx++] = bbz1+o_tz;

		dst[idx++] = bfx1+o_tx; dst[idx++] = bfy1+o_ty; dst[idx++] = bfz1+o_tz;
		dst[idx++] = bbx1+o_tx; dst[idx++] = bby1+o_ty; dst[idx++] = bbz1+o_tz;
		dst[idx++] = bfx1+p_tx; dst[idx++] = bfy1+p_ty; dst[idx++] = bfz1+p_tz;
		dst[idx++] = bbx1+p_tx; dst[idx++] = bby1+p_ty; dst[idx++] = bbz1+p_tz;

		dst[idx++] = bfx1+p_tx; dst[idx++] = bfy1+p_ty; dst[idx++] = bfz1+p_tz;
		dst[idx++] = bbx1+p_tx; dst[idx++] = bby1+p_ty; dst[idx++] = bbz1+p_tz;
		dst[idx++] = bfx1+size_tx; dst[idx++] = bfy1+size_ty; dst[idx++] = bfz1+size_tz;
		dst[idx++] = bbx1+size_tx; dst[idx++] = bby1+size_ty; dst[idx++] = bbz1+size_tz;

		// right face, three parts
		dst[idx++] = bfx2; dst[idx++] = bfy2; dst[idx++] = bfz2;
		dst[idx++] = bbx2; dst[idx++] = bby2; dst[idx++] = bbz2;
		dst[idx++] = bfx2+o_tx; dst[idx++] = bfy2+o_ty; dst[idx++] = bfz2+o_tz;
		dst[idx++] = bbx2+o_tx; dst[idx++] = bby2+o_ty; dst[idx++] = bbz2+o_tz;

		dst[idx++] = bfx2+o_tx; dst[idx++] = bfy2+o_ty; dst[idx++] = bfz2+o_tz;
		dst[idx++] = bbx2+o_tx; dst[idx++] = bby2+o_ty; dst[idx++] = bbz2+o_tz;
		dst[idx++] = bfx2+p_tx; dst[idx++] = bfy2+p_ty; dst[idx++] = bfz2+p_tz;
		dst[idx++] = bbx2+p_tx; dst[idx++] = bby2+p_ty; dst[idx++] = bbz2+p_tz;

		dst[idx++] = bfx2+p_tx; dst[idx++] = bfy2+p_ty; dst[idx++] = bfz2+p_tz;
		dst[idx++] = bbx2+p_tx; dst[idx++] = bby2+p_ty; dst[idx++] = bbz2+p_tz;
		dst[idx++] = bfx2+size_tx; dst[idx++] = bfy2+size_ty; dst[idx++] = bfz2+size_tz;
		dst[idx++] = bbx2+size_tx; dst[idx++] = bby2+size_ty; dst[idx++] = bbz2+size_tz;

		return t;
	}

	/**
	 * Writes the apex, then the base corners in the order verts[0], verts[1], verts[3], verts[2],
	 * which walks the perimeter under cubeMesh's corner layout so SpikesSet's fan covers every
	 * base edge. dst must hold 15 floats. The returned t is the apex offset from verts[0], not a
	 * unit normal. Example: verts[0]=(0,0,0), verts[1]=(2,0,0), verts[2]=(0,0,2) with size 1 puts
	 * the apex at (1, ±0.9, 1).
	 */
	static Vector3f spikeMesh(float[] dst, Vector3f[] verts, float size) {

		v.x = verts[1].x - verts[0].x;
		v.y = verts[1].y - verts[0].y;
		v.z = verts[1].z - verts[0].z;

		u.x = verts[2].x - verts[0].x;
		u.y = verts[2].y - verts[0].y;
		u.z = verts[2].z - verts[0].z;

		Vector3f.cross( t, u, v);
		t.normalize();
		// apex offset: along the normal, above the center of the base
		t.x = (t.x*ObstacleMeshManager.SPIKE_HEIGHT*size + (0.5f*u.x + 0.5f*v.x)); 
		t.y = (t.y*ObstacleMeshManager.SPIKE_HEIGHT*size + (0.5f*u.y + 0.5f*v.y));
		t.z = (t.z*ObstacleMeshManager.SPIKE_HEIGHT*size + (0.5f*u.z + 0.5f*v.z));

		float bfx1 = verts[0].x, bfy1 = verts[0].y, bfz1 = verts[0].z; // 0
		float bfx2 = verts[1].x, bfy2 = verts[1].y, bfz2 = verts[1].z; // 1

		float bbx1 = verts[2].x, bby1 = verts[2].y, bbz1 = verts[2].z; // 2
		float bbx2 = verts[3].x, bby2 = verts[3].y, bbz2 = verts[3].z; // 3

		int idx = 0;
		dst[idx++] = bfx1+t.x; dst[idx++] = bfy1+t.y; dst[idx++] = bfz1+t.z; // apex
		dst[idx++] = bfx1; dst[idx++] = bfy1; dst[idx++] = bfz1;
		dst[idx++] = bfx2; dst[idx++] = bfy2; dst[idx++] = bfz2;
		dst[idx++] = bbx2; dst[idx++] = bby2; dst[idx++] = bbz2;
		dst[idx++] = bbx1; dst[idx++] = bby1; dst[idx++] = bbz1;

		return t;
	}

	/**
	 * Maps a type code to its set; any other code returns null.
	 */
	private ObstaclesSet getObstaclesSet(int type) {
		switch(type) {
			case OBSTACLE_CUBE: return this.cubes; 
			case OBSTACLE_BEAM: return this.beams; 
			case OBSTACLE_SPIKE: return this.spikes; 
		}
		return null;
	}

	private void add(ObstaclesSet set, Vector3f[] verts, Color col, float size) {
		set.add(verts, col, size);
	}

	/**
	 * Result vectors of the mesh builders; the builders return these shared objects directly.
	 */
	private static Vector3f t1 = new Vector3f();
	private static Vector3f t = new Vector3f();
}
