package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Main;

/**
 * Test harness: runs the MIDlet in MicroEmulator inside the test JVM (an X display is needed,
 * e.g. Xvfb). The MIDlet keeps static state, so it is started once per test class (each test
 * class runs in a JVM of its own).
 */
public class Emulator {

	/**
	 * Device key codes are sent as they are; number keys are passed as their characters, e.g. '5'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameCanvas canvas;

	/** Starts the game with JAD property lines such as "Glu-Locale: multi\n"; returns its canvas. */
	static GameCanvas start(String properties) throws Exception {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// properties follows the two fixed lines verbatim, so each of its lines must end in "\n".
		out.write("MIDlet-Name: BirdHunterPro\nMIDlet-Version: 1.0.0\n" + properties);
		out.close();
		Main.main(new String[] { "--usesystemclassloader", "--rms", "memory", "game.BirdHunterProMIDlet",
				"--propertiesjad", jad.getPath() });
		waitFor(() -> current() instanceof GameCanvas, 20000);
		canvas = (GameCanvas) current();
		return canvas;
	}

	/** Starts the game and answers its first screens: sound on, then select, up to the main menu. */
	static GameCanvas toMainMenu(String properties) throws Exception {
		start(properties);
		// Keys are sent only after the slide-in has ended (slideOffset 0).
		waitFor(() -> canvas.gameState.state == 5 && canvas.gameState.slideOffset == 0, 20000);
		tap(LEFT_SOFT);
		waitFor(() -> canvas.gameState.state == 6, 2000);
		tap(SELECT);
		waitFor(() -> canvas.gameState.state == 7, 2000);
		return canvas;
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static Object current() {
		MIDlet midlet = midlet();
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	/** Presses and releases a device key, each held for a few ticks of the game loop. */
	static void tap(int keyCode) {
		canvas.keyPressed(keyCode);
		// The 120 ms hold spans at least one game tick. The 200 ms after it lets the game act
		// before callers assert.
		sleep(120);
		canvas.keyReleased(keyCode);
		sleep(200);
	}

	static void hold(int keyCode, int millis) {
		canvas.keyPressed(keyCode);
		sleep(millis);
		canvas.keyReleased(keyCode);
		sleep(120);
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is tested before the deadline, so one that is already true never
			// fails.
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
