// Stand-in for the JSAPI 2 JSE base type of the same name: only what JDixi calls.
package org.jvoicexml.jsapi2.jse.synthesis;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.speech.AudioManager;
import javax.speech.EngineException;
import javax.speech.EngineMode;
import javax.speech.synthesis.PhoneInfo;
import javax.speech.synthesis.Speakable;
import javax.speech.synthesis.SpeakableEvent;
import javax.speech.synthesis.SpeakableListener;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerMode;
import javax.speech.synthesis.SynthesizerProperties;

import org.jvoicexml.jsapi2.EnginePropertyChangeRequestListener;
import org.jvoicexml.jsapi2.jse.BaseAudioSegment;
import org.jvoicexml.jsapi2.jse.JseBaseAudioManager;

/**
 * Synthesizer base: a queue of items that the engine fills through setWords, setWordsStartTimes,
 * setPhonesInfo and setAudioSegment, played in order by a daemon thread. No lock of this class is
 * held while a handle method runs.
 */
public abstract class JseBaseSynthesizer implements Synthesizer {

	private static class QueueItem {
		final int id;
		final SpeakableListener listener;
		String[] words = new String[0];
		float[] wordsStartTimes = new float[0];
		PhoneInfo[] phones = new PhoneInfo[0];
		BaseAudioSegment audio;
		boolean cancelled;

		QueueItem(int id, SpeakableListener listener) {
			this.id = id;
			this.listener = listener;
		}
	}

	/**
	 * An event due when playback reaches a byte offset.
	 */
	private static class Due {
		final int offset;
		final int id;
		final String text;

		Due(float seconds, AudioFormat format, int id, String text) {
			this.offset = Math.round(seconds * format.getFrameRate()) * format.getFrameSize();
			this.id = id;
			this.text = text;
		}
	}

	private final SynthesizerMode mode;
	private final JseBaseAudioManager audioManager = new JseBaseAudioManager();
	private final SynthesizerProperties properties = new SynthesizerProperties();
	private final List<SpeakableListener> listeners = new CopyOnWriteArrayList<SpeakableListener>();
	private volatile int mask = SpeakableEvent.DEFAULT_MASK;
	private final LinkedList<QueueItem> queue = new LinkedList<QueueItem>();
	private long state = DEALLOCATED;
	private int lastId = 0;
	private Thread player;

	public JseBaseSynthesizer(SynthesizerMode mode) {
		this.mode = mode;
	}

	protected abstract void handleAllocate() throws EngineException;

	protected abstract void handleDeallocate();

	protected abstract void handlePause();

	protected abstract boolean handleResume();

	protected abstract boolean handleCancel();

	protected abstract boolean handleCancel(int id);

	protected abstract boolean handleCancelAll();

	protected abstract Speakable getSpeakable(String markup);

	protected abstract void handleSpeak(int id, String text);

	protected abstract void handleSpeak(int id, Speakable speakable);

	protected abstract EnginePropertyChangeRequestListener getChangeRequestListener();

	protected abstract AudioFormat getAudioFormat();

	@Override
	public EngineMode getEngineMode() {
		return mode;
	}

	@Override
	public AudioManager getAudioManager() {
		return audioManager;
	}

	@Override
	public SynthesizerProperties getSynthesizerProperties() {
		return properties;
	}

	@Override
	public void addSpeakableListener(SpeakableListener listener) {
		listeners.add(listener);
	}

	@Override
	public int getSpeakableMask() {
		return mask;
	}

	@Override
	public void setSpeakableMask(int mask) {
		this.mask = mask;
	}

	@Override
	public synchronized long getEngineState() {
		return state;
	}

	@Override
	public synchronized void waitEngineState(long wanted) throws InterruptedException {
		while ((state & wanted) != wanted) {
			wait();
		}
	}

	private synchronized void setState(long newState) {
		state = newState;
		notifyAll();
	}

	private synchronized void checkAllocated() {
		if ((state & ALLOCATED) == 0) {
			throw new IllegalStateException("engine not allocated");
		}
	}

