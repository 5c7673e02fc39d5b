// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech;

public class EngineList {
	private final EngineMode[] modes;

	public EngineList(EngineMode[] modes) {
		this.modes = modes;
	}

	public int size() {
		return modes.length;
	}

	public EngineMode elementAt(int index) {
		return modes[index];
	}
}
