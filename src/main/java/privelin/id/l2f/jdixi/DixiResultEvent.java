/*
 * Holds one synthesis result: parallel label arrays with end times, a word-to-token index map and
 * 16-bit mono audio, all null until subclass or package code fills them. Each getter hands back
 * the stored array itself, or a fresh empty array while the field is null, so callers never see
 * null. getAudioBytes and getAudioFormat describe the same audio as raw bytes and as a format.
 */
package privelin.id.l2f.jdixi;

import javax.sound.sampled.AudioFormat;

public class DixiResultEvent extends DixiEvent {
	private final static int sampleSizeBytes = 2;
	/**
	 * Only getAudioFormat reads this rate.
	 */
	protected int sampleRate = 16000;
	
	protected String[] marks; 
	protected String[] tokens; 
	protected String[] words;  	
	protected int[] words2tokens;
	protected String[] phones; 
    protected float[] marksEndTimes; 
    protected float[] phonesEndTimes; 
    protected float[] wordsEndTimes;
    protected short[] audio;

    public DixiResultEvent() {
    	this._id = EVENT_RESULT;
        init();
	}
    
    @Override
    protected void finalize() {
    	init();
    }
    
    private void init() {
    	marks = null; 
    	tokens = null; 
    	words = null;  	
    	words2tokens = null;
    	phones = null; 
        marksEndTimes = null; 
        phonesEndTimes = null; 
        wordsEndTimes = null;
        audio = null;
    }
    
    public float[] getWordsEndTimes() {
    	return (wordsEndTimes != null ? wordsEndTimes : new float[0]);
    }
    
    public String[] getWords() {
    	return (words != null ? words : new String[0]);
    }
    
    public String[] getTokens() {
    	return (tokens != null ? tokens : new String[0]);
    }
    
    public int[] getWords2Tokens() {
    	return (words2tokens != null ? words2tokens : new int[0]);
    }
    
    public float[] getPhonesEndTimes() {
    	return (phonesEndTimes != null ? phonesEndTimes : new float[0]);
    }
    
    public String[] getPhones() {
    	return (phones!= null ? phones : new String[0]);
    }
    
    public float[] getMarksEndTimes() {
    	return (marksEndTimes != null ? marksEndTimes : new float[0]);
    }
    
    public String[] getMarks() {
    	return (marks != null ? marks : new String[0]);
    }
        
    public short[] getAudio() {
    	return (audio != null ? audio : new short[0]);
    }
    
	/**
	 * Each sample becomes two bytes, low byte first, matching the signed little-endian format
	 * below; 0x1234 gives 0x34 then 0x12, and -1 gives 0xFF, 0xFF.
	 */
	public byte[] getAudioBytes() {
		if (audio != null) {
	        byte[] sample_bytes = new byte[sampleSizeBytes * audio.length];
	        
	        // 16-bit samples written little-endian
	        for(int i = 0, j = 0; i < audio.length; i++) {
	        	 sample_bytes[j++] = (byte) (audio[i] & 0x00ff);
	        	 sample_bytes[j++] = (byte) ((audio[i] & 0xff00) >> 8);
	        }
			return sample_bytes;
		}
		return new byte[0];
	}

	public AudioFormat getAudioFormat() {
		// Arguments are the rate, 16 bits, one channel, signed and not big-endian.
		return new AudioFormat(sampleRate, 16, 1, true, false);
	}
}
