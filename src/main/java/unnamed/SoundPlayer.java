package unnamed;

/**
 * Plays the game's sounds from numbered slots. A channel of -1 means every channel; volume is 0..100.
 */
public interface SoundPlayer {

	/**
	 * Slot numbers are shared with play: load fills a slot, and play names that slot.
	 */
	void load(int slot, int resourceId, int loops, int priority);

	void play(int channel, int slot);

	void stop(int channel);

	void setEnabled(boolean enabled);

	void setChannelVolume(int channel, int volume);

	int getChannelVolume(int channel);
}
