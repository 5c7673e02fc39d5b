/*
 * Wraps a markup string as a Speakable, returning it unchanged from getMarkupText.
 */
package privelin.id.l2f.jdixi.jsapi2;

import javax.speech.synthesis.Speakable;

public class DixiSpeakable implements Speakable {

	private String text;
	
	public DixiSpeakable(String text) {
		super();
		this.text = text;
	}

	@Override
	public String getMarkupText() {
		return text;
	}
	
}
