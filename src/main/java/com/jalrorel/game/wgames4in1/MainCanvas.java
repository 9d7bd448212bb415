/*
 * Runs a four-in-one card and puzzle game from one canvas. The work happens in a game thread (run)
 * and a paint callback (handleCommand), both driven by the shared static state value: 0 is
 * start-up, 1 a splash popup, 2 a running game screen, 3 a menu or text list, 4 waiting for the
 * device to turn, and -1 suspended. At start-up run loads the stats record, the res.dat key/value
 * strings, the splash images, the layout images and the sound, then loops with a target of about
 * 60 ms per frame. In state 3 the loop turns touch and key input into an action code: -1 for
 * select or left soft key, -2 for back or right soft key, -3 for nothing. handleSoftKey then
 * switches on menuId and either opens the next list through initTopicList or starts a game screen.
 * The saveValues array and two record stores hold preferences, stats and the ad-free flag across
 * runs, and pauseActivity and setActive(false) pair up to suspend and resume.
 */
package com.jalrorel.game.wgames4in1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

final class MainCanvas extends KeyCanvas implements Runnable {

    /**
     * Set by the constructor. Static helpers reach the canvas through it, and setActive(true)
     * hands it to the new game thread.
     */
    public static MainCanvas instance;
    /** Screen size, recorded by the first paint and by setSize. */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * In menu lists this is the highlighted row counted from scrollOffset while the user
     * navigates. Just before action -1 the input code adds scrollOffset, so handleSoftKey sees the
     * absolute item index.
     */
    private int selectedIndex;
    /**
     * 0 for menu lists drawn with row images, 1 for wrapped text lists drawn line by line inside a
     * frame.
     */
    private int listType;
    /**
     * Row or main-menu quarter where the current touch press began. A release selects only when it
     * lands on the same row, and -1 cancels the pending selection.
     */
    private int pressedIndex;
    /**
     * Row or quarter under the latest touch point, counted from the first visible row.
     */
    private int touchedIndex;
    /**
     * Set when a list changes and cleared after state 3 paints. The main-menu key code also reads
     * it to decide whether to copy the highlighted game name into the title.
     */
    private boolean needsRepaint;
    /**
     * True when res.dat defines MENU_MOREGAMES, because getText returns the key itself for a
     * missing entry. It gates the more-games, social, discuss and support entries.
     */
    private boolean moreGames;
    /**
     * Holds the splash image during state 1. After start-up it is replaced by a screen-sized image
     * that menus opened from a game (menuType 2) draw as their background.
     */
    public static GameImage popupImage;
    /**
     * Screen-sized image that drawBackground fills with the tiled background and title bar. Most
     * menus start each frame by drawing it.
     */
    public static GameImage backBuffer;
    public static BitmapFont font;
    public static BitmapFont titleFont;
    /**
     * Cursor position written by setCursor and the list navigation code, and read by drawCursor.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Language codes from the LANGUAGES entry of res.dat. saveValues[1] indexes this array.
     */
    private static String[] languages;
    /**
     * Each of these four flags adds a leading continue row to that game's menu. When a flag is
     * false the handler adds one to selectedIndex so its case numbers stay the same.
     */
    private static boolean savedFreeCell;
    private static boolean savedKlondike;
    private static boolean savedSpider;
    private static boolean savedMineSweeper;
    /**
     * True while handleCommand paints. The game loop skips its whole step until it clears.
     */
    private static boolean painting;
    private static Thread gameThread;
    /**
     * Stays true until destroy. The while loop in run ends when it turns false.
     */
    private static boolean running;
    /**
     * State held before pauseActivity or destroy set state to -1. setActive(false) restores it.
     */
    private static int savedState;
    private static GameImage cardBackImage;
    private static GameImage cursorImage;
    /**
     * Size of one cursor frame, equal to the full cursor image because cursorFrames holds only
     * frame 0.
     */
    private static int cursorWidth;
    private static int cursorHeight;
    /**
     * Dialog texts for the SMS path (adType 0). They are read at start-up and read again when the
     * language changes.
     */
    private static String smsOkText;
    private static String smsErrText;
    private static String smsDialogText;
    /**
     * Dialog texts for the license-check path (adType 1).
     */
    private static String adOkText;
    private static String adErrText;
    private static String adDialogText;
    private static String androidIaMessage;
    /**
     * Counts painted frames and is reset by initTopicList. It drives the side-scrolling of an
     * over-long selected menu item.
     */
    private static int frameCounter;
    private static int scaledWidth;
    /**
     * Operator prefixes separated by '|'. findOperatorIndex matches the device operator against
     * them, and the index it returns picks the matching '|' part of the number, message and cost
     * below.
     */
    private static String smsOperators;
    private static String smsNumber;
    private static String smsMessage;
    private static String smsCost;
    /**
     * Created in initResources and released in destroy. Menu screens switch tracks through it by
     * sound id.
     */
    static SoundManager soundPlayer;
    /**
     * When set, the about dialog offers a second soft key that leads to the support question.
     */
    private static boolean supportEnabled = false;
    private static String trace = "";
    /**
     * Language code captured when the user accepts the support page. destroy puts it into the
     * update URL.
     */
    private static String language_ = null;
    private static String eswTrace = "";
    /**
     * Persisted through saveSettings in its own record store. At start-up adsActive is set to its
     * inverse.
     */
    public static boolean adFree = false;
    /**
     * Selects the help texts with the _HS suffix.
     */
    public static boolean highScoreMode = false;
    public static boolean extraOption = false;
    /**
     * Set from the PATCHES setting. It is combined with requestUrl's result before quitting after
     * opening a link.
     */
    private static boolean patchMoreGames = false;
    /**
     * Set from PATCHES. On resume it makes setActive stop the sound and let the loop count down
     * soundRestartPending instead of resuming directly.
     */
    private static boolean patchSoundRestart = false;
    static boolean patchAltSound = false;
    /**
     * Set from TIMEOUT_S, in seconds, times 1000. When a frame overruns its 60 ms budget by more
     * than this, the loop pauses and resumes the app.
     */
    private static int timeoutMillis = 0;
    private static boolean reservedFlag = false;
    /**
     * Persisted stats record of 28 ints. [0] sets CardSprite.animationEnabled when it equals 1. [1]
     * is the language index, and -1 means no language was ever chosen. [2] is the background,
     * 0..4. [3] is the card back, 0..6. [4..12] hold the Minesweeper stats, [13..14] FreeCell,
     * [15..23] Spider and [24..27] Klondike. Growing this array changes the record size that
     * saveStats writes and that run reads back.
     */
    static int[] saveValues = {1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static String statsStoreName = "stats";
    /**
     * Set by drawBackground. [0] is the left margin (the width of "A"), [1] the top of the content
     * area, [2] the content width, [3] the content height, and [4] the text wrap width, which is
     * [2] minus two side frame tiles.
     */
    public static int[] layoutRect = new int[5];
    /**
     * All entries are 0, so drawCursor keeps showing the first frame while it steps through the
     * eight slots.
     */
    private static int[] cursorFrames = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int cursorFrameIndex = 0;
    /**
     * True once the LANGUAGES entry has been read. Only after that does loadLanguageFile treat
     * keys with a language suffix specially, and only then do the settings menu and language menu
     * offer a language entry.
     */
    private static boolean languageSet = false;
    /**
     * Set on the first run, when no language was stored. Start-up then shows the language menu
     * with only OK, and after the choice the sound question follows instead of the main menu.
     */
    private static boolean isLangMenuFlag = false;
    private static String debugInfo = "";
    /**
     * With patchSoundRestart, resume sets this flag and the loop counts soundRestartDelay down
     * from 10 iterations before clearing it.
     */
    private static boolean soundRestartPending = false;
    private static int soundRestartDelay = 10;
    private static byte[] keyBytes = new byte[]{
        0x43, 0x52, 0x43, 0x33, 0x32, 0x5F, 0x41, 0x49, 0x5F, 0x42, 0x4F, 0x4C, 0x49, 0x54
    };
    /**
     * Link targets for the social entries in the settings menu. Each is filled only when the
     * matching flag character of SN.LIST is '1'.
     */
    private static String vkontakteId = null;
    private static String facebookId = null;
    private static String twitterId = null;
    /**
     * Key/value strings loaded from res.dat. getText falls back to the key and getSetting to a
     * caller default.
     */
    private static Hashtable settings = new Hashtable();
    /**
     * Height of the title bar tile. Wide screens use it to center the title vertically.
     */
    public static int topBarHeight = 0;
    private static int[] counters = new int[6];
    private static byte[] vendorKey;
    private static byte[] jarSizeKey;
    private static byte[] jarUrlKey;
    private static byte[] manifestPath;
    static boolean touchDirty;
    /**
     * Set when the user accepts the support question. destroy then builds and opens the update URL
     * after shutdown.
     */
    private static boolean openUpdatePage;
    /**
     * Filled by the static initializer.
     */
    private static char[] base64Alphabet;
    /**
     * Set when leaving a game for a menu. From then on, every openScreen and showPauseMenu call
     * also calls GameApp.openStore.
     */
    static boolean showStoreOnMenu;
    /**
     * Name of the record store that holds only the ad-free flag.
     */
    private static String iaStoreName;
    /**
     * Serializes saveSettings and loadSettings, which share one record store.
     */
    private static final Object storeLock;
    /**
     * 0 offers the SMS purchase, 1 the license check, and a negative value hides the no-ads entry.
     * It comes from ADV_TOFF_TYPE and is forced to -1 when no operator matches or no number is
     * set.
     */
    private static byte adType;
    /**
     * sendSms clears both flags, then polls smsFinished until markSmsFinished sets it, and returns
     * smsSent.
     */
    static boolean smsSent;
    static boolean smsFinished;
    /**
     * Set to true in run. It enables tap handling, wider soft-key bars and the extra row spacing
     * in fontOffset.
     */
    public boolean touchUi;
    public boolean adsActive;
    /**
     * Images loaded in imageNames order. [0] and [1] are drawn above and below a menu list, [2] is
     * an unselected row, and [3] is the selected row whose height sets itemHeight. [5] is drawn
     * below the list when more rows follow and [6] above it when scrolled, [9] to [12] form the
     * scrollbar, and [13] to [20] are the text frame edges and corners.
     */
    private GameImage[] layoutImages;
    /**
     * openScreen index that stats, help and language menus return to.
     */
    private int topMenu;
    private int popupColor;
    private boolean popupCentered;
    /**
     * State before the orientation wait. setSize restores it.
     */
    private int savedMenuState;
    private long frameDelay;
    /**
     * Title drawn at the top. On the main menu the arrow keys overwrite it with the highlighted
     * game's name.
     */
    private String topic;
    private Vector items;
    /**
     * [0] is the left label and [1] the right label. A null entry hides that bar and disables its
     * key and tap.
     */
    private String[] softKeyLabels;
    /**
     * State that opened the current list: 2 when it came from a running game. Lists opened from
     * another list keep the earlier value, and leaving a game sets it to 3 explicitly.
     */
    private int menuType;
    /**
     * Index of the first visible item. Scroll code clamps it to 0..itemCount-visibleItems.
     */
    private int scrollOffset;
    private int visibleItems;
    private int itemCount;
    private GameImage orientationImage;
    private GameImage downImage;
    private GameImage downTile;
    private GameImage downLeftImage;
    private GameImage downRightImage;
    private int downHalfWidth;
    private int downTileWidth;
    private int bottomBarHeight;
    private int listTop;
    /**
     * True when not all items fit. It enables scrolling and the scrollbar, and it guarantees that
     * the thumb formula divides by a positive itemCount-visibleItems.
     */
    private boolean hasScrollbar;
    private boolean drawFrame;
    private int itemHeight;
    /**
     * Last translated key code. Touch taps on the left soft key also set it to 12, which the
     * main-menu handler reads to open settings instead of a game.
     */
    private int keyAction;
    /**
     * Icon widths, horizontal nudges and half the sheet height for the 2x2 main-menu grid. They
     * are set once with menuImage.
     */
    private int[] menuWidths;
    private int[] menuOffsets;
    private int menuFrameHeight;
    private String[] menuItems;
    private GameImage[] touchButtons = null;
    private String[] imageNames = {"m_top", "m_bot", "m_norm", "m_sel", "m_lock", "ab", "at", "al", "ar", "scr_down",
            "scr_up", "scr_back", "scr_polz", "text_t", "text_b", "text_l", "text_r", "text_rt", "text_lt", "text_rb",
            "text_lb"};
    private boolean layoutPending = false;
    /**
     * Required screen width from the ESW setting, or -1 to disable the check. Whenever the width
     * differs, the loop parks the app in state 4 until setSize reports a portrait size.
     */
    private int eswCode = -1;
    /**
     * Half the font height when touch is on. It is added to menu row spacing for the cursor
     * position.
     */
    private int fontOffset = 0;
    /**
     * Sheet of the four game icons side by side, each in two rows: the top half is normal and the
     * bottom half highlighted. It is loaded lazily by showMainMenu.
     */
    private GameImage menuImage = null;

    static {
        byte[] heapSizeKey = {77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101};
        vendorKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114};
        byte[] meVersionKey = {77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111, 110};
        byte[] meSdkKey = {77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75};
        byte[] platformKey = {109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111, 114,
                109};
        byte[] versionKey = {77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110};
        byte[] cldcKey = {77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67};
        jarSizeKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101};
        jarUrlKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76};
        byte[] midpKey = {77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80};
        manifestPath = new byte[]{47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};
        byte[] fileScheme = {102, 105, 108, 101, 58, 47, 47};
        byte[] httpScheme = {104, 116, 116, 112, 58, 47, 47};
        byte[] httpsScheme = {104, 116, 116, 112, 115, 58, 47, 47};
        touchDirty = false;
        openUpdatePage = false;
        int i = 0;
        int j = 65;
        // Builds the standard Base64 table in order: 26 upper-case letters, 26 lower-case letters,
        // 10 digits, then '+' and '/'. The shared index i ends at 64.
        base64Alphabet = new char[64];
        for (i = 0; j <= 90; base64Alphabet[i++] = (char) j++) {
        }
        for (j = 'a'; j <= 'z'; base64Alphabet[i++] = (char) j++) {
        }
        for (j = '0'; j <= '9'; base64Alphabet[i++] = (char) j++) {
        }
        base64Alphabet[i++] = '+';
        base64Alphabet[i++] = '/';
        showStoreOnMenu = false;
        iaStoreName = "IA";
        storeLock = new Object();
        adType = 0;
        smsSent = false;
        smsFinished = false;
    }

    /**
     * Registers the canvas as CardSprite.engine and as the static instance. This must happen
     * before setActive(true), which starts the thread on instance.
     */
    public MainCanvas() {
        CardSprite.engine = this;
        instance = this;
    }

    /**
     * Returns defaultValue when the key is missing or its value is not an integer.
     */
    public static final int getIntSetting(String key, int defaultValue) {
        int value = defaultValue;
        if (settings.get(key) != null) {
            try {
                value = Integer.parseInt((String) settings.get(key));
            } catch (Exception exception) {
            }
        }
        return value;
    }

    /**
     * Unlike getText, a missing key yields the caller's default, which may be null.
     */
    private static String getSetting(String key, String defaultValue) {
        String value = (String) settings.get(key);
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Replaces only the first occurrence of token. Example: text "Send to %x%" with replacement
     * "1234" finds index 8, and since 8+3 is not less than 11 it adds no tail, giving "Send to
     * 1234". Text without the token is returned unchanged.
     */
    private static String replaceToken(String text, String token, String replacement) {
        int index = text.indexOf(token);
        if (index >= 0) {
            return new StringBuilder().append(text.substring(0, index)).append(replacement).append(token.length() + index < text.length() ? text.substring(index + token.length(), text.length()) : "").toString();
        } else {
            return text;
        }
    }

    /**
     * Turns the canvas into a list screen: it stores the items and labels, sizes the visible
     * window, centers the rows in layoutRect and switches to state 3 so the loop polls input. It
     * needs initResources and drawBackground to have run first, because row heights come from
     * layoutImages[3] and the area comes from layoutRect.
     */
    private void initTopicList(int type, int id, String title, Vector itemVector, String itemArray[], String keyLabels[], boolean framed) {
        topic = null;
        if (items != null) {
            items.removeAllElements();
        }
        items = null;
        softKeyLabels = null;
        // The previous list was just released, so collecting here frees its strings before the new
        // list is built.
        System.gc();
        drawFrame = framed;
        listType = type;
        menuId = id;
        topic = title;
        if (itemArray != null) {
            items = new Vector();
            for (int i = 0; i < itemArray.length; i++) {
                items.addElement(itemArray[i]);
            }

        } else {
            items = itemVector;
        }
        // touch lists select by tapping, so they drop the left soft key
        boolean showLeft = !(touchUi && listType == 0 && menuId != 1);
        softKeyLabels = new String[2];
        if (keyLabels != null) {
            if (showLeft) {
                softKeyLabels[0] = keyLabels[0];
            }
            if (keyLabels.length > 1) {
                softKeyLabels[1] = keyLabels[1];
            }
        }
        // Keeps the state the list came from, so that a list opened from another list still knows
        // whether a game was running.
        if (state != 3) {
            menuType = state;
        }
        scrollOffset = 0;
        itemCount = items.size();
        if (listType == 0) {
            itemHeight = layoutImages[3].getHeight();
            int j1 = layoutImages[0] != null ? layoutImages[0].getHeight() : 0;
            // Space between the top and bottom caps. Example: content height 200 with a cap of 10
            // and rows of 30 leaves 180, which fits 6 rows; with only 4 items listTop becomes 10 +
            // top + (180-120)/2 = top+40.
            int k = (layoutRect[3] - j1) - j1;
            visibleItems = k / itemHeight;
            // all items are visible
            if (itemCount < visibleItems) {
                visibleItems = itemCount;
            }
            listTop = j1 + layoutRect[1] + ((k - (visibleItems * itemHeight)) / 2);
        } else {
            // Text rows are one font height, with one row kept free above and below. Example: font
            // 12 and height 200 give 176 and 14 visible lines, starting one line below the top; 5
            // lines fit with listTop moved to top+(176-60)/2 = top+58.
            int k1 = font.getHeight();
            int l1 = (layoutRect[3] - k1) - k1;
            visibleItems = l1 / k1;
            listTop = layoutRect[1] + k1;
            // all items are visible
            if (itemCount < visibleItems) {
                visibleItems = itemCount;
                listTop = layoutRect[1] + ((l1 - (k1 * visibleItems)) / 2);
            }
        }
        // enable scroll
        hasScrollbar = itemCount > visibleItems;
        state = 3;
        needsRepaint = true;
        selectedIndex = 0;
        // Puts the cursor on the first row at mid-screen.
        setCursor(screenWidth >> 1, listTop + (font.getHeight() >> 1));
        frameCounter = 0;
    }

    private void initMenuTopic(int id, String title, String itemArray[], String keyLabels[]) {
        initTopicList(0, id, title, null, itemArray, keyLabels, true);
    }

    private void initStringTopic(int id, String title, Vector lines, String keyLabels[], boolean unused) {
        initTopicList(1, id, title, lines, null, keyLabels, false);
    }

    /**
     * Interruptions are ignored, so a sleep may end early.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interruptedexception) {
        }
    }

    /**
     * Blocks the calling thread: it switches to state 1, paints synchronously, waits delay ms,
     * then drops the image. If the image is missing there is no wait, but the state stays 1 until
     * the caller changes it.
     */
    private void showPopup(String name, int delay, int color, boolean centered) {
        state = 1;
        popupImage = loadImage(name);
        if (popupImage != null) {
            popupColor = color;
            popupCentered = centered;
            repaintNow();
            sleep(delay);
            popupImage = null;
            System.gc();
        }
    }

    /**
     * true starts the game thread in state 0. false is the resume path: it restores the state that
     * pauseActivity saved, reapplies the size when the orientation wait was active, and then
     * either opens the pause menu of a running game or resumes the menu music according to the
     * SoundManager flags.
     */
    public static void setActive(boolean start) {
        painting = false;
        if (start) {
            state = 0;
            running = true;
            gameThread = new Thread(instance);
            gameThread.start();
        } else {
            if (state == -1) {
                state = savedState;
                // Redoes setSize so that a device already turned back to portrait ends the
                // orientation wait.
                if (state == 4) {
                    instance.setSize(instance.getWidth(), instance.getHeight());
                }
            }
            SoundManager.lastName += "S";
            if (state == 2) {
                SoundManager.paused = false;
                if (instance.screen != null) {
                    // The screen may have changed size while suspended, so the game recomputes its
                    // layout before the pause menu covers it.
                    instance.screen.resetLayout();
                    instance.screen.keyDown = false;
                }
                SoundManager.lastName += "L";
                // bring up the pause menu when coming back into a game
                instance.onKey(KEY_LEFT_SOFT);
            } else if (soundPlayer != null && SoundManager.paused) {
                SoundManager.paused = false;
                // With the pause menu open, returns before any music is resumed.
                if (instance.menuId == 7) {
                    return;
                }
                SoundManager.lastName += "+";
                // Stops the track and hands the restart to the run loop's countdown instead of
                // resuming here.
                if (patchSoundRestart) {
                    soundPlayer.stopCurrent();
                    soundRestartPending = true;
                    SoundManager.paused = false;
                    return;
                }
                // With no load delay configured, resumes unless stopRequested is set. Otherwise it
                // resumes only when the busy flag is set.
                if (SoundManager.loadCount <= 0) {
                    if (!SoundManager.stopRequested) {
                        soundPlayer.resume();
                    }
                } else if (SoundManager.busy) {
                    soundPlayer.resume();
                }
            }
            SoundManager.paused = false;
            System.gc();
        }
    }

    /**
     * Standard Base64 with '=' padding. data_len is the number of significant output characters,
     * ceil(len*4/3). Example: 4 bytes give data_len 6 and an 8-character buffer; the second group
     * writes two characters, then positions 6 and 7 are not below 6 and become '='. len 0 gives an
     * empty array.
     */
    private static char[] encodeBase64(byte bytes[], int len) {
        int data_len = ((len * 4) + 2) / 3;
        char[] buf = new char[4 * ((len + 2) / 3)];
        int ptr = 0;
        int i = 0;
        while (i < len) {
            // Missing trailing bytes count as 0. Only data_len decides which positions become '='
            // padding.
            int byte0 = bytes[i++] & 0xff;
            int byte1;
            if (i < len) {
                byte1 = bytes[i++] & 0xff;
            } else {
                byte1 = 0;
            }
            int byte2;
            if (i < len) {
                byte2 = bytes[i++] & 0xff;
            } else {
                byte2 = 0;
            }
            int out0 = byte0 >>> 2;
            int out1 = (byte0 & 0x3) << 4 | byte1 >>> 4;
            int out2 = (byte1 & 0xf) << 2 | byte2 >>> 6;
            int out3 = byte2 & 0x3f;
            buf[ptr++] = base64Alphabet[out0];
            buf[ptr++] = base64Alphabet[out1];
            buf[ptr] = ptr < data_len ? base64Alphabet[out2] : '=';
            ptr++;
            buf[ptr] = ptr < data_len ? base64Alphabet[out3] : '=';
            ptr++;
        }
        return buf;
    }

    /**
     * Splits on ',' by peeling parts off the end with lastIndexOf, and keeps empty fields.
     * Example: "en,ru,de" gives {"en","ru","de"}, "a,,b" gives {"a","","b"}, and unlike
     * splitByChar a trailing comma gives a final "".
     */
    private static String[] splitCommas(String text, char separator) {
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ',') {
                count++;
            }
        }

        String parts[] = new String[count];
        String rest;
        for (rest = text; --count > 0;) {
            parts[count] = rest.substring(rest.lastIndexOf(',') + 1);
            rest = rest.substring(0, rest.lastIndexOf(','));
        }

        parts[0] = rest;
        return parts;
    }

    /**
     * Blocks the calling thread, which is the game loop, so nothing steps or repaints until
     * LoadThread or the 30-second CancelTimerTask leads to markSmsFinished. It polls every 200 ms
     * and returns smsSent, clearing it for the next attempt.
     */
    private static boolean sendSms(String number, String text) {
        smsSent = false;
        smsFinished = false;
        Timer timer = new Timer();
        Thread thread = new LoadThread(number, text, timer);
        timer.schedule(new CancelTimerTask(timer), 30000L);
        thread.start();
        while (!smsFinished) {
            try {
                Thread.sleep(200L);
            } catch (Exception exception) {
            }
        }
        boolean result = smsSent;
        if (smsSent) {
            smsSent = false;
        }
        return result;
    }

    /**
     * Splits on every separator. A null input gives null, and "" gives {""}. Example: "a|b"
     * gives {"a","b"}. A trailing separator ends the scan early and leaves the last slot null, so
     * "a|" gives {"a", null}.
     */
    private static String[] splitByChar(String text, char separator) {
        if (text != null) {
            int count = 0;
            int length = text.length();
            for (int i = 0; i < length; i++) {
                if (text.charAt(i) == separator) {
                    count++;
                }
            }

            String[] ret = new String[count + 1];
            int length1 = text.length();
            int start = 0;
            int pos = 0;
            while (true) {
                int index = text.indexOf(separator, start);
                if (index < 0) {
                    index = length1;
                }
                ret[pos++] = text.substring(start, index);
                start = index + 1;
                if (start >= length1) {
                    return ret;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Resolves name to "/name.png" at the resource root. Any load failure yields null instead of
     * an exception.
     */
    public static GameImage loadImage(String name) {
        GameImage image = null;
        try {
            image = GameImage.createImage("/" + name + ".png");
        } catch (Exception exception) {
        }
        return image;
    }

    /**
     * Releases the wait loop in sendSms.
     */
    static void markSmsFinished(boolean flag) {
        smsFinished = true;
    }

    /**
     * A missing key returns the key itself. moreGames and the IAContentName check detect missing
     * entries by comparing against the key.
     */
    public static final String getText(String key) {
        String text = (String) settings.get(key);
        if (text == null) {
            text = key;
        }
        return text;
    }

    /**
     * Bumps one counter in the saveValues layout and writes the whole record at once.
     */
    public static void incrementSaveValue(int index) {
        saveValues[index]++;
        saveStats();
    }

    static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * Reads res.dat as readUTF records of the form KEY:?value; the value starts two characters
     * after the colon. Keys before the first LANGUAGES record are stored whole. After it, a key
     * whose last two characters occur in the language list is a per-language key: LNG_ labels are
     * kept for every language, and any other such key is kept only for the current language with
     * its last three characters removed, so ABOUT_de becomes ABOUT when de is chosen. Reading
     * stops when readUTF throws at the end of the stream. Calling it again overwrites existing
     * entries.
     */
    private static void loadLanguageFile(String file) {
        InputStream inputstream;
        DataInputStream datainputstream;

        try {
            String langList = null;
            inputstream = GameApp.openAsset(file);
            datainputstream = new DataInputStream(inputstream);
            String lang = null;
            try {
                while (true) {
                    String str = datainputstream.readUTF();
                    if (str == null) {
                        break;
                    }
                    int i = str.indexOf(':');
                    int len = str.length();
                    if (i >= 0) {
                        String lower = str.substring(0, i);
                        if (!languageSet && "LANGUAGES".equals(lower)) {
                            splitByChar(getText("LANGUAGES"), ',');
                            languageSet = true;
                            langList = str.substring(1 + (i + 1), len);
                            languages = splitCommas(langList, ',');
                            // On the first run no language is stored: index 0 is used and the
                            // language menu is scheduled for start-up.
                            if (saveValues[1] == -1) {
                                isLangMenuFlag = true;
                                saveValues[1] = 0;
                            }
                            lang = languages[saveValues[1]];
                        } else if (languageSet) {
                            int langLen = lower.length();
                            String key = lower.substring(langLen - 2);
                            // A substring test on the raw list text, so any two-character key
                            // ending that occurs anywhere in it counts as a language suffix.
                            if (langList.indexOf(key) >= 0) {
                                if (lower.indexOf("LNG_N_") >= 0 || lower.indexOf("LNG_") >= 0) {
                                    settings.put(lower, str.substring(1 + (i + 1), len));
                                } else if (key.equals(lang)) {
                                    settings.put(lower.substring(0, lower.length() - 3), str.substring(1 + (i + 1), len));
                                }
                            } else {
                                settings.put(lower, str.substring(1 + (i + 1), len));
                            }
                        } else {
                            settings.put(lower, str.substring(1 + (i + 1), len));
                        }
                    }
                }
            } catch (Exception exception) {
            }
            try {
                datainputstream.close();
            } catch (IOException ioexception) {
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * field picks the field: 0 is the message, 1 the number, 2 the cost. An operator index of zero
     * or more selects that '|'-separated part, and an index past the last part throws. A negative
     * operator, as returned by findOperatorIndex when nothing matched, uses the whole field. A null
     * field gives "".
     */
    private static String getSplitField(int operator, int field) {

        String value = null;
        switch (field) {
            case 0:
                value = smsMessage;
                break;

            case 1:
                value = smsNumber;
                break;

            case 2:
                value = smsCost;
                break;
        }


        if (value != null) {
            if (operator >= 0) {
                value = splitByChar(value, '|')[operator];
            }
        } else {
            value = "";
        }
        return value;
    }

    /**
     * The cursor image is a horizontal strip of frames. The clip shows one frame-sized window, and
     * the draw shifts the strip left by frame index times cursorWidth. The frame index wraps after
     * eight calls.
     */
    static void drawCursor(Graphics g) {
        g.setClip(cursorX, cursorY, cursorWidth, cursorHeight);
        g.drawImage(cursorImage, cursorX - (cursorWidth * cursorFrames[cursorFrameIndex]), cursorY, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        cursorFrameIndex++;
        if (cursorFrameIndex == cursorFrames.length) {
            cursorFrameIndex = 0;
        }
    }

    /**
     * Runs once per loop iteration in state 3. keyCode is -1 for select or left soft key, -2 for
     * back or right soft key, and -3 for no action, which returns at once. Each case belongs to
     * one list id opened through initTopicList or openVectorMenu.
     */
    private void handleSoftKey(int keyCode) {
        if (keyCode == -3) {
            return;
        }
        switch (menuId) {
            // Stats screen: OK returns to the game menu recorded in topMenu.
            case 10: // '\n'
                if (keyCode == -1) {
                    openScreen(topMenu);
                }
                break;

            case 11: // '\013'
                if (keyCode == -1) {
                    // Help opened from a running game resumes that game; otherwise it returns to
                    // the menu in topMenu.
                    if (menuType == 2) {
                        state = 2;
                        screen.resume();
                    } else {
                        openScreen(topMenu);
                    }
                }
                break;

            case 18: // '\022'
                if (keyCode == -1) {
                    // Sends the message part of the matched operator to the number part. On
                    // success the ad-free flag is persisted and the ads stop; either way a result
                    // dialog (id 17) follows.
                    int operator = findOperatorIndex();
                    if (sendSms(getSplitField(operator, 1), getSplitField(operator, 0))) {
                        adFree = true;
                        adsActive = !adFree;
                        saveSettings();
                        openVectorMenu(17, getText("NO_ADV"), font.wrap(smsOkText, layoutRect[4]), new String[]{
                                    getText("OK")
                                });
                    } else {
                        openVectorMenu(17, getText("NO_ADV"), font.wrap(smsErrText, layoutRect[4]), new String[]{
                                    null, getText("BACK")
                                });
                    }
                } else if (keyCode == -2) {
                    openScreen(4);
                }
                break;

            case 20: // '\024'
                if (keyCode == -1) {
                    // 0 shows the error text and 1 the success text. Any other result leaves the
                    // dialog open.
                    byte license = GameApp.checkLicense("wg_ads");
                    if (license == 0) {
                        openVectorMenu(17, getText("NO_ADV"), font.wrap(adErrText, layoutRect[4]), new String[]{
                                    getText("BACK")
                                });
                    } else if (license == 1) {
                        openVectorMenu(17, getText("NO_ADV"), font.wrap(adOkText, layoutRect[4]), new String[]{
                                    getText("OK")
                                });
                    }
                } else if (keyCode == -2) {
                    openScreen(4);
                }
                break;

            case 14: // '\016'
                if (keyCode == -1) {
                    // Cycles the background through 0..4 and redraws backBuffer at once so the
                    // preview updates. The choice is saved only when leaving.
                    saveValues[2]++;
                    if (saveValues[2] >= 5) {
                        saveValues[2] = 0;
                    }

                    drawBackground();
                } else if (keyCode == -2) {
                    saveStats();
                    openScreen(4);
                }
                break;

            case 16: // '\020'
                if (keyCode == -1) {
                    // Cycles the card back through 0..6 and rebuilds the preview image.
                    saveValues[3]++;
                    if (saveValues[3] >= 7) {
                        saveValues[3] = 0;
                    }
                    showCardBack();
                } else if (keyCode == -2) {
                    saveStats();
                    openScreen(4);
                }
                break;

            case 21: // '\025'
                if (keyCode == -1) {
                    // Start-up notice: OK leads to the first-run language menu or the sound
                    // question, and QUIT exits.
                    if (languageSet && isLangMenuFlag) {
                        showLanguageMenu();
                    } else {
                        openVectorMenu(0, getText("SND"), font.wrap(getText("SNDQ"), layoutRect[4]), new String[]{
                                    getText("YES"), getText("NO")
                                });
                    }
                } else if (keyCode == -2) {
                    gameApp.exit();
                }
                break;

            case 0: // '\0'
                // The answer to the sound question: YES enables sound.
                SoundManager.enabled = keyCode == -1;
                showMainMenu();
                GameApp.soundChosen = true;
                break;

            case 1: // '\001'
                if (keyCode == -1) {
                    // keyAction 12 means the left soft key, labelled MENU, which opens settings.
                    // Otherwise selectedIndex 0..3 is the game whose menu openScreen builds.
                    if (keyAction == 12) {
                        openScreen(4);
                        break;
                    }
                    openScreen(selectedIndex);
                } else if (keyCode == -2) {
                    openVectorMenu(2, null, font.wrap(getText("ENDQ"), layoutRect[4]), new String[]{
                                getText("YES"), getText("NO")
                            });
                }
                break;

            case 3: // '\003'
                if (keyCode == -1) {
                    // map the visible position to the full list of entries
                    int index = selectedIndex;
                    if (!moreGames || isBlank(getText("WAP_URL"))) {
                        index++;
                    }
                    if (index > 0 && (isBlank(vkontakteId) || !moreGames)) {
                        index++;
                    }
                    if (index > 1 && (isBlank(facebookId) || !moreGames)) {
                        index++;
                    }
                    if (index > 2 && (isBlank(twitterId) || !moreGames)) {
                        index++;
                    }
                    if (index > 3 && (adFree || adType < 0)) {
                        index++;
                    }
                    if (index > 8 && (isBlank(getText("DISCUSS")) || !moreGames)) {
                        index++;
                    }
                    // The value -100 selects case 100/10-2 = 8, the about dialog.
                    switch (selectedIndex == -100 ? -selectedIndex / 10 - 2 : index) {
                        case 0: {
                            String url = getText("WAP_URL");
                            if (requestUrl(url != null && !url.startsWith("http://") ? gameApp.getAppProperty(url) : url) && patchMoreGames) {
                                gameApp.exit();
                            }
                            break;
                        }
                        case 1:
                            if (!isBlank(vkontakteId) && requestUrl(vkontakteId) && patchMoreGames) {
                                gameApp.exit();
                            }
                            break;
                        case 2:
                            if (!isBlank(facebookId) && requestUrl(facebookId) && patchMoreGames) {
                                gameApp.exit();
                            }
                            break;
                        case 3:
                            if (!isBlank(twitterId) && requestUrl(twitterId) && patchMoreGames) {
                                gameApp.exit();
                            }
                            break;
                        case 4:
                            if (adType == 1) {
                                openVectorMenu(20, getText("NO_ADV"), font.wrap(adDialogText, layoutRect[4]), new String[]{
                                            getText("YES"), getText("NO")
                                        });
                            } else if (adType == 0) {
                                openVectorMenu(18, getText("NO_ADV"), font.wrap(smsDialogText, layoutRect[4]), new String[]{
                                            getText("YES"), getText("NO")
                                        });
                            }
                            break;
                        case 5:
                            toggleSound(3);
                            break;
                        case 6:
                            showCardBack();
                            initStringTopic(16, getText("SYS_CARD_BACK"), font.wrap(getText("CHOOSE_CARD_BACK"), layoutRect[4]), new String[]{
                                        getText("MORE"), getText("BACK")
                                    }, false);
                            break;
                        case 7:
                            initStringTopic(14, getText("SYS_GAME_BACK"), font.wrap(getText("CHOOSE_BACK"), layoutRect[4]), new String[]{
                                        getText("MORE"), getText("BACK")
                                    }, false);
                            break;
                        case 8: {
                            if (screen != null) {
                                menuItems = null;
                                supportEnabled = false;
                            }
                            String provider = getText("PROVID");
                            String providerInfo = new StringBuilder().append(GameApp.appInfo).append(provider != null ? " (" + provider + ")" : "").toString();
                            String aboutMsg = BitmapFont.format(getText("ABOUT"), new Object[]{providerInfo + "."});
                            // On 320-wide screens, inserts a '$' right after the 8-character
                            // support@ match, in either case, before the text is wrapped.
                            if (instance.getWidth() == 320) {
                                int at = aboutMsg.indexOf("SUPPORT@");
                                if (at == -1) {
                                    at = aboutMsg.indexOf("support@");
                                }
                                if (at >= 0) {
                                    aboutMsg = aboutMsg.substring(0, at + 8) + "$" + aboutMsg.substring(at + 8);
                                }
                            }
                            openVectorMenu(9, getText("MENU_ABOUT"), font.wrap(aboutMsg, layoutRect[4]), supportEnabled ? new String[]{
                                        getText("OK"), getText("SYS_SUPPORT")
                                    } : new String[]{
                                        getText("OK")
                                    });
                            break;
                        }
                        case 9:
                            openVectorMenu(19, getText("SYS_DISCUSS"), font.wrap(getText("DISCUSSQ"), layoutRect[4]), new String[]{
                                        getText("YES"), getText("NO")
                                    });
                            break;
                        case 10:
                            showLanguageMenu();
                            break;
                        default:
                            break;
                    }
                } else
                if (keyCode == -2) {
                    showMainMenu();
                }
                break;

            case 13: // '\r'
                if (keyCode == -1) {
                    // Without a saved Klondike game the list has no continue row, so the index
                    // moves up one. Example: tapping the first row gives 1, and screen.start
                    // receives 1.
                    if (savedKlondike == false) {
                        selectedIndex++;
                    }
                    switch (selectedIndex) {
                        case 0: // '\0'
                        case 1: // '\001'
                        case 2: // '\002'
                            screen = new SolitaireScreen(this, topic);
                            screen.start(selectedIndex);
                            state = 2;
                            break;

                        case 3: // '\003'
                            showStatsScreen(3);
                            break;

                        case 4: // '\004'
                            toggleSound(13);
                            break;

                        case 5: // '\005'
                            showGameHelp(3);
                            break;

                        default:
                            break;
                    }
                } else
                if (keyCode == -2) {
                    showMainMenu();
                }
                break;

            case 15: // '\017'
                if (keyCode == -1) {
                    // Only records the request and exits; destroy opens the update page after
                    // shutdown.
                    openUpdatePage = true;
                    if (languageSet) {
                        language_ = languages[saveValues[1]];
                    }
                    gameApp.exit();
                } else if (keyCode == -2) {
                    openScreen(4);
                }
                break;

            case 12: // '\f'
                if (keyCode == -1) {
                    // On a language change the strings are reloaded with languageSet cleared, so
                    // the LANGUAGES entry is parsed again, and every text built from them at
                    // start-up is rebuilt.
                    if (selectedIndex != saveValues[1]) {
                        saveValues[1] = selectedIndex;
                        languageSet = false;
                        loadLanguageFile("/res.dat");
                        if (adType == 0) {
                            smsOkText = getText("SMS_OK");
                            smsErrText = getText("SMS_ERR");
                            smsDialogText = getText("SMS_DLG");
                            int operator = findOperatorIndex();
                            smsDialogText = replaceToken(smsDialogText, "%x%", getSplitField(operator, 1));
                            smsDialogText = replaceToken(smsDialogText, "%y%", getSplitField(operator, 2));
                        } else
                        if (adType == 1) {
                            adOkText = getText("AM_OK");
                            adErrText = getText("AM_ERR");
                            adDialogText = getText("AM_DLG");
                        }

                        androidIaMessage = getText("ANDR_IA_MSG");
                        gameApp.setLanguage(languages[saveValues[1]]);
                    }
                    saveStats();
                    // First-run path: the language choice is followed by the sound question.
                    if (isLangMenuFlag) {
                        isLangMenuFlag = false;
                        openVectorMenu(0, getText("SND"), font.wrap(getText("SNDQ"), layoutRect[4]), new String[]{
                                    getText("YES"), getText("NO")
                                });
                    } else {
                        showMainMenu();
                    }
                } else {
                    if (keyCode == -2) {
                        openScreen(topMenu);
                    }
                }
                break;

            case 4: // '\004'
                if (keyCode == -1) {
                    // Same shift as the Klondike menu: rows 0..4 start a Minesweeper game with
                    // that start argument, and the last three rows are stats, sound and help.
                    if (savedMineSweeper == false) {
                        selectedIndex++;
                    }
                    switch (selectedIndex) {
                        case 0: // '\0'
                        case 1: // '\001'
                        case 2: // '\002'
                        case 3: // '\003'
                        case 4: // '\004'
                            screen = new MineSweeperScreen(this, topic);
                            screen.start(selectedIndex);
                            state = 2;
                            break;

                        case 5: // '\005'
                            showStatsScreen(0);
                            break;

                        case 6: // '\006'
                            toggleSound(4);
                            break;

                        case 7: // '\007'
                            showGameHelp(0);
                            break;

                        default:
                            break;
                    }
                } else
                if (keyCode == -2) {
                    showMainMenu();
                }
                break;

            case 5: // '\005'
                if (keyCode == -1) {
                    if (savedFreeCell == false) {
                        selectedIndex++;
                    }
                    switch (selectedIndex) {
                        case 0: // '\0'
                        case 1: // '\001'
                            screen = new FreeCellGame(this, topic);
                            screen.start(selectedIndex);
                            state = 2;
                            break;

                        case 2: // '\002'
                            showStatsScreen(1);
                            break;

                        case 3: // '\003'
                            toggleSound(5);
                            break;

                        case 4: // '\004'
                            showGameHelp(1);
                            break;

                        default:
                            break;
                    }
                } else
                if (keyCode == -2) {
                    showMainMenu();
                }
                break;

            case 6: // '\006'
                if (keyCode == -1) {
                    if (savedSpider == false) {
                        selectedIndex++;
                    }
                    switch (selectedIndex) {
                        case 0: // '\0'
                        case 1: // '\001'
                        case 2: // '\002'
                        case 3: // '\003'
                            screen = new SpiderSolitaire(this, topic);
                            screen.start(selectedIndex);
                            state = 2;
                            break;

                        case 4: // '\004'
                            showStatsScreen(2);
                            break;

                        case 5: // '\005'
                            toggleSound(6);
                            break;

                        case 6: // '\006'
                            showGameHelp(2);
                            break;

                        default:
                            break;
                    }
                } else
                if (keyCode == -2) {
                    showMainMenu();
                }
                break;

            case 7: // '\007'
                if (keyCode != -2) {
                    // Pause menu rows, in the order showPauseMenu builds them.
                    switch (selectedIndex) {
                        case 0: // '\0'
                            screen.resume();
                            state = 2;
                            break;

                        case 1: // '\001'
                            // Minesweeper level 4 starts a fresh game instead of using restart.
                            if (screen.gameIndex == 0 && ((MineSweeperScreen) screen).getLevel() == 4) {
                                screen.start(4);
                            } else {
                                screen.restart(0);
                            }
                            state = 2;
                            break;

                        case 2: // '\002'
                            screen.restart(1);
                            state = 2;
                            break;

                        case 3: // '\003
                            toggleSound(7);
                            break;

                        case 4: // '\004'
                            showGameHelp(screen.gameIndex);
                            break;

                        case 5: // '\005'
                            // Saves the game and marks it resumable so its menu gains a continue
                            // row. A finished Minesweeper game is saved but not offered as
                            // resumable.
                            menuType = 3;
                            screen.save();
                            if (screen.gameIndex == 1) {
                                savedFreeCell = true;
                            } else if (screen.gameIndex == 2) {
                                savedSpider = true;
                            } else if (screen.gameIndex == 3) {
                                savedKlondike = true;
                            } else if (screen.gameIndex == 0) {
                                if (((MineSweeperScreen) screen).isFinished()) {
                                    savedMineSweeper = false;
                                } else {
                                    savedMineSweeper = true;
                                }
                            }
                            showStoreOnMenu = true;
                            openScreen(screen.gameIndex);
                            screen = null;
                            break;

                        case 6: // '\006'
                            openVectorMenu(2, null, font.wrap(getText("ENDQ"), layoutRect[4]), new String[]{
                                        getText("YES"), getText("NO")
                                    });
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 8: // '\b'
                // Saves and then deletes the save, and clears the continue row of that game's
                // menu.
                if (keyCode == -1) {
                    menuType = 3;
                    screen.save();
                    screen.deleteSave();
                    if (screen.gameIndex == 1) {
                        savedFreeCell = false;
                    } else if (screen.gameIndex == 2) {
                        savedSpider = false;
                    } else if (screen.gameIndex == 3) {
                        savedKlondike = false;
                    } else if (screen.gameIndex == 0) {
                        savedMineSweeper = false;
                    }
                    showStoreOnMenu = true;
                    openScreen(screen.gameIndex);
                    screen = null;
                }
                break;

            case 9: // '\t'
                // The right key opens the support question only when supportEnabled.
                if (keyCode == -2 && supportEnabled) {
                    openVectorMenu(15, getText("SYS_SUPPORT"), font.wrap(getText("SUPPORTQ"), layoutRect[4]), new String[]{
                                getText("OK"), getText("BACK")
                            });
                } else
                if (keyCode == -1 && screen != null) {
                    selectedIndex = 2;
                    selectedIndex++;
                    menuId = selectedIndex;
                    if (languageSet) {
                        selectedIndex++;
                    }
                    String url = getText("DD_WAP_URL");
                    if (!isBlank(url) && requestUrl(url) && patchMoreGames) {
                        gameApp.exit();
                    }
                    menuId = 2;
                    handleSoftKey(keyCode);
                } else
                if (keyCode == -1) {
                    openScreen(topMenu);
                }
                break;

            case 2: // '\002'
                // Quit confirmation: YES saves any running game first, and NO returns to the pause
                // menu or the main menu.
                if (keyCode == -1) {
                    if (screen != null) {
                        screen.save();
                        screen = null;
                    }
                    gameApp.exit();
                } else
                if (keyCode == -2) {
                    if (screen != null) {
                        showPauseMenu();
                    } else {
                        showMainMenu();
                    }
                }
                break;

            case 17: // '\021'
                if (keyCode == -1 || keyCode == -2) {
                    openScreen(4);
                }
                break;

            case 19: // '\023'
                if (keyCode == -1) {
                    openScreen(4);
                    if (requestUrl(getText("DISCUSS")) && patchMoreGames) {
                        gameApp.exit();
                    }
                } else
                if (keyCode == -2) {
                    openScreen(4);
                }
                break;
        }
    }

    /**
     * Null and whitespace-only strings both count as blank.
     */
    private static boolean isBlank(String text) {
        return text == null || "".equals(text.trim());
    }

    /**
     * 0..3 build a game's menu and 4 builds settings. topMenu records the index for back
     * navigation.
     */
    private void openScreen(int index) {
        topMenu = index;
        switch (index) {
            case 0: // '\0'
                // Each game menu switches to its own music track only when that track is loaded
                // and not already playing.
                if (soundPlayer.isLoaded(8) && SoundManager.currentSoundId() != 8) {
                    soundPlayer.stopCurrent();
                    soundPlayer.playSound(8, -1);
                }
                if (savedMineSweeper) {
                    initMenuTopic(4, getText("GAME_1"), new String[]{
                        getText("MENU_CONT"), getText("MENU_BEGINER"), getText("MENU_AMATEUR"), getText("MENU_PROFI"), getText("MENU_LUCKY"), getText("MENU_STAT"), getSoundLabel(), getText("MENU_HELP")
                    }, new String[]{
                        getText("OK"), getText("BACK")
                    });
                } else {
                    initMenuTopic(4, getText("GAME_1"), new String[]{
                        getText("MENU_BEGINER"), getText("MENU_AMATEUR"), getText("MENU_PROFI"), getText("MENU_LUCKY"), getText("MENU_STAT"), getSoundLabel(), getText("MENU_HELP")
                    }, new String[]{
                        getText("OK"), getText("BACK")
                    });
                }
                break;
            case 1: {
                String[] menus = savedFreeCell
                        ? new String[]{getText("MENU_CONT"), getText("MENU_NEW"), getText("MENU_STAT"), getSoundLabel(), getText("MENU_HELP")}
                        : new String[]{getText("MENU_NEW"), getText("MENU_STAT"), getSoundLabel(), getText("MENU_HELP")};
                if (soundPlayer.isLoaded(9) && SoundManager.currentSoundId() != 9) {
                    soundPlayer.stopCurrent();
                    soundPlayer.playSound(9, -1);
                }
                initMenuTopic(5, getText("GAME_2"), menus, new String[]{getText("OK"), getText("BACK")});
                break;
            }
            case 2: {
                String[] menus = savedSpider
                        ? new String[]{getText("MENU_CONT"), getText("MENU_1SUIT"), getText("MENU_2SUIT"), getText("MENU_4SUIT"), getText("MENU_STAT"), getSoundLabel(), getText("MENU_HELP")}
                        : new String[]{getText("MENU_1SUIT"), getText("MENU_2SUIT"), getText("MENU_4SUIT"), getText("MENU_STAT"), getSoundLabel(), getText("MENU_HELP")};
                if (soundPlayer.isLoaded(10) && SoundManager.currentSoundId() != 10) {
                    soundPlayer.stopCurrent();
                    soundPlayer.playSound(10, -1);
                }
                initMenuTopic(6, getText("GAME_3"), menus, new String[]{getText("OK"), getText("BACK")});
                break;
            }
            case 3: {
                String[] menus = savedKlondike
                        ? new String[]{getText("MENU_CONT"), getText("MENU_1CARD"), getText("MENU_3CARD"), getText("MENU_STAT"), getSoundLabel(), getText("MENU_HELP")}
                        : new String[]{getText("MENU_1CARD"), getText("MENU_3CARD"), getText("MENU_STAT"), getSoundLabel(), getText("MENU_HELP")};
                if (soundPlayer.isLoaded(14) && SoundManager.currentSoundId() != 14) {
                    soundPlayer.stopCurrent();
                    soundPlayer.playSound(14, -1);
                }
                initMenuTopic(13, getText("GAME_4"), menus, new String[]{getText("OK"), getText("BACK")});
                break;
            }
            case 4: {
                // Four entries are always present (sound, card back, background, about). The
                // optional entries are counted first, then filled in the same order that the
                // settings handler's index mapping assumes.
                int count = 4;
                if (languageSet) { // show menu only if languages were found
                    count++;
                }
                if (moreGames && !isBlank(getText("DISCUSS"))) {
                    count++;
                }
                if (moreGames && !isBlank(getText("WAP_URL"))) {
                    count++;
                }
                if (!adFree && adType >= 0) {
                    count++;
                }
                if (moreGames && !isBlank(vkontakteId)) {
                    count++;
                }
                if (moreGames && !isBlank(facebookId)) {
                    count++;
                }
                if (moreGames && !isBlank(twitterId)) {
                    count++;
                }

                String mainMenuItems[] = new String[count];

                int pos = 0;
                if (moreGames && !isBlank(getText("WAP_URL"))) {
                    mainMenuItems[pos++] = getText("MENU_MOREGAMES");
                }
                if (moreGames && !isBlank(vkontakteId)) {
                    mainMenuItems[pos++] = "VKONTAKTE";
                }
                if (moreGames && !isBlank(facebookId)) {
                    mainMenuItems[pos++] = "FACEBOOK";
                }
                if (moreGames && !isBlank(twitterId)) {
                    mainMenuItems[pos++] = "TWITTER";
                }
                if (!adFree && adType >= 0) {
                    mainMenuItems[pos++] = getText("NO_ADV");
                }
                mainMenuItems[pos++] = getSoundLabel();
                mainMenuItems[pos++] = getText("SYS_CARD_BACK");
                mainMenuItems[pos++] = getText("SYS_GAME_BACK");
                mainMenuItems[pos++] = getText("MENU_ABOUT");
                if (moreGames && !isBlank(getText("DISCUSS"))) {
                    mainMenuItems[pos++] = getText("SYS_DISCUSS");
                }
                if (languageSet) { // show menu only if languages were found
                    mainMenuItems[pos++] = getText("LNG_" + languages[saveValues[1]]);
                }
                initMenuTopic(3, getText("SYS_MENU"), mainMenuItems, new String[]{getText("OK"), getText("BACK")});
                break;
            }
        }
        if (showStoreOnMenu) {
            GameApp.openStore();
        }
    }

    private void showStatsScreen(int index) {
        // Each game's text has format slots for its own counters from saveValues.
        String title = getText("GAME_STAT_" + (index + 1));
        Object[] args = null;
        switch (index) {
            case 0:
                // The nine Minesweeper values are passed in the order 4, 7, 10, 5, 8, 11, 6, 9,
                // 12, which reads a 3x3 block column by column. Spider does the same with 15 to
                // 23.
                args = new Object[]{new Integer(saveValues[4]), new Integer(saveValues[7]),
                    new Integer(saveValues[10]), new Integer(saveValues[5]), new Integer(saveValues[8]),
                    new Integer(saveValues[11]), new Integer(saveValues[6]), new Integer(saveValues[9]),
                    new Integer(saveValues[12])};
                break;

            case 1:
                args = new Object[]{new Integer(saveValues[13]), new Integer(saveValues[14])};
                break;

            case 2:
                args = new Object[]{new Integer(saveValues[15]), new Integer(saveValues[18]),
                    new Integer(saveValues[21]), new Integer(saveValues[16]), new Integer(saveValues[19]),
                    new Integer(saveValues[22]), new Integer(saveValues[17]), new Integer(saveValues[20]),
                    new Integer(saveValues[23])};
                break;

            case 3:
                args = new Object[]{new Integer(saveValues[24]), new Integer(saveValues[25]),
                    new Integer(saveValues[26]), new Integer(saveValues[27])};
                break;

            default:
                break;
        }
        // Stats wrap at the full content width, layoutRect[2], while other dialogs use the
        // narrower layoutRect[4].
        openVectorMenu(10, getText("GAME_" + (index + 1)), font.wrap(BitmapFont.format(title, args), layoutRect[2]), new String[]{
                    getText("OK")
                });
    }

    /**
     * Flips sound, rebuilds the current menu so its sound label updates, then restores the scroll
     * position and highlight. The menu handlers had already added scrollOffset and the
     * continue-row shift to selectedIndex, and this method undoes both. Example: Spider without a
     * save, scrolled by 2, on visible row 2: the handler sees 5; here 5 becomes 4, and 4-2 gives
     * row 2 again.
     */
    private void toggleSound(int menuId) {
        if (SoundManager.enabled) {
            soundPlayer.stopCurrent();
        }
        SoundManager.enabled = !SoundManager.enabled;

        int index = selectedIndex;
        int offset = scrollOffset;
        switch (menuId) {

            case 4: // '\004'
                if (savedMineSweeper == false) {
                    index--;
                }
                openScreen(0);
                break;

            case 5: // '\005'
                if (savedFreeCell == false) {
                    index--;
                }
                openScreen(1);
                break;

            case 6: // '\006'
                if (savedSpider == false) {
                    index--;
                }
                openScreen(2);
                break;

            case 13: // '\r'
                if (savedKlondike == false) {
                    index--;
                }
                openScreen(3);
                break;

            case 7: // '\007'
                showPauseMenu();
                break;

            case 3: // '\003'
                // Turning sound on from settings starts the menu track if nothing is playing.
                if (SoundManager.enabled && !soundPlayer.isPlaying()) {
                    soundPlayer.playSound(12, -1);
                }
                openScreen(4);
                break;
        }
        scrollOffset = offset;
        selectedIndex = index - scrollOffset;

        // Places the cursor with the menu row spacing of font height plus fontOffset.
        int rowHeight = font.getHeight() + fontOffset;
        setCursor(screenWidth >> 1, (rowHeight >> 1) + (listTop + selectedIndex * rowHeight));

    }

    /**
     * Leaves an existing -1 alone, so a second call cannot overwrite savedState with -1. Setting
     * -1 makes both the loop step and the paint skip their work.
     */
    static void pauseActivity() {
        if (state != -1) {
            savedState = state;
            state = -1;
            painting = false;
            if (soundPlayer != null && !SoundManager.paused) {
                SoundManager.paused = true;
                SoundManager.lastName += "P";
                if (patchSoundRestart) {
                    soundPlayer.stopCurrent();
                } else if (SoundManager.loadCount <= 0 || SoundManager.ready || SoundManager.busy) {
                    soundPlayer.stopCurrent();
                }
            }
        }
    }

    /**
     * Writes the saveValues array as 28 big-endian ints (112 bytes) to record 1 of the stats
     * store, adding the record on the first save. Failures are swallowed, and the store is closed
     * in every case.
     */
    public static void saveStats() {
        int len = 0;
        DataOutputStream dataoutputstream = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openStore(statsStoreName, true);
            bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            len = saveValues.length;
            for (int i = 0; i < len; i++) {
                dataoutputstream.writeInt(saveValues[i]);
            }
            byte data[] = bytearrayoutputstream.toByteArray();
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(data, 0, data.length);
            } else {
                recordstore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception exception) {
        } finally {
            if (recordstore != null) {
                try {
                    recordstore.close();
                    if (dataoutputstream != null) {
                        dataoutputstream.close();
                    }
                    if (bytearrayoutputstream != null) {
                        bytearrayoutputstream.close();
                    }
                } catch (Exception closeException) {
                }
            }
            System.gc();
        }
    }

    /**
     * The record holds one boolean. The lock keeps it from racing loadSettings.
     */
    public static void saveSettings() {
        synchronized (storeLock) {
            DataOutputStream dataoutputstream = null;
            ByteArrayOutputStream bytearrayoutputstream = null;
            RecordStore recordstore = null;
            try {
                recordstore = RecordStore.openStore(iaStoreName, true);
                bytearrayoutputstream = new ByteArrayOutputStream();
                dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeBoolean(adFree);

                byte data[] = bytearrayoutputstream.toByteArray();
                if (recordstore.getNumRecords() == 0) {
                    recordstore.addRecord(data, 0, data.length);
                } else {
                    recordstore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception exception) {
            } finally {
                if (recordstore != null) {
                    try {
                        recordstore.close();
                        if (dataoutputstream != null) {
                            dataoutputstream.close();
                        }
                        if (bytearrayoutputstream != null) {
                            bytearrayoutputstream.close();
                        }
                    } catch (Exception closeException) {
                    }
                }
                System.gc();
            }
        }
    }

    public static void loadSettings() {
        synchronized (storeLock) {
            DataInputStream datainputstream = null;
            ByteArrayInputStream bytearrayinputstream = null;
            RecordStore recordstore = null;
            try {
                // Opens without create, so a missing store throws, is caught, and leaves adFree as
                // it was.
                recordstore = RecordStore.openStore(iaStoreName, false);
                bytearrayinputstream = new ByteArrayInputStream(recordstore.loadRecord(1));
                datainputstream = new DataInputStream(bytearrayinputstream);
                adFree = datainputstream.readBoolean();
            } catch (Exception exception) {
            } finally {
                if (recordstore != null) {
                    try {
                        recordstore.close();
                        if (datainputstream != null) {
                            datainputstream.close();
                        }
                        if (bytearrayinputstream != null) {
                            bytearrayinputstream.close();
                        }
                    } catch (Exception closeException) {
                    }
                }
                System.gc();
            }
        }
    }

    /**
     * Needs font, because drawBackground and the plain-frame bar height measure text. Images are
     * expected under fixed names; only index 9 has a fallback, built from index 10.
     */
    private void initResources() {
        cursorImage = loadImage("cursor");
        cursorWidth = cursorImage.getWidth();
        cursorHeight = cursorImage.getHeight();

        layoutImages = new GameImage[imageNames.length];
        for (int i = 0; i < imageNames.length; i++) {
            layoutImages[i] = loadImage(imageNames[i]);
        }

        if (layoutImages[9] == null) {
            layoutImages[9] = GameImage.createImage(layoutImages[10], 0, 0, layoutImages[10].getWidth(), layoutImages[10].getHeight(), 3);
        }

        drawBackground();

        downImage = loadImage("down");
        downLeftImage = loadImage("down_l");
        downRightImage = loadImage("down_r");
        downTile = loadImage("down_tile");
        downHalfWidth = downImage.getWidth() >> 1;
        downTileWidth = downTile.getWidth();
        bottomBarHeight = downTile.getHeight();

        // plain frames use a bar sized to the font
        if (BitmapFont.plainFrames) {
            bottomBarHeight = font.getHeight() + 4;
        }

        touchButtons = new GameImage[4];
        for (int i = 0; i < 4; i++) {
            touchButtons[i] = loadImage("touchBtn_" + i);
        }
        // The two sound lists differ only at index 5.
        if (!patchAltSound) {
            soundPlayer = new SoundManager(new String[]{
                        "/dealing", "/jump", "/mark", "/open",
                        "/bomb", "/open2", "/move", "/teleport", "/minesweeper",
                        "/freecell", "/spider", "/lose", "/mainmenu", "/win", "/kosinka"
                    }, getIntSetting("SMTYPE", 0));
        } else {
            soundPlayer = new SoundManager(new String[]{
                        "/dealing", "/jump", "/mark", "/open",
                        "/bomb", "/open", "/move", "/teleport", "/minesweeper",
                        "/freecell", "/spider", "/lose", "/mainmenu", "/win", "/kosinka"
                    }, getIntSetting("SMTYPE", 0));
        }
        getText("SOUND_PRIORITY");
        eswTrace = eswTrace + " 2:" + eswCode;

    }

    /**
     * Copies the chosen card back into a new image that the card-back list draws above its text.
     * It also switches CardSprite to the matching theme.
     */
    private static void showCardBack() {
        CardSprite.setTheme(saveValues[3]);
        GameImage img = loadImage("card_back" + saveValues[3]);
        cardBackImage = GameImage.createImage(img.getWidth(), img.getHeight());

        cardBackImage.getGraphics().drawImage(img, 0, 0, 0);
    }

    /**
     * Loads the icon sheet on the first call, switches to menu track 12, and opens list 1 with the
     * four game names. While ads are active it starts the slideshow.
     */
    private void showMainMenu() {
        if (menuImage == null) {
            menuImage = loadImage("menu");
            menuWidths = new int[4];
            menuWidths[0] = ScreenLayout.iconWidthMines;
            menuWidths[1] = ScreenLayout.iconWidthFreeCell;
            menuWidths[2] = ScreenLayout.iconWidthSpider;
            menuWidths[3] = ScreenLayout.iconWidthKlondike;
            menuOffsets = new int[4];
            menuOffsets[0] = 16;
            menuOffsets[1] = 0;
            menuOffsets[2] = 16;
            menuOffsets[3] = 0;
            menuFrameHeight = menuImage.getHeight() >> 1;
        }
        if (SoundManager.currentSoundId() != 12) {
            soundPlayer.stopCurrent();
            soundPlayer.playSound(12, -1);
        }
        initMenuTopic(1, getText("GAME_1"), new String[]{
                    getText("GAME_1"), getText("GAME_2"), getText("GAME_3"), getText("GAME_4")
                }, new String[]{
                    getText("MENU"), getText("QUIT")
                });
        // Puts the cursor in the upper-left quarter, which is the icon of game 0.
        cursorX = screenWidth >> 2;
        cursorY = screenHeight >> 2;
        if (adsActive) {
            SlideshowLoader.start();
            SlideshowLoader.resume();
        }

    }

    private static String getSoundLabel() {
        if (SoundManager.enabled) {
            return getText("SND") + " " + getText("ON");
        } else {
            return getText("SND") + " " + getText("OFF");
        }
    }

    /**
     * Labels come from LNG_N_ entries. On the first run only OK is offered, so a language must be
     * chosen.
     */
    private void showLanguageMenu() {
        String pList[] = isLangMenuFlag ? new String[]{getText("OK")} : new String[]{getText("OK"), getText("BACK")};
        String title = getText("LNG_" + languages[saveValues[1]]);
        String langList[] = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            langList[i] = getText("LNG_N_" + languages[i]);
        }
        initMenuTopic(12, title, langList, pList);
    }

    /**
     * Rebuilds backBuffer: it tiles bg<n> over the screen, draws a title bar centered on the
     * widest of the four game names plus 4 pixels, and derives layoutRect from the bar height.
     * Example: screen 240 with a widest name of 96 gives a bar width of 100 starting at
     * (240-100)>>1 = 70.
     */
    private void drawBackground() {
        GameImage imageBg = loadImage("bg" + saveValues[2]);
        GameImage imageUp = loadImage("up");
        GameImage imageUpLeft = loadImage("up_l");
        GameImage imageUpRight = loadImage("up_r");
        GameImage imageUpTile = loadImage("up_tile");
        if (backBuffer == null) {
            backBuffer = GameImage.createImage(screenWidth, screenHeight);
        }
        Graphics g = backBuffer.getGraphics();
        int stepx = imageBg.getWidth();
        int stepy = imageBg.getHeight();
        for (int x = 0; x < screenWidth; x += stepx) {
            for (int y = 0; y < screenHeight; y += stepy) {
                g.drawImage(imageBg, x, y, 20);
            }
        }
        int maxnamelen = font.getStringWidth(getText("GAME_1"));
        int a = font.getStringWidth(getText("GAME_2"));
        if (a > maxnamelen) {
            maxnamelen = a;
        }
        a = font.getStringWidth(getText("GAME_3"));
        if (a > maxnamelen) {
            maxnamelen = a;
        }
        a = font.getStringWidth(getText("GAME_4"));
        if (a > maxnamelen) {
            maxnamelen = a;
        }
        maxnamelen += 4;
        int tpos = screenWidth - maxnamelen >> 1;
        if (BitmapFont.plainFrames) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(tpos - 1, 0, maxnamelen + 3, font.getHeight() + 4);
            g.setColor(15245902);
            g.drawRect(tpos, -1, maxnamelen, font.getHeight() + 3);
        } else {
            int h;
            if (imageUpLeft == null) {
                h = 0;
            } else {
                h = imageUp.getWidth() >> 1;
            }
            int tileSize = imageUpTile.getWidth();
            // The tiles cover the name area plus the half-width caps on both sides. The two
            // clipped draws of imageUp then show only the inner half of that image at each end.
            g.setClip(tpos - h, 0, maxnamelen + h + h, imageUpTile.getHeight());
            for (int x = tpos - h; x < tpos + maxnamelen + h + h; x += tileSize) {
                g.drawImage(imageUpTile, x, 0, 20);
            }
            g.setClip(tpos - (imageUp.getWidth() >> 1), 0, imageUp.getWidth() >> 1, imageUp.getHeight());
            g.drawImage(imageUp, tpos - (imageUp.getWidth() >> 1), 0, 20);
            g.setClip(tpos + maxnamelen, 0, imageUp.getWidth() >> 1, imageUp.getHeight());
            g.drawImage(imageUp, (tpos + maxnamelen) - (imageUp.getWidth() >> 1), 0, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
            topBarHeight = imageUpTile.getHeight();
            if (imageUpLeft != null) {
                g.drawImage(imageUpLeft, tpos - h, 0, 24);
            }
            if (imageUpRight != null) {
                g.drawImage(imageUpRight, tpos + maxnamelen + h, 0, 20);
            }
        }
        // Example: "A" 8 pixels wide on a 240 screen gives a margin of 8 and a content width of
        // 224; the wrap width is 224 minus two side tiles.
        layoutRect[0] = font.getStringWidth("A");
        layoutRect[2] = screenWidth - layoutRect[0] - layoutRect[0];
        layoutRect[4] = layoutRect[2] - layoutImages[15].getWidth() * 2;
        if (BitmapFont.plainFrames) {
            layoutRect[1] = font.getHeight() + 6;
            layoutRect[3] = screenHeight - layoutRect[1] - font.getHeight() - 2;
        } else {
            layoutRect[1] = imageUpTile.getHeight() + 1;
            layoutRect[3] = screenHeight - layoutRect[1] - imageUpTile.getHeight() - 1;
        }
        System.gc();
    }

    /**
     * Returns -2 when no operator list is configured and -1 when the operator is unknown or
     * matches no prefix. Otherwise it returns the first prefix index the operator string starts
     * with, after dropping a leading '+'. Example: list "25001|25002" and operator "+25002" give
     * 1.
     */
    private static int findOperatorIndex() {
        String operators = smsOperators;
        if (operators == null) {
            return -2;
        }
        String sOper = GameApp.getOperator();
        if (sOper == null) {
            return -1;
        }
        if (sOper.startsWith("+")) {
            sOper = sOper.substring(1);
        }
        String[] prefixes = splitByChar(operators, '|');

        for (int i = 0; i < prefixes.length; i++) {
            if (sOper.startsWith(prefixes[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Forwards the event to TouchTracker2 with phase code 2, unless gameApp.handlePointer consumes
     * it first.
     */
    @Override
    protected final void onPointer(int x, int y) {
        if (!gameApp.handlePointer(1, x, y)) {
            TouchTracker2.move(x, y, 2);
            touchDirty = false;
        }
    }

    /**
     * Wrapped text shown inside the frame, as list type 1.
     */
    final void openVectorMenu(int id, String title, Vector lines, String keyLabels[]) {
        initTopicList(1, id, title, lines, null, keyLabels, true);
        if (id == 0) {
            trace += "-";
            trace += (counters[5] > 0 ? "1" : "0");
        }
    }

    /**
     * Draws the left soft-key bar. Its width follows the left label, or the right label when that
     * is wider and still within maxleft, so both bars come out the same width. Touch screens
     * narrower than 320 get at least 60 pixels and those 352 or wider at least 75. Example: "OK"
     * 14 pixels beside "BACK" 30 pixels gives 34, raised to 60, and the text starts at (60-14)/2+2
     * = 25.
     */
    public final void drawFormSoftKeys(Graphics g, String left, String right) {
        if (left != null) {
            int maxleft = (getWidth() >> 1) - (downImage.getHeight() >> 1) - 10;
            int leftWidth = font.getStringWidth(left);
            int i;
            if (right == null || (i = font.getStringWidth(right)) <= leftWidth || i > maxleft) {
                i = leftWidth;
            }
            i += 4;

            if (touchUi && screenWidth < 320 && i < 60) {
                i = 60;
            }
            if (touchUi && screenWidth >= 352 && i < 75) {
                i = 75;
            }

            if (BitmapFont.plainFrames) {
                g.setColor(0);
                g.fillRect(0, screenHeight - bottomBarHeight, i + 2, bottomBarHeight);
                g.setColor(15245902);
                g.drawLine(0, screenHeight - bottomBarHeight - 1, i + 1, screenHeight - bottomBarHeight - 1);
                g.drawLine(i + 1, screenHeight - bottomBarHeight - 1, i + 1, screenHeight);
            } else {
                int bottomOffset = downRightImage != null ? downHalfWidth : 0;
                g.setClip(0, screenHeight - bottomBarHeight, i + bottomOffset, bottomBarHeight);
                for (int x = 0; x < i + bottomOffset; x += downTileWidth) {
                    g.drawImage(downTile, x, screenHeight, 36);
                }

                g.setClip(i, screenHeight - bottomBarHeight, downHalfWidth, bottomBarHeight);
                g.drawImage(downImage, i - downHalfWidth, screenHeight, 36);

                g.setClip(0, 0, screenWidth, screenHeight);
                if (downRightImage != null) {
                    g.drawImage(downRightImage, downHalfWidth + i, screenHeight, 36);
                }
            }


            if (screenWidth >= 480) {
                font.drawString(g, left, (i - leftWidth) / 2 + 2, screenHeight - (downTile.getHeight() >> 1) + (font.getHeight() >> 1) + 10, 36);
            } else {
                font.drawString(g, left, (i - leftWidth) / 2 + 2, screenHeight - 1, 36);
            }
        }
    }

    /**
     * Besides feeding TouchTracker2, a touch on an ad slide opens that slide's link.
     */
    @Override
    protected final void onDrag(int x, int y) {
        if (!gameApp.handlePointer(0, x, y)) {
            if (adsActive) {
                String link = SlideshowLoader.linkAt(x, y);
                if (link != null) {
                    try {
                        GameApp.openUrl(link);
                    } catch (Exception exception) {
                    }
                }
            }
            TouchTracker2.move(x, y, 1);
            TouchTracker2.press(x, y);
            touchDirty = false;
        }
    }

    /**
     * Paints the current state and is a no-op while suspended. After every state it overlays the
     * ad slideshow when ads are active, then counts the frame.
     */
    @Override
    public final void handleCommand(Graphics g) {
        if (g == null) {
            return;
        }
        if (state != -1) {
            painting = true;
            switch (state) {
                case 0: // '\0'
                    // The first paint measures the canvas. run spins until screenWidth is no
                    // longer 0.
                    if (screenWidth == 0) {
                        sleep(100L);
                        g.setColor(16777215);
                        g.fillRect(0, 0, 500, 500);
                        scaledWidth = screenWidth = getWidth();
                        screenHeight = getHeight();
                        scaledWidth /= (vendorKey[2] - 65);
                    }
                    break;

                case 1: // '\001'
                    g.setColor(popupColor);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (popupImage != null) {
                        if (popupCentered) {
                            g.drawImage(popupImage, screenWidth >> 1, screenHeight >> 1, 3);
                        } else {
                            g.drawImage(popupImage, screenWidth >> 1, 0, 17);
                        }
                    }
                    break;

                case 2: // '\002'
                    if (screen != null) {
                        screen.paint(g);
                    }
                    break;

                case 3: // '\003'
                {
                    int fh = font.getHeight();
                    int rowHeight = listType == 0 ? fh + fontOffset : fh;
                    g.setColor(3604480);
                    // Menus opened from a game, except help and about, draw over the screen-sized
                    // popupImage instead of the menu background.
                    if (menuType == 2 && menuId != 11 && menuId != 9) {
                        g.drawImage(popupImage, 0, 0, 20);
                    } else {
                        g.drawImage(backBuffer, 0, 0, 20);
                    }
                    if (topic != null) {
                        if (screenWidth >= 480) {
                            font.drawString(g, topic, screenWidth >> 1, (topBarHeight >> 1) - (font.getHeight() >> 1), 17);
                        } else {
                            font.drawString(g, topic, screenWidth >> 1, 0, 17);
                        }
                    }
                    drawFormSoftKeys(g, softKeyLabels[0], softKeyLabels[1]);

                    // right soft key
                    String right = softKeyLabels[1];
                    String left = softKeyLabels[0];
                    if (right != null) {
                        // Mirrors drawFormSoftKeys for the right label, with the same width rule
                        // and minimums.
                        int maxright = (getWidth() >> 1) - (downImage.getHeight() >> 1) - 10;
                        int rightWidth = font.getStringWidth(right);
                        int w;
                        if (left == null || (w = font.getStringWidth(left)) <= rightWidth || w > maxright) {
                            w = rightWidth;
                        }
                        w += 4;
                        if (touchUi && screenWidth < 320 && w < 60) {
                            w = 60;
                        }
                        if (touchUi && screenWidth >= 352 && w < 75) {
                            w = 75;
                        }
                        if (BitmapFont.plainFrames) {
                            g.setColor(0);
                            g.fillRect(screenWidth - w - 2, screenHeight - bottomBarHeight, w + 2, bottomBarHeight);
                            g.setColor(15245902);
                            g.drawLine(screenWidth, screenHeight - bottomBarHeight - 1, screenWidth - w - 1, screenHeight - bottomBarHeight - 1);
                            g.drawLine(screenWidth - w - 1, screenHeight - bottomBarHeight - 1, screenWidth - w - 1, screenHeight);
                        } else {
                            int edge = downLeftImage != null ? downHalfWidth : 0;
                            for (int x = screenWidth - w - edge; x < screenWidth; x += downTileWidth) {
                                g.drawImage(downTile, x, screenHeight, 36);
                            }
                            g.setClip(screenWidth - w - downHalfWidth, screenHeight - bottomBarHeight, downHalfWidth, bottomBarHeight);
                            g.drawImage(downImage, screenWidth - w - downHalfWidth, screenHeight, 36);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            if (downLeftImage != null) {
                                g.drawImage(downLeftImage, screenWidth - w - downHalfWidth, screenHeight, 40);
                            }
                        }
                        if (screenWidth >= 480) {
                            font.drawString(g, right, screenWidth - (w - rightWidth) / 2 - 2, screenHeight - (downTile.getHeight() >> 1) + (font.getHeight() >> 1) + 10, 40);
                        } else {
                            font.drawString(g, right, screenWidth - (w - rightWidth) / 2 - 2, screenHeight - 1, 40);
                        }
                    }

                    if (menuId == 1) { // main menu
                        if (!GameApp.isSimpleMenu()) {
                            // Lays the four icons out as a 2x2 grid, each centered in its screen
                            // quarter plus a fixed nudge. j shifts the sheet left by the widths of
                            // the icons before it, so the clip shows icon k. The selected icon is
                            // drawn one frame higher, showing the sheet's lower half.
                            for (int k = 0; k < 4; k++) {
                                int x = (screenWidth >> 2) - (menuWidths[k] >> 1) + menuOffsets[k];
                                int j;
                                int y;
                                if (k < 2) {
                                    y = layoutRect[1] + (layoutRect[3] >> 2) - (menuFrameHeight >> 1);
                                    j = 0;
                                    if (k == 1) {
                                        j = 0 - menuWidths[0];
                                        x += screenWidth >> 1;
                                    }
                                } else {
                                    y = layoutRect[1] + (layoutRect[3] >> 1) + (layoutRect[3] >> 2) - (menuFrameHeight >> 1);
                                    j = -(menuWidths[0] + menuWidths[1]);
                                    if (k == 3) {
                                        j -= menuWidths[2];
                                        x += screenWidth >> 1;
                                    }
                                }
                                g.setClip(x, y, menuWidths[k], menuFrameHeight);
                                int mx = x + j;
                                int my = k == selectedIndex ? y - menuFrameHeight : y;
                                g.drawImage(menuImage, mx, my, 20);
                            }

                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        gameApp.draw(g);
                    } else if (listType == 0) {
                        int pos = listTop;
                        if (layoutImages[0] != null) {
                            g.drawImage(layoutImages[0], screenWidth >> 1, pos, 33);
                        }
                        if (scrollOffset != 0) {
                            g.drawImage(layoutImages[6], screenWidth >> 1, pos - layoutImages[13].getHeight(), 33);
                        }
                        int i2;

                        for (i2 = scrollOffset; i2 < scrollOffset + visibleItems && i2 < itemCount; i2++) {
                            String s = (String) items.elementAt(i2);
                            // Usable text width is the row image minus a quarter and 4 pixels.
                            // Text that does not fit gets 6 pixels less so it clears the row
                            // edges.
                            int maxlen = layoutImages[3].getWidth() - (layoutImages[3].getWidth() >> 2) - 4;

                            if (font.getStringWidth(s) > maxlen) {
                                maxlen -= 6;
                            }
                            int dispx = (instance.getWidth() >> 1) - (maxlen >> 1);

                            if (i2 == scrollOffset + selectedIndex) {
                                g.drawImage(layoutImages[3], screenWidth >> 1, pos, 17);
                                cursorY = itemHeight / 2 + pos;
                                if (font.getStringWidth(s) > maxlen) {
                                    int posy = pos + itemHeight / 2;
                                    int w = font.getStringWidth(s);
                                    if (w > maxlen) {
                                        int xOffset;
                                        // Marquee cycle of 2*d2+80 frames: hold 40 frames, slide
                                        // d2 pixels, hold 40, slide back. Example: text 150 pixels
                                        // in a 110 window gives d2 40 and a 160-frame cycle; frame
                                        // 60 shifts 20 pixels, frame 100 holds at 40, and frame
                                        // 140 is back at 20.
                                        int paus = 40; // pause the scrolling a little
                                        int d2 = w - maxlen; // text overhang
                                        if (w <= maxlen) {
                                            xOffset = 0;
                                        } else {
                                            int mod = d2 + paus + paus + d2;
                                            int m = frameCounter % mod;

                                            if (m < paus) { // hold on beginning
                                                xOffset = 0;
                                            } else {
                                                m -= paus;
                                                if (m < d2) {
                                                    xOffset = m;
                                                } else {
                                                    m -= d2;
                                                    if (m < paus) { // hold on ending
                                                        xOffset = d2;
                                                    } else {
                                                        xOffset = d2 - (m - paus);
                                                    }
                                                }
                                            }
                                        }
                                        g.setClip(dispx, 0, maxlen, instance.getHeight());
                                        font.drawString(g, s, dispx - xOffset, posy, 68, true);
                                        g.setClip(0, 0, instance.getWidth(), instance.getHeight());
                                    }
                                } else {
                                    font.drawString(g, (String) items.elementAt(i2), screenWidth >> 1, pos + itemHeight / 2, 65);
                                }
                            } else {
                                g.drawImage(layoutImages[2], screenWidth >> 1, pos, 17);
                                if (font.getStringWidth(s) > maxlen) {
                                    int posy = pos + itemHeight / 2;
                                    if (font.getStringWidth(s) > maxlen) {
                                        g.setClip(dispx, 0, maxlen, instance.getHeight());
                                        font.drawString(g, s, dispx, posy, 68, true);
                                        g.setClip(0, 0, instance.getWidth(), instance.getHeight());
                                    }
                                } else {
                                    font.drawString(g, (String) items.elementAt(i2), screenWidth >> 1, pos + itemHeight / 2, 65);
                                }
                            }
                            pos += itemHeight;
                        }
                        if (layoutImages[1] != null) {
                            g.drawImage(layoutImages[1], screenWidth >> 1, pos, 17);
                        }
                        // The loop stopped before the last item, so a marker below the list shows
                        // that more rows follow.
                        if (i2 < itemCount) {
                            int posy = pos + layoutImages[14].getHeight();
                            g.drawImage(layoutImages[5], screenWidth >> 1, posy, 17);
                        }
                    } else {
                        if (drawFrame) {
                            int listX = layoutRect[0];
                            int listY = layoutRect[1];
                            int width = layoutRect[2];
                            int height = layoutRect[3];

                            g.setClip(listX, listY, width, height);
                            g.setColor(3408386);
                            g.fillRect(listX, listY, width, height);

                            int tileWidth = layoutImages[13].getWidth();
                            for (int x = listX + layoutImages[18].getWidth(); x < width; x += tileWidth) {
                                g.drawImage(layoutImages[13], x, listY, 20);
                                g.drawImage(layoutImages[14], x, listY + height, 36);
                            }
                            int tileHeight = layoutImages[15].getHeight();
                            for (int y = listY + layoutImages[18].getHeight(); y < height + tileHeight + tileHeight; y += tileHeight) {
                                g.drawImage(layoutImages[15], listX, y, 20);
                                g.drawImage(layoutImages[16], listX + width, y, 24);
                            }
                            g.drawImage(layoutImages[18], listX, listY, 20);
                            g.drawImage(layoutImages[17], listX + width, listY, 24);
                            g.drawImage(layoutImages[20], listX, listY + height, 36);
                            g.drawImage(layoutImages[19], listX + width, listY + height, 40);

                            if (hasScrollbar) {
                                int scrollerSize = layoutImages[11].getHeight();
                                g.drawImage(layoutImages[10], listX + width, listY, 24);
                                for (int scroller = listY + layoutImages[10].getHeight(); scroller <= listY + height; scroller += scrollerSize) {
                                    g.drawImage(layoutImages[11], listX + width, scroller, 24);
                                }
                                g.drawImage(layoutImages[9], listX + width, listY + height, 40);
                                // Thumb position is scrollOffset times the free track length,
                                // divided by the largest scrollOffset. Example: height 200, thumb
                                // 20, caps 10 each gives a track of 160; 20 items with 10 visible,
                                // scrolled 5, puts the thumb 80 pixels below the top cap.
                                int scrollerpos = scrollOffset * (height - layoutImages[12].getHeight() - layoutImages[10].getHeight() - layoutImages[9].getHeight()) / (itemCount - visibleItems) + (listY + layoutImages[10].getHeight());
                                g.drawImage(layoutImages[12], listX + width, scrollerpos, 24);
                            }
                        }

                        int tempPos = listTop;
                        // The card-back list shows the preview first and pushes the text down by
                        // one and a half card heights.
                        if (menuId == 16) { // cards
                            tempPos -= cardBackImage.getHeight() >> 1;
                            g.drawImage(cardBackImage, screenWidth >> 1, tempPos, 17);
                            tempPos += cardBackImage.getHeight() + (cardBackImage.getHeight() >> 1);
                        }

                        for (int i2 = scrollOffset; i2 < scrollOffset + visibleItems && i2 < itemCount; i2++) {
                            font.drawString(g, (String) items.elementAt(i2), screenWidth >> 1, tempPos, 17);
                            tempPos += rowHeight;
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                    needsRepaint = false;
                }
                break;

                case 4 : // '\004'
                g.setRgbColor( 192, 192, 192 );
                g.fillRect( 0, 0, getWidth(), getHeight() );
                if( orientationImage != null ) {
                    g.drawImage( orientationImage, getWidth() >> 1, getHeight() >> 1, 3 );
                }
                break;

            }

            if (adsActive) {
                SlideshowLoader.draw(g);
            }

            painting = false;
            frameCounter++;
        }
    }

    /**
     * Resumes through setActive(false).
     */
    @Override
    protected final void onTick() {
        setActive(false);
    }

    @Override
    protected final void onRelease(int x, int y) {
        if (!gameApp.handlePointer(2, x, y)) {
            TouchTracker2.move(x, y, 0);
        }
    }

    @Override
    protected final void onSuspend() {
        pauseActivity();
    }

    /**
     * Draws a full-width bottom bar with four buttons centered at 1/8, 3/8, 5/8 and 7/8 of the
     * width. For a 240-wide screen the centers are 30, 90, 150 and 210. Screens up to 320 wide
     * shift the buttons 2 pixels down and wider ones 3.
     */
    public final void drawTouchButtons(Graphics g) {
        int offs = screenWidth <= 320 ? 2 : 3;
        g.setClip(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        for (int x = 0; x < screenWidth; x += downTileWidth) {
            g.drawImage(downTile, x, screenHeight, 36);
        }

        int imgOffsX = screenWidth >> 2;
        int posX = screenWidth >> 3;
        int posY = screenHeight - (bottomBarHeight >> 1) + offs;
        for (int i = 0; posX < screenWidth; posX += imgOffsX) {
            g.drawImage(touchButtons[i], posX, posY, 3);
            i++;
        }
    }

    /**
     * Draws the left-quarter bar with the first touch button. It returns the bar's right edge, the
     * same value as getHalfWidth, and with a null Graphics it only returns that width.
     */
    public final int drawNavBar(Graphics g) {
        int offs = screenWidth <= 320 ? 2 : 3;
        int maxleft = (downRightImage != null) ? downHalfWidth : 0;
        if (g != null) {
            g.setClip(0, screenHeight - bottomBarHeight, (screenWidth >> 2) + maxleft, bottomBarHeight);
            for (int x = 0; x < (screenWidth >> 2) + maxleft; x += downTileWidth) {
                g.drawImage(downTile, x, screenHeight, 36);
            }

            g.setClip(screenWidth >> 2, screenHeight - bottomBarHeight, downHalfWidth, bottomBarHeight);
            g.drawImage(downImage, (screenWidth >> 2) - downHalfWidth, screenHeight, 36);

            g.setClip(0, 0, screenWidth, screenHeight);
            if (downRightImage != null) {
                g.drawImage(downRightImage, downHalfWidth + (screenWidth >> 2), screenHeight, 36);
            }

            g.drawImage(touchButtons[0], (screenWidth >> 3) + (downImage.getWidth() >> 3), offs + (screenHeight - (bottomBarHeight >> 1)), 3);

        }
        return (screenWidth >> 2) + downHalfWidth;
    }

    /**
     * Sets topMenu so that OK returns to that game's menu when no game is running.
     */
    public final void showGameHelp(int game) {
        topMenu = game;
        openVectorMenu(11, getText("GAME_" + (game + 1)),
                font.wrap(getText("GAME_HLP_" + (game + 1) + (highScoreMode ? "_HS" : "")),
                layoutRect[4]), new String[]{getText("OK")});

    }

    /**
     * Ends the orientation wait only when ESW is active, the state is 4 and the new size is
     * portrait. It then records the size, restores the earlier state and lets a running game redo
     * its layout.
     */
    @Override
    protected final void setSize(int newWidth, int newHeight) {
        debugInfo = "!>" + state + "." + savedState + "!";
        super.setSize(newWidth, newHeight);
        if (eswCode != -1 && state == 4 && newHeight > newWidth) {
            state = savedMenuState;
            screenWidth = newWidth;
            screenHeight = newHeight;
            orientationImage = null;
            if (state == 2 && screen != null) {
                screen.resetLayout();
            }
        }
        debugInfo += "C" + eswCode + "." + newWidth + "." + newHeight + "." + state + "." + savedState;
    }

    final int getBarHeight() {
        return bottomBarHeight;
    }

    /**
     * Saves the running game, or deletes its save while the delete confirmation (list 8) is open,
     * then stops the loop and sound and shuts the app down. When the support page was accepted, it
     * builds a query string (id, language, provider, a checksum of those values with a timestamp
     * and the version) and opens it Base64-encoded after the shutdown.
     */
    final void destroy() {
        if (screen != null) {
            if (state == 3 && menuId == 8) {
                screen.deleteSave();
            } else {
                screen.save();
            }
        }
        savedState = state;
        running = false;
        state = -1;
        if (soundPlayer != null) {
            soundPlayer.release();
        }
        gameThread = null;
        soundPlayer = null;
        if (adsActive) {
            SlideshowLoader.reset();
        }
        GameApp.shutdown();
        System.gc();
        if( openUpdatePage ) {
            byte[] encodestring = new byte[] {
                0x57, 0x69, 0x6e, 0x47, 0x61, 0x6d, 0x65, 0x73, 0x20, 0x34, 0x20, 0x69, 0x6e, 0x20, 0x31
            };

            String pkg = new String( encodestring );
            long ts = java.lang.System.currentTimeMillis();
            String provid = getText("PROVID");
            String lang;
            // Uses the chosen language when a language list exists, otherwise the LANGID setting.
            if (!languageSet) {
                lang = getText("LANGID");
            } else {
                lang = language_;
            }
            String gameid = getText("GAMEID");
            String v = gameApp.getAppProperty("MIDlet-Version");

            String url = "id=" + gameid + "&lng=" + lang + "&p=" + provid + "&port=" + Checksum.compute( pkg + gameid + lang + provid + ts + v ) + "&ts=" + ts + "&v=" + v;
            byte[] urlstring = url.getBytes();
            lang = new String(encodeBase64( urlstring, urlstring.length ));
            try {
                GameApp.openUrl( "http://update.example/jad/" + lang );
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Opens url (MIDlet platformRequest). Returns whether the app must quit first to open it, which
     * Android never needs.
     */
    private boolean requestUrl(String url) {
        try {
            GameApp.openUrl(url);
        } catch (Exception exception) {
        }
        return false;
    }

    /**
     * Right edge of the left-quarter navigation bar, as drawn by drawNavBar.
     */
    public final int getHalfWidth() {
        return (screenWidth >> 2) + downHalfWidth;
    }

    /**
     * Seven rows in the order the list-7 handler expects. There is only an OK label, so the back
     * key and back tap do nothing here.
     */
    public final void showPauseMenu() {
        String menus[] = new String[]{getText("MENU_CONT"), getText("MENU_NEW"), getText("MENU_RESTART"), getSoundLabel(), getText("MENU_HELP"), getText("MENU_MAINMENU"), getText("QUIT")};
        initMenuTopic(7, null, menus, new String[]{getText("OK")});
        if (showStoreOnMenu) {
            GameApp.openStore();
        }
    }

    /**
     * In state 0 it runs the one-time start-up: stats, strings, settings, splash screens,
     * resources, and the first dialog. It then loops until destroy clears running. Each iteration
     * handles input and game steps for the current state, paints synchronously and sleeps the rest
     * of a 60 ms frame.
     */
    @Override
    public final void run() {
        System.currentTimeMillis();
        if (state == 0) {
            // Waits until the first paint has measured the canvas.
            while (screenWidth == 0) {
                sleep(10L);
                repaintNow();
            }
            RecordStore recordstore = null;
            DataInputStream datainputstream = null;
            ByteArrayInputStream bytearrayinputstream = null;
            try {
                recordstore = RecordStore.openStore(statsStoreName, true);
                // The first run writes the default record. A short record stops reading at the
                // first missing int: earlier values are loaded, the rest keep their defaults, and
                // animationEnabled is left unset.
                if (recordstore.getNumRecords() <= 0) {
                    recordstore.close();
                    saveStats();
                } else {
                    bytearrayinputstream = new ByteArrayInputStream(recordstore.loadRecord(1));
                    datainputstream = new DataInputStream(bytearrayinputstream);
                    for (int i = 0; i < saveValues.length; i++) {
                        saveValues[i] = datainputstream.readInt();
                    }
                    CardSprite.animationEnabled = saveValues[0] == 1;
                }
            } catch (Exception exception) {
            } finally {
                try {
                    if (recordstore != null) {
                        recordstore.close();
                    }
                    if (datainputstream != null) {
                        datainputstream.close();
                    }
                    if (bytearrayinputstream != null) {
                        bytearrayinputstream.close();
                    }
                } catch (Exception closeException) {
                }
            }
            System.gc();
            showCardBack();
            loadLanguageFile("/res.dat");
            // DF switches to plain drawn frames and SWRAP to soft wrapping, both read from
            // res.dat.
            BitmapFont.plainFrames = getIntSetting("DF", 0) == 1;
            BitmapFont.softWrap = getIntSetting("SWRAP", 0) == 1;
            touchUi = true;
            highScoreMode = GameApp.isHighScoreMode();
            // Soft-key codes can be overridden per device, defaulting to -6 and -7. USE_CL
            // switches to the command-listener mode and fixes them back to those defaults.
            KEY_LEFT_SOFT = getIntSetting("LSK1", -6);
            KEY_OK = getIntSetting("LSK2", 0);
            KEY_RIGHT_SOFT = getIntSetting("RSK1", -7);
            KEY_ALT = getIntSetting("RSK2", 0);
            moreGames = !"MENU_MOREGAMES".equals(getText("MENU_MOREGAMES"));
            if (getIntSetting("USE_CL", 0) == 1) {
                softKeyFlag = getIntSetting("SKI", 0) == 1;
                setCommandListener(this);
                addCommand(primaryCommand);
                addCommand(secondaryCommand);
                KEY_LEFT_SOFT = -6;
                KEY_RIGHT_SOFT = -7;
            }
            supportEnabled = "1".equals(getText("SUPPORT_ENABLED")) && moreGames;
            adType = (byte) getIntSetting("ADV_TOFF_TYPE", 0);
            adsActive = !adFree;
            if (adsActive) {
                SlideshowLoader.configure(getSetting("SSADURL", null), "gamead", screenWidth, screenHeight, getIntSetting("PID", 0), getIntSetting("PRODID", 0), 0, 0);
            }
            // The SMS fields are read only while ads are on. The number, message and cost fields
            // may hold one '|' part per operator.
            if (!adFree) {
                smsOperators = getSetting("bsms.SMSC", null);
                smsNumber = getSetting("bsms.NUM", "");
                smsMessage = getText("bsms.MSG");
                smsCost = getText("bsms.COST");
            }
            // The SMS entry is hidden when the operator is unknown or unmatched (-1) or no number
            // is set. A missing operator list (-2) keeps it, and the whole fields are used.
            if (adType == 0 && (findOperatorIndex() == -1 || isBlank(smsNumber))) {
                adType = -1;
            }
            if (adType == 0) {
                smsOkText = getText("SMS_OK");
                smsErrText = getText("SMS_ERR");
                smsDialogText = getText("SMS_DLG");
                int operator = findOperatorIndex();
                smsDialogText = replaceToken(smsDialogText, "%x%", getSplitField(operator, 1));
                smsDialogText = replaceToken(smsDialogText, "%y%", getSplitField(operator, 2));
            } else if (adType == 1) {
                adOkText = getText("AM_OK");
                adErrText = getText("AM_ERR");
                adDialogText = getText("AM_DLG");
            }
            androidIaMessage = getText("ANDR_IA_MSG");
            String contentName = getText("IAContentName");
            if (!"IAContentName".equals(contentName)) {
                GameApp.contentName = contentName;
            }
            // Blocking splash sequence of 2, 2 and 1 seconds, followed by the splash screen for 1
            // more second further down.
            showPopup("prov", 2000, getIntSetting("ProvColor", 16777215), true);
            showPopup("prov2", 2000, getIntSetting("ProvColor", 16777215), true);
            showPopup("logo", 1000, 16777215, true);
            font = GameApp.loadFont("font");
            // Touch rows get half a font height of extra spacing.
            if (touchUi) {
                fontOffset = font.getHeight() >> 1;
            }
            try {
                titleFont = GameApp.loadFont("font_tb");
            } catch (Exception exception) {
            } finally {
                if (titleFont == null) {
                    titleFont = font;
                }
            }
            String networks = getText("SN.LIST");
            // SN.LIST is read as flag characters: positions 0, 1 and 2 enable the three links, so
            // a non-blank value needs at least three characters.
            if (!isBlank(networks)) {
                if ("1".equals("" + networks.charAt(0))) {
                    vkontakteId = getText("SN.VKONTACTE");
                }
                if ("1".equals("" + networks.charAt(1))) {
                    facebookId = getText("SN.FACEBOOK");
                }
                if ("1".equals("" + networks.charAt(2))) {
                    twitterId = getText("SN.TWITTER");
                }
            }
            // PATCHES is a list of tokens. Each token found switches on one compatibility flag.
            String patches = getText("PATCHES");
            if (patches != null) {
                if (patches.indexOf("#0") >= 0) {
                    patchMoreGames = true;
                }
                if (patches.indexOf("#1") >= 0) {
                    SoundManager.stopRequested = true;
                }
                patches.indexOf("#2");
                if (patches.indexOf("#3") >= 0) {
                    SoundManager.ready = true;
                }
                if (patches.indexOf("#4") >= 0) {
                    SoundManager.busy = true;
                }
                if (patches.indexOf("%w!2") >= 0) {
                    patchSoundRestart = true;
                }
                if (patches.indexOf("#6") >= 0) {
                    patchAltSound = true;
                }
            }
            SoundManager.loadCount = getIntSetting("MUSIC_THREAD_DL", 0);
            getIntSetting("MUSIC_AHANG_DL", 500);
            int soundType = getIntSetting("SMTYPE", 0);
            // Both SoundManager type constants turn the load delay off.
            if (soundType == SoundManager.firstSound || soundType == SoundManager.secondSound) {
                SoundManager.loadCount = 0;
            }
            getIntSetting("SMT_OFF", 0);
            getIntSetting("AUDIO_DEVICE_STATE", 0);
            timeoutMillis = getIntSetting("TIMEOUT_S", 0) * 1000;
            eswCode = getIntSetting("ESW", -1);
            // wait until the device is turned to the expected width
            if (eswCode > 0 && screenWidth != eswCode) {
                savedMenuState = state;
                state = 4;
                orientationImage = loadImage("nor");
                while (state == 4) {
                    long frameStart = System.currentTimeMillis();
                    repaintNow();
                    frameDelay = 60L - (System.currentTimeMillis() - frameStart);
                    if (frameDelay > 0L) {
                        sleep(frameDelay);
                    }
                }
            }
            eswTrace = eswTrace + " 1:" + eswCode;
            showPopup("splash", 1000, 0, false);
            settings.put(gameApp, new String(keyBytes));
            if (!IntegrityCheck.getTable().equals(settings)) {
                settings.put(new String(keyBytes), "-76974801");
            }
            try {
                if (Integer.parseInt((String) settings.get(new String(keyBytes))) > 0) {
                    counters[5] = 111;
                }
            } catch (Exception exception) {
                counters[5] = 111;
                settings.put(new String(keyBytes), "79748");
            }
            // From here layoutRect and the row images exist, so lists can be opened.
            initResources();
            GameApp.loadState();
            // A game's menu shows the continue row when its record store exists.
            savedFreeCell = GameApp.hasRecord(FreeCellGame.storeName);
            savedKlondike = GameApp.hasRecord(SolitaireScreen.storeName);
            savedSpider = GameApp.hasRecord(SpiderSolitaire.storeName);
            savedMineSweeper = GameApp.hasRecord(MineSweeperScreen.storeName);
            popupImage = GameImage.createImage(screenWidth, screenHeight);
            // With ads on, the first screen is the notice (list 21); otherwise the first-run
            // language menu or the sound question.
            if (!adFree) {
                openVectorMenu(21, null, font.wrap(androidIaMessage, layoutRect[4]), new String[]{getText("OK"), getText("QUIT")});
            } else if (languageSet && isLangMenuFlag) {
                showLanguageMenu();
            } else {
                openVectorMenu(0, getText("SND"), font.wrap(getText("SNDQ"), layoutRect[4]), new String[]{getText("YES"), getText("NO")});
            }
            gameApp.setLanguage(!languageSet ? getText("LANGID") : languages[saveValues[1]]);
        }
        while (running) {
            // Skips the step while a paint is running.
            if (!painting) {
                // Counts 10 iterations after a deferred resume before clearing the flag.
                if (patchSoundRestart && soundRestartPending) {
                    if (soundRestartDelay > 0) {
                        soundRestartDelay--;
                    } else {
                        soundRestartDelay = 10;
                        soundRestartPending = false;
                        if (SoundManager.loadCount <= 0) {
                            SoundManager.lastName += "*";
                        } else {
                            SoundManager.lastName += "G";
                        }
                    }
                }
                // Checked every iteration, so turning the device away from the required width
                // parks any active state in state 4.
                if (eswCode != -1 && eswCode != getWidth() && state != 4 && state != -1) {
                    savedMenuState = state;
                    state = 4;
                    orientationImage = loadImage("nor");
                }
                TouchTracker2.update();
                try {
                    switch (state) {
                        case 2: {
                            if (screen != null) {
                                screen.step();
                            }
                            int check = getIntSetting(new String(keyBytes), 253);
                            if (check > MineSweeperScreen.levelParams[3] && check < jarUrlKey[0] * jarUrlKey[1]) {
                                menuId = 3;
                                selectedIndex = -100;
                                handleSoftKey(-1);
                                try {
                                    counters[vendorKey[1]]--;
                                } catch (Exception exception) {
                                }
                            }
                            break;
                        }
                        case 3: {
                            // action starts as -3 (nothing). Touch is handled first, and keys are
                            // read only when touch produced no action.
                            int action = -3;
                            boolean checkKeys = true;
                            if (touchUi) {
                                if (gameApp.handlePointer(3, 0, 0)) {
                                    checkKeys = false;
                                } else {
                                    if (TouchTracker2.isReleasing()) {
                                        boolean softKeyHit = false;
                                        // taps on the bottom bar act as soft keys
                                        if (TouchTracker2.curY >= screenHeight - bottomBarHeight) {
                                            int width;
                                            if (softKeyLabels[0] != null) {
                                                width = font.getStringWidth(softKeyLabels[0]);
                                            } else {
                                                width = 0;
                                            }
                                            int rightWidth;
                                            if (softKeyLabels[1] != null) {
                                                rightWidth = font.getStringWidth(softKeyLabels[1]);
                                            } else {
                                                rightWidth = 0;
                                            }
                                            if (rightWidth > width) {
                                                width = rightWidth;
                                            }
                                            if (touchUi && screenWidth <= 320 && width < 60) {
                                                width = 60;
                                            }
                                            if (touchUi && screenWidth >= 352 && width < 75) {
                                                width = 75;
                                            }
                                            if (TouchTracker2.curX <= width && softKeyLabels[0] != null) {
                                                if (listType == 0) {
                                                    selectedIndex += scrollOffset;
                                                }
                                                keyAction = 12;
                                                action = -1;
                                                softKeyHit = true;
                                            } else if (TouchTracker2.curX >= screenWidth - width && softKeyLabels[1] != null) {
                                                action = -2;
                                                softKeyHit = true;
                                            }
                                        }
                                        // A release outside the bar selects only when it ends on
                                        // the row or quarter where the press began. Main-menu
                                        // quarters come from the press and drag code, and other
                                        // lists compute the row from the y position.
                                        if (!softKeyHit && listType == 0) {
                                            if (menuId == 1) {
                                                if (pressedIndex == selectedIndex) {
                                                    selectedIndex += scrollOffset;
                                                    if (adsActive) {
                                                        SlideshowLoader.pause();
                                                    }
                                                    action = -1;
                                                }
                                            } else {
                                                touchedIndex = (TouchTracker2.curY - listTop) / itemHeight;
                                                if (touchedIndex == pressedIndex) {
                                                    selectedIndex = touchedIndex;
                                                    selectedIndex += scrollOffset;
                                                    action = -1;
                                                }
                                            }
                                        }
                                    } else {
                                        if (TouchTracker2.isDragging()) {
                                            if (listType == 1) {
                                                if (hasScrollbar && !TouchTracker2.isSwiping()) {
                                                    // Text lists scroll one line per
                                                    // layoutRect[3]/itemCount pixels of drag. Example:
                                                    // height 200 and 40 lines give 5 pixels per line, so
                                                    // a 15-pixel move scrolls 3 lines, clamped to the
                                                    // valid range.
                                                    int delta = (TouchTracker2.curY - TouchTracker2.prevY) / (layoutRect[3] / itemCount);
                                                    scrollOffset -= delta;
                                                    if (scrollOffset < 0) {
                                                        scrollOffset = 0;
                                                    } else if (scrollOffset + visibleItems > itemCount) {
                                                        scrollOffset = itemCount - visibleItems;
                                                    }
                                                    needsRepaint = true;
                                                }
                                            } else if (listType == 0) {
                                                if (menuId != 1) {
                                                    // Menu lists move one row per iteration once the
                                                    // finger has moved at least 4 pixels since the last
                                                    // sample, and the offset is clamped.
                                                    int delta = (TouchTracker2.curY - TouchTracker2.prevY) * 10;
                                                    int steps = delta / (layoutRect[3] / itemCount) << 1;
                                                    if (delta != 0 && (delta > 30 || delta < -30)) {
                                                        scrollOffset = steps > 0 ? scrollOffset - 1 : scrollOffset + 1;
                                                        if (scrollOffset < 0) {
                                                            scrollOffset = 0;
                                                        } else if (scrollOffset + visibleItems > itemCount) {
                                                            scrollOffset = itemCount - visibleItems;
                                                        }
                                                    }
                                                } else {
                                                    // main menu: one game per screen quarter
                                                    if (TouchTracker2.curX < screenWidth >> 1) {
                                                        if (TouchTracker2.curY < screenHeight >> 1) {
                                                            touchedIndex = 0;
                                                        } else {
                                                            touchedIndex = 2;
                                                        }
                                                    } else if (TouchTracker2.curY < screenHeight >> 1) {
                                                        touchedIndex = 1;
                                                    } else {
                                                        touchedIndex = 3;
                                                    }
                                                    // Dragging onto another quarter moves the highlight
                                                    // and clears pressedIndex, so lifting there does not
                                                    // start a game.
                                                    if (touchedIndex != selectedIndex) {
                                                        pressedIndex = -1;
                                                        selectedIndex = touchedIndex;
                                                        needsRepaint = true;
                                                    }
                                                }
                                            }
                                        } else if (TouchTracker2.isPressing() && listType == 0) {
                                            if (menuId == 1) {
                                                if (TouchTracker2.curY < screenHeight - bottomBarHeight) {
                                                    if (TouchTracker2.curX < screenWidth >> 1) {
                                                        if (TouchTracker2.curY < screenHeight >> 1) {
                                                            touchedIndex = 0;
                                                        } else {
                                                            touchedIndex = 2;
                                                        }
                                                    } else if (TouchTracker2.curY < screenHeight >> 1) {
                                                        touchedIndex = 1;
                                                    } else {
                                                        touchedIndex = 3;
                                                    }
                                                    pressedIndex = selectedIndex = touchedIndex;
                                                }
                                            } else {
                                                int width = layoutImages[3].getWidth();
                                                // Hit box of the visible rows: the row image width
                                                // centered on the screen, from listTop down through
                                                // visibleItems rows. A press outside it cancels the
                                                // pending selection.
                                                if (TouchTracker2.curY >= listTop && TouchTracker2.curY <= listTop + itemHeight * visibleItems && TouchTracker2.curX >= screenWidth - width >> 1
                                                        && TouchTracker2.curX <= width + screenWidth >> 1) {
                                                    touchedIndex = (TouchTracker2.curY - listTop) / itemHeight;
                                                    pressedIndex = selectedIndex = touchedIndex;
                                                } else {
                                                    pressedIndex = -1;
                                                    touchedIndex = selectedIndex;
                                                }
                                            }
                                            needsRepaint = true;
                                        }
                                        action = -3;
                                    }
                                    checkKeys = action == -3;
                                }
                            }
                            if (checkKeys) {
                                keyAction = translateKey(currentKey);
                                // Select (10), or the left soft key (12) when a left label exists,
                                // gives action -1. The right soft key with a label gives -2.
                                // Setting currentKey to 999999 consumes the key so the next
                                // iteration does not repeat it.
                                if (keyAction == 12 && softKeyLabels[0] != null || keyAction == 10) {
                                    currentKey = 999999;
                                    if (listType == 0) {
                                        selectedIndex += scrollOffset;
                                    }
                                    action = -1;
                                } else if (keyAction == 13 && softKeyLabels[1] != null) {
                                    currentKey = 999999;
                                    action = -2;
                                } else if (!hasScrollbar && listType == 1) {
                                    action = -3;
                                } else {
                                    // Main menu grid 0 1 / 2 3: up and down (2, 3) move by two
                                    // with wraparound, and left and right (4, 5) move by one,
                                    // wrapping at both ends. Example: from 1, down gives 3, and
                                    // down again gives 5, which wraps to 1.
                                    if (menuId == 1) {
                                        switch (keyAction) {
                                            case 2:
                                                needsRepaint = true;
                                                selectedIndex -= 2;
                                                if (selectedIndex < 0) {
                                                    selectedIndex += 4;
                                                }
                                                break;
                                            case 3:
                                                needsRepaint = true;
                                                selectedIndex += 2;
                                                if (selectedIndex > itemCount - 1) {
                                                    selectedIndex -= 4;
                                                }
                                                break;
                                            case 4:
                                                needsRepaint = true;
                                                selectedIndex--;
                                                if (selectedIndex < 0) {
                                                    selectedIndex = itemCount - 1;
                                                }
                                                break;
                                            case 5:
                                                needsRepaint = true;
                                                selectedIndex++;
                                                if (selectedIndex > itemCount - 1) {
                                                    selectedIndex = 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        if (needsRepaint) {
                                            topic = (String) items.elementAt(selectedIndex);
                                        }
                                    } else if (listType == 0) {
                                        // Up on the top visible row scrolls if possible, otherwise
                                        // it wraps to the last row of the last page. Down mirrors
                                        // this and wraps to the top. cursorY follows by one item
                                        // height.
                                        switch (keyAction) {
                                            case 2:
                                                needsRepaint = true;
                                                selectedIndex--;
                                                if (selectedIndex < 0) {
                                                    if (scrollOffset > 0) {
                                                        selectedIndex = 0;
                                                        scrollOffset--;
                                                        break;
                                                    }
                                                    selectedIndex = visibleItems - 1;
                                                    scrollOffset = itemCount - visibleItems;
                                                    cursorY = listTop + visibleItems * itemHeight - (itemHeight >> 1);
                                                    break;
                                                }
                                                cursorY -= itemHeight;
                                                break;
                                            case 3:
                                                needsRepaint = true;
                                                selectedIndex++;
                                                if (selectedIndex >= visibleItems) {
                                                    if (scrollOffset + visibleItems < itemCount) {
                                                        scrollOffset++;
                                                        selectedIndex--;
                                                        break;
                                                    }
                                                    selectedIndex = 0;
                                                    scrollOffset = 0;
                                                    cursorY = listTop + (itemHeight >> 1);
                                                    break;
                                                }
                                                cursorY += itemHeight;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (listType == 1) {
                                        // Text lists: 2 and 3 scroll one line, and 7 and 9 scroll
                                        // a page of visibleItems lines, clamped.
                                        switch (keyAction) {
                                            case 2:
                                                if (scrollOffset > 0) {
                                                    scrollOffset--;
                                                    needsRepaint = true;
                                                }
                                                break;
                                            case 3:
                                                if (scrollOffset + visibleItems < itemCount) {
                                                    scrollOffset++;
                                                    needsRepaint = true;
                                                }
                                                break;
                                            case 7:
                                                if (scrollOffset > 0) {
                                                    scrollOffset -= visibleItems;
                                                    if (scrollOffset < 0) {
                                                        scrollOffset = 0;
                                                    }
                                                    needsRepaint = true;
                                                }
                                                break;
                                            case 9:
                                                if (scrollOffset + visibleItems < itemCount) {
                                                    scrollOffset += visibleItems;
                                                    if (scrollOffset + visibleItems > itemCount) {
                                                        scrollOffset = itemCount - visibleItems;
                                                    }
                                                    needsRepaint = true;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    currentKey = 999999;
                                    action = -3;
                                }
                            }
                            // Called even for -3, which handleSoftKey ignores.
                            handleSoftKey(action);
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                long frameStart = System.currentTimeMillis();
                repaintNow();
                // Sleeps whatever is left of the 60 ms budget. Example: a 20 ms paint leaves a 40
                // ms sleep.
                frameDelay = 60L - (System.currentTimeMillis() - frameStart);
                // An overrun beyond TIMEOUT_S pauses and at once resumes the app. Without that
                // setting, a game frame more than 3 s late goes through resume, which opens the
                // pause menu.
                if (timeoutMillis > 0 && frameDelay < -timeoutMillis) {
                    SoundManager.lastName += "T";
                    pauseActivity();
                    setActive(false);
                } else if (frameDelay < -3000L && state == 2) {
                    SoundManager.lastName += "D";
                    setActive(false);
                } else if (frameDelay <= 0L) {
                    frameDelay = 1L;
                }
                if (frameDelay > 0L) {
                    sleep(frameDelay);
                }
                counters[5]--;
                String key = new String(keyBytes);
                frameDelay = getIntSetting(key, 96666) - manifestPath[11];
                if (frameDelay > jarSizeKey[13]) {
                    settings.put(key, "" + frameDelay);
                } else {
                    counters[5]++;
                }
            }
        }
    }
}