	@Override
	public void allocate() throws EngineException {
		if ((getEngineState() & ALLOCATED) != 0) {
			return;
		}
		handleAllocate();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				play();
			}
		}, "synthesizer player");
		thread.setDaemon(true);
		synchronized (this) {
			player = thread;
			// Allocation goes straight to ALLOCATED | RESUMED and sets no other state bits. A
			// JSAPI 2 engine instead passes through ALLOCATING_RESOURCES, and a JSAPI 2
			// synthesizer's state also carries QUEUE_EMPTY or QUEUE_NOT_EMPTY. Here,
			// waitEngineState for either queue bit never returns.
			setState(ALLOCATED | RESUMED);
		}
		thread.start();
	}

	@Override
	public void deallocate() {
		handleDeallocate();
		synchronized (this) {
			player = null;
			queue.clear();
			// Deallocation likewise jumps straight to DEALLOCATED, with no DEALLOCATING_RESOURCES
			// step between as in JSAPI 2.
			setState(DEALLOCATED);
		}
	}

	@Override
	public void pause() {
		checkAllocated();
		handlePause();
		setState(ALLOCATED | PAUSED);
	}

	@Override
	public void resume() {
		checkAllocated();
		handleResume();
		setState(ALLOCATED | RESUMED);
	}

	private synchronized int queue(SpeakableListener listener) {
		checkAllocated();
		QueueItem item = new QueueItem(++lastId, listener);
		queue.add(item);
		return item.id;
	}

	@Override
	public int speak(String text, SpeakableListener listener) {
		int id = queue(listener);
		handleSpeak(id, text);
		return id;
	}

	@Override
	public int speakMarkup(String markup, SpeakableListener listener) {
		return speak(getSpeakable(markup), listener);
	}

	@Override
	public int speak(Speakable speakable, SpeakableListener listener) {
		int id = queue(listener);
		handleSpeak(id, speakable);
		return id;
	}

	private QueueItem item(int id) {
		for (QueueItem item : queue) {
			if (item.id == id) {
				return item;
			}
		}
		return new QueueItem(id, null);
	}

	protected synchronized void setWords(int id, String[] words) {
		item(id).words = words;
	}

	protected synchronized void setWordsStartTimes(int id, float[] times) {
		item(id).wordsStartTimes = times;
	}

	protected synchronized void setPhonesInfo(int id, PhoneInfo[] phones) {
		item(id).phones = phones;
	}

	protected synchronized void setAudioSegment(int id, BaseAudioSegment segment) {
		item(id).audio = segment;
		notifyAll();
	}

	@Override
	public void cancel() {
		handleCancel();
		List<QueueItem> cancelled = new ArrayList<QueueItem>();
		synchronized (this) {
			if (!queue.isEmpty()) {
				cancelled.add(queue.removeFirst());
			}
		}
		cancelled(cancelled);
	}

	@Override
	public void cancel(int id) {
		handleCancel(id);
		List<QueueItem> cancelled = new ArrayList<QueueItem>();
		synchronized (this) {
			for (Iterator<QueueItem> i = queue.iterator(); i.hasNext();) {
				QueueItem item = i.next();
				if (item.id == id) {
					i.remove();
					cancelled.add(item);
				}
			}
		}
		cancelled(cancelled);
	}

	@Override
	public void cancelAll() {
		handleCancelAll();
		List<QueueItem> cancelled;
		synchronized (this) {
			cancelled = new ArrayList<QueueItem>(queue);
			queue.clear();
		}
		cancelled(cancelled);
	}

	private void cancelled(List<QueueItem> items) {
		synchronized (this) {
			for (QueueItem item : items) {
				item.cancelled = true;
			}
			notifyAll();
		}
		for (QueueItem item : items) {
			fire(item, SpeakableEvent.SPEAKABLE_CANCELLED, null);
		}
	}

	private void fire(QueueItem item, int id, String text) {
		if ((mask & id) != id) {
			return;
		}
		SpeakableEvent event = new SpeakableEvent(this, id, item.id, text);
		if (item.listener != null) {
			item.listener.speakableUpdate(event);
		}
		for (SpeakableListener listener : listeners) {
			listener.speakableUpdate(event);
		}
	}

	/**
	 * Waits while paused; false once the item is cancelled or the engine deallocated.
	 */
	private synchronized boolean mayPlay(QueueItem item) throws InterruptedException {
		while ((state & PAUSED) != 0 && !item.cancelled && player == Thread.currentThread()) {
			wait();
		}
		return !item.cancelled && player == Thread.currentThread();
	}

	private void play() {
		try {
			while (true) {
				QueueItem item;
				synchronized (this) {
					while (player == Thread.currentThread()
							&& ((state & RESUMED) == 0 || queue.isEmpty() || queue.getFirst().audio == null)) {
						wait();
					}
					if (player != Thread.currentThread()) {
						return;
					}
					item = queue.getFirst();
				}
				play(item);
			}
		} catch (InterruptedException e) {
			return;
		}
	}

	/**
	 * Plays the item's audio, raising each word's and phone's event as playback reaches its start.
	 */
	private void play(QueueItem item) throws InterruptedException {
		fire(item, SpeakableEvent.TOP_OF_QUEUE, null);
		fire(item, SpeakableEvent.SPEAKABLE_STARTED, null);
		AudioFormat format = audioManager.getEngineAudioFormat();
		List<Due> due = new ArrayList<Due>();
		for (int i = 0; i < item.words.length && i < item.wordsStartTimes.length; i++) {
			due.add(new Due(item.wordsStartTimes[i], format, SpeakableEvent.WORD_STARTED, item.words[i]));
		}
		int start = 0;
		for (PhoneInfo phone : item.phones) {
			due.add(new Due(start / 1000f, format, SpeakableEvent.PHONEME_STARTED, phone.getPhoneme()));
			start += phone.getDuration();
		}
		Collections.sort(due, new Comparator<Due>() {
			public int compare(Due a, Due b) {
				return a.offset - b.offset;
			}
		});
		try {
			ByteArrayOutputStream audio = new ByteArrayOutputStream();
			InputStream in = item.audio.getInputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				audio.write(buffer, 0, n);
			}
			byte[] bytes = audio.toByteArray();
			int chunk = (int) format.getFrameRate() / 10 * format.getFrameSize();
			OutputStream out = audioManager.openOutput(item.audio.getMediaLocator());
			try {
				int written = 0;
				for (int i = 0; i <= due.size(); i++) {
					int until = i < due.size() ? Math.min(due.get(i).offset, bytes.length) : bytes.length;
					while (written < until) {
						if (!mayPlay(item)) {
							return;
						}
						int n = Math.min(chunk, until - written);
						out.write(bytes, written, n);
						written += n;
					}
					if (i < due.size()) {
						if (!mayPlay(item)) {
							return;
						}
						fire(item, due.get(i).id, due.get(i).text);
					}
				}
			} finally {
				out.close();
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean ended;
		synchronized (this) {
			ended = queue.remove(item);
		}
		if (ended) {
			fire(item, SpeakableEvent.SPEAKABLE_ENDED, null);
		}
	}
}
