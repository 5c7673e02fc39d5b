/*
 * Carries an engine event as an integer kind plus a map of string name/value details. Subclasses
 * fix the kind in their constructors and fill details through setInfo, which only subclasses and
 * this package can call; listeners read the details back.
 */
package privelin.id.l2f.jdixi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public class DixiEvent implements Serializable {
	private static final long serialVersionUID = -1L;
	
    public static final int EVENT_ALLOCATING_RESOURCES = 1000;
    public static final int EVENT_ALLOCATED = 1001;
    public static final int EVENT_DEALLOCATING_RESOURCES = 1002;
    public static final int EVENT_DEALLOCATED = 1003;
    public static final int EVENT_PAUSED = 1004;
    public static final int EVENT_RESUMED = 1006;
    public static final int EVENT_UTTERANCE = 2000;
    public static final int EVENT_RESULT = 2001;
    public static final int EVENT_QUEUE_EMPTY = 2002;
    public static final int EVENT_QUEUE_NOT_EMPTY = 2003;
    
    
	protected int _id = 0;
	private HashMap<String, String> _info = new HashMap<String, String>();

	public int getID() {
		return _id;
	}
	
	
	public String getInfo(String name) {
		return _info.get(name);
	}
	
	/**
	 * Returns the map's live key view, so names added later show up in it.
	 */
	public Set<String> getInfoNames() {
		return _info.keySet();
	}
	
	protected void setInfo(String name, String value) {
		_info.put(name, value);
	}
}
