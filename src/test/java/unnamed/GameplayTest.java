/*
 * Runs level play on the one emulator canvas shared by every test in the class, along with the
 * game's static flags. startFromLevelSelect reaches a running level once. enter then switches to a
 * chosen level with the loop halted, and board swaps level 5140's cells for one column above the
 * shooter. shoot aims, sets the power and releases the throw key, then ticks update and paint
 * until the turn or the level ends. Each test restores the static flags it changes, so later tests
 * start from a known board.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.BirdHunterProMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The board as the MIDlet runs it. Tests that need exact shots stop the game loop (an unknown
 * screen index) and drive the level's own update and paint from the test thread.
 */
public class GameplayTest {

	/**
	 * The running game's canvas.
	 */
	static GameCanvas c;
	/**
	 * Graphics of an off-screen 176x220 image, passed to paint on each manual tick.
	 */
	static Graphics g;

	/**
	 * Caps each test at 30 s, since shoot and waitFor loop on game state.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@BeforeClass
	public static void startFromLevelSelect() throws Exception {
		c = Emulator.toMainMenu("");
		Emulator.tap(Emulator.SELECT);
		// SELECT on the main menu gives state 8; a second SELECT starts a level, and
		// gameStateIndex becomes 1.
		Emulator.waitFor(() -> c.gameState.state == 8, 3000);
		Emulator.tap(Emulator.SELECT);
		Emulator.waitFor(() -> c.gameWorld != null && c.gameStateIndex == 1, 3000);
		g = Image.createImage(176, 220).getGraphics();
	}

	/** Stops the loop and switches the level as the level select does. */
	static ShooterBoard enter(int id) {
		// The 100 ms sleep lets a tick already running finish before the level is changed.
		c.gameStateIndex = 2;
		Emulator.sleep(100);
		// Clears the tutorial, replay and key flags that an earlier level or test may have left
		// set.
		ShooterBoard.tutorialStep = 0;
		ShooterBoard.replay = false;
		ShooterBoard.keyPending = false;
		c.gameWorld.switchLevel(id);
		return c.gameWorld.hunter;
	}

	static void play() {
		// Index 1 hands the level back to the game loop.
		c.gameStateIndex = 1;
	}

	/** Level 5140 with its cells replaced: the shooter in cell (5, 8), column 5 above it as given. */
	static Stage board(int shots, int goal, String column) {
		enter(5140);
		// A blank Stage, so the only cells are those put here; put counts birds into totalPercent
		// the same way StageFactory does.
		Stage s = new Stage();
		s.shotLimit = shots;
		s.popGoal = goal;
		// The string index is the row, so "1k983.1" fills rows 0 to 6 of column 5 and leaves row 5
		// empty.
		for (int row = 0; row < column.length(); row++) {
			if (column.charAt(row) != '.') {
				put(s, column.charAt(row), 5, row);
			}
		}
		c.gameWorld.stage = s;
		// The offsets createStage would set for an 'h' at column 5, row 8: 70 and 152 px.
		StageFactory.stageOffsetX = 5 * 14;
		StageFactory.stageOffsetY = 8 * 19;
		// Called only after the stage and the offsets are in place.
		c.gameWorld.placeSubHunters();
		return s;
	}

	static void put(Stage s, char kind, int col, int row) {
		// The key is (col << 8) + row, for example 1283 for column 5, row 3, matching
		// StageFactory.
		s.sprites.put((col << 8) + row, new Actor(kind, col, row));
		if (Actor.BIRDS.indexOf(kind) >= 0) {
			s.totalPercent++;
		}
	}

	static boolean alive(Stage s, int col, int row) {
		// A cell that was never put gives null here and throws.
		return ((Actor) s.getSprites().get((col << 8) + row)).isAlive();
	}

	/** Throws at an angle (degrees, 0 = up) and power, then ticks until the turn or level ends. */
	static ShooterBoard shoot(int degrees, int power) {
		ShooterBoard h = c.gameWorld.hunter;
		// 0 degrees is sent as the raw fixed value 4 rather than exact 0; other angles are
		// converted to 16.16.
		h.angle = degrees == 0 ? 4 : FixedMath.toFixed(degrees);
		h.paint(g);
		// The power is set while key 8 is held, so the release throws at exactly that power
		// whatever the charge time.
		h.keyPressed((byte) 8);
		h.power = power;
		h.keyReleased((byte) 8);
		// Runs at most 1000 ticks, stopping on a clear, a fail, or a return to the aim phase with
		// the shooter ready.
		for (int i = 0; i < 1000 && !h.isCleared() && !h.isFailed() && !(ShooterBoard.aimPhase && h.ready); i++) {
			c.gameWorld.update();
			c.gameWorld.paint(g);
		}
		return h;
	}

