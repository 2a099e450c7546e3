/*
 * Plays MIDI resources through MMAPI, one player per slot: load builds and realizes a player from
 * id.mid, play rewinds and starts it at the shared volume, and stop halts every slot. The channel
 * arguments are ignored, so one volume and one enable flag cover all slots.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A SoundPlayer over MMAPI MIDI players, one per slot. Sound may be missing on a device, so every
 * player call is guarded and a failure only means silence.
 */
public class MidiSoundPlayer implements SoundPlayer {

	private Player[] players;
	private boolean enabled = true;
	private int volume = 100;

	public MidiSoundPlayer(GameScreen screen, int slots) {
		players = new Player[slots];
	}

	public void load(int slot, int resourceId, int loops, int priority) {
		try {
			if (players[slot] != null) {
				players[slot].close();
			}
			// A missing resource gives null data, so building the player throws and the catch
			// leaves the slot null for play to skip.
			byte[] data = ResourceLoader.getBytes(resourceId, ".mid");
			players[slot] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			players[slot].realize();
		} catch (Throwable t) {
			players[slot] = null;
		}
	}

	public void play(int channel, int slot) {
		if (!enabled || players[slot] == null) {
			return;
		}
		try {
			// Rewinding makes each play start the sound from its beginning, even after an earlier
			// play.
			players[slot].setMediaTime(0);
			applyVolume(players[slot]);
			players[slot].start();
		} catch (Throwable t) {
		}
	}

	public void stop(int channel) {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null) {
					players[i].stop();
				}
			} catch (Throwable t) {
			}
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setChannelVolume(int channel, int volume) {
		this.volume = volume;
		for (int i = 0; i < players.length; i++) {
			// An empty slot makes applyVolume throw inside its own catch, so the loop still
			// reaches every slot.
			applyVolume(players[i]);
		}
	}

	public int getChannelVolume(int channel) {
		return volume;
	}

	private void applyVolume(Player player) {
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
		} catch (Throwable t) {
		}
	}
}
