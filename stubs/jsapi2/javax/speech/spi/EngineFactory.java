// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech.spi;

import javax.speech.Engine;
import javax.speech.EngineException;

public interface EngineFactory {
	Engine createEngine() throws IllegalArgumentException, EngineException, SecurityException;
}
