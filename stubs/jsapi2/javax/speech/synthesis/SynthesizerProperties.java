// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech.synthesis;

/**
 * The synthesizer's settings; the engine reads them before it speaks.
 */
public class SynthesizerProperties {
	private volatile Voice voice;

	public Voice getVoice() {
		return voice;
	}

	public void setVoice(Voice voice) {
		this.voice = voice;
	}
}
