package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The level select (state 8): the 50 levels in a grid, the unlocked ones in the box colour and
 * the locked ones grey, a cursor moved with the arrows, named below the grid; select starts an
 * unlocked level. Also the level's HUD pieces drawn during play: the pop-progress meter and the
 * shots-left marker.
 */
public class Progress {

	static final int LEVELS = 50;
	static final int COLUMNS = 5;
	private static final int CELL_WIDTH = 32;
	private static final int CELL_HEIGHT = 16;

	/** Highest unlocked level ordinal, 1..50. */
	public static int unlockedLevel = 1;

	public boolean exitRequested;
	public boolean pauseRequested;
	public boolean ready;

	private GameCanvas canvas;
	/** Level ordinal under the cursor, 1..50. */
	int cursor;

	public Progress(GameCanvas canvas) {
		this.canvas = canvas;
		reset();
	}

	/** Back to a fresh view: the cursor on the highest unlocked level. */
	public void reset() {
		cursor = unlockedLevel;
	}

	public void update() {
	}

	/** 1 up, 6 down, 2 left, 5 right move the cursor within the grid; 8 starts the level if unlocked. */
	public void onKey(int key) {
		switch (key) {
			case 1:
				// Ordinals above COLUMNS are below the top row. Up from 3 stays at 3.
				if (cursor > COLUMNS) {
					cursor -= COLUMNS;
				}
				break;
			case 6:
				if (cursor + COLUMNS <= LEVELS) {
					cursor += COLUMNS;
				}
				break;
			case 2:
				// Left and right follow ordinal order across rows, so right from 5 goes to 6.
				if (cursor > 1) {
					cursor--;
				}
				break;
			case 5:
				if (cursor < LEVELS) {
					cursor++;
				}
				break;
			case 8:
				if (cursor <= unlockedLevel) {
					// Level ids are consecutive: level 1 is 5133 and level 50 is 5182.
					int id = 5133 + cursor - 1;
					// The first start builds the level screen. Later starts reload its resources
					// and switch the level.
					if (canvas.gameWorld == null) {
						canvas.gameWorld = new LevelScreen(canvas, id);
					} else {
						canvas.gameWorld.loadResources();
						canvas.gameWorld.switchLevel(id);
					}
					canvas.gameStateIndex = 1;
				}
				break;
		}
	}

	public void gameGraphicsPaint(Graphics g) {
		GameMenu.paintScrollingBackground(g, GameMenu.background);
		GameScreen screen = canvas;
		screen.setSprites(GameMenu.uiSprites);
		canvas.gameState.paintHeader(g, 67, GameCanvas.centerX, 10);
		screen.drawText(g, screen.getString(21) + cursor + (cursor > unlockedLevel ? " " + screen.getString(60) : ""),
				GameCanvas.centerX, 22 + LEVELS / COLUMNS * CELL_HEIGHT, GameCanvas.anchorTopCenter);
		// The grid is 160 pixels wide, so on a 176-pixel screen it starts at x 8.
		int left = (GameCanvas.screenWidth - COLUMNS * CELL_WIDTH) >> 1;
		for (int i = 0; i < LEVELS; i++) {
			int x = left + (i % COLUMNS) * CELL_WIDTH;
			// Ten rows of 16 from y 20 end at 180, which puts the label at 182.
			int y = 20 + (i / COLUMNS) * CELL_HEIGHT;
			if (i + 1 == cursor) {
				g.setColor(0xFF0000);
				g.fillRect(x, y, CELL_WIDTH, CELL_HEIGHT);
			}
			// i is 0-based, so ordinal i + 1 is unlocked when i < unlockedLevel.
			g.setColor(i < unlockedLevel ? 0xEED29E : 0x9A9A9A);
			g.fillRect(x + 2, y + 2, CELL_WIDTH - 4, CELL_HEIGHT - 4);
			screen.drawText(g, String.valueOf(i + 1), x + (CELL_WIDTH >> 1), y + ((CELL_HEIGHT - screen.getLineHeight()) >> 1), GameCanvas.anchorTopCenter);
		}
		canvas.gameState.paintBottomLabels(g, 4, 5);
	}

	/** The pop-progress meter at the top left: a 52-pixel frame filled to the stage's progress. */
	public void renderHud(Graphics g) {
		g.setColor(0);
		g.fillRect(2, 2, 54, 6);
		g.setColor(0x33CC33);
		// Progress 0 to 100 fills 0 to 52 pixels, so 50 fills 26.
		g.fillRect(3, 3, canvas.gameWorld.getStage().getProgress() * 52 / 100, 4);
	}

	/**
	 * Draws the shots-left marker, a ball, on the bottom line so that it ends under the end of the
	 * "LEVEL" label; returns the x where the count continues.
	 */
	public int drawLabel(Graphics g, int labelWidth) {
		int lineHeight = canvas.getLineHeight();
		g.setColor(0xDD2222);
		// The 8-pixel ball ends at labelWidth and is centred on the bottom line.
		g.fillArc(labelWidth - 8, GameCanvas.screenHeight - lineHeight + ((lineHeight - 8) >> 1), 8, 8, 0, 360);
		return labelWidth + 1;
	}
}
