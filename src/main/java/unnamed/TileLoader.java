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
			// Length is tested first, so charAt(0) never meets an empty row.
			if (row.length() == 0 || row.charAt(0) == '#') {
				continue;
			}
			// Each kept row is one frame, so frame arrays differ in length with their sprite
			// count.
			v.addElement(ResourceLoader.parseNumbers(row));
		}
		frames = new int[v.size()][];
		v.copyInto(frames);
	}

	public void setSprites(SpriteFrame[] sprites) {
		this.sprites = sprites;
	}
}
