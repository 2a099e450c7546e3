/*
 * Drives the game loop and screen lifecycle. Each update polls keys, routes input by
 * gameStateIndex to either the menu (gameState) or the level (gameWorld), then advances that
 * object's logic, and render paints the same object. handleEvent maps platform event codes to
 * setup (0), stopping sound and opening the level's pause menu (1), resuming sound (5), shutdown
 * (3) and size changes (4), and always passes the code on to GameScreen afterwards. When the
 * reported size matches neither default dimension, render shows a rotate message and handleInput
 * ignores keys. Sound goes through static methods that share one SoundPlayer built by initSounds.
 */
package unnamed;

import game.BirdHunterProMIDlet;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends GameScreen {

	/**
	 * 0 sends input, updates and painting to gameState, 1 to gameWorld; other values leave both
	 * idle.
	 */
	public byte gameStateIndex = 0;
	public GameMenu gameState;
	public LevelScreen gameWorld;
	public BirdHunterProMIDlet midlet;

	public static boolean soundAllowed = false;
	public static boolean soundStarted = false;
	public static boolean soundPlaying = false;
	public static int lastSoundId;
	public static int volumeLevel;
	public boolean clearBackground = true;
	boolean pendingReset;
	boolean pendingExit;
	public boolean needsInit = false;
	public static int gameMode = 1;
	static boolean paused = false;

	/**
	 * Created only by initSounds, so initSounds must run before increaseVolume or decreaseVolume.
	 */
	private static SoundPlayer soundPlayer;
	private static final int SOUND_CHANNELS = 5;

	private int keyRepeatCount = 0;
	private int lastWidth = 0;
	private boolean portraitMode = true;

	/**
	 * centerX and centerY are computed once from these defaults at class initialization, so they
	 * stay 88 and 110 even if screenWidth or screenHeight change.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 220;
	public static int centerX = screenWidth >> 1;
	public static int centerY = screenHeight >> 1;
	/** MIDP anchors (Graphics.TOP, BOTTOM with LEFT, HCENTER, RIGHT) for drawText and drawImage. */
	public static int anchorTopCenter = 17;
	public static int anchorTopLeft = 20;
	public static int anchorTopRight = 24;
	public static int anchorBottomLeft = 36;
	public static int anchorBottomRight = 40;
	public static int anchorBottomCenter = 33;

	public static void setPaused(boolean flag) {
	}

	public GameCanvas(BirdHunterProMIDlet target) {
		super(target);
		setFullScreen(true);
		midlet = target;
		keyRepeatCount = 0;
		needsInit = true;
	}

	long lastTickMillis = 0;

	public void handleEvent(int evt) {
		// Setup: with gameStateIndex 0 only the menu object is created; otherwise the menu
		// screens, the language and the level screen are built as well.
		if (evt == 0) {
			pendingReset = false;
			pendingExit = false;
			setRepeatDelay(100);
			setPollInterval(40);

			if (gameStateIndex != 0) {

				gameState = new GameMenu(this);
				for (int i = 0; i < 10; i++) {
					gameState.init();
				}
				gameState.createScreens();

				this.setLanguage(9216);

				gameWorld = new LevelScreen(this, 5133);
				System.out.println("oInGame ------> " + gameWorld);
			} else {
				gameState = new GameMenu(this);
			}
		} else if (evt == 1) {
			stopSound();

			if (gameStateIndex == 1) {
				ShooterBoard.keyPending = false;
				// A charge in progress is cancelled, resetting power to minPower, before the pause
				// menu may open.
				if (gameWorld != null && gameWorld.hunter != null
						&& gameWorld.hunter.started) {
					gameWorld.hunter.started = false;
					gameWorld.hunter.power = gameWorld.hunter.minPower;
				}

				// The pause menu opens only during active play, not on failure, clear, tutorial step,
				// replay or an already open menu.
				if (!gameWorld.hunter.isFailed()
						&& ShooterBoard.tutorialStep == 0
						&& !gameWorld.hunter.isCleared() && !LevelScreen.inMenu
						&& !ShooterBoard.replay) {
					stopSound();

					LevelScreen.inMenu = true;

					gameWorld.menuSlide = 0;
					gameWorld.canvas.gameState.selection = 32;
				}
			}
			lastTickMillis = System.currentTimeMillis();

			if (soundPlayer != null) {
				soundPlayer.stop(-1);
				soundPlayer.setEnabled(false);
			}

		} else if (evt == 2) {
		} else if (evt == 5) {

			if (gameStateIndex == 0) {
				if ((gameState.state == 1) || (gameState.state == 3)
						|| (gameState.state == 2)) {
					gameState.timestamp = System.currentTimeMillis();
				}
			}

			// stopSound clears soundPlaying, so after event 1 this replay is skipped; it runs only
			// when the last sound is still marked playing and is not id 1, 2 or 4.
			if ((soundPlaying) && (lastSoundId != 1) && (lastSoundId != 2)
					&& (lastSoundId != 4)) {
				playSound(lastSoundId);
			}

		} else if (evt == 3) {
			soundPlayer.stop(-1);

			if ((gameState != null) && (gameState.listMenu != null)) {
				gameState.listMenu.stop();
			}
		} else if ((evt == 4)
				&& (screenWidth != super.getWidth())) {
			handleEvent(1);
		} else if (evt == 4) {
			handleEvent(5);
		}

		super.handleEvent(evt);
	}

	/**
	 * Runs polling, input and then logic in that order; any exception skips the rest of the tick,
	 * including the turnCount step.
	 */
	public void update() {
		try {
			pollKeys();
			flushKeys();

			handleInput();

			updateLogic();

			// turnCount cycles with period 6: after successive ticks it reads 1, 2, 3, 4, 5, then
			// 0.
			ShooterBoard.turnCount += 1;

			if (ShooterBoard.turnCount < 6)
				return;
			ShooterBoard.turnCount = 0;
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds the player only once with SOUND_CHANNELS channels, but loads the five sounds into
	 * slots 0 to 4 and enables playback on every call.
	 */
	public void initSounds() {
		if (soundPlayer == null) {
			soundPlayer = new MidiSoundPlayer(this, SOUND_CHANNELS);
		}

		soundPlayer.load(0, 8193, 1, 1);
		soundPlayer.load(1, 8196, 1, 1);
		soundPlayer.load(2, 8192, 1, 1);
		soundPlayer.load(3, 8194, 1, 1);
		soundPlayer.load(4, 8195, 1, 1);

		soundPlayer.setEnabled(true);
	}

	public void render(Graphics g) {
		// portraitMode is reset each frame and cleared only by the landscape branch; handleInput
		// reads it, so keys are ignored while the rotate message is on screen.
		portraitMode = true;
		lastWidth = super.getWidth();

		if (clearBackground) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		// only when neither dimension matches is the handset treated as landscape
		if (screenWidth == super.getWidth()
				|| screenHeight == super.getHeight()) {
			if (gameStateIndex == 0) {
				gameState.paint(g);
			} else if ((gameStateIndex == 1) && (gameWorld != null)) {
				gameWorld.paint(g);
			}
		} else {
			// The message uses swapped dimensions: the fill covers screenHeight by screenWidth,
			// and text is placed from centerY and centerX.
			portraitMode = false;
			g.setColor(0);
			fillRectArea(g, 0, 0, screenHeight, screenWidth);
			g.setColor(16777215);
			String line1 = null;
			String line2 = null;

			// Localized strings are used only once GameMenu.sprites is loaded, with language and
			// fonts set up a single time through fontLoaded; before that, fixed English text is
			// drawn.
			if (GameMenu.sprites != null) {
				if (!fontLoaded) {
					this.setLanguage(9216);
					ResourceLoader.loadFonts();
					fontLoaded = true;
				}

				line1 = getString(64);
				line2 = getString(65);
			} else {
				line1 = "Please switch your handset";
				line2 = "to portrait mode";
			}
			setFontSize(2);

			drawText(g, line1, centerY, centerX - getLineHeight(),
					anchorTopCenter);
			drawText(g, line2, centerY, centerX, anchorTopCenter);

			if (soundPlayer != null) {
				soundPlayer.stop(-1);
				soundPlayer.setEnabled(false);
			}
		}
	}

	public boolean fontLoaded = false;

	public void renderOverlay(Graphics g) {
	}

	public void renderAt(Graphics g, int width, int height) {
		renderOverlay(g);
	}

	private void handleInput() {
		if (!portraitMode) {
			return;
		}
		// The first chain picks one held or pressed key as vKey by priority, mapped for softkey
		// reversal. The second forwards the first tapped key as keyPressed, and only when none is
		// tapped does it send keyReleased(vKey), with vKey 0 when nothing matched.
		int vKey = 0;

		// Cleared every tick and set again only by the press branches for keys 8 and 21, which run
		// only when those keys are not held.
		ShooterBoard.keysLocked = false;

		if (gameStateIndex == 0) {
			gameState.handleKeyPressed();
		} else if (gameStateIndex == 1) {

			// Key 16 calls advanceLevel only with the cheat unlocked and outside replay, and then
			// leaves vKey at 0.
			if ((isKeyDown((byte) 16)) && (!ShooterBoard.replay)
					&& (GameMenu.cheatUnlocked)) {
				gameWorld.advanceLevel();
			} else if (isKeyDown((byte) 8)) {
				vKey = 8;
			} else if (isKeyDown((byte) 21)) {
				vKey = 21;
			} else if (isKeyDown((byte) 27)) {
				// With softkeyReversed, keys 27 and 29 are swapped here and in the tap chain
				// below.
				if (BirdHunterProMIDlet.softkeyReversed) {
					vKey = 29;
				} else {
					vKey = 27;
				}
			} else if (isKeyDown((byte) 29)) {
				if (BirdHunterProMIDlet.softkeyReversed) {
					vKey = 27;
				} else {
					vKey = 29;
				}
			} else if (isKeyDown((byte) 10)) {
				vKey = 10;
			} else if (isKeyDown((byte) 3)) {
				vKey = 3;
			} else if (wasKeyPressed((byte) 2)) {
				vKey = 2;
			} else if (wasKeyPressed((byte) 20)) {
				vKey = 20;
			} else if (wasKeyPressed((byte) 1)) {
				vKey = 1;
			} else if (isKeyDown((byte) 18)) {
				vKey = 18;
			} else if (wasKeyPressed((byte) 6)) {
				vKey = 6;
			} else if (isKeyDown((byte) 24)) {
				vKey = 24;
			} else if (wasKeyPressed((byte) 5)) {
				vKey = 5;
			} else if (wasKeyPressed((byte) 22)) {
				vKey = 22;
			} else if (wasKeyPressed((byte) 8)) {
				vKey = 8;
				ShooterBoard.keysLocked = true;
			} else if (wasKeyPressed((byte) 21)) {
				vKey = 21;
				ShooterBoard.keysLocked = true;
			}

			if (isKeyTapped((byte) 1)) {
				gameWorld.keyPressed((byte) 1);
			} else if (isKeyTapped((byte) 18)) {
				gameWorld.keyPressed((byte) 18);
			} else if (isKeyTapped((byte) 6)) {
				gameWorld.keyPressed((byte) 6);
			} else if (isKeyTapped((byte) 24)) {
				gameWorld.keyPressed((byte) 24);
			} else if (isKeyTapped((byte) 2)) {
				gameWorld.keyPressed((byte) 2);
			} else if (isKeyTapped((byte) 20)) {
				gameWorld.keyPressed((byte) 20);
			} else if (isKeyTapped((byte) 5)) {
				gameWorld.keyPressed((byte) 5);
			} else if (isKeyTapped((byte) 22)) {
				gameWorld.keyPressed((byte) 22);
			} else if (isKeyTapped((byte) 29)) {
				if (BirdHunterProMIDlet.softkeyReversed) {
					gameWorld.keyPressed((byte) 27);
				} else {
					gameWorld.keyPressed((byte) 29);
				}
			} else if (isKeyTapped((byte) 27)) {
				if (BirdHunterProMIDlet.softkeyReversed) {
					gameWorld.keyPressed((byte) 29);
				} else {
					gameWorld.keyPressed((byte) 27);
				}
			} else if (isKeyTapped((byte) 16)) {
				gameWorld.keyPressed((byte) 16);
			} else if (isKeyTapped((byte) 8)) {
				gameWorld.keyPressed((byte) 8);
			} else if (isKeyTapped((byte) 21)) {
				gameWorld.keyPressed((byte) 21);
			} else {
				gameWorld.keyReleased((byte) vKey);
			}
		}
	}

	/**
	 * pollKeys is called again here, and its return value is what the menu's update receives;
	 * exceptions are swallowed as in update.
	 */
	private void updateLogic() {
		try {
			int storedKey = pollKeys();

			if (gameStateIndex == 0) {
				gameState.update(storedKey);
			} else if ((gameStateIndex == 1) && (gameWorld != null)) {
				gameWorld.update();
			}
		} catch (Exception e) {
		}
	}

	public void stopAndSuspend() {
		if ((gameState != null) && (gameState.listMenu != null)) {
			gameState.listMenu.stop();
		}
		handleEvent(3);
	}

	public static void playSound(int soundId) {
		try {
			// Id 3 never becomes lastSoundId, so event 5 never replays it.
			if (soundId != 3) {
				lastSoundId = soundId;
			}

			System.out.println("vol is "
					+ soundPlayer.getChannelVolume(0));
			// soundStarted is set before the soundAllowed check, so id 0 is skipped for good after
			// its first request, even if that request was silenced.
			if ((soundId == 0) && (soundStarted)) {
				return;
			}
			soundStarted = true;

			if (!soundAllowed) {
				return;
			}

			stopSound();

			soundPlaying = true;
			soundPlayer.setEnabled(true);

			soundPlayer.play(0, soundId);
		} catch (Exception e) {
			System.out.println("error while playing the sound " + e);
		}
	}

	public static void stopSound() {
		try {
			soundPlaying = false;
			soundPlayer.stop(-1);
			soundPlayer.setEnabled(false);
		} catch (Exception e) {
			System.out.println("error while stopping the sound " + e);
		}
	}

	/**
	 * Steps of 30 clamped to the range 0 to 100 on channel 0: from 0 the level goes 30, 60, 90,
	 * 100, and decreaseVolume from 100 goes 70, 40, 10, 0.
	 */
	public static void increaseVolume() {
		volumeLevel += 30;

		if (volumeLevel > 100) {
			volumeLevel = 100;
		}

		soundPlayer.setChannelVolume(0, volumeLevel);
	}

	public static void decreaseVolume() {
		volumeLevel -= 30;

		if (volumeLevel < 0) {
			volumeLevel = 0;
		}

		soundPlayer.setChannelVolume(0, volumeLevel);
	}
}
