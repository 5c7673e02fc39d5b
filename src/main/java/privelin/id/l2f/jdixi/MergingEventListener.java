/*
 * Buffers result events for one text until the one marked last_sentence arrives, then joins them
 * into a single result and passes it to mergedEvent; any other event kind goes straight to
 * mergedEvent. The events list and currentTextID are the state shared by event and mergeEvents,
 * and they must be cleared only after the merge, since mergeEvents reads both.
 */
package privelin.id.l2f.jdixi;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 * This class was developed to handle the case when an utterance is broken in sentences.
 * This class listens for RESULT Events and merges all the audio, phone, other data and return a single merged
 * Result event.
 * For all other events, it simply forwards them unchanged.
 *
 * It works like this:
 * For DixiEvents != DixiResultEvent
 *	- Forward them unchanged with mergedEvent()
 * About the DixiResultEvent, it works like this:
 * - It looks just at events with the "same" [info("text_id")]
 * - Keeps the DixiResultEvents
 * - Until it finds a [Result event].getInfo("last_sentence").equals("true")
 * - Afterwards, it creates a new kind of Result (with the merged data)
 * and sends it to the callback mergedEvent().
 *
 */
public abstract class MergingEventListener implements IDixiEventListener
{

	/**
	 * Result events for the current text, in arrival order; emptied after each merge.
	 */
	private final ArrayList<DixiResultEvent> events = new ArrayList<DixiResultEvent>();
	/**
	 * Empty string means no text is being buffered; the first result after a merge claims its
	 * text_id.
	 */
	private String currentTextID = "";

	public final void event(DixiEvent event)
	{
		// All three info keys are checked before the event is buffered, so a rejected event leaves
		// the list unchanged.
		if (event.getID() == DixiEvent.EVENT_RESULT)
		{
			String sentenceID = event.getInfo("sentence_id");
			if (sentenceID == null)
			{
				throw new RuntimeException("DixiResultEvent without sentence_id");
			}
			String lastSentence = event.getInfo("last_sentence");
			if (lastSentence == null)
			{
				throw new RuntimeException("DixiResultEvent without last_sentence");
			}
			String textID = event.getInfo("text_id");
			if (textID == null)
			{
				throw new RuntimeException("DixiResultEvent without text_id");
			}
			if (currentTextID.equals(""))
			{
				currentTextID = textID;
			}
			else if (!currentTextID.equals(textID))
			{
				// A result with a different text_id arriving before the last sentence of the
				// current text throws, and the earlier events stay buffered.
				throw new RuntimeException("Out of order text_ids! new=" + textID + "previous=" + currentTextID);
			}

			events.add((DixiResultEvent) event);

			if (lastSentence.equals("true"))
			{
				mergedEvent(mergeEvents());

				// Reset only after mergedEvent returns; if that call throws, the buffered events
				// and text_id stay.
				currentTextID = "";
				events.clear();
				events.trimToSize();
			}
		}
		else
		{
			mergedEvent(event);
		}
	}

	/**
	 * Makes a new array of the same component type and copies the first min(old, new) elements, so
	 * it also works on primitive arrays; for example, a short[3] grown to 5 keeps its 3 values and
	 * adds two zeros.
	 */
	private static Object growArray(Object array, int newLen)
	{
		int oldLen = Array.getLength(array);
		Object newArray = Array.newInstance(array.getClass().getComponentType(), newLen);
		int preserveLen = Math.min(oldLen, newLen);
		if (preserveLen > 0)
		{
			System.arraycopy(array, 0, newArray, 0, preserveLen);
		}
		return newArray;
	}

