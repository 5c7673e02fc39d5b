// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech;

public interface AudioManager {
	/**
	 * Where the engine's audio goes; null for the default audio device.
	 */
	String getMediaLocator();

	void setMediaLocator(String locator);
}
