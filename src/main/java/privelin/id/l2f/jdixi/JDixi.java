package privelin.id.l2f.jdixi;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * Java wrapper over the native engine. Each public method forwards to a native call with this
 * instance's handle and returns the engine's code.
 */
public class JDixi
{
	/**
	 * Values for the operation argument of speak, passed to the native call unchanged.
	 */
	public final static int SpeakText = 1;
	public final static int SpeakSSML = 2;
	public final static int SpeakFile = 4;
	public final static int SpeakCache = 8;
	
	/**
	 * <br><br>
	 * This enum represents all existing states of the Dixi TTS engine.<br>
	 * Each time the engine transits to a new state, it raises a dixi-on-event notification<br>
	 * containing the new state, in order to notify the state change.<br>
	 * <br><br>
	 * 
	 * @see privelin.id.l2f.jdixi.DixiEvent
	 */
	public enum JDixiState 
	{
		/**
		 * dixi system engine is currently deallocated/disallocated.<br>
		 * This is the initial state when the dixi system is launched.
		 */
	    STATE_DEALLOCATED (0x00),
	    
	    /**
	     * dixi engine is currently allocating resources (Microphone, cluster nodes, etc...).
		 */
	    STATE_ALLOCATING_RESOURCES (0x01),
	    
	    /**
	     * dixi engine is currently deallocating/freeing resources (Microphone, cluster nodes, etc...).
		 */
	    STATE_DEALLOCATING_RESOURCES (0x02),
	    
	    /**
	     * dixi engine process is currently paused.<br>
	     * In this state, the TTS engine does nothing with the given speak/ssml data<br>
	     * until it moves back into the start state with the dixi_resume method invocation.
		 */
	    STATE_PAUSED (0x03),
	    
	    /**
	     * dixi engine process is currently resumed..<br>
	     * In this state, the TTS engine process the data sent to it using it speak methods.
		 */
	    STATE_RESUMED (0x04);

		private int _val = -1;

		/**
		 * getVal is what dixi_waitForState sends to the native side, so these codes must not be
		 * renumbered.
		 */
		private JDixiState(int val) {
			_val = val;
		}

		public int getVal() {
			return _val;
		}
	};
	
	/**
	 * -1 until the constructor obtains a handle from native code, and again once dixi_finalize
	 * releases it.
	 */
	private int handle = -1;
	
	static {
		// Loads jDixi, or jDixiD on Windows when the system property dixi.debug is true.
		// System.loadLibrary maps the name to the platform file, e.g. jDixi.dll. Loading happens
		// here so natives are bound before any instance exists.
		String libraryName = "jDixi";
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1)
		{
			if (Boolean.parseBoolean(System.getProperty("dixi.debug", "false")))
			libraryName += "D";
		}
		System.loadLibrary(libraryName);
			
		// These codes are non-final statics, not compile-time constants, so they cannot be used as
		// case labels in a switch.
		JDixi.DIXI_ERROR = -1;

		JDixi.DIXI_NO_ERROR = 1;
			
		JDixi.DIXI_STATE_CHANGE_ERROR = -7000;

		JDixi.DIXI_ERROR_PARSING_OPTIONS = -7001;

		JDixi.DIXI_NOTHING_TODO = -7002;

		JDixi.DIXI_COMPONENT_EXITING = -7003;

		JDixi.DIXI_XML_ERROR= -7004;

		JDixi.DIXI_INVALID_HANDLE = -7005;

		JDixi.DIXI_INVALID_STATE = -7006;
			
		JDixi.DIXI_FILE_NOT_FOUND = -7007;
									
		JDixi.DIXI_INVALID_OPTIONS = -7008;
							
		JDixi.DIXI_CANNOT_OPEN_FILE_TO_READ = -7009;
			
		JDixi.DIXI_CANNOT_OPEN_FILE_TO_WRITE = -7010;
			
		JDixi.DIXI_INVALID_STATE_TRANSITION = -7011;
			
		JDixi.DIXI_INVALID_OPERATION = -7012;
			
		JDixi.DIXI_VOICE_NOT_FOUND = -7013;
			
