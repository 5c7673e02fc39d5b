// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech.synthesis;

public class PhoneInfo {
	private final String phoneme;
	private final int duration;

	/**
	 * @param duration in milliseconds
	 */
	public PhoneInfo(String phoneme, int duration) {
		this.phoneme = phoneme;
		this.duration = duration;
	}

	public String getPhoneme() {
		return phoneme;
	}

	public int getDuration() {
		return duration;
	}
}
