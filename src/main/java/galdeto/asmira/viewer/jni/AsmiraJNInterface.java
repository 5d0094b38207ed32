/*
 * Bridges the native asmira library to Java. Loading the class loads the library, and the
 * constructor sets up native state. connectVideoClient and disconnect are native methods. The
 * other public methods pass their arguments unchanged to the Delegate, and onServerStateUpdate
 * first converts the state byte to an enum.
 */
package galdeto.asmira.viewer.jni;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import timber.log.Timber;

public class AsmiraJNInterface {
	public interface Delegate {
		void onPing();
		/**
		 * The default only logs an error, so a delegate that receives RGBA frames has to override
		 * it.
		 */
		default void onReceiveFrameRGBA(int width, int height, IntBuffer framebuffer) {
			Timber.e("onReceiveFrameRGB not implemented!");
		}
		void onReceiveFrameYUV420P(int width, int height, ByteBuffer framebufferY, ByteBuffer framebufferU, ByteBuffer framebufferV);
		void onServerStateUpdate(VideoServerState newState);
		void onLocationUpdate(float latitude, float longitude, float altitude, float compassDegrees, float declination, float horizontalAccuracy);
		void onMeteoUpdate(float temperature, float atmosphericPressure, float humidity);
	}

	public enum VideoServerState {
		Undef(0), Disconnected(1), Connected(2), Authenticated(3), AuthenticateError(4);

		VideoServerState(int i) {
			code = i;
		}

		public final int code;
		/**
		 * Maps the byte codes 1 to 4 to their constants; any other byte, including 0 or a negative
		 * value, becomes Undef.
		 */
		static VideoServerState fromByteCode(byte b) {
			switch (b) {
				case 1:
					return Disconnected;
				case 2:
					return Connected;
				case 3:
					return Authenticated;
				case 4:
					return AuthenticateError;
				default:
					return Undef;
			}
		}
	}

	static {
		// Runs once, when the class is initialised, so the library is loaded before any
		// constructor calls initJNI.
		System.loadLibrary("asmira");
	}

	private native void initJNI();

	private Delegate delegate;

    public AsmiraJNInterface(Delegate delegate) {
    	initJNI();
    	this.delegate = delegate;
	}

    public native boolean connectVideoClient(String hostname, short port, String username, String password);
    public native boolean disconnect();

    public void onPing() {
    	delegate.onPing();
	}

	public void onReceiveFrameRGBA(int width, int height, IntBuffer framebuffer) {
		delegate.onReceiveFrameRGBA(width, height, framebuffer);
    }

    /**
     * Unlike the other callbacks, this name has no on prefix; it passes the three plane buffers on
     * to onReceiveFrameYUV420P.
     */
    public void receiveFrameYUV420P(final int width, final int height, final ByteBuffer framebufferY, final ByteBuffer framebufferU, final ByteBuffer framebufferV) {
    	delegate.onReceiveFrameYUV420P(width, height, framebufferY, framebufferU, framebufferV);
	}

    public void onServerStateUpdate(byte stateByte) {
    	delegate.onServerStateUpdate(VideoServerState.fromByteCode(stateByte));
    }

	public void onLocationUpdate(float latitude, float longitude, float altitude, float compassDegrees, float declination, float horizontalAccuracy) {
		delegate.onLocationUpdate(latitude, longitude, altitude, compassDegrees, declination, horizontalAccuracy);
	}

	public void onMeteoUpdate(float temperature, float atmosphericPressure, float humidity) {
    	delegate.onMeteoUpdate(temperature, atmosphericPressure, humidity);
	}
}
