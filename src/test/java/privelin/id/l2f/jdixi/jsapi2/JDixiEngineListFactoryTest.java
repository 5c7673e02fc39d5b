/*
 * Checks the modes the factory offers: one mode listing the voices of the config file. The config
 * is DixiAPI.xml, or the file named by the dixi.jsapi2.configFile system property, and each
 * voice's locale comes from its base directory. A request narrows the voices to those matching a
 * requested voice. A request that matches nothing, is not a synthesizer mode or names another
 * engine gets null. The property is cleared after each test so it does not carry over.
 */
package privelin.id.l2f.jdixi.jsapi2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.speech.EngineList;
import javax.speech.EngineMode;
import javax.speech.SpeechLocale;
import javax.speech.synthesis.SynthesizerMode;
import javax.speech.synthesis.Voice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JDixiEngineListFactoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearConfigProperty() {
		System.clearProperty("dixi.jsapi2.configFile");
	}

	/**
	 * The tests expect the first mode to be a SynthesizerMode.
	 */
	private static Voice[] voices(EngineList list) {
		return ((SynthesizerMode) list.elementAt(0)).getVoices();
	}

	@Test
	public void configuredVoicesAreOffered() {
		EngineList list = new JDixiEngineListFactory().createEngineList(SynthesizerMode.DEFAULT);
		assertEquals(1, list.size());
		Voice[] voices = voices(list);
		assertEquals(2, voices.length);
		assertEquals("tomas", voices[0].getName());
		assertEquals(2, voices[0].getGender());
		assertEquals(-2146435072, voices[0].getAge());
		assertEquals(new SpeechLocale("pt", "PT"), voices[0].getSpeechLocale());
		assertEquals("ines", voices[1].getName());
		assertEquals(1, voices[1].getGender());
		// The mode carries the config path made absolute.
		assertEquals(new File("DixiAPI.xml").getAbsolutePath(), ((JDixiMode) list.elementAt(0)).getConfigFile());
	}

	@Test
	public void localeComesFromTheBasedirAndTheConfigFromTheProperty() throws IOException {
		// A base directory ending in BR/pt/rita gives the locale pt-BR: the language comes from
		// the directory above the voice's, and the country from the one above that.
		File basedir = folder.newFolder("BR", "pt", "rita");
		File config = folder.newFile("other.xml");
		FileOutputStream out = new FileOutputStream(config);
		out.write(("<macrocomponent><voices><voice name=\"rita\" type=\"hts\"><args>"
				+ "<arg name=\"basedir\" value=\"" + basedir + "\"/></args></voice></voices></macrocomponent>")
				.getBytes("UTF-8"));
		out.close();
		System.setProperty("dixi.jsapi2.configFile", config.getPath());

		Voice voice = voices(new JDixiEngineListFactory().createEngineList(null))[0];
		assertEquals("rita", voice.getName());
		assertEquals(4, voice.getGender());
		assertEquals(new SpeechLocale("pt", "BR"), voice.getSpeechLocale());
	}

	@Test
	public void aMissingConfigOffersNoEngine() {
		System.setProperty("dixi.jsapi2.configFile", new File(folder.getRoot(), "none.xml").getPath());
		// A config that cannot be read gives null, not an empty list.
		assertNull(new JDixiEngineListFactory().createEngineList(SynthesizerMode.DEFAULT));
	}

	@Test
	public void requestedVoicesKeepTheirFirstMatch() {
		JDixiEngineListFactory factory = new JDixiEngineListFactory();
		SpeechLocale pt = new SpeechLocale("pt", "PT");
		// The first requested voice asks only for gender 1 and the second only for pt-PT; ines,
		// matching the first, comes before tomas, and each voice appears once.
		SynthesizerMode female = new SynthesizerMode("Dixi", null, null, null, null,
				new Voice[] { new Voice(null, null, 1, -1, -1), new Voice(pt, null, -1, -1, -1) });
		EngineList list = factory.createEngineList(female);
		Voice[] voices = voices(list);
		assertEquals(2, voices.length);
		assertEquals("ines", voices[0].getName());
		assertEquals("tomas", voices[1].getName());
		assertEquals("Dixi", list.elementAt(0).getEngineName());

		// An en-US request, a plain EngineMode and another engine name each give null.
		assertNull(factory.createEngineList(new SynthesizerMode(new SpeechLocale("en", "US"))));
		assertNull(factory.createEngineList(new EngineMode()));
		assertNull(factory.createEngineList(new SynthesizerMode("Other", null, null, null, null, null)));
	}
}
