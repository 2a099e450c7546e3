package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's resources from the jar, one file per id under /res: id.png for an image,
 * id.png with a frame table id.txt for a sprite set, id.txt for text (string tables, levels,
 * the tile animation), id.mid for a sound. An id is (group << 10) | index.
 */
public class ResourceLoader {

	/** The bytes of /res/id + extension, or null when there is no such resource. */
	static byte[] getBytes(int id, String extension) {
		try {
			// A missing resource gives a null stream. read then throws, and the exception turns
			// into null.
			InputStream in = ResourceLoader.class.getResourceAsStream("/res/" + id + extension);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** The lines of text resource id (UTF-8), or null when there is none. */
	public static String[] getLines(int id) {
		byte[] data = getBytes(id, ".txt");
		if (data == null) {
			return null;
		}
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Without UTF-8 support, the platform's default encoding is used.
			text = new String(data);
		}
		Vector lines = new Vector();
		int start = 0;
		// A final newline adds no empty last line, and a trailing "\r" is stripped. "a\r\nb\n"
		// gives "a", "b".
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The numbers of a line of a text resource, separated by single spaces. */
	static int[] parseNumbers(String line) {
		Vector numbers = new Vector();
		// The added space lets the last number end at a space too. "3 12 -4" gives 3, 12, -4,
		// while an empty line gives nothing.
		String row = line.trim() + " ";
		for (int start = 0, end; (end = row.indexOf(' ', start)) > 0; start = end + 1) {
			numbers.addElement(row.substring(start, end));
		}
		int[] result = new int[numbers.size()];
		for (int k = 0; k < result.length; k++) {
			result[k] = Integer.parseInt((String) numbers.elementAt(k));
		}
		return result;
	}

	/**
	 * A sprite set: one frame per line of the frame table ("offsetX offsetY srcX srcY width
	 * height"), all cut from one atlas image. Null when the set is missing.
	 */
	public static SpriteFrame[] loadSprites(int id) {
		String[] table = getLines(id);
		byte[] atlas = getBytes(id, ".png");
		if (table == null || atlas == null) {
			return null;
		}
		SpriteFrame[] frames = new SpriteFrame[table.length];
		for (int i = 0; i < table.length; i++) {
			int[] numbers = parseNumbers(table[i]);
			// A line may hold at most 10 numbers, and missing ones stay 0.
			short[] data = new short[10];
			for (int k = 0; k < numbers.length; k++) {
				data[k] = (short) numbers[k];
			}
			frames[i] = new SpriteFrame();
			frames[i].readFrameData(data);
		}
		// All frames are then prepared together from the one atlas.
		SpriteFrame.loadFrames(frames, id, atlas, null);
		return frames;
	}

	/** Decodes the PNG data of image or atlas id. */
	static Image loadImage(int id, byte[] data) {
		// Undecodable data throws from here, uncaught.
		return Image.createImage(data, 0, data.length);
	}

	public static Image getImage(int id) {
		byte[] data = getBytes(id, ".png");
		if (data == null) {
			return null;
		}
		return loadImage(id, data);
	}

	public static TileLoader loadTiles(int id) {
		return new TileLoader(getLines(id));
	}

	/** The fonts cover characters 32 to 255 for every language, so a language needs none of its own. */
	public static void loadFonts() {
	}

	/** Ends a batch of loads: what the batch dropped is collected now rather than mid-game. */
	public static void cleanup() {
		flush();
	}

	/** Frees memory before a large allocation. */
	public static void flush() {
		// System.gc is only a request to the VM.
		System.gc();
	}
}
