// Stand-in for the JSAPI 2 JSE base type of the same name: only what JDixi calls.
package org.jvoicexml.jsapi2.jse;

import java.io.InputStream;

/**
 * The audio of one queued item and where it is to be played (null: the default device).
 */
public class BaseAudioSegment {
	private final String mediaLocator;
	private final InputStream stream;

	public BaseAudioSegment(String markup, InputStream stream) {
		this(null, markup, stream);
	}

	public BaseAudioSegment(String mediaLocator, String markup, InputStream stream) {
		this.mediaLocator = mediaLocator;
		this.stream = stream;
	}

	public String getMediaLocator() {
		return mediaLocator;
	}

	public InputStream getInputStream() {
		return stream;
	}
}
