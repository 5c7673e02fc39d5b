// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech;

/**
 * What an engine offers, or, as a request, what is asked of it.
 */
public class EngineMode {
	private final String engineName;

	public EngineMode() {
		this(null, null);
	}

	public EngineMode(String engineName, String modeName) {
		this.engineName = engineName;
	}

	public String getEngineName() {
		return engineName;
	}
}
