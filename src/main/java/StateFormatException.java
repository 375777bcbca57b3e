/**
 * Thrown when a saved state can't be read: it is no state, it is for another mapper, or it ends
 * early.
 */
public final class StateFormatException extends Exception {

	/**
	 * Main prints only this message, so it has to name the problem by itself.
	 */
	public StateFormatException(String message) {
		super(message);
	}
}
