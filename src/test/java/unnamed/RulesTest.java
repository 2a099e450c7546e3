/*
 * Menu reports phase 0 until it has tiles. After setTiles, setMode(n) starts segment n with a
 * positive phase, and tick(ms) counts that phase down to 0. Progress clamps its level cursor to
 * the range 0 to 50.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Rules without the emulator: the tile animation's segments, the level-select cursor's bounds. */
public class RulesTest {

	@Test
	public void everySegmentEndsAndAnEmptyMenuIsIdle() {
		Menu menu = new Menu();
		menu.setMode(0);
		assertEquals(0, menu.getPhase());
		menu.setTiles(new TileLoader(ResourceLoader.getLines(5120)));
		for (int segment = 0; segment < 3; segment++) {
			menu.setMode(segment);
			assertEquals(segment, menu.getSelection());
			assertTrue(menu.getPhase() > 0);
			for (int i = 0; i < 100 && menu.getPhase() > 0; i++) {
				menu.tick(40);
			}
			assertEquals(0, menu.getPhase());
		}
		// The comment line and the blank line are skipped, and two of the three steps have 0 in
		// the first field.
		menu.setTiles(new TileLoader(new String[] { "# comment", "", "0 100 0 1 2", "0 100 0 3 4", "1 50 0 0 0" }));
		menu.setMode(0);
		// Phase 2 matches those two steps.
		assertEquals(2, menu.getPhase());
		menu.tick(99);
		assertEquals(2, menu.getPhase());
		// 99 + 1 = 100 ms completes the first step's duration, which is the second field.
		menu.tick(1);
		assertEquals(1, menu.getPhase());
		menu.tick(500);
		assertEquals(0, menu.getPhase());
	}

	@Test
	public void cursorStaysInsideTheGrid() {
		Progress view = new Progress(null);
		view.onKey(1);
		view.onKey(2);
		assertEquals(1, view.cursor);
		for (int i = 0; i < 60; i++) {
			view.onKey(5);
		}
		assertEquals(50, view.cursor);
		view.onKey(6);
		assertEquals(50, view.cursor);
		view.onKey(1);
		// Key 1 moves back 5, from 50 to 45.
		assertEquals(45, view.cursor);
		view.cursor = 3;
		for (int i = 0; i < 20; i++) {
			view.onKey(6);
		}
		// 3 + 9 × 5 = 48, and another step to 53 would pass 50, so the cursor stays put.
		assertEquals(48, view.cursor);
		view.onKey(8);
	}
}
