// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech.synthesis;

/**
 * Something to speak, given as markup (SSML).
 */
public interface Speakable {
	String getMarkupText();
}
