/*
 * Runs one level of play. It builds the stage for the static levelId through StageFactory and
 * keeps a main shooter board, plus two extra boards when showPointer is set. Each frame, update()
 * moves the shooter state forward and paint() draws the stage actors, the shooter and the overlay
 * for its state: cleared, failed, paused, tutorial or the normal HUD. keyPressed and keyReleased
 * send input either to the in-game pause menu (selections 32–35, with quit-confirm and results
 * sub-screens) or to the shooter. Much state is static and shared between instances, so
 * loadResources fills only null sprite arrays and releaseResources nulls them for the next load.
 */
package unnamed;

import game.BirdHunterProMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScreen
{
	/**
	 * Created once, in enterLevel, and reused across level changes; update, paint and key handling
	 * mostly delegate to it.
	 */
	public ShooterBoard hunter;
	/**
	 * Built only by placeSubHunters when showPointer is true, and set to null otherwise. paint and
	 * update use them only when hasSubHunters is set and the board is not in its aim phase.
	 */
	public ShooterBoard hunterLeft;
	public ShooterBoard hunterRight;

	public Stage stage;
	/**
	 * Shared by all instances. Level ids run from 5133 to 5182 and are clamped at 5182. The shown
	 * number is levelId - 5133 + 1, so 5133 is level 1 and 5182 is level 50. Id 5133 also triggers
	 * the intro text box.
	 */
	public static int levelId;
	/**
	 * These static arrays are loaded by loadResources only when null, so every instance shares one
	 * copy; releaseResources sets them back to null.
	 */
	public static SpriteFrame[] birdSprites;
	public static SpriteFrame[] aimSprites;
	public static SpriteFrame[] shooterSprites;
	public static SpriteFrame[] blockSprites;
	public static SpriteFrame[] cursorSprites;
	public static SpriteFrame[] spritesF;
	/**
	 * Loaded by loadHudSprites and dropped by unloadHud. paint reads hudSprites[4] while the
	 * shooter is cleared below 100% progress, so this must be loaded by then.
	 */
	public SpriteFrame[] hudSprites;
	public SpriteFrame[] menuSprites;
	
	/**
	 * A scratch string reused for each text draw. In update's paused branch it holds the stage
	 * title set by paint, and its width drives the title slide.
	 */
	String message;
	int elapsedTicks = 0;
	long idleTime = 0;
	/**
	 * Drives the red highlight blink. The highlight draws during the first 2*blinkPeriod ms (200
	 * with the default 100), stays off until 4*blinkPeriod (400) ms have passed, and then the
	 * clock restarts.
	 */
	long lastBlinkTime = 0;
	public static byte blinkPeriod = 100;
	/**
	 * The x position of the sliding panels. It starts at the screen width, just off the right
	 * edge, moves left, and is reset to the screen width on every level reset.
	 */
	public static int slideX = GameCanvas.screenWidth;
	/**
	 * Counts updates spent holding a panel at the centre before it slides on: 10 for the failure
	 * panel and 13 for the paused title.
	 */
	public int slideSteps = 0;
	public GameCanvas canvas;
	public int failTicks = 0;
	/**
	 * Added to the stage offset plus 14 (x) or 19 (y) and the cell offset. Every shooter board in
	 * this class gets that same origin.
	 */
	private static int offsetX = -3;
	private static int offsetY = -5;
	public static boolean hasSubHunters = false;
	public static boolean showPointer = false;
	public static boolean paused = false;
	/**
	 * Shown in the HUD after string 18. When the player leaves through the menu, it is either
	 * handed to GameMenu.pendingBag or zeroed.
	 */
	public static int bagCount = 0;
	private TileLoader tileLoader;
	private Menu menu;
	private int pendingAction = 0;
	/**
	 * While set, update only animates clouds, keyReleased ignores input, and keyPressed handles
	 * only menu keys.
	 */
	public static boolean inMenu = false;
	/**
	 * Sub-screens of the pause menu. While either is set, paint draws paintConfirm instead of the
	 * list, and the up/down and select keys are ignored.
	 */
	private boolean showResults = false;
	private boolean confirmQuit = false;
	/**
	 * While set, update returns early, paint stops after choosing the font, and only keys 8 and 21
	 * act, which open the results screen.
	 */
	public boolean levelComplete = false;
	public boolean bannerShown = false;
	/**
	 * The x offset of the final-level banner. paint lowers it by 20 each frame while levelComplete
	 * is set and clamps it at 0; switchLevel resets it to the screen width.
	 */
	private int bannerOffset = GameCanvas.screenWidth;
	public static Image background;
	int blinkTicks;
	public boolean blinkOn;
	public static int blinkCounter = 0;
	public static int blinkLimit = 20;
	/**
	 * The pixel width of the pause-menu box. It grows by 15 per paint up to the screen width minus
	 * 10. Menu navigation waits until it reaches two-thirds of the screen width: on a 240-pixel
	 * screen the threshold is 160, reached after 11 paints (165).
	 */
	int menuSlide = 0;
	int lineHeight = 0;

	/**
	 * The canvas must be stored first, because enterLevel hands it to the new ShooterBoard and
	 * reads canvas.gameState.
	 */
	public LevelScreen(GameCanvas canvas, int levelId)
	{
		this.canvas = canvas;
		this.enterLevel(levelId);
	}

	/**
	 * Each array is fetched only when null, so repeated calls reuse the shared sprites. The blink
	 * clock restarts, and ResourceLoader.cleanup runs once the loads are done.
	 */
	public void loadResources()
	{
		if (birdSprites == null)
		{
			birdSprites = ResourceLoader.loadSprites(2049);
		}
		if (blockSprites == null)
		{
			blockSprites = ResourceLoader.loadSprites(5121);
		}
		if (aimSprites == null)
		{
			aimSprites = ResourceLoader.loadSprites(5123);
		}
		if (shooterSprites == null)
		{
			shooterSprites = ResourceLoader.loadSprites(5126);
		}
		if (cursorSprites == null)
		{
			cursorSprites = ResourceLoader.loadSprites(5122);
		}

		lastBlinkTime = System.currentTimeMillis();
		ResourceLoader.cleanup();
	}

	public void resetIdle()
	{
		if (menu != null)
		{
			menu.setMode(0);
		}
		elapsedTicks = 0;
		idleTime = 0;
	}

	/**
	 * The order matters: set the shared id, stop sound, build the stage, release the options
	 * sprites, then load the level sprites before the shooter is created.
	 */
	public void enterLevel(int levelId)
	{
		LevelScreen.levelId = levelId;
		GameCanvas.stopSound();
		this.stage = StageFactory.createStage(LevelScreen.levelId);
		OptionsMenu.releaseSprites();
		loadResources();
		
		if (this.hunter == null) {
			// The origin is the stage offset plus 14/19, the cell offset and offsetX/offsetY. With
			// zero stage and cell offsets, that gives x = 11 and y = 14.
			this.hunter = new ShooterBoard(this.canvas, StageFactory.stageOffsetX + 14
			 + Actor.cellOffsetX + offsetX, StageFactory.stageOffsetY + 19 + Actor.cellOffsetY
			 + offsetY);
			this.hunter.setActive(true);
		}
		// On the first level, the intro text box shows string 38 + tutorialStep, so each entry
		// shows the next intro text. Its width is the screen width minus twice shadowOffset.
		if (LevelScreen.levelId == 5133) {
			this.canvas.gameState.startSlideIn();
			this.canvas.gameState.textBox.showAt(38 + ShooterBoard.tutorialStep,
			GameCanvas.screenWidth - (this.canvas.gameState.shadowOffset << 1),
			this.canvas.gameState.textSpeed);
			// Each intro display increments the tutorial step; paint shows the framed message
			// while it is nonzero and the quit entry clears it.
			ShooterBoard.tutorialStep++;
			// While replay is set, paint skips the stage actors and the HUD counters.
			ShooterBoard.replay = true;
		} else {
			this.hunter.resetForReplay(true);
		}
	}

	/**
	 * Does nothing when there is no main board. The origin is recomputed from the current
	 * StageFactory offsets, so the boards are placed for the stage just built.
	 */
	public void placeSubHunters()
	{
		if (this.hunter != null)
		{
			this.hunter.init();
			this.hunter.setOrigin(StageFactory.stageOffsetX + 14
			 + Actor.cellOffsetX + offsetX, StageFactory.stageOffsetY + 19
			 + Actor.cellOffsetY + offsetY);
			this.hunter.setActive(true);
			// resetLevel and advanceLevel clear showPointer just before calling this, so on those
			// paths the extra boards end up null.
			if (showPointer)
			{
				this.hunterLeft = new ShooterBoard(this.canvas, StageFactory.stageOffsetX + 14
				 + Actor.cellOffsetX + offsetX, StageFactory.stageOffsetY + 19 + Actor.cellOffsetY + offsetY);
				this.hunterRight = new ShooterBoard(this.canvas, StageFactory.stageOffsetX + 14
				 + Actor.cellOffsetX + offsetX, StageFactory.stageOffsetY + 19 + Actor.cellOffsetY + offsetY);
				this.hunterLeft.init();
				this.hunterLeft.setOrigin(StageFactory.stageOffsetX + 14 + Actor.cellOffsetX + offsetX,
				 StageFactory.stageOffsetY + 19 + Actor.cellOffsetY + offsetY);
				this.hunterRight.init();
				this.hunterRight.setOrigin(StageFactory.stageOffsetX + 14 + Actor.cellOffsetX + offsetX,
				 StageFactory.stageOffsetY + 19 + Actor.cellOffsetY + offsetY);
			}
			else
			{
				this.hunterLeft = null;
				this.hunterRight = null;
			}
		}
	}

	/**
	 * Resets the level back to its original starting state.
	 */
	public void resetLevel()
	{
		// Flags and sound are cleared before the stage is rebuilt.
		bannerShown = false;
		GameCanvas.stopSound();
		ShooterBoard.effectRunning = false;
		showPointer = false;
		paused = false;
		// The old stage is dropped and garbage collection is requested before the new stage is
		// allocated, so both are not held at once.
		stage = null;
		System.gc();
		stage = StageFactory.createStage(levelId);
		// Clears the shooter's counters and outcome flags, and sends the slide panel back off the
		// right edge so the next cleared or failed panel slides in again.
		if (hunter != null)
		{
			ShooterBoard.specialShot = false;
			hunter.setPopCount(0);
			hunter.setShotCount(0);
			hunter.setCleared(false);
			hunter.setFailed(false);
			slideX = GameCanvas.screenWidth;
			slideSteps = 0;
		}
		placeSubHunters();
		inMenu = false;
		showResults = false;
		confirmQuit = false;
		// resetIdle also returns the result menu to mode 0 when it exists.
		resetIdle();
	}

	/**
	 * Switches to a different level.
	 * @param levelId the id of the level to switch to
	 */
	public void switchLevel(int levelId)
	{
		// Resetting the offset makes the final-level banner slide in again. The first-level branch
		// below matches the one in enterLevel.
		bannerOffset = GameCanvas.screenWidth;
		LevelScreen.levelId = levelId;
		resetLevel();
		if (LevelScreen.levelId == 5133)
		{
			this.canvas.gameState.startSlideIn();
			this.canvas.gameState.textBox.showAt(38 + ShooterBoard.tutorialStep,
			 GameCanvas.screenWidth - (this.canvas.gameState.shadowOffset << 1),
			 this.canvas.gameState.textSpeed);
			ShooterBoard.tutorialStep++;
			ShooterBoard.replay = true;
		}
		else
		{
			this.hunter.resetForReplay(true);
		}
	}

	/**
	 * Sound stops even when levelComplete causes the early return. Otherwise the id moves forward
	 * by one and the stage and board are rebuilt.
	 */
	public void advanceLevel()
	{
		GameCanvas.stopSound();
		if (levelComplete)
		{
			return;
		}
		ShooterBoard.effectRunning = false;
		showPointer = false;
		paused = false;
		resetIdle();
		
		LevelScreen.levelId += 1;
		// Moving past the last level, for example from 5182 to 5183, clamps back to 5182 so it
		// replays, and sets unlockedLevel to all 50 levels.
		if (LevelScreen.levelId > 5182)
		{
			LevelScreen.levelId = 5182;
			Progress.unlockedLevel = 50;
		}

		stage = StageFactory.createStage(levelId);
		if (hunter != null)
		{
			hunter.setPopCount(0);
			hunter.setShotCount(0);
			hunter.setCleared(false);
			hunter.setFailed(false);
			slideX = GameCanvas.screenWidth;
			slideSteps = 0;
		}
		hunter.resetForReplay(true);
		placeSubHunters();
	}

	/**
	 * Unlocks the next level only when this level is the newest one unlocked. For example, levelId
	 * 5137 gives 5137 + 1 - 5133 = 5, so an unlockedLevel of 5 becomes 6. The game view and slide
	 * state are reset too.
	 */
	public void checkNextLevel()
	{
		if (LevelScreen.levelId + 1 - 5133 == Progress.unlockedLevel)
		{
			Progress.unlockedLevel += 1;
		}
		if (LevelScreen.levelId + 1 > 5182)
		{
			LevelScreen.levelId = 5182;
			Progress.unlockedLevel = 50;
		}

		canvas.gameState.gameView.reset();
		slideX = GameCanvas.screenWidth;
		elapsedTicks = 0;
		idleTime = 0;
	}

	/**
	 * Draw order: scrolling background, stage actors, shooter boards, blink indicator, then either
	 * the pause menu or the state overlay and HUD.
	 */
	void paint(Graphics g)
	{
		GameMenu.paintScrollingBackground(g, GameMenu.background);
		// Screen shake: the vertical offset is effectLength - effectFrame, with the sign flipping
		// on each frame. With length 6, frame 2 shifts down by 4 and frame 3 shifts up by 3.
		if (ShooterBoard.effectRunning)
		{
			if (ShooterBoard.effectFrame % 2 == 0)
			{
				g.translate(0, (ShooterBoard.effectLength - ShooterBoard.effectFrame));
			}
			else
			{
				g.translate(0, -1 * (ShooterBoard.effectLength - ShooterBoard.effectFrame));
			}
		}

		if (levelId == 5182 && bannerShown)
		{
			paintLevelBanner(g);
		}
		if (stage != null)
		{
			// Actors are drawn only before the stage reports 100% and outside replay. They are
			// copied into an array first, so painting works from a fixed list.
			if ((stage.getProgress() != 100) && (!ShooterBoard.replay))
			{
				SpriteList listA = stage.getSprites();
				Actor[] actors = new Actor[listA.size()];
				listA.copyInto(actors);
				// Loaded on first use and drawn anchored to the bottom of the screen.
				if (background == null)
				{
					background = ResourceLoader.getImage(3079);
				}
				g.drawImage(background, 0, GameCanvas.screenHeight - background.getHeight(), Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < actors.length; i++)
				{
					actors[i].paint(g);
				}
			}
		}
		if (hunter != null)
		{
			if (stage.getProgress() != 100)
			{
				hunter.paint(g);
			}
			if ((hasSubHunters) && (!ShooterBoard.aimPhase) && (hunterLeft != null)
				&& (hunterRight != null) && (stage.getProgress() != 100))
			{
				hunterLeft.paint(g);
				hunterRight.paint(g);
			}

			// Both indicators share the top-right slot, using the width of sprite 3; the pointer
			// indicator wins when both are set.
			int hw = GameMenu.gameSprites[3].getWidthFor(0);
			long time = System.currentTimeMillis();
			if (showPointer)
			{
				GameMenu.gameSprites[3].draw(g, GameCanvas.screenWidth - (hw + 1), 1, 0);
			}
			else if (ShooterBoard.specialShot)
			{
				GameMenu.gameSprites[4].draw(g, GameCanvas.screenWidth - (hw + 1), 1, 0);
			}
			if (showPointer || ShooterBoard.specialShot)
			{
				if (time - lastBlinkTime < (blinkPeriod << 1))
				{
					g.setColor(0xff0000);
					GameScreen.fillRectArea(g, GameCanvas.screenWidth - (hw + 1), 1, hw - 1, GameMenu.gameSprites[3].getHeightFor(0) - 1);
				}
				else if (time - lastBlinkTime > (blinkPeriod << 2))
				{
					lastBlinkTime = System.currentTimeMillis();
				}
			}
			if (inMenu)
			{
				if (confirmQuit || showResults)
				{
					paintConfirm(g);
				}
				else
				{
					paintMenu(g);
				}
			}
			else
			{
				canvas.setSprites(OptionsMenu.normalFontSprites);
				
				if (levelComplete)
				{
					return;
				}
				
				// Cleared below 100%: the panel slides in from the right at 10 pixels per paint
				// and snaps to the centre. Strings 21, 22 and 23 are then drawn, the last followed
				// by the progress, such as "75%".
				if (hunter.isCleared())
				{
					if (stage.getProgress() != 100)
					{
						hudSprites[4].draw(g, slideX, GameCanvas.centerY - (hudSprites[4].getHeightFor(0) >> 1) - 5, 0);
						slideX -= 10;
						if (slideX <= GameCanvas.centerX - (hudSprites[4].getWidthFor(0) >> 1))
						{
							slideX = GameCanvas.centerX - (hudSprites[4].getWidthFor(0) >> 1);
							int y = GameCanvas.centerY - (hudSprites[4].getHeightFor(0) >> 1)
								+ (hudSprites[4].getHeightFor(0) >> 2);

							message = this.canvas.getString(21);
							this.canvas.drawText(g, message, GameCanvas.centerX
							 - (this.canvas.getTextWidth(message) >> 1), y, GameCanvas.anchorTopLeft);

							message = this.canvas.getString(22);
							this.canvas.drawText(g, message, GameCanvas.centerX
							 - (this.canvas.getTextWidth(message) >> 1),
							 y + this.canvas.getLineHeight(), GameCanvas.anchorTopLeft);
							this.canvas.setSprites(GameMenu.sprites);
							message = this.canvas.getString(23);
							message = message + stage.getProgress() + "%";
							this.canvas.drawText(g, message, GameCanvas.centerX
							 - (this.canvas.getTextWidth(message) >> 1),
							 y + this.canvas.getLineHeight() + this.canvas.getLineHeight()
							 + 2, GameCanvas.anchorTopLeft);
						}
						if (((this.canvas.gameState.gameView != null) && (!levelComplete))
							&& (stage.getProgress() != 100))
						{
							this.canvas.gameState.gameView.renderHud(g);
						}
						// The corner prompts appear only once the panel has settled at the centre.
						if (slideX == GameCanvas.centerX - (hudSprites[4].getWidthFor(0) >> 1))
						{
							this.canvas.gameState.paintCorners(g, 3, 2);
						}
					}
					else
					{
						// At 100%, the result menu is drawn. On a 320-pixel-wide screen it is
						// shifted 70 pixels right, and the translate is undone afterwards.
						if (GameCanvas.screenWidth == 320)
						{
							g.translate(70, 0);
							menu.paint(g);
							g.translate(-70, 0);
						}
						else
						{
							menu.paint(g);
						}
						if (((this.canvas.gameState.gameView != null) && (!levelComplete))
							&& (stage.getProgress() != 100))
						{
							this.canvas.gameState.gameView.renderHud(g);
						}
						if (menu.getSelection() == 1)
						{
							this.canvas.gameState.paintCorners(g, 3, 2);
						}
					}
				}
				else if (hunter.isFailed())
				{
					// The failure panel (sprite 6) is centred on screen. Its text x works out to
					// centerX, since the half-width is subtracted and then added back.
					int y = GameCanvas.centerY - (GameMenu.gameSprites[6].getHeightFor(0) >> 1);
					GameMenu.gameSprites[6].draw(g, GameCanvas.centerX - (GameMenu.gameSprites[6].getWidthFor(0) >> 1),
					 y, 0);
					message = this.canvas.getString(24);
					this.canvas.drawText(g, message, GameCanvas.centerX - (GameMenu.gameSprites[6].getWidthFor(0) >> 1)
					 + (GameMenu.gameSprites[6].getWidthFor(0) >> 1), y + (this.canvas.getLineHeight() >> 1),
					 GameCanvas.anchorBottomLeft);
					message = this.canvas.getString(25);
					this.canvas.drawText(g, message, GameCanvas.centerX - (GameMenu.gameSprites[6].getWidthFor(0) >> 1)
					 + (GameMenu.gameSprites[6].getWidthFor(0) >> 1), y
					 + (this.canvas.getLineHeight() >> 1)
					 + this.canvas.getLineHeight() + 5, GameCanvas.anchorBottomLeft);
					failTicks++;
					if (((this.canvas.gameState.gameView != null) && (!levelComplete))
						&& (stage.getProgress() != 100))
					{
						this.canvas.gameState.gameView.renderHud(g);
					}
				}
				else if (hunter.isPaused())
				{
					// This only records the stage title for update's paused slide; this branch
					// draws no title.
					message = stage.getTitle();
					if (((this.canvas.gameState.gameView != null) && (!levelComplete))
						&& (stage.getProgress() != 100))
					{
						this.canvas.gameState.gameView.renderHud(g);
					}
				}
				else if (ShooterBoard.tutorialStep != 0)
				{
					paintFrame(g, 78, 78, 36);
				}
				else if (!ShooterBoard.replay)
				{
					if (((this.canvas.gameState.gameView != null) && (!levelComplete))
						&& (stage.getProgress() != 100))
					{
						this.canvas.gameState.gameView.renderHud(g);
					}
					this.canvas.gameState.paintCorners(g, 4, 2);
				}
				this.canvas.setSprites(GameMenu.uiSprites);
				// Outside replay the HUD shows pops over the goal, the bag count and the level
				// number: levelId 5140 shows as 8.
				if (!ShooterBoard.replay)
				{
					message = this.canvas.getString(19);
					this.canvas.drawText(g, message + hunter.getPopCount() + "/" + stage.getPopGoal(),
					 GameCanvas.centerX - 10, GameCanvas.screenHeight
					 - (this.canvas.getLineHeight() << 1) + 3 + 2, GameCanvas.anchorTopLeft);
					message = this.canvas.getString(18);
					this.canvas.drawText(g, message + bagCount, GameCanvas.centerX - 10,
					 GameCanvas.screenHeight - this.canvas.getLineHeight() + 2, GameCanvas.anchorTopLeft);

					message = this.canvas.getString(21);
					this.canvas.drawText(g, message + (levelId - 5133 + 1), 1,
					 GameCanvas.screenHeight - (this.canvas.getLineHeight() << 1) + 3,
					 GameCanvas.anchorTopLeft);

					// Remaining shots (shot limit minus shots used) are drawn after the label only
					// while the game view is not ready.
					if ((this.canvas.gameState.gameView != null) && (!this.canvas.gameState.gameView.ready))
					{
						int x = this.canvas.gameState.gameView.drawLabel(g, this.canvas.getTextWidth(message));
						message = " = " + (stage.getShotLimit() - hunter.getShotCount());
						this.canvas.drawText(g, message, x, GameCanvas.screenHeight
						 - this.canvas.getLineHeight(), GameCanvas.anchorTopLeft);
					}
				}
				this.canvas.renderOverlay(g);
			}
		}
	}

	/**
	 * The banner height is 40 + 2*lineHeight + ((lineHeight + 2) << 1), which is 44 +
	 * 4*lineHeight. With a line height of 12 that gives 92, and the banner is centred vertically.
	 */
	private void paintLevelBanner(Graphics g)
	{
		int stroke = 1;
		if (levelComplete)
		{
			// Slide the banner in from the right
			bannerOffset -= 20;
			if (bannerOffset < 0)
			{
				bannerOffset = 0;
			}
		}
		
		this.canvas.setSprites(OptionsMenu.normalFontSprites);
		int lineHeight = this.canvas.getLineHeight();
		int h = 40 + 2 * lineHeight + (lineHeight + 2 << 1);
		if (h % 2 != 0)
		{
			h++;
		}
		
		int centeredY = GameCanvas.centerY - (h >> 1);
		
		if (levelComplete)
		{
			g.setColor(0x000000);
			// An inset fill 2 pixels inside the black rounded box leaves a 2-pixel dark border.
			g.fillRoundRect(bannerOffset + stroke, centeredY, GameCanvas.screenWidth - (stroke << 1), h, 10, 10);
			g.setColor(229, 188, 120);
			g.fillRoundRect(bannerOffset + stroke + 2, centeredY + 2, GameCanvas.screenWidth
			 - (stroke << 1) - 4, h - 4, 5, 5);
			this.canvas.setSprites(GameMenu.sprites);

			message = this.canvas.getString(49);
			this.canvas.drawText(g, message, bannerOffset
			 + GameCanvas.centerX - (this.canvas.getTextWidth(message) >> 1),
			 GameCanvas.centerY - (h >> 2), GameCanvas.anchorTopLeft);
			message = this.canvas.getString(50);
			this.canvas.drawText(g, message, bannerOffset
			 + (GameCanvas.centerX - (this.canvas.getTextWidth(message) >> 1)),
			 GameCanvas.centerY - (h >> 2) + lineHeight + lineHeight / 2, GameCanvas.anchorTopLeft);
		}
		this.canvas.setSprites(GameMenu.sprites);
		
		// Draw bird sprite only when banner is in final position (bannerOffset == 0)
		if (bannerOffset == 0)
		{
			int birdX = GameCanvas.screenWidth - GameMenu.gameSprites[1].getWidthFor(0);
			int birdY = centeredY - (GameMenu.gameSprites[1].getHeightFor(0) >> 1) - 6;
			this.canvas.gameState.paintTimedSprite(g, birdX, birdY);
		}
		
		// Blinking prompt once the banner has settled
		if (levelComplete)
		{
			this.canvas.setSprites(GameMenu.sprites);

			lineHeight = this.canvas.getLineHeight();
			int buttonY = GameCanvas.screenHeight; 

			if (bannerOffset == 0)
			{
				// blinkCounter cycles from 0 to blinkLimit. The prompt (string 54) is hidden on
				// every fifth tick, while blinkOn turns on at tick%6 == 2 and off at tick%6 == 5.
				if (blinkCounter < blinkLimit)
				{
					blinkCounter++;
				}
				else
				{
					blinkCounter = 0;
				}

				if (blinkTicks % 5 != 0)
				{
					this.canvas.drawText(g, this.canvas.getString(54),
					 GameCanvas.centerX, buttonY, GameCanvas.anchorBottomCenter);
				}

				blinkTicks++;
				if (blinkTicks % 6 == 2)
				{
					blinkOn = true;
				}
				if (blinkTicks % 6 == 5)
				{
					blinkOn = false;
				}
			}
		}
	}

	/**
	 * Clouds animate even while the menu is open. The early returns stop all other updates in the
	 * menu, without a board, or after the level is complete.
	 */
	public void update()
	{
		// Update cloud animation
		this.canvas.gameState.animateClouds();
		
		if (inMenu)
		{
			return;
		}
		
		if (hunter == null)
		{
			return;
		}
		
		if (levelComplete)
		{
			return;
		}
		
		if (hunter.isCleared())
		{
			if (stage.getProgress() == 100)
			{
				// In phase 0 the result menu acts on its selection. Selections 0 and 1 switch to
				// mode 1, and 2 moves to the next level and unloads the HUD and menu.
				if (menu.getPhase() == 0)
				{
					switch (menu.getSelection())
					{
						case 0:
							menu.setMode(1);
							break;
						case 1:
							menu.setMode(1);
							break;
						case 2:
							advanceLevel();
							hunter.update();
							hunter.resetForReplay(true);
							unloadHud();
							break;
					}
				}
				
				// The check is needed because case 2 above unloads the menu.
				if (menu != null)
				{
					menu.tick(40);
				}
			}
		}
		else if (hunter.isFailed())
		{
			// The failure panel moves 40 pixels left per update until its centre reaches the
			// screen centre. It holds there for 10 updates, then continues left, and resets the
			// level once its right edge passes x = 0.
			if (((slideX + (GameMenu.gameSprites[6].getWidthFor(0) >> 1)) <= GameCanvas.centerX)
			 && (slideSteps < 10))
			{
				slideSteps++;
			}
			else
			{
				slideX -= 40;
			}
			if (slideX + GameMenu.gameSprites[6].getWidthFor(0) <= 0)
			{
				resetLevel();
				hunter.update();
				return;
			}
		}
		else if (hunter.isPaused())
		{
			hunter.update();
			this.canvas.setSprites(OptionsMenu.normalFontSprites);

			// Nothing is sliding until paint has stored the title.
			if (message == null)
			{
				return;
			}
			// The title moves 5 pixels left per update. Once it reaches the centred position it
			// snaps there for 13 updates, then slides on, and the replay reset runs once it is
			// past minus twice its width.
			if (((slideX <= GameCanvas.centerX - (this.canvas.getTextWidth(message) >> 1))
			 && (slideSteps < 13)))
			{
				slideSteps++;
				slideX = GameCanvas.centerX - (this.canvas.getTextWidth(message) >> 1);
			}
			else
			{
				slideX -= 5;
			}

			if (slideX <= -(this.canvas.getTextWidth(message) << 1))
			{
				hunter.resetForReplay(false);
			}
		}
		else
		{
			// Normal play: the main board updates every frame, and the extra boards update under
			// the same conditions paint uses to draw them.
			hunter.update();
			if ((hasSubHunters) && (!ShooterBoard.aimPhase) && (hunterLeft != null)
				&& (hunterRight != null))
			{
				hunterLeft.update();
				hunterRight.update();
			}
		}
	}

	public void keyPressed(byte key)
	{
		if (inMenu)
		{
			// Keys 1/18 and 6/24 step the selection through 32–35 with wrap-around, so stepping
			// back from 32 gives 35.
			switch (key)
			{
				case 1:
				case 18:
					if ((!confirmQuit)
						&& (!showResults))
					{
						if (menuSlide < ((GameCanvas.screenWidth << 1) / 3))
						{
							return;
						}
						this.canvas.gameState.selection--;
						if (this.canvas.gameState.selection < 32)
						{
							this.canvas.gameState.selection = 35;
						}
					}
					return;
				case 6:
				case 24:
					if ((!confirmQuit)
						&& (!showResults))
					{
						if (menuSlide < ((GameCanvas.screenWidth << 1) / 3))
						{
							return;
						}
						this.canvas.gameState.selection++;
						if (this.canvas.gameState.selection > 35)
						{
							this.canvas.gameState.selection = 32;
						}
					}
					return;
				// Keys 8/21 fall through to the handling below only when no sub-screen is open; 27
				// always does.
				case 8:
				case 21:
					if ((!confirmQuit)
						&& (!showResults))
					{
						break;
					}
					return;
				case 27:
					break;
				// Key 29 cancels the quit prompt. On the results screen it empties the bag and
				// returns to state 7, with selection 69 or 8 depending on the MIDlet's upsell
				// flag.
				case 29:
					if (confirmQuit)
					{
						if (this.canvas.gameState.slideOffset != 0)
						{
							return;
						}
						confirmQuit = false;
						showResults = false;
						return;
					}
					if (showResults)
					{
						if (this.canvas.gameState.slideOffset != 0)
						{
							return;
						}
						GameMenu.pendingBag = 0;
						bagCount = 0;
						releaseResources();
						GameCanvas.playSound(0);
						this.canvas.gameStateIndex = 0;
						this.canvas.gameState.state = 7;
						if (BirdHunterProMIDlet.upsellEnabled)
						{
							this.canvas.gameState.selection = 69;
						}
						else
						{
							this.canvas.gameState.selection = 8;
						}
						inMenu = false;
						confirmQuit = false;
						showResults = false;
						return;
					}
					return;
				default:
					return;
			}
			// While a sub-screen is open, only key 27 gets here, because 8 and 21 return above.
			if (confirmQuit)
			{
				if ((key == 8)
				 || (key == 21))
				{
					return;
				}
				// A nonzero slideOffset means a text box is still animating, so input waits
				// until it settles.
				if (this.canvas.gameState.slideOffset != 0)
				{
					return;
				}
				confirmQuit = false;
				// A nonempty bag first shows the results text (string 31); an empty bag leaves
				// straight to state 7.
				if (bagCount != 0)
				{
					showResults = true;
					this.canvas.gameState.startSlideIn();
					this.canvas.gameState.textBox.showAt(31, (GameCanvas.screenWidth << 1) / 3, this.canvas.gameState.textSpeed);
				}
				else
				{
					GameMenu.pendingBag = 0;
					bagCount = 0;
					releaseResources();
					GameCanvas.playSound(0);
					this.canvas.gameStateIndex = 0;
					this.canvas.gameState.state = 7;
					if (BirdHunterProMIDlet.upsellEnabled)
					{
						this.canvas.gameState.selection = 69;
					}
					else
					{
						this.canvas.gameState.selection = 8;
					}
					inMenu = false;
					confirmQuit = false;
					showResults = false;
				}
				return;
			}
			if (showResults)
			{
				if (this.canvas.gameState.slideOffset != 0)
				{
					return;
				}
				// The bag count moves into GameMenu.pendingBag and is cleared here, so leaving the
				// results screen always starts the next session with an empty bag.
				GameMenu.pendingBag = bagCount;
				bagCount = 0;
				this.canvas.gameStateIndex = 0;
				// A nonzero bag goes to state 9 with the list preselected at the bag count;
				// otherwise the game goes to state 10.
				if (GameMenu.pendingBag != 0)
				{
					this.canvas.gameState.returnToMain = true;
					this.canvas.setSprites(GameMenu.uiSprites);
					this.canvas.gameState.listMenu.setSelection(GameMenu.pendingBag);
					this.canvas.gameState.state = 9;
					releaseResources();
				}
				else
				{
					this.canvas.gameState.returnToMain = true;
					this.canvas.gameState.state = 10;
					releaseResources();
				}
				inMenu = false;
				showResults = false;
				return;
			}
			// 32 resumes play, 33 toggles sound, and 34 opens state 11 with label 79 or 66
			// depending on the softkey setting. 35 clears the tutorial step and shows quit prompt
			// 51.
			switch (this.canvas.gameState.selection)
			{
				case 32:
					inMenu = false;
					showResults = false;
					confirmQuit = false;
					return;
				case 33:
					GameCanvas.soundAllowed = !GameCanvas.soundAllowed;
					if (GameCanvas.soundAllowed)
					{
						GameCanvas.playSound(3);
					}
					else
					{
						GameCanvas.stopSound();

					}
					return;
				case 34:
					this.canvas.gameStateIndex = 0;
					this.canvas.gameState.state = 11;
					this.canvas.gameState.startSlideIn();
					if (BirdHunterProMIDlet.softkeyReversed)
					{
						this.canvas.gameState.textBox.showLabel(79, this.canvas.gameState.textDelay);
					}
					else
					{
						this.canvas.gameState.textBox.showLabel(66, this.canvas.gameState.textDelay);
					}
					return;
				case 35:
					ShooterBoard.tutorialStep = 0;
					confirmQuit = true;
					this.canvas.gameState.startSlideIn();
					this.canvas.gameState.textBox.showAt(51, GameCanvas.screenWidth
					 - (this.canvas.gameState.shadowOffset << 2), this.canvas.gameState.textSpeed);
					break;
			}
			return;
		}
		if (hunter != null)
		{
			// Outside the menu, every key is first forwarded to the board's keyReleased.
			// keyReleased here forwards to the board's keyPressed.
			hunter.keyReleased(key);
		}
		else
		{
			return;
		}
		if (levelComplete)
		{
			// After the final banner, keys 8/21 drop the HUD, clear the completion flags and open
			// the results screen directly.
			if (((key == 8) || (key == 21)))
			{
				unloadHud();
				this.canvas.gameState.listMenu.resetSelection();
				hunter.setCleared(false);
				levelComplete = false;
				bannerShown = false;
				ShooterBoard.tutorialStep = 0;
				showResults = true;
				inMenu = true;
				this.canvas.gameState.startSlideIn();
				this.canvas.gameState.textBox.showAt(31, (GameCanvas.screenWidth << 1) / 3, this.canvas.gameState.textSpeed);
				return;
			}
			return;
		}
		
		if (hunter != null)
		{
			switch (key)
			{
				case 8:
				case 21:
				case 27:
					if (hunter.isCleared())
					{
						// At 100%, only menu selection 1 acts. Below 100%, the player moves to the
						// next level only once the cleared panel has settled at the centre.
						if (stage.getProgress() == 100)
						{
							if (menu.getSelection() == 1)
							{
								menu.setMode(2);
								slideX = GameCanvas.screenWidth;
								slideSteps = 0;
								this.canvas.gameState.listMenu.resetSelection();
							}
						}
						else
						{
							if (slideX <= GameCanvas.centerX
							 - (hudSprites[4].getWidthFor(0) >> 1))
							{
								advanceLevel();
								hunter.update();
								hunter.resetForReplay(true);
								slideX = GameCanvas.screenWidth;
								slideSteps = 0;
								unloadHud();
								this.canvas.gameState.listMenu.resetSelection();
							}
						}
					}
					else if (key == 27)
					{
						// The pause menu opens only in plain play: no tutorial step, failure, pause
						// intro or replay.
						if ((ShooterBoard.tutorialStep == 0)
						 && (!hunter.isFailed()) && (!hunter.isPaused())
						 && (!ShooterBoard.replay))
						{
							inMenu = true;
							GameCanvas.stopSound();
							menuSlide = 0;
							this.canvas.gameState.selection = 32;
						}
					}
					return;

				case 29:
					// Key 29 restarts the level: at 100% only for menu selection 1, otherwise only
					// when the board is cleared and the panel has settled. It is ignored while
					// paused.
					if (stage.getProgress() == 100)
					{
						if (menu.getSelection() == 1)
						{
							resetLevel();
							this.canvas.gameState.listMenu.resetSelection();
							unloadHud();
						}
					}
					else
					{
						if (hunter.isPaused())
						{
							return;
						}
						else if (hunter.isCleared() && slideX <= GameCanvas.centerX
						 - (hudSprites[4].getWidthFor(0) >> 1))
						{
							resetLevel();
							System.out.println("555555555555555555");
							this.canvas.gameState.listMenu.resetSelection();
						}
					}
			}
		}
	}

	public void keyReleased(byte key)
	{
		if ((inMenu) || (levelComplete))
		{
			return;
		}
		switch (key)
		{
			case 3:
				// Keys 3 and 10 change difficulty only when the MIDlet's cheat string equals
				// "true" and replay is off. Key 3 never lowers difficulty below 1.
				if ((stage.difficulty > 1) && (!ShooterBoard.replay))
				{
					if (StringUtil.equals(BirdHunterProMIDlet.cheatEnabled, "true"))
					{
						stage.difficulty--;
					}
				}
				break;
			case 10:
				if (!ShooterBoard.replay)
				{
					if (StringUtil.equals(BirdHunterProMIDlet.cheatEnabled, "true"))
					{
						stage.difficulty++;
					}

				}
				break;
		}
		if (hunter != null)
		{
			// Key 29 reaches the board under the same gates keyPressed uses for restarting; all
			// other keys pass straight through.
			if (key == 29)
			{
				if (!hunter.isCleared())
				{
					hunter.keyPressed(key);
				}
				else
				{
					if (stage.getProgress() == 100)
					{
						if (menu.getSelection() == 1)
						{
							hunter.keyPressed(key);
						}
					}
					else if (slideX <= GameCanvas.centerX
					 - (hudSprites[4].getWidthFor(0) >> 1))
					{
						hunter.keyPressed(key);
					}
				}
			}
			else
			{
				hunter.keyPressed(key);
			}
		}
	}

	public Stage getStage()
	{
		return stage;
	}

	private void paintMenu(Graphics g)
	{
		String menuStr = null;
		this.canvas.setSprites(GameMenu.sprites);
		// Rows are 4 pixels taller than the font line.
		this.lineHeight = this.canvas.getLineHeight() + 4;
		if (System.currentTimeMillis() > blinkPeriod >> 1)
		{
			this.menuSlide += 15;
		}
		if (this.menuSlide > GameCanvas.screenWidth - 10)
		{
			this.menuSlide = GameCanvas.screenWidth - 10;
		}
		int x = -GameCanvas.screenWidth - 2;
		// The box top sits seven rows above the bottom edge and the box is six rows tall, which
		// leaves the last row free for the softkey label.
		int y = GameCanvas.screenHeight - (this.lineHeight * 7);
		g.setColor(0x000000);

		GameScreen.fillRoundBox(g, 5, y, this.menuSlide, this.lineHeight * 6, 8, 8);
		g.setColor(238, 210, 158);
		GameScreen.fillRoundBox(g, 7, y + 2, this.menuSlide - 4,
		 this.lineHeight * 6 - 4, 4, 4);
		// Text x follows the growing box. With screen width 240 and menuSlide at 230, xOffset is
		// -12 and the title is centred near 107.
		int xOffset = x + this.menuSlide;
		int initY = y + (this.lineHeight >> 1);
		menuStr = this.canvas.getString(62);
		this.canvas.drawText(g, menuStr,
		 xOffset + (this.menuSlide >> 1)
		 - (this.canvas.getTextWidth(menuStr) >> 1) + 4, initY, GameCanvas.anchorTopLeft);
		g.setColor(0x000000);
		GameScreen.drawLine(g, 7, initY + this.canvas.getLineHeight() + 2, this.menuSlide + 2, initY
		 + this.canvas.getLineHeight() + 2);
		y = initY + this.lineHeight;
		int count = 0;
		for (int i = 32; i <= 35; i++)
		{
			if (this.canvas.gameState.selection == i)
			{
				g.setColor(224, 176, 97);
				g.fillRect(7, y + this.lineHeight * count, this.menuSlide - 4, this.lineHeight);
				menuStr = this.canvas.getString(i);
				// The sound entry gets string 56 or 58 appended, depending on whether sound is
				// allowed.
				if (this.canvas.gameState.selection == 33)
				{
					if (GameCanvas.soundAllowed)
					{
						menuStr = menuStr + this.canvas.getString(56);
					}
					else
					{
						menuStr = menuStr + this.canvas.getString(58);
					}
				}
				// The marker sprite sits 10 pixels to the right of the selected entry's text.
				GameMenu.gameSprites[0].draw(g, xOffset + (this.menuSlide >> 1)
				 - (this.canvas.getTextWidth(menuStr) >> 1)
				 + this.canvas.getTextWidth(menuStr) + 10,
				 y + this.lineHeight * count
				 + ((this.lineHeight >> 1) - (GameMenu.gameSprites[0].getHeightFor(0) >> 1)), 0);
				this.canvas.drawText(g, menuStr,
				 xOffset + (this.menuSlide >> 1)
				 - (this.canvas.getTextWidth(menuStr) >> 1) + 4, y
				 + this.lineHeight * count + ((this.lineHeight >> 1) - (this.canvas.getLineHeight() >> 1)),
				 GameCanvas.anchorTopLeft);
			}
			else
			{
				menuStr = this.canvas.getString(i);
				if (i == 33)
				{
					if (GameCanvas.soundAllowed)
					{
						menuStr = menuStr + this.canvas.getString(56);
					}
					else
					{
						menuStr = menuStr + this.canvas.getString(58);
					}
				}
				this.canvas.drawText(g, menuStr,
				 xOffset + (this.menuSlide >> 1)
				 - (this.canvas.getTextWidth(menuStr) >> 1) + 4, y
				 + this.lineHeight * count + ((this.lineHeight >> 1) - (this.canvas.getLineHeight() >> 1)),
				 GameCanvas.anchorTopLeft);
				// The softkey label (string 4) appears only once the box is wide enough for
				// navigation, on the right or left side depending on the softkey setting.
				if (this.menuSlide >= ((GameCanvas.screenWidth << 1) / 3))
				{
					menuStr = this.canvas.getString(4);
					if (BirdHunterProMIDlet.softkeyReversed)
					{
						this.canvas.drawText(g, menuStr, GameCanvas.screenWidth
						 - menuStr.length(), GameCanvas.screenHeight, GameCanvas.anchorBottomRight);
					}
					else
					{
						this.canvas.drawText(g, menuStr, 2, GameCanvas.screenHeight,
						 GameCanvas.anchorBottomLeft);
					}
				}
			}
			count++;
		}
	}

	private void paintConfirm(Graphics g)
	{
		this.canvas.gameState.paintMenuBar(g, 1, 3, 78, 0, 5);
	}

	private void paintFrame(Graphics g, int leftId, int rightId, int centerId)
	{
		this.canvas.gameState.paintMenuBar(g, leftId, rightId, centerId, 0, 4);
	}

	/**
	 * Nulling the shared arrays makes the next loadResources fetch them again. The keyPressed
	 * exits to other game states call this.
	 */
	public void releaseResources()
	{
		LevelScreen.birdSprites = null;
		LevelScreen.aimSprites = null;
		LevelScreen.shooterSprites = null;
		LevelScreen.blockSprites = null;
		LevelScreen.cursorSprites = null;
		LevelScreen.spritesF = null;
		this.hudSprites = null;
		this.menuSprites = null;
		tileLoader = null;
		menu = null;
		background = null;
	}

	/**
	 * Must run before a cleared panel below 100% is painted, because paint reads hudSprites[4].
	 */
	public void loadHudSprites()
	{
		if (this.hudSprites == null)
		{
			this.hudSprites = ResourceLoader.loadSprites(5125);
		}
	}

	/**
	 * Runs only when menuSprites is null. The tile loader is given the menu sprites before it is
	 * handed to the menu, and resetIdle puts the menu in mode 0.
	 */
	public void loadMenu()
	{
		if (this.menuSprites == null)
		{
			this.menuSprites = ResourceLoader.loadSprites(5124);
			this.tileLoader = ResourceLoader.loadTiles(5120);
			this.tileLoader.setSprites(this.menuSprites);
			if (this.menu == null)
			{
				this.menu = new Menu();
			}
			this.menu.setTiles(this.tileLoader);
			resetIdle();
		}
	}

	/**
	 * After this, menu is null until loadMenu runs again.
	 */
	public void unloadHud()
	{
		this.hudSprites = null;
		this.menuSprites = null;
		tileLoader = null;
		menu = null;
	}
}
