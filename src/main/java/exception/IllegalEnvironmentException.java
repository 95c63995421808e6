package exception;

/**
 * Thrown when a value is asked of an environment that has no setting for it.
 */
public class IllegalEnvironmentException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalEnvironmentException() {
		super();
	}
}
