package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the numbered segments of a tile animation (0 intro, 1 wait loop, 2 outro). A segment
 * plays once; getPhase is the number of its frames still to show, 0 once it has ended or when
 * there are no tiles.
 */
public class Menu {

	private TileLoader tiles;
	private int mode;
	/**
	 * Stays -1 until a segment is found, and paint draws nothing until then.
	 */
	private int frame = -1;
	private int phase;
	private int elapsed;

	public void setTiles(TileLoader tiles) {
		this.tiles = tiles;
	}

	/** Starts segment n from its first frame. */
	public void setMode(int n) {
		mode = n;
		phase = 0;
		elapsed = 0;
		if (tiles != null) {
			// Scanning backwards leaves frame on the segment's first entry. This assumes the
			// segment's frames are contiguous.
			for (int i = tiles.frames.length - 1; i >= 0; i--) {
				if (tiles.frames[i][0] == n) {
					frame = i;
					phase++;
				}
			}
		}
	}

	public int getSelection() {
		return mode;
	}

	public int getPhase() {
		return phase;
	}

	/** Advances the animation by ms milliseconds. */
	public void tick(int ms) {
		elapsed += ms;
		// Column 1 is the frame's duration in ms. One large tick can skip several frames.
		while (phase > 0 && elapsed >= tiles.frames[frame][1]) {
			elapsed -= tiles.frames[frame][1];
			// On the segment's last frame, frame stays put so it remains drawn.
			if (--phase > 0) {
				frame++;
			}
		}
	}

	/** Draws the current frame (the last one stays up once its segment has ended). */
	public void paint(Graphics g) {
		if (tiles == null || frame < 0) {
			return;
		}
		int[] f = tiles.frames[frame];
		// From column 2, the frame lists sprite, x and y triples.
		for (int k = 2; k + 2 < f.length; k += 3) {
			tiles.sprites[f[k]].draw(g, f[k + 1], f[k + 2], 0);
		}
	}
}
