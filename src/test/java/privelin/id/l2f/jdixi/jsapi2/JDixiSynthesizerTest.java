/*
 * Runs the speech API synthesizer over the engine as a client would find it. The factory is
 * registered with the engine manager, and the first mode becomes a synthesizer that writes to a
 * WAV file and queues every speakable event. eventsOf reads that queue for one request id and
 * renders its events as a string, while wavSeconds measures the audio written. Each test calls
 * allocate first; after each test the sample rate property is cleared and the synthesizer
 * deallocated.
 */
package privelin.id.l2f.jdixi.jsapi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.speech.Engine;
import javax.speech.EngineManager;
import javax.speech.EngineMode;
import javax.speech.synthesis.SpeakableEvent;
import javax.speech.synthesis.SpeakableListener;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerMode;
import javax.speech.synthesis.Voice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import privelin.id.l2f.jdixi.DixiEvent;
import privelin.id.l2f.jdixi.IDixiEventListener;
import privelin.id.l2f.jdixi.JDixi;

public class JDixiSynthesizerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * eventsOf consumes and drops events of other ids, so a request's events must be read before
	 * those of any request after it.
	 */
	private final BlockingQueue<SpeakableEvent> events = new LinkedBlockingQueue<SpeakableEvent>();
	private Synthesizer synthesizer;
	private File wav;

	@After
	public void deallocate() throws Exception {
		System.clearProperty("dixi.jsapi2.sampleRate");
		if (synthesizer != null) {
			synthesizer.deallocate();
		}
	}

	/**
	 * A synthesizer found as Test finds it, allocated, speaking into a WAV file.
	 */
	private void allocate() throws Exception {
		// Registering again in a later test does nothing, since the manager keeps one factory per
		// class name.
		EngineManager.registerEngineListFactory(JDixiEngineListFactory.class.getName());
		EngineMode mode = EngineManager.availableEngines(SynthesizerMode.DEFAULT).elementAt(0);
		synthesizer = (Synthesizer) EngineManager.createEngine(mode);
		assertTrue(synthesizer instanceof JDixiSynthesizer);
		wav = new File(folder.getRoot(), "speaker.wav");
		synthesizer.getAudioManager().setMediaLocator(wav.toURI().toString());
		// Word and phone events are not in the default mask, so they are added for eventsOf to
		// see.
		synthesizer.setSpeakableMask(synthesizer.getSpeakableMask() | SpeakableEvent.PHONEME_STARTED
				| SpeakableEvent.WORD_STARTED);
		synthesizer.addSpeakableListener(new SpeakableListener() {
			public void speakableUpdate(SpeakableEvent e) {
				events.add(e);
			}
		});
		synthesizer.allocate();
		synthesizer.waitEngineState(Engine.ALLOCATED);
	}

	/**
	 * The events of one item up to its end or cancel, words as "word:" and phones as their text.
	 */
	private String eventsOf(int id) throws InterruptedException {
		StringBuilder seen = new StringBuilder();
		// Each poll waits up to ten seconds; a null ends the loop, and the text seen so far is
		// returned with " (timed out)" so the failed assertion shows it.
		for (SpeakableEvent e; (e = events.poll(10, TimeUnit.SECONDS)) != null;) {
			if (e.getRequestId() == id) {
				switch (e.getId()) {
				// A word adds " word:" and its phones follow with no separator, giving for example
				// " boa:boa".
				case SpeakableEvent.WORD_STARTED: seen.append(" ").append(e.getTextInfo()).append(":"); break;
				case SpeakableEvent.PHONEME_STARTED: seen.append(e.getTextInfo()); break;
				case SpeakableEvent.SPEAKABLE_STARTED: seen.append("started"); break;
				case SpeakableEvent.SPEAKABLE_ENDED: return seen.append(" ended").toString();
				case SpeakableEvent.SPEAKABLE_CANCELLED: return seen.append("cancelled").toString();
				}
			}
		}
		return seen.append(" (timed out)").toString();
	}

	private float wavSeconds() throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(wav);
		in.close();
		// Length in seconds is frames over frame rate, for example 8 phones of 0.08 s give 0.64 s.
		return in.getFrameLength() / in.getFormat().getFrameRate();
	}

	@Test
	public void plainTextIsSpokenWithWordsPhonesAndAudio() throws Exception {
		allocate();
		assertEquals("started boa:boa noite:noite ended", eventsOf(synthesizer.speak("Boa noite.", null)));
		assertEquals(8 * 0.08f, wavSeconds(), 1e-4f);
		synthesizer.deallocate();
		assertEquals(Engine.DEALLOCATED, synthesizer.getEngineState());
		synthesizer = null;
	}

	@Test
	public void markupIsSpokenThroughDixiSpeakable() throws Exception {
		allocate();
		assertEquals("started ola:ola mundo:mundo ended",
				eventsOf(synthesizer.speakMarkup("<speak>Ola <mark name=\"m\"/>mundo</speak>", null)));
		// A DixiSpeakable is spoken from its markup, just as speakMarkup would speak it.
		assertEquals("started sim:sim ended", eventsOf(synthesizer.speak(new DixiSpeakable("<speak>Sim</speak>"), null)));
	}

	@Test
	public void queuedItemsAreCancelledWhilePaused() throws Exception {
		allocate();
		// While paused nothing starts, so all three items stay queued to be cancelled.
		synthesizer.pause();
		int first = synthesizer.speak("um", null);
		int second = synthesizer.speak("dois", null);
		int third = synthesizer.speak("tres", null);
		synthesizer.cancel(second);
		assertEquals("cancelled", eventsOf(second));
		// cancel takes the head of the queue, which is first now that second is gone; cancelAll
		// then takes third.
		synthesizer.cancel();
		assertEquals("cancelled", eventsOf(first));
		synthesizer.cancelAll();
		assertEquals("cancelled", eventsOf(third));
		synthesizer.resume();
		assertEquals("started quatro:quatro ended", eventsOf(synthesizer.speak("quatro", null)));
	}

	@Test
	public void voiceOfThePropertiesReachesTheEngine() throws Exception {
		allocate();
		// The private _jDixi field is read so the test can listen for the engine's raw result
		// events, which name the voice used.
		Field engine = JDixiSynthesizer.class.getDeclaredField("_jDixi");
		engine.setAccessible(true);
		final List<String> voices = new ArrayList<String>();
		((JDixi) engine.get(synthesizer)).dixi_registerListener(new IDixiEventListener() {
			public void event(DixiEvent event) {
				if (event.getID() == DixiEvent.EVENT_RESULT) {
					voices.add(event.getInfo("voice"));
				}
			}
		});
		// Only the name is set; the new voice takes effect with the next item spoken.
		synthesizer.getSynthesizerProperties().setVoice(new Voice(null, "ines", -1, -1, -1));
		eventsOf(synthesizer.speak("Ola.", null));
		assertEquals("[ines]", voices.toString());
	}

	@Test
	public void sampleRatePropertySetsTheAudioFormat() throws Exception {
		System.setProperty("dixi.jsapi2.sampleRate", "8000");
		allocate();
		eventsOf(synthesizer.speak("ab", null));
		// Expects two phones of 0.16 s each, twice the 0.08 s per phone seen at 16000 Hz.
		assertEquals(2 * 0.16f, wavSeconds(), 1e-4f);
	}
}
