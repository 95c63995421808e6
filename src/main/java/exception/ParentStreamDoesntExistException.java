package exception;

/**
 * Thrown when stream messages are parsed before their Stream row is stored.
 */
public class ParentStreamDoesntExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParentStreamDoesntExistException() {
		super();
	}
}
