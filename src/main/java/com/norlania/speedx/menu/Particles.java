/*
 * Builds a field of 32 small, alpha-blended, textured quads at random positions in yellowish
 * shades, and moves them along z on each update, wrapping at Z_MAX. The constructor fills
 * position, texture-coordinate and colour arrays with four corners per particle and gives each
 * particle its own four-index triangle strip. onUpdate edits the retained pos array and uploads it
 * again into positions, and onRepaint draws everything in one render call.
 */
package com.norlania.speedx.menu;

import java.util.Random;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class Particles
{
	private static final int PARTICLES_NUM = 32;
	/**
	 * Depth of the field: z starts in 0..179 and wraps back into that range in onUpdate.
	 */
	private static final int Z_MAX = 180;
	/**
	 * x and y of each particle centre lie in -5..4.
	 */
	private static final int RANGE = 10;
	private static final int SIZE = 1;
	
	private Appearance appearance;
	private VertexBuffer vertices;
	private VertexArray positions;
	private IndexBuffer indices;
	/**
	 * Kept after construction so onUpdate can shift z in place.
	 */
	private short[] pos;
	
	public Particles(Texture2D texture)
	{
		appearance = new Appearance();
		appearance.setTexture(0, texture);
		
		PolygonMode polyMode = new PolygonMode();
		polyMode.setCulling(PolygonMode.CULL_NONE);
		appearance.setPolygonMode(polyMode);

		CompositingMode compMode = new CompositingMode();
		compMode.setBlending(CompositingMode.ALPHA);
		// Depth testing without depth writes lets other geometry hide particles while the blended
		// particles never hide each other.
		compMode.setDepthTestEnable(true);
		compMode.setDepthWriteEnable(false);

		appearance.setCompositingMode(compMode);
		
		// A fixed seed gives the same layout on every run.
		Random rand = new Random(0xDEADBEEF);

		pos = new short[PARTICLES_NUM * 4 * 3];
		byte[] uv = new byte[PARTICLES_NUM * 4 * 3];
		byte[] colors = new byte[PARTICLES_NUM * 4 * 3];
		
		int posIndex = 0;
		int uvIndex = 0;
		int colorIndex = 0;
		
		for (int i = 0; i < PARTICLES_NUM; i++)
		{
			int x = rand.nextInt(RANGE) - RANGE / 2;
			int y = rand.nextInt(RANGE) - RANGE / 2;
			int z = rand.nextInt(Z_MAX);
			
			// The offsets truncate to -15..14 for r and -25..24 for g, so r is 205..234 and g is
			// 175..224 before 128 is subtracted.
			byte r = (byte)(220 + (rand.nextInt(60) - 30) / 2 - 128);
			byte g = (byte)(200 + (rand.nextInt(100) - 50) / 2 - 128);
			byte b = 0;
			
			// Corners are ordered (-,-), (+,-), (-,+), (+,+), so each four-vertex strip forms two
			// triangles covering a 2 by 2 square.
			pos[posIndex++] = (short)(x - SIZE);
			pos[posIndex++] = (short)(y - SIZE);
			pos[posIndex++] = (short)(z - 0);

			uv[uvIndex++] = 0;
			uv[uvIndex++] = 0;

			colors[colorIndex++] = r;
			colors[colorIndex++] = g;
			colors[colorIndex++] = b;
			
			pos[posIndex++] = (short)(x + SIZE);
			pos[posIndex++] = (short)(y - SIZE);
			pos[posIndex++] = (short)(z - 0);

			uv[uvIndex++] = 64;
			uv[uvIndex++] = 0;
			
			colors[colorIndex++] = r;
			colors[colorIndex++] = g;
			colors[colorIndex++] = b;
			
			pos[posIndex++] = (short)(x - SIZE);
			pos[posIndex++] = (short)(y + SIZE);
			pos[posIndex++] = (short)(z - 0);

			uv[uvIndex++] = 0;
			uv[uvIndex++] = 64;
			
			colors[colorIndex++] = r;
			colors[colorIndex++] = g;
			colors[colorIndex++] = b;
			
			pos[posIndex++] = (short)(x + SIZE);
			pos[posIndex++] = (short)(y + SIZE);
			pos[posIndex++] = (short)(z - 0);
			
			uv[uvIndex++] = 64;
			uv[uvIndex++] = 64;

			colors[colorIndex++] = r;
			colors[colorIndex++] = g;
			colors[colorIndex++] = b;
		}

		positions = new VertexArray(PARTICLES_NUM * 4, 3, 2);
		positions.set(0, PARTICLES_NUM * 4, pos);

		final VertexArray texcoords = new VertexArray(PARTICLES_NUM * 4, 2, 1);
		texcoords.set(0, PARTICLES_NUM * 4, uv);

		final VertexArray colorsArray = new VertexArray(PARTICLES_NUM * 4, 3, 1);
		colorsArray.set(0, PARTICLES_NUM * 4, colors);

		vertices = new VertexBuffer();
		vertices.setPositions(positions, 1, null);
		// Texture coordinates of 0 or 64 scaled by 1/64 become 0 or 1, so each quad maps the whole
		// texture.
		vertices.setTexCoords(0, texcoords, 1.0f / 64, null);
		vertices.setColors(colorsArray);
		
		int[] stripIndices = new int[PARTICLES_NUM * 4];
		int[] stripsLen = new int[PARTICLES_NUM];
		int stripIndex = 0;
		int lenIndex = 0;
		
		// Strip i uses vertices 4i to 4i+3, matching the order of the corners above.
		for (int i = 0; i < PARTICLES_NUM; i++)
		{
			stripIndices[stripIndex] = stripIndex;
			stripIndices[stripIndex + 1] = stripIndex + 1;
			stripIndices[stripIndex + 2] = stripIndex + 2;
			stripIndices[stripIndex + 3] = stripIndex + 3;
			stripIndex += 4;
			stripsLen[lenIndex++] = 4;
		}
		indices = new TriangleStripArray(stripIndices, stripsLen);
	}

	public void onUpdate(float dt)
	{
		final int speed = 1;
		final short[] pos = this.pos;
		
		for (int i = 0; i < PARTICLES_NUM * 4; i++)
		{
			// All four corners of a quad share z and move together; z 0 becomes -1 and then wraps
			// to 179.
			pos[i * 3 + 2] -= speed;
			if (pos[i * 3 + 2] < 0)
				pos[i * 3 + 2] += Z_MAX;
		}
		
		// A VertexArray holds its own copy of the data, so the edited pos must be set again before
		// the next render.
		positions.set(0, PARTICLES_NUM * 4, pos);
	}
	
	public void onRepaint(Graphics3D g)
	{
		// A null transform draws the particles directly in the space of the current camera.
		g.render(vertices, indices, appearance, null);
	}
}
