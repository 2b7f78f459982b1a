/** Fails fast when a drawing precondition does not hold. */
public final class Assert {
	/**
	 * A false condition throws an unchecked exception carrying message; true returns.
	 */
	public static void check(final boolean condition, final String message) {
		if (!condition) {
			throw new RuntimeException(message);
		}
	}
}
