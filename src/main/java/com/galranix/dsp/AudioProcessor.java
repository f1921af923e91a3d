package com.galranix.dsp;

/**
 * Takes the blocks of audio that an {@link AudioGenerator} hands on.
 */
public interface AudioProcessor {

	/**
	 * Processes one block of audio.
	 *
	 * @param audioEvent
	 *            The block, with its float buffer.
	 * @return false to skip the processors after this one for this block.
	 */
	boolean process(AudioEvent audioEvent);

	/**
	 * Called when the generator stops, or when this processor is removed from it.
	 */
	void processingFinished();
}
