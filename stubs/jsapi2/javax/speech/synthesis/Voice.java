// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech.synthesis;

import javax.speech.SpeechLocale;

/**
 * A voice; as a request, null and -1 mean any value.
 */
public class Voice {
	private final SpeechLocale locale;
	private final String name;
	private final int gender;
	private final int age;
	private final int variant;

	public Voice(SpeechLocale locale, String name, int gender, int age, int variant) {
		this.locale = locale;
		this.name = name;
		this.gender = gender;
		this.age = age;
		this.variant = variant;
	}

	public SpeechLocale getSpeechLocale() {
		return locale;
	}

	public String getName() {
		return name;
	}

	public int getGender() {
		return gender;
	}

	public int getAge() {
		return age;
	}

	/**
	 * True when every attribute that require sets equals this voice's.
	 */
	public boolean match(Voice require) {
		return (require.locale == null || require.locale.equals(locale))
				&& (require.name == null || require.name.equals(name))
				&& (require.gender == -1 || require.gender == gender)
				&& (require.age == -1 || require.age == age)
				&& (require.variant == -1 || require.variant == variant);
	}
}
