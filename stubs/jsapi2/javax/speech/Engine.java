// Stand-in for the Java Speech API 2 (JSR 113) type of the same name: only what JDixi calls.
package javax.speech;

/**
 * An engine whose state is a set of bits.
 */
public interface Engine {
	long ALLOCATED = 0x1;
	long DEALLOCATED = 0x4;
	long PAUSED = 0x10;
	long RESUMED = 0x20;

	void allocate() throws EngineException;

	void deallocate() throws EngineException;

	void pause();

	void resume();

	long getEngineState();

	/**
	 * Blocks until every bit of state is set in the engine's state.
	 */
	void waitEngineState(long state) throws InterruptedException;

	AudioManager getAudioManager();

	EngineMode getEngineMode();
}
