/*
 * Bridges engine callbacks to a pull-style stream. event runs on the engine's side and appends
 * each result's samples to a shared circular buffer, while the read methods drain that buffer from
 * the reader's side. A deallocation event closes the buffer's writing end, which ends the data;
 * other event kinds are ignored.
 */
package privelin.id.l2f.jdixi;

import com.Ostermiller.util.CircularByteBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes engine audio as an InputStream of 16-bit little-endian bytes in
 * DixiResultEvent.getAudioFormat. Construction registers the stream as a listener and throws if
 * that fails; close unregisters it.
 */
public class JDixiInputStream extends InputStream implements IDixiEventListener {

	private JDixi _jDixi = null;
	private CircularByteBuffer _circularBuffer = null;
	
	public JDixiInputStream(JDixi dixi) { 
		_jDixi = dixi;
		// INFINITE_SIZE lets writes from event grow the buffer instead of waiting for readers.
		_circularBuffer = new CircularByteBuffer(CircularByteBuffer.INFINITE_SIZE);
		int ret = _jDixi.dixi_registerListener(this);
		if (ret != JDixi.DIXI_NO_ERROR) {
			throw new RuntimeException("Cannot register to receive events. error="+ret);
		}
	}
	
	public int available() {
		return _circularBuffer.getAvailable(); 
	}

	public int read() throws IOException {
		return _circularBuffer.getInputStream().read();
	}
	
	public int read(byte[] b) throws IOException {
		return _circularBuffer.getInputStream().read(b);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return _circularBuffer.getInputStream().read(b, off, len);
	}

	public void close() throws IOException {
		// Leaves the buffer open; only EVENT_DEALLOCATED closes its writing end.
		_jDixi.dixi_unRegisterListener(this);
	}

	/**
	 * Scratch pair reused for every sample; event is the only method that writes it.
	 */
	private byte[] sampleBytes = new byte[2];
	
	@Override
	public void event(DixiEvent evt) {
        switch (evt.getID()) {
        	case DixiEvent.EVENT_DEALLOCATED: {	
                try {
					_circularBuffer.getOutputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
	        case DixiEvent.EVENT_RESULT:
	        {
	        	DixiResultEvent event = (DixiResultEvent) evt;

	        	short[] samples = event.getAudio();
	        	if (samples != null) {
		            for(short s : samples) {
		            	// Same low-byte-first split as getAudioBytes, written one two-byte sample
		            	// at a time.
		            	sampleBytes[0] = (byte) (s & 0x00ff);
		            	sampleBytes[1] = (byte) ((s & 0xff00) >> 8);
		            	try {
		            		_circularBuffer.getOutputStream().write(sampleBytes);
		            	} catch (IOException e) {
		            		e.printStackTrace();
		            	}
		            }
	           	}
	            break;
	        }
        }
	}


}
