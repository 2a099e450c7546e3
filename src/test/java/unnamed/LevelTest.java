/*
 * Runs one game through tests in fixed name order, each starting from the screen the previous one
 * left. a_ goes from the level grid into 5133, b_ reads HUD pixels, c_ walks the pause menu, d_
 * quits with a bag and stores a name, e_ leaves and re-enters, and f_ calls the unlock rule
 * directly. Renaming or reordering the methods breaks that chain.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4 and the high-score entry: level select, HUD, pause menu, quitting with a bag, re-entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

	static GameCanvas c;

	@BeforeClass
	public static void startGame() throws Exception {
		c = toMainMenu("");
	}

	/** From the main menu into level 1, past its tutorial boxes, to plain play. */
	static void play() {
		tap(SELECT);
		tap(SELECT);
		skipTutorial();
	}

	static void skipTutorial() {
		waitFor(() -> {
			// Taps SELECT only when a tutorial box has fully slid in, and stops once the tutorial
			// and replay are over and the shooter is not paused.
			if (ShooterBoard.tutorialStep != 0 && c.gameState.slideOffset == 0) {
				tap(SELECT);
			}
			return ShooterBoard.tutorialStep == 0 && !ShooterBoard.replay && !c.gameWorld.hunter.isPaused();
		}, 20000);
	}

	static void pauseMenu(int entry) {
		tap(LEFT_SOFT);
		// The pause menu counts as open once menuSlide reaches 117.
		waitFor(() -> c.gameWorld.menuSlide >= 117, 2000);
		// Entries are numbered from 32, so entry 35 takes three DOWN taps.
		for (int i = 32; i < entry; i++) {
			tap(DOWN);
		}
		tap(SELECT);
	}

	static void answer(int key) {
		// Waits for the slide to finish before answering.
		waitFor(() -> c.gameState.slideOffset == 0, 2000);
		tap(key);
	}

	@Test
	public void a_levelSelectStartsOnlyUnlockedLevels() {
		tap(SELECT);
		assertEquals(8, c.gameState.state);
		tap(RIGHT_SOFT);
		// The right soft key goes back from the level grid (8) to the main menu (7).
		assertEquals(7, c.gameState.state);
		tap(SELECT);
		Progress view = c.gameState.gameView;
		assertEquals(1, view.cursor);
		type("6");
		tap(RIGHT);
		tap(DOWN);
		type("8");
		// Starting from cell 1, the digit and arrow keys move the grid cursor to 13.
		assertEquals(13, view.cursor);
		tap(UP);
		type("24");
		tap(LEFT);
		// UP, "24" and LEFT bring the cursor back to cell 1.
		assertEquals(1, view.cursor);
		tap(RIGHT);
		tap(SELECT);
		// Selecting cell 2 on a fresh game starts nothing; the canvas stays on index 0.
		assertEquals(0, c.gameStateIndex);
		tap(LEFT);
		tap(SELECT);
		waitFor(() -> c.gameStateIndex == 1, 2000);
		// Cell 1 starts level 5133.
		assertEquals(5133, LevelScreen.levelId);
	}

	@Test
	public void b_hudShowsProgressMeterAndShotsLeft() {
		skipTutorial();
		assertFalse(c.gameState.gameView.ready);
		// Progress 50 should fill half of the 52-pixel meter row at y = 4 from x = 3, which is 26
		// pixels of 0xFF33CC33.
		c.gameWorld.getStage().setProgress(50);
		Image image = Image.createImage(176, 220);
		c.gameWorld.paint(image.getGraphics());
		int[] row = new int[52];
		image.getRGB(row, 0, 52, 3, 4, 52, 1);
		int filled = 0;
		for (int i = 0; i < 52; i++) {
			filled += row[i] == 0xFF33CC33 ? 1 : 0;
		}
		assertEquals(26, filled);
		int[] bottom = new int[176 * 16];
		image.getRGB(bottom, 0, 176, 0, 204, 176, 16);
		// The 16 bottom rows must contain 0xFFDD2222 somewhere; its decimal text is searched for
		// in the dumped array.
		assertTrue(java.util.Arrays.toString(bottom).indexOf(String.valueOf(0xFFDD2222)) > 0);
	}

	@Test
	public void c_pauseMenuResumesTogglesSoundHelpsAndQuits() {
		pauseMenu(32);
		// Entry 32 closes the menu.
		assertFalse(LevelScreen.inMenu);
		boolean sound = GameCanvas.soundAllowed;
		pauseMenu(33);
		// Entry 33 flips soundAllowed.
		assertEquals(!sound, GameCanvas.soundAllowed);
		tap(DOWN);
		tap(SELECT);
		assertEquals(11, c.gameState.state);
		assertEquals(0, c.gameStateIndex);
		tap(RIGHT_SOFT);
		assertEquals(1, c.gameStateIndex);
		// Entry 34 opens state 11 outside the level. The right soft key returns to the level with
		// the menu still on 34.
		assertEquals(34, c.gameState.selection);
		tap(DOWN);
		tap(SELECT);
		assertEquals(c.getString(51), MenuScreensTest.text(c.gameState.textBox));
		answer(RIGHT_SOFT);
		// Entry 35 asks string 51; the right soft key declines and leaves the pause menu open.
		assertTrue(LevelScreen.inMenu);
		tap(SELECT);
		answer(LEFT_SOFT);
		assertEquals(0, c.gameStateIndex);
		// Selecting 35 again and answering with the left soft key quits to the main menu.
		assertEquals(7, c.gameState.state);
	}

	@Test
	public void d_aKeptBagIsNamedAndStoredInTheTable() {
		play();
		// A nonzero bag makes quitting ask string 31 and then open name entry, state 9.
		LevelScreen.bagCount = 120;
		pauseMenu(35);
		answer(LEFT_SOFT);
		assertEquals(c.getString(31), MenuScreensTest.text(c.gameState.textBox));
		answer(LEFT_SOFT);
		assertEquals(9, c.gameState.state);
		type("22");
		tap(RIGHT);
		tap(DOWN);
		tap(SELECT);
		// The SELECT does not leave name entry; the left soft key stores the name.
		assertEquals(9, c.gameState.state);
		tap(LEFT_SOFT);
		assertEquals(10, c.gameState.state);
		assertEquals(0, GameMenu.pendingBag);
		ListMenu list = c.gameState.listMenu;
		assertEquals("CZA", list.names[0]);
		// The entry is stored in table slot 0 as "CZA" with bag 120, and pendingBag is cleared.
		assertEquals(120, list.bags[0]);
		tap(RIGHT_SOFT);
		list.names[0] = null;
		c.gameState.selection = 10;
		tap(SELECT);
		// Slot 0 is nulled and the table reopened from entry 10, so "CZA" can only come back by
		// the table being read again.
		waitFor(() -> "CZA".equals(list.names[0]), 1000);
		tap(RIGHT_SOFT);
	}

	@Test
	public void e_levelsCanBeLeftAndEnteredAgain() {
		LevelScreen world = c.gameWorld;
		for (int i = 0; i < 3; i++) {
			c.gameState.selection = 8;
			play();
			// Each round reuses the same LevelScreen. Its bird sprites are loaded on entry and set
			// to null after quitting to the menu.
			assertSame(world, c.gameWorld);
			assertNotNull(LevelScreen.birdSprites);
			pauseMenu(35);
			answer(LEFT_SOFT);
			assertEquals(7, c.gameState.state);
			assertNull(LevelScreen.birdSprites);
		}
	}

	/** Clearing the highest unlocked level unlocks the next; the last level unlocks all. */
	@Test
	public void f_unlockRule() {
		LevelScreen.levelId = 5133;
		c.gameWorld.checkNextLevel();
		// Clearing 5133 while level 1 is the highest unlocked raises the unlock to 2 and moves the
		// grid cursor there.
		assertEquals(2, Progress.unlockedLevel);
		assertEquals(2, c.gameState.gameView.cursor);
		c.gameWorld.checkNextLevel();
		// Clearing 5133 again changes nothing, since it is no longer the highest unlocked.
		assertEquals(2, Progress.unlockedLevel);
		LevelScreen.levelId = 5182;
		c.gameWorld.checkNextLevel();
		// Clearing 5182 unlocks all 50 levels.
		assertEquals(50, Progress.unlockedLevel);
	}

	static void type(String keys) {
		MenuScreensTest.type(keys);
	}
}