	/** Holds a key until the aim has turned the given way, then lets it go; returns the angle. */
	static int turn(ShooterBoard h, int key, int way) {
		int from = h.angle;
		c.keyPressed(key);
		// (h.angle - from) * way is positive only once the angle has moved the asked way, e.g.
		// increased for way = 1.
		Emulator.waitFor(() -> (h.angle - from) * way > 0, 2000);
		c.keyReleased(key);
		Emulator.sleep(120);
		return h.angle;
	}

	@Test
	public void aimChargeAndThrow() {
		ShooterBoard h = enter(5134);
		play();
		int a = h.angle;
		int turned = turn(h, Emulator.RIGHT, 1) - a;
		// Turning moves the angle in steps of 5 degrees, 327680 in 16.16.
		assertTrue(turned > 0 && turned % FixedMath.toFixed(5) == 0);
		assertTrue(turn(h, '4', -1) < a + turned);
		turn(h, '6', 1);
		c.keyPressed(Emulator.SELECT);
		Emulator.sleep(400);
		// While SELECT is held the throw has started and is charging, but it is counted as a shot
		// only on release.
		assertTrue(h.started && h.power > 1 && h.getShotCount() == 0);
		c.keyReleased(Emulator.SELECT);
		Emulator.waitFor(() -> h.getShotCount() == 1 && !h.ready, 1000);
		Emulator.waitFor(() -> ShooterBoard.aimPhase && h.ready || h.isCleared(), 8000);
	}

	@Test
	public void shotPopsBirdsOnItsWayAndStopsOnSolidBlock() {
		// Column 5 holds birds and blocks, with one more bird at (0, 0). The throw pops 4 and
		// leaves (5, 0) and (5, 1), and the shot limit goes from 1 to 4.
		Stage s = board(1, 9, "1k983.1");
		put(s, '1', 0, 0);
		ShooterBoard h = shoot(0, 30);
		assertEquals(4, h.getPopCount());
		assertTrue(alive(s, 5, 0) && alive(s, 5, 1) && !alive(s, 5, 6));
		assertEquals(4, s.getShotLimit());
		assertTrue(ShooterBoard.specialShot && c.gameWorld.hunterLeft != null);
		// the next throw is guided and triple; it must come to an end
		shoot(30, 20);
		// Two shots counted, and the aim phase is back.
		assertTrue(ShooterBoard.aimPhase && h.ready && h.getShotCount() == 2);
	}

	@Test
	public void bombDestroysItsBlockButNotSolidCells() {
		// "...5" puts the '5' cell at (5, 3). Only its own column, (3, 1) and (4, 4) are emptied,
		// with 2 pops.
		Stage s = board(3, 1, "...5");
		put(s, '1', 3, 1);
		put(s, 'j', 4, 4);
		put(s, 'k', 6, 3);
		put(s, '#', 7, 5);
		put(s, 'l', 3, 5);
		put(s, '1', 8, 3);
		ShooterBoard h = shoot(0, 30);
		assertEquals(2, h.getPopCount());
		assertFalse(alive(s, 5, 3) || alive(s, 3, 1) || alive(s, 4, 4));
		assertTrue(alive(s, 6, 3) && alive(s, 7, 5) && alive(s, 3, 5) && alive(s, 8, 3));
	}

	@Test
	public void dartsPopADropperWhoseBirdFallsOnTheOneBelow() {
		// The '2' at (5, 4) and the cells at (7, 4) and (7, 7) make 3 pops in one throw.
		Stage s = board(3, 1, "....2");
		put(s, 'a', 7, 4);
		put(s, '1', 7, 7);
		ShooterBoard h = shoot(0, 30);
		assertEquals(3, h.getPopCount());
		assertFalse(alive(s, 7, 4) || alive(s, 7, 7));
	}

	@Test
	public void levelClearsByEmptyingTheBoard() {
		// Two birds, so totalPercent is 2. Popping both gives progress 100, and the bag grows by
		// the same 100, as getBagReward equals the progress.
		Stage s = board(3, 1, "...11");
		int bag = LevelScreen.bagCount;
		assertTrue(shoot(0, 30).isCleared());
		assertEquals(100, s.getProgress());
		assertEquals(bag + 100, LevelScreen.bagCount);
		// Leaves the cleared board by going on to level 5141.
		nextLevelOnSelect();
	}

