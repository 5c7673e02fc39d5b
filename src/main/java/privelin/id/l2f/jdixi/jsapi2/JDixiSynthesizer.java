/*
 * Adapts the JDixi engine to the JSAPI2 base synthesizer. Each speak call hands text or SSML to
 * JDixi, which returns a text id, and idsAdapter maps that id to the speak queue item id. When
 * JDixi later delivers a result event for that text, the inner listener looks up the queue item
 * and passes it the words, word start times, phone durations and audio. The listener is registered
 * on allocate and removed on deallocate, and both the speak calls and the listener hold
 * idsAdapter's own lock while using it.
 */
package privelin.id.l2f.jdixi.jsapi2;

import privelin.id.l2f.jdixi.DixiEvent;
import privelin.id.l2f.jdixi.DixiResultEvent;
import privelin.id.l2f.jdixi.JDixi;
import privelin.id.l2f.jdixi.MergingEventListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.sound.sampled.AudioFormat;
import javax.speech.EngineException;
import javax.speech.synthesis.PhoneInfo;
import javax.speech.synthesis.Speakable;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerMode;
import javax.speech.synthesis.SynthesizerProperties;

import org.jvoicexml.jsapi2.EnginePropertyChangeRequestListener;
import org.jvoicexml.jsapi2.jse.BaseAudioSegment;
import org.jvoicexml.jsapi2.jse.JseBaseAudioManager;
import org.jvoicexml.jsapi2.jse.synthesis.JseBaseSynthesizer;

public class JDixiSynthesizer extends JseBaseSynthesizer implements Synthesizer {

	private JDixi _jDixi = null;
	/**
	 * Maps JDixi text ids to speak queue item ids; it is read and written only while holding its
	 * own lock.
	 */
	private Hashtable<Integer, Integer> idsAdapter;
	private final AudioFormat audioFormat;
	private JDixiSynthesizerListener dixiListener = null;

