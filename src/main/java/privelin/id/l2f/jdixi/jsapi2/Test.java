/*
 * Runs a manual check of the Dixi engine. It registers the engine list factory, asks for engines
 * matching the default synthesizer mode, creates the first one, allocates it and speaks a
 * Portuguese greeting, printing every speakable event it receives. It then waits for a key press.
 */
package privelin.id.l2f.jdixi.jsapi2;

import java.io.IOException;

import javax.speech.Engine;
import javax.speech.EngineException;
import javax.speech.EngineList;
import javax.speech.EngineManager;
import javax.speech.EngineMode;
import javax.speech.synthesis.SpeakableEvent;
import javax.speech.synthesis.SpeakableListener;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerMode;

public class Test {

private class DixiEventListener implements SpeakableListener {

		public DixiEventListener() {		
		}
		
		@Override
		public void speakableUpdate(SpeakableEvent e) {
			System.out.println("speakableEvent: " + e);
		}
		
	}
	
	private void doIt() {		
		// Set before any EngineManager call, so it is in place when engines are listed and
		// created.
		System.setProperty("javax.speech.supports.audio.management", "true");
		try {
			// Loading the class by name runs its static initialization; a missing class is only
			// printed.
			Class.forName("privelin.id.l2f.protocols.ExtensionsManager");
		} catch (ClassNotFoundException e2) {
			e2.printStackTrace();
		}
		try {
			EngineManager.registerEngineListFactory("privelin.id.l2f.jdixi.jsapi2."
					+ "JDixiEngineListFactory");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		EngineList engineList = EngineManager.availableEngines(SynthesizerMode.DEFAULT);
		System.out.println("Matching engines: " + engineList.size());
		
		if (engineList.size() > 0) {
			
			EngineMode mode = engineList.elementAt(0);
			
			Synthesizer synthesizer = null;
			try {
				synthesizer = (Synthesizer)EngineManager.createEngine(mode);
			} catch (EngineException e) {
				e.printStackTrace();
				return;
			}
			
			synthesizer.addSpeakableListener(new DixiEventListener());
			// Adds phoneme-started events to the mask so the listener receives them too.
			synthesizer.setSpeakableMask(synthesizer.getSpeakableMask() | SpeakableEvent.PHONEME_STARTED);

			try {
				synthesizer.allocate();
				// Blocks until allocation completes; on failure the error is printed and speaking
				// is still attempted.
				synthesizer.waitEngineState(Engine.ALLOCATED);
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}

			try {
				synthesizer.speak("Boa noite. " + "Bem vindo ao servi\u00e7o de bolsa telef\u00f3nica. " +
					"A qualquer momento pode dizer ajuda", null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				// Reading stdin keeps the program from returning while queued speech plays.
				System.in.read();
			} catch (IOException e) {
			}
		}
		else { // engine not found
			System.err.println("No engine for required features");
		}
		
		
		
	}

	public static void main(String[] args) {
		new Test().doIt();
	}

}
