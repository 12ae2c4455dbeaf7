/*
 * Packs text labels drawn with IFont fonts into 256 by 256 luminance-alpha texture pages and
 * renders them as textured quads through M3G. Callers register labels with addLabel or addDigits,
 * then call rebuildTexture. It measures every label, packs the labels into rows and pages, paints
 * each page into an LCDUI image, converts the image to a Texture2D and builds one shared vertex
 * buffer with one quad per label. drawLabel and drawInteger then render a label's own triangle
 * strip with its page's texture through one shared Appearance. Drawing relies on a completed
 * rebuild, and every draw call changes the shared default colour, scratch transform and digit
 * buffer.
 */
package com.norlania.speedx.menu;

import com.norlania.speedx.Debug;
import com.norlania.speedx.IFont;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class LabelsAtlas
{
	/**
	 * Per-label record. textId and font come from addLabel. rebuildTexture fills in the rest: u
	 * and v are the label's top-left pixel in its atlas page, width and height its measured size,
	 * and indices and textureIndex its quad and page.
	 */
	private class Label
	{
		public Label(String textId, IFont font)
		{
			this.textId = textId;
			this.font = font;
		}
		
		public String textId;
		public IFont font;
		public short u, v;
		public short width, height;
		public IndexBuffer indices;
		public int textureIndex;
	}

	public LabelsAtlas()
	{
	}
	
	public void addLabel(String labelId, String textId, IFont font)
	{
		// A repeated labelId is ignored, so the first text and font registered for an id stay in
		// use.
		if (labels.containsKey(labelId) == false)
			labels.put(labelId, new Label(textId, font));
	}
	
	/**
	 * Returns label width. 
	 * @param labelId
	 * @return width of the label or -1 if the label does not exits
	 */
	public int labelWidth(String labelId)
	{
		// Width and height are measured by rebuildTexture, so a label added since the last rebuild
		// reports 0 here rather than -1.
		Label label = (Label)labels.get(labelId);
		if (label != null) {
			return label.width;
		} else {
			Debug.error("Missing label " + labelId);
			return -1;
		}
	}
	
	/**
	 * Returns label height. 
	 * @param labelId
	 * @return height of the label or -1 if the label does not exits
	 */
	public int labelHeight(String labelId)
	{
		Label label = (Label)labels.get(labelId);
		if (label != null) {
			return label.height;
		} else {
			Debug.error("Missing label " + labelId);
			return -1;
		}
	}
	
	public void drawLabel(Graphics3D g3d, String labelId, Transform transform)
	{
		// labelId must have been registered before the last rebuildTexture: an unknown id gives a
		// null label, and a label added later has no indices yet.
		Label label = (Label)labels.get(labelId);
		
		// The vertex buffer has no per-vertex colours, so this default colour applies to every
		// quad drawn from it until the next call changes it; opaque white is used when no tint is
		// given.
		vertices.setDefaultColor(0xFFFFFFFF);
		appearance.setTexture(0, textures[label.textureIndex]);
		g3d.render(vertices, label.indices, appearance, transform);		
	}
	
	public void drawLabel(Graphics3D g3d, String labelId, Transform transform, int color)
	{
		Label label = (Label)labels.get(labelId);
		
		vertices.setDefaultColor(color);
		appearance.setTexture(0, textures[label.textureIndex]);
		g3d.render(vertices, label.indices, appearance, transform);		
	}
	
	public void drawLabel(Graphics3D g3d, String labelId, float x, float y, float scale, int color, boolean center)
	{
		Label label = (Label)labels.get(labelId);

		vertices.setDefaultColor(color);
		// The transform is built as translate, then the optional centring shift, then scale, so
		// the shift is in unscaled units and must itself be multiplied by scale. Example: width
		// 40, height 12, scale 2 and center shift by (-40, -12), so the 80 by 24 quad ends centred
		// on (x, y).
		transform.setIdentity();
		transform.postTranslate(x, y, 0);
		if (center)
			transform.postTranslate(-label.width * scale / 2, -label.height * scale / 2, 0);
		transform.postScale(scale, scale, 1);
		
		appearance.setTexture(0, textures[label.textureIndex]);
		g3d.render(vertices, label.indices, appearance, transform);	
	}

	public void drawLabel(Graphics3D g3d, String labelId, float x, float y, float scale, boolean center)
	{
		drawLabel(g3d, labelId, x, y, scale, 0xFFFFFFFF, center);
	}
	
	public void drawInteger(Graphics3D g3d, int value, Transform transform, int color)
	{
		vertices.setDefaultColor(color);
		// Only the magnitude is drawn, because itoa drops the sign.
		int len = itoa(value);		
		for (int i = 0 ; i < len ; ++i) {
			Label label = digits[itoaBuffer[i]];
					
			vertices.setDefaultColor(color);
			appearance.setTexture(0, textures[label.textureIndex]);
			g3d.render(vertices, label.indices, appearance, transform);	
			
			// The caller's transform is advanced by the digit width plus one unit of spacing, so
			// after the call it points just past the last digit. Example: 42 with digit widths 8
			// and 9 moves it 9 then 10 units.
			transform.postTranslate(label.width+1, 0, 0);
		}
	}
	
	public void drawInteger(Graphics3D g3d, int value, float x, float y, int color)
	{
		vertices.setDefaultColor(color);
		int len = itoa(value);
		// Starts from the shared scratch transform placed at (x, y), so the caller's transforms
		// are not moved.
		transform.setIdentity();
		transform.postTranslate(x, y, 0);
		for (int i = 0 ; i < len ; ++i) {
			Label label = digits[itoaBuffer[i]];
					
			vertices.setDefaultColor(color);
			appearance.setTexture(0, textures[label.textureIndex]);
			g3d.render(vertices, label.indices, appearance, transform);	
			
			transform.postTranslate(label.width+1, 0, 0);
		}						
	}
	
	public void addDigits(IFont font)
	{
		// Ids and texts are the strings "0" to "9", so digits[i] is indexed by digit value; if
		// such an id already existed, digits[i] shares that earlier label and its font.
		for (int i = 0 ; i <= 9 ; ++i)
		{
			String textAndId = Integer.toString(i);
			addLabel(textAndId, textAndId, font);
			digits[i] = (Label)labels.get(textAndId);
		}
	}
	
	public void rebuildTexture()
	{
		// Dropping the old pages and requesting a collection before allocating new ones lets the
		// runtime reclaim the old texture memory first.
		if (textures != null) {
			textures = null;
			System.gc();
		}

		int maxWidth = 0;
		// First pass measures each label with its own font; the sizes feed both the packing and
		// the quad geometry.
		Enumeration e = labels.elements();
		while (e.hasMoreElements()) {
			Label label = (Label)e.nextElement();
			label.width = (short)label.font.stringWidth(label.textId);
			label.height = (short)label.font.height();
			maxWidth = Math.max(label.width, maxWidth);
		}

		int x, y, maxHeight, textureIndex;
		x = y = maxHeight = textureIndex = 0;
		// Second pass packs labels left to right. A label that would reach x 256 starts a new row
		// below the tallest label of the current row. When that row's bottom would reach 230, the
		// label opens a new page at the top instead. Example: at x 200 a label 60 wide gives 260,
		// so it wraps to x 0.
		e = labels.elements();
		while (e.hasMoreElements()) {
			Label label = (Label)e.nextElement();

			if (x + label.width >= 256) {
				x = 0;
				if (y + maxHeight >= 230) {
					++textureIndex;
					y = 0;
				} else {
					y += maxHeight;
				}
				maxHeight = 0;
			}

			label.u = (short)x;
			label.v = (short)y;
			label.textureIndex = textureIndex;

			x += label.width;
			maxHeight = Math.max(maxHeight, label.height);
		}
		// Turns the last page index into the page count.
		textureIndex += 1;

		Image img = Image.createImage(256, 256);
		Graphics g = img.getGraphics();
		int previousTextureIndex = -1;
		byte[] atlasData = new byte[256*256*2];
		int[] pixelBuffer = new int[1];
		textures = new Texture2D[textureIndex];

		// The hashtable is not modified between passes, so this enumeration visits labels in
		// layout order. Each page's labels therefore arrive together, and a page is finished when
		// the index changes. Each new page is first filled with black, which makeTextureFromImage
		// turns transparent.
		e = labels.elements();		
		while (e.hasMoreElements()) {
			Label label = (Label)e.nextElement();
			if (label.textureIndex != previousTextureIndex) {
				if (previousTextureIndex != -1) 
					textures[previousTextureIndex] = makeTextureFromImage(img, atlasData, pixelBuffer);				
				g.setColor(0x000000);
				g.fillRect(0, 0, 256, 256);				
			}
			label.font.drawString(g, label.textId, label.u, label.v, Graphics.LEFT | Graphics.TOP);
			previousTextureIndex = label.textureIndex;
		}
		// The loop only converts a page when the next one starts, so the last page is converted
		// here.
		textures[previousTextureIndex] = makeTextureFromImage(img, atlasData, pixelBuffer);

		Debug.trace("Labels textures num " + textureIndex);
		
		// Depth test and depth write are off, so labels draw over whatever is already in the frame
		// regardless of z. Alpha blending uses the texture alpha, and culling is off so quads show
		// whichever way the camera mirrors them.
		appearance = new Appearance();
		CompositingMode compositingMode = new CompositingMode();
		compositingMode.setDepthTestEnable(false);
		compositingMode.setDepthWriteEnable(false);
		compositingMode.setBlending(CompositingMode.ALPHA);
		appearance.setCompositingMode(compositingMode);
		PolygonMode polyMode = new PolygonMode();
		polyMode.setCulling(PolygonMode.CULL_NONE);
		appearance.setPolygonMode(polyMode);
		
		// This local array shadows the vertices field, which receives the finished buffer at the
		// end. Each label owns four consecutive vertices with 16-bit components: positions x, y, z
		// and texture coordinates u, v.
		VertexArray vertices = new VertexArray(labels.size() * 4, 3, 2);
		VertexArray texCoords = new VertexArray(labels.size() * 4, 2, 2);
		int[] indicesLength = new int[1];			
		short[] vertex = new short[12];
		short[] texCoord = new short[8];
		int vertexOffset = 0;
		int scale = 256;
		
		e = labels.elements();
		while (e.hasMoreElements()) {
			Label label = (Label)e.nextElement();

			// Corners run top-left, top-right, bottom-left, bottom-right, the order a four-index
			// triangle strip needs for two triangles covering the quad. Positions are in label
			// pixels from the origin, and z is 1 for every label.
			vertex[0] = 0;
			vertex[1] = 0;
			vertex[2] = 1;
			texCoord[0] = scaleU(label.u, scale);
			texCoord[1] = scaleV(label.v, scale);	

			vertex[3] = label.width;
			vertex[4] = 0;
			vertex[5] = 1;
			texCoord[2] = scaleU(label.u + label.width, scale);
			texCoord[3] = scaleV(label.v, scale);

			vertex[6] = 0;
			vertex[7] = label.height;
			vertex[8] = 1;
			texCoord[4] = scaleU(label.u, scale);
			texCoord[5] = scaleV(label.v + label.height, scale);

			vertex[9] = label.width;
			vertex[10] = label.height;
			vertex[11] = 1;
			texCoord[6] = scaleU(label.u + label.width, scale);
			texCoord[7] = scaleV(label.v + label.height, scale);

			indicesLength[0] = 4;
			// The strip uses implicit indices starting at this label's first vertex, so a label is
			// drawn by passing its own index buffer with the shared vertex buffer.
			label.indices = new TriangleStripArray(vertexOffset, indicesLength);

			vertices.set(vertexOffset, 4, vertex);
			texCoords.set(vertexOffset, 4, texCoord);

			vertexOffset += 4;			
		}
		
		this.vertices = new VertexBuffer();
		this.vertices.setPositions(vertices, 1.0f, null);
		// Texture coordinates are stored in texels, and the 1/256 scale maps them to the 0..1
		// range; u 128 becomes 0.5.
		this.vertices.setTexCoords(0, texCoords, 1.0f / scale, null);		
	}
	
	private Texture2D makeTextureFromImage(Image img, byte[] atlasData, int[] buffer)
	{
		// Reads one pixel at a time into the one-element buffer. A non-black pixel becomes fully
		// opaque with its red channel as luminance, and pure black becomes fully transparent.
		// Example: 0xFF808080 gives luminance 0x80 and alpha 0xFF.
		for (int y = 0 ; y < 256 ; ++y) {
			for (int x = 0 ; x < 256 ; ++x) {
				img.getRGB(buffer, 0, 1, x, y, 1, 1);
				if ((buffer[0] & 0x00FFFFFF) != 0) {
					atlasData[(x+y*256)*2] = (byte)((buffer[0] >> 16) & 255);
					atlasData[(x+y*256)*2+1] = (byte)0xFF;
				} else {
					atlasData[(x+y*256)*2] = 0;
					atlasData[(x+y*256)*2+1] = 0;
				}
			}
		}				
		Image2D img2d = new Image2D(Image2D.LUMINANCE_ALPHA, 256, 256, atlasData);
		return new Texture2D(img2d);		
	}
	
	private short scaleU(int u, int scale)
	{
		// Integer scaling of a texel coordinate by scale/256; with the scale of 256 used in
		// rebuildTexture the value comes back unchanged.
		return (short)((u * scale) / 256);
	}
	
	private short scaleV(int v, int scale)
	{
		return (short)((v * scale) / 256);
	}

	/**
	 * Writes the decimal digits of |number| into itoaBuffer and returns their count. Zero gives
	 * one digit, and leading zeros are skipped, e.g. 305 gives 3,0,5 and length 3. The place loop
	 * starts at 1000000000, covering every int magnitude.
	 */
	private int itoa(int number)
	{
		if (number < 0)
			number = -number;
		int len = 0;
		boolean started = false;		
		if (number == 0)
			itoaBuffer[len++] = 0;
		else
			for (int place = 1000000000 ; place > 0 ; place /= 10) {
				int digit = number / place;
				if (started || digit > 0) { 
					itoaBuffer[len++] = digit;
					started = true;
				}
				number -= digit * place;
			}
		return len;
	}
	
	private Hashtable labels = new Hashtable();
	private Texture2D[] textures;
	private VertexBuffer vertices;
	private Appearance appearance;
	/**
	 * Filled by addDigits and indexed by digit value in drawInteger; the entries stay null until
	 * addDigits runs.
	 */
	private Label[] digits = new Label[10];
	/**
	 * Ten slots, one per decimal place visited by itoa.
	 */
	private int[] itoaBuffer = new int[10];
	/**
	 * Scratch transform reused by the position-based draw calls.
	 */
	private Transform transform = new Transform();
}
