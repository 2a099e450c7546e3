/*
 * Reads the application descriptor properties once, on the first startApp, into public static
 * fields that other code reads as global settings, then creates a GameCanvas and makes it the
 * current display. Later startApp calls only call showNotify on the existing canvas, and pauseApp
 * and destroyApp also forward to the canvas. getLocales turns the locale property into the list of
 * locale codes the game supports.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.StringUtil;

public class BirdHunterProMIDlet extends MIDlet {

	private GameCanvas canvas;
	/**
	 * Static, so the property reading runs once per class load even when the platform calls
	 * startApp again after a pause.
	 */
	private static boolean firstStart = true;

	public static String url;

	public static String forceLocale;

	public static String version;
	public static String gameName;
	public static String gameTitle;
	public static boolean started;
	public static boolean upsellEnabled;
	public static String moreGamesName;
	public static String moreGamesLabel;
	public static String upsellLabel;
	public static String newGamesLabel;
	public static String splashKey;
	public static String cheatEnabled;
	public static boolean softkeyReversed = false;
	public static boolean subscribed = false;

	public static Vector supportedLocales = null;

	public BirdHunterProMIDlet() {
	}

	public String label = "";

	public void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}

		if (firstStart) {
			firstStart = false;

			String subURL = getAppProperty("Subscription-URL");
			if (subURL == null || subURL.length() <= 0)
				clearSubscription();

			// The prefixed property key is tried first and the plain key only when it is absent;
			// the softkey and locale properties follow the same order.
			url = getAppProperty("Glu-Upsell-Enabled");

			if (url == null) {
				url = getAppProperty("Upsell-Enabled");
			}

			System.out.println("url " + url);

			// An empty value disables upsell just like a missing one; any other text enables it.
			if (url == null || url.equals("")) {
				upsellEnabled = false;
			} else {
				upsellEnabled = true;
			}
			System.out.println(upsellEnabled);

			moreGamesName = getAppProperty("More-Games-Name");
			System.out.println("moreGameName ------> " + moreGamesName);
			if (moreGamesName == null) {
				moreGamesName = "MORE GAMES";
			}

			splashKey = getAppProperty("Game-Splash");
			if (splashKey == null) {
				splashKey = "Game-Splash";
			}

			cheatEnabled = getAppProperty("Glu-Cheat-Enabled");
			if (cheatEnabled == null) {
				cheatEnabled = "false";
			}

			String softkeyReverse = getAppProperty("Glu-Softkey-Reverse");

			if (softkeyReverse == null) {
				softkeyReverse = getAppProperty("Softkey-Reverse");
			}

			// softkeyReversed is only ever set to true here, so any value StringUtil.equals does
			// not match with "true" keeps the default false.
			if (softkeyReverse != null && !softkeyReverse.equals("")) {
				if (StringUtil.equals(softkeyReverse, "true")) {
					softkeyReversed = true;
				}
			}

			gameName = getAppProperty("MIDlet-Name");
			if (gameName == null) {
				gameName = "Bloons";
			}
			gameTitle = "Jump Games";
			version = getAppProperty("MIDlet-Version");
			if (version == null) {
				version = "1.0.0";
			}
			forceLocale = getAppProperty("Force-Locale");
			supportedLocales = getLocales();
			// When exactly one locale is listed and Force-Locale is absent, that locale is forced;
			// for example Locale "fr" gives forceLocale "fr".
			if ((supportedLocales.size() == 1) && (forceLocale == null)) {
				forceLocale = (String) supportedLocales.elementAt(0);
				System.out.println("single language provided is "
						+ forceLocale);
			}
			started = false;
			// The canvas is shown only after every static is set, because canvas code such as
			// GameCanvas.handleInput reads them.
			Display.getDisplay(this).setCurrent(canvas);
		} else {
			canvas.showNotify();
		}
	}

	public void destroyApp(boolean arg0) {
		// Needs canvas.gameState to exist, which GameCanvas.handleEvent(0) creates.
		canvas.gameState.listMenu.stop();
		canvas.exit(3);
	}

	public void pauseApp() {
		canvas.hideNotify();
	}

	public void clearSubscription() {
		subscribed = false;
	}

	public Vector getLocales() {
		Vector locales = new Vector();
		String localeStr = getAppProperty("Glu-Locale");
		if (localeStr == null) {
			localeStr = getAppProperty("Locale");
		}
		// The list is never empty: a missing property gives "en", and "multi" gives six codes in a
		// fixed order.
		if (localeStr == null) {
			locales.addElement("en");
		} else if (localeStr.equals("multi")) {
			locales.addElement("en");
			locales.addElement("fr");
			locales.addElement("it");
			locales.addElement("de");
			locales.addElement("es");
			locales.addElement("ptbr");
		} else {
			// comma-separated list of locale codes
			int endIdx;
			// Example: "en, fr ,de" yields "en", "fr", "de". An empty entry between commas is
			// kept as "", and an empty property yields a single "".
			do {
				endIdx = localeStr.indexOf(",");
				String loc = null;
				if (endIdx < 0) {
					loc = localeStr.substring(0).trim();
				} else {
					loc = localeStr.substring(0, endIdx).trim();
				}
				locales.addElement(loc);
				if (endIdx >= 0) {
					// A trailing comma leaves an empty remainder, so "en," gives "en" and a final
					// "".
					localeStr = localeStr.substring(endIdx + 1);
				}
			} while (endIdx >= 0);
		}

		return locales;
	}
}
