// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech;

public class SpeechLocale {
	private final String language;
	private final String country;

	public SpeechLocale(String language, String country) {
		this.language = language;
		this.country = country;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SpeechLocale)) {
			return false;
		}
		SpeechLocale locale = (SpeechLocale) other;
		return language.equals(locale.language) && country.equals(locale.country);
	}

	@Override
	public int hashCode() {
		return language.hashCode() * 31 + country.hashCode();
	}
}
