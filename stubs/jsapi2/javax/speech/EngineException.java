// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech;

public class EngineException extends Exception {
	private static final long serialVersionUID = 1L;

	public EngineException(String message) {
		super(message);
	}
}