	/** Once the clear has been shown, select goes on to the next level. */
	static void nextLevelOnSelect() {
		play();
		// Taps inside the condition, so SELECT is pressed again on every poll until the level id
		// changes.
		Emulator.waitFor(() -> {
			Emulator.tap(Emulator.SELECT);
			return LevelScreen.levelId == 5141;
		}, 10000);
	}

	@Test
	public void levelClearsByGoalOnlyOnceShotsAreOut() {
		// Two birds with goal 1 and two shots. The first throw pops one, but the level stays open
		// while shots remain. The second uses the last shot, and 1 of 2 birds gives 50.
		Stage s = board(2, 1, ".....1");
		put(s, '1', 0, 0);
		int bag = LevelScreen.bagCount;
		ShooterBoard h = shoot(0, 30);
		assertFalse(h.isCleared() || h.isFailed());
		shoot(0, 30);
		assertTrue(h.isCleared());
		assertEquals(50, s.getProgress());
		assertEquals(bag + 50, LevelScreen.bagCount);
		assertNotNull(c.gameWorld.hudSprites);
		nextLevelOnSelect();
	}

	@Test
	public void levelFailsShortOfGoalOnceShotsAreOut() {
		// The goal is 2, but the one shot can pop only the bird at (5, 5), so the level fails.
		Stage s = board(1, 2, ".....1");
		put(s, '1', 0, 0);
		ShooterBoard h = shoot(0, 30);
		assertTrue(h.isFailed() && !h.isCleared());
		// the right soft key retries only a cleared level; the fail screen plays out
		while (LevelScreen.slideX > 0) {
			c.gameWorld.update();
		}
		// Key 29 on a failed level leaves the same stage in place.
		c.gameWorld.keyPressed((byte) 29);
		assertTrue(h.isFailed() && c.gameWorld.getStage() == s);
		play();
		// Once the loop runs again the level restarts with a new stage and no shots counted.
		Emulator.waitFor(() -> !h.isFailed() && c.gameWorld.getStage() != s, 5000);
		assertEquals(0, h.getShotCount());
	}

	@Test
	public void tutorialShowsItsTextsThenADemoShot() {
		ShooterBoard h = enter(5133);
		play();
		// Entering 5133 starts the tutorial at step 1 with replay on.
		assertTrue(ShooterBoard.replay && ShooterBoard.tutorialStep == 1);
		for (int t = 2; t <= 4; t++) {
			Emulator.waitFor(() -> c.gameState.slideOffset == 0, 3000);
			Emulator.tap(Emulator.SELECT);
			// Each SELECT advances the step, 2 then 3, and the fourth wraps to 0 (t % 4).
			assertEquals(t % 4, ShooterBoard.tutorialStep);
		}
		Emulator.waitFor(() -> !ShooterBoard.replay, 5000);
		assertEquals(0, h.getShotCount());
		// After the demo the level starts with no shots counted and a shot limit of 5.
		assertEquals(5, c.gameWorld.getStage().getShotLimit());
	}

	@Test
	public void cheatCodeZeroSkipsToTheNextLevel() {
		enter(5140);
		play();
		// Without cheatUnlocked the '0' key leaves the level id unchanged.
		Emulator.tap('0');
		assertEquals(5140, LevelScreen.levelId);
		GameMenu.cheatUnlocked = true;
		try {
			Emulator.tap('0');
			Emulator.waitFor(() -> LevelScreen.levelId == 5141, 2000);
		} finally {
			GameMenu.cheatUnlocked = false;
		}
	}

	@Test
	public void cheatSwitchCountsNoShotsAndNeverFails() {
		Stage s = board(1, 2, ".....1");
		put(s, '1', 0, 0);
		// The flag is the string "true". With it the throw counts no shot, and missing goal 2 does
		// not fail the level.
		BirdHunterProMIDlet.cheatEnabled = "true";
		try {
			ShooterBoard h = shoot(0, 30);
			assertTrue(h.getShotCount() == 0 && !h.isFailed() && !h.isCleared() && ShooterBoard.aimPhase);
		} finally {
			BirdHunterProMIDlet.cheatEnabled = "false";
		}
	}
}
