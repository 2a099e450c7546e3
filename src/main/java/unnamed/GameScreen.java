package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base canvas of the game. It runs the loop (update, then repaint, every poll interval), turns the
 * host's calls into handleEvent codes (0 set-up, 1 hidden, 3 stop, 4 size changed, 5 shown),
 * latches the keys once per tick and draws text with the current bitmap font from the current
 * string table.
 */
public abstract class GameScreen extends Canvas implements Runnable {

	private MIDlet midlet;
	private boolean initialised = false;
	private boolean running = false;
	/** Set when the host destroys the MIDlet, so the stop event does not notify it again. */
	private boolean destroying = false;
	/**
	 * One tick every 40 ms by default.
	 */
	private int pollInterval = 40;

	private String[] strings;
	private SpriteFrame[] font;
	private Font systemFont = Font.getDefaultFont();

	/** Key bits (1 << virtual key): gathered on the event thread, latched by pollKeys. */
	private int keysDown;
	private int keysPressed;
	private int keysReleased;
	private int heldKeys;
	private int pressedKeys;
	private int releasedKeys;
	private boolean keysLatched = false;

	public GameScreen(MIDlet midlet) {
		this.midlet = midlet;
	}

	public abstract void update();

	public abstract void render(Graphics g);

	/** The base part of every event: 3 stops the loop and ends the MIDlet. */
	public void handleEvent(int evt) {
		if (evt == 3) {
			running = false;
			// This guard keeps notifyDestroyed from being called when the host is already
			// destroying the MIDlet, or twice.
			if (!destroying) {
				destroying = true;
				midlet.notifyDestroyed();
			}
		}
	}

	/** Called by the MIDlet's destroyApp: the host is already ending it. */
	public void exit(int evt) {
		destroying = true;
		dispatch(evt);
	}

	/** Event 0 comes first, before any size or show event and before the first frame. */
	private void start() {
		// The host may call paint, sizeChanged, showNotify or hideNotify first. Whichever comes
		// first starts everything, exactly once.
		if (!initialised) {
			initialised = true;
			// Event 0 is handled before the loop thread exists, so set-up finishes before the
			// first update.
			dispatch(0);
			running = true;
			new Thread(this).start();
		}
	}

