package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One board cell of 14x19 pixels: a bird, a block or terrain, named by its level char.
 * Birds are drawn from birdSprites (frame = index in BIRDS, plus 8 when marked), blocks and
 * terrain from blockSprites (frame = index in BLOCKS, 4 for an armed 'l').
 */
public class Actor {
	/** Screen position of grid cell (0, 0). */
	public static int cellOffsetX = 4;
	public static int cellOffsetY = 20;

	static final String BIRDS = "1235689a";
	static final String BLOCKS = "jkl#";

	public int x;
	public int y;
	public int col;
	public int row;
	/** Scratch distance used by ShooterBoard's sort. */
	public int distance;
	private char kind;
	private boolean alive = true;
	private boolean marked;
	private boolean armed;

	public Actor(char kind, int col, int row) {
		this.kind = kind;
		this.col = col;
		this.row = row;
		// Cells are 14 by 19 pixels from (4, 20), so col 2, row 1 sits at (32, 39).
		x = cellOffsetX + col * 14;
		y = cellOffsetY + row * 19;
	}

	public char getKind() {
		return kind;
	}

	public boolean isAlive() {
		return alive;
	}

	/** Terrain ('#'): solid everywhere, never destroyed. */
	public boolean isCeiling() {
		return kind == '#';
	}

	/** Hit or destroyed: the cell is dead at once. */
	public void activate() {
		alive = false;
	}

	/** Bounce feedback on the struck side; only the look changes. */
	public void arm(boolean on, int side) {
		armed = on;
	}

	/** Mark left by a '6'; only the look changes. */
	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public void paint(Graphics g) {
		// A hit or destroyed cell draws nothing.
		if (!alive) {
			return;
		}
		int i = BIRDS.indexOf(kind);
		if (i >= 0) {
			// BIRDS has 8 kinds, so the marked frames are 8 to 15: '3' uses frame 2, or 10 when
			// marked.
			LevelScreen.birdSprites[marked ? i + 8 : i].draw(g, x, y, 0);
		} else if ((i = BLOCKS.indexOf(kind)) >= 0) {
			// When armed, the bounce frame 4 replaces the kind's own frame.
			LevelScreen.blockSprites[armed ? 4 : i].draw(g, x, y, 0);
		}
	}
}
