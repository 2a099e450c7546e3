/*
 * Checks that the right soft key on the main menu opens state 16, whose question is string 14, and
 * that the left soft key there ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest {

	@Test
	public void rightSoftKeyAsksThenLeftSoftKeyEndsTheMidlet() throws Exception {
		GameCanvas canvas = Emulator.toMainMenu("");
		MIDlet game = Emulator.midlet();
		Emulator.tap(Emulator.RIGHT_SOFT);
		assertEquals(16, canvas.gameState.state);
		assertEquals("Do you want to quit the game?", canvas.getString(14));
		Emulator.waitFor(() -> canvas.gameState.slideOffset == 0, 3000);
		Emulator.tap(Emulator.LEFT_SOFT);
		// Passes once the bridge reports a MIDlet other than the one captured before quitting.
		Emulator.waitFor(() -> Emulator.midlet() != game, 3000);
	}
}
