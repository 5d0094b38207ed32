package galdeto.asmira.viewer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import galdeto.asmira.viewer.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import timber.log.Timber;

/**
 * Draws one textured quad holding the current frame, fitted to the surface aspect ratio and then
 * zoomed and panned. The frame setters only store buffers and set the dirty flag. The GL upload
 * happens in onDrawFrame.
 */
public class GLCanvasRenderer implements GLSurfaceView.Renderer {
	/** An opaque enum that represents the original frame type, used to set the correct rendering mode.
	 *  The code values are passed to the shaders as the render type.
	 */
	private enum FrameBufferRenderType {
		/**
		 * These codes reach both shaders as uniforms, so they must match the shader constants.
		 */
		RGBA(0),
		YUV420P(1),
		ResourceDrawable(2);
		FrameBufferRenderType(int i) { code = i; }
		public final int code;
	};

	private float zoomScale = 1f;
	private PointF centreOffset = new PointF(0f, 0f);

	private static final float kSquareCoords[] = {
			-0.5f,  0.5f, 0.0f,   // top left
			-0.5f, -0.5f, 0.0f,   // bottom left
			0.5f, -0.5f, 0.0f,   // bottom right
			0.5f,  0.5f, 0.0f }; // top right
	/**
	 * 12 floats over 4 vertices gives 3 components (x, y, z) per vertex.
	 */
	private static final int kCoordsPerVertex = kSquareCoords.length / 4;
	/**
	 * Two triangles share vertices 0 and 2 to form the square.
	 */
	private static final short[] indices = { 0, 1, 2, 0, 2, 3 };
	/**
	 * One (s, t) pair per vertex, in the same order as kSquareCoords, sent as unnormalized
	 * unsigned shorts.
	 */
	private static final short kSquareTextureCoordinateData[] = {
			0,0,    0,1,    1,1,    1,0
	};

	private static final int kCoordsPerTexCoord = 2;

	private ByteBuffer yuvFrameBufferY, yuvFrameBufferU, yuvFrameBufferV;
	private IntBuffer rgbaFrameBuffer;
	private FloatBuffer vertexBuffer;
	private ShortBuffer texCoordBuffer;
	private ShortBuffer indexBuffer;

	private int texDrawableResource;

	private FrameBufferRenderType currentRenderType;

	private int mProgram;
	private int yTexDataHandle;
	private int uTexDataHandle;
	private int vTexDataHandle;

	private int frameBufferImageWidth, frameBufferImageHeight;
	/**
	 * Size of the last allocated texture: a pixel count for RGBA, luma bytes for YUV. A mismatch
	 * forces reallocation instead of a sub-image update. The frame setters zero it when the frame
	 * type or dimensions change.
	 */
	private int frameBufferLength;
	private float canvasRenderWidth, canvasRenderHeight;
	private boolean isFrameBufferDirty = false;

	/**
	 * Used until the first frame sets real dimensions.
	 */
	private float aspectRatioWH = 16f/9f; // the frame buffer aspect ratio
	private Context mContext;

	public GLCanvasRenderer(Context context) {
		mContext = context;
	}

	private float glContextHalfWidth, glContextHalfHeight;

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Set the background frame colour
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		initCanvas();
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		Timber.w("GL surface changed -> %dx%d", width, height);
		// whenever the OpenGL surface (back buffer) changes, we need to know the dimensions to
		// correctly set our ortho projection. This allows us to do pixel-based rendering, rather than scene/relative based
		this.glContextHalfWidth = width/2;
		this.glContextHalfHeight = height/2;
		updateCanvasRenderSize();

		GLES20.glViewport(0, 0, width, height);

