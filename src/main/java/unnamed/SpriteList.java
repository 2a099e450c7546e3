package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** The cells of a stage: looked up by int key, and listed densely in the order added. */
public class SpriteList {
	private Hashtable map = new Hashtable();
	private Vector list = new Vector();

	/**
	 * A repeated key replaces the map entry but adds a second list entry, so size() counts both.
	 */
	void put(int key, Object value) {
		map.put(new Integer(key), value);
		list.addElement(value);
	}

	/** The value under key, or null. */
	public Object get(int key) {
		return map.get(new Integer(key));
	}

	public int size() {
		return list.size();
	}

	/**
	 * array must hold at least size() elements.
	 */
	public void copyInto(Object[] array) {
		list.copyInto(array);
	}
}
