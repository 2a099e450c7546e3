/*
 * Draws and drives the options menu: a column of framed buttons, each built from menu sprites with
 * a centred label, over a scrolling background. The selection wraps within one of two index
 * ranges, chosen by upsellEnabled. The constructor loads both fonts and the frame sprites and
 * places the first row relative to the screen centre. paint calls drawMenuItems, which calls
 * drawItem for each row to draw the frame and pick the font before the label is drawn. Selection
 * changes are deferred: a caller stores the direction with setPendingUp, calls startSlide, and
 * later updateSlide calls apply moveSelection once the slide-out ends.
 */
package unnamed;

import game.BirdHunterProMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionsMenu {

    /**
     * Frame pieces: index 0 is the left edge, 1 is the middle piece drawn twice, and 2 is the
     * right edge; the height of 3 only shifts the rows in drawItem. It is null after
     * releaseSprites until loadMenuSprites or drawButton reloads it.
     */
    public static SpriteFrame[] menuSprites;
    private int scrollOffset = 0;
    GameCanvas screen;
    /**
     * Zero at rest; updateSlide moves it by 8 per call and clamps it back to 0, and startSlide
     * acts only while it is 0.
     */
    int slideOffset = 0;
    /**
     * updateSlide checks slidingIn before slidingOut, so when both are true the slide-in step runs
     * first.
     */
    boolean slidingIn = true;
    boolean slidingOut = false;
    /**
     * Direction that moveSelection applies when the slide-out ends: true moves to the previous
     * item.
     */
    boolean pendingUp = false;
    public static SpriteFrame[] normalFontSprites;
    public static SpriteFrame[] selectedFontSprites;
    public static Image soundIcon;
    public static Image cursorImage;
    
    /**
     * Set by startSlide and not cleared anywhere in this class.
     */
    public boolean transitionDone = false;
    /**
     * Counts paints of the blinking item from 0 to 9 and then wraps; values 0 to 5 show the label.
     */
    public int blinkCounter = 0;
    
    public OptionsMenu(GameCanvas screen) {
        this.screen = screen;
        normalFontSprites = ResourceLoader.loadSprites(3072);
        selectedFontSprites = ResourceLoader.loadSprites(3073);
        this.screen.setSprites(normalFontSprites);
        this.screen.setSprites(selectedFontSprites);

        loadMenuSprites();
        
        // Places the first row five line heights above the vertical centre; with a 16-pixel line
        // and a centerY of 160, textY is 80.
        screen.gameState.textY = GameCanvas.centerY - screen.getLineHeight() * 5;
        // Runs only after all three sprite sets have been loaded.
        ResourceLoader.cleanup();

    }

    public static void loadMenuSprites() {
        menuSprites = ResourceLoader.loadSprites(3074);
    }

    public static void releaseSprites() {
        menuSprites = null;
    }

    /**
     * Advances the slide by one step per call. Traced from offset 0 after startSlide has set
     * slidingOut: 0 - 8 = -8 is below 0, so the offset snaps to 0, slidingIn becomes true and the
     * stored direction is applied. The next call adds 8, snaps back to 0 and clears slidingIn.
     */
    public void updateSlide() {
        if (slidingIn) {
            slideOffset += 8;
            if (slideOffset > 0) {
                slideOffset = 0;
                slidingIn = false;
            }
        } else if (slidingOut) {
            slideOffset -= 8;
            if (slideOffset < 0) {
                slideOffset = 0;
                slidingIn = true;
                slidingOut = false;
                // perform pending selection move
                moveSelection(pendingUp);
            }
        }
    }

    public void setPendingUp(boolean up) {
        pendingUp = up;
    }

    /**
     * Ignored while the offset is non-zero. When slidingIn was true, the flip clears it, so the
     * next updateSlide runs the slide-out at once. When it was false, the next call runs the
     * slide-in branch first and the slide-out follows on the call after.
     */
    public void startSlide() {
        if (slideOffset == 0) {
            transitionDone = true;
            slidingIn = !slidingIn;
            slidingOut = true;
        }
    }

    public void paint(Graphics g) {
        // draw the scrolling background tiles
        GameMenu.paintScrollingBackground(g, GameMenu.background);
        screen.gameState.paintPlayerLayer(g);
        // draw menu items 69..74 or 8..12
        if (BirdHunterProMIDlet.upsellEnabled) {
            // Both ranges are inclusive and must match the wrap limits in moveSelection: six items
            // with upsell, five without.
            drawMenuItems(g, 69, 74);
        } else {
            drawMenuItems(g, 8, 12);
        }
        // now draw bottom labels
        screen.gameState.paintBottomLabels(g, 4, 7);
    }

    /**
     * Steps the selection by one and wraps within the active range. With upsell, 69 moved up gives
     * 68, which is below 69, so it wraps to 74; 74 moved down gives 75 and wraps to 69.
     */
    private void moveSelection(boolean up) {
        if (up) {
            screen.gameState.selection--;
            if (BirdHunterProMIDlet.upsellEnabled) {
                if (screen.gameState.selection < 69) {
                    screen.gameState.selection = 74;
                }
            } else if (screen.gameState.selection < 8) {
                screen.gameState.selection = 12;
            }
        } else {
            screen.gameState.selection++;
            if (BirdHunterProMIDlet.upsellEnabled) {
                if (screen.gameState.selection > 74) {
                    screen.gameState.selection = 69;
                }
            } else if (screen.gameState.selection > 12) {
                screen.gameState.selection = 8;
            }
        }
    }

    /**
     * labelIndex numbers the rows from 0 whatever the item index, so vertical placement depends
     * only on order within the range, while idx picks the string and any special case.
     */
    private void drawMenuItems(Graphics g, int fromIndex, int toIndex) {
        // Declared outside the loop, so any value it gets carries over to later rows.
        String buttonText = "";
        screen.setSprites(normalFontSprites);
        int labelIndex = 0;
        for (int idx = fromIndex; idx <= toIndex; idx++) {
            // This call must come before the Y calculation and the text drawing. It sets rowGap,
            // which textYPos reads, and it picks the normal or highlight font that the following
            // drawText uses.
            drawItem(g, labelIndex, idx);
            // compute text Y for each item
            int textYPos = screen.gameState.textY
                    + (screen.getLineHeight() >> 1)
                    + (screen.gameState.rowGap + menuSprites[0].getHeightFor(0)) * labelIndex
                    - 6;
            // Every branch centres its text on the frame: menuX, plus half of four right-edge
            // widths, minus half the text width. With a 20-pixel sprite 2 and 30-pixel text, x =
            // menuX + 40 - 15 = menuX + 25.
            switch (idx) {
                case 9:
                case 71:
                	// sound toggle shows its state
                	// If the locale matches none of these, buttonText keeps its earlier value.
                	// That value is the initial empty string, since only this case assigns it.
                	if (BirdHunterProMIDlet.forceLocale.equals("en")) {
                		if (GameCanvas.soundAllowed) {
                			buttonText = "SOUND ON";
                		} else {
                			buttonText = "SOUND OFF";
                		}
                	} else if (BirdHunterProMIDlet.forceLocale.equals("fr")) {
                		if (GameCanvas.soundAllowed) {
                			buttonText = "SON ACTIVÉ";
                		} else {
                			buttonText = "SON DÉSACTIVÉ";
                		}
                	} else if (BirdHunterProMIDlet.forceLocale.equals("it")) {
                		if (GameCanvas.soundAllowed) {
                			buttonText = "SUONI ON";
                		} else {
                			buttonText = "SUONI OFF";
                		}
                	} else if (BirdHunterProMIDlet.forceLocale.equals("de")) {
                		if (GameCanvas.soundAllowed) {
                			buttonText = "SOUND AN";
                		} else {
                			buttonText = "SOUND AUS";
                		}
                	} else if (BirdHunterProMIDlet.forceLocale.equals("es")) {
                		if (GameCanvas.soundAllowed) {
                			buttonText = "ENCENDER SONIDO";
                		} else {
                			buttonText = "APAGAR SONIDO";
                		}
                	} else if (BirdHunterProMIDlet.forceLocale.equals("ptbr")) {
                		if (GameCanvas.soundAllowed) {
                			buttonText = "SOM LIGADO";
                		} else {
                			buttonText = "SOM DESLIGADO";
                		}
                	}
                    screen.drawText(g, buttonText,
                            (screen.gameState.menuX + ((menuSprites[2].getWidthFor(0) * 4) >> 1)
                            - (screen.getTextWidth(buttonText) >> 1)),
                            textYPos, GameCanvas.anchorTopLeft);
                    break;
                case 13:
                case 70:
                    // blinking item: shown for 6 frames, hidden for 4
                    if (blinkCounter <= 5) {
                    	// The label depends on moreGamesName. Text 75 is used when it matches
                    	// upsellLabel, text 76 when it matches newGamesLabel, and text 70 otherwise,
                    	// all compared ignoring case.
                    	if (BirdHunterProMIDlet.moreGamesName.equalsIgnoreCase(BirdHunterProMIDlet.upsellLabel)) {
                            screen.drawText(g, screen.getString(75),
                                    (screen.gameState.menuX + ((menuSprites[2].getWidthFor(0) * 4) >> 1)
                                    - (screen.getTextWidth(screen.getString(75))
                                    >> 1)),
                                    textYPos, GameCanvas.anchorTopLeft);
                    	} else if (BirdHunterProMIDlet.moreGamesName.equalsIgnoreCase(BirdHunterProMIDlet.newGamesLabel)) {
                            screen.drawText(g, screen.getString(76),
                                    (screen.gameState.menuX + ((menuSprites[2].getWidthFor(0) * 4) >> 1)
                                    - (screen.getTextWidth(screen.getString(76))
                                    >> 1)),
                                    textYPos, GameCanvas.anchorTopLeft);                    		
                    	} else {
                            screen.drawText(g, screen.getString(70),
                                    (screen.gameState.menuX + ((menuSprites[2].getWidthFor(0) * 4) >> 1)
                                    - (screen.getTextWidth(screen.getString(70))
                                    >> 1)),
                                    textYPos, GameCanvas.anchorTopLeft);
                    	}
                        // The counter advances only when this item is painted, so the blink rate
                        // follows the paint rate.
                        blinkCounter++;
                    } else {
                        // In the hidden phase the frame drawn by drawItem stays and only the label
                        // is replaced by an empty string.
                        screen.drawText(g, "",
                                (screen.gameState.menuX + ((menuSprites[2].getWidthFor(0) * 4) >> 1)
                                - (screen.getTextWidth(screen.getString(idx))
                                >> 1)),
                                textYPos, GameCanvas.anchorTopLeft);
                        blinkCounter++;
                        // Reaching 10 wraps the counter to 0, closing a cycle of ten paints.
                        if (blinkCounter == 10) {
                            blinkCounter = 0;
                        }
                    }
                    break;
                default:
                    screen.drawText(g, screen.getString(idx),
                            (screen.gameState.menuX + ((menuSprites[2].getWidthFor(0) * 4) >> 1)
                            - (screen.getTextWidth(screen.getString(idx))
                            >> 1)),
                            textYPos, GameCanvas.anchorTopLeft);
                    break;
            }
            labelIndex++;
        }
    }

    /**
     * row sets only the vertical position; itemIndex is compared with selection only to choose the
     * font for the label drawn afterwards.
     */
    private void drawItem(Graphics g, int row, int itemIndex) {
        // Without upsell, the row gap is recomputed each time as one eighth of the width of sprite
        // 2. With upsell, the existing rowGap is left as it is.
        if (!BirdHunterProMIDlet.upsellEnabled) {
            screen.gameState.rowGap = menuSprites[2].getWidthFor(0) >> 3;
        }
        // Offset of the frame from textY: one row pitch (gap plus left-edge height) per row, plus
        // a tenth of sprite 3's height, minus 19. With gap 5, height 30 and a sprite 3 height of
        // 50, row 2 gives 70 + 5 - 19 = 56.
        int y = (screen.gameState.rowGap + menuSprites[0].getHeightFor(0)) * row
                + (menuSprites[3].getHeightFor(0) / 10)
                - 19;
        // The middle pieces start right after the left edge, and the right edge follows two middle
        // widths later.
        int textX = screen.gameState.menuX + menuSprites[0].getWidthFor(0);
        
        // load indicator image
        if (cursorImage == null) {
        	// Loaded on the first draw and kept in the static field for later paints.
        	cursorImage = ResourceLoader.getImage(3080);
        }
        // draw left edge
        menuSprites[0].draw(g, screen.gameState.menuX, screen.gameState.textY + y, 0);
        // draw two middle pieces
        menuSprites[1].draw(g, textX, screen.gameState.textY + y, 0);
        menuSprites[1].draw(g, textX + menuSprites[1].getWidthFor(0), screen.gameState.textY + y, 0);
        // draw right edge
        menuSprites[2].draw(g, textX + menuSprites[1].getWidthFor(0) + menuSprites[1].getWidthFor(0), screen.gameState.textY + y, 0);
        // Skipped on 176-pixel-wide screens; otherwise the image is anchored by its right and
        // bottom edges at screenWidth + 30, 20 pixels above the bottom.
        if (GameCanvas.screenWidth != 176) {
            g.drawImage(cursorImage, GameCanvas.screenWidth + 30, GameCanvas.screenHeight - 20, Graphics.RIGHT | Graphics.BOTTOM);
        }
        // selected item uses the highlight font
        if (screen.gameState.selection == itemIndex) {
        	screen.setSprites(selectedFontSprites);
        } else {
        	screen.setSprites(normalFontSprites);
        }
    }

    /** Draws the menu sprite with the given index centered at x, then the sound icon at the bottom left */
    public void drawButton(Graphics g, int spriteIndex, int x, int y) {
        // Reloads the frame sprites if releaseSprites has cleared them, so this method does not
        // depend on a constructor having run.
        if (menuSprites == null) {
            menuSprites = ResourceLoader.loadSprites(3074);
        }
        if (soundIcon == null) {
            soundIcon = ResourceLoader.getImage(3079);
        }
        // The spriteIndex argument selects an index into menuSprites, and the sprite is centred
        // horizontally on x.
        menuSprites[spriteIndex].draw(g, x - (menuSprites[spriteIndex].getWidthFor(0) >> 1), y, 0);
        // Anchored by its bottom-left corner to the screen's bottom-left corner.
        g.drawImage(soundIcon, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }
    
}