		// Maps one unit to one pixel, with the origin at the bottom-left of the surface.
		Matrix.orthoM(projectionMatrix, 0, 0, width, 0, height, 0, 50);
		Matrix.setLookAtM(viewMatrix, 0,
				0, 0, 0, // pos
				0, 0, -1, // our look at to -Z
				0f, 1.0f, 0.0f // up is +Y
		);
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
	}

	private final float[] mvpMatrix = new float[16];
	private final float[] projectionMatrix = new float[16];
	private final float[] viewMatrix = new float[16];

	public void onPause() {
		// this forces a new GL texture image to be bound to the active texture slot, otherwise
		// when we unpause the pixel data may be stale, oudated or just incorrect (e.g. colour component ordering)
		frameBufferLength = 0;
		isFrameBufferDirty = true;
	}

	private void initCanvas() {
		// GL reads vertex data from native memory, so the buffers are direct and in native byte
		// order. Each float takes 4 bytes and each short takes 2.
		vertexBuffer = ByteBuffer.allocateDirect(kSquareCoords.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		vertexBuffer.put(kSquareCoords);
		vertexBuffer.position(0);

		indexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
				.order(ByteOrder.nativeOrder())
				.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);

		// Create texture coordinate data buffer
		texCoordBuffer = ByteBuffer.allocateDirect(kSquareTextureCoordinateData.length * 2)
				.order(ByteOrder.nativeOrder())
				.asShortBuffer();
		texCoordBuffer.put(kSquareTextureCoordinateData);
		texCoordBuffer.position(0);

		// load the shader sources
		String vertexShaderCode = Helpers.readTextFileFromRawResource(mContext, R.raw.texture_vertex_shader);
		String fragmentShaderCode = Helpers.readTextFileFromRawResource(mContext, R.raw.texture_fragment_shader);

		int vertexShader = Helpers.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		int fragmentShader = Helpers.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

		// create empty OpenGL ES Program
		mProgram = GLES20.glCreateProgram();
		Helpers.checkGlError("glCreateProgram");

		// add the vertex shader to program
		GLES20.glAttachShader(mProgram, vertexShader);
		Helpers.checkGlError("glAttachShader vert");

		// add the fragment shader to program
		GLES20.glAttachShader(mProgram, fragmentShader);
		Helpers.checkGlError("glAttachShader frag");

		// create our OpenGL program
		GLES20.glLinkProgram(mProgram);
		Helpers.checkGlError("glLinkProgram");

		GLES20.glUseProgram(mProgram);
		Helpers.checkGlError("glUseProgram");

		// Create texture handles
		int[] textureHandles = new int[3];
		GLES20.glGenTextures(3, textureHandles, 0);
		Helpers.checkGlError("glGenTextures");

		if (textureHandles[0] == 0) {
			throw new RuntimeException("Failed to create new texture handles");
		}

		yTexDataHandle = textureHandles[0];
		uTexDataHandle = textureHandles[1];
		vTexDataHandle = textureHandles[2];

		// All three textures get linear filtering. Clamp-to-edge with no mipmaps lets
		// non-power-of-two frame sizes work in ES 2.0.
		setupFilters(yTexDataHandle, true);
		setupFilters(uTexDataHandle, true);
		setupFilters(vTexDataHandle, true);
	}

	/**
	 * Leaves textureHandle bound to GL_TEXTURE_2D.
	 */
	private void setupFilters(int textureHandle, boolean isPow2) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
		Helpers.checkGlError("glBindTexture");

		int minMagFilter = isPow2 ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;

		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minMagFilter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, minMagFilter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		Helpers.checkGlError("glTexParameters");
	}

	private synchronized void prepareTextures() {
		switch (currentRenderType) {
			case RGBA:
				updateTextureBuffer_ABGR_8888(rgbaFrameBuffer, frameBufferImageWidth, frameBufferImageHeight);
				break;
			case YUV420P:
				updateTextureBuffer_YUV420P(yuvFrameBufferY, yuvFrameBufferU, yuvFrameBufferV, frameBufferImageWidth, frameBufferImageHeight);
				break;
			case ResourceDrawable:
				updateTextureBuffer_Drawable(texDrawableResource);
				break;
		}

		// Cleared only after a successful upload. If an upload throws, the frame is retried on the
		// next draw.
		isFrameBufferDirty = false;
	}

	/**
	 * Fits the frame into the surface while keeping aspectRatioWH. For example, a 1080x1920
	 * surface with a 16:9 frame gives 1080x607.5, and a 1920x1080 surface with a 4:3 frame gives
	 * 1440x1080.
	 */
	private void updateCanvasRenderSize() {
    	float canvasWidth = glContextHalfWidth*2;
    	float canvasHeight = glContextHalfHeight*2;

    	boolean isPortrait = getAspectRatio() < 1;
		// The ratio of the halves equals the ratio of the full surface dimensions.
		boolean screenRatioIsPortrait = (glContextHalfWidth / glContextHalfHeight) < 1;

    	if (!isPortrait) { // landscape
			if (screenRatioIsPortrait) {
				canvasRenderHeight = canvasWidth / aspectRatioWH;
				canvasRenderWidth = canvasWidth;
			} else {
				if (canvasWidth / aspectRatioWH >= canvasHeight) {
					canvasRenderHeight = canvasHeight;
					canvasRenderWidth = canvasHeight * aspectRatioWH;
				} else {
					canvasRenderHeight = canvasWidth / aspectRatioWH;
					canvasRenderWidth = canvasRenderHeight * aspectRatioWH;
				}
			}
		}
		else { // portrait
			if (!screenRatioIsPortrait) {
				canvasRenderWidth = canvasHeight * aspectRatioWH;
				canvasRenderHeight = canvasHeight;
			} else {
				if (canvasHeight * aspectRatioWH < canvasWidth) {
					canvasRenderWidth = canvasHeight * aspectRatioWH;
					canvasRenderHeight = canvasRenderWidth / aspectRatioWH;
				} else {
					canvasRenderWidth = canvasWidth;
					canvasRenderHeight = canvasWidth / aspectRatioWH;
				}
			}
		}
		Timber.i("Set canvas render size %fx%f (aspect ratio %f)", canvasRenderWidth, canvasRenderHeight, aspectRatioWH);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// clear-out the last frame buffer
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		Helpers.checkGlError("glClear");

		// Upload happens here on the GL thread, never in the setters, which may run on other
		// threads.
		if (isFrameBufferDirty && currentRenderType != null)
			prepareTextures();
		if (currentRenderType == null) {
			Timber.e("Not rendering anything - you haven't set up textures / rendering type yet!");
			return;
		}

		// All these matrices are passed as PROJECTION * VIEW
		int mvpMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

		int mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
		int aTextureCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoordinate");
		int vCentrePositionHandle = GLES20.glGetUniformLocation(mProgram, "vCentre");
		int vSizeHandle = GLES20.glGetUniformLocation(mProgram, "vSize");
		int uVertexRenderTypeHandle = GLES20.glGetUniformLocation(mProgram, "uVertexRenderType");
		int uFragmentRenderTypeHandle = GLES20.glGetUniformLocation(mProgram, "uFragmentRenderType");
		int textureYHandle = GLES20.glGetUniformLocation(mProgram, "uTexture");
		int textureUHandle = GLES20.glGetUniformLocation(mProgram, "uTextureU");
		int textureVHandle = GLES20.glGetUniformLocation(mProgram, "uTextureV");

		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(aTextureCoordHandle);
		// Stride is 3 floats of 4 bytes each, so 12 bytes per vertex.
		GLES20.glVertexAttribPointer(mPositionHandle, kCoordsPerVertex, GLES20.GL_FLOAT, false, kCoordsPerVertex*4, vertexBuffer);

		// The quad centre is the surface centre, with the pan offset subtracted on x and added on
		// y.
		GLES20.glUniform2f(vCentrePositionHandle, glContextHalfWidth - centreOffset.x, glContextHalfHeight + centreOffset.y);
		GLES20.glUniform2f(vSizeHandle, canvasRenderWidth * zoomScale, canvasRenderHeight * zoomScale);
		GLES20.glUniform1i(uVertexRenderTypeHandle, currentRenderType.code);
		GLES20.glUniform1i(uFragmentRenderTypeHandle, currentRenderType.code);

		// Unit 0 holds the RGBA, drawable or Y plane. Units 1 and 2 are bound only for YUV.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTexDataHandle);
		GLES20.glUniform1i(textureYHandle, 0);

		if (currentRenderType == FrameBufferRenderType.YUV420P) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uTexDataHandle);
			GLES20.glUniform1i(textureUHandle, 1);

			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, vTexDataHandle);
			GLES20.glUniform1i(textureVHandle, 2);
		}

		// Not normalized, so the 0/1 shorts are used directly as texture coordinates.
		GLES20.glVertexAttribPointer(aTextureCoordHandle, kCoordsPerTexCoord, GLES20.GL_UNSIGNED_SHORT, false, 0, texCoordBuffer);

		// Draw the square
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

		// Disable vertex array
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(aTextureCoordHandle);
	}

	/**
	 * Each setter clears the other frame type's buffers. It recomputes the aspect ratio only when
	 * the dimensions change. The setters and the upload hold the renderer's lock, because a
	 * decoder thread sets frames while the GL thread draws.
	 */
	public synchronized void setFrameBufferRGBA(IntBuffer buffer, int width, int height) {
		if (currentRenderType != FrameBufferRenderType.RGBA || width != frameBufferImageWidth || height != frameBufferImageHeight)
			frameBufferLength = 0; // the textures must be allocated anew
		currentRenderType = FrameBufferRenderType.RGBA;
		// RGBA buffer only needs a single frame buffer
		rgbaFrameBuffer = buffer;
		yuvFrameBufferY = yuvFrameBufferU = yuvFrameBufferV = null;

		if (width != frameBufferImageWidth || height != frameBufferImageHeight) {
			// aspect changed, update OpenGL viewport
			frameBufferImageWidth = width;
			frameBufferImageHeight = height;
			setAspectRatio((float)width / (float)height);
		}
		isFrameBufferDirty = true;
	}

	public synchronized void setFrameBufferYUV420P(ByteBuffer bY, ByteBuffer bU, ByteBuffer bV, int width, int height) {
		if (currentRenderType != FrameBufferRenderType.YUV420P || width != frameBufferImageWidth || height != frameBufferImageHeight)
			frameBufferLength = 0; // the textures must be allocated anew
		currentRenderType = FrameBufferRenderType.YUV420P;
		yuvFrameBufferY = bY;
		yuvFrameBufferU = bU;
		yuvFrameBufferV = bV;
		rgbaFrameBuffer = null;

		if (width != frameBufferImageWidth || height != frameBufferImageHeight) {
			// aspect changed, update OpenGL viewport
			frameBufferImageWidth = width;
			frameBufferImageHeight = height;
			setAspectRatio((float)width / (float)height);
		}
		isFrameBufferDirty = true;
	}

	public synchronized void setFrameBufferFromDrawable(int resID, int width, int height) {
		currentRenderType = FrameBufferRenderType.ResourceDrawable;
		texDrawableResource = resID;
		rgbaFrameBuffer = null;
		yuvFrameBufferY = yuvFrameBufferU = yuvFrameBufferV = null;
		if (width != frameBufferImageWidth || height != frameBufferImageHeight) {
			// aspect changed, update OpenGL viewport
			frameBufferImageWidth = width;
			frameBufferImageHeight = height;
			setAspectRatio((float)width / (float)height);
		}
		isFrameBufferDirty = true;
	}

	/** Load RGBA pixel data into the Y texture slot. */
	private void updateTextureBuffer_ABGR_8888(IntBuffer newData, int width, int height) throws IllegalArgumentException {
		if (width == 0 || height == 0 || newData == null) {
			throw new IllegalArgumentException("Width "+width+", height "+height+", data = "+ (newData == null ? "null" : "not null"));
		}

		// one int (4 bytes) per pixel; the texture is reallocated only when the pixel count changes
		int newBufferSize = width * height;
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTexDataHandle);
		// Only the pixel count is compared; the setter has zeroed it if width or height changed.
		if (frameBufferLength != newBufferSize) {
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, newData);
			frameBufferLength = newBufferSize;
		} else {
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, newData);
		}
	}

	/** Load YUV420P plane data into the Y, U and V texture slots. */
	private void updateTextureBuffer_YUV420P(ByteBuffer bY, ByteBuffer bU, ByteBuffer bV, int width, int height) throws IllegalArgumentException {
		if (width == 0 || height == 0 || bY == null || bU == null || bV == null) {
			throw new IllegalArgumentException("Width "+width+", height "+height+", or null input data causing it");
		}

		// Odd sizes are rejected because each chroma plane is taken as exactly a quarter of the
		// luma bytes.
		if (width % 2 == 1 || height % 2 == 1) {
			throw new IllegalArgumentException("Width and height must be even numbers! Tried size "+width+", height "+height);
		}

		// YUV420P needs
		// unsigned char for BPC
		// each chroma plane holds a quarter of the luma bytes and is treated as its own texture
		int lumaSizeBytes = width*height;
		int chromaWidth = width == 2 ? 1 : width; // a 2-pixel-wide source uses a 1-pixel-wide chroma texture
		// Each chroma plane is packed into rows of the full luma width. For 640x480 the luma is
		// 307200 bytes, and each chroma texture is 640x120, holding 76800 bytes.
		int chromaHeight = (lumaSizeBytes / 4) / chromaWidth;


		// frameBufferLength counts luma bytes here.
		boolean isChangingFrameSize = frameBufferLength != lumaSizeBytes || currentRenderType != FrameBufferRenderType.YUV420P;
		if (isChangingFrameSize) {
			// (re)allocate the Y, U and V textures with the new plane data

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTexDataHandle);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, bY);

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uTexDataHandle);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, chromaWidth, chromaHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, bU);

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, vTexDataHandle);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, chromaWidth, chromaHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, bV);

			frameBufferLength = lumaSizeBytes;
			currentRenderType = FrameBufferRenderType.YUV420P;
		} else {
			// copy the pixel data into the existing textures

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTexDataHandle);
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0,0, width, height, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, bY);

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uTexDataHandle);
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0,0, chromaWidth, chromaHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, bU);

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, vTexDataHandle);
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0,0, chromaWidth, chromaHeight, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, bV);
		}
	}

	/**
	 * Always reallocates the Y texture and leaves frameBufferLength unchanged.
	 */
	private void updateTextureBuffer_Drawable(int drawableID) {
		if (drawableID == 0) {
			// Only logs. Decoding still goes ahead with id 0.
			Timber.e("Called updateTextureBuffer_Drawable with invalid drawableID = 0");
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at the resource's stored pixel size instead of scaling for screen density.
		options.inScaled = false;   // No pre-scaling
		final Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), drawableID, options);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTexDataHandle);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// The pixels have been copied into the texture, so the bitmap can be released.
		bitmap.recycle();
	}

	public float getAspectRatio() {
		return aspectRatioWH;
	}

	/**
	 * Recomputes the canvas render size immediately.
	 */
	public void setAspectRatio(float aspectRatio) {
		this.aspectRatioWH = aspectRatio;
		updateCanvasRenderSize();
	}

	public float getZoomScale() {
		return zoomScale;
	}

	public void setZoomScale(float zoomScale) {
		// Takes effect on the next drawn frame.
		this.zoomScale = zoomScale;
	}

	/**
	 * Adds to the current pan offset, while setCentreOffset replaces it.
	 */
	public void incrementCentreOffset(float offX, float offY) {
		centreOffset.x += offX;
		centreOffset.y += offY;
	}

	public void setCentreOffset(float offX, float offY) {
		centreOffset.x = offX;
		centreOffset.y = offY;
	}
}
