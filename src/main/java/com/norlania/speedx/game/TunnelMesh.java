/*
 * Builds and animates a procedurally generated tunnel as an M3G triangle mesh of 31 rings of 13
 * vertices. Each ring is sampled from a Spline and oriented by an up vector carried forward from
 * the ring before it. initialize fills every ring, then moveBy scrolls the rings backwards and
 * extends the far end, so the spline stream continues across calls. Each ring is laid out as an
 * inner tube, an outer tube or a flat strip according to the current/next part types, and morph
 * blends between the tube shape kept in tube and the flat layout. The colour helpers and spline
 * queries all read and write the shared vertices array, and updateVBO must run after any change so
 * the fixed-point M3G arrays that render draws stay current.
 */
package com.norlania.speedx.game;

import com.norlania.speedx.Debug;
import com.norlania.speedx.ExtMath;

import java.util.Random;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class TunnelMesh {
	public static final int SEGMENTS = 30;
	public static final int TUBE_SEGMENTS = 12;
	/**
	 * Chord of a unit circle for a 30° step (2π/12), about 0.518; twelve of them make the
	 * perimeter of the 12-sided ring, so the flat strip built from FLAT is as wide as the unrolled
	 * tube.
	 */
	public static final float SEGMENT_LEN = 2.0f * (float)Math.sin(Math.PI/12);
	public static final int PART_INNER_TUBE = 0;
	public static final int PART_FLAT = 1;
	public static final int PART_OUTER_TUBE = 2;

	private static final float EPSILON = 1.0e-7f;
	private static final float FIXED8_TO_FLOAT = 1.0f / 256.0f;

	/**
	 * Fills the shared static tables once; later calls only reassign the flag. FLAT runs from
	 * +6·SEGMENT_LEN at column 0 to −6·SEGMENT_LEN at column 12, centred on column 6.
	 */
	public static void initializeLookups() {				
		if( !initialized ) {
			for( int i = 0; i <= TUBE_SEGMENTS; ++i ) {
				FLAT[i] = (-i + 6.0f) * SEGMENT_LEN;
				SIN[i] = (float)Math.sin( i * 2.0f * Math.PI / TUBE_SEGMENTS );
				COS[i] = (float)Math.cos( i * 2.0f * Math.PI / TUBE_SEGMENTS );
			}
			int ndx = 0;
			// 257 rows (blend 0..256) by 6 columns: row c, column j holds the angle c/256·(π/12 +
			// j·π/6). At c=256, column 0 is 15° and column 5 is 165°, the turn that lays the j-th
			// tube edge from the centre flat; at c=0 every angle is zero.
			for( int i = 0; i <= 256; ++i ) {
				for( int j = 0; j < 6; ++j ) {
					float a = (float)( i / 256.0f * ( Math.PI/12.0f + j*Math.PI / 6.0f ) );
					MORPH_SIN[ndx] = (float)Math.sin( a );
					MORPH_COS[ndx] = (float)Math.cos( a );
					ndx++;
				}
			}
		}
		initialized = true;		
	}
			
	public TunnelMesh(Random rand) {		
		spline = new Spline( SEGMENT_LEN, rand );

		int pos = 0;
		for( int i = 0; i <= SEGMENTS; ++i ) {
			// Texture coordinates alternate 0/1 by ring and by column, so each tile spans the
			// whole texture, mirrored on its neighbours.
			for( int j = 0; j <= TUBE_SEGMENTS; ++j, ++pos ) {
				texCoords[pos] = new Vector2f();
				texCoords[pos].set( i % 2 != 0 ? 1.0f : 0.0f, j % 2 != 0 ? 1.0f : 0.0f ); 
			}
		}
			
		for( int i = 0; i < vertices.length; ++i ) {
			vertices[i] = new Vertex();
		}
		
		for( int i = 0; i < tube.length; ++i ) {
			tube[i] = new Vector3f();
		}
		
		for( int i = 0; i < p.length; ++i ) {
			p[i] = new Vector3f();
		}
		
		for( int i = 0; i < m.length; ++i ) {
			m[i] = new Vector3f();
		}
				
		for( int i = 0; i < up.length; ++i ) {
			up[i] = new Vector3f();
		}

		for( int i = 0; i < cross.length; ++i ) {
			cross[i] = new Vector3f();
		}		
					
		initializeLookups();

		// Each quad between rings i and i+1 and columns j and j+1 becomes two separate 3-index
		// strips, i.e. plain triangles: 30·12·2 = 720 strips and 2160 indices.
		int [] stripLens = new int[TUBE_SEGMENTS * 2 * SEGMENTS];
		int [] indices = new int[stripLens.length * 3];

		int lenPos = 0;
		int indexPos = 0;
		for( int i = 0; i < SEGMENTS; ++i ) {
			int base = (TUBE_SEGMENTS + 1)*i;
			for( int j = 0; j < TUBE_SEGMENTS; ++j ) {
				stripLens[lenPos++] = 3;
				
				indices[indexPos++] = base + j + (TUBE_SEGMENTS+1) + 1;
				indices[indexPos++] = base + j + 1;
				indices[indexPos++] = base + j;
				
				stripLens[lenPos++] = 3;
				
				indices[indexPos++] = base + j + (TUBE_SEGMENTS+1);
				indices[indexPos++] = base + j + (TUBE_SEGMENTS+1) + 1;
				indices[indexPos++] = base + j;				
			}
		}

		indicesBuffer = new TriangleStripArray( indices, stripLens );

		// The band mesh covers only the two edge columns, j=0 and j=11, of every segment: 2
		// columns × 30 segments × 2 triangles = 120 strips filling the 360-entry bandIndices.
		stripLens = new int[(2 * SEGMENTS) * 2];
		indices = new int[stripLens.length * 3];
		
		lenPos = 0;
		indexPos = 0;
		for( int i = 0; i < SEGMENTS; ++i ) {
			int base = (TUBE_SEGMENTS + 1)*i;
			int j = 0;
			stripLens[lenPos++] = 3;
			bandIndices[indexPos++] = base + j + (TUBE_SEGMENTS+1) + 1;
			bandIndices[indexPos++] = base + j + 1;
			bandIndices[indexPos++] = base + j;				
			
			stripLens[lenPos++] = 3;
			bandIndices[indexPos++] = base + j + (TUBE_SEGMENTS+1);
			bandIndices[indexPos++] = base + j + (TUBE_SEGMENTS+1) + 1;
			bandIndices[indexPos++] = base + j;				
		}
		
		for( int i = 0; i < SEGMENTS; ++i ) {
			int base = (TUBE_SEGMENTS + 1)*i;
			int j = TUBE_SEGMENTS - 1;
			stripLens[lenPos++] = 3;
			bandIndices[indexPos++] = base + j + (TUBE_SEGMENTS+1) + 1;
			bandIndices[indexPos++] = base + j + 1;
			bandIndices[indexPos++] = base + j;				
			
			stripLens[lenPos++] = 3;
			bandIndices[indexPos++] = base + j + (TUBE_SEGMENTS+1);
			bandIndices[indexPos++] = base + j + (TUBE_SEGMENTS+1) + 1;
			bandIndices[indexPos++] = base + j;				
		}				

		bandIndicesBuffer = new TriangleStripArray( bandIndices, stripLens );

		vertexBuffer = new VertexBuffer();
		// Positions are shorts scaled by 1/64 and texture coordinates are shorts scaled by 1/256,
		// matching the ×64 and ×256 conversions in updateVBO; colours are three bytes per vertex.
		posArray = new VertexArray( VERTICES_COUNT, 3, 2 );
		uvArray = new VertexArray( VERTICES_COUNT, 2, 2 );
		colorArray = new VertexArray( VERTICES_COUNT, 3, 1 );
		posBuffer = new short[3 * VERTICES_COUNT];
		uvBuffer = new short[2 * VERTICES_COUNT];
		colorBuffer = new byte[3 * VERTICES_COUNT];
		
		vertexBuffer.setPositions( posArray, 1.0f / 64, null );				
		vertexBuffer.setTexCoords( 0, uvArray, FIXED8_TO_FLOAT, null );
	}
	
	/**
	 * Resets both part types to inner tube and starts a fresh spline with up = +Y, so ring 0 takes
	 * that frame directly while rings 1..30 get theirs from PTF.
	 */
	public void initialize() {
		current = PART_INNER_TUBE;
		next = PART_INNER_TUBE;
		spline.begin( p[0], m[0] );
		up[0].set( 0.0f, 1.0f, 0.0f );
		for( int i = 0; i <= SEGMENTS; ++i ) {
			if( i > 0 ) {
				spline.next( p[i], m[i] );
				PTF(i);
			}
			// Side vector tangent × up, used by the flat layout to spread the columns sideways.
			Vector3f.cross( cross[i], m[i], up[i] );
			cross[i].normalize();

			generateSingleSegment( i );
		}				
		
		// UVs come from the per-slot texCoords table, not from the generated ring.
		for( int i = 0; i < VERTICES_COUNT; ++i ) {
			vertices[i].u = texCoords[i].x;
			vertices[i].v = texCoords[i].y;
		}
	}

	/**
	 * Advances the tunnel by count rings: the last SEGMENTS+1−count rings move to the front and
	 * count new rings are built from the spline. Example count=2: the shift is 26 vertices, rings
	 * 2..30 move to 0..28, and rings 29 and 30 are regenerated. When count exceeds SEGMENTS
	 * nothing is shifted and rings 1..30 are rebuilt, with ring 0 keeping its old frame, from
	 * which the new ring 1 is transported.
	 */
	public void moveBy( int count ) {
		// Offset points by <count> back
		{
			if( count <= SEGMENTS ) {
				int vertCount = count * (TUBE_SEGMENTS + 1);
				for( int i = 0; i < vertices.length - vertCount; ++i ) {
					vertices[i].set( vertices[i + vertCount] );
				}
				for( int i = 0; i < tube.length - vertCount; ++i ) {
					tube[i].set( tube[i + vertCount] );
				}
					
				for( int i = 0; i < p.length - count; ++i ) {
					p[i].set( p[i + count] );
				}
				
				for( int i = 0; i < m.length - count; ++i ) {
					m[i].set( m[i + count] );
				}

				for( int i = 0; i < up.length - count; ++i ) {
					up[i].set( up[i + count] );
				}				
				
				for( int i = 0; i < cross.length - count; ++i ) {
					cross[i].set( cross[i + count] );
				}
			}
						
			// Starting at 1 keeps PTF from reading ring −1.
			for( int i = Math.max( 1, SEGMENTS + 1 - count ); i <= SEGMENTS; ++i ) {
				spline.next( p[i], m[i] );
				PTF(i);
				
				Vector3f.cross( cross[i], m[i], up[i] );
				cross[i].normalize();

				generateSingleSegment( i );
			}
			
			// Shifted vertices carried their old UVs, and an odd count would flip the checker
			// parity, so each slot gets its fixed UV back.
			for( int i = 0; i < VERTICES_COUNT; ++i ) {
				vertices[i].u = texCoords[i].x;
				vertices[i].v = texCoords[i].y;
			}				
		}
	}
	
	private Matrix4f morphMtx = new Matrix4f();	
	
	/**
	 * Bends each ring between its tube shape and the flat strip. factor is 0..256. coeff selects
	 * the MORPH row, where 0 gives the tube and 256 the flat; it is reversed while the current
	 * part is flat, so there factor 0 means flat. Column 6 stays put apart from the up offset.
	 * Walking outward to column 0 and to column 12, each tube edge is rotated about the tangent by
	 * its table angle and the rotated edges are summed, so at coeff 256 the edges line up into a
	 * straight strip.
	 */
	public void morph( int factor ) {
		boolean dir = PART_FLAT == current ? PART_INNER_TUBE == next : PART_INNER_TUBE == current;
		int coeff = PART_FLAT == current ? 256 - factor : factor;
		// For an outer tube, column 6 is −up given a half turn about the tangent, while the flat
		// base is at center − up; destOffset −2 scaled by coeff/256 moves the ring along up to
		// close that gap, and an inner tube gets no shift.
		float destOffset = dir ? 0.0f : -2.0f;
		
		for( int i = 0; i < SEGMENTS + 1; ++i ) {
			Vector3f tangent = m[i];
			Vector3f upVector = up[i];
			float offX = upVector.x*(coeff*FIXED8_TO_FLOAT*destOffset);
			float offY = upVector.y*(coeff*FIXED8_TO_FLOAT*destOffset);
			float offZ = upVector.z*(coeff*FIXED8_TO_FLOAT*destOffset);
			
			// for every point on tube find dx,dy,dz to translate to upVector direction depending on side
			int basepos = i*(TUBE_SEGMENTS+1);
			int cpos = basepos + TUBE_SEGMENTS/2;
			Vector3f center = tube[cpos];
			vertices[cpos].pos.x = center.x + offX;
			vertices[cpos].pos.y = center.y + offY;
			vertices[cpos].pos.z = center.z + offZ;
			
			morphMtx.setIdentity();
			float prevX = center.x, prevY = center.y, prevZ = center.z;
			float ptX = center.x, ptY = center.y, ptZ = center.z;
			
			for( int j = TUBE_SEGMENTS/2 - 1, ndx = 0; j >= 0 ; --j, ++ndx ) {
				int pos = basepos + j;
				
				// reduce dx, dy, dz from prev to get moving vector
				float vX = tube[pos].x - prevX; 
				float vY = tube[pos].y - prevY; 
				float vZ = tube[pos].z - prevZ; 
				prevX = tube[pos].x; prevY = tube[pos].y; prevZ = tube[pos].z;			

								
				float sina = MORPH_SIN[coeff*6 + ndx]; 
				float cosa = MORPH_COS[coeff*6 + ndx];
				morphMtx.setupRotation( tangent, dir ? sina : -sina, cosa );
				
				// Applies the matrix rows to the edge vector; the running sum in ptX/ptY/ptZ
				// rebuilds the ring one column at a time.
				float x = vX*morphMtx.m[0][0] + vY*morphMtx.m[0][1] + vZ*morphMtx.m[0][2] + morphMtx.m[0][3];
				float y = vX*morphMtx.m[1][0] + vY*morphMtx.m[1][1] + vZ*morphMtx.m[1][2] + morphMtx.m[1][3];
				float z = vX*morphMtx.m[2][0] + vY*morphMtx.m[2][1] + vZ*morphMtx.m[2][2] + morphMtx.m[2][3];
				
				ptX += x; ptY += y; ptZ += z;
				vertices[pos].pos.x = ptX + offX;
				vertices[pos].pos.y = ptY + offY;
				vertices[pos].pos.z = ptZ + offZ;				
			}
			
			float prevX1 = center.x, prevY1 = center.y, prevZ1 = center.z;
			float ptX1 = center.x, ptY1 = center.y, ptZ1 = center.z;
			
			for( int j = TUBE_SEGMENTS/2 + 1, ndx = 0; j <= TUBE_SEGMENTS ; ++j, ++ndx ) {
				int pos = basepos + j;
				
				// reduce dx, dy, dz from prev to get moving vector
				float vX = tube[pos].x - prevX1; 
				float vY = tube[pos].y - prevY1; 
				float vZ = tube[pos].z - prevZ1; 
				prevX1 = tube[pos].x; prevY1 = tube[pos].y; prevZ1 = tube[pos].z;			

				// The right half turns the opposite way, so both halves unroll away from the
				// centre column.
				float sina = -MORPH_SIN[coeff*6 + ndx];
				float cosa = MORPH_COS[coeff*6 + ndx];
				morphMtx.setupRotation( tangent, dir ? sina : -sina, cosa );
				
				float x = vX*morphMtx.m[0][0] + vY*morphMtx.m[0][1] + vZ*morphMtx.m[0][2] + morphMtx.m[0][3];
				float y = vX*morphMtx.m[1][0] + vY*morphMtx.m[1][1] + vZ*morphMtx.m[1][2] + morphMtx.m[1][3];
				float z = vX*morphMtx.m[2][0] + vY*morphMtx.m[2][1] + vZ*morphMtx.m[2][2] + morphMtx.m[2][3];
				
				ptX1 += x; ptY1 += y; ptZ1 += z;
				vertices[pos].pos.x = ptX1 + offX;
				vertices[pos].pos.y = ptY1 + offY;
				vertices[pos].pos.z = ptZ1 + offZ;				
			}
		}
	}

	/**
	 * Shifts the part queue so the old next becomes current; rings generated afterwards use the
	 * new pair, while existing rings keep their layout until they are regenerated.
	 */
	public void setNextPartType( int type ) {
	    current = next;
	    next = type;
	}

	public int getCurrentPartType() {
	    return current;
	}
	
	public int getNextPartType() {
	    return next;
	}
	
	/**
	 * Linear blend between rings seg and seg+1 with segRem 0..1, so seg must be 0..SEGMENTS−1;
	 * either output may be null to skip it.
	 */
	public void calculateSplineDataAt( int seg, float segRem, Vector3f out, Vector3f up ) {
		if( null != out ) {
		    Vector3f.lerp( out, p[seg], p[seg + 1], segRem );
		}
		if( null != up ) {
    		Vector3f.lerp( up, this.up[seg], this.up[seg + 1], segRem );
		}
	}
	
	public void calculateVectorBetween( int vertex1, int vertex2, Vector3f out ) {
		out.x = vertices[vertex1].pos.x - vertices[vertex2].pos.x;
		out.y = vertices[vertex1].pos.y - vertices[vertex2].pos.y;
		out.z = vertices[vertex1].pos.z - vertices[vertex2].pos.z;
	}
	
	/**
	 * Scratch vectors shared by every calculatePointAndNormalAt call.
	 */
	private Vector3f u = new Vector3f();
	private Vector3f v = new Vector3f();
    
    private Vector3f up2 = new Vector3f();

	/**
	 * Samples tile (seg, pos) from its corner at column pos+1: posRem 0 is column pos+1 and 1 is
	 * column pos; segRem 0 is ring seg and 1 is ring seg+1. The normal is the cross product of the
	 * across and along edges, then blended toward the neighbouring tile's normal near a shared
	 * column. Example: posRem 0.75 blends with tile pos−1 by 0.25, while posRem 0.5 keeps the
	 * tile's own normal.
	 */
	public void calculatePointAndNormalAt( int seg, float segRem, int pos, float posRem, boolean interpolateAtEdges, Vector3f out, Vector3f up ) {
		int basepos = seg*(TUBE_SEGMENTS + 1) + pos;

		calculateVectorBetween( basepos, basepos + 1, u );
		calculateVectorBetween( basepos + 1 + (TUBE_SEGMENTS + 1), basepos + 1, v);				

		if( null != out ) {
			out.x = vertices[basepos + 1].pos.x + u.x*posRem + v.x*segRem;
			out.y = vertices[basepos + 1].pos.y + u.y*posRem + v.y*segRem;
			out.z = vertices[basepos + 1].pos.z + u.z*posRem + v.z*segRem;			
		}				
		
		if( null != up ) {
			Vector3f.cross( up, u, v );
			up.normalize();
			
			// Near column pos the neighbour is tile pos−1; tile 0 wraps to tile 11 only when
			// interpolateAtEdges is set.
			if( posRem >= 0.5f ) {
			    if( interpolateAtEdges || 0 != pos ) {
                    int basepos1 = seg*(TUBE_SEGMENTS + 1) + ((pos + TUBE_SEGMENTS - 1)%TUBE_SEGMENTS);
                    calculateVectorBetween( basepos1, basepos1 + 1, u );
                    calculateVectorBetween( basepos1 + 1 + (TUBE_SEGMENTS + 1), basepos1 + 1, v);                
                    float coeff = posRem - 0.5f;
                    Vector3f.cross( up2, u, v );
                    up2.normalize();
			        Vector3f.lerp( up, up, up2, coeff );
			        up.normalize();			       
			    }
			} else {
			    // Near column pos+1 the neighbour is tile pos+1, and tile 11 wraps to tile 0 only
			    // when interpolateAtEdges is set. The factor posRem+0.5 runs from 0.5 at the edge
			    // to 1 at the middle, where the tile's own normal is kept.
			    if( interpolateAtEdges || (TUBE_SEGMENTS-1) != pos ) {
                    int basepos1 = seg*(TUBE_SEGMENTS + 1) + ((pos + 1)%TUBE_SEGMENTS);
                    calculateVectorBetween( basepos1, basepos1 + 1, u );
                    calculateVectorBetween( basepos1 + 1 + (TUBE_SEGMENTS + 1), basepos1 + 1, v);                    
                    float coeff = posRem + 0.5f;
                    Vector3f.cross( up2, u, v );
                    up2.normalize();
                    Vector3f.lerp( up, up2, up, coeff );
                    up.normalize();                
			    }			    
			}			
		}
	}

	/**
	 * Attaches the per-vertex colour array only for this draw and detaches it afterwards, so later
	 * draws fall back to the default colour.
	 */
	public void render( Graphics3D g3d, Appearance appearance, Transform transform, boolean useColorArray ) {
		if( useColorArray ) {
			vertexBuffer.setColors( colorArray );
		}
		g3d.render( vertexBuffer, indicesBuffer, appearance, transform );
		vertexBuffer.setColors( null );		
	}

	public void renderBands( Graphics3D g3d, Appearance appearance, Transform transform, float alpha ) {
		// Alpha goes into the top byte of ARGB over white: alpha 0.5 gives 127, i.e. 0x7FFFFFFF.
		// Opaque white is restored after the draw.
		vertexBuffer.setDefaultColor( ( ((int)(alpha*255)) << 24 ) | 0xFFFFFF );
		g3d.render( vertexBuffer, bandIndicesBuffer, appearance, transform );
		vertexBuffer.setDefaultColor( 0xFFFFFFFF );		
	}
	
	/**
	 * Draws with a caller-supplied index buffer over the same vertices, tinted by color.
	 */
	public void renderSpots( Graphics3D g3d, Appearance appearance, Transform transform, IndexBuffer indexBuffer, Color color ) {
		vertexBuffer.setDefaultColor( color.toInt() );
		g3d.render( vertexBuffer, indexBuffer, appearance, transform );
		vertexBuffer.setDefaultColor( 0xFFFFFFFF );				
	}
	
	/**
	 * Returns the live position object of column pos+1, not a copy; it is the same corner
	 * calculatePointAndNormalAt uses as its origin.
	 */
	public Vector3f getVertex( int seg, int pos ) {
		return vertices[seg*(TUBE_SEGMENTS+1) + pos + 1].pos;
	}
	
	/**
	 * Corners of tile (segment, position): entries 0 and 1 are on the near ring at columns
	 * position and position+1, and entries 2 and 3 are on the next ring.
	 */
	public void getTileVertices( int segment, int position, Vector3f[] base ) {
		int baseoff = segment*(TUBE_SEGMENTS+1);
		int offFront = baseoff + position;		
		int offBack = baseoff + (TUBE_SEGMENTS+1) + position;
		
		Debug.error( "segments " + segment + " " + SEGMENTS );
				
		base[0].set( vertices[offFront].pos );
		base[1].set( vertices[offFront + 1].pos );
		base[2].set( vertices[offBack].pos );
		base[3].set( vertices[offBack + 1].pos );
	}
	
	public void clearColor( Color color ) {
		// 255·channel cast to byte wraps 128..255 to negative values; M3G reads colour bytes as
		// unsigned, so 1.0 still means 255.
		byte r = (byte)(255*color.r);
		byte g = (byte)(255*color.g);
		byte b = (byte)(255*color.b);
		for( int i = 0; i < vertices.length; ++i ) {
			vertices[i].r = r;	
			vertices[i].g = g;	
			vertices[i].b = b;	
		}		
	}

	/**
	 * Colours column position of rings segmentFrom..segmentTo inclusive; the column is the raw
	 * vertex column, without getVertex's +1.
	 */
	public void fillColorStrip( int segmentFrom, int segmentTo, int position, Color color ) {
		byte r = (byte)(255*color.r);
		byte g = (byte)(255*color.g);
		byte b = (byte)(255*color.b);
		for( int i = segmentTo; i >= segmentFrom; --i ) {					
			vertices[i*(TUBE_SEGMENTS+1) + position].r = r;	
			vertices[i*(TUBE_SEGMENTS+1) + position].g = g;	
			vertices[i*(TUBE_SEGMENTS+1) + position].b = b;	
		}
	}
	
	private int[] color1 = new int[4];
	private int[] color2 = new int[4];
	private int[] out = new int[4];	
	
	/**
	 * A coeff of 1 or more replaces the colour, a coeff of EPSILON or less leaves it unchanged,
	 * and anything between blends in 8-bit fixed point. Example: coeff 0.25 gives alpha 64, so a
	 * stored 200 and a new 100 give (200·192 + 100·64) >> 8 = 175.
	 */
	public void blendColorStrip( int segmentFrom, int segmentTo, int position, Color color, float coeff ) {
		if( coeff >= 1.0f - EPSILON ) {
			fillColorStrip( segmentFrom, segmentTo, position, color );
		} else if( coeff > EPSILON ) {			
			int alpha = (int)(256*coeff);
			int oneMinusAlpha = 256 - alpha;
			color2[0] = (int)(255*color.a);
			color2[1] = (int)(255*color.r);
			color2[2] = (int)(255*color.g);
			color2[3] = (int)(255*color.b);
			for( int i = segmentTo; i >= segmentFrom; --i ) {
				color1[0] = 255;
				// stored channels are unsigned 0..255
				color1[1] = vertices[i*(TUBE_SEGMENTS+1) + position].r & 0xFF;
				color1[2] = vertices[i*(TUBE_SEGMENTS+1) + position].g & 0xFF;
				color1[3] = vertices[i*(TUBE_SEGMENTS+1) + position].b & 0xFF;				
			
				out[0] = (( color1[0] * oneMinusAlpha + color2[0] * alpha ) >> 8);
				out[1] = (( color1[1] * oneMinusAlpha + color2[1] * alpha ) >> 8);
				out[2] = (( color1[2] * oneMinusAlpha + color2[2] * alpha ) >> 8);
				out[3] = (( color1[3] * oneMinusAlpha + color2[3] * alpha ) >> 8);
				
				vertices[i*(TUBE_SEGMENTS+1) + position].r = (byte)out[1];	
				vertices[i*(TUBE_SEGMENTS+1) + position].g = (byte)out[2];	
				vertices[i*(TUBE_SEGMENTS+1) + position].b = (byte)out[3];	
			}
		}
	}
	
	public void createVBO() {
		
	}
	
	public void freeVBO() {
		
	}
	
	/**
	 * Converts every vertex to the fixed-point layouts set up in the constructor (position ×64, UV
	 * ×256), so positions must stay within about ±512 units to fit a short.
	 */
	public void updateVBO() {
		int posIndex = 0;
		int uvIndex = 0;
		int colorIndex = 0;
		for( int i = 0; i < vertices.length; ++i ) {
			Vertex v = vertices[i];
			posBuffer[posIndex++] = (short)(v.pos.x*64);
			posBuffer[posIndex++] = (short)(v.pos.y*64);
			posBuffer[posIndex++] = (short)(v.pos.z*64);
			uvBuffer[uvIndex++] = (short)(v.u*256);
			uvBuffer[uvIndex++] = (short)(v.v*256);
			colorBuffer[colorIndex++] = v.r;
			colorBuffer[colorIndex++] = v.g;
			colorBuffer[colorIndex++] = v.b;
		}
		
		posArray.set( 0, VERTICES_COUNT, posBuffer );
		uvArray.set( 0, VERTICES_COUNT, uvBuffer );		
		colorArray.set( 0, VERTICES_COUNT, colorBuffer );		
	}
	
	private Matrix4f	ptfMtx = new Matrix4f();
	private Vector3f	ptfV = new Vector3f();
	
	/**
	 * Parallel transport: up[seg] is up[seg−1] rotated about m[seg−1] × m[seg] by the angle
	 * between the tangents, so the rings do not twist around the path. acos(d) equals that angle
	 * only for unit tangents. When the tangents are almost parallel the cross product is near
	 * zero, so the previous up is copied instead.
	 */
	private void PTF( int seg ) {
		if( seg < 1 || seg > SEGMENTS ) {		
			Debug.error( "PTF condition failed" );
		}
		
		Vector3f.cross( ptfV, m[seg-1], m[seg] );
		ptfV.normalize();
		float d = Vector3f.dot(  m[seg-1], m[seg] );
		
		if( d >= 1.0f - EPSILON ) {
			up[seg].set( up[seg-1] );
		} else {
			ptfMtx.setIdentity();			
			ptfMtx.setupRotate( (float)ExtMath.acos( d ), ptfV );
			ptfMtx.transform( up[seg], up[seg-1] );			
		}
	}

	private Matrix4f	singleSegmentMtx = new Matrix4f();
	private Vector3f	singleSegmentV = new Vector3f();
	private Vector3f	singleSegmentBase = new Vector3f();
	private Vector3f	tubePoint = new Vector3f();
	private Vector3f	flatPoint = new Vector3f();
	
	/**
	 * Fills ring seg. Column i is up (inner) or −up (outer) turned about the tangent by i·30°,
	 * plus the centre, giving a unit-radius ring whose columns 0 and 12 coincide so the seam gets
	 * its own UVs. When the current part is flat, the tube of the next type is only stored in tube
	 * for morph. The vertices then get the flat strip instead: center − up moved sideways along
	 * cross by FLAT[i].
	 */
	private void generateSingleSegment( int seg ) {
		Vector3f center = p[seg];
		Vector3f upVector = up[seg];		
		Vector3f tangent = m[seg];
		Vector3f translate = cross[seg];
						
		singleSegmentMtx.setIdentity();
		
		if( seg < 0 || seg > SEGMENTS ) {		
			Debug.error( "generateSingleSegment failed" );
		}
						
		if( PART_FLAT == current ) {
			boolean inner = PART_INNER_TUBE == next;
			if( inner ) {
				singleSegmentV.set( upVector );
			} else {
				singleSegmentV.setNegate( upVector );
			}			
			
			singleSegmentBase.x = center.x - upVector.x; 
			singleSegmentBase.y = center.y - upVector.y; 
			singleSegmentBase.z = center.z - upVector.z; 
			
			for( int i = 0, pos = seg*(TUBE_SEGMENTS+1); i <= TUBE_SEGMENTS; ++i, ++pos ) {
				singleSegmentMtx.setupRotation( tangent, inner ? SIN[i] : -SIN[i], COS[i] );
				singleSegmentMtx.transform( tubePoint, singleSegmentV );
				tubePoint.add( center );			
								
				flatPoint.set( singleSegmentBase );
				flatPoint.x += translate.x*FLAT[i]; 
				flatPoint.y += translate.y*FLAT[i]; 
				flatPoint.z += translate.z*FLAT[i];

				tube[pos].set( tubePoint );
				vertices[pos].pos.set( flatPoint );
			}
		} else {
			boolean inner = PART_INNER_TUBE == current;
			if( inner ) {
				singleSegmentV.set( upVector );
			} else {
				singleSegmentV.setNegate( upVector );
			}			
						
			for( int i = 0, pos = seg*(TUBE_SEGMENTS+1); i <= TUBE_SEGMENTS; ++i, ++pos ) {
				singleSegmentMtx.setupRotation( tangent, inner ? SIN[i] : -SIN[i], COS[i] );
				singleSegmentMtx.transform( tubePoint, singleSegmentV );
				tubePoint.add( center );

				tube[pos].set( tubePoint );
				vertices[pos].pos.set( tubePoint );
			}
		}				
	}
		
	private static final int	VERTICES_COUNT = (SEGMENTS+1)*(TUBE_SEGMENTS+1);
	private static final int	TILES_COUNT = SEGMENTS*TUBE_SEGMENTS;

	/**
	 * Ring-major layout: ring r, column c is at index r·13 + c.
	 */
	private Vertex[] vertices = new Vertex[VERTICES_COUNT];
	private VertexBuffer vertexBuffer;
	private VertexArray posArray;
	private short[] posBuffer;
	private VertexArray uvArray;
	private short[] uvBuffer;
	private VertexArray colorArray;
	private byte[] colorBuffer;
	private IndexBuffer 	indicesBuffer;
	private IndexBuffer 	bandIndicesBuffer;

	/**
	 * Unmorphed tube position of each vertex, the shape morph bends toward the flat strip.
	 */
	private Vector3f[] tube = new Vector3f[VERTICES_COUNT];
	private Vector2f[] texCoords = new Vector2f[VERTICES_COUNT];
	private int [] indices = new int[SEGMENTS*2*TUBE_SEGMENTS*3];
	private int [] bandIndices = new int[2*SEGMENTS*3*2];
	
	/**
	 * Per ring: spline point, tangent, transported up and side vector; index r matches vertex ring
	 * r.
	 */
	private Vector3f[] p = new Vector3f[SEGMENTS + 1];
	private Vector3f[] m = new Vector3f[SEGMENTS + 1];
	private Vector3f[] up = new Vector3f[SEGMENTS + 1];
	private Vector3f[] cross = new Vector3f[SEGMENTS + 1];
	private Spline spline;
	
	/**
	 * PART_* codes for the part being generated and the part that follows; together they pick flat
	 * or tube layout and the morph direction.
	 */
	private int current;
	private int next;
	    
    private static final float [] SIN = new float[TUBE_SEGMENTS + 1];
    private static final float [] COS = new float[TUBE_SEGMENTS + 1];
    private static final float [] FLAT = new float[TUBE_SEGMENTS + 1];
    /**
     * Indexed as coeff·6 + column offset, with coeff 0..256.
     */
    private static final float [] MORPH_SIN = new float[6*257];
    private static final float [] MORPH_COS = new float[6*257];
    
    private static boolean initialized = false;    
}
