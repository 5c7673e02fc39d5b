/*
 * Checks that a result event turns its 16-bit samples into bytes low byte first, and that its
 * audio format describes them as 16 kHz mono signed PCM, little-endian, so the bytes and the
 * format agree.
 */
package privelin.id.l2f.jdixi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

public class DixiResultEventTest {

	@Test
	public void audioBytesAreLittleEndianInTheEventFormat() {
		DixiResultEvent event = new DixiResultEvent();
		// A new event has no audio and yields an empty byte array.
		assertEquals(0, event.getAudioBytes().length);
		event.audio = new short[] { 0x1234, -2 };
		// 0x1234 becomes 0x34 then 0x12, and -2 is 0xfffe as a short, so its low byte 0xfe comes
		// before 0xff.
		assertArrayEquals(new byte[] { 0x34, 0x12, (byte) 0xfe, (byte) 0xff }, event.getAudioBytes());

		AudioFormat format = event.getAudioFormat();
		assertEquals(16000f, format.getSampleRate(), 0f);
		assertEquals(16, format.getSampleSizeInBits());
		assertEquals(1, format.getChannels());
		assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
		assertFalse(format.isBigEndian());
	}
}
