// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech.synthesis;

import javax.speech.Engine;

/**
 * An engine that speaks queued items. Each speak call returns the new item's id.
 */
public interface Synthesizer extends Engine {
	SynthesizerProperties getSynthesizerProperties();

	void addSpeakableListener(SpeakableListener listener);

	int getSpeakableMask();

	void setSpeakableMask(int mask);

	int speak(String text, SpeakableListener listener);

	int speakMarkup(String markup, SpeakableListener listener);

	int speak(Speakable speakable, SpeakableListener listener);

	/**
	 * Cancels the first item of the queue.
	 */
	void cancel();

	void cancel(int id);

	void cancelAll();
}
