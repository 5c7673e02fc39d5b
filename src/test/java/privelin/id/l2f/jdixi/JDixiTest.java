/*
 * Drives the engine end to end through a merging listener: a test registers the listener,
 * allocates and resumes, then speaks text, SSML, files or bytes and takes the merged results off a
 * blocking queue. The listener records every event id in arrival order and hands only result
 * events to the queue, so a test can check the event sequence and also wait for a text's single
 * merged result. Each test gets a fresh engine built from DixiAPI.xml in the working directory,
 * and the engine is finalized after each test.
 */
package privelin.id.l2f.jdixi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JDixiTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The tests rely on this config offering two voices, tomas first and current.
	 */
	private final JDixi dixi = new JDixi(new File("DixiAPI.xml"));
	/**
	 * The listener may be called off the test thread while the test reads these, so both
	 * collections are safe to share between threads.
	 */
	private final List<Integer> eventIds = new CopyOnWriteArrayList<Integer>();
	private final BlockingQueue<DixiResultEvent> results = new LinkedBlockingQueue<DixiResultEvent>();

	private final MergingEventListener listener = new MergingEventListener() {
		@Override
		public void mergedEvent(DixiEvent event) {
			eventIds.add(event.getID());
			if (event instanceof DixiResultEvent) {
				results.add((DixiResultEvent) event);
			}
		}
	};

	@After
	public void release() {
		dixi.dixi_finalize();
	}

	/**
	 * Registering first lets the allocation events be recorded, and resume lets queued text be
	 * spoken; the first test checks this exact event sequence.
	 */
	private void start() {
		assertEquals(JDixi.DIXI_NO_ERROR, dixi.dixi_registerListener(listener));
		assertEquals(JDixi.DIXI_NO_ERROR, dixi.dixi_allocate());
		assertEquals(JDixi.DIXI_NO_ERROR, dixi.dixi_resume());
	}

	/**
	 * text_id carries the id that speak returned, as a string; if nothing arrives within ten
	 * seconds, poll returns null and the test fails at the next line.
	 */
	private DixiResultEvent result(int textId) throws InterruptedException {
		DixiResultEvent result = results.poll(10, TimeUnit.SECONDS);
		assertEquals(String.valueOf(textId), result.getInfo("text_id"));
		return result;
	}

	@Test
	public void sentencesOfATextReachTheListenerAsOneResult() throws Exception {
		start();
		int id = dixi.speak("Boa noite. Bem-vindo!");
		DixiResultEvent result = result(id);
		// Two sentences come back as one result: tokens keep the raw text, words are lower-cased
		// without punctuation or hyphen, and words2tokens gives each word's token index.
		assertArrayEquals(new String[] { "Boa", "noite.", "Bem-vindo!" }, result.getTokens());
		assertArrayEquals(new String[] { "boa", "noite", "bemvindo" }, result.getWords());
		assertArrayEquals(new int[] { 0, 1, 2 }, result.getWords2Tokens());
		// End times keep growing across the sentence boundary, from 0.24 s to 1.28 s, instead of
		// restarting with the second sentence.
		assertArrayEquals(new float[] { 0.24f, 0.64f, 1.28f }, result.getWordsEndTimes(), 1e-4f);
		assertEquals(16, result.getPhones().length);
		// 16 phones of 1280 samples each; at 16000 Hz that is 0.08 s per phone.
		assertEquals(16 * 1280, result.getAudio().length);
		assertEquals("tomas", result.getInfo("voice"));
		// Only the first six ids are compared, since more events may follow the result.
		assertEquals(Arrays.asList(DixiEvent.EVENT_ALLOCATING_RESOURCES, DixiEvent.EVENT_ALLOCATED,
				DixiEvent.EVENT_RESUMED, DixiEvent.EVENT_QUEUE_NOT_EMPTY, DixiEvent.EVENT_UTTERANCE,
				DixiEvent.EVENT_RESULT), Arrays.asList(eventIds.toArray()).subList(0, 6));
	}

	@Test
	public void ssmlFilesAndBytesAreSpoken() throws Exception {
		start();
		// The mark placed after the first word ends at that word's end time of 0.24 s.
		DixiResultEvent result = result(dixi.speak("<speak>Ola <mark name=\"here\"/>mundo.</speak>", JDixi.SpeakSSML));
		assertArrayEquals(new String[] { "ola", "mundo" }, result.getWords());
		assertArrayEquals(new String[] { "here" }, result.getMarks());
		assertArrayEquals(new float[] { 0.24f }, result.getMarksEndTimes(), 1e-4f);

		File text = folder.newFile("text.txt");
		FileOutputStream out = new FileOutputStream(text);
		// The file is written in ISO-8859-1, and the words come back lower-cased with the accented
		// letters intact.
		out.write("Ac\u00e7\u00c3o 42".getBytes("iso-8859-1"));
		out.close();
		assertArrayEquals(new String[] { "ac\u00e7\u00e3o", "42" }, result(dixi.speak(text.getPath(), JDixi.SpeakFile)).getWords());
		// A missing file is refused at once with DIXI_ERROR instead of a queued id.
		assertEquals(JDixi.DIXI_ERROR, dixi.speak(new File(folder.getRoot(), "none").getPath(), JDixi.SpeakFile));

		// Speaking stops at the first NUL byte, so only xy is spoken.
		assertArrayEquals(new String[] { "xy" }, result(dixi.speak("Xy\0ignored".getBytes("iso-8859-1"))).getWords());
		assertArrayEquals(new String[] { "z" }, result(dixi.speak("z".getBytes("iso-8859-1"), JDixi.SpeakText)).getWords());
		// Empty text still yields a result, one with no audio.
		assertEquals(0, result(dixi.speak("")).getAudio().length);
	}

	/**
	 * Nothing is resumed yet, so the four texts stay queued and can be counted and cancelled.
	 */
	@Test
	public void queuedTextsAreCancelledWhilePaused() throws Exception {
		dixi.dixi_registerListener(listener);
		dixi.dixi_allocate();
		int first = dixi.speak("one");
		dixi.speak("two");
		int third = dixi.speak("three");
		int fourth = dixi.speak("four");
		assertEquals(4, dixi.dixi_getQueueSize());
		// cancel drops the head of the queue (one) and cancelId drops three, which leaves two and
		// four; the first result is then first + 1, the id of two, as the ids are expected to run
		// consecutively.
		dixi.dixi_cancel();
		dixi.dixi_cancelId(third);
		assertEquals(2, dixi.dixi_getQueueSize());
		dixi.dixi_resume();
		assertEquals(first + 1, Integer.parseInt(results.poll(10, TimeUnit.SECONDS).getInfo("text_id")));
		assertEquals(fourth, Integer.parseInt(results.poll(10, TimeUnit.SECONDS).getInfo("text_id")));

		dixi.dixi_pause();
		dixi.speak("five");
		dixi.speak("six");
		// cancelAll empties the paused queue, so seven, queued after it, is the next result.
		dixi.dixi_cancelAll();
		int seventh = dixi.speak("seven");
		dixi.dixi_resume();
		result(seventh);
	}

	/**
	 * A missing config fails in the constructor. Resume before allocate, a second allocate and a
	 * second deallocate return DIXI_INVALID_STATE, and speak after deallocate returns DIXI_ERROR.
	 */
	@Test
	public void lifecycleFollowsTheEngineStates() throws Exception {
		try {
			new JDixi(new File(folder.getRoot(), "none.xml"));
			fail("made an engine without a config");
		} catch (RuntimeException e) {
			assertEquals("XMLConfig error...", e.getMessage());
		}
		assertFalse(dixi.dixi_isAllocated());
		assertEquals(JDixi.DIXI_INVALID_STATE, dixi.dixi_resume());
		assertEquals(JDixi.DIXI_NO_ERROR, dixi.dixi_allocate());
		assertEquals(JDixi.DIXI_INVALID_STATE, dixi.dixi_allocate());
		assertTrue(dixi.dixi_isAllocated());
		// resume runs on another thread while waitForState blocks the test thread until the engine
		// reports STATE_RESUMED.
		new Thread() {
			public void run() {
				dixi.dixi_resume();
			}
		}.start();
		assertEquals(JDixi.DIXI_NO_ERROR, dixi.dixi_waitForState(JDixi.JDixiState.STATE_RESUMED));
		assertEquals(JDixi.DIXI_NO_ERROR, dixi.dixi_pause());
		assertEquals(JDixi.DIXI_NO_ERROR, dixi.dixi_deallocate());
		assertEquals(JDixi.DIXI_INVALID_STATE, dixi.dixi_deallocate());
		assertEquals(JDixi.DIXI_ERROR, dixi.speak("late"));
		// After finalize the handle is gone, so allocate answers DIXI_INVALID_HANDLE rather than
		// DIXI_INVALID_STATE; the @After method finalizes this engine again.
		dixi.dixi_finalize();
		assertEquals(JDixi.DIXI_INVALID_HANDLE, dixi.dixi_allocate());
		assertFalse(dixi.dixi_isAllocated());
	}

	@Test
	public void voicesAreListedChosenAndAdded() {
		assertEquals(Arrays.asList("tomas", "ines"), dixi.dixi_getVoices());
		assertEquals("tomas", dixi.dixi_getCurrentVoice());
		assertEquals(JDixi.DIXI_NO_ERROR, dixi.dixi_setVoice("ines"));
		assertEquals("ines", dixi.dixi_getCurrentVoice());
		assertEquals(JDixi.DIXI_VOICE_NOT_FOUND, dixi.dixi_setVoice("nobody"));
		assertEquals(JDixi.DIXI_NO_ERROR, dixi.dixi_addVoice(new VoiceDescriptor("rita", "hts")));
		assertEquals(Arrays.asList("tomas", "ines", "rita"), dixi.dixi_getVoices());
		// A voice without a name is refused with DIXI_INVALID_PARAMETERS.
		assertEquals(JDixi.DIXI_INVALID_PARAMETERS, dixi.dixi_addVoice(new VoiceDescriptor(null, "hts")));
	}

	@Test
	public void parametersAreKeptByKey() {
		assertTrue(dixi.dixi_setParameter("rate", "1.5"));
		assertEquals("1.5", dixi.dixi_getParameter("rate"));
		// An unset key reads as null, and a null key makes setParameter return false.
		assertNull(dixi.dixi_getParameter("pitch"));
		assertFalse(dixi.dixi_setParameter(null, "x"));
	}

	@Test
	public void noLicenceParameterIsGiven() {
		assertNull(JDixi.dixi_getLicenseParameter("", "license.lic"));
		assertNull(JDixi.dixi_getLicenseParameter("expiry", "license.lic"));
	}

	@Test
	public void inputStreamGivesTheAudioUntilDeallocated() throws Exception {
		JDixiInputStream in = new JDixiInputStream(dixi);
		start();
		DixiResultEvent result = result(dixi.speak("Sim. Nao."));
		// The queue is polled until it is empty before deallocating, since read returns -1 only
		// once the engine is deallocated, and that is what ends the copy loop.
		while (dixi.dixi_getQueueSize() > 0) {
			Thread.sleep(10);
		}
		dixi.dixi_deallocate();
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			audio.write(buffer, 0, n);
		}
		// The streamed bytes equal the result's little-endian audio bytes, so the stream carries
		// the same samples in the same order.
		assertArrayEquals(result.getAudioBytes(), audio.toByteArray());
	}
}
