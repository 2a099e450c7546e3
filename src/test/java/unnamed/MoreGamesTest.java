/*
 * Collects every message text the emulator reports and starts the game with properties that turn
 * on the more-games entry and set its URL. The test opens the prompt, leaves with RIGHT_SOFT,
 * opens it again and accepts with LEFT_SOFT. It then waits for the URL to appear among the
 * collected messages.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Issue 3, more games: the boxed prompt, back, and the URL handed to the device. */
public class MoreGamesTest {

	@Test
	public void promptOpensTheUrlThroughTheMidlet() throws Exception {
		Vector<String> messages = new Vector<String>();
		// Registered before the game starts, so no message is missed.
		Message.addListener((level, title, text, error) -> messages.add(text));
		GameCanvas c = toMainMenu("Glu-Upsell-Enabled: true\nGlu-Wap-Type: 2\nGlu-Upsell-URL: http://more.example/\n");
		assertEquals(69, c.gameState.selection);
		tap(DOWN);
		// The selection changes asynchronously after the key, so the test polls instead of
		// asserting at once.
		waitFor(() -> c.gameState.selection == 70, 1000);
		tap(SELECT);
		assertEquals(12, c.gameState.state);
		assertEquals(c.getString(63), MenuScreensTest.text(c.gameState.textBox));
		waitFor(() -> c.gameState.slideOffset == 0, 2000);
		tap(RIGHT_SOFT);
		assertEquals(7, c.gameState.state);
		assertEquals(70, c.gameState.selection);
		tap(SELECT);
		waitFor(() -> c.gameState.slideOffset == 0, 2000);
		tap(LEFT_SOFT);
		assertEquals(7, c.gameState.state);
		// The URL must appear past the first character of the joined message list.
		waitFor(() -> messages.toString().indexOf("http://more.example/") > 0, 2000);
	}
}
