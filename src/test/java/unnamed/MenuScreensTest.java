/*
 * Every test shares one emulator session started in startGame. The name prefixes a_ to f_ fix the
 * run order, and each test leaves the game on the main menu, state 7, for the next one, so
 * reordering or removing a test breaks those after it. Screens are opened by setting
 * gameState.selection and tapping SELECT, and shown text is compared with getString entries.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import game.BirdHunterProMIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 3 with one language: logo, help, about and its cheat codes, high scores; TextBox wrapping. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {

	static GameCanvas c;

	@BeforeClass
	public static void startGame() throws Exception {
		c = start("");
	}

	static String text(TextBox box) {
		// Joining the wrapped lines with single spaces gives back the source text only if wrap
		// splits at single spaces.
		return String.join(" ", box.wrap());
	}

	static void type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			tap(keys.charAt(i));
		}
	}

	@Test
	public void a_logoEndsAndOneLocaleSkipsTheList() {
		// Fails at once if state 4 ever appears, and otherwise waits up to 20 seconds for state 5
		// with its slide finished.
		waitFor(() -> {
			assertNotEquals(4, c.gameState.state);
			return c.gameState.state == 5 && c.gameState.slideOffset == 0;
		}, 20000);
		tap(LEFT_SOFT);
		tap(SELECT);
		assertEquals(7, c.gameState.state);
	}

	@Test
	public void b_helpPageScrollsAndBackHighlightsHelp() {
		c.gameState.selection = 11;
		tap(SELECT);
		assertEquals(11, c.gameState.state);
		assertEquals(c.getString(66), text(c.gameState.textBox));
		tap(DOWN);
		tap(DOWN);
		tap(UP);
		// Top moves 0, then 1, then 2, then back to 1.
		assertEquals(1, c.gameState.textBox.top);
		tap(RIGHT_SOFT);
		assertEquals(7, c.gameState.state);
		assertEquals(11, c.gameState.selection);
	}

	@Test
	public void c_aboutShowsVersionAndCodesToggleTheCheat() {
		c.gameState.selection = 12;
		tap(SELECT);
		assertEquals(14, c.gameState.state);
		// Using > 0 rather than >= 0 also requires the version label not to start the text.
		assertTrue(text(c.gameState.textBox).indexOf(c.getString(28) + BirdHunterProMIDlet.version) > 0);
		type("147476#");
		assertTrue(GameMenu.cheatUnlocked);
		assertEquals(c.getString(61), c.gameState.dialogText);
		tap(SELECT);
		assertFalse(c.gameState.showDialog);
		// Waits past the one-second timeout so no keys from the first code stay buffered.
		sleep(1100);
		type("347476#");
		assertFalse(GameMenu.cheatUnlocked);
		assertEquals(c.getString(57), c.gameState.dialogText);
		tap(SELECT);
	}

	/** A half-typed code is dropped after a second; a full buffer takes no key until then. */
	@Test
	public void d_cheatCodeNeedsEachKeyWithinASecond() {
		sleep(1100);
		type("147");
		assertEquals(3, c.gameState.keyCount);
		sleep(1100);
		assertEquals(0, c.gameState.keyCount);
		// Seven keys fill the buffer, the same length as "147476#". The extra "1" is not taken, so
		// the count stays 7 and no code matches.
		type("9999999");
		type("1");
		assertEquals(7, c.gameState.keyCount);
		assertFalse(GameMenu.cheatUnlocked);
		sleep(1100);
		type("147476#");
		assertTrue(GameMenu.cheatUnlocked);
		tap(SELECT);
		tap(RIGHT_SOFT);
		assertEquals(7, c.gameState.state);
	}

	@Test
	public void e_highScoresEntryShowsTheTable() {
		c.gameState.selection = 10;
		tap(SELECT);
		assertEquals(10, c.gameState.state);
		assertEquals("---", c.gameState.listMenu.names[0]);
		tap(RIGHT_SOFT);
		assertEquals(7, c.gameState.state);
		assertEquals(10, c.gameState.selection);
	}

	@Test
	public void f_textBoxWrapsAtSpacesWithinTheWidth() {
		// Built outside the emulator only to measure text with the menu's sprites.
		GameCanvas screen = new GameCanvas(null);
		screen.setSprites(GameMenu.sprites);
		TextBox box = new TextBox(screen);
		String s = "one two three four five six seven eight nine ten";
		box.showTextWrapped(s, 60, 3);
		String[] lines = box.wrap();
		assertEquals(s, String.join(" ", lines));
		int widest = 0;
		for (int i = 0; i < lines.length; i++) {
			int w = screen.getTextWidth(lines[i]);
			assertTrue(w <= 60);
			widest = Math.max(widest, w);
			if (i > 0) {
				// Greedy wrapping: adding the next line's first word to the previous line would go
				// past 60.
				assertTrue(screen.getTextWidth(lines[i - 1] + " " + lines[i].split(" ")[0]) > 60);
			}
		}
		// The box is as wide as its widest line, not the 60 it was given.
		assertEquals(widest, box.getWidth());
		box.showTextWrapped("unbreakablewords a", 20, 3);
		// A word wider than the limit stays whole on its own line.
		assertArrayEquals(new String[] { "unbreakablewords", "a" }, box.wrap());
	}
}