	private void dispatch(int evt) {
		try {
			handleEvent(evt);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void run() {
		while (running) {
			long tickStart = System.currentTimeMillis();
			update();
			// update may have stopped the loop through event 3. In that case no frame is drawn
			// after it.
			if (!running) {
				break;
			}
			repaint();
			// This waits until render has drawn this tick's state before the keys are unlatched
			// for the next tick.
			serviceRepaints();
			keysLatched = false;
			// The sleep covers the rest of the interval, and is at least 1 ms even when the tick
			// overran. A 15 ms tick sleeps 25 ms.
			long wait = pollInterval - (System.currentTimeMillis() - tickStart);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	public void paint(Graphics g) {
		start();
		try {
			render(g);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	protected void sizeChanged(int w, int h) {
		start();
		dispatch(4);
	}

	public void showNotify() {
		// The first showNotify starts the game rather than sending event 5.
		if (initialised) {
			dispatch(5);
		} else {
			start();
		}
	}

	public void hideNotify() {
		start();
		dispatch(1);
	}

	public void setFullScreen(boolean full) {
		setFullScreenMode(full);
	}

	public void setPollInterval(int millis) {
		pollInterval = millis;
	}

	/** Keys do not auto-repeat: a held key is read through wasKeyPressed on every tick. */
	public void setRepeatDelay(int millis) {
	}

	// ---- keys ----

	/**
	 * Maps a device key code to a virtual key: digits by code to 16 + digit, '*' 10, '#' 3, soft
	 * keys 27 (left) and 29 (right), then the game actions up 1, left 2, right 5, down 6, fire 8.
	 */
	private int virtualKey(int keyCode) {
		// Digits are checked before game actions, so a digit key always gives 16 + digit, even on
		// devices that also map it to a direction.
		if (keyCode >= '0' && keyCode <= '9') {
			return 16 + keyCode - '0';
		}
		switch (keyCode) {
			case '*':
				return 10;
			case '#':
				return 3;
			case -6:
				return 27;
			case -7:
				return 29;
		}
		try {
			int action = getGameAction(keyCode);
			if (action == UP || action == DOWN || action == LEFT || action == RIGHT
					|| action == FIRE) {
				// MIDP's action constants are exactly the virtual numbers: UP 1, LEFT 2, RIGHT 5,
				// DOWN 6, FIRE 8.
				return action;
			}
		} catch (IllegalArgumentException e) {
		}
		// 0 means unmapped. Its bit is masked out when latching.
		return 0;
	}

	protected synchronized void keyPressed(int keyCode) {
		int bit = 1 << virtualKey(keyCode);
		keysDown |= bit;
		keysPressed |= bit;
	}

	protected synchronized void keyReleased(int keyCode) {
		int bit = 1 << virtualKey(keyCode);
		keysDown &= ~bit;
		keysReleased |= bit;
	}

	/**
	 * Latches the keys gathered since the last tick, once per tick: a key pressed and released
	 * within one tick still counts as held once. Returns the held keys.
	 */
	public synchronized int pollKeys() {
		if (!keysLatched) {
			keysLatched = true;
			// Pressed bits are folded into held, so a tap released before the tick still counts. &
			// ~1 drops unmapped keys.
			heldKeys = (keysDown | keysPressed) & ~1;
			pressedKeys = keysPressed & ~1;
			releasedKeys = keysReleased & ~1;
		}
		return heldKeys;
	}

	/** Clears what pollKeys has latched from the event-thread accumulators. */
	public synchronized void flushKeys() {
		// Only the latched bits are cleared, so presses arriving after the latch survive to the
		// next tick.
		keysPressed &= ~pressedKeys;
		keysReleased &= ~releasedKeys;
	}

	/** Held now. */
	public synchronized boolean wasKeyPressed(byte key) {
		return (heldKeys & (1 << key)) != 0;
	}

	/** Newly pressed this tick. */
	public synchronized boolean isKeyDown(byte key) {
		return (pressedKeys & (1 << key)) != 0;
	}

	/** Released this tick. */
	public synchronized boolean isKeyTapped(byte key) {
		return (releasedKeys & (1 << key)) != 0;
	}

	// ---- text ----

	/** Loads string table resource id (9216 en, 9217 fr, 9218 it, 9219 de, 9220 ptbr, 9221 es). */
	public void setLanguage(int id) {
		strings = ResourceLoader.getLines(id);
	}

	public String getString(int id) {
		return strings[id];
	}

	/** The bitmap font used by the text calls: one frame per character from 32 to 255. */
	public void setSprites(SpriteFrame[] sprites) {
		font = sprites;
	}

	/** Draws with a system font of size 0 small, 1 medium or 2 large, in the current colour. */
	public void setFontSize(int size) {
		// A null font sends every text call to the system font until setSprites is called again.
		font = null;
		systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				size == 0 ? Font.SIZE_SMALL : size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
	}

	private SpriteFrame glyph(char c) {
		int index = c - 32;
		// With the 224 frames for 32 to 255, 'é' (233) is frame 201. Anything outside that range
		// draws as '?'.
		if (index < 0 || index >= font.length) {
			index = '?' - 32;
		}
		return font[index];
	}

	public int getLineHeight() {
		if (font == null) {
			return systemFont.getHeight();
		}
		// All glyphs share the height of the space glyph.
		return font[0].height;
	}

	public int getTextWidth(String s) {
		if (font == null) {
			return systemFont.stringWidth(s);
		}
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			width += glyph(s.charAt(i)).width;
		}
		return width;
	}

	/** Draws one line at (x, y) placed by a MIDP anchor (TOP, BOTTOM with LEFT, HCENTER, RIGHT). */
	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		if (font == null) {
			g.setFont(systemFont);
			g.drawString(s, x, y, anchor);
			return;
		}
		// Only HCENTER, RIGHT and BOTTOM move the text. Any other anchor draws from the top left.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= getTextWidth(s) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= getTextWidth(s);
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= getLineHeight();
		}
		for (int i = 0; i < s.length(); i++) {
			SpriteFrame frame = glyph(s.charAt(i));
			frame.draw(g, x, y, 0);
			x += frame.width;
		}
	}

	// ---- drawing ----

	/** A vertical gradient from topColor to bottomColor (0xRRGGBB). */
	public void fillPanel(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor) {
		for (int row = 0; row < h; row++) {
			int color = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int top = (topColor >> shift) & 0xFF;
				int bottom = (bottomColor >> shift) & 0xFF;
				// Each channel is interpolated separately, and the last row stops one step short
				// of bottomColor. Red from 0 to 0xFF over 4 rows gives 0, 63, 127, 191.
				color |= (top + (bottom - top) * row / h) << shift;
			}
			g.setColor(color);
			g.fillRect(x, y + row, w, 1);
		}
	}

	public static void fillRectArea(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public static void fillRoundBox(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
		g.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}
}
