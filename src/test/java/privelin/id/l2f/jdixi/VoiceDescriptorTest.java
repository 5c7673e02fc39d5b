/*
 * Checks how a voice descriptor reads its type and properties: type names, property keys and
 * gender values match regardless of case. setProperty returns false for an age that doesn't parse
 * or a key it does not know.
 */
package privelin.id.l2f.jdixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VoiceDescriptorTest {

	@Test
	public void propertiesAndTypeNameSetTheVoice() {
		VoiceDescriptor voice = new VoiceDescriptor("ines", "HTS");
		assertEquals(VoiceDescriptor.VoiceType.hts, voice.getType());
		assertEquals(VoiceDescriptor.VoiceType.clunits, new VoiceDescriptor("tomas", "Clunits").getType());

		assertTrue(voice.setProperty("BaseDir", "voices/PT/pt/ines"));
		assertTrue(voice.setProperty("gender", "Female"));
		assertTrue(voice.setProperty("age", "30"));
		assertEquals("voices/PT/pt/ines", voice.getBasedir());
		assertEquals(VoiceDescriptor.Gender.female, voice.getGender());
		assertEquals(30, voice.getAge());
	}

	@Test
	public void badValuesAndUnknownKeysAreRefused() {
		VoiceDescriptor voice = new VoiceDescriptor("tomas", VoiceDescriptor.VoiceType.clunits);
		// The failed parse leaves the age as it was, 40.
		assertFalse(voice.setProperty("age", "old"));
		assertEquals(40, voice.getAge());
		assertFalse(voice.setProperty("pitch", "high"));
		// An unknown gender is accepted and stored as unknown, whereas an unknown key is refused.
		assertTrue(voice.setProperty("gender", "robot"));
		assertEquals(VoiceDescriptor.Gender.unknown, voice.getGender());
	}
}
