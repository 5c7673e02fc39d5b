/*
 * Feeds hand-made result events into the merging listener and checks what it passes on to
 * mergedEvent. Sentences of one text are held back until the one whose last_sentence is true
 * arrives. They are then joined into one result, with times and token indexes shifted by what came
 * before. Other events are forwarded unchanged. A result that lacks an info key, or that belongs
 * to a new text before the current text has ended, is refused with a RuntimeException.
 */
package privelin.id.l2f.jdixi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MergingEventListenerTest {

	private final List<DixiEvent> merged = new ArrayList<DixiEvent>();
	private final MergingEventListener listener = new MergingEventListener() {
		@Override
		public void mergedEvent(DixiEvent event) {
			merged.add(event);
		}
	};

	/**
	 * The words double as tokens and phones, and a copy of the word end times serves as the phone
	 * end times, so both time arrays can be checked for the same shift.
	 */
	private static DixiResultEvent sentence(String textId, String sentenceId, String last, String[] words,
			int[] words2tokens, float[] wordsEndTimes, short[] audio) {
		DixiResultEvent event = new DixiResultEvent();
		event.setInfo("text_id", textId);
		event.setInfo("sentence_id", sentenceId);
		event.setInfo("last_sentence", last);
		event.words = words;
		event.tokens = words;
		event.words2tokens = words2tokens;
		event.wordsEndTimes = wordsEndTimes;
		event.phonesEndTimes = wordsEndTimes.clone();
		event.phones = words;
		event.audio = audio;
		return event;
	}

	@Test
	public void sentencesOfOneTextMergeWithTimeAndTokenOffsets() {
		listener.event(sentence("7", "0", "false", new String[] { "a", "b" }, new int[] { 0, 1 },
				new float[] { 0.5f, 1.2f }, new short[] { 1, 2 }));
		assertEquals(0, merged.size());
		// Its times are shifted by the first sentence's last end time of 1.2 (0.3 to 1.5, 0.9 to
		// 2.1), and its token indexes by the first sentence's two tokens (0 to 2, 2 to 4).
		listener.event(sentence("7", "1", "true", new String[] { "c", "d" }, new int[] { 0, 2 },
				new float[] { 0.3f, 0.9f }, new short[] { 3 }));

		assertEquals(1, merged.size());
		DixiResultEvent result = (DixiResultEvent) merged.get(0);
		assertEquals("7", result.getInfo("text_id"));
		// The merged info is the first sentence's, except last_sentence, which comes from the last
		// sentence.
		assertEquals("0", result.getInfo("sentence_id"));
		assertEquals("true", result.getInfo("last_sentence"));
		assertArrayEquals(new String[] { "a", "b", "c", "d" }, result.getWords());
		assertArrayEquals(new int[] { 0, 1, 2, 4 }, result.getWords2Tokens());
		assertArrayEquals(new float[] { 0.5f, 1.2f, 1.5f, 2.1f }, result.getWordsEndTimes(), 1e-6f);
		assertArrayEquals(new float[] { 0.5f, 1.2f, 1.5f, 2.1f }, result.getPhonesEndTimes(), 1e-6f);
		assertArrayEquals(new short[] { 1, 2, 3 }, result.getAudio());
	}

	@Test
	public void otherEventsAreForwardedUnchanged() {
		DixiEvent event = new DixiEvent();
		event._id = DixiEvent.EVENT_QUEUE_EMPTY;
		listener.event(event);
		assertSame(event, merged.get(0));
	}

	@Test
	public void resultsWithoutInfoOrOutOfOrderAreRefused() {
		// Each pass leaves out one of the three keys and expects an error message naming it.
		String[] names = { "sentence_id", "last_sentence", "text_id" };
		for (String missing : names) {
			DixiResultEvent event = new DixiResultEvent();
			for (String name : names) {
				if (!name.equals(missing)) {
					event.setInfo(name, "0");
				}
			}
			try {
				listener.event(event);
				fail("accepted a result without " + missing);
			} catch (RuntimeException e) {
				assertEquals("DixiResultEvent without " + missing, e.getMessage());
			}
		}
		// Text 1 is left open, so a sentence of text 2 is refused and nothing has been merged.
		listener.event(sentence("1", "0", "false", new String[0], new int[0], new float[0], new short[0]));
		try {
			listener.event(sentence("2", "0", "true", new String[0], new int[0], new float[0], new short[0]));
			fail("accepted a result of another text before the first ended");
		} catch (RuntimeException e) {
			assertEquals(0, merged.size());
		}
	}
}
