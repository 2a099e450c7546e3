package unnamed;

import game.BirdHunterProMIDlet;

import javax.microedition.io.ConnectionNotFoundException;

/** Opens the more-games URL through the MIDlet, on a thread of its own. */
public class MoreGameTask implements Runnable {

	private GameMenu menu;

	public MoreGameTask(GameMenu menu) {
		this.menu = menu;
	}

	/**
	 * Running on its own thread keeps the game loop from waiting on the request.
	 */
	public void run() {
		try {
			GameMenu.getCanvas(menu).midlet.platformRequest(BirdHunterProMIDlet.url);
		} catch (ConnectionNotFoundException e) {
		}
	}
}
