package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text shown by the menus, wrapped with the font current at the first draw. Two modes: a boxed
 * message (showAt, showTextWrapped) drawn by drawBox, and a full page (showLabel, showText) drawn
 * by paint between the header and the soft keys. Speed and delay are not used.
 */
public class TextBox {

	private static final int MARGIN = 8;

	private GameCanvas canvas;
	private String text = "";
	private int wrapWidth;
	/** The wrapped lines, null until the next draw wraps the text. */
	String[] lines;
	private int width;
	/** First visible line, and how many lines the last draw showed. */
	int top;
	/**
	 * Rows shown before the first draw; after that, navigate uses the count the last draw set.
	 */
	private int rows = 3;

	public TextBox(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void reset() {
		top = 0;
	}

	public void showAt(int stringId, int width, int speed) {
		showTextWrapped(canvas.getString(stringId), width, speed);
	}

	public void showTextWrapped(String s, int width, int speed) {
		text = s;
		wrapWidth = width;
		// Forces a rewrap with the font of the next draw. top is kept, so a new page needs
		// reset().
		lines = null;
	}

	public void showLabel(int stringId, int delay) {
		showText(canvas.getString(stringId), delay);
	}

	public void showText(String s, int delay) {
		showTextWrapped(s, GameCanvas.screenWidth - (MARGIN << 1), 0);
	}

	/** Scrolls one line, up or down, within the text. */
	public void navigate(boolean up) {
		if (up) {
			if (top > 0) {
				top--;
			}
		} else if (top + rows < wrap().length) {
			top++;
		}
	}

	/** Width of the widest wrapped line. */
	public int getWidth() {
		wrap();
		return width;
	}

	/** Draws the visible lines centred on x + width / 2 and vertically on y, clipped to h. */
	public void drawBox(Graphics g, int x, int y, int w, int h, int style, int visible) {
		rows = visible;
		int lineHeight = canvas.getLineHeight();
		// wrap() must run before width is read below, or a new text would be centred by the old
		// width. A top past the end makes count negative, and then nothing is drawn.
		int count = Math.min(visible, wrap().length - top);
		g.setClip(x, y - (h >> 1), w, h);
		drawLines(g, x + (width >> 1), y - (count * lineHeight >> 1), count, GameCanvas.anchorTopCenter);
	}

	/** Draws the page below the header image, above the soft-key row. */
	public void paint(Graphics g) {
		int lineHeight = canvas.getLineHeight();
		int y = GameMenu.headerImage.getHeight() + 4;
		// One line plus 6 px is kept for the soft keys. Example: 220 px high, 14 px lines and a 30
		// px header give y 34, h 166, rows 11.
		int h = GameCanvas.screenHeight - lineHeight - 6 - y;
		rows = h / lineHeight;
		g.setClip(0, y, GameCanvas.screenWidth, h);
		drawLines(g, MARGIN, y, Math.min(rows, wrap().length - top), GameCanvas.anchorTopLeft);
	}

	private void drawLines(Graphics g, int x, int y, int count, int anchor) {
		for (int i = 0; i < count; i++) {
			canvas.drawText(g, lines[top + i], x, y + i * canvas.getLineHeight(), anchor);
		}
	}

	/** Splits the text at spaces into lines no wider than wrapWidth (a longer word keeps its own line). */
	String[] wrap() {
		if (lines == null) {
			GameScreen screen = canvas;
			Vector v = new Vector();
			String line = null;
			int start = 0;
			// <= lets the word after the last space be read; an empty text yields one empty line.
			while (start <= text.length()) {
				int end = text.indexOf(' ', start);
				if (end < 0) {
					end = text.length();
				}
				String word = text.substring(start, end);
				if (line == null) {
					line = word;
				} else if (screen.getTextWidth(line + " " + word) > wrapWidth) {
					v.addElement(line);
					line = word;
				} else {
					line = line + " " + word;
				}
				start = end + 1;
			}
			v.addElement(line);
			lines = new String[v.size()];
			v.copyInto(lines);
			width = 0;
			for (int i = 0; i < lines.length; i++) {
				width = Math.max(width, screen.getTextWidth(lines[i]));
			}
		}
		return lines;
	}
}
