package unnamed;

import java.util.Vector;

/**
 * A tile animation (resource 5120) and the sprite set it is drawn with. One line per frame,
 * numbers separated by single spaces: "segment durationMs sprite x y [sprite x y ...]"; the
 * frames of a segment are consecutive lines. Blank lines and lines starting with '#' are skipped.
 */
public class TileLoader {

	int[][] frames;
	SpriteFrame[] sprites;

	public TileLoader(String[] lines) {
		Vector v = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String row = lines[i].trim();
			if (row.length() == 0 || row.charAt(0) == '#') {
				continue;
			}
			Vector numbers = new Vector();
			row = row + " ";
			for (int start = 0, end; (end = row.indexOf(' ', start)) > 0; start = end + 1) {
				numbers.addElement(row.substring(start, end));
			}
			int[] frame = new int[numbers.size()];
			for (int k = 0; k < frame.length; k++) {
				frame[k] = Integer.parseInt((String) numbers.elementAt(k));
			}
			v.addElement(frame);
		}
		frames = new int[v.size()][];
		v.copyInto(frames);
	}

	public void setSprites(SpriteFrame[] sprites) {
		this.sprites = sprites;
	}
}
