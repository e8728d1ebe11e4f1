/*
 * Draws text in OpenGL ES 2.0 from a glyph atlas that the first instance renders into a 512x512
 * alpha bitmap; the texture and glyph table are static and shared by all instances. addText queues
 * strings with a position and RGBA color, reusing queue entries after clearText. compile turns
 * each queued letter into a textured quad of four vertices and six indices and copies the results
 * into direct buffers. draw renders those buffers as triangles, so compile must run after the last
 * addText and setAspect, and before draw.
 */
package fentenix.graphics.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.text.TextPaint;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

public class GLText {

	public ShaderProgram program;

	private FloatBuffer vertexBuffer; // buffer holding the vertices
	private float[] vecs;
	private int index_vecs;
	private float[] colors;
	private int index_colors;
	private float[] uvs;
	private int index_uvs;
	private short[] indices;
	private int index_indices;

	private FloatBuffer textureBuffer; // buffer holding the texture coordinates
	private FloatBuffer colorBuffer; // buffer holding the colors

	// TEXT
	private Vector<GLTextInfo> textCollection;
	/**
	 * Live entry count; entries at or beyond it stay in textCollection for reuse and are ignored.
	 */
	private int textCollectionSize = 0;

	private static GLTexture texture;
	private static final float bitmapSize = 512f;

	/**
	 * Glyph placement keyed by character, filled once by createFontTexture and shared across
	 * instances.
	 */
	public static SparseArray<GLTextLetter> lettersInfo;
	private float aspect;

	// our drawList buffer
	private ShortBuffer drawListBuffer;

	public GLText(TextPaint fontPaint, float displayAspect) {

		aspect = displayAspect;
		
		textCollection = new Vector<GLTextInfo>();

		// Placeholder sizes; prepareDrawInfo replaces these arrays on every compile.
		vecs = new float[30];
		colors = new float[40];
		uvs = new float[20];
		indices = new short[10];

		program = ShaderPrograms.sp[16];

		// Only the first instance builds the atlas, so later instances' fontPaint has no effect on
		// glyph shapes.
		if (texture == null)
			createFontTexture(fontPaint);

	}

	public void addText(String text, float x, float y, float r, float g,
			float b, float a) {

		GLTextInfo ti;

		// Reuse an existing entry when one exists; with three stored entries after clearText, the
		// next call overwrites entry 0.
		boolean createNew = textCollectionSize >= textCollection.size();

		if (createNew)
			ti = new GLTextInfo();
		else
			ti = textCollection.get(textCollectionSize);

		ti.text = text;

		ti.x = x;
		ti.y = y;

		ti.color[0] = r;
		ti.color[1] = g;
		ti.color[2] = b;
		ti.color[3] = a;

		if (createNew)
			textCollection.add(ti);

		textCollectionSize++;

	}

	public void clearText() {

		// Keeps the GLTextInfo objects so later addText calls avoid allocation; drawn output
		// changes only at the next compile.
		textCollectionSize = 0;

	}

	private void createFontTexture(TextPaint fontPaint) {

		if (texture != null)
			return;

		lettersInfo = new SparseArray<GLTextLetter>();
		texture = new GLTexture();

		texture.program = ShaderPrograms.sp[1];

		// ***********************************************************************************
		// * create a blank Bitmap to draw our next set of characters into.
		// ***********************************************************************************
		Bitmap b = Bitmap.createBitmap((int) bitmapSize, (int) bitmapSize, Bitmap.Config.ALPHA_8);
		Canvas c = new Canvas(b);

		// ***********************************************************************************
		// * get info regarding each of the letters in our set
		// ***********************************************************************************

		Rect bounds = new Rect();
		String fontChars = "abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ`~!@#$%^&*()-_=+[]{};:'\",.<>/?\\|1234567890\u00b2\u00e9\u00e8\u00e7\u00e0\u00b0\u00a3\u00f9\u00b5\u00a7";
		int charSetLength = fontChars.length();

		GLTextLetter li;

		// Holds the most negative bounds.top, the highest point any glyph rises above its
		// baseline.
		int maxUnderBase = 0;

		for (int n = 0; n < charSetLength; n++) {

			li = new GLTextLetter();
			li.chr = fontChars.charAt(n);

			fontPaint.getTextBounds(Character.toString(li.chr), 0, 1, bounds);
			li.width = bounds.width();
			li.height = bounds.height();
			li.left = bounds.left;
			li.top = bounds.top;

			// GLTextLetter.rowHeight is static and only grows, so every atlas row and every quad
			// uses the tallest glyph's height.
			if (li.height > GLTextLetter.rowHeight)
				GLTextLetter.rowHeight = li.height;

			if (li.top < maxUnderBase)
				maxUnderBase = li.top;

			lettersInfo.put(li.chr, li);

		}

		// ***********************************************************************************
		// * create a series to define the x and y position of each character on the
		// * baseline
		// ***********************************************************************************

		int xPos = 0;
		int yPos = 0;
		char ch;

		for (int n = 0; n < charSetLength; n++) {

			ch = fontChars.charAt(n);

			li = lettersInfo.get(ch);
			// Zero-width glyphs such as the space take the width of 'w' so they still advance the
			// pen and own an atlas cell.
			if (li.width == 0) {

				GLTextLetter linfo = lettersInfo.get('w');

				li.width = linfo.width;

			}

			// Row packing: at xPos 500 a 20-pixel glyph would end at 520, past 512, so it wraps to
			// x 0 on the next row and xPos becomes 20.
			if (xPos + li.width <= bitmapSize) {

				li.x = xPos;
				li.y = yPos;

				xPos += li.width;

			}

			else {

				yPos += GLTextLetter.rowHeight;

				li.x = 0;
				li.y = yPos;

				xPos = li.width;

			}

			// Subtracting left puts the glyph's left edge at li.x, and subtracting maxUnderBase
			// lowers the baseline so the tallest glyph's top lands at li.y; with top -20 the
			// baseline sits 20 pixels below the cell top.
			c.drawText(Character.toString(ch), li.x - li.left, li.y - maxUnderBase, fontPaint);
			lettersInfo.put(ch, li);

		}

		texture.loadGLTexture(b);
		// The pixels are already uploaded by loadGLTexture, so the bitmap memory is released at
		// once.
		b.recycle();

	}

