package privelin.id.l2f.jdixi;

/**
 * Implemented by JDixiInputStream and MergingEventListener and attached through
 * JDixi.dixi_registerListener.
 */
public interface IDixiEventListener {	
	/**
	 * Callback method invoked for every event raised by the Dixi TTS engine.
	 * 
	 * @param evt event data arguments
	 */	
	public void event(DixiEvent evt);
}
