// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.speech.spi.EngineFactory;
import javax.speech.spi.EngineListFactory;

/**
 * Finds engines through the registered engine list factories.
 */
public class EngineManager {
	private static final Map<String, EngineListFactory> factories = new LinkedHashMap<String, EngineListFactory>();

	/**
	 * Makes the factory by reflection; a class already registered is not made again.
	 */
	public static synchronized void registerEngineListFactory(String className) throws EngineException {
		if (factories.containsKey(className)) {
			return;
		}
		try {
			factories.put(className, (EngineListFactory) Class.forName(className).newInstance());
		} catch (Exception e) {
			throw new EngineException("cannot register " + className + ": " + e);
		}
	}

	/**
	 * Joins the modes that each factory offers for the request.
	 */
	public static synchronized EngineList availableEngines(EngineMode require) {
		List<EngineMode> modes = new ArrayList<EngineMode>();
		for (EngineListFactory factory : factories.values()) {
			EngineList list = factory.createEngineList(require);
			for (int i = 0; list != null && i < list.size(); i++) {
				modes.add(list.elementAt(i));
			}
		}
		return new EngineList(modes.toArray(new EngineMode[0]));
	}

	public static Engine createEngine(EngineMode require) throws EngineException {
		EngineList list = availableEngines(require);
		for (int i = 0; i < list.size(); i++) {
			if (list.elementAt(i) instanceof EngineFactory) {
				return ((EngineFactory) list.elementAt(i)).createEngine();
			}
		}
		throw new EngineException("no engine for the required features");
	}
}