	public void setAspect(float value) {

		// Only quads built by a later compile use the new value.
		aspect = value;

	}

	public void addCharRenderInformation(float[] vertices, float[] colors, float[] uvs, short[] indices) {

		// First vertex number for this letter; after two letters index_vecs is 24, so base 8 turns
		// local indices 0..3 into 8..11.
		short new_baseIndex = (short) (index_vecs / 3);

		for (int i = 0; i < vertices.length; i++) {

			// The target arrays must already have room; prepareDrawInfo sizes them to exactly the
			// letters compile emits.
			vecs[index_vecs] = vertices[i];
			index_vecs++;

		}

		for (int i = 0; i < colors.length; i++) {

			this.colors[index_colors] = colors[i];
			index_colors++;

		}

		for (int i = 0; i < uvs.length; i++) {

			this.uvs[index_uvs] = uvs[i];
			index_uvs++;

		}

		for (int i = 0; i < indices.length; i++) {

			this.indices[index_indices] = (short) (indices[i] + new_baseIndex);
			index_indices++;

		}

	}

	private void prepareDrawInfo() {

		index_vecs = 0;
		index_indices = 0;
		index_uvs = 0;
		index_colors = 0;

		int letterCount = 0;

		// This must skip exactly the entries compile() skips, or the arrays no longer match what
		// addCharRenderInformation writes.
		for (int i = 0; i < textCollectionSize; i++) {

			GLTextInfo ti = textCollection.get(i);
			if (ti == null)
				continue;

			if (ti.text == null)
				continue;

			letterCount += ti.text.length();

		}

		// ***********************************************************************************
		// * determine the size of the buffer we need
		// ***********************************************************************************

		vecs = null;
		colors = null;
		uvs = null;
		indices = null;

		// Per letter: 4 vertices times 3 coordinates, 4 RGBA colors, 4 UV pairs and 6 indices;
		// "Hi" plus "OK" give 48, 64, 32 and 24 entries.
		vecs = new float[letterCount * 3 * 4];
		colors = new float[letterCount * 4 * 4];
		uvs = new float[letterCount * 2 * 4];
		indices = new short[letterCount * 6];

	}

