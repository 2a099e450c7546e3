/*
 * Starts the game with "Glu-Locale: multi", which opens on state 4, a list of six locales. The
 * first test checks that the list wraps and that choosing entry 1 sets "fr" and loads table 9217.
 * Methods run in name order, so the second test carries on from the sound question left open by
 * the first.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import game.BirdHunterProMIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 3 with every language: the language list, then the sound entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageListTest {

	@Test
	public void a_listWrapsAndLoadsTheChosenTable() throws Exception {
		GameCanvas c = start("Glu-Locale: multi\n");
		waitFor(() -> c.gameState.state == 4, 20000);
		assertEquals(6, BirdHunterProMIDlet.supportedLocales.size());
		tap(UP);
		// UP lands on 5, and two DOWNs then give 0 and 1, so the list wraps both ways.
		assertEquals(5, c.gameState.selection);
		tap(DOWN);
		tap(DOWN);
		assertEquals(1, c.gameState.selection);
		tap(SELECT);
		assertEquals(5, c.gameState.state);
		assertEquals("fr", BirdHunterProMIDlet.forceLocale);
		String[] french = ResourceLoader.getLines(9217);
		// Both the sound question in the text box and string 66 now come from the chosen table.
		assertEquals(french[0], MenuScreensTest.text(c.gameState.textBox));
		assertEquals(french[66], c.getString(66));
	}

	@Test
	public void b_soundEntryTogglesSound() {
		waitFor(() -> canvas.gameState.slideOffset == 0, 2000);
		tap(LEFT_SOFT);
		tap(SELECT);
		assertEquals(7, canvas.gameState.state);
		assertTrue(GameCanvas.soundAllowed);
		// Puts the cursor on entry 9 directly, and each SELECT there flips soundAllowed.
		canvas.gameState.selection = 9;
		tap(SELECT);
		assertFalse(GameCanvas.soundAllowed);
		tap(SELECT);
		assertTrue(GameCanvas.soundAllowed);
	}
}
