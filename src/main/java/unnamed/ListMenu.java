package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The high-score list. State 10 shows the table; state 9 takes a name for a new bag: up/down
 * (or 2/8) change the letter under the cursor, right/select (or 6/5) go to the next letter,
 * left (or 4) goes back, and the left soft key or the last letter adds the entry and shows the
 * table. The table is kept in record 1 of RecordStore "scores": ROWS times (writeUTF name,
 * writeInt bag), highest first.
 */
public class ListMenu {

	static final int ROWS = 5;
	static final int NAME_LENGTH = 3;

	private GameCanvas canvas;
	private RecordStore store;
	String[] names = new String[ROWS];
	int[] bags = new int[ROWS];
	private int value;
	char[] name = new char[NAME_LENGTH];
	int cursor;
	/** Row of the entry just added, highlighted in the table; -1 for none. */
	int mark = -1;
	private int ticks;

	public ListMenu(GameCanvas canvas, int value) {
		this.canvas = canvas;
		setSelection(value);
	}

	/** Starts a name entry for bag value. */
	public void setSelection(int value) {
		this.value = value;
		cursor = 0;
		for (int i = 0; i < NAME_LENGTH; i++) {
			name[i] = 'A';
		}
	}

	public void resetSelection() {
		cursor = 0;
	}

	public void open() {
		load();
	}

	public void close() {
		// Leaving the table drops the highlight of the last entry.
		mark = -1;
		stop();
	}

	/** Closes the record store; the table is read again on the next use. */
	public void stop() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
			store = null;
		}
	}

	public void update() {
		ticks++;
	}

	public void handleKey(int key) {
		switch (key) {
			case 1:
			case 50:
			case 6:
			case 56:
				// Adding 25 mod 26 steps back one letter, so down from 'A' gives 'Z'.
				name[cursor] = (char) ('A' + (name[cursor] - 'A' + (key == 1 || key == 50 ? 1 : 25)) % 26);
				return;
			case 2:
			case 52:
				if (cursor > 0) {
					cursor--;
				}
				return;
			case 5:
			case 54:
			case 8:
			case 53:
				// Stepping past the last letter falls through to adding the entry.
				if (++cursor < NAME_LENGTH) {
					return;
				}
				break;
			case 27:
				break;
			default:
				return;
		}
		// The entry is stored, the pending bag is cleared and the table is shown.
		mark = add(new String(name), value);
		GameMenu.pendingBag = 0;
		canvas.gameState.state = 10;
	}

	/** Puts the entry in the table below every bag at least as big; returns its row, or -1 if it is too small. */
	int add(String entry, int bag) {
		// The table is read only if the store is closed. Otherwise the in-memory copy is used.
		load();
		int row = 0;
		// Because of >=, an equal bag goes below the entries already there.
		while (row < ROWS && bags[row] >= bag) {
			row++;
		}
		if (row < ROWS) {
			// Shifting the rows down drops the last one.
			for (int i = ROWS - 1; i > row; i--) {
				names[i] = names[i - 1];
				bags[i] = bags[i - 1];
			}
			names[row] = entry;
			bags[row] = bag;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				for (int i = 0; i < ROWS; i++) {
					out.writeUTF(names[i]);
					out.writeInt(bags[i]);
				}
				byte[] data = bytes.toByteArray();
				// The table is always the store's only record. The first save adds it, and later
				// saves overwrite record 1.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} catch (Exception e) {
			}
			return row;
		}
		return -1;
	}

	/** Opens the store and reads the table, unless it is open already. */
	private void load() {
		// Without a record, or on a read error, the rows not yet read stay "---" with bag 0.
		if (store == null) {
			for (int i = 0; i < ROWS; i++) {
				names[i] = "---";
				bags[i] = 0;
			}
			try {
				store = RecordStore.openRecordStore("scores", true);
				if (store.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					for (int i = 0; i < ROWS; i++) {
						names[i] = in.readUTF();
						bags[i] = in.readInt();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/** State 9: the prompt, the bag and the name with a blinking cursor under the current letter. */
	public void paint(Graphics g) {
		GameScreen screen = paintTitle(g);
		int lineHeight = screen.getLineHeight();
		screen.drawText(g, screen.getString(47), GameCanvas.centerX, GameCanvas.centerY - lineHeight * 3, GameCanvas.anchorTopCenter);
		screen.drawText(g, screen.getString(18) + value, GameCanvas.centerX, GameCanvas.centerY - (lineHeight << 1), GameCanvas.anchorTopCenter);
		// Each letter is centred in a 16-pixel cell, and the three cells are centred on the
		// screen.
		int x = GameCanvas.centerX - NAME_LENGTH * 8;
		for (int i = 0; i < NAME_LENGTH; i++) {
			screen.drawText(g, String.valueOf(name[i]), x + i * 16 + 8, GameCanvas.centerY, GameCanvas.anchorTopCenter);
		}
		// The cursor is shown for 4 ticks and hidden for 4.
		if ((ticks & 4) == 0) {
			g.setColor(0);
			g.fillRect(x + cursor * 16 + 2, GameCanvas.centerY + lineHeight + 1, 12, 2);
		}
		canvas.gameState.paintBottomLabels(g, 6, 5);
	}

	/** State 10: the table, rank, name and bag per row. */
	public void paintPanel(Graphics g) {
		load();
		GameScreen screen = paintTitle(g);
		int lineHeight = screen.getLineHeight() + 4;
		// All 5 rows, each 4 pixels taller than a line, are centred vertically.
		int top = GameCanvas.centerY - (ROWS * lineHeight >> 1);
		for (int i = 0; i < ROWS; i++) {
			int y = top + i * lineHeight;
			if (i == mark) {
				g.setColor(238, 210, 158);
				g.fillRect(10, y - 2, GameCanvas.screenWidth - 20, lineHeight);
			}
			screen.drawText(g, (i + 1) + ". " + names[i], 16, y, GameCanvas.anchorTopLeft);
			screen.drawText(g, String.valueOf(bags[i]), GameCanvas.screenWidth - 16, y, GameCanvas.anchorTopRight);
		}
		canvas.gameState.paintBottomLabels(g, 78, 5);
	}

	private GameScreen paintTitle(Graphics g) {
		GameScreen screen = canvas;
		screen.setSprites(GameMenu.uiSprites);
		canvas.gameState.paintHeader(g, 10, GameCanvas.centerX, 10);
		return screen;
	}
}
