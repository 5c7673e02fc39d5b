// Stand-in for the JSAPI 2 JSE base type of the same name: only what JDixi calls.
package org.jvoicexml.jsapi2.jse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.speech.AudioManager;

/**
 * Plays the engine's audio on the default line, or writes it to the file that a file: media
 * locator names.
 */
public class JseBaseAudioManager implements AudioManager {
	private volatile String mediaLocator;
	private volatile AudioFormat engineAudioFormat;

	@Override
	public String getMediaLocator() {
		return mediaLocator;
	}

	@Override
	public void setMediaLocator(String locator) {
		mediaLocator = locator;
	}

	public AudioFormat getEngineAudioFormat() {
		return engineAudioFormat;
	}

	public void setEngineAudioFormat(AudioFormat format) {
		engineAudioFormat = format;
	}

	/**
	 * Opens where one item's audio goes, in the engine's format. For a file: locator the bytes
	 * are written there as a WAV file on close, replacing the item before.
	 */
	public OutputStream openOutput(String locator) throws IOException, LineUnavailableException {
		final AudioFormat format = engineAudioFormat;
		if (locator != null && locator.startsWith("file:")) {
			final File file = new File(URI.create(locator));
			return new ByteArrayOutputStream() {
				@Override
				public void close() throws IOException {
					AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(buf, 0, count), format,
							count / format.getFrameSize()), AudioFileFormat.Type.WAVE, file);
				}
			};
		}
		final SourceDataLine line = AudioSystem.getSourceDataLine(format);
		line.open(format);
		line.start();
		return new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				line.write(b, off, len);
			}

			@Override
			public void close() {
				line.drain();
				line.close();
			}
		};
	}
}