		JDixi.DIXI_INVALID_PARAMETERS = -7014;
	}
	
	// Generic values for return codes:
	public static int DIXI_ERROR;	// -1
	public static int DIXI_NO_ERROR;// 1
	
	// specific dixi return codes
	public static int DIXI_STATE_CHANGE_ERROR;
	public static int DIXI_ERROR_PARSING_OPTIONS;
	public static int DIXI_NOTHING_TODO;
	public static int DIXI_COMPONENT_EXITING;
	public static int DIXI_XML_ERROR;
	public static int DIXI_INVALID_HANDLE;
	public static int DIXI_INVALID_STATE;
	public static int DIXI_FILE_NOT_FOUND;
	public static int DIXI_INVALID_OPTIONS;
	public static int DIXI_CANNOT_OPEN_FILE_TO_READ;
	public static int DIXI_CANNOT_OPEN_FILE_TO_WRITE;
	public static int DIXI_INVALID_STATE_TRANSITION;
	public static int DIXI_INVALID_OPERATION;
	public static int DIXI_VOICE_NOT_FOUND;
	public static int DIXI_INVALID_PARAMETERS;
	
	public JDixi(File configFile) {
		
		// Fails before a native handle is requested, so nothing needs releasing on this path.
		if (configFile == null || !configFile.exists()) {
			throw (new RuntimeException("XMLConfig error..."));
		}
		
		handle = dixi_getNewHandle();

		// A negative handle means the native side could not create one.
		if (handle < 0) {
			throw (new RuntimeException("Error allocating..."));
		}
		byte[] path;
		int ret = -1;
		try {
			// Native code expects a NUL-terminated ISO-8859-1 path. Characters outside Latin-1 are
			// encoded as '?'.
			path = (configFile.getAbsolutePath()+'\0').getBytes("iso-8859-1");
			ret = dixi_setArchitectureFile(path, handle);
		} catch (UnsupportedEncodingException ex) {
			throw (new RuntimeException("Error dixi_setArchitectureFile "+ex.getMessage()));
		}
		if (ret != DIXI_NO_ERROR) {
			throw (new RuntimeException("Error dixi_setArchitectureFile"));
		}
	}
	
	@Override
	protected void finalize() {
		// Also reached at collection; after an explicit dixi_finalize there is no handle left to
		// release.
		dixi_finalize();
	}

	/**
	 * Deallocates before releasing the handle. The handle field is -1 afterwards, so a second call
	 * does nothing.
	 */
	public void dixi_finalize() {
		if (handle < 0)
			return;
		dixi_deallocate(handle);
		dixi_releaseHandle(handle);
		handle = -1;
	}
	
	public int dixi_allocate(){
		return dixi_allocate(handle);
	}
	
	/**
	 * Allocates all the required resources for the dixi TTS engine.
	 * This is the first method to be invoked when using the dixi TTS Engine.
	 * <br><br></br></br>
	 * @return The corresponding dixi TTS engine error code. This value can be: DIXI_XML_ERROR, DIXI_INVALID_HANDLE, DIXI_INVALID_STATE or DIXI_NO_ERROR.
	 * <br></br>
	 * <li> DIXI_XML_ERROR:<br>This value is returned when the xmlconfig has not been previously loaded<br> or when some of the modules/configurations of its architecture are invalid.
	 * <li> DIXI_INVALID_HANDLE:<br>This value is returned when the method is invoked with a corrupted dixi_handle.
	 * <li> DIXI_INVALID_STATE:<br>This value is returned when the method is invoked while the engine is <br>already allocating resources or if it is already allocated.
	 * <br></br>
	 */
	private native int dixi_allocate(int dixi_handle);
	
	public int dixi_deallocate() {
		return dixi_deallocate(handle);
	}
	/**
	 * Deallocates all the resources previously allocated using dixi_allocate method.
	 * <br><br></br></br>
	 * @return The corresponding dixi TTS engine error code. This value can be: DIXI_INVALID_HANDLE, DIXI_INVALID_STATE, DIXI_ERROR or DIXI_NO_ERROR.
	 * <br></br>
	 * <li> DIXI_INVALID_HANDLE:<br>This value is returned when the method is invoked with a corrupted dixi_handle.
	 * <li> DIXI_INVALID_STATE:<br>This value is returned when the method is invoked while the engine is <br>already deallocating resources or if it is already deallocated.
	 * <li> DIXI_ERROR:<br>This value is returned when the engine is in some invalid internal state, preventing<br> its correct deallocation.
	 * <br></br>
	 */
	private native int dixi_deallocate(int dixi_handle);
		
	public int dixi_resume() {
		return dixi_resume(handle);
	}
	
	private native int dixi_resume(int dixi_handle);

	public int dixi_pause() {
		return dixi_pause(handle);
	}
	
	private native int dixi_pause(int dixi_handle);
	

	public void dixi_cancel(){
		dixi_cancel(handle);
	}
	private native int dixi_cancel(int dixi_handle);
	
	/**
	 * Cancels one utterance by id through the two-argument native dixi_cancel. Like the other
	 * cancel methods, the return code is dropped.
	 */
	public void dixi_cancelId(int utteranceId){
		dixi_cancel(utteranceId, handle);
	}
	private native int dixi_cancel(int utteranceId, int dixi_handle);

	public void dixi_cancelAll() {
		dixi_cancelAll(handle);
	}
	private native int dixi_cancelAll(int dixi_handle);
	
	
	/**
	 * Trims the text, appends NUL and encodes ISO-8859-1. Null text throws NullPointerException.
	 * ISO-8859-1 is always supported in Java, so the DIXI_ERROR branch is not reached.
	 */
	public int speak(String text, int operation)
	{
		try {
			return dixi_speak((text.trim()+'\0').getBytes("iso-8859-1"), operation, handle);
		} catch (UnsupportedEncodingException ex) {
			return JDixi.DIXI_ERROR;
		}
	}		
	/**
	 * The byte overloads pass bytes unchanged. The caller must supply the NUL terminator and
	 * encoding that the String overloads add.
	 */
	public int speak(byte[] text, int operation)
	{
		return dixi_speak(text, operation, handle);
	}
	public int speak(byte[] text)
	{
		return dixi_speak(text, SpeakText, handle);
	}
	public int speak(String text)
	{
		try {
			return dixi_speak((text.trim()+'\0').getBytes("iso-8859-1"), SpeakText, handle);
		} catch (UnsupportedEncodingException ex) {
			return JDixi.DIXI_ERROR;
		}
	}
	

	private native int dixi_speak(byte[] _text_or_filename, int _type, int dixi_handle);
	
	public int dixi_registerListener(IDixiEventListener listener) {
		return dixi_registerListener(listener, handle);
	}
	private native int dixi_registerListener(IDixiEventListener listener, int dixi_handle);
	
	public int dixi_unRegisterListener(IDixiEventListener listener) {
		return dixi_unRegisterListener(listener, handle);
	}
	private native int dixi_unRegisterListener(IDixiEventListener listener, int dixi_handle);

	public boolean dixi_setParameter(String key, String value) {
		return dixi_setParameter(key, value, handle);
	}
	private native boolean dixi_setParameter(String key, String value, int dixi_handle);

	public String dixi_getParameter(String parameterName) {
		return dixi_getParameter(parameterName, handle);
	}
	private native String dixi_getParameter(String parameterName, int dixi_handle);
	
	public boolean dixi_isAllocated() {
		return dixi_isAllocated(handle);
	}
	private native boolean dixi_isAllocated(int dixi_handle);

	public int dixi_waitForState(JDixiState jDixiState) {
		return dixi_waitForState(jDixiState.getVal(), handle);
	}
	private native int dixi_waitForState(int jDixiState, int dixi_handle);

	public String dixi_getCurrentVoice() {
		return dixi_getCurrentVoice(handle);
	}	
	private native String dixi_getCurrentVoice(int dixi_handle);
	
	/**
	 * Arrays.asList returns a fixed-size list backed by the native array, so add or remove throws
	 * UnsupportedOperationException.
	 */
	public List<String> dixi_getVoices() {
		return Arrays.asList(dixi_getVoices(handle));
	}	
	private native String[] dixi_getVoices(int dixi_handle);
	
	public int dixi_setVoice(String voicename) {
		try {
			// A null name is sent as the text "null", since string concatenation turns null into
			// that text.
			return dixi_setVoice((voicename+'\0').getBytes("iso-8859-1"), handle);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return JDixi.DIXI_ERROR;
	}
	
	private native int dixi_setVoice(byte[] voicename, int dixi_handle);
	
	public int dixi_addVoice(VoiceDescriptor voice) {
		return dixi_addVoice(voice, handle);
	}
	private native int dixi_addVoice(VoiceDescriptor voice, int dixi_handle);

	public int dixi_getQueueSize() {
		return dixi_getQueueSize(handle);
	}	
	private native int dixi_getQueueSize(int dixi_handle);

	static public String dixi_getLicenseParameter(String parameter, String lic_filename) {
		// A null or empty parameter returns null without a native call. A null file name is sent
		// as "null".
		if (parameter != null && parameter.length() > 0) {
			try {
				return dixi_getLicenseParameter((parameter + '\0').getBytes("iso-8859-1"), (lic_filename + '\0').getBytes("iso-8859-1"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	private native static String dixi_getLicenseParameter(byte[] parameter, byte[] lic_filename);

	/**
	 * getNewHandle is called only by the constructor and releaseHandle only by dixi_finalize.
	 */
	private native int dixi_getNewHandle();
	private native int dixi_releaseHandle(int dixi_handle);
	private native int dixi_setArchitectureFile(byte[] arch_file, int dixi_handle);
	
}