	private DixiResultEvent mergeEvents()
	{
		DixiResultEvent mergedEvent = new DixiResultEvent();

		short[] all_audio = new short[0];
		float[] all_wordsEndTimes = new float[0];
		float[] all_phonesEndTimes = new float[0];
		float[] all_marksEndTimes = new float[0];
		int[] all_words2tokens = new int[0];
		ArrayList<String> all_marks = new ArrayList<String>();
		ArrayList<String> all_phones = new ArrayList<String>();
		ArrayList<String> all_tokens =  new ArrayList<String>();
		ArrayList<String> all_words = new ArrayList<String>();

		float wordsOffset = 0;
		float phonesOffset = 0;
		float marksOffset = 0;
		int tokensOffset = 0;

		for (DixiResultEvent event : events)
		{
			// Info from later events overwrites same-named info from earlier ones; the three keys
			// set after the loop override all of them.
			for (String name : event.getInfoNames())
			{
				mergedEvent.setInfo(name, event.getInfo(name));
			}

			short[] audio = event.getAudio();
			if (audio.length > 0)
			{
				int max = all_audio.length;
				all_audio = (short[]) growArray(all_audio, max + audio.length);

				System.arraycopy(audio, 0, all_audio, max, audio.length);
			}

			float[] wordsEndTimes = event.getWordsEndTimes();
			if (wordsEndTimes.length > 0)
			{
				int max = all_wordsEndTimes.length;
				all_wordsEndTimes = (float[]) growArray(all_wordsEndTimes, max + wordsEndTimes.length);

				// Times are shifted in place inside the event's own array, then the offset becomes
				// that event's last shifted value; ends {0.5, 1.2} then {0.4, 0.9} merge to {0.5,
				// 1.2, 1.6, 2.1}.
				for (int index = 0; index < wordsEndTimes.length; ++index)
				{
					wordsEndTimes[index] += wordsOffset;
				}
				wordsOffset = wordsEndTimes[wordsEndTimes.length-1];

				System.arraycopy(wordsEndTimes, 0, all_wordsEndTimes, max, wordsEndTimes.length);
			}

			int[] words2tokens = event.getWords2Tokens();
			if (words2tokens.length > 0)
			{
				int max = all_words2tokens.length;
				all_words2tokens = (int[]) growArray(all_words2tokens, max + words2tokens.length);

				// Token indices are shifted to start one past the previous event's last mapped
				// token; maps {0, 1, 1} then {0, 2} give {0, 1, 1, 2, 4}, with the offset moving
				// from 2 to 5.
				for (int index = 0; index < words2tokens.length; ++index)
				{
					words2tokens[index] += tokensOffset;
				}
				tokensOffset = words2tokens[words2tokens.length-1]+1;

				System.arraycopy(words2tokens, 0, all_words2tokens, max, words2tokens.length);
			}

			float[] phonesEndTimes = event.getPhonesEndTimes();
			if (phonesEndTimes.length > 0)
			{
				int max = all_phonesEndTimes.length;
				all_phonesEndTimes = (float[]) growArray(all_phonesEndTimes, max + phonesEndTimes.length);

				for (int index = 0; index < phonesEndTimes.length; ++index)
				{
					phonesEndTimes[index] += phonesOffset;
				}
				phonesOffset = phonesEndTimes[phonesEndTimes.length-1];

				System.arraycopy(phonesEndTimes, 0, all_phonesEndTimes, max, phonesEndTimes.length);
			}

			float[] marksEndTimes = event.getMarksEndTimes();
			if (marksEndTimes.length > 0)
			{
				int max = all_marksEndTimes.length;
				all_marksEndTimes = (float[]) growArray(all_marksEndTimes, max + marksEndTimes.length);

				for (int index = 0; index < marksEndTimes.length; ++index)
				{
					marksEndTimes[index] += marksOffset;
				}
				marksOffset = marksEndTimes[marksEndTimes.length-1];

				System.arraycopy(marksEndTimes, 0, all_marksEndTimes, max, marksEndTimes.length);

				// Mark labels are appended only for events that have mark end times, so an event
				// with labels but no times contributes no marks.
				all_marks.addAll(Arrays.asList(event.getMarks()));
			}

			all_tokens.addAll(Arrays.asList(event.getTokens()));
			all_words.addAll(Arrays.asList(event.getWords()));
			all_phones.addAll(Arrays.asList(event.getPhones()));
		}

		mergedEvent.setInfo("text_id",currentTextID);
		mergedEvent.setInfo("sentence_id","0");
		mergedEvent.setInfo("last_sentence","true");

		mergedEvent.audio = all_audio;
		mergedEvent.wordsEndTimes = all_wordsEndTimes;
		mergedEvent.phonesEndTimes = all_phonesEndTimes;
		mergedEvent.marksEndTimes = all_marksEndTimes;
		mergedEvent.words2tokens = all_words2tokens;
		mergedEvent.tokens = all_tokens.toArray(new String[]{});
		mergedEvent.words = all_words.toArray(new String[]{});
		mergedEvent.phones = all_phones.toArray(new String[]{});
		mergedEvent.marks = all_marks.toArray(new String[]{});

		return mergedEvent;
	}

	public abstract void mergedEvent(DixiEvent mergedEvent);

}
