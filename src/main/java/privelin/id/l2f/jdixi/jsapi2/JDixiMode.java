/*
 * Describes the Dixi synthesizer mode, carrying the config file path alongside the engine name,
 * mode name and voices. The mode also acts as its own engine factory, creating a JDixiSynthesizer
 * that reads that path.
 */
package privelin.id.l2f.jdixi.jsapi2;

import javax.speech.Engine;
import javax.speech.EngineException;
import javax.speech.SpeechLocale;
import javax.speech.spi.EngineFactory;
import javax.speech.synthesis.SynthesizerMode;
import javax.speech.synthesis.Voice;

public class JDixiMode extends SynthesizerMode implements EngineFactory {

	/**
	 * Empty unless set by the four-argument constructor.
	 */
	private String configFile = "";
	
	public JDixiMode() {
		super();
	}

	public JDixiMode(SpeechLocale locale) {
		super(locale);
	}

	public JDixiMode(String engineName,
	                 String modeName,
	                 Voice[] voices,
	                 String configFile) {
		super(engineName, modeName, null, null, null, voices);
		this.configFile = configFile;
	}
	
	@Override
	public Engine createEngine() throws IllegalArgumentException, EngineException,
										SecurityException {
		return new JDixiSynthesizer(this);
	}

	public String getConfigFile() {
		return this.configFile;
	}

}
