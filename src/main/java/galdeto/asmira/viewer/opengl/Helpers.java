package galdeto.asmira.viewer.opengl;

import android.content.Context;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * Shader loading and GL error checks for GLCanvasRenderer.
 */
public class Helpers {

	/** Reads a raw resource (a shader source) as text, one line per line. */
	public static String readTextFileFromRawResource(Context context, int resourceId) {
		StringBuilder text = new StringBuilder();
		try (InputStream in = context.getResources().openRawResource(resourceId);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
		} catch (IOException e) {
			throw new RuntimeException("Can't read raw resource " + resourceId, e);
		}
		return text.toString();
	}

	/** Compiles a shader of the given type (GL_VERTEX_SHADER or GL_FRAGMENT_SHADER). */
	public static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			Timber.e("Shader compile failed: %s", GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	/** Throws if the last GL call left an error. */
	public static void checkGlError(String glOperation) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			Timber.e("%s: glError %d", glOperation, error);
			throw new RuntimeException(glOperation + ": glError " + error);
		}
	}
}
