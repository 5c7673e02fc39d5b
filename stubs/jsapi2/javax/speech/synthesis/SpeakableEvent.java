// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech.synthesis;

/**
 * What happens to a queued item; the text info is the word or the phone for WORD_STARTED and
 * PHONEME_STARTED.
 */
public class SpeakableEvent {
	public static final int TOP_OF_QUEUE = 0x7000001;
	public static final int SPEAKABLE_STARTED = 0x7000002;
	public static final int SPEAKABLE_ENDED = 0x7000004;
	public static final int SPEAKABLE_CANCELLED = 0x7000020;
	public static final int WORD_STARTED = 0x7000040;
	public static final int PHONEME_STARTED = 0x7000080;
	public static final int DEFAULT_MASK = SPEAKABLE_STARTED | SPEAKABLE_ENDED | SPEAKABLE_CANCELLED;

	private final int id;
	private final int requestId;
	private final String textInfo;

	public SpeakableEvent(Object source, int id, int requestId, String textInfo) {
		this.id = id;
		this.requestId = requestId;
		this.textInfo = textInfo;
	}

	public int getId() {
		return id;
	}

	public int getRequestId() {
		return requestId;
	}

	public String getTextInfo() {
		return textInfo;
	}

	@Override
	public String toString() {
		String name;
		switch (id) {
		case TOP_OF_QUEUE: name = "TOP_OF_QUEUE"; break;
		case SPEAKABLE_STARTED: name = "SPEAKABLE_STARTED"; break;
		case SPEAKABLE_ENDED: name = "SPEAKABLE_ENDED"; break;
		case SPEAKABLE_CANCELLED: name = "SPEAKABLE_CANCELLED"; break;
		case WORD_STARTED: name = "WORD_STARTED"; break;
		case PHONEME_STARTED: name = "PHONEME_STARTED"; break;
		default: name = "0x" + Integer.toHexString(id);
		}
		return name + " request " + requestId + (textInfo != null ? " \"" + textInfo + "\"" : "");
	}
}
