package com.galranix.dsp;

import com.galranix.dsp.io.TarsosDSPAudioFormat;

import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Generates audio and sends it to the list of added {@link AudioProcessor}s.
 */
public class AudioGenerator implements Runnable {

	/**
	 * Log messages.
	 */
	private static final Logger LOG = Logger.getLogger(AudioGenerator.class.getName());

	/**
	 * This buffer is reused again and again to store audio data using the float
	 * type.
	 */
	private float[] audioFloatBuffer;

	/**
	 * All registered audio processors. They receive float audioSampleBuffer with
	 * audio samples.
	 */
	private final List<AudioProcessor> audioProcessors;

	/**
	 * The audio event handed to the audio processors.
	 */
	private AudioEvent audioEvent;

	/**
	 * The number of new samples per step: the buffer size minus the overlap.
	 */
	private int floatStepSize;

	/**
	 * A number that indicates how many samples from a previous buffer can be
	 * re-used (zero padding on the contrary)
	 */
	private int floatOverlap;

	/**
	 * The format of the audio that is sent to the audio processors.
	 */
	private final TarsosDSPAudioFormat format;

	/**
	 * The total number of samples processed.
	 */
	private int samplesProcessed;

	/**
	 * Keeps track of stopping the thread.
	 */
	private volatile boolean stopped;

	/**
	 * Create a new generator with a sample rate of 44100 Hz.
	 * 
	 * @param audioBufferSize
	 *            The size of the buffer defines how much samples are processed
	 *            in one step. Common values are 1024,2048.
	 * @param bufferOverlap
	 *            How much consecutive buffers overlap (in samples). Half of the
	 *            AudioBufferSize is common (512, 1024) for an FFT.
	 */
	public AudioGenerator(final int audioBufferSize, final int bufferOverlap) {
		this(audioBufferSize, bufferOverlap, 44100);
	}

	public AudioGenerator(final int audioBufferSize, final int bufferOverlap, final int samplerate) {
		// The copy on write list allows concurrent modification of its
		// iterator while it is iterating.

		audioProcessors = new CopyOnWriteArrayList<>();

		// 16-bit signed mono PCM, so a frame is 2 bytes and the frame rate equals the sample rate.
		// Byte order follows the platform.
		format = getTargetAudioFormat(samplerate);
		// Must run before setFloatBuffer below, because it allocates the buffer the event is
		// given.
		setStepSizeAndOverlap(audioBufferSize, bufferOverlap);

		audioEvent = new AudioEvent(format);
		audioEvent.setFloatBuffer(audioFloatBuffer);
		stopped = false;
		samplesProcessed = 0;
	}

	private TarsosDSPAudioFormat getTargetAudioFormat(int targetSampleRate) {
		return new TarsosDSPAudioFormat(TarsosDSPAudioFormat.Encoding.PCM_SIGNED, targetSampleRate, 16, 1, 2,
				targetSampleRate, ByteOrder.BIG_ENDIAN.equals(ByteOrder.nativeOrder()));
	}

	/**
	 * Set a new step size and overlap size. Both in number of samples. Watch
	 * out with this method: it should be called after a batch of samples is
	 * processed, not during.
	 * 
	 * @param audioBufferSize
	 *            The size of the buffer defines how much samples are processed
	 *            in one step. Common values are 1024,2048.
	 * @param bufferOverlap
	 *            How much consecutive buffers overlap (in samples). Half of the
	 *            AudioBufferSize is common (512, 1024) for an FFT.
	 */
	public void setStepSizeAndOverlap(final int audioBufferSize, final int bufferOverlap) {
		// bufferOverlap must not exceed audioBufferSize. With 1024 and 512, each step adds 512 new
		// samples.
		audioFloatBuffer = new float[audioBufferSize];
		floatOverlap = bufferOverlap;
		floatStepSize = audioFloatBuffer.length - floatOverlap;
		if (audioEvent != null) {
			audioEvent.setFloatBuffer(audioFloatBuffer);
		}
	}

	/**
	 * Adds an AudioProcessor to the chain of processors.
	 * 
	 * @param audioProcessor
	 *            The AudioProcessor to add.
	 */
	public void addAudioProcessor(final AudioProcessor audioProcessor) {
		audioProcessors.add(audioProcessor);
		LOG.fine("Added an audioprocessor to the list of processors: " + audioProcessor.toString());
	}

	/**
	 * Removes an AudioProcessor to the chain of processors and calls its
	 * processingFinished method.
	 * 
	 * @param audioProcessor
	 *            The AudioProcessor to remove.
	 */
	public void removeAudioProcessor(final AudioProcessor audioProcessor) {
		// The copy-on-write snapshot of a pass already in progress can still reach this processor,
		// even though processingFinished is called right away.
		audioProcessors.remove(audioProcessor);
		audioProcessor.processingFinished();
		LOG.fine("Remove an audioprocessor to the list of processors: " + audioProcessor.toString());
	}

	@Override
	public void run() {

		// The first block is prepared before any processor runs, so samplesProcessed already
		// counts one step on the first pass.
		generateNextAudioBlock();

		while (!stopped) {

			// Makes sure the right buffers are processed, they can be changed
			// by audio processors.
			final Iterator<AudioProcessor> it = audioProcessors.iterator();
			boolean shouldContinue = true;

			// A processor returning false skips the remaining processors for this block only; the
			// outer loop goes on with the next block.
			while (shouldContinue && it.hasNext()) {

				final AudioProcessor processor = it.next();
				shouldContinue = processor.process(audioEvent);
			}
			// Checked again so that a stop() during processing does not advance the counters.
			if (!stopped ) {
			// The byte position is samples times frame size: 1024 samples at 2 bytes per frame
			// gives 2048.
			audioEvent.setBytesProcessed(samplesProcessed * format.getFrameSize());
			generateNextAudioBlock();
			}
		}

		if(!stopped)
		{
			stop();
		}
	}

	/**
	 * May be called from another thread to end run(); every registered processor gets
	 * processingFinished here.
	 */
	public void stop() {
		stopped = true;

		for (final AudioProcessor processor : audioProcessors) {
			processor.processingFinished();
		}
	}

	/**
	 * Moves the overlapping samples to the start of the buffer and advances
	 * the number of processed samples by one step.
	 */
	private void generateNextAudioBlock() {
		int offsetInFloats = 0;
		// Holds whenever the sizes came from setStepSizeAndOverlap. With 1024 and an overlap of
		// 512, samples 512..1023 move to 0..511, and the rest of the buffer is left as it is.
		if (audioFloatBuffer.length == floatOverlap + floatStepSize) {
			System.arraycopy(audioFloatBuffer, floatStepSize, audioFloatBuffer, offsetInFloats, floatOverlap);
		}

		samplesProcessed += floatStepSize;
	}

	/**
	 * Resets the number of processed samples to zero.
	 */
	public void resetTime() {
		samplesProcessed = 0;
	}

	/**
	 * @return The currently configured audio format.
	 */
	public TarsosDSPAudioFormat getFormat() {
		return format;
	}
    
	/**
	 * @return The number of seconds processed since the start.
	 */
	public float secondsProcessed(){
		return samplesProcessed / format.getSampleRate() / format.getChannels(); 
	}

}
