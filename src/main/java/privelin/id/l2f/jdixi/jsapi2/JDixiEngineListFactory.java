/*
 * Reads a Dixi XML config once, when the factory is constructed, into one JSAPI2 synthesizer mode
 * that lists a Voice for each configured voice, and answers engine list queries against that mode.
 * Each voice element's name, type and args become a VoiceDescriptor. getVoice turns each
 * descriptor into a Voice with a gender, an age category and a locale taken from the voice's base
 * directory. createEngineList returns the whole mode, a copy cut down to the requested voices, or
 * null when the config was missing, the request names another engine or no voice matches.
 */
package privelin.id.l2f.jdixi.jsapi2;

import privelin.id.l2f.jdixi.VoiceDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.speech.EngineList;
import javax.speech.EngineMode;
import javax.speech.SpeechLocale;
import javax.speech.spi.EngineListFactory;
import javax.speech.synthesis.SynthesizerMode;
import javax.speech.synthesis.Voice;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JDixiEngineListFactory implements EngineListFactory {

	private static final String CONFIG_FILE = "DixiAPI.xml";
	/**
	 * Stays null when the config file is absent, and then every createEngineList call returns
	 * null.
	 */
	private final JDixiMode jDixiMode;
	
	public JDixiEngineListFactory() {		
		// The path comes from the dixi.jsapi2.configFile system property, or else DixiAPI.xml
		// relative to the working directory.
		String configFile = System.getProperty("dixi.jsapi2.configFile", CONFIG_FILE);
		File tmpConfigFile = new File(configFile);
		if (tmpConfigFile.exists())
			jDixiMode = getEngineMode(tmpConfigFile);
		else {
			jDixiMode = null;
			System.err.println(getClass().getCanonicalName() + ": cannot find Dixi config file: " + tmpConfigFile);
		}
	}
	
	private Voice getVoice(VoiceDescriptor dixiDesc) {
		// JSAPI2 gender codes: 2 male, 1 female, 4 neutral
		int gender;
		switch (dixiDesc.getGender()) {
		case male:
			gender = 2;
			break;
		case female:
			gender = 1;
			break;
		default:
			gender = 4;
			break;
		}
		int age = getClosestAge(dixiDesc.getAge());
		int variant = -1;
		String language = "pt";
		String country = "PT";
		// The parent directory's name is the language and the grandparent's name is the country,
		// so data/PT/pt/voice1 gives language pt and country PT. If the path does not exist or is
		// too shallow, pt and PT are kept.
		File voiceConfigFile = new File(dixiDesc.getBasedir());
		if (voiceConfigFile.exists() && voiceConfigFile.getParentFile() != null && voiceConfigFile.getParentFile().getParentFile() != null) {
			language = voiceConfigFile.getParentFile().getName();
			country = voiceConfigFile.getParentFile().getParentFile().getName();
		}
		return new Voice(new SpeechLocale(language, country),
				dixiDesc.getName(), gender, age, variant);
	}

	// Maps an age onto the nearest JSAPI2 age category, splitting at the midpoints between categories
	private int getClosestAge(int age) {
		// Thresholds are tested in ascending order, and the first one the age does not exceed
		// picks the category; any age above the last threshold gets the final category.
		if (age <= -2147385344)
			return -2147418112;
		if (age <= -2147287040)
			return -2147352576;
		if (age <= -2147090432)
			return -2147221504;
		if (age <= -2146697216)
			return -2146959360;
		return -2146435072;
	}

	private JDixiMode getEngineMode(File configFile) {
		final List<Voice> voices = new ArrayList<Voice>();
		
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(configFile);
			Node macrocomponentNode = (Node)xpath.evaluate("/macrocomponent", document, XPathConstants.NODE);
			// Voices are read from /macrocomponent/voices/voice, and each args/arg child becomes a
			// property on that voice's descriptor.
			NodeList voicesNodeList = (NodeList)xpath.evaluate("voices/voice", macrocomponentNode, XPathConstants.NODESET);
			for (int i = 0 ; i < voicesNodeList.getLength() ; i++) {
			    String voiceName = xpath.evaluate("@name", voicesNodeList.item(i));
			    String componentName = xpath.evaluate("@type", voicesNodeList.item(i));
				VoiceDescriptor voiceDescriptor = new VoiceDescriptor(voiceName, componentName);
				NodeList voicesArgsNodeList = (NodeList)xpath.evaluate("args/arg", voicesNodeList.item(i), XPathConstants.NODESET);
				for (int j = 0 ; j < voicesArgsNodeList.getLength() ; j++) {
					final String argName = voicesArgsNodeList.item(j).getAttributes().getNamedItem("name").getNodeValue();
					final String argValue = voicesArgsNodeList.item(j).getAttributes().getNamedItem("value").getNodeValue();
			        System.out.println("name: " + argName + " value: " + argValue);
					voiceDescriptor.setProperty(argName, argValue);
				}
				voices.add(getVoice(voiceDescriptor));
			}
		} catch (Exception e) {
			// Any exception ends parsing; voices already collected are kept, and a mode is still
			// built from them, possibly with no voices.
			e.printStackTrace();
		}
		
		return new JDixiMode("Dixi", "Dixi",
				voices.toArray(new Voice[0]), configFile.getAbsolutePath());
	}
	
	@Override
	public EngineList createEngineList(EngineMode engMode) throws SecurityException {
		if (jDixiMode != null) {
			// A null request means no constraint, so the full configured mode is listed.
			if (engMode == null)
				return new EngineList(new SynthesizerMode[] { jDixiMode });
			if (engMode instanceof SynthesizerMode) {
				SynthesizerMode synthMode = (SynthesizerMode) engMode;
				// A request naming another engine gets null.
				if (synthMode.getEngineName() != null && !synthMode.getEngineName().equals(jDixiMode.getEngineName()))
					return null;
				Voice[] voices = jDixiMode.getVoices();
				// Each requested voice, in request order, takes the first configured voice it
				// matches. With configured voices [A, B] and a request matching only B, the result
				// is [B]; a configured voice appears twice if two requested voices match it.
				if (synthMode.getVoices() != null) {
					List<Voice> tmpVoices = new ArrayList<Voice>();
					for (Voice voice: synthMode.getVoices()) {
						for (Voice dixiVoice: voices) {
							if (dixiVoice.match(voice)) {
								tmpVoices.add(dixiVoice);
								break;
							}
						}
					}
					// If no voice matched, the method returns null rather than a mode without
					// voices.
					if (tmpVoices.size() > 0)
						voices = tmpVoices.toArray(new Voice[0]);
					else
						return null;
				}
				// The new mode takes the request's engine name, which may be null, has no mode
				// name, and keeps the config path so the synthesizer can load it.
				SynthesizerMode mode = new JDixiMode(synthMode.getEngineName(), null, voices, jDixiMode.getConfigFile());
				return new EngineList(new SynthesizerMode[] { mode });
			}			
		}
		// Also reached for requests that are not a SynthesizerMode.
		return null;
	}

}
