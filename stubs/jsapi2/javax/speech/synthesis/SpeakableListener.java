// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech.synthesis;

public interface SpeakableListener {
	void speakableUpdate(SpeakableEvent e);
}
