/*
 * Starts the game once for the whole class with the logo flag set, then checks the start-up
 * screens and the main menu, and tests GameScreen directly in two ways. A Recorder subclass logs
 * the key state on each tick of its own loop, and text is drawn into an image to check where each
 * anchor places it. The start-up test depends on that fresh start, since it waits for states 3, 2
 * and 5 in that order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest {

	@BeforeClass
	public static void startGame() throws Exception {
		// The property line is written into the temporary JAD after the name and version lines.
		Emulator.start("Client-Logo-Enabled: true\n");
	}

	@Test
	public void startsThroughLogosAndSoundQuestionToMainMenu() {
		GameCanvas canvas = Emulator.canvas;
		Emulator.waitFor(() -> canvas.gameState.state == 3, 10000);
		Emulator.waitFor(() -> canvas.gameState.state == 2, 5000);
		// The soft key is tapped only once the sound question has fully slid in (slideOffset 0).
		Emulator.waitFor(() -> canvas.gameState.state == 5 && canvas.gameState.slideOffset == 0, 6000);
		assertEquals("Enable sound?", canvas.getString(0));
		Emulator.tap(Emulator.LEFT_SOFT);
		assertEquals(6, canvas.gameState.state);
		assertTrue(GameCanvas.soundAllowed);
		Emulator.tap(Emulator.SELECT);
		assertEquals(7, canvas.gameState.state);
		// The main menu opens on entry 8, and DOWN moves to 9.
		assertEquals(8, canvas.gameState.selection);
		Emulator.tap(Emulator.DOWN);
		assertEquals(9, canvas.gameState.selection);
		Emulator.tap(Emulator.UP);
		Emulator.tap(Emulator.UP);
		// Two UPs from 9 give 8 and then 12, so the list wraps from its first entry to its last.
		assertEquals(12, canvas.gameState.selection);
	}

	/** Records, for every tick of its own loop, the keys held, newly pressed and released. */
	static class Recorder extends GameScreen {
		/**
		 * One boolean[3] per tick: slot 0 is wasKeyPressed, slot 1 isKeyDown and slot 2
		 * isKeyTapped, each for key 21; count reads these slots.
		 */
		final Vector ticks = new Vector();

		Recorder() {
			super(null);
		}

		public void update() {
			// Latches the key events that arrived since the previous tick before they are read.
			pollKeys();
			flushKeys();
			// The test sends device key '5' and expects it to register as game key 21 here.
			byte key = 21;
			ticks.addElement(new boolean[] { wasKeyPressed(key), isKeyDown(key), isKeyTapped(key) });
		}

		public void render(Graphics g) {
		}

		/**
		 * Counts the ticks whose slot kind (0 to 2) is true.
		 */
		int count(int kind) {
			int n = 0;
			for (int i = 0; i < ticks.size(); i++) {
				n += ((boolean[]) ticks.elementAt(i))[kind] ? 1 : 0;
			}
			return n;
		}
	}

	@Test
	public void keysAreLatchedOncePerTick() {
		Recorder screen = new Recorder();
		// Called by hand because the Recorder is never put on the display.
		screen.showNotify();
		screen.keyPressed('5');
		Emulator.sleep(200);
		screen.keyReleased('5');
		Emulator.sleep(120);
		// A 200 ms hold must span at least three ticks in slot 0, while slots 1 and 2 are each
		// true on one tick only.
		assertTrue("held on every tick of the hold", screen.count(0) >= 3);
		assertEquals("newly pressed once", 1, screen.count(1));
		assertEquals("released once", 1, screen.count(2));

		screen.ticks.removeAllElements();
		// Sending both events while holding the screen's lock puts them between the same two
		// ticks, and the quick tap must still show up once in every slot.
		synchronized (screen) {
			screen.keyPressed('5');
			screen.keyReleased('5');
		}
		Emulator.sleep(120);
		assertEquals("a press and release within one tick is held once", 1, screen.count(0));
		assertEquals(1, screen.count(1));
		assertEquals(1, screen.count(2));
		screen.exit(3);
	}

	@Test
	public void textIsPlacedByItsAnchor() {
		Recorder screen = new Recorder();
		// Text width and line height come from the sprite set, so resource 4096 is loaded first.
		screen.setSprites(ResourceLoader.loadSprites(4096));
		int w = screen.getTextWidth("HH");
		int h = screen.getLineHeight();
		// With BOTTOM|RIGHT at (60, 40), the box runs from x = 60 - w to 60 and from y = 40 - h to
		// 40.
		assertBounds(screen, Graphics.BOTTOM | Graphics.RIGHT, 60 - w, 40 - h, w, h);
		assertBounds(screen, Graphics.TOP | Graphics.HCENTER, 60 - w / 2, 40, w, h);
		assertBounds(screen, Graphics.BOTTOM | Graphics.HCENTER, 60 - w / 2, 40 - h, w, h);
		assertBounds(screen, Graphics.TOP | Graphics.LEFT, 60, 40, w, h);
	}

	/** Draws "HH" at (60, 40) and checks every inked pixel lies inside the box the anchor gives. */
	private static void assertBounds(GameScreen screen, int anchor, int x, int y, int w, int h) {
		// The mutable image starts white, so any pixel whose RGB is not 0xFFFFFF is ink.
		Image image = Image.createImage(120, 80);
		screen.drawText(image.getGraphics(), "HH", 60, 40, anchor);
		int[] rgb = new int[120 * 80];
		image.getRGB(rgb, 0, 120, 0, 0, 120, 80);
		int inked = 0;
		for (int i = 0; i < rgb.length; i++) {
			// The alpha byte is masked off so only the colour is compared.
			if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
				// Turns the flat index into coordinates with a row width of 120.
				int px = i % 120, py = i / 120;
				assertTrue("anchor " + anchor + " at " + px + "," + py,
						px >= x && px < x + w && py >= y && py < y + h);
				inked++;
			}
		}
		// Fails if nothing was drawn, so an empty image cannot pass the bounds checks.
		assertTrue(inked > 0);
	}
}
