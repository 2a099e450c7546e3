/*
 * Runs the game's front end as a state machine: a loading bar that loads one resource group per
 * frame, logo and title splashes, a language list, a sound choice, a start screen, the main menu
 * and its sub-screens, and the hand-off to the game view. update, paint and the key handlers each
 * switch on the integer state, and most of them can move it to another state. Images and sprite
 * sets sit in static fields that are loaded lazily and nulled again when a screen no longer shows
 * them. Timers compare wall-clock milliseconds against the shared timestamp field. Slide-in panels
 * move by lowering slideOffset on every paint. Menu entries use one of two id sets, chosen by the
 * MIDlet's upsell flag.
 */
package unnamed;

import game.BirdHunterProMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu {

    /**
     * Owning canvas. It supplies key state, text drawing, the string table, sprite selection and
     * app properties, and the static getCanvas accessor returns it.
     */
    private GameCanvas canvas;
    /**
     * Screen state read by update, paint and the key handlers. From the code: 0 loading, 2 logo, 3
     * title, 4 language list, 5 sound choice, 6 start screen, 7 main menu, 8 game view, 9 name
     * entry, 10 high scores, 11 help, 12 more-games panel, 14 about, 16 panel opened by back from
     * the main menu, 18 bottom panel, 19 suspend.
     */
    public int state = 0;
    /**
     * Has two roles: the highlighted locale index in state 4, and the highlighted menu id in state
     * 7. Menu ids come from one set, 8 to 13, or from another, 69 to 76, when the MIDlet's upsell
     * flag is set.
     */
    public int selection = 0;


    public static SpriteFrame[] sprites;
    public static SpriteFrame[] menuSprites;
    public static SpriteFrame[] hudSprites;
    public static SpriteFrame[] gameSprites;
    /**
     * Created once by loadBackground. paintScrollingBackground and animateClouds index it together
     * with the six-entry cloudX and cloudY arrays, so it must hold no more than six frames.
     */
    private static SpriteFrame[] cloudSprites = null;
    public static SpriteFrame[] uiSprites;


    /**
     * A strip one sixteenth of the screen wide and the full screen high, which
     * paintScrollingBackground tiles across the screen.
     */
    public static Image background;
    private TileLoader cache;
    private Menu menu;


    private String[] languageNames;
    private String[] selectLabels;


    private int lastKey = -1;

    /**
     * Width of the loading bar's fill in pixels. Each loading stage raises it; from 80 on,
     * paintLoading adds 2 per frame until update leaves state 0.
     */
    private int progress = 0;
    /**
     * Loading step counter. It is 0 before the first paint, then each paintLoading runs stages 1
     * to 9 once through loadStage, ending at 10.
     */
    private int stage = 0;
    /**
     * Shared wall-clock mark in ms, used by the splash timers in update, the scroll step in
     * updateScene and the blink in paintTimedSprite. When one of them resets it, the others'
     * timing shifts too.
     */
    public long timestamp = 0;


    /**
     * Milliseconds that each of states 2 and 3 lasts; splashDelay plays the same role for state 1.
     */
    public static int logoDelay = 3500;
    public static int splashDelay = 3500;
    /**
     * How long paintTimedSprite shows its first frame; the second frame stays for a tenth of this.
     */
    private static int repeatInterval = 2000;


    private boolean blinkOn = false;


    /**
     * The scroll step in updateScene waits scrollSpeed << 2 ms, which is 120 ms at the default of
     * 30.
     */
    public static int scrollSpeed = 30;


    /**
     * When set, back from high scores highlights the start entry rather than the scores entry.
     * Both exits from the score screens clear it.
     */
    public boolean returnToMain = false;

    public static Image headerImage;
    int frameCounter;


    public static String moreGameUrl;
    boolean upsellEnabled = false;
    boolean clientLogoEnabled = false;
    int wapType = 0;

    public int rowGap = 2;

    public int textY = GameCanvas.centerY >> 1;
    public int menuX = -1;

    public static Image logoImage;
    public static Image upsellImage;
    public static Image upsellLabel;
    public static Image upsellImageA;
    public static Image upsellImageB;
    public static Image footerImage;
    public static Image titleImage;


    public OptionsMenu playerMenu;
    public Progress gameView;
    public ListMenu listMenu;
    public LevelScreen subMenu;


    public static int[] cloudX;
    public static int[] cloudY;

    /**
     * Reset to 0 by loading stage 6 and by back from name entry. It is passed to ListMenu when
     * that is built in stage 8, and to setSelection when name entry opens.
     */
    public static int pendingBag = 0;

    public TextBox textBox;

    /**
     * Passed to the text box for the help and about texts. It stays 0 until loading stage 9 sets
     * it to 10.
     */
    public int textDelay = 0;
    public int textSpeed = 3;
    /**
     * Pixels trimmed from the inner panel's width and height, so the black panel behind it shows
     * as a border. The wrapped more-games text is also kept shadowOffset*4 pixels narrower than
     * the screen.
     */
    public int shadowOffset = 4;
    /**
     * Holds up to seven digit or '#' values typed on the about screen. Its length must equal that
     * of both code arrays, because matching compares them position by position.
     */
    short[] keyBuffer = new short[7];
    /**
     * Number of filled slots. Once it reaches seven, no more keys are stored until resetKeyBuffer
     * runs.
     */
    short keyCount = 0;

    public static boolean cheatUnlocked = false;
    /**
     * Sequence that turns the unlock flag on. Digits are stored as 0 to 9 and '#' as its char
     * value, 35. cheatCodeB differs only in its first digit and turns the flag off.
     */
    short[] cheatCodeA = {1, 4, 7, 4, 7, 6, 35};
    short[] cheatCodeB = {3, 4, 7, 4, 7, 6, 35};
    /**
     * Time of the last buffered key. 0 means no key yet, which lets the first key in regardless of
     * the one-second gap rule.
     */
    long lastKeyTime = 0;

    /**
     * While true, paintDialog draws dialogText in a popup, and handleKeyPressed drops every key
     * once the about-screen handling is done.
     */
    boolean showDialog;
    String dialogText = "";

    boolean messageFlag = false;
    int[] savedPositions = null;
    int[] savedOffsets = null;
    /**
     * Direction and amount of the vertical bob of the start-screen prompt. paintMoreGame adds
     * scrollOffset to the prompt's y.
     */
    boolean scrollingBack = false;
    int textPosY = 0;
    int scrollOffset = 0;
    public boolean flashing;
    /**
     * Cycles from 0 through frameLimit, 21 values at the default of 20, and advances once per
     * state-6 paint.
     */
    public static int frameIndex = 0;
    public static int frameLimit = 20;
    static int tickA = 0;
    static int tickB = 0;
    static int tickC = 0;
    static int tickD = 0;
    static int maxTicks = 100;
    static int tickE = 0;
    static int tickF = 0;
    static int tickG = 0;
    static int tickH = 0;
    static int tickI = 0;
    /**
     * Horizontal pixel offset of the sliding panel. startSlideIn sets it to the screen width, and
     * each panel paint lowers it by 20 until it reaches 0. Several handlers act only once it is 0.
     */
    public int slideOffset = 0;

    /**
     * Starts in state 0 with language code 9216, the code languageToCode gives for English, until
     * a language is chosen.
     */
    public GameMenu(GameCanvas canvas) {
        progress = 0;
        this.canvas = canvas;
        state = 0;
        canvas.setLanguage(9216);
    }


    /**
     * Runs the next loading stage. progress is reset to 10 first, so stage 1, which sets no value
     * of its own, shows a 10-pixel bar.
     */
    public void init() {
        progress = 10;
        loadStage();
    }

    /**
     * Builds each screen only if it is absent, so repeated calls keep the existing instances. The
     * level screen is built with whatever selection holds at that moment.
     */
    public void createScreens() {
        if (gameView == null) {
            gameView = new Progress(canvas);
        }
        if (playerMenu == null) {
            playerMenu = new OptionsMenu(canvas);
        }
        if (subMenu == null) {
            subMenu = new LevelScreen(canvas, selection);
        }
    }

    /**
     * The setup runs only on the first call, guarded by cloudSprites; later calls only run
     * ResourceLoader.cleanup.
     */
    public void loadBackground() {
        if (cloudSprites == null) {
            cloudSprites = ResourceLoader.loadSprites(2050);
            // Unset entries stay 0. With centerX 120, centerY 160 and screenHeight 320, cloudX is
            // 0,120,60,0,120,60 and cloudY is 0,80,80,160,0,240, because the shift applies to the
            // whole difference or sum.
            cloudX = new int[6];
            cloudX[1] = GameCanvas.centerX;
            cloudX[2] = GameCanvas.centerX >> 1;
            cloudX[4] = GameCanvas.centerX;
            cloudX[5] = GameCanvas.centerX >> 1;
            cloudY = new int[6];
            cloudY[1] = GameCanvas.centerY >> 1;
            cloudY[2] = GameCanvas.screenHeight - GameCanvas.centerY >> 1;
            cloudY[3] = GameCanvas.centerY;
            cloudY[5] = GameCanvas.screenHeight + GameCanvas.centerY >> 1;
            // canvas.fillPanel fills the one-sixteenth-wide strip with the two given colours.
            background = Image.createImage(GameCanvas.screenWidth >> 4, GameCanvas.screenHeight);
            canvas.fillPanel(background.getGraphics(),
                    0, 0, GameCanvas.screenWidth >> 4, GameCanvas.screenHeight, 8054521, 16777215);
        }
        ResourceLoader.cleanup();
    }

    /**
     * Paints state 18: background and clouds, the player layer and the intro menu, then a rounded
     * panel resting above the bottom soft-key row with the text box inside it. It needs menu,
     * textBox and background to be set. Like paintMenuBar, each call moves the panel 20 px further
     * in.
     */
    private void paintBottomBar(Graphics g) {
        paintScrollingBackground(g, background);
        paintPlayerLayer(g);
        int inset = 1;
        int cornerRadius = 10;
        int margin = 2;
        slideOffset -= 20;
        if (slideOffset < 0) {
            slideOffset = 0;
        }
        canvas.setSprites(sprites);
        int lineHeight = canvas.getLineHeight();
        // '+' binds tighter than '<<', so this is 2*(lineHeight+2) plus three lines. lineHeight 12
        // gives 28 + 36 = 64. lineHeight 13 gives 69, which the next step rounds up to 70 so that
        // halving it stays exact.
        int boxHeight = (lineHeight + margin << 1) + (3 * lineHeight);
        if (boxHeight % 2 != 0) {
            boxHeight++;
        }
        // Leaves one text line plus 4 px below the panel for the soft-key label. With screenHeight
        // 320 and a 64-px panel, the top is 320 - (64 + 16) = 240.
        int boxTopY = GameCanvas.screenHeight - (boxHeight + (lineHeight + 4));
        menu.paint(g);
        g.setColor(0);
        // The black panel is drawn first, then a lighter one inset by margin and shrunk by
        // shadowOffset, so the black shows as a border.
        g.fillRoundRect(slideOffset + margin - 1, boxTopY, GameCanvas.screenWidth - margin, boxHeight, cornerRadius, cornerRadius);
        g.setColor(238, 210, 158);
        g.fillRoundRect(slideOffset + margin + inset, boxTopY + margin, GameCanvas.screenWidth - margin - shadowOffset, boxHeight - shadowOffset, 5, 5);
        int textBoxWidth = textBox.getWidth();
        // Centres the three-line text area on the panel's middle: 320 - (32 + 14) = 274 in the
        // same example.
        int textY = GameCanvas.screenHeight - ((boxHeight >> 1) + (lineHeight + margin));
        textBox.drawBox(g, slideOffset + (GameCanvas.centerX - (textBoxWidth >> 1)), textY, GameCanvas.screenWidth, 3 * lineHeight, 5, 3);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.setSprites(sprites);
        int lineHeight2 = canvas.getLineHeight();
        int labelY = GameCanvas.screenHeight - (lineHeight2 + 4);
        // The label is drawn only once the slide has finished. In the example its bottom-right
        // anchor sits at 304 + 12 + 2 = 318.
        if (slideOffset == 0) {
            canvas.drawText(g, canvas.getString(2),
                    GameCanvas.screenWidth - margin, 2 + (labelY + lineHeight2), GameCanvas.anchorBottomRight);
        }
    }

    /**
     * Loads one resource group per call and then advances stage, so the loading screen can repaint
     * between groups. Each group frees loader scratch through ResourceLoader.cleanup. A call with
     * stage outside 1 to 9 only advances the counter.
     */
    private void loadStage() {
        switch (stage) {
            case 1:
                if (uiSprites == null) {
                    uiSprites = ResourceLoader.loadSprites(4096);
                }
                if (sprites == null) {
                    sprites = ResourceLoader.loadSprites(2051);
                }
                ResourceLoader.cleanup();
                // Stage 1 also turns off the canvas's background clearing.
                canvas.clearBackground = false;
                break;
            case 2:
                // The clouds load here only when the canvas reports game state 1; otherwise stage
                // 5 loads them. The guard in loadBackground stops a second call from rebuilding
                // them.
                if (canvas.gameStateIndex == 1) {
                    loadBackground();
                }
                if (sprites == null) {
                    sprites = ResourceLoader.loadSprites(2051);
                }
                progress = 30;
                ResourceLoader.cleanup();
                break;
            case 3:
                if (languageNames == null) {
                    // Both tables are indexed like the MIDlet's supportedLocales vector. A locale
                    // code not listed here leaves a null entry.
                    languageNames = new String[BirdHunterProMIDlet.supportedLocales.size()];
                    for (int i = 0; i < languageNames.length; i++) {
                        String code = (String) BirdHunterProMIDlet.supportedLocales.elementAt(i);
                        if (code.equals("en")) {
                            languageNames[i] = "ENGLISH";
                        } else if (code.equals("fr")) {
                            languageNames[i] = "FRANÇAIS";
                        } else if (code.equals("it")) {
                            languageNames[i] = "ITALIANO";
                        } else if (code.equals("de")) {
                            languageNames[i] = "DEUTSCH";
                        } else if (code.equals("es")) {
                            languageNames[i] = "ESPAÑOL";
                        } else if (code.equals("ptbr")) {
                            languageNames[i] = "PROTUGUES BR";
                        }
                    }
                }
                if (selectLabels == null) {
                    selectLabels = new String[BirdHunterProMIDlet.supportedLocales.size()];
                    for (int i = 0; i < languageNames.length; i++) {
                        String code = (String) BirdHunterProMIDlet.supportedLocales.elementAt(i);
                        if (code.equals("en")) {
                            selectLabels[i] = "Select";
                        } else if (code.equals("fr")) {
                            selectLabels[i] = "Selectionnez";
                        } else if (code.equals("it")) {
                            selectLabels[i] = "Selezionare";
                        } else if (code.equals("de")) {
                            selectLabels[i] = "AUSWÄHLEN";
                        } else if (code.equals("es")) {
                            selectLabels[i] = "Seleccionar";
                        } else if (code.equals("ptbr")) {
                            selectLabels[i] = "Selecionar";
                        }
                    }
                }
                progress = 40;
                // Sound setup runs in stage 3, after both tables are built.
                canvas.initSounds();
                ResourceLoader.cleanup();
                break;
            case 4:
                canvas.setSprites(uiSprites);
                progress = 50;
                ResourceLoader.cleanup();
                break;
            case 5:
                canvas.setSprites(sprites);
                loadBackground();
                progress = 55;
                ResourceLoader.cleanup();
                break;
            case 6:
                if (menu == null) {
                    menu = new Menu();
                }
                // Clears any bag awaiting a name before stage 8 builds ListMenu with this value.
                pendingBag = 0;
                progress = 60;
                ResourceLoader.cleanup();
                break;
            case 7:
                if (logoImage == null) {
                    logoImage = ResourceLoader.getImage(1028);
                }
                progress = 65;
                ResourceLoader.cleanup();
                break;
            case 8:
                if (listMenu == null) {
                    listMenu = new ListMenu(canvas, pendingBag);
                }
                progress = 70;
                ResourceLoader.cleanup();
                break;
            case 9:
                // Game sprites are kept if already loaded, but the HUD set is reloaded on every
                // pass through this stage. Stage 9 raises progress to 80, from where paintLoading
                // grows the fill by itself.
                if (gameSprites == null) {
                    gameSprites = ResourceLoader.loadSprites(21504);
                }
                hudSprites = ResourceLoader.loadSprites(7169);
                if (textBox == null) {
                    textBox = new TextBox(canvas);
                }
                ResourceLoader.cleanup();
                progress = 80;
                textDelay = 10;
                break;
        }
        stage++;
    }

    /**
     * Puts the intro menu back to mode 0. It does nothing once releaseStageImages has nulled menu.
     */
    public void resetMenu() {
        if (menu != null) {
            menu.setMode(0);
        }
    }

    /**
     * Turns the canvas's key state into one code per call and dispatches it by state. In the first
     * chain the first matching key wins: directions keep codes 1, 2, 5 and 6, fire is 8, and the
     * number keys become their character codes '0' to '9' (48 to 57). The soft-key, star and hash
     * checks that follow override any earlier pick.
     */
    public void handleKeyPressed() {
        int keyCode = 0;
        if (canvas.isKeyDown((byte) 2)) {
            keyCode = 2;
        } else if (canvas.isKeyDown((byte) 5)) {
            keyCode = 5;
        } else if (canvas.isKeyDown((byte) 6)) {
            keyCode = 6;
        } else if (canvas.isKeyDown((byte) 1)) {
            keyCode = 1;
        } else if (canvas.isKeyTapped((byte) 8)) {
            keyCode = 8;
        } else if (canvas.isKeyDown((byte) 16)) {
            keyCode = 48;
        } else if (canvas.isKeyDown((byte) 17)) {
            keyCode = 49;
        } else if (canvas.isKeyDown((byte) 18)) {
            keyCode = 50;
        } else if (canvas.isKeyDown((byte) 19)) {
            keyCode = 51;
        } else if (canvas.isKeyDown((byte) 20)) {
            keyCode = 52;
        } else if (canvas.isKeyTapped((byte) 21)) {
            keyCode = 53;
        } else if (canvas.isKeyDown((byte) 22)) {
            keyCode = 54;
        } else if (canvas.isKeyDown((byte) 23)) {
            keyCode = 55;
        } else if (canvas.isKeyDown((byte) 24)) {
            keyCode = 56;
        } else if (canvas.isKeyDown((byte) 25)) {
            keyCode = 57;
        }
        // When softkeyReversed is set, the two soft keys trade codes, so 27 and 29 keep their
        // meaning whichever physical key the device puts on each side.
        if (canvas.isKeyTapped((byte) 27)) {
            if (BirdHunterProMIDlet.softkeyReversed) {
                keyCode = 29;
            } else {
                keyCode = 27;
            }
        } else if (canvas.isKeyDown((byte) 29)) {
            if (BirdHunterProMIDlet.softkeyReversed) {
                keyCode = 27;
            } else {
                keyCode = 29;
            }
        } else if (canvas.isKeyDown((byte) 10)) {
            keyCode = '*';
        } else if (canvas.isKeyDown((byte) 3)) {
            keyCode = '#';
        }
        // The about screen (state 14) buffers digits and '#' for the two toggle sequences. Fire or
        // key 5 also dismisses the popup, and key 5 still counts as digit 5.
        if (state == 14) {
            if ((keyCode == 53 || keyCode == 8)
                    && showDialog) {
                showDialog = false;
            }
            // 100 marks a key that is neither a digit nor '#', so it is not buffered.
            short keyValue = 100;
            if (keyCode >= 48 && keyCode <= 57) {
                keyValue = (short) (keyCode - 48);
            } else if (keyCode == '#') {
                keyValue = (short) keyCode;
            }
            // A key joins the buffer only if it comes within 1000 ms of the previous one, or is
            // the first. Example: 1,4,7,4,7,6,# typed with under a second between each fills all
            // seven slots and turns the flag on; starting with 3 instead turns it off. A full
            // buffer that matches neither stays full until update clears it after a second without
            // keys.
            if (keyValue != 100 && (System.currentTimeMillis() - lastKeyTime <= 1000L || lastKeyTime == 0) && keyCount < keyBuffer.length) {
                keyBuffer[keyCount] = keyValue;
                lastKeyTime = System.currentTimeMillis();
                keyCount++;
                if (keyCount == keyBuffer.length) {
                    boolean matched = false;
                    // Only the sequence for the opposite of the current flag is checked, so typing
                    // the on sequence while already unlocked does nothing.
                    if (!cheatUnlocked) {
                        for (int i = 0; i < keyBuffer.length; i++) {
                            if (keyBuffer[i] != cheatCodeA[i]) {
                                matched = false;
                                break;
                            }
                            matched = true;
                        }
                        if (matched) {
                            cheatUnlocked = true;
                            showDialog = true;
                            dialogText = canvas.getString(61);
                            return;
                        }
                    }
                    if (cheatUnlocked) {
                        for (int i = 0; i < keyBuffer.length; i++) {
                            if (keyBuffer[i] != cheatCodeB[i]) {
                                matched = false;
                                break;
                            }
                            matched = true;
                        }
                        if (matched) {
                            cheatUnlocked = false;
                            showDialog = true;
                            dialogText = canvas.getString(57);
                            return;
                        }
                    }
                }
            }
        }
        // An open popup blocks every other key until it is dismissed.
        if (showDialog) {
            return;
        }
        // Name entry handles all keys itself except back. Back drops the pending bag and its count
        // and returns to the main menu with the start entry highlighted.
        if (state == 9) {
            if (keyCode == 29) {
                pendingBag = 0;
                LevelScreen.bagCount = 0;
                state = 7;
                if (BirdHunterProMIDlet.upsellEnabled) {
                    selection = 69;
                } else {
                    selection = 8;
                }
                listMenu.close();
                GameCanvas.playSound(0);
                returnToMain = false;
                return;
            }
            listMenu.handleKey(keyCode);
            return;
        }
        // Up, down, left and right arrive as direction codes or as keys 2, 8, 4 and 6. Fire and 5
        // go on to handleSelect except in states 5, 12, 16 and 18, where only the left soft key
        // (27) selects. Back (29) goes to handleBack; any other code, including '*' and '#', is
        // dropped.
        switch (keyCode) {
            case 1:
            case 50:
                moveVertical(true);
                return;
            case 2:
            case 52:
                moveLeft();
                return;
            case 5:
            case 54:
                moveRight();
                return;
            case 6:
            case 56:
                moveVertical(false);
                return;
            case 8:
            case 53:
                if (state == 5 || state == 16 || state == 12 || state == 18) {
                    return;
                }
                break;
            case 27:
                break;
            case 29:
                System.out.println("handleKeyPressed Else");
                handleBack();
                return;
            default:
                return;
        }
        // On the start screen the left soft key does nothing; only fire or 5 leave it.
        if (state == 6 && keyCode == 27) {
            return;
        }
        handleSelect();
    }

    /**
     * Empties the buffer and clears lastKeyTime, so the next key is accepted as a first key.
     */
    protected void resetKeyBuffer() {
        lastKeyTime = 0;
        keyCount = 0;
        for (int i = 0; i < keyBuffer.length; i++) {
            keyBuffer[i] = 0;
        }
    }

    /**
     * Advances timers and animation for the current state; tick is not read. The splash chain runs
     * 0, then 3 (the title, only when the logo property is on), then 2 (the logo), then the
     * language list or sound choice, and each splash lasts logoDelay ms.
     */
    public void update(int tick) {
        switch (state) {
            case 0:
                // Loading ends only when all stages have run and the bar has grown near the right
                // edge. On a 240-px screen progress must pass 175, which takes 48 frames from 80
                // at 2 px per paint; the bar then ends at 32 + 176 = 208, inside the frame's right
                // edge at 210.
                if (progress > GameCanvas.screenWidth - 65 && stage > 9) {
                    // The prefixed property is read first and the plain one is the fallback. Only
                    // a value that StringUtil.equals finds equal to "true" turns on the title
                    // splash.
                    String logoProperty = canvas.midlet.getAppProperty("Client-Logo-Enabled");
                    if (logoProperty == null) {
                        logoProperty = canvas.midlet.getAppProperty("Logo-Enabled");
                    }
                    if (logoProperty != null && StringUtil.equals(logoProperty, "true")) {
                        clientLogoEnabled = true;
                        System.out.println("Client-Logo-Enabled = " + clientLogoEnabled);
                    }
                    if (clientLogoEnabled) {
                        state = 3;
                    } else {
                        state = 2;
                    }
                    // Starts the splash timer for the next state.
                    timestamp = System.currentTimeMillis();
                    System.out.println(timestamp);
                }
                break;
            case 1:
                if (System.currentTimeMillis() - timestamp > splashDelay) {
                    state = 3;
                    timestamp = System.currentTimeMillis();
                }
                break;
            case 2:
                animateClouds();
                if (System.currentTimeMillis() - timestamp > logoDelay) {
                    updateScene(state);
                }
                break;
            case 3:
                if (System.currentTimeMillis() - timestamp > logoDelay) {
                    state = 2;
                    timestamp = System.currentTimeMillis();
                }
                break;
            // State 8 updates the game view and then also animates the clouds.
            case 8:
                gameView.update();
                // falls through to the cloud animation
            case 4:
            case 5:
            case 10:
            case 11:
            case 12:
            case 16:
                animateClouds();
                break;
            case 6:
            case 18:
                animateClouds();
                break;
            case 7:
                animateClouds();
                playerMenu.updateSlide();
                break;
            case 9:
                animateClouds();
                listMenu.update();
                break;
            case 14:
                animateClouds();
                // After a second without a buffered key, the partial or full buffer is discarded
                // so a new sequence can start.
                if (System.currentTimeMillis() - lastKeyTime > 1000L && lastKeyTime != 0) {
                    resetKeyBuffer();
                }
                break;
            case 19:
                // State 19 suspends through the canvas on the next update.
                canvas.stopAndSuspend();
        }
    }

    /**
     * Called from the logo state once its delay has passed. When the intro menu is at phase 0 it
     * moves on: to the language list when no locale is forced, otherwise straight to the sound
     * choice in that locale, and then it frees the splash images. In any other phase it ticks the
     * menu by 30.
     */
    void updateScene(int fromState) {
        if (menu.getPhase() == 0) {
            if (fromState == 6 || fromState == 18) {
                resetMenu();
            } else {
                // With a forced locale, index 0 goes to languageToCode only to load the upsell
                // settings; the language itself comes from applyLanguage.
                if (BirdHunterProMIDlet.forceLocale == null) {
                    state = 4;
                    this.selection = 0;
                } else {
                    languageToCode(0);
                    applyLanguage();
                    state = 5;
                    startSlideIn();
                    textBox.showAt(0, (GameCanvas.screenWidth << 1) / 3, textSpeed);
                }
                releaseStageImages();
            }
        } else if (menu != null) {
            menu.tick(30);
        }
        // Called for state 6, this makes the prompt text bob. scrollOffset rises by one step every
        // scrollSpeed<<2 ms until it passes 0, then falls until it is below minus half a line
        // height, then rises again. With lineHeight 12 it swings between 1 and -7.
        if (fromState == 6) {
            if (scrollingBack) {
                if (scrollOffset < -(canvas.getLineHeight() >> 1)) {
                    scrollingBack = false;
                }
                if (System.currentTimeMillis() - timestamp > scrollSpeed << 2) {
                    scrollOffset--;
                    timestamp = System.currentTimeMillis();
                }
            } else {
                if (scrollOffset > 0) {
                    scrollingBack = true;
                }
                if (System.currentTimeMillis() - timestamp > scrollSpeed << 2) {
                    scrollOffset++;
                    timestamp = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Draws the current state; states 1, 13, 15 and 17 draw nothing. Most screens finish with
     * canvas.renderAt at the bottom centre.
     */
    public void paint(Graphics gra) {
        switch (state) {
            case 0:
                paintLoading(gra);
                return;
            case 1:
                return;
            case 2:
                paintBlank(gra);
                // Anchor 3 is HCENTER|VCENTER, so the logo is centred on the white screen.
                gra.setColor(0xFFFFFF);
                gra.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                gra.drawImage(logoImage, GameCanvas.centerX, GameCanvas.centerY, 3);
                return;
            case 3:
                fillScreen(gra, 0xFFFFFF);
                // The title image is loaded on the first paint of state 3 and kept until
                // releaseStageImages.
                if (titleImage == null) {
                    titleImage = ResourceLoader.getImage(1026);
                }
                gra.drawImage(titleImage, GameCanvas.centerX, GameCanvas.centerY, 3);
                return;
            case 4:
                paintLanguageMenu(gra);
                return;
            case 5:
                paintMenuBar(gra, 1, 3, 78, 0, 5);
                canvas.renderAt(gra, GameCanvas.centerX, GameCanvas.screenHeight);
                return;
            case 6:
                paintMoreGame(gra);
                canvas.renderAt(gra, GameCanvas.centerX, GameCanvas.screenHeight);
                return;
            case 7:
                // Each main-menu paint frees the images used by the start screen, choosing the
                // same pair that was loaded.
                releaseUpsellImages();
                playerMenu.paint(gra);
                canvas.renderAt(gra, GameCanvas.centerX, GameCanvas.screenHeight);
                return;
            case 8:
                // Options-menu images are dropped on every paint of the screens that do not show
                // them: states 8, 10, 11, 14 and 16.
                releaseOptionsImages();
                gameView.gameGraphicsPaint(gra);
                canvas.renderAt(gra, GameCanvas.centerX, GameCanvas.screenHeight);
                return;
            case 9:
                paintScrollingBackground(gra, background);
                listMenu.paint(gra);
                canvas.renderAt(gra, GameCanvas.centerX, GameCanvas.screenHeight);
                return;
            case 10:
                paintScrollingBackground(gra, background);
                releaseOptionsImages();
                // The high-score list is also stepped here, once per paint, as well as drawn.
                listMenu.update();
                listMenu.paintPanel(gra);
                canvas.renderAt(gra, GameCanvas.centerX, GameCanvas.screenHeight);
                return;
            case 11:
                releaseOptionsImages();
                paintHelp(gra);
                canvas.renderAt(gra, GameCanvas.centerX, GameCanvas.screenHeight);
                return;
            case 12:
                paintMenuBar(gra, 1, 3, 78, 0, 5);
                canvas.renderAt(gra, GameCanvas.centerX, GameCanvas.screenHeight);
                return;
            case 13:
            case 15:
            case 17:
                return;
            case 14:
                releaseOptionsImages();
                paintDialog(gra);
                canvas.renderAt(gra, GameCanvas.centerX, GameCanvas.screenHeight);
                return;
            case 16:
                releaseOptionsImages();
                paintMenuBar(gra, 1, 3, 78, 0, 5);
                canvas.renderAt(gra, GameCanvas.centerX, GameCanvas.screenHeight);
                return;
            case 18:
                paintBottomBar(gra);
                canvas.renderAt(gra, GameCanvas.centerX, GameCanvas.screenHeight);
                break;
        }
    }

    private void paintBlank(Graphics gra) {

    }

    /**
     * Which upsell pair is loaded depends on splashKey, and releaseUpsellImages frees the
     * matching pair. Both must test the flag the same way.
     */
    private void paintMoreGame(Graphics gra) {

        if (footerImage == null) {
            footerImage = ResourceLoader.getImage(2055);
        }
        if (!BirdHunterProMIDlet.splashKey.equals("true") && !BirdHunterProMIDlet.splashKey.equals("TRUE")) {
            if (upsellImageA == null) {
                upsellImageA = ResourceLoader.getImage(18432);
            }
            if (upsellImageB == null) {
                upsellImageB = ResourceLoader.getImage(18433);
            }
            gra.drawImage(upsellImageA, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
            gra.drawImage(upsellImageB, 0, 0, GameCanvas.anchorTopLeft);

        } else {
            if (upsellImage == null) {
                upsellImage = ResourceLoader.getImage(19456);
            }
            if (upsellLabel == null) {
                // The label variant depends on the forced locale, so that must be set before this
                // branch runs; "es" has its own label.
                if (BirdHunterProMIDlet.forceLocale.equals("es")) {
                    upsellLabel = ResourceLoader.getImage(19458);
                } else {
                    upsellLabel = ResourceLoader.getImage(19457);
                }
            }
            gra.drawImage(upsellImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
            gra.drawImage(upsellLabel, 0, 0, GameCanvas.anchorTopLeft);
            // A black band the height of the footer is painted first, so the footer sits on a
            // solid strip at the bottom.
            gra.setColor(0);
            gra.fillRect(0,
                    GameCanvas.screenHeight - footerImage.getHeight(),
                    GameCanvas.screenWidth,
                    footerImage.getHeight());
            gra.drawImage(footerImage,
                    GameCanvas.screenWidth / 2,
                    GameCanvas.screenHeight - footerImage.getHeight(),
                    GameCanvas.anchorTopCenter);
        }
        if (state == 6) {
            canvas.setSprites(sprites);
            // Places the prompt an eighth of the screen height above the bottom, 10 px higher
            // still, plus the bobbing offset from updateScene. With screenHeight 320 and centerY
            // 160 it is at 270 + scrollOffset.
            textPosY = scrollOffset + (GameCanvas.screenHeight - (GameCanvas.centerY >> 2)) - 10;
            if (frameIndex < frameLimit) {
                frameIndex++;
            } else {
                frameIndex = 0;
            }

            // The prompt is hidden on one paint in five, which makes it blink. flashing is on
            // while the counter mod 6 is 2 to 4 and off from 5 through 1.
            if (frameCounter % 5 != 0) {
                canvas.drawText(gra, canvas.getString(54), GameCanvas.centerX - 10, textPosY, GameCanvas.anchorTopCenter);
            }
            frameCounter++;
            if (frameCounter % 6 == 2) {

                flashing = true;
            }
            if (frameCounter % 6 == 5) {

                flashing = false;
            }
        }
    }


    public void releaseUpsellImages() {
        if (!BirdHunterProMIDlet.splashKey.equals("true") && !BirdHunterProMIDlet.splashKey.equals("TRUE")) {
            upsellImageA = null;
            upsellImageB = null;
        } else {
            upsellImage = null;
            upsellLabel = null;

        }
    }

    /**
     * Nulls the options menu's static sound icon and sprite set.
     */
    public void releaseOptionsImages() {
        OptionsMenu.soundIcon = null;
        OptionsMenu.menuSprites = null;
    }

    /**
     * Tiles the strip 18 times, two more than the 16 the screen width divides into, so rounding
     * never leaves a gap: at width 250 the strip is 15 px and 18 tiles cover 270. loadBackground
     * must have run first.
     */
    public static void paintScrollingBackground(Graphics gra, Image image) {
        for (int column = 0; column < 18; ++column) {
            gra.drawImage(image, (GameCanvas.screenWidth >> 4) * column, 0, GameCanvas.anchorTopLeft);
        }
        // Clouds are drawn from the last index down to 1, so lower indexes land on top.
        for (int index = cloudSprites.length - 1; index > 0; --index) {
            cloudSprites[index].draw(gra, cloudX[index], cloudY[index], 0);
        }
    }

    /**
     * Draws the options menu's button 3 behind the panels. It is skipped when the canvas is in
     * game state 1 or the menu is in state 8, 10, 11, 14 or 18, and nothing is drawn before
     * playerMenu exists.
     */
    public void paintPlayerLayer(Graphics gra) {
        if (canvas.gameStateIndex == 1) {
            return;
        } else {
            switch (state) {
                case 8:
                case 10:
                case 11:
                case 14:
                case 18:
                    return;
            }
        }

        if (playerMenu != null) {
            playerMenu.drawButton(gra, 3, (GameCanvas.centerX >> 1) + 20, 0);
        }
    }

    private void fillScreen(Graphics gra, int color) {
        gra.setColor(color);
        gra.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * The first call only blacks the screen and moves stage to 1, so loading starts on a cleared
     * frame. Later calls draw the frame and the bar, then load one stage while any remain.
     */
    private void paintLoading(Graphics g) {
        if (stage == 0) {
            fillScreen(g, 0);
            stage++;
            return;
        }

        fillScreen(g, 0);
        g.setColor(0xFFFFFF);
        // The frame is screenWidth-60 wide and starts at x 30; the red bar starts 2 px inside it
        // and is progress pixels wide.
        g.drawRect(30, GameCanvas.centerY - 10, GameCanvas.screenWidth - 60, 20);

        g.setColor(0xFF0000);
        g.fillRect(32, GameCanvas.centerY - 10 + 2, progress, 16);
        // Past 80 all loading is done, and the bar keeps growing only so that update can detect
        // the end.
        if (progress >= 80) {
            progress += 2;
        }

        if (stage <= 9) {
            init();  // Call only in intermediate stages
        }
    }
    /**
     * Draws each locale name one line apart, starting one line below textY. The highlighted name
     * is wrapped in angle brackets, and its select label, in that locale's own language, becomes
     * the left soft key. It also stores three strings from the current string table into the
     * MIDlet for later screens.
     */
    private void paintLanguageMenu(Graphics gra) {
        paintScrollingBackground(gra, background);
        canvas.setSprites(sprites);
        int lineHeight = canvas.getLineHeight();
        int index = 0, row = 0;
        for (; index < BirdHunterProMIDlet.supportedLocales.size(); ++index) {
            if (this.selection == index) {
                canvas.drawText(gra,
                        "< " + languageNames[row] + " >",
                        GameCanvas.centerX, this.textY + (lineHeight + lineHeight * row), GameCanvas.anchorTopCenter);
                paintSoftKeys(gra, selectLabels[row], null);
            } else {
                canvas.setSprites(sprites);
                canvas.drawText(gra,
                        languageNames[row],
                        GameCanvas.centerX, this.textY + (lineHeight + lineHeight * row), GameCanvas.anchorTopCenter);
            }
            ++row;
        }
        BirdHunterProMIDlet.upsellLabel = canvas.getString(75);
        BirdHunterProMIDlet.newGamesLabel = canvas.getString(76);
        BirdHunterProMIDlet.moreGamesLabel = canvas.getString(13);
    }

    /**
     * Help screen: header string 11 over the scrolling text box, with no left label (78) and
     * string 5 as the right label.
     */
    private void paintHelp(Graphics gra) {
        releaseOptionsImages();
        paintScrollingBackground(gra, background);
        paintPlayerLayer(gra);
        paintHeader(gra, 11, GameCanvas.centerX, 10);
        textBox.paint(gra);
        gra.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        paintBottomLabels(gra, 78, 5);
    }

    /**
     * About screen with header string 12. When a toggle sequence has fired, a popup with
     * dialogText and prompt string 54 is drawn on top.
     */
    private void paintDialog(Graphics gra) {
        releaseOptionsImages();
        paintScrollingBackground(gra, background);
        paintPlayerLayer(gra);
        paintHeader(gra, 12, GameCanvas.centerX, 10);
        textBox.paint(gra);
        gra.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        paintBottomLabels(gra, 78, 5);
        if (showDialog) {
            canvas.setSprites(sprites);
            // The popup is three nested square-cornered rectangles with 6 and 3 px borders around
            // the text and 3 px of padding. Example on 240x320 with 100-px text and 12-px lines:
            // the inner box is at (67,151), size 106x18, and the outer at (61,145), size 118x30.
            int textWidth = canvas.getTextWidth(dialogText);
            int boxWidth = textWidth + 6;
            int boxHeight = canvas.getLineHeight() + 6;
            int boxX = (GameCanvas.screenWidth - textWidth) / 2 - 3;
            int boxY = (GameCanvas.screenHeight - canvas.getLineHeight()) / 2 - 3;
            gra.setColor(79, 79, 79);
            gra.fillRoundRect(boxX - 6, boxY - 6, boxWidth + 12, boxHeight + 12, 0, 0);
            gra.setColor(33, 33, 33);
            gra.fillRoundRect(boxX - 3, boxY - 3, boxWidth + 6, boxHeight + 6, 0, 0);
            gra.setColor(200, 200, 200);
            gra.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 0, 0);
            canvas.drawText(gra, dialogText, boxX + 3, boxY + 3, GameCanvas.anchorTopLeft);
            canvas.drawText(gra, canvas.getString(54), GameCanvas.centerX, GameCanvas.screenHeight, GameCanvas.anchorBottomCenter);
        }
    }

    /**
     * Draws the vertically centred slide-in panel used by states 5, 12 and 16. It sizes the box
     * like paintBottomBar, adds a blinking corner sprite and an optional icon once the slide ends,
     * then draws soft-key labels. Label id 78 means none; when centerId is not 78 only the centre
     * label is drawn.
     */
    public void paintMenuBar(Graphics gra, int leftId, int rightId, int centerId, int iconIndex, int boxStyle) {
        int cornerRadius = 10;
        int margin = 2;
        int inset = 1;
        // The background is redrawn here only when no icon is requested and no tutorial step is
        // running.
        if (iconIndex == 0 && ShooterBoard.tutorialStep == 0) {
            paintScrollingBackground(gra, background);
        }
        slideOffset -= 20;
        if (slideOffset < 0) {
            slideOffset = 0;
        }
        canvas.setSprites(sprites);
        int lineHeight = canvas.getLineHeight();
        int boxHeight = (lineHeight + margin << 1) + (3 * lineHeight);
        if (boxHeight % 2 != 0) {
            ++boxHeight;
        }
        // Centres the panel: with lineHeight 12 and centerY 160, the 64-px box spans y 128 to 192.
        int boxTopY = GameCanvas.centerY - (boxHeight >> 1);
        gra.setColor(0);
        gra.fillRoundRect(slideOffset + margin - 1, boxTopY, GameCanvas.screenWidth - margin, boxHeight, cornerRadius, cornerRadius);
        gra.setColor(238, 210, 158);
        gra.fillRoundRect(slideOffset + margin + inset, boxTopY + margin, GameCanvas.screenWidth - margin - shadowOffset, boxHeight - shadowOffset, 5, 5);
        int boxX = slideOffset + (GameCanvas.centerX - (textBox.getWidth() >> 1));
        int boxY = GameCanvas.centerY;
        textBox.drawBox(gra, boxX + margin, boxY, GameCanvas.screenWidth, 3 * lineHeight, boxStyle, 3);
        gra.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (slideOffset == 0) {
            int iconTopY = GameCanvas.centerY - (boxHeight >> 1);
            // The blinking sprite sits at the right edge, half above the panel top and 6 px
            // higher. gameSprites must already be loaded, which happens in stage 9.
            paintTimedSprite(gra, GameCanvas.screenWidth - gameSprites[1].getWidthFor(0), iconTopY - (gameSprites[1].getHeightFor(0) >> 1) - 6);
            if (iconIndex != 0) {
                gameSprites[iconIndex].draw(gra, margin, GameCanvas.centerY - (gameSprites[iconIndex].getHeightFor(0) >> 1), 0);
            }
        }
        canvas.setSprites(sprites);
        int bottomY = GameCanvas.screenHeight;

        if (slideOffset == 0) {
            if (centerId == 78) {
                if (leftId != 78) {
                    // With reversed soft keys, the left label is drawn on the right and the right
                    // label on the left.
                    if (BirdHunterProMIDlet.softkeyReversed) {
                        canvas.drawText(gra, canvas.getString(leftId), GameCanvas.screenWidth - margin, bottomY, GameCanvas.anchorBottomRight);
                    } else {
                        canvas.drawText(gra, canvas.getString(leftId), margin, bottomY, GameCanvas.anchorBottomLeft);
                    }
                }
                if (rightId != 78) {
                    if (BirdHunterProMIDlet.softkeyReversed) {
                        canvas.drawText(gra, canvas.getString(rightId), margin, bottomY, GameCanvas.anchorBottomLeft);
                    } else {
                        canvas.drawText(gra, canvas.getString(rightId), GameCanvas.screenWidth - margin, bottomY, GameCanvas.anchorBottomRight);
                    }
                }
            } else {
                canvas.drawText(gra, canvas.getString(centerId), GameCanvas.centerX, bottomY, GameCanvas.anchorBottomCenter);
            }
        }
    }

    /**
     * Alternates gameSprites frames 1 and 2: frame 1 for repeatInterval ms (2000) and frame 2 for
     * a tenth of that (200). The check runs only during paint, so the switch happens on the first
     * paint after the interval.
     */
    public void paintTimedSprite(Graphics gra, int x, int y) {
        if (System.currentTimeMillis() - timestamp > repeatInterval && !blinkOn) {
            timestamp = System.currentTimeMillis();
            blinkOn = true;
        } else if (System.currentTimeMillis() - timestamp > repeatInterval / 10 && blinkOn) {
            timestamp = System.currentTimeMillis();
            blinkOn = false;
        }
        if (!blinkOn) {
            gameSprites[1].draw(gra, x, y, 0);
        } else {
            gameSprites[2].draw(gra, x, y, 0);
        }
    }

    /**
     * Resets the text box and pushes the panel one screen width to the right, so the paint methods
     * slide it in at 20 px a frame, taking 12 frames on a 240-px screen. When a game world exists,
     * the level screen's slide and the world's slide step count restart too.
     */
    public void startSlideIn() {
        textBox.reset();
        slideOffset = GameCanvas.screenWidth;
        if (canvas.gameWorld != null) {
            LevelScreen.slideX = GameCanvas.screenWidth;
        }
        if (canvas.gameWorld != null) {
            canvas.gameWorld.slideSteps = 0;
        }
    }

    public void paintCorners(Graphics gra, int leftCorner, int rightCorner) {
        paintCorner(gra, leftCorner, true);
        paintCorner(gra, rightCorner, false);
    }

    /**
     * Draws a HUD corner sprite at the bottom, 2 px from the edge. Corner 0 draws nothing; corners
     * 2, 3 and 4 map to frames 2, 0 and 1, and any other value is used as the frame index.
     * Reversed soft keys mirror the side.
     */
    private void paintCorner(Graphics gra, int corner, boolean left) {
        if (corner == 0) {
            return;
        }
        int frame;
        switch (corner) {
            case 2:
                frame = 2;
                break;
            case 3:
                frame = 0;
                break;
            case 4:
                frame = 1;
                break;
            default:
                frame = corner;
                break;
        }
        int x;
        if (left) {
            if (BirdHunterProMIDlet.softkeyReversed) {
                x = GameCanvas.screenWidth - (hudSprites[frame].getWidthFor(0) + 2);
            } else {
                x = 2;
            }
            int y = GameCanvas.screenHeight - (hudSprites[frame].getHeightFor(0) + 2);
            hudSprites[frame].draw(gra, x, y, 0);
        } else if (BirdHunterProMIDlet.softkeyReversed) {
            x = 2;
        } else {
            x = GameCanvas.screenWidth - (hudSprites[frame].getWidthFor(0) + 2);
        }
        int y = GameCanvas.screenHeight - (hudSprites[frame].getHeightFor(0) + 2);
        hudSprites[frame].draw(gra, x, y, 0);
    }

    /**
     * Converts string ids to text, with 78 meaning no label on that side.
     */
    public void paintBottomLabels(Graphics gra, int leftId, int rightId) {
        String leftText = null;
        String rightText = null;

        if (leftId != 78) {
            leftText = canvas.getString(leftId);
        }
        if (rightId != 78) {
            rightText = canvas.getString(rightId);
        }

        paintSoftKeys(gra, leftText, rightText);
    }
    /**
     * Draws the soft-key texts at the bottom corners, 2 px above the edge. The right-anchored x is
     * screenWidth minus the text's character count, not its pixel width.
     */
    private void paintSoftKeys(Graphics gra, String leftKey, String rightKey) {
        canvas.setSprites(sprites);

        if (leftKey != null) {
            if (BirdHunterProMIDlet.softkeyReversed) {
                canvas.drawText(gra,
                        leftKey,
                        GameCanvas.screenWidth - leftKey.length(),
                        GameCanvas.screenHeight - 2,
                        GameCanvas.anchorBottomRight);
            } else {
                canvas.drawText(gra,
                        leftKey,
                        2,
                        GameCanvas.screenHeight - 2,
                        GameCanvas.anchorBottomLeft);
            }
        }

        if (rightKey != null) {
            if (BirdHunterProMIDlet.softkeyReversed) {
                canvas.drawText(gra,
                        rightKey,
                        2,
                        GameCanvas.screenHeight - 2,
                        GameCanvas.anchorBottomLeft);
            } else {
                canvas.drawText(gra,
                        rightKey,
                        GameCanvas.screenWidth - rightKey.length(),
                        GameCanvas.screenHeight - 2,
                        GameCanvas.anchorBottomRight);
            }
        }
    }

    /**
     * Acts on select (fire, 5, or the left soft key) for the current state.
     */
    private void handleSelect() {
        switch (state) {
            case 4:
                // The chosen locale becomes a language code, which is applied and stored as the
                // forced locale; then the sound choice slides in.
                canvas.fontLoaded = true;
                int language = languageToCode(selection);
                canvas.setLanguage(language);
                storeLanguage(language);
                ResourceLoader.cleanup();
                state = 5;
                startSlideIn();
                textBox.showAt(0, (GameCanvas.screenWidth << 1) / 3, textSpeed);
                break;
            case 5:
                // Select turns sound on here and back in handleBack turns it off. Both act only
                // after the slide ends, and both move to state 6.
                if (slideOffset == 0) {
                    GameCanvas.soundAllowed = true;
                    GameCanvas.playSound(0);
                    state = 6;
                    timestamp = System.currentTimeMillis();
                    ResourceLoader.cleanup();
                    resetMenu();
                }
                break;
            case 6:
                if (playerMenu == null) {
                    playerMenu = new OptionsMenu(canvas);
                }

                state = 7;

                // Entering the main menu highlights the start entry from the id set that matches
                // the upsell flag, and frees the splash and intro resources.
                if (BirdHunterProMIDlet.upsellEnabled) {
                    selection = 69;
                } else {
                    selection = 8;
                }
                releaseResources();
                break;

            case 7:
                // Menu ids come in pairs, one from each id set, and each pair is handled alike.
                switch (selection) {
                    case 8:
                    case 69:
                        canvas.setSprites(uiSprites);
                        if (gameView == null) {
                            System.out.println("Hiiiiiiiiiiiiiiiiiiiii");
                            gameView = new Progress(canvas);
                        } else {
                            gameView.reset();
                        }
                        state = 8;
                        GameCanvas.stopSound();
                        gameView.exitRequested = false;
                        gameView.pauseRequested = false;
                        break;
                    case 9:
                    case 71:
                        // Toggles sound. When turning it on, sound 3 plays if sound had been
                        // started before, otherwise sound 0.
                        GameCanvas.soundAllowed = !GameCanvas.soundAllowed;
                        if (GameCanvas.soundAllowed) {
                            if (GameCanvas.soundStarted) {
                                GameCanvas.playSound(3);
                            } else {
                                GameCanvas.playSound(0);
                            }
                        } else {
                            GameCanvas.stopSound();
                        }
                        break;
                    case 10:
                    case 72:
                        // A bag waiting for a name opens the name entry directly (state 9). Otherwise the
                        // high-score table opens (state 10).
                        if (pendingBag != 0) {
                            canvas.setSprites(uiSprites);
                            listMenu.setSelection(pendingBag);
                            state = 9;
                        } else {
                            System.out.println("CMENUuuuuuuuuuuuuuuuuuuuu 2222222222222");

                            listMenu.open();
                            state = 10;
                        }
                        GameCanvas.stopSound();
                        break;
                    case 11:
                    case 73:
                        System.out.println("in help" + BirdHunterProMIDlet.forceLocale);
                        state = 11;
                        GameCanvas.stopSound();
                        startSlideIn();
                        // The help text id depends on the soft-key layout: 79 when reversed, 66
                        // otherwise.
                        if (BirdHunterProMIDlet.softkeyReversed) {
                            textBox.showLabel(79, textDelay);
                        } else {
                            textBox.showLabel(66, textDelay);
                        }
                        break;
                    case 12:
                    case 74:
                        state = 14;
                        GameCanvas.stopSound();
                        startSlideIn();
                        // The about text joins strings 77 and 28, the MIDlet version, and strings
                        // 29 and 30.
                        String aboutText = canvas.getString(77) + " " + canvas.getString(28) + BirdHunterProMIDlet.version + canvas.getString(29) + canvas.getString(30);
                        textBox.showText(aboutText, textDelay);
                        break;
                    case 13:
                    case 70:
                    case 75:
                    case 76:
                        state = 12;
                        GameCanvas.stopSound();
                        startSlideIn();
                        String text = canvas.getString(63);
                        // Wrapped to the screen width minus 4*shadowOffset, which is 16 px at the
                        // default.
                        textBox.showTextWrapped(text, GameCanvas.screenWidth - (shadowOffset << 2), textSpeed);

                }
                break;
            case 8:
                GameCanvas.stopSound();
                // In the game view, select is forwarded as key 8; the buffer's entries are zeroed
                // and any popup is closed.
                gameView.onKey(8);
                for (int i = 0; i < keyBuffer.length; i++) {

                    keyBuffer[i] = 0;
                }
                showDialog = false;
                return;
            case 16:
                state = 19;
                return;
            case 18:
                if (slideOffset == 0) {
                    return;
                }
                break;
            case 12:
                // State 12 is reached here only through the left soft key. When upsell is on, a
                // MoreGameTask starts on its own thread, and the menu returns to state 7 without
                // waiting for it.
                if (BirdHunterProMIDlet.upsellEnabled) {

                    MoreGameTask task = new MoreGameTask(this);
                    Thread thread = new Thread(task);
                    thread.start();
                }
                state = 7;
                return;

        }
    }

    /**
     * Maps a supportedLocales index to a language code (en 9216, fr 9217, it 9218, de 9219, ptbr
     * 9220, es 9221) and loads the upsell settings for any known locale. An unknown locale returns
     * -1 without loading them, and an index outside the vector makes elementAt throw.
     * storeLanguage and applyLanguage use the same table and must stay in step with it.
     */
    public int languageToCode(int index) {
        String lang = (String) BirdHunterProMIDlet.supportedLocales.elementAt(index);
        if (lang != null) {
            if (lang.equals("en")) {
                loadUpsellConfig("Glu-Upsell-URL");

                return 9216;
            }
            if (lang.equals("fr")) {
                loadUpsellConfig("Glu-Upsell-URL");

                return 9217;
            }
            if (lang.equals("it")) {
                loadUpsellConfig("Glu-Upsell-URL");

                return 9218;
            }
            if (lang.equals("de")) {
                loadUpsellConfig("Glu-Upsell-URL");

                return 9219;
            }
            if (lang.equals("es")) {
                loadUpsellConfig("Glu-Upsell-URL");

                return 9221;
            }
            if (lang.equals("ptbr")) {
                loadUpsellConfig("Glu-Upsell-URL");

                return 9220;
            }
        }
        return -1;
    }

    /**
     * Reads the upsell URL, WAP type and enable flag from app properties, trying the prefixed key
     * first and then the plain one for each. It then publishes the URL and the final upsell flag
     * to the MIDlet.
     */
    public void loadUpsellConfig(String key) {

        moreGameUrl = canvas.midlet.getAppProperty("Glu-Upsell-URL");
        if (moreGameUrl == null) {
            moreGameUrl = canvas.midlet.getAppProperty("Upsell-URL");
        }
        System.out.println("strMoreGameURL : " + moreGameUrl);
        String wapStr = canvas.midlet.getAppProperty("Glu-Wap-Type");
        if (wapStr == null) {
            wapStr = canvas.midlet.getAppProperty("Wap-Type");
        }
        if (wapStr != null) {
            // Integer.parseInt throws NumberFormatException if the trimmed value is not numeric; a
            // missing property means type 0.
            wapType = Integer.parseInt(wapStr.trim());
        } else {
            wapType = 0;
        }
        String enabled = canvas.midlet.getAppProperty("Glu-Upsell-Enabled");
        if (enabled == null) {
            enabled = canvas.midlet.getAppProperty("Upsell-Enabled");
        }
        // The local flag is only ever set here and never cleared.
        if (enabled != null && StringUtil.equals(enabled, "true")) {
            upsellEnabled = true;
        }

        System.out.println("strMoreGameURL " + moreGameUrl);


        BirdHunterProMIDlet.url = moreGameUrl;


        // The MIDlet's upsell flag is set on only with WAP type 2, the enable property true and a
        // URL of at least two characters. An empty or missing URL, or any other type, turns it
        // off; a one-character URL leaves it unchanged.
        if (wapType == 2 && upsellEnabled) {
            if (moreGameUrl == null || moreGameUrl.equals("")) {
                BirdHunterProMIDlet.upsellEnabled = false;
            } else if (moreGameUrl.length() > 1) {
                BirdHunterProMIDlet.upsellEnabled = true;
            }
        } else {
            BirdHunterProMIDlet.upsellEnabled = false;
        }


    }


    /**
     * Left and right matter only in the game view, where they are forwarded as codes 2 and 5.
     */
    private void moveLeft() {
        switch (state) {
            case 8:
                gameView.onKey(2);
                break;
        }
    }

    private void moveRight() {
        switch (state) {
            case 8:
                gameView.onKey(5);
                return;
        }
    }

    /**
     * Leaving a sub-screen returns to the main menu with the entry that opened it highlighted,
     * using the id set that matches upsellEnabled.
     */
    private void handleBack() {
        switch (state) {
            case 5:
                if (slideOffset == 0) {
                    GameCanvas.soundAllowed = false;
                    state = 6;
                    timestamp = System.currentTimeMillis();
                    ResourceLoader.cleanup();
                    resetMenu();
                }
                break;
            case 7:
                // Back from the main menu slides in the state-16 panel with text 14. Select there
                // suspends, and back returns to the menu once the slide ends.
                state = 16;
                GameCanvas.stopSound();
                startSlideIn();
                textBox.showAt(14, (GameCanvas.screenWidth << 1) / 3, textSpeed);
                break;
            case 8:
                state = 7;
                GameCanvas.playSound(0);
                if (BirdHunterProMIDlet.upsellEnabled) {

                    selection = 69;
                } else {
                    selection = 8;
                }
                break;
            case 9:
            case 13:
            case 15:
            case 17:
                return;
            case 10:
                state = 7;
                GameCanvas.playSound(0);
                // From high scores, the start entry is highlighted when returnToMain is set,
                // otherwise the scores entry.
                if (returnToMain) {
                    if (BirdHunterProMIDlet.upsellEnabled) {

                        selection = 69;
                    } else {
                        selection = 8;
                    }
                } else if (BirdHunterProMIDlet.upsellEnabled) {
                    selection = 72;
                } else {
                    selection = 10;
                }
                listMenu.close();
                returnToMain = false;
                break;
            case 11:
                // When LevelScreen.inMenu is set, back moves the canvas to game state 1 with
                // selection 34 and leaves state unchanged. Otherwise the main menu returns with
                // the help entry highlighted.
                if (LevelScreen.inMenu) {
                    canvas.gameStateIndex = 1;
                    selection = 34;
                } else {
                    state = 7;
                    GameCanvas.playSound(0);
                    if (BirdHunterProMIDlet.upsellEnabled) {

                        selection = 73;
                    } else {
                        selection = 11;
                    }
                    break;
                }
                break;
            case 12:
                if (slideOffset == 0) {
                    state = 7;
                    GameCanvas.playSound(0);
                    if (BirdHunterProMIDlet.upsellEnabled) {

                        selection = 70;
                    } else {
                        selection = 13;
                    }
                    break;
                } else {
                    return;
                }
            case 14:
                state = 7;
                GameCanvas.playSound(0);
                if (BirdHunterProMIDlet.upsellEnabled) {

                    selection = 74;
                } else {
                    selection = 12;
                }
                break;
            case 16:
                if (slideOffset == 0) {
                    state = 7;
                    GameCanvas.playSound(0);
                }
                break;
            case 18:
                // State 18 frees the intro resources before returning to the menu, and only after
                // the slide ends.
                if (slideOffset == 0) {
                    releaseResources();
                    GameCanvas.playSound(0);
                    state = 7;
                    if (BirdHunterProMIDlet.upsellEnabled) {
                        selection = 69;
                    } else {
                        selection = 8;
                    }
                }
                break;
        }
    }

    /**
     * In state 4 up and down move the language highlight with wrap-around (up from 0 with six
     * locales goes to 5). In state 7 they start a main-menu slide, in the game view they are
     * forwarded as codes 1 and 6, and on the text screens they scroll the text box.
     */
    private void moveVertical(boolean up) {
        if (up) {
            switch (state) {
                case 4:
                    --selection;
                    if (selection < 0) {
                        selection = BirdHunterProMIDlet.supportedLocales.size() - 1;
                    }
                    return;
                case 7:
                    playerMenu.setPendingUp(up);
                    playerMenu.startSlide();
                    break;
                case 8:
                    gameView.onKey(1);
                    break;
                case 11:
                case 12:
                case 14:
                case 18:
                    textBox.navigate(up);
                    return;
            }
        } else {
            switch (state) {
                case 4:
                    ++selection;
                    if (selection >= BirdHunterProMIDlet.supportedLocales.size()) {
                        selection = 0;
                    }
                    break;
                case 7:
                    playerMenu.setPendingUp(up);
                    playerMenu.startSlide();
                    break;
                case 8:
                    gameView.onKey(6);
                    return;
                case 11:
                case 12:
                case 14:
                case 18:
                    textBox.navigate(up);
                    return;
            }
        }
    }

    /**
     * Moves each cloud right by 1 px per call, or 2 px for indexes 2 and 3. A cloud past the right
     * edge restarts its own width to the left of the screen.
     */
    public void animateClouds() {
        for (int index = 0; index < cloudSprites.length; index++) {
            int step;
            switch (index) {
                case 0:
                case 1:
                    step = 1;
                    cloudX[index] = cloudX[index] + step;
                    break;
                case 2:
                case 3:
                    step = 2;
                    cloudX[index] = cloudX[index] + step;
                    break;
                case 4:
                case 5:
                    step = 1;
                    cloudX[index] = cloudX[index] + step;
                    break;
            }

            if (cloudX[index] > GameCanvas.screenWidth) {
                cloudX[index] = -cloudSprites[index].getWidthFor(0);
                // Cloud 1 also changes rows on each wrap. (centerY + centerY) >> 1 equals centerY,
                // so with centerY 160 it swaps between y 80 and y 160.
                if (index == 1) {
                    if (cloudY[index] == GameCanvas.centerY >> 1) {
                        cloudY[index] = GameCanvas.centerY + GameCanvas.centerY >> 1;
                    } else {
                        cloudY[index] = GameCanvas.centerY >> 1;
                    }
                }
            }
        }
    }

    /**
     * Resets the clip to the full screen, then draws the header image at the top centre, loading
     * it once. The title is drawn left-anchored at xCenter minus half its width, which centres it
     * on xCenter.
     */
    public void paintHeader(Graphics gra, int stringId, int xCenter, int yCenter) {
        gra.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        String title = canvas.getString(stringId);
        if (headerImage == null) {
            headerImage = ResourceLoader.getImage(3075);
        }
        gra.drawImage(headerImage, GameCanvas.centerX, 1, GameCanvas.anchorTopCenter);
        canvas.drawText(gra,
                title,
                xCenter - (canvas.getTextWidth(title) >> 1),
                2,
                GameCanvas.anchorTopLeft);


    }

    /**
     * Sets the canvas language from the forced locale and marks the font as loaded; an unknown
     * locale keeps the current language. forceLocale must be set before this is called.
     */
    private void applyLanguage() {
        if (BirdHunterProMIDlet.forceLocale.equals("en")) {
            canvas.setLanguage(9216);
        } else if (BirdHunterProMIDlet.forceLocale.equals("es")) {
            canvas.setLanguage(9221);
        } else if (BirdHunterProMIDlet.forceLocale.equals("fr")) {
            canvas.setLanguage(9217);
        } else if (BirdHunterProMIDlet.forceLocale.equals("it")) {
            canvas.setLanguage(9218);
        } else if (BirdHunterProMIDlet.forceLocale.equals("de")) {
            canvas.setLanguage(9219);
        } else if (BirdHunterProMIDlet.forceLocale.equals("ptbr")) {
            canvas.setLanguage(9220);
        }
        canvas.fontLoaded = true;
    }

    /**
     * Reverses languageToCode's table and records the chosen code as the forced locale, which
     * updateScene reads to skip the language list. Unknown codes leave the locale unchanged.
     */
    private void storeLanguage(int code) {
        switch (code) {
            case 9216:
                BirdHunterProMIDlet.forceLocale = "en";
                break;
            case 9217:
                BirdHunterProMIDlet.forceLocale = "fr";
                break;
            case 9218:
                BirdHunterProMIDlet.forceLocale = "it";
                break;
            case 9219:
                BirdHunterProMIDlet.forceLocale = "de";
                break;
            case 9220:
                BirdHunterProMIDlet.forceLocale = "ptbr";
                break;
            case 9221:
                BirdHunterProMIDlet.forceLocale = "es";
                break;
        }

    }

    /**
     * Drops the splash images and intro menu, plus the menu sprite set and the tile cache.
     */
    private void releaseResources() {
        releaseStageImages();
        menuSprites = null;
        cache = null;
    }

    private void releaseStageImages() {
        logoImage = null;
        menu = null;
        titleImage = null;
    }

    /**
     * Gives code in the same package static access to the private canvas of a given menu.
     */
    static GameCanvas getCanvas(GameMenu menu) {
        return menu.canvas;
    }


}
