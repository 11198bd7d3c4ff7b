package cz.evtevo.dvbtmapeu.compass.smoothing;

/**
 * This smoother does a realtime smoothing of the input values.
 *
 */
public class Smoother {

	/**
	 * Moves each value of <code>prev</code> a fixed fraction towards the matching value of <code>input</code>.
	 *
	 * @return the updated <code>prev</code> array
	 */
	public static float[] smooth(float [] input, float [] prev) {
		if (input == null || prev == null) {
			throw new NullPointerException("input and prev float arrays must be non-NULL");
		}
		if (input.length != prev.length) {
			throw new IllegalArgumentException("input and prev must be the same length");
		}
		// Each call moves prev 20% of the way to input, e.g. prev 10, input 20 gives 12; prev is
		// overwritten in place and also returned.
		float alpha = 0.2f;
		for (int i = 0; i < input.length; i++) {
			prev[i] = prev[i] + alpha * (input[i] - prev[i]);
		}
		return prev;
	}
}
