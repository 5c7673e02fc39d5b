// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech.synthesis;

import javax.speech.EngineMode;
import javax.speech.SpeechLocale;

/**
 * A synthesizer mode: the voices it offers, or, as a request, the voices asked for (null: any).
 */
public class SynthesizerMode extends EngineMode {
	public static final SynthesizerMode DEFAULT = new SynthesizerMode();

	private final Voice[] voices;

	public SynthesizerMode() {
		super();
		voices = null;
	}

	/**
	 * Asks for one voice of the locale.
	 */
	public SynthesizerMode(SpeechLocale locale) {
		super();
		voices = new Voice[] { new Voice(locale, null, -1, -1, -1) };
	}

	public SynthesizerMode(String engineName, String modeName, Boolean running,
			Boolean supportsLetterToSound, Boolean supportsMarkup, Voice[] voices) {
		super(engineName, modeName);
		this.voices = voices;
	}

	public Voice[] getVoices() {
		return voices;
	}
}
