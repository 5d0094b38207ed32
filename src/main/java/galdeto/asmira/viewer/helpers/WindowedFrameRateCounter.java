/*
 * Estimates frames per second from a ring of the last bufferSize frame timestamps, using the span
 * between the oldest and newest stamps.
 */
package galdeto.asmira.viewer.helpers;

public class WindowedFrameRateCounter {
	private long frameTimes[];
	private long previousFrameTime = 0;
	private int cursor = 0;
	private float lastFPS = 0;

	public WindowedFrameRateCounter(int bufferSize) {
		frameTimes = new long[bufferSize];
	}

	public float framerateForNewFrame() {
		long now = System.currentTimeMillis();
		frameTimes[cursor] = now;
		cursor = (cursor+1) % frameTimes.length;
		long windowMin = frameTimes[cursor];

		// A zero slot means the ring has not filled yet, so the rate comes from the gap since the
		// previous call: 50 ms gives 20 fps.
		if (windowMin == 0) {
			lastFPS = previousFrameTime == 0 ? 0 : 1.0f / (((now - previousFrameTime) / 1000.0f));
			previousFrameTime = now;
		} else {
			// A full ring of 10 holds 9 intervals, so 450 ms between the oldest and newest stamps
			// gives 20 fps.
			lastFPS = (frameTimes.length-1) / (((now - windowMin) / 1000.0f));
		}

		return lastFPS;
	}

	public float lastFramerateValue() {
		return lastFPS;
	}
}