	public void compile() {

		GLTextInfo ti;

		// Resets the write indices and resizes the arrays; the loop below then fills them
		// completely.
		prepareDrawInfo();

		// ***********************************************************************************
		// * convert the text to render to texture into triangles
		// ***********************************************************************************
		for (int i = 0; i < textCollectionSize; i++) {

			ti = textCollection.get(i);
			if (ti != null && ti.text != null)
				convertTextToTriangles(ti);

		}

		// ***********************************************************************************
		// * warm up the vertexBuffer
		// ***********************************************************************************
		ByteBuffer bb = ByteBuffer.allocateDirect(vecs.length * 4); // (number
																	// of
																	// coordinate
																	// values *
																	// 4 bytes
																	// per
																	// float)
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(vecs);
		vertexBuffer.position(0);

		// ***********************************************************************************
		// * warm up the colorBuffer
		// ***********************************************************************************
		ByteBuffer cb = ByteBuffer.allocateDirect(colors.length * 4); // (number
																		// of
																		// coordinate
																		// values
																		// *
																		// 4
																		// bytes
																		// per
																		// float)
		cb.order(ByteOrder.nativeOrder());
		colorBuffer = cb.asFloatBuffer();
		colorBuffer.put(colors);
		colorBuffer.position(0);

		// ***********************************************************************************
		// * warm up the textureBuffer for our font-texture
		// ***********************************************************************************
		ByteBuffer tb = ByteBuffer.allocateDirect(uvs.length * 4); // (number
																	// of
																	// coordinate
																	// values *
																	// 4 bytes
																	// per
																	// float)
		tb.order(ByteOrder.nativeOrder());
		textureBuffer = tb.asFloatBuffer();
		textureBuffer.put(uvs);
		textureBuffer.position(0);

		// ***********************************************************************************
		// * warm up the drawListBuffer
		// ***********************************************************************************
		ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2); // (number
																		// of
																		// coordinate
																		// values
																		// *
																		// 2
																		// bytes
																		// per
																		// short)
		dlb.order(ByteOrder.nativeOrder());
		drawListBuffer = dlb.asShortBuffer();
		drawListBuffer.put(indices);
		drawListBuffer.position(0);

	}

	private void convertTextToTriangles(GLTextInfo ti) {

		float xPos = ti.x;
		float yPos = ti.y;

		String text = ti.text;
		int len = text.length();

		for (int i = 0; i < len; i++) {

			// ***********************************************************************************
			// * get the specific information for the current letter
			// ***********************************************************************************

			// A character outside the glyph set is drawn as a space.
			GLTextLetter li = lettersInfo.get(text.charAt(i), lettersInfo.get(' '));

			float nuv_x = li.x / bitmapSize;
			float nuv_y = li.y / bitmapSize;
			float nuv_xw = (li.x + li.width) / bitmapSize;
			float nuv_yh = (li.y + GLTextLetter.rowHeight) / bitmapSize;

			// The top vertices get the larger v, nuv_yh, and the bottom vertices nuv_y, matching
			// the vertex order below.
			float[] texCoor = new float[] {
					// X, Y
					nuv_x, nuv_yh, nuv_x, nuv_y, nuv_xw, nuv_yh, nuv_xw, nuv_y
			};

			// Width and height are both scaled by aspect, so the quad keeps the atlas cell's
			// proportions.
			float w = li.width * aspect;
			float xl = xPos;
			float xr = xl + w;
			float yt = yPos + GLTextLetter.rowHeight * aspect;
			float yb = yPos;
			float z = 0.99f;
			
			// Vertices are top-left, bottom-left, top-right and bottom-right; 0,1,2 and 1,3,2
			// split the quad into two triangles.
			short charIndices[] = new short[] {
					0, 1, 2, 1, 3, 2
			};

			float charColors[] = new float[] {
			
					// r, g, b, a
					ti.color[0], ti.color[1], ti.color[2], ti.color[3],
					ti.color[0], ti.color[1], ti.color[2], ti.color[3],
					ti.color[0], ti.color[1], ti.color[2], ti.color[3],
					ti.color[0], ti.color[1], ti.color[2], ti.color[3]
			
			};			

			float charVertices[] = {

					// X, Y, Z
					xl, yt, z, xl, yb, z, xr, yt, z, xr, yb, z

			};

			addCharRenderInformation(charVertices, charColors, texCoor, charIndices);

			// Advances by the scaled width plus a fixed 3-unit gap between letters.
			xPos += w + 3;

		}

	}

	public void draw() {
		
		ShaderProgram last = ShaderPrograms.lastShaderProgram;
		if (last != program) {
			GLES20.glUseProgram(program.id);
			ShaderPrograms.lastShaderProgram = program;
		}

		// ***********************************************************************************
		// * bind the texture to be used
		// ***********************************************************************************
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureID());

		// ***********************************************************************************
		// * set the vertex data
		// ***********************************************************************************
		GLES20.glEnableVertexAttribArray(program.positionHandle);
		GLES20.glVertexAttribPointer(program.positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

		// ***********************************************************************************
		// * set the texture coordinate data
		// ***********************************************************************************
		GLES20.glVertexAttribPointer(program.texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);

		// ***********************************************************************************
		// * vertex buffer
		// ***********************************************************************************
		GLES20.glEnableVertexAttribArray(program.positionHandle);

		// ***********************************************************************************
		// * texture buffer
		// ***********************************************************************************
		GLES20.glEnableVertexAttribArray(program.texCoordLoc);

		// ***********************************************************************************
		// * color buffer
		// ***********************************************************************************
		GLES20.glEnableVertexAttribArray(program.colorHandle);
		// Unlike GLLines, color here is a per-vertex attribute, so each queued string keeps its
		// own color.
		GLES20.glVertexAttribPointer(program.colorHandle, 4, GLES20.GL_FLOAT, false, 0, colorBuffer);

		// ***********************************************************************************
		// * draw the figure
		// ***********************************************************************************
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

		// ***********************************************************************************
		// * disable the vertex arrays
		// ***********************************************************************************
		GLES20.glDisableVertexAttribArray(program.positionHandle);
		GLES20.glDisableVertexAttribArray(program.texCoordLoc);
		GLES20.glDisableVertexAttribArray(program.colorHandle);

	}

}
