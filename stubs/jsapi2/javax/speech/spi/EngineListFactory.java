// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech.spi;

import javax.speech.EngineList;
import javax.speech.EngineMode;

public interface EngineListFactory {
	/**
	 * The modes this factory offers for the request, or null for none.
	 */
	EngineList createEngineList(EngineMode require) throws SecurityException;
}