	public JDixiSynthesizer(JDixiMode mode) {
		super(mode);

		String configFile = mode.getConfigFile();
		System.err.println("JDixiSynthesizer");
		_jDixi = new JDixi (new File(configFile));
		idsAdapter= new Hashtable<Integer, Integer>();
		// Audio is 16-bit signed little-endian mono PCM at 16000 Hz, unless dixi.jsapi2.sampleRate
		// holds an integer such as 22050; a value that does not parse is printed and 16000 is
		// kept.
		int sampleRate = 16000;
		String sampleRateStr = System.getProperty("dixi.jsapi2.sampleRate");
		if (sampleRateStr != null && !sampleRateStr.isEmpty()) {
			try {
				sampleRate = Integer.parseInt(sampleRateStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		audioFormat = new AudioFormat(sampleRate, 16, 1, true, false);
		((JseBaseAudioManager)getAudioManager()).setEngineAudioFormat(audioFormat);
	}
	
	@Override
	protected void handleAllocate() throws EngineException {
		// If allocation fails, an EngineException is thrown; no listener is registered and no voice
		// is set.
		if (_jDixi.dixi_allocate() != JDixi.DIXI_NO_ERROR)
			throw new EngineException("Error dixi_allocate");
		
		// The listener is kept in a field so handleDeallocate can unregister the same instance.
		dixiListener = new JDixiSynthesizerListener();
		_jDixi.dixi_registerListener(dixiListener);
		_jDixi.dixi_resume();
		// The engine starts on the mode's first voice; for a mode built by createEngineList, that
		// is the first configured voice matching the request.
		final SynthesizerMode mode = (SynthesizerMode) getEngineMode();
		if (mode.getVoices() != null && mode.getVoices().length > 0) {
			_jDixi.dixi_setVoice(mode.getVoices()[0].getName());
		}
	}

	@Override
	protected void handleDeallocate() {
		// Still null when allocation failed before registering, and then only finalize runs.
		if (dixiListener != null) {
			_jDixi.dixi_unRegisterListener(dixiListener);
		}
		_jDixi.dixi_finalize();
	}
	
	@Override
	protected void handlePause() {
	}
	
	@Override
	protected boolean handleCancel() {
		// Each cancel variant forwards the request to JDixi and reports success without checking
		// the outcome.
		_jDixi.dixi_cancel();
		return true;	
	}
	
	@Override
	protected boolean handleCancel(int id) {
		_jDixi.dixi_cancelId(id);
		return true;	
	}

	@Override
	protected boolean handleCancelAll() {
		_jDixi.dixi_cancelAll();
		return true;	
	}

	@Override
	protected boolean handleResume() {
		return true;
	}

	@Override
  protected Speakable getSpeakable(String markup) {
    // Plain markup strings are wrapped unchanged as a DixiSpeakable.
    return new DixiSpeakable(markup);
  }

	@Override
	protected void handleSpeak(int speakQueueItemId, String markup) {
		// Properties are applied before speaking, so a voice change takes effect for this item.
		applyProperties(getSynthesizerProperties());
		// Speaking and storing the mapping share the listener's lock, so a result that arrives
		// first waits for its mapping.
		synchronized (idsAdapter) {
		int result = _jDixi.speak(markup, JDixi.SpeakText);
		// Maps the engine's text id to the queue item id so result events reach their item. A
		// result of DIXI_ERROR stores no mapping.
		if(result != JDixi.DIXI_ERROR){
			idsAdapter.put(result, speakQueueItemId);
		}
		System.out.println("***bitlog: handle speak com text  (id "+result+" text "+markup);
		}
	}

	/**
	 * Passes the voice chosen in the synthesizer properties to JDixi when one is set.
	 */
	private void applyProperties(SynthesizerProperties properties) {

		if (properties.getVoice() != null && _jDixi.dixi_getCurrentVoice() != properties.getVoice().getName()) {
			_jDixi.dixi_setVoice(properties.getVoice().getName());
		}
	}

	@Override
	protected void handleSpeak(int speakQueueItemId, Speakable speakable) {
		applyProperties(getSynthesizerProperties());
		synchronized (idsAdapter) {
		int result = _jDixi.speak(speakable.getMarkupText(), JDixi.SpeakSSML);
		if(result != JDixi.DIXI_ERROR){
			idsAdapter.put(result, speakQueueItemId);
		}
		System.out.println("****bitlog: resultado de speakSSML "+result);
		}
	}
	
	private class JDixiSynthesizerListener extends MergingEventListener {

		@Override
		public void mergedEvent(DixiEvent event) {
			// Only result events are handled; all others are ignored.
			switch (event.getID()) {
			// synthesized TTS data
			case DixiEvent.EVENT_RESULT:
				synchronized (idsAdapter) {
				final DixiResultEvent ttsEvent = (DixiResultEvent) event;
				// The event's text_id names the JDixi text, and its mapping gives the queue item
				// that each set call below updates.
				final Integer text_id = new Integer(ttsEvent.getInfo("text_id"));
				
				setWords(idsAdapter.get(text_id), ttsEvent.getWords());

				final float[] wordsEndTimes = ttsEvent.getWordsEndTimes();
				// The first word starts at zero and each later word starts where the previous one
				// ends, so end times 0.3, 0.7, 1.2 give start times 0, 0.3, 0.7.
				float[] _wordsStartTimes = new float[ttsEvent.getWordsEndTimes().length];
				if (_wordsStartTimes.length > 0)
					_wordsStartTimes[0] = 0f;
				for(int i=1;i<wordsEndTimes.length;i++)
				    _wordsStartTimes[i] = wordsEndTimes[i - 1];
				setWordsStartTimes(idsAdapter.get(text_id), _wordsStartTimes);

				PhoneInfo[] _phonesInfo = new PhoneInfo[ttsEvent.getPhones().length];
				float lastEndTime = 0;
				String[] phones = ttsEvent.getPhones();
				float[] phonesEndTimes = ttsEvent.getPhonesEndTimes();
				for (int i = 0; i < phones.length; i++) {
					// Each phone's duration is its end time minus the previous end time, in
					// milliseconds and truncated, so end times 0.25 and 0.5 give 250 and 250.
					_phonesInfo[i] = new PhoneInfo(phones[i], (int) (1000 * (phonesEndTimes[i] - lastEndTime)));
					lastEndTime = phonesEndTimes[i];
				}
				setPhonesInfo(idsAdapter.get(text_id), _phonesInfo);

				try {
					InputStream is = new ByteArrayInputStream(ttsEvent.getAudioBytes());
					System.out.println("****bitlog : tamaudio a tocar "+is.available());
					String mediaLocator = getAudioManager().getMediaLocator();
					BaseAudioSegment audioSegment;
					// The audio manager's media locator, when one is set, is passed into the
					// segment.
					if (mediaLocator == null)
						audioSegment = new BaseAudioSegment("", is);
					else
						audioSegment = new BaseAudioSegment(mediaLocator, "", is);
					setAudioSegment(idsAdapter.get(text_id), audioSegment);

				} catch (IOException e) {
					e.printStackTrace();
				}
				}
				break;

			default:
				break;

			}
		}
	}
	
	@Override
	protected EnginePropertyChangeRequestListener getChangeRequestListener() {
		return null;
	}

	@Override
	protected AudioFormat getAudioFormat() {
		return audioFormat;
	}

}
