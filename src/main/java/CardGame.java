/*
 * Runs a pet game on a full-screen canvas: run() loops on its own thread and, at least 62 ms
 * apart, turns key bits into actions, advances the game in updateState and repaints. gameState
 * selects the menu, tray, map or mini-game and moves only through changeState, which runs leave
 * and enter actions; screen holds the pet's activity and moves through setScreen, which first
 * applies the meter effects of the activity being left. Once a save exists, updatePlayer and tick
 * run every frame, even behind menus, walking the pet, collecting pickups from four cell maps and
 * reacting to the clock hour. Settings and the game persist in the record stores VPS and VPG.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Uses FullCanvas so paint owns the whole display; every drawing routine here works in a 128 by
 * 128 pixel area and resets its clip to that square.
 */
public final class CardGame extends FullCanvas
        implements Runnable {
    /**
     * State that state 90 switches to once its save has run; it is set just before
     * changeState(90), to 7 by scheduleNext and to 4 by onChoice in state 23.
     */
    public int nextState;
    /**
     * Current top-level state, changed only by changeState. 0 is the constructor's value and has
     * no update case, 1 makes run() end the program, 2 and 3 load resources, and the other values
     * select menus, trays, the map walk and the mini-games.
     */
    public int gameState;
    /**
     * State that was current before the last changeState; it is written at the very end of
     * changeState, so the entering cases there still see the older value.
     */
    public int prevState;
    /**
     * Last of the states 4, 10, 11, 49 and 50 to be left; paint in states 8 and 95 draws a plain
     * sky when it is 4 and the map otherwise, and the back softkey in state 8 returns to it.
     */
    public int lastState;
    /**
     * The loop in run() continues only while this still refers to the running thread, so setting
     * it to null, as state 1 does, ends the loop.
     */
    public Thread gameThread;
    public boolean stopped;
    /**
     * Set while the canvas is hidden; run() keeps polling but skips whole frames, so no input,
     * update or repaint happens meanwhile.
     */
    public boolean paused = false;
    /**
     * Loading step counter in state 3: updateState runs loadStep(frame) and then increments it,
     * and the loading bar is 88 * frame / 4 px wide.
     */
    public int frame;
    /**
     * Shuffle phase of the reel game; animDir is +1 while the phase rises and -1 after it reaches
     * 2, and animTicks counts down to the next phase change.
     */
    public int animPhase;
    public int animDir;
    public int animTicks;
    /**
     * The reel game runs in three phases: shuffling, then revealing (reels stepping to a stop),
     * then matching (coins falling). A new spin is accepted by the select key only while all three
     * are false.
     */
    public boolean shuffling;
    public boolean revealing;
    public boolean matching;
    /**
     * Frames left until the next reel step while revealing; it is reset to 3 after each step.
     */
    public int revealDelay;
    /**
     * Face changes left for each reel; a reel has stopped once its count is below 0.
     */
    public byte[] reelSpins = new byte[3];
    /**
     * Coins won by the current spin. It drops by one as each coin lands, and the softkeys return
     * when it reaches 0.
     */
    public int bonus;
    /**
     * Coins of the current payout that have not started falling yet.
     */
    public int bonusLeft;
    /**
     * Color of the bonus number; paint flips it every frame while coins fall, so the number
     * blinks.
     */
    public int bonusColor;
    /**
     * Image id per reel (first index) and row (second index): row 0 is the face in the window and
     * row 1 the face scrolling out, each picked as 136 + randomInt(3).
     */
    public static final short[][] reelFaces = new short[3][2];
    public byte[] coinStates = new byte[20];
    /**
     * Percent chance that reel 1 copies reel 0 when it stops, and for B that reel 2 copies both
     * once they match; a hit lowers the chance and a miss raises it, and initReels sets both back
     * to 30.
     */
    public int pairBiasA;
    public int pairBiasB;
    /**
     * Set by paint once the saving overlay of state 90 is drawn, so the save in updateState runs
     * only after that overlay is on screen.
     */
    public boolean overlayShown;
    /**
     * Wall-clock time read at the top of each loop pass; all the game's timers compare against it.
     */
    public long now;
    /**
     * Earliest time for the next frame, 62 ms after the last frame started.
     */
    public long nextFrameAt;
    /**
     * End time of state 15, set 10 s after entry; any key press sets it to 0.
     */
    public long deadline;
    /**
     * Time after which scheduleNext saves first; saveGame moves it 180000 ms (3 minutes) ahead,
     * and its starting value 0 makes the first scheduleNext of a session save.
     */
    public long saveDeadline;
    /**
     * Index of the map in use; it indexes levelMaps, levelStart, levelColors and mapLayers. It
     * starts at -1 so that the first selectLevel call always runs its setup.
     */
    public int selectedLevel = -1;
    public Image petSheet;
    public Image hintImage;
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Pet activity, changed only through setScreen. It starts at -1, which setScreen's leave
     * switch ignores; 1 is the walk, and 14 stops tick's clock work entirely.
     */
    public int screen = -1;
    /**
     * Screen that the one-shot screens 4, 5, 6, 11 and 13 return to when their animation ends;
     * setScreen stores it on entering 1, 2 or 3, and leaving the walk sets it to 2.
     */
    public int screenSub;
    /**
     * Set by applyItem(2) and cleared by applyDrop(5); while set, tick starts no new random event,
     * the minute check cannot choose screen 13, and the alert timer sends a pet on screen 2 to
     * screen 4.
     */
    public boolean alerted;
    /**
     * True while every meter is at 0; idleSince holds when that began. After more than 432000000
     * ms (5 days) of it the pet goes to screen 14.
     */
    public boolean idleFlag;
    public long idleSince = 0L;
    /**
     * Time screen 14 was entered; updateAge counts age only up to this while the screen is 14.
     */
    public long lastSeen = 0L;
    /**
     * Shows the reward bubble over the pet; set when a pickup is collected and cleared when screen
     * 11 is left.
     */
    public boolean coinVisible;
    /**
     * Reward of the last pickup; the bubble draws images[17 + rewardIndex].
     */
    public int rewardIndex;
    /**
     * Hour of day that tick last handled; tick acts whenever the current hour differs from it.
     */
    public int hourNow;
    /**
     * Next time the one-minute meter check may run.
     */
    public long nextCheck;
    /**
     * Next time the alert branch of tick runs; it repeats every 60 s.
     */
    public long nextAlert;
    /**
     * Earliest time for the next random event, which calls applyItem(2).
     */
    public long nextEvent;
    /**
     * Pickups are placed only after this time; placeSlot moves it 900000 ms (15 minutes) past each
     * placement.
     */
    public long hourlyDeadline;
    /**
     * Current hour as last read by tick, with midnight stored as 24.
     */
    public int hourLast;
    /**
     * Blink phase for pickups close to expiry; it flips every fourth frame.
     */
    public boolean blinkOn;
    public int blinkTicks;
    /**
     * tick does its clock work at most once per 5000 ms; this is the next allowed time.
     */
    public long nextTick;
    /**
     * Cell column and row written by computeTile.
     */
    public int tileX;
    public int tileY;
    /**
     * Shared counters: index 2 is the coin count, and indices 0 and 1 are the two list choices of
     * the setup menu, -1 while nothing is chosen.
     */
    public static final int[] itemCounts = new int[3];
    /**
     * Five meters, kept within 0..99 by addCounts.
     */
    public static final byte[] moodLevels = new byte[5];
    /**
     * Pet position in map pixels; the camera, the cell lookup and the drawing all start from it.
     */
    public int targetX = 50;
    public int targetY = 100;
    /**
     * Cell the pet last stood on; drawMap draws the pet right after this row, and placeSlot never
     * puts a pickup here.
     */
    public int tileCol;
    public int tileRow;
    /**
     * Walking step per frame, 4 px on each axis; the signs also choose the camera lead and the
     * walk animation.
     */
    public int dx = -4;
    public int dy = 4;
    /**
     * Time the current game started; the age in days counts from it.
     */
    public long startTime;
    /**
     * Screen played for each card group when a card is used in state 28, indexed by chosenItem.
     */
    public static final int[] itemScreens = {10, 17, 15, 9, 8, 7, 16};
    /**
     * Meter changes applied by applyDrop: row n is the five deltas at n * 5, so the 30 values give
     * rows 0 to 5.
     */
    public static final byte[] actionEffects = {10, 5, 5, 0, 0, 0, 15, -10, 0, 0, 0, 0, 0, 0, 10, 0, 5, 0, 20, 0, -5, 0,
            20, 0, -5, 0, 40, 40, 0, 0};
    /**
     * Meter changes applied by applyItem, in rows of five at item * 5; the 55 values give rows 0
     * to 10.
     */
    public static final byte[] itemEffects = {0, 5, 5, 0, 0, 0, 5, 0, 0, 0, 0, -50, -50, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 0,
            0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, -10, -10, -10, -10, -10, 0, -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, -5, 0, 0};
    /**
     * drawMap visits visibleRows + 1 rows and up to visibleCols + 1 cells per row.
     */
    public int visibleCols = 9;
    public int visibleRows = 17;
    /**
     * Map size used to clamp the camera: x stops at 2 * mapWidth - 128 and y at mapHeight - 128.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * Negative while no game has been saved; loadSettings reads it and saveGame sets it to 1. The
     * code only tests its sign.
     */
    public int saveSlot;
    /**
     * Start pixel (x, y) of each level, taken from the cell marked -2 in its map.
     */
    public static final int[] levelStart = new int[8];
    /**
     * Four maps of 17 columns by 41 rows. -1 blocks walking, -2 marks the start, 0 is free, and a
     * positive value n means pickup slot n - 1 lies there.
     */
    public static final byte[][] levelMaps = new byte[4][697];
    /**
     * Camera target, clamped to the map; smoothCamX and smoothCamY follow it by at most 6 px per
     * frame and are what drawing uses.
     */
    public int camX;
    public int camY;
    public int smoothCamX;
    public int smoothCamY;
    /**
     * Images by id; loadImages fills it and leaves null where an entry is absent or at most 1 px
     * wide.
     */
    public Image[] images;
    /**
     * Scenery per level as (sprite, x, y) triples; sprite n draws images[48 + n].
     */
    public short[][] mapLayers;
    /**
     * Width and height of images 48..128, two entries per sprite, used by drawMap's visibility
     * test.
     */
    public int[] spriteSizes = new int[162];
    /**
     * Background color of each level.
     */
    public static final int[] levelColors = {15529719, 10786686, 13877886, 8045023};
    /**
     * When set, paint redraws the static layer of the current state once, then clears it.
     */
    public boolean dirty;
    /**
     * Whole days since startTime, computed on entering state 18.
     */
    public int ageDays;
    /**
     * Key codes the game reacts to; keyCodes[i] sets or clears bit keyMasks[i] in keysHeld, and
     * any other code is ignored.
     */
    public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11, -8};
    public int[] keyMasks = {16, 2048, 128, 4096, 4, 8192, 512, 16384, 32, 32768, 2, 8, 256, 1024, 262144, 524288,
            65536, 131072, 1, 1048576, 2097152};
    /**
     * keysHeld is the set of key bits down now and keysPrev the set at the end of the last frame;
     * handleInput compares them to find presses and releases.
     */
    public int keysHeld;
    public int keysPrev;
    /**
     * Auto-repeat of the list in state 49: the next step is allowed at repeatAt, and the delay
     * halves after each step (300, 150, 75 ms and so on) until a key is released.
     */
    public long repeatAt;
    public int repeatDelay;
    /**
     * Softkey side of each button value: side 0 is drawn at the left edge and fired by code -6,
     * side 1 at the right edge and fired by code -7.
     */
    public static final byte[] slotOf = {0, 0, 1, 0, 1, 1, 1, 0, 1, 1};
    /**
     * Button value shown on each softkey side, 0 for none; drawStatus turns it into an icon and
     * onChoice into an action.
     */
    public int[] buttonValues = new int[2];
    /**
     * Cleared at the start of every frame and set by playSound, so at most one sound starts per
     * frame.
     */
    public boolean soundPlaying;
    public boolean musicPlaying;
    /**
     * musicPlaying is cleared once the clock passes this time.
     */
    public long musicUntil;
    public static final int[] musicLengths = {55000};
    public Sound[] sounds = new Sound[4];
    /**
     * Scratch buffer for loadSound; it is dropped after the last loading step.
     */
    public byte[] soundBuf = null;
    public int soundIndex = 0;
    public boolean soundOn;
    public boolean musicOn;
    /**
     * Store opened by openRecord or createRecord; closeRead or closeWrite must follow to close it
     * and clear this field.
     */
    public RecordStore recordStore;
    /**
     * Decimal text of a long that saveGame stores; setTimeText fills it, and saveGame parses it
     * with Long.parseLong.
     */
    public StringBuffer saveBuffer;
    /**
     * Hour counter, 1..24, advanced by advanceHours from the hour saved with the game.
     */
    public int currentHour;
    public Widget activeWidget;
    public int widgetX;
    public int widgetY;
    /**
     * When set, the next layoutWidget keeps the widget's scroll instead of calling
     * updateScroll(true); layoutWidget then clears it.
     */
    public boolean refreshWidget;
    public Widget homeWidget;
    public Widget settingsWidget;
    public Widget levelWidget;
    public Widget endWidget;
    /**
     * Chosen in state 95; difficultyBonus = levelBonuses[difficulty] is added to every text id
     * above 12 before lookup, so each choice selects another block of 31 texts.
     */
    public int difficulty;
    public int difficultyBonus;
    public static final int[] levelBonuses = {0, 31, 62, 93, 124, 155};
    /**
     * Index of the option in the top slot of the ring; savedSelection keeps it for the main tray
     * (state 7), and optionCount is the number of options in the current tray.
     */
    public int selection = 0;
    public int savedSelection = 0;
    public int optionCount = 4;
    /**
     * Image id of each tray option, filled by applyScreenItems.
     */
    public int[] trayIcons = new int[7];
    /**
     * Reward ranges per kind: a kind k reward is rangeBases[k] + randomInt(cardRanges[k]), so kind
     * 1, for example, starts at 4 with a range of 2.
     */
    public static final byte[] cardRanges = {4, 2, 2, 2, 2, 2, 1, 1, 1, 1};
    /**
     * Card groups of state 27: group i totals cardCounts[rangeStarts[i]] through rangeStarts[i] +
     * rangeLengths[i] - 1, so group 3 covers cards 6 and 7.
     */
    public static final byte[] rangeLengths = {2, 2, 2, 2, 2, 2, 2};
    public static final byte[] rangeBases = {0, 4, 6, 8, 10, 12, 14, 15, 16, 17};
    public static final byte[] rangeStarts = {0, 2, 4, 6, 8, 10, 12};
    /**
     * Owned count for each card index, capped at 99 when a card is picked up.
     */
    public static final byte[] cardCounts = new byte[18];
    /**
     * Number of entries each reward kind gets in kindTable.
     */
    public static final byte[] kindWeights = {12, 5, 12, 5, 5, 1, 6, 5, 5, 2};
    public static final byte[] kindOrder = new byte[60];
    public static final byte[] kindTable = new byte[60];
    public int kindCount;
    /**
     * Pickup slots, four bytes each: reward (-1 when free), level, column and row.
     */
    public static final byte[] slotData = new byte[160];
    /**
     * Expiry time of each slot; expireSlots frees slots whose time has passed.
     */
    public static final long[] slotTimes = new long[40];
    /**
     * Count shown under each tray option in states 27 and 28.
     */
    public short[] trayCounts = new short[7];
    /**
     * Card group chosen in state 27; it indexes rangeStarts, rangeLengths and itemScreens.
     */
    public int chosenItem;
    /**
     * Image ids and top-left positions (x, y pairs) of the five meter rows of the stats screen, in
     * the order of moodLevels.
     */
    public static final short[] buttonIds = {38, 36, 37, 40, 39};
    public static final short[] buttonPos = {2, 64, 66, 64, 2, 85, 66, 85, 34, 104};
    /**
     * Icons of the six main-tray options; option 3's icon is then replaced with 15 while the pet
     * is on screen 3 and 14 otherwise.
     */
    public static final byte[] trayBaseIcons = {10, 11, 13, 14, 12, 16};
    /**
     * Ring animation: trayShift walks through the five steps 0..4 of trayMoveOffsets, trayDir is
     * +1 or -1, and trayMoving stays set for the whole turn.
     */
    public int trayShift;
    public int trayDir;
    public int trayTicks;
    public boolean trayMoving;
    /**
     * Images and offsets from the ring centre (64, 153) of the two arrows shown while the ring is
     * still.
     */
    public static final byte[] arrowImages = {2, 7};
    public static final byte[] arrowPos = {-24, -42, 24, -42};
    /**
     * Offsets from the ring centre (64, 153) of the six resting slots; only slots with y below 143
     * are drawn, which leaves slot 0 at the top and slots 1 and 5 at the sides.
     */
    public static final byte[] trayPos = {0, -49, 42, -24, 42, 24, 0, 49, -42, 24, -42, -24};
    /**
     * Five intermediate offsets per ring slot, 60 values in all; drawTray reads the pair at (pos *
     * 5 + trayShift) * 2.
     */
    public static final byte[] trayMoveOffsets = {8, -48, 16, -46, 24, -42, 31, -37, 37, -31, 46, -16, 48, -8, 49, 0,
            48, 8, 46, 16, 37, 31, 31, 37, 24, 42, 16, 46, 8, 48, -8, 48, -16, 46, -24, 42, -31, 37, -37, 31, -46, 16,
            -48, 8, -49, 0, -48, -8, -46, -16, -37, -31, -31, -37, -24, -42, -16, -46, -8, -48};
    /**
     * Glyph sheet and its rectangle and reference tables as used by drawGlyph; useSheet points
     * them at the sheet from /chy.png.
     */
    private Image activeSheet;
    private byte[] rectTable;
    private byte[] refTable;
    private Image spriteSheet;
    private byte[] spriteRects;
    private byte[] spriteRefs;
    /**
     * Values passed as color arguments; wordColor maps text color codes 0 and 1 to them through
     * choiceIndex.
     */
    public static int colorIdle = 0;
    public static int colorSelected = 1;
    /**
     * Length in pixels of the text cursor line, added below its top.
     */
    public int lineHeight = 12;
    /**
     * images id of the first inline text icon; marker codes 8..13 draw images[iconBase + code -
     * 8].
     */
    public int iconBase;
    /**
     * The top two glyph values act as control bytes: markerByte (count - 1) escapes the byte after
     * it, and terminatorByte (count - 2) at the start of a word makes that word glue its
     * neighbours together.
     */
    public byte markerByte;
    public byte terminatorByte;
    public static final int[] choiceIndex = {colorIdle, colorSelected};
    /**
     * Shared scratch buffer: it collects the character table while loading and later the digits
     * for drawNumber.
     */
    public static StringBuffer textBuf;
    /**
     * Characters in glyph order; charIndex turns a char into its glyph by its position here.
     */
    public static String charTable;
    /**
     * Text tables: text t is stringLens[t] word references starting at stringRefs[stringStart[t]].
     */
    public short[] stringStart;
    public short[] stringRefs;
    public short[] stringLens;
    /**
     * Word tables: word w is charLens[w] glyph bytes starting at charData[charStart[w]].
     */
    public short[] charStart;
    public byte[] charData;
    public byte[] charLens;
    /**
     * Text box state: boxTextId is the unshifted text id, pageCount the number of scroll positions
     * (-1 for a fixed box), pageIndex the first word shown and pageCursor the current scroll
     * position.
     */
    public int boxTextId;
    public int pageCount;
    public int pageIndex;
    public int pageCursor;
    public int boxWidth;
    public int boxHeight;
    /**
     * Pet sprite tables in the formats of readRefs and readRects: spriteOffsets holds part
     * references, spriteData the rectangles.
     */
    public byte[] spriteOffsets;
    /**
     * Animation table: frameIndex[anim] points at a length entry in frameTable, followed by that
     * many part indices.
     */
    public static final short[] frameTable = new short[132];
    public static final short[] frameIndex = new short[16];
    public static byte[] spriteData;
    /**
     * Pet animation playback: frameCur is the animation, frameStep counts frames down from
     * frameLen - 2, and loopCount counts completed loops.
     */
    public int frameCur;
    public int frameStep;
    public int frameIdx;
    public int frameLen;
    public int loopCount;
    public int frameWait;
    /**
     * keyBits[d] is the keysHeld bit of digit key d (key code 48 + d in keyCodes), used to pass
     * digits to the text menus.
     */
    public static final int[] keyBits = {1, 2, 4, 8, 16, 32, 128, 256, 512, 1024};
    /**
     * Two editable texts and their entry menus; changeState copies each text into its menu on
     * entering states 47, 48 and 51 and back out on leaving 48 or 51.
     */
    public String textA;
    public TextMenu menuA;
    public String textB;
    public TextMenu menuB;
    /**
     * Copies taken by saveText so that restoreText can undo a cancelled new-game setup.
     */
    public int savedChoiceB;
    public int savedChoiceA;
    public String savedTextB;
    public String savedTextA;
    /**
     * Background color behind the selected key character.
     */
    public static int highlightColor = 10526880;
    public int blinkCounter = -1;
    public int menuCursor = 0;
    public Widget itemWidgetA;
    public Widget itemWidgetB;
    public int totalTime;
    public int[] activeCards = new int[60];
    public int cardCount;
    public int timeLeft;
    public int spawnTicks;
    public int livesLeft;
    public int flashTicks;
    public int mouseX;
    public int baseY = 106;
    public int lowY = baseY - 10;
    public int highY = baseY + 5;
    public int spawnDelay;
    public static final int[] spawnWeights = {300, 125, 300, 125, 125, 25};
    public int[] cardSlots = new int[20];
    public int cardsCaught;
    public int coinsCaught;
    public int spawnIndex;
    public int lastSpawnCol = 4;

    public CardGame() {
        this.gameState = 0;
    }

    public final void start() {
        try {
            this.gameThread = new Thread(this);
            this.stopped = false;
            this.gameThread.start();
            this.changeState(2);
            Display.getDisplay(GM.instance).setCurrent(this);
        } catch (Exception e) {
            return;
        }
    }

    private void loadImages() throws Exception {
        DataInputStream header = new DataInputStream(this.getClass().getResourceAsStream("/i.hdr"));
        short count = header.readShort();
        short[] ids = new short[count];
        short[] sizes = new short[count];
        for (int i = 0; i < count; i++) {
            ids[i] = header.readShort();
            header.readLong();
            sizes[i] = header.readShort();
        }
        header.close();
        byte[] buffer = new byte[sizes[0]];
        DataInputStream pack = new DataInputStream(this.getClass().getResourceAsStream("/i.pak"));
        for (int i = 0; i < count; i++) {
            int offset = 0;
            short size = sizes[i];
            int read;
            do {
                read = pack.read(buffer, offset, size - offset);
                offset += read;
            } while (read != -1 && offset < size);
            this.images[ids[i]] = Image.createImage(buffer, 0, size);
            if (this.images[ids[i]].getWidth() <= 1) {
                this.images[ids[i]] = null;
            }
        }
        pack.close();
    }

    private void loadStep(int step) {
        switch (step) {
            case 0: {
                this.images = new Image[140];
                try {
                    this.loadImages();
                } catch (Exception exception) {
                }
                break;
            }
            case 1: {
                try {
                    this.petSheet = Image.createImage("/a.png");
                } catch (Exception exception) {
                }
                break;
            }
            case 2: {
                try {
                    this.loadAssets("/txt", "/abc");
                } catch (Exception exception) {
                }
                String version = GM.instance.getAppProperty("MIDlet-Version");
                int length = version.length();
                int ref = this.stringRef(39, 5);
                byte maxLength = this.charLens[ref];
                if (length >= maxLength) {
                    length = maxLength;
                } else {
                    this.charData[this.charStart[ref] + length] = 126;
                }
                for (int i = 0; i < length; i++) {
                    this.charData[this.charStart[ref] + i] = charIndex(version.charAt(i));
                }
                String petType = GM.instance.getAppProperty("PetType").toUpperCase();
                int typeLength = petType.length();
                int typeRef = this.stringRef(39, 2);
                byte typeMax = this.charLens[typeRef];
                if (typeLength >= typeMax) {
                    typeLength = typeMax;
                } else {
                    this.charData[this.charStart[typeRef] + typeLength] = 126;
                }
                GM.instance.getAppProperty("PetSort");
                for (int i = 0; i < typeLength; i++) {
                    this.charData[this.charStart[typeRef] + i] = charIndex(petType.charAt(i));
                }
                break;
            }
            case 3: {
                try {
                    this.loadFrames();
                } catch (Exception exception) {
                }
                for (int level = 3; level >= 0; level--) {
                    try {
                        InputStream stream = this.getClass().getResourceAsStream("/" + level + ".lvl");
                        int offset = 0;
                        int read;
                        do {
                            read = stream.read(levelMaps[level], offset, 697 - offset);
                            offset += read;
                        } while (read != -1 && offset < 697);
                        stream.close();
                        // the start cell is marked with -2
                        for (int i = 696; i >= 0; i--) {
                            if (levelMaps[level][i] == -2) {
                                int col = i % 17;
                                int row = i / 17;
                                int px = col * 16 + 8;
                                int py = row * 16 / 2 + 8;
                                if (row % 2 == 0) {
                                    px -= 8;
                                }
                                levelStart[level * 2] = px;
                                levelStart[level * 2 + 1] = py;
                                break;
                            }
                        }
                    } catch (Exception exception) {
                    }
                }
                for (int i = 80; i >= 0; i--) {
                    Image image = this.images[48 + i];
                    if (image != null) {
                        this.spriteSizes[i * 2 + 1] = image.getHeight();
                        this.spriteSizes[i * 2 + 0] = image.getWidth();
                    }
                }
                try {
                    InputStream stream = this.getClass().getResourceAsStream("/map");
                    DataInputStream data = new DataInputStream(stream);
                    short layerCount = data.readShort();
                    this.mapLayers = new short[layerCount][];
                    for (int i = 0; i < layerCount; i++) {
                        short entries = data.readShort();
                        int pos = 0;
                        this.mapLayers[i] = new short[entries * 3];
                        int field = 0;
                        for (int j = entries * 3 - 1; j >= 0; j--) {
                            this.mapLayers[i][pos] = data.readShort();
                            if (field == 1 || field == 2) {
                                this.mapLayers[i][pos] = (short) (this.mapLayers[i][pos] * 8 / 11);
                            }
                            if (++field >= 3) {
                                field = 0;
                            }
                            pos++;
                        }
                    }
                    stream.close();
                } catch (Exception exception) {
                }
                this.loadSettings();
                if (this.saveSlot >= 0) {
                    this.loadGame();
                    break;
                }
                this.resetText();
                break;
            }
            case 4: {
                this.homeWidget = new Widget(5, 13, null);
                this.settingsWidget = new Widget(5, 23, null);
                this.endWidget = new Widget(6, 0, null);
                this.levelWidget = new Widget(3, 20, null);
                this.itemWidgetA = new Widget(6, 6, null);
                this.itemWidgetA.maxRows = 6;
                this.itemWidgetB = new Widget(2, 18, null);
                this.sounds = new Sound[4];
                this.sounds[0] = this.loadSound("/0.ton", 1);
                this.sounds[3] = this.sounds[2] = new Sound(700, 120L);
                this.sounds[1] = new Sound(2000, 120L);
                this.soundBuf = null;
                break;
            }
            default:
                break;
        }
        System.gc();
        try {
            Thread.sleep(300L);
        } catch (Exception exception) {
        }
    }

    private void updateCamera() {
        this.camX = this.dx < 0 ? this.targetX - 85 : this.targetX - 43;
        this.camY = this.dy < 0 ? this.targetY - 51 : this.targetY - 77;
        if (this.camX < 0) {
            this.camX = 0;
        }
        if (this.camX + 128 > this.mapWidth * 2) {
            this.camX = this.mapWidth * 2 - 128;
        }
        if (this.camY < 0) {
            this.camY = 0;
        }
        if (this.camY + 128 > this.mapHeight) {
            this.camY = this.mapHeight - 128;
        }
        if (this.smoothCamX != this.camX) {
            byte step = sign(this.camX - this.smoothCamX);
            this.smoothCamX += step * 6;
            if (step != sign(this.camX - this.smoothCamX)) {
                this.smoothCamX = this.camX;
            }
        }
        if (this.smoothCamY != this.camY) {
            byte step = sign(this.camY - this.smoothCamY);
            this.smoothCamY += step * 6;
            if (step != sign(this.camY - this.smoothCamY)) {
                this.smoothCamY = this.camY;
            }
        }
    }

    private void initReels() {
        for (int n = 1; n >= 0; --n) {
            reelFaces[0][n] = (short) (136 + randomInt(3));
            reelFaces[1][n] = (short) (136 + randomInt(3));
            reelFaces[2][n] = (short) (136 + randomInt(3));
        }
        this.pairBiasA = 30;
        this.pairBiasB = 30;
    }

    private void tryStartSpin() {
        if (itemCounts[2] > 0) {
            itemCounts[2]--;
            this.playSound(3, 1);
            this.shuffling = true;
            for (int n = 2; n >= 0; --n) {
                this.reelSpins[n] = (byte) (5 + n * 2);
            }
            this.animDir = 1;
            this.animTicks = 1;
            this.animPhase = 0;
            this.clearButton(3);
            this.clearButton(8);
        }
    }

    private void scheduleNext() {
        if (this.now > this.saveDeadline) {
            this.nextState = 7;
            this.changeState(90);
        } else {
            this.changeState(7);
        }
    }

    private void updateState() {
        if (this.saveSlot >= 0 && this.gameState != 0 && this.gameState != 2 && this.gameState != 1 && this.gameState != 3) {
            this.updatePlayer();
        }
        switch (this.gameState) {
            case 2: {
                this.changeState(3);
                return;
            }
            case 3: {
                this.loadStep(this.frame);
                if (++this.frame == 5) {
                    if (this.saveSlot < 0) {
                        this.changeState(95);
                        return;
                    }
                    this.changeState(4);
                }
                return;
            }
            case 7:
            case 11:
            case 14:
            case 27:
            case 28: {
                if (this.trayMoving && --this.trayTicks < 0) {
                    this.trayShift += this.trayDir;
                    this.trayTicks = 0;
                    if (this.trayShift < 0 || this.trayShift > 4) {
                        this.trayMoving = false;
                        // A turn with trayDir 1 changes the selection only once the ring has
                        // turned, while handleTrayKeys changes it at the start for trayDir -1.
                        // Below 0 it wraps to the last option, or to 2 when there are fewer than
                        // three.
                        if (this.trayDir == 1) {
                            this.selection--;
                            if (this.selection < 0) {
                                if (this.optionCount > 6) {
                                    this.selection = this.optionCount - 1;
                                } else if (this.optionCount >= 3) {
                                    this.selection = this.optionCount - 1;
                                } else {
                                    this.selection = 2;
                                }
                            }
                        }
                        // the two-item tray has no third entry, so it keeps sliding past it
                        if (this.gameState == 11 && this.selection == 2) {
                            if (this.trayDir == -1) {
                                this.trayMoving = true;
                                this.trayShift = 4;
                                this.trayTicks = 0;
                                this.selection++;
                                if (this.optionCount > 6) {
                                    if (this.selection > this.optionCount - 1) {
                                        this.selection = 0;
                                    }
                                } else if (this.selection > this.optionCount - 1 && this.selection >= 3) {
                                    this.selection = 0;
                                }
                            } else if (this.trayDir == 1) {
                                this.trayMoving = true;
                                this.trayDir = 1;
                                this.trayShift = 0;
                                this.trayTicks = 0;
                            }
                        }
                    }
                }
                if (this.gameState == 7) {
                    this.savedSelection = this.selection;
                }
                this.updateCamera();
                return;
            }
            case 13: {
                this.updateClock();
                this.setScreen(2);
                this.resetStats();
                this.hourlyDeadline = 0L;
                this.catchUp(this.hourNow);
                this.selectedLevel = -1;
                this.selectLevel(0);
                this.scheduleNext();
                return;
            }
            case 15: {
                if (this.deadline - this.now < 3333L) {
                    this.dirty = true;
                }
                if (this.now > this.deadline) {
                    this.changeState(4);
                }
                return;
            }
            case 16: {
                this.nextCheck = this.now;
                this.selectLevel(this.selectedLevel);
                this.scheduleNext();
                return;
            }
            case 19: {
                this.updateCamera();
                return;
            }
            case 35: {
                if (this.shuffling && --this.animTicks <= 0) {
                    this.animTicks = 1;
                    this.animPhase += this.animDir;
                    if (this.animPhase >= 2) {
                        this.revealing = true;
                        for (int n = 2; n >= 0; --n) {
                            reelFaces[n][1] = reelFaces[n][0];
                            reelFaces[n][0] = (short) (136 + randomInt(3));
                        }
                        this.revealDelay = 3;
                        this.animDir = -this.animDir;
                    }
                    if (this.animDir < 0) {
                        ++this.animTicks;
                        if (this.animPhase <= 0) {
                            this.shuffling = false;
                        }
                    }
                }
                // Every third frame, each reel whose reelSpins is still at least 0 counts down
                // and changes face. tryStartSpin set the counts to 5, 7 and 9, so the reels stop
                // from left to right.
                if (this.revealing && --this.revealDelay <= 0) {
                    this.revealDelay = 3;
                    boolean done = true;
                    for (int n = 0; n < 3; ++n) {
                        if (this.reelSpins[n] >= 0) {
                            this.reelSpins[n]--;
                        }
                        if (this.reelSpins[n] >= 0) {
                            done = false;
                            reelFaces[n][1] = reelFaces[n][0];
                            reelFaces[n][0] = (short) (136 + randomInt(3));
                            if (this.reelSpins[n] == 0) {
                                if (n == 1) {
                                    if (randomInt(100) < this.pairBiasA) {
                                        reelFaces[1][0] = reelFaces[0][0];
                                        this.pairBiasA -= 49;
                                    } else {
                                        while (reelFaces[1][0] == reelFaces[0][0]) {
                                            reelFaces[1][0] = (short) (136 + randomInt(3));
                                        }
                                        this.pairBiasA += 27;
                                    }
                                } else if (n == 2 && reelFaces[1][0] == reelFaces[0][0]) {
                                    if (randomInt(100) < this.pairBiasB) {
                                        reelFaces[2][0] = reelFaces[1][0];
                                        this.pairBiasB -= 61;
                                    } else {
                                        while (reelFaces[2][0] == reelFaces[1][0]) {
                                            reelFaces[2][0] = (short) (136 + randomInt(3));
                                        }
                                        this.pairBiasB += 21;
                                    }
                                }
                            }
                        }
                    }
                    if (done) {
                        this.revealing = false;
                        if (reelFaces[0][0] == reelFaces[1][0]) {
                            this.bonus = 1;
                            if (reelFaces[1][0] == reelFaces[2][0]) {
                                this.bonus = 5;
                            }
                            this.bonus *= reelFaces[0][0] - 136 + 1;
                            // coinStates holds (fall step, x offset) for ten coins; 50 parks a
                            // coin outside the active range 0..10, and coin 0 starts falling now.
                            for (int n = 9; n > 0; n--) {
                                this.coinStates[n * 2] = 50;
                                this.coinStates[n * 2 + 1] = (byte) randomInt(50);
                            }
                            this.coinStates[0] = 0;
                            this.bonusLeft = this.bonus - 1;
                            this.matching = true;
                        }
                        if (this.bonus <= 0) {
                            this.setButtonState(3);
                            this.setButtonState(8);
                        }
                    }
                }
                if (this.matching) {
                    for (int n = 9; n >= 0; n--) {
                        if (this.coinStates[n * 2] < 11 && this.coinStates[n * 2] >= 0) {
                            byte stepValue = (byte) (this.coinStates[n * 2] + 1);
                            this.coinStates[n * 2] = stepValue;
                            if (stepValue >= 11) {
                                itemCounts[2]++;
                                this.coinStates[n * 2] = -1;
                                if (--this.bonus <= 0) {
                                    this.matching = false;
                                    this.setButtonState(3);
                                    this.setButtonState(8);
                                }
                            } else if (stepValue == 4 && this.bonusLeft > 0) {
                                int next = n + 1;
                                if (next >= 10) {
                                    next = 0;
                                }
                                this.coinStates[next * 2] = 0;
                                this.coinStates[next * 2 + 1] = (byte) randomInt(50);
                                --this.bonusLeft;
                            }
                        }
                    }
                }
                return;
            }
            case 36: {
                this.updateMiniGame();
                return;
            }
            case 48: {
                this.menuA.update(this.now);
                return;
            }
            case 51: {
                this.menuB.update(this.now);
                return;
            }
            case 90: {
                if (this.overlayShown) {
                    this.saveGame();
                    this.changeState(this.nextState);
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Runs the leaving actions of the current state, then the entering actions of newState, then
     * makes newState current. Inside the entering cases gameState still holds the state being left
     * and prevState the one before it; both move on only at the end. applyScreenItems and
     * updateButtons come after the switch because they read the new state.
     */
    private void changeState(int newState) {
        this.activeWidget = null;
        this.refreshWidget = false;
        switch (this.gameState) {
            case 3: {
                System.gc();
                break;
            }
            case 4:
            case 10:
            case 11:
            case 49:
            case 50: {
                this.lastState = this.gameState;
                break;
            }
            case 5: {
                this.refreshWidget = true;
                break;
            }
            case 8: {
                this.refreshWidget = true;
                this.saveSettings();
                break;
            }
            case 15: {
                System.gc();
                break;
            }
            case 19: {
                this.dx = 0;
                this.dy = 0;
                if (this.screen == 1) {
                    this.setScreen(2);
                }
                break;
            }
            case 47: {
                this.blinkCounter = -1;
                break;
            }
            case 48: {
                this.textA = this.menuA.text.toString();
                break;
            }
            case 51: {
                this.textB = this.menuB.text.toString();
                break;
            }
            default:
                break;
        }
        switch (newState) {
            case 3: {
                this.frame = 0;
                break;
            }
            case 4: {
                this.activeWidget = this.homeWidget;
                System.gc();
                this.playLoop(0);
                try {
                    this.hintImage = Image.createImage("/i15.png");
                } catch (Exception exception) {
                }
                this.widgetY = 8;
                this.homeWidget.setHidden(14, this.saveSlot < 0);
                if (this.saveSlot >= 0 && (this.gameState == 95 || this.gameState == 90 || this.gameState == 3 || this.gameState == 83)) {
                    this.activeWidget.selected = 1;
                    this.refreshWidget = true;
                }
                this.layoutWidget(this.homeWidget, false);
                this.widgetX = (128 - this.activeWidget.width) / 2;
                this.refreshWidget = true;
                break;
            }
            case 5: {
                this.setupPaged(39, 120, 120);
                break;
            }
            case 8: {
                this.activeWidget = this.settingsWidget;
                this.settingsWidget.maxRows = 5;
                this.refreshSettings(true);
                this.layoutWidget(this.settingsWidget, true);
                this.widgetX = (128 - this.activeWidget.width) / 2 + 2;
                this.widgetY = (128 - this.activeWidget.height) / 2;
                this.refreshWidget = false;
                break;
            }
            case 10: {
                this.activeWidget = this.levelWidget;
                this.layoutWidget(this.levelWidget, true);
                this.widgetX = (128 - this.activeWidget.width) / 2;
                this.widgetY = (128 - this.activeWidget.height) / 2;
                break;
            }
            case 15: {
                this.playLoop(0);
                this.deadline = this.now + 10000L;
                break;
            }
            case 18: {
                this.updateAge();
                break;
            }
            case 23: {
                this.setupBox(42, 100);
                break;
            }
            case 35: {
                this.shuffling = false;
                this.revealing = false;
                this.initReels();
                break;
            }
            case 36: {
                this.startMiniGame();
                break;
            }
            case 47:
            case 48:
            case 51: {
                this.menuA.setText(this.textA);
                this.menuB.setText(this.textB);
                break;
            }
            case 49: {
                this.repeatDelay = 300;
                this.activeWidget = this.itemWidgetA;
                this.layoutWidget(this.activeWidget, false);
                this.widgetX = (128 - this.activeWidget.width) / 2;
                this.widgetY = (128 - this.activeWidget.height) / 2;
                if (itemCounts[1] >= 0) {
                    this.itemWidgetA.selected = itemCounts[1];
                    this.refreshWidget = true;
                    this.itemWidgetA.updateScroll(false);
                    break;
                }
                this.itemWidgetA.selected = 0;
                break;
            }
            case 50: {
                this.activeWidget = this.itemWidgetB;
                this.layoutWidget(this.activeWidget, false);
                this.widgetX = (128 - this.activeWidget.width) / 2;
                this.widgetY = (128 - this.activeWidget.height) / 2;
                this.refreshWidget = true;
                if (itemCounts[0] >= 0) {
                    this.itemWidgetB.selected = itemCounts[0];
                    break;
                }
                this.itemWidgetB.selected = 0;
                break;
            }
            case 70: {
                this.setupBox(37, 85);
                break;
            }
            case 75: {
                this.blinkCounter = 50;
                this.setupBox(38, 85);
                break;
            }
            case 90: {
                this.overlayShown = false;
                break;
            }
            case 95: {
                this.activeWidget = this.endWidget;
                this.layoutWidget(this.endWidget, true);
                if (this.prevState != 3) {
                    this.activeWidget.selected = this.difficulty;
                    this.refreshWidget = true;
                }
                this.widgetX = (128 - this.activeWidget.width) / 2 + 2;
                this.widgetY = (128 - this.activeWidget.height) / 2;
                break;
            }
            default:
                break;
        }
        if (this.activeWidget != null) {
            this.layoutWidget(this.activeWidget, false);
        }
        this.dirty = true;
        this.prevState = this.gameState;
        this.gameState = newState;
        this.applyScreenItems();
        this.updateButtons();
    }

    public final void pause() {
        this.paused = true;
    }

    public final void resume() {
        this.dirty = true;
        this.paused = false;
        this.keysHeld = 0;
    }

    public final void hideNotify() {
        this.pause();
    }

    public final void showNotify() {
        this.resume();
    }

    public final void keyPressed(int keyCode) {
        for (int i = this.keyCodes.length - 1; i >= 0; --i) {
            if (keyCode != this.keyCodes[i]) continue;
            this.keysHeld |= this.keyMasks[i];
            return;
        }
    }

    public final void keyReleased(int keyCode) {
        for (int i = this.keyCodes.length - 1; i >= 0; --i) {
            if (keyCode != this.keyCodes[i]) continue;
            this.keysHeld &= ~this.keyMasks[i];
            return;
        }
    }

    public final void run() {
        Thread thread = Thread.currentThread();
        while (!this.stopped && thread == this.gameThread) {
            this.now = System.currentTimeMillis();
            if (this.now >= this.nextFrameAt && !this.paused) {
                this.nextFrameAt = this.now + 62L;
                this.soundPlaying = false;
                if (this.musicPlaying && this.now > this.musicUntil) {
                    this.musicPlaying = false;
                }
                if (this.gameState == 1) {
                    this.stopped = true;
                    this.stopSound();
                    this.gameThread = null;
                    GM.instance.notifyDestroyed();
                } else {
                    this.handleInput();
                    this.updateState();
                    this.repaint();
                    this.serviceRepaints();
                }
            }
            try {
                Thread.sleep(50L);
            } catch (Exception exception) {
            }
        }
    }

    private void selectLevel(int level) {
        if (level != this.selectedLevel || this.gameState == 16) {
            this.mapWidth = 128;
            this.mapHeight = 320;
            this.selectedLevel = level;
            this.targetX = levelStart[this.selectedLevel * 2];
            this.targetY = levelStart[this.selectedLevel * 2 + 1];
            this.computeTile(this.targetX, this.targetY);
            this.tileCol = this.tileX;
            this.tileRow = this.tileY;
            this.updateCamera();
            this.smoothCamX = this.camX;
            this.smoothCamY = this.camY;
        }
        this.syncSlots();
    }

    /**
     * Zero or negative bound gives 0. The sign of nextInt is dropped, so both halves of its range
     * map to the same values.
     */
    private static int randomInt(int bound) {
        if (bound > 0) {
            return Math.abs(random.nextInt() / (Integer.MAX_VALUE / bound));
        }
        return 0;
    }

    private void setScreen(int next) {
        switch (this.screen) {
            case 1: {
                this.screenSub = 2;
                this.dx = -4;
                this.dy = 4;
                break;
            }
            case 3: {
                this.trayIcons[3] = 14;
                break;
            }
            case 7: {
                this.applyDrop(4);
                break;
            }
            case 8: {
                this.applyDrop(3);
                break;
            }
            case 9:
            case 19:
            case 20: {
                this.applyDrop(2);
                break;
            }
            case 10:
            case 17: {
                this.applyDrop(0);
                break;
            }
            case 11: {
                this.applyItem(9);
                this.coinVisible = false;
                break;
            }
            case 15: {
                this.applyDrop(1);
                break;
            }
            case 16:
            case 18: {
                this.applyDrop(5);
                break;
            }
            default:
                break;
        }
        switch (next) {
            case 1: {
                this.startFrame(this.dx > 0 ? (this.dy > 0 ? 12 : 14) : (this.dy > 0 ? 11 : 13));
                this.screenSub = next;
                break;
            }
            case 2: {
                this.startFrame(4);
                this.screenSub = next;
                break;
            }
            case 3: {
                this.startFrame(8);
                if (this.gameState == 7) {
                    this.trayIcons[3] = 15;
                }
                this.screenSub = next;
                break;
            }
            case 4: {
                this.startFrame(9);
                break;
            }
            case 5: {
                this.startFrame(1);
                break;
            }
            case 7: {
                this.startFrame(10);
                break;
            }
            case 8: {
                this.startFrame(6);
                break;
            }
            case 9:
            case 19:
            case 20: {
                this.startFrame(0);
                break;
            }
            case 10:
            case 15: {
                this.startFrame(2);
                break;
            }
            case 11: {
                this.startFrame(3);
                break;
            }
            case 13: {
                this.startFrame(5);
                break;
            }
            case 14: {
                this.lastSeen = this.now;
                break;
            }
            case 16:
            case 18: {
                this.startFrame(7);
                break;
            }
            case 17: {
                this.startFrame(15);
                break;
            }
            default:
                break;
        }
        this.screen = next;
    }

    /**
     * The first pickup check comes 15 minutes (900000 ms) later.
     */
    private void updateClock() {
        Calendar calendar = Calendar.getInstance();
        this.hourNow = calendar.get(Calendar.HOUR_OF_DAY);
        this.hourlyDeadline = this.now + 900000L;
        this.hourLast = calendar.get(Calendar.HOUR_OF_DAY);
        this.nextCheck = this.now;
    }

    private void tick() {
        if (--this.blinkTicks < 0) {
            this.blinkTicks = 3;
            this.blinkOn = !this.blinkOn;
        }
        if (this.now > this.nextTick) {
            this.nextTick = this.now + 5000L;
            this.expireSlots();
            if (this.screen != 14) {
                if (this.idleFlag && this.now - this.idleSince > 432000000L) {
                    this.setScreen(14);
                }
                this.hourLast = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (this.hourLast == 0) {
                    this.hourLast = 24;
                }
                if (this.hourLast != this.hourNow) {
                    boolean handled = false;
                    if (!this.alerted && this.now > this.nextEvent && this.screen != 3) {
                        if (randomInt(100) < 40) {
                            this.nextEvent = this.now + 201600000L;
                            this.applyItem(2);
                        } else {
                            this.nextEvent += 10800000L;
                        }
                    }
                    if (this.hourLast == 7) {
                        this.refillSchedule(this.now);
                        handled = true;
                    }
                    if (this.hourLast >= 7 && this.hourLast < 9) {
                        if (this.screen != 3) {
                            this.applyItem(7);
                        }
                        handled = true;
                    } else if (this.hourLast >= 9 && this.hourLast < 21) {
                        if (this.screen == 3) {
                            this.setScreen(2);
                        } else {
                            this.applyItem(7);
                        }
                        handled = true;
                    } else if (this.hourLast >= 21 && this.hourLast < 23) {
                        if (this.screen != 3) {
                            this.applyItem(7);
                        }
                        handled = true;
                    } else {
                        switch (this.screen) {
                            case 2: {
                                this.applyItem(7);
                                this.setScreen(3);
                                handled = true;
                                break;
                            }
                            case 3: {
                                handled = true;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (handled) {
                        this.hourNow = this.hourLast;
                    }
                } else if (this.now > this.nextCheck && this.gameState != 19) {
                    if (this.screen == 2) {
                        boolean moodsHigh = true;
                        for (int i = 4; i >= 0; --i) {
                            if (moodLevels[i] < 50) {
                                moodsHigh = false;
                                break;
                            }
                        }
                        this.setScreen(moodsHigh && this.hourLast >= 9 && this.hourLast < 21 && !this.alerted ? 13 : 5);
                        this.nextCheck = this.now + 60000L;
                        this.nextAlert = this.now + 30000L;
                    }
                } else {
                    if (this.now > this.nextAlert) {
                        if (this.alerted) {
                            switch (this.screen) {
                                case 2: {
                                    this.setScreen(4);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        this.nextAlert = this.now + 60000L;
                        return;
                    }
                    if (this.hourLast >= 8 && this.hourLast < 18 && this.now > this.hourlyDeadline) {
                        this.placeSlot(this.now);
                    }
                }
            }
        }
    }

    private void computeTile(int px, int py) {
        int col = px / 16;
        int row = py / 16;
        int offsetX = px % 16;
        int offsetY = py % 16;
        offsetX -= 7;
        offsetY -= 7;
        if (Math.abs(offsetX) + Math.abs(offsetY) == 8 && offsetY <= 0) {
            --offsetY;
        }
        int tileRowIndex;
        if (Math.abs(offsetX) + Math.abs(offsetY) <= 8) {
            tileRowIndex = row * 2 + 1;
        } else {
            tileRowIndex = row * 2 + 1 + sign(offsetY);
            if (offsetX > 0) {
                ++col;
            }
        }
        this.tileX = col;
        this.tileY = tileRowIndex;
    }

    private void updatePlayer() {
        this.stepFrame();
        switch (this.screen) {
            case 1: {
                if (this.dx == 0 && this.dy == 0) {
                    break;
                }
                this.targetX += this.dx;
                this.targetY += this.dy;
                this.computeTile(this.targetX, this.targetY);
                byte cell = levelMaps[this.selectedLevel][this.tileX + this.tileY * 17];
                int hitCol = -1;
                int hitRow = -1;
                if (cell == -1) {
                    this.targetX -= this.dx;
                    this.targetY -= this.dy;
                } else {
                    this.tileCol = this.tileX;
                    this.tileRow = this.tileY;
                    if (cell <= 0) {
                        // look for a pickup on the neighbouring cells within reach
                        int startCol = this.tileX;
                        int startRow = this.tileY - 1;
                        if (this.tileY % 2 == 0) {
                            startCol--;
                        }
                        for (int col = startCol; col < startCol + 2; col++) {
                            for (int row = startRow; row <= startRow + 2; row += 2) {
                                int checkCol = col;
                                if (col == this.tileX && row == this.tileY) {
                                    if (this.tileY % 2 != 0) {
                                        checkCol++;
                                    } else {
                                        checkCol--;
                                    }
                                }
                                if (checkCol >= 0 && checkCol < 17 && row >= 0 && row < 41 && levelMaps[this.selectedLevel][checkCol + row * 17] > 0) {
                                    int cx = col * 16 + 8;
                                    int cy = row * 16 / 2;
                                    if (row % 2 == 0) {
                                        cx -= 8;
                                    }
                                    if ((this.targetX - cx) * (this.targetX - cx) + (this.targetY - cy) * (this.targetY - cy) <= 113) {
                                        hitCol = checkCol;
                                        hitRow = row;
                                        break;
                                    }
                                }
                            }
                            if (hitCol >= 0) {
                                break;
                            }
                        }
                    } else {
                        hitCol = this.tileX;
                        hitRow = this.tileY;
                    }
                }
                if (hitCol >= 0) {
                    this.playSound(2, 1);
                    byte slot = levelMaps[this.selectedLevel][hitCol + hitRow * 17];
                    levelMaps[this.selectedLevel][hitCol + hitRow * 17] = 0;
                    int base = (slot - 1) * 4;
                    byte reward = slotData[base + 0];
                    this.setScreen(11);
                    this.rewardIndex = reward;
                    if (this.rewardIndex < 14) {
                        if (++cardCounts[reward] > 99) {
                            cardCounts[reward] = 99;
                        }
                    } else {
                        switch (this.rewardIndex) {
                            case 14:
                                itemCounts[2] += 1;
                                break;
                            case 15:
                                itemCounts[2] += 2;
                                break;
                            case 16:
                                itemCounts[2] += 5;
                                break;
                            case 17:
                                itemCounts[2] += 10;
                                break;
                            default:
                                break;
                        }
                    }
                    this.coinVisible = true;
                    slotData[base + 0] = -1;
                }
                break;
            }
            case 4:
            case 5:
            case 6:
            case 11:
            case 13: {
                if (this.frameStep == this.frameLen - 2 && this.frameWait == 0) {
                    this.setScreen(this.screenSub);
                }
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10:
            case 15:
            case 16:
            case 17:
            case 18: {
                if (this.frameStep == this.frameLen - 2 && this.frameWait == 0) {
                    this.setScreen(11);
                }
                break;
            }
            case 19:
            case 20: {
                if (this.frameStep == this.frameLen - 2 && this.frameWait == 0 && this.loopCount > 1) {
                    this.setScreen(11);
                }
                break;
            }
            default:
                break;
        }
        this.tick();
    }

    private void addCounts(byte[] effects, int row) {
        int offset = row * 5;
        boolean allEmpty = true;
        for (int i = 4; i >= 0; --i) {
            int value = moodLevels[i] + effects[offset + i];
            if (value <= 0) {
                value = 0;
            } else {
                allEmpty = false;
            }
            if (value >= 100) {
                value = 99;
            }
            moodLevels[i] = (byte) value;
        }
        if (allEmpty && !this.idleFlag) {
            this.idleSince = this.now;
        }
        this.idleFlag = allEmpty;
    }

    private void applyDrop(int drop) {
        switch (drop) {
            case 5: {
                this.alerted = false;
                this.nextEvent = this.now + 201600000L;
                break;
            }
            default:
                break;
        }
        this.addCounts(actionEffects, drop);
    }

    private void applyItem(int item) {
        switch (item) {
            case 1: {
                if (itemCounts[2] > 0) {
                    itemCounts[2]--;
                }
                break;
            }
            case 2: {
                this.alerted = true;
                break;
            }
            default:
                break;
        }
        this.addCounts(itemEffects, item);
    }

    private void drawBackdrop(Graphics graphics) {
        fillSky(graphics);
    }

    private static void fillSky(Graphics graphics) {
        graphics.setColor(180, 220, 240);
        graphics.fillRect(0, 0, 128, 128);
    }

    public final void paint(Graphics graphics) {
        if (this.dirty) {
            switch (this.gameState) {
                case 4: {
                    this.drawBackdrop(graphics);
                    this.drawWidget(graphics, this.activeWidget, this.widgetX, this.widgetY, true);
                    break;
                }
                case 5: {
                    this.drawBackdrop(graphics);
                    this.drawBoxFrame(graphics, 65, 5, 1, colorIdle);
                    break;
                }
                case 8: {
                    if (this.lastState == 4) {
                        fillSky(graphics);
                    } else {
                        this.drawMap(graphics);
                    }
                    this.drawWidget(graphics, this.activeWidget, this.widgetX, this.widgetY, false);
                    break;
                }
                case 10: {
                    this.drawMap(graphics);
                    this.drawWidget(graphics, this.activeWidget, this.widgetX, this.widgetY, false);
                    break;
                }
                case 18: {
                    fillSky(graphics);
                    graphics.setColor(65, 160, 190);
                    graphics.fillRect(4, 4, 119, 17);
                    this.drawFrame(graphics, 35, -19, 4, 0);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.drawImage(this.images[35], 20, 36, Graphics.HCENTER | Graphics.VCENTER);
                    this.drawNumber(graphics, this.ageDays, 38, 32, 4, false, colorSelected);
                    graphics.drawImage(this.images[31], 20, 55, Graphics.HCENTER | Graphics.VCENTER);
                    this.drawNumber(graphics, itemCounts[2], 38, 49, 4, false, colorSelected);
                    for (int i = 4; i >= 0; i--) {
                        short bx = buttonPos[i * 2];
                        short by = buttonPos[i * 2 + 1];
                        graphics.setColor(931684);
                        graphics.drawRect(bx + 21 + 1, by + 7, 35, 7);
                        graphics.setColor(90, 150, 170);
                        graphics.fillArc(bx + 10 - 9, by + 11 - 9, 20, 20, 0, 360);
                        graphics.setColor(45, 95, 120);
                        graphics.drawArc(bx + 10 - 7, by + 11 - 7, 15, 15, 0, 360);
                        graphics.drawImage(this.images[buttonIds[i]], bx + 11, by + 6 + this.images[buttonIds[i]].getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        int fill = 34 * moodLevels[i] / 100;
                        graphics.setColor(0xFF0000);
                        graphics.fillRect(bx + 22 + 1, by + 8, 34, 6);
                        graphics.setColor(65280);
                        graphics.fillRect(bx + 22 + 1, by + 8, fill, 6);
                    }
                    this.useSheet();
                    this.drawStr(graphics, 16, 8, this.textA, 0, this.textA.length());
                    break;
                }
                case 23: {
                    this.drawMap(graphics);
                    this.drawBox(graphics, 64, 64, colorIdle);
                    break;
                }
                case 49:
                case 50: {
                    this.drawMenu(graphics, -1, false);
                    graphics.setClip(0, 0, 128, 128);
                    this.drawWidget(graphics, this.activeWidget, this.widgetX, this.widgetY, false);
                    break;
                }
                case 70: {
                    this.drawBackdrop(graphics);
                    this.drawBox(graphics, 64, 64, colorIdle);
                    break;
                }
                case 75: {
                    this.drawMenu(graphics, -1, false);
                    this.drawBoxFrame(graphics, 64, 42, 1, colorIdle);
                    break;
                }
                default:
                    break;
            }
            this.dirty = false;
        }
        switch (this.gameState) {
            case 3: {
                graphics.setColor(11066099);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.drawRect(20, 85, 88, 3);
                graphics.fillRect(20, 85, 88 * this.frame / 4, 3);
                break;
            }
            case 7:
            case 11:
            case 14:
            case 27:
            case 28: {
                this.drawMap(graphics);
                this.drawTray(graphics);
                break;
            }
            case 19: {
                this.drawMap(graphics);
                break;
            }
            case 35: {
                graphics.setClip(0, 0, 128, 128);
                fillSky(graphics);
                int width = this.drawNumber(graphics, itemCounts[2], 123, 8, 8, false, 0);
                graphics.drawImage(this.images[31], 120 - width, 5, Graphics.TOP | Graphics.RIGHT);
                this.bonusColor = this.matching ? (this.bonusColor == colorIdle ? colorSelected : colorIdle) : colorIdle;
                this.drawLabel(graphics, 40, 41, 22, 4, colorIdle);
                this.drawNumber(graphics, this.bonus, 73, 22, 4, false, this.bonusColor);
                graphics.drawImage(this.images[135], 33, 35, Graphics.TOP | Graphics.LEFT);
                if (this.matching) {
                    for (int i = 9; i >= 0; i--) {
                        byte stepValue = this.coinStates[i * 2];
                        if (stepValue >= 0) {
                            int px = 37 + this.coinStates[i * 2 + 1];
                            int py = 105 + stepValue * stepValue / 2;
                            py -= 30;
                            graphics.drawImage(this.images[31], px, py, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                graphics.setClip(43, 44, 45, 18);
                for (int reel = 2; reel >= 0; reel--) {
                    int offset = 28;
                    if (this.revealing && this.reelSpins[reel] >= 0 && this.revealDelay > 1) {
                        offset -= 9;
                    }
                    for (int row = 1; row >= 0; row--) {
                        graphics.drawImage(this.images[reelFaces[reel][row]], 44 + reel * 15, 20 + offset + row * 15 + randomInt(1), Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            case 36: {
                graphics.setClip(0, 0, 128, 128);
                fillSky(graphics);
                if (this.flashTicks > 0 && this.now / 200L % 2L == 0L) {
                    --this.flashTicks;
                } else {
                    graphics.drawImage(this.images[1], this.mouseX, this.baseY, Graphics.HCENTER | Graphics.VCENTER);
                }
                int pos = 0;
                for (int i = 0; i < this.cardCount; i++) {
                    if (this.activeCards[pos + 0] >= 0) {
                        graphics.drawImage(this.images[this.cardSlots[this.activeCards[pos + 0]]], this.activeCards[pos + 1], this.activeCards[pos + 2],
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                    pos += 4;
                }
                this.useSheet();
                int spacing = this.images[36].getWidth() + 2;
                for (int i = 0; i < this.livesLeft; i++) {
                    graphics.drawImage(this.images[36], 5 + spacing * i, 6, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0);
                graphics.drawRect(15, 122, 98, 4);
                graphics.setColor(65280);
                // The timer bar is 96 px at full time and shrinks in proportion; startMiniGame
                // makes totalTime at least 52.
                graphics.fillRect(16, 123, 96 * this.timeLeft / this.totalTime, 3);
                break;
            }
            case 47: {
                this.drawMenu(graphics, this.menuCursor, false);
                break;
            }
            case 48: {
                this.drawMenu(graphics, -1, true);
                break;
            }
            case 51: {
                this.drawNameMenu(graphics);
                break;
            }
            case 60: {
                graphics.setClip(0, 0, 128, 128);
                fillSky(graphics);
                if (this.isDone()) {
                    this.useSheet();
                    drawPanel(graphics, 14, 44, 100, 35);
                    this.drawLabel(graphics, 36, 64, 57, 1, colorIdle);
                    break;
                }
                drawPanel(graphics, 2, 24, 124, 80);
                this.useSheet();
                this.drawLabel(graphics, 34, 64, 39, 1, colorIdle);
                this.drawLabel(graphics, 35, 64, 59, 1, colorIdle);
                graphics.setClip(0, 0, 128, 128);
                int total = this.cardsCaught + this.coinsCaught;
                int half = ((this.coinsCaught - 1) * 17 + this.cardsCaught * 24) / 2;
                int index = 0;
                int offset = 0;
                for (; index < this.coinsCaught; index++) {
                    graphics.drawImage(this.images[this.cardSlots[index]], 64 - half + offset, 82, Graphics.HCENTER | Graphics.VCENTER);
                    offset += 17;
                }
                int cardOffset = offset - 17;
                for (; index < total; index++) {
                    cardOffset += 24;
                    graphics.drawImage(this.images[this.cardSlots[index]], 64 - half + cardOffset, 82, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            }
            case 90: {
                int width = this.textWidth(41);
                drawPanel(graphics, (128 - width) / 2 - 10, 53, width + 10 + 10, 22);
                this.drawLabel(graphics, 41, 64, 59, 1, colorSelected);
                this.overlayShown = true;
                break;
            }
            case 95: {
                if (this.prevState == 3) {
                    graphics.setColor(11066099);
                    graphics.fillRect(0, 0, 128, 128);
                } else if (this.lastState == 4) {
                    fillSky(graphics);
                } else {
                    this.drawMap(graphics);
                }
                this.drawWidget(graphics, this.activeWidget, this.widgetX, this.widgetY, false);
                break;
            }
            default:
                break;
        }
        graphics.setClip(0, 0, 128, 128);
        this.drawStatus(graphics);
    }

    private void drawMap(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(levelColors[this.selectedLevel]);
        graphics.fillRect(0, 0, 128, 128);
        for (int i = this.mapLayers[this.selectedLevel].length / 3 - 1; i >= 0; i--) {
            short sprite = this.mapLayers[this.selectedLevel][i * 3 + 0];
            int px = this.mapLayers[this.selectedLevel][i * 3 + 1] - this.smoothCamX;
            int py = this.mapLayers[this.selectedLevel][i * 3 + 2] - this.smoothCamY;
            int width = this.spriteSizes[sprite * 2 + 0];
            int height = this.spriteSizes[sprite * 2 + 1];
            if ((128 - px) * (0 - (px + width)) < 0 && (128 - py) * (0 - (py + height)) < 0) {
                graphics.drawImage(this.images[48 + sprite], px, py, Graphics.TOP | Graphics.LEFT);
            }
        }
        this.computeTile(this.smoothCamX, this.smoothCamY);
        int firstCol = this.tileX - 1;
        int firstRow = this.tileY - 1;
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        int col = firstCol;
        int row = firstRow;
        int rowX = col * 16 - this.smoothCamX;
        int rowY = row * 16 / 2 - 8 - this.smoothCamY;
        for (int r = this.visibleRows; r >= 0; r--) {
            int cellX = rowX;
            if (row % 2 == 0) {
                cellX -= 8;
            }
            int rowBase = row * 17;
            for (int c = this.visibleCols; c >= 0; c--) {
                if (levelMaps[this.selectedLevel][col + rowBase] > 0) {
                    int slot = levelMaps[this.selectedLevel][col + rowBase] - 1;
                    // pickups blink during their last five minutes
                    if (slotTimes[slot] - this.now > 300000L || !this.blinkOn) {
                        graphics.drawImage(this.images[131], cellX + 8, rowY + 8, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                if (++col >= 17) {
                    break;
                }
                cellX += 16;
            }
            if (row == this.tileRow) {
                if (this.screen == 14) {
                    graphics.drawImage(this.images[139], this.targetX - 30 - this.smoothCamX, this.targetY - 60 - this.smoothCamY, Graphics.TOP | Graphics.LEFT);
                } else {
                    this.drawFrame(graphics, this.targetX - 70 - this.smoothCamX, this.targetY - 80 - this.smoothCamY, this.frameCur, this.frameStep);
                    graphics.setClip(0, 0, 128, 128);
                }
            }
            if (++row >= 41) {
                break;
            }
            col = firstCol;
            rowY += 8;
        }
        graphics.setColor(931684);
        graphics.drawRect(88, 4, 35, 7);
        graphics.drawImage(this.hintImage, 79, 8, Graphics.HCENTER | Graphics.VCENTER);
        int total = 0;
        for (int i = 4; i >= 0; --i) {
            total += moodLevels[i];
        }
        int barWidth = 34 * total / 5 / 100;
        graphics.setColor(0xFF0000);
        graphics.fillRect(89, 5, 34, 6);
        graphics.setColor(65280);
        graphics.fillRect(89, 5, barWidth, 6);
        graphics.setClip(0, 0, 128, 128);
        if (this.coinVisible) {
            int coinY = this.targetY - 40 - this.smoothCamY;
            graphics.setColor(90, 150, 170);
            graphics.fillArc(this.targetX - this.smoothCamX - 13, coinY - 13, 26, 26, 0, 360);
            graphics.setColor(45, 95, 120);
            graphics.drawArc(this.targetX - this.smoothCamX - 11, coinY - 11, 21, 21, 0, 360);
            graphics.drawImage(this.images[17 + this.rewardIndex], this.targetX - this.smoothCamX, coinY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void drawTray(Graphics graphics) {
        if (this.screen != 14) {
            int option = this.selection + 3;
            int pos = 3;
            for (int k = 5; k >= 0; k--) {
                int px;
                int py;
                if (this.trayMoving) {
                    px = 64 + trayMoveOffsets[(pos * 5 + this.trayShift) * 2];
                    py = 153 + trayMoveOffsets[(pos * 5 + this.trayShift) * 2 + 1];
                } else {
                    px = 64 + trayPos[pos * 2];
                    py = 153 + trayPos[pos * 2 + 1];
                }
                if (py < 143) {
                    int index;
                    if (option < this.optionCount) {
                        index = option;
                    } else {
                        index = this.optionCount < 6 ? (this.optionCount >= 3 ? option % this.optionCount : option % 3) : option - this.optionCount;
                        if (index >= this.optionCount) {
                            index = -1;
                        }
                    }
                    if (this.gameState != 11 || index >= 0) {
                        graphics.setColor(90, 150, 170);
                        graphics.fillArc(px - 13, py + 2 - 13, 26, 26, 0, 360);
                        graphics.setColor(45, 95, 120);
                        graphics.drawArc(px - 11, py + 2 - 11, 21, 21, 0, 360);
                    }
                    if (index >= 0) {
                        graphics.drawImage(this.images[this.trayIcons[index]], px, py + 2, Graphics.HCENTER | Graphics.VCENTER);
                        if (!this.trayMoving && (this.gameState == 27 || this.gameState == 28)) {
                            this.drawNumber(graphics, this.trayCounts[index], px, py, 1, false, colorSelected);
                        }
                    }
                }
                if (--option < 0) {
                    if (this.optionCount > 6) {
                        option = this.optionCount - 1;
                    } else if (this.optionCount >= 3) {
                        option = this.optionCount - 1;
                    } else {
                        option = 2;
                    }
                }
                if (--pos < 0) {
                    pos = 5;
                }
            }
            if (!this.trayMoving) {
                for (int i = 1; i >= 0; i--) {
                    int px = 64 + arrowPos[i * 2];
                    int py = 153 + arrowPos[i * 2 + 1];
                    graphics.drawImage(this.images[arrowImages[i]], px, py, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    private void resetStats() {
        for (int i = 4; i >= 0; --i) {
            moodLevels[i] = 51;
        }
        for (int i = 17; i >= 0; --i) {
            cardCounts[i] = 0;
        }
        itemCounts[2] = 0;
        this.startTime = System.currentTimeMillis();
        this.nextEvent = this.startTime + 201600000L;
        this.alerted = false;
        this.idleFlag = false;
        this.buildTables();
    }

    private void updateAge() {
        long until = this.now;
        if (this.screen == 14) {
            until = this.lastSeen;
        }
        this.ageDays = (int) ((until - this.startTime) / 1000L / 60L / 60L / 24L);
    }

    private void drawStatus(Graphics graphics) {
        for (int side = 1; side >= 0; side--) {
            int value = this.buttonValues[side];
            if (value != 0) {
                int icon;
                switch (value) {
                    case 1:
                    case 3: {
                        icon = 6;
                        break;
                    }
                    case 2:
                    case 7: {
                        icon = 5;
                        break;
                    }
                    case 4: {
                        icon = 4;
                        break;
                    }
                    case 6: {
                        icon = 7;
                        break;
                    }
                    case 8: {
                        icon = 2;
                        break;
                    }
                    case 9: {
                        icon = 3;
                        break;
                    }
                    default: {
                        graphics.drawRect(64 + 54 * (side * 2 - 1), 118, 8, 8);
                        return;
                    }
                }
                if (icon >= 0) {
                    graphics.drawImage(this.images[icon], 64 + 56 * (side * 2 - 1), 120, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    private static byte sign(int value) {
        if (value == 0) {
            return 0;
        }
        if (value > 0) {
            return 1;
        }
        return -1;
    }

    private boolean handleMenuScroll() {
        if ((this.keysHeld & 0x2004) != 0) {
            if (--this.pageCursor < 0) {
                this.pageCursor = 0;
            }
        } else {
            if ((this.keysHeld & 0x4200) == 0) {
                return false;
            }
            if (++this.pageCursor >= this.pageCount) {
                this.pageCursor = this.pageCount - 1;
            }
        }
        this.dirty = true;
        this.pageTo(this.pageCursor);
        return true;
    }

    private boolean handleKeyAction(int keys) {
        int value = 0;
        if ((keys & 0x40000) != 0) {
            value = this.buttonValues[0];
        } else if ((keys & 0x80000) != 0) {
            value = this.buttonValues[1];
        }
        if (value != 0) {
            this.onChoice(value);
            return true;
        }
        return false;
    }

    private void handleInput() {
        boolean handled = false;
        if (this.keysHeld != 0) {
            switch (this.gameState) {
                case 5: {
                    handled = this.handleMenuScroll();
                    break;
                }
                case 36: {
                    if ((this.keysHeld & 0x810) != 0) {
                        this.moveMouseLeft();
                        break;
                    }
                    if ((this.keysHeld & 0x1080) != 0) {
                        this.moveMouseRight();
                    }
                    break;
                }
                case 49: {
                    if (this.now > this.repeatAt && ((this.keysHeld & 0x2004) != 0 || (this.keysHeld & 0x4200) != 0)) {
                        this.handleMenuSelect(this.keysHeld);
                        this.dirty = true;
                        handled = true;
                        this.repeatAt = this.now + this.repeatDelay;
                        this.repeatDelay /= 2;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        int pressed;
        if (this.keysPrev != this.keysHeld && !handled && (pressed = (this.keysHeld ^ this.keysPrev) & this.keysHeld) != 0 && !this.handleKeyAction(pressed)) {
            switch (this.gameState) {
                case 4:
                case 8:
                case 10:
                case 49:
                case 50:
                case 95: {
                    this.handleMenuSelect(pressed);
                    this.keysHeld = 0;
                    this.dirty = true;
                    break;
                }
                case 7:
                case 11:
                case 14:
                case 27:
                case 28: {
                    this.handleTrayKeys(this.keysHeld);
                    break;
                }
                case 15: {
                    this.deadline = 0L;
                    break;
                }
                case 19: {
                    if (this.screen == 2) {
                        if ((this.keysHeld & 0x810) != 0 && (this.keysHeld & 0x4200) == 0 || (this.keysHeld & 2) != 0) {
                            this.dx = -4;
                            this.dy = -4;
                            this.setScreen(1);
                            break;
                        }
                        if ((this.keysHeld & 0x1080) != 0 && (this.keysHeld & 0x2004) == 0 || (this.keysHeld & 0x400) != 0) {
                            this.dx = 4;
                            this.dy = 4;
                            this.setScreen(1);
                            break;
                        }
                        if ((this.keysHeld & 0x8020) != 0) {
                            break;
                        }
                        if ((this.keysHeld & 0x2004) != 0 || (this.keysHeld & 8) != 0) {
                            this.dx = 4;
                            this.dy = -4;
                            this.setScreen(1);
                            break;
                        }
                        if ((this.keysHeld & 0x4200) != 0 || (this.keysHeld & 0x100) != 0) {
                            this.dx = -4;
                            this.dy = 4;
                            this.setScreen(1);
                        }
                    }
                    break;
                }
                case 35: {
                    if ((this.keysHeld & 0x8020) != 0 && !this.shuffling && !this.revealing && !this.matching) {
                        this.tryStartSpin();
                    }
                    break;
                }
                case 47: {
                    if ((this.keysHeld & 0x2004) != 0) {
                        --this.menuCursor;
                        if (this.menuCursor < 0) {
                            this.menuCursor = 4;
                        }
                        break;
                    }
                    if ((this.keysHeld & 0x4200) != 0) {
                        ++this.menuCursor;
                        if (this.menuCursor >= 5) {
                            this.menuCursor = 0;
                        }
                        break;
                    }
                    if ((pressed & 0x8020) != 0) {
                        this.selectMenuItem();
                    }
                    break;
                }
                case 48: {
                    for (int i = 0; i < keyBits.length; ++i) {
                        if (keyBits[i] == pressed) {
                            this.menuA.pressKey(i);
                            break;
                        }
                    }
                    if ((pressed & 0x8000) != 0) {
                        this.changeState(47);
                        break;
                    }
                    if ((pressed & 0x200000) != 0) {
                        this.menuA.deleteChar();
                    }
                    break;
                }
                case 51: {
                    for (int i = 0; i < keyBits.length; ++i) {
                        if (keyBits[i] == pressed) {
                            this.menuB.pressKey(i);
                            break;
                        }
                    }
                    if ((pressed & 0x8000) != 0) {
                        this.changeState(47);
                        break;
                    }
                    if ((pressed & 0x200000) != 0) {
                        this.menuB.deleteChar();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        int released = (this.keysPrev ^ this.keysHeld) & this.keysPrev;
        if (released != 0) {
            switch (this.gameState) {
                case 19: {
                    if (this.screen == 1) {
                        this.setScreen(2);
                    }
                    break;
                }
                case 49: {
                    this.repeatDelay = 300;
                    break;
                }
                default:
                    break;
            }
        }
        this.keysPrev = this.keysHeld;
    }

    /**
     * 0x1080 is digit 6 or code -4, 0x810 digit 4 or code -3, and 0x8020 digit 5 or code -5, the
     * select mask that onChoice passes too. Nothing is accepted while the ring is turning.
     */
    private void handleTrayKeys(int keys) {
        if (this.trayMoving) {
            return;
        }
        if ((keys & 0x1080) != 0) {
            this.trayMoving = true;
            this.trayDir = -1;
            this.trayShift = 4;
            this.trayTicks = 0;
            this.selection++;
            if (this.optionCount > 6 ? this.selection > this.optionCount - 1 : this.selection > this.optionCount - 1 && this.selection >= 3) {
                this.selection = 0;
            }
            if (this.gameState == 7) {
                this.savedSelection = this.selection;
            }
            return;
        }
        if ((keys & 0x810) != 0) {
            this.trayMoving = true;
            this.trayDir = 1;
            this.trayShift = 0;
            this.trayTicks = 0;
            return;
        }
        if ((keys & 0x8020) != 0) {
            switch (this.gameState) {
                case 7: {
                    if (this.screen == 14) {
                        return;
                    }
                    switch (this.selection) {
                        case 0: {
                            this.changeState(18);
                            return;
                        }
                        case 1: {
                            this.chosenItem = 0;
                            this.changeState(27);
                            return;
                        }
                        case 2: {
                            this.changeState(11);
                            return;
                        }
                        case 3: {
                            if (this.screen == 3) {
                                this.setScreen(2);
                                if (this.hourNow >= 7 && this.hourNow < 9) {
                                    this.setScreen(11);
                                    this.applyItem(5);
                                    return;
                                }
                                this.setScreen(5);
                                this.applyItem(10);
                                return;
                            }
                            if (this.screen == 2) {
                                if (this.hourNow >= 7 && this.hourNow < 21) {
                                    this.setScreen(5);
                                    return;
                                }
                                this.setScreen(3);
                                this.applyItem(4);
                            }
                            return;
                        }
                        case 4: {
                            this.changeState(14);
                            return;
                        }
                        case 5: {
                            this.changeState(19);
                            return;
                        }
                        default:
                            return;
                    }
                }
                case 11: {
                    if (this.selection == 0) {
                        this.changeState(36);
                        return;
                    }
                    if (this.selection == 1) {
                        this.changeState(35);
                    }
                    return;
                }
                case 14: {
                    if (this.selection < 4) {
                        this.selectLevel(this.selection);
                        this.savedSelection = 5;
                        this.scheduleNext();
                    }
                    return;
                }
                case 27: {
                    if (this.trayCounts[this.selection] > 0) {
                        this.chosenItem = this.selection;
                        this.selection = 0;
                        this.changeState(28);
                    }
                    return;
                }
                case 28: {
                    if (this.trayCounts[this.selection] > 0 && this.screen == 2) {
                        int icon = this.trayIcons[this.selection];
                        cardCounts[icon - 17]--;
                        this.setScreen(itemScreens[this.chosenItem]);
                        // The list is rebuilt now, so optionCount no longer counts a card that ran out.
                        this.applyScreenItems();
                        if (this.optionCount <= 0) {
                            this.changeState(27);
                            return;
                        }
                        if (this.selection > this.optionCount - 1) {
                            if (this.optionCount >= 3) {
                                this.selection = this.optionCount - 1;
                                this.changeState(28);
                                return;
                            }
                            this.trayMoving = true;
                            this.trayDir = 1;
                            this.trayShift = 0;
                            this.trayTicks = 0;
                        }
                        this.changeState(28);
                    }
                    return;
                }
                default:
                    return;
            }
        }
    }

    private void handleMenuSelect(int keys) {
        if (this.activeWidget == null) {
            return;
        }
        short textId = this.activeWidget.textIds[this.activeWidget.selected];
        if ((keys & 0x2004) != 0) {
            this.activeWidget.moveSelection(true);
            this.dirty = true;
            return;
        }
        if ((keys & 0x4200) != 0) {
            this.activeWidget.moveSelection(false);
            this.dirty = true;
            return;
        }
        if ((keys & 0x8020) != 0) {
            switch (this.gameState) {
                case 49: {
                    itemCounts[1] = this.itemWidgetA.selected;
                    this.changeState(this.prevState);
                    break;
                }
                case 50: {
                    itemCounts[0] = this.itemWidgetB.selected;
                    this.changeState(this.prevState);
                    break;
                }
                case 95: {
                    if (this.difficulty != this.activeWidget.selected) {
                        this.difficulty = this.activeWidget.selected;
                        this.difficultyBonus = levelBonuses[this.difficulty];
                    }
                    if (this.prevState == 3) {
                        this.changeState(4);
                        break;
                    }
                    this.changeState(8);
                    break;
                }
                default:
                    break;
            }
            switch (textId) {
                case 13: {
                    this.stopSound();
                    this.startChoice();
                    return;
                }
                case 14: {
                    this.stopSound();
                    this.changeState(16);
                    return;
                }
                case 15:
                case 21: {
                    this.changeState(8);
                    return;
                }
                case 16: {
                    this.changeState(5);
                    return;
                }
                case 17: {
                    this.changeState(1);
                    return;
                }
                case 20: {
                    this.scheduleNext();
                    return;
                }
                case 22: {
                    this.changeState(23);
                    return;
                }
                case 23: {
                    this.changeState(95);
                    return;
                }
                case 24:
                case 25: {
                    this.soundOn = !this.soundOn;
                    this.stopSound();
                    this.refreshSettings(this.soundOn);
                    return;
                }
                case 26:
                case 27: {
                    this.musicOn = !this.musicOn;
                    this.stopSound();
                    this.playLoop(0);
                    this.refreshSettings(this.musicOn);
                    return;
                }
                default:
                    return;
            }
        }
    }

    private void updateButtons() {
        this.setButtonValue(0, 0);
        this.setButtonValue(0, 1);
        switch (this.gameState) {
            case 4:
            case 60:
            case 75: {
                this.setButtonState(3);
                break;
            }
            case 5:
            case 18:
            case 19:
            case 36: {
                this.setButtonState(8);
                break;
            }
            case 7: {
                this.setButtonState(4);
                if (this.screen != 14) {
                    this.setButtonState(3);
                }
                break;
            }
            case 8:
            case 10:
            case 11:
            case 14:
            case 27:
            case 28:
            case 35:
            case 47:
            case 49:
            case 50: {
                this.setButtonState(8);
                this.setButtonState(3);
                break;
            }
            case 23:
            case 70: {
                this.setButtonState(1);
                this.setButtonState(2);
                break;
            }
            case 48:
            case 51: {
                this.setButtonState(9);
                this.setButtonState(3);
                break;
            }
            case 95: {
                this.setButtonState(3);
                if (this.prevState != 3) {
                    this.setButtonState(8);
                }
                break;
            }
            default:
                break;
        }
    }

    private void setButtonState(int button) {
        this.setButtonValue(button, slotOf[button]);
    }

    private boolean isButtonActive(int button) {
        if (this.buttonValues[slotOf[button]] == button) {
            return true;
        }
        return false;
    }

    private void clearButton(int button) {
        this.setButtonValue(0, slotOf[button]);
    }

    private void setButtonValue(int value, int side) {
        this.buttonValues[side] = value;
    }

    /**
     * button is a softkey button value. The cases that break fall through to handleTrayKeys with
     * the select mask 0x8020, so the softkey acts like select on the tray.
     */
    private void onChoice(int button) {
        switch (this.gameState) {
            case 4:
            case 5:
            case 49:
            case 50:
            case 95: {
                if (button == 8) {
                    this.changeState(this.prevState);
                    return;
                }
                if (button == 3) {
                    this.handleMenuSelect(0x8020);
                }
                return;
            }
            case 7: {
                if (button == 4) {
                    this.changeState(10);
                    return;
                }
                if (button == 3) {
                    break;
                }
                return;
            }
            case 8: {
                if (button == 8) {
                    this.changeState(this.lastState);
                    return;
                }
                if (button == 3) {
                    this.handleMenuSelect(0x8020);
                }
                return;
            }
            case 10: {
                if (button == 8) {
                    this.scheduleNext();
                    return;
                }
                if (button == 3) {
                    this.handleMenuSelect(0x8020);
                }
                return;
            }
            case 11:
            case 14:
            case 27: {
                if (button == 8) {
                    this.scheduleNext();
                    return;
                }
                if (button == 3) {
                    break;
                }
                return;
            }
            case 18:
            case 19: {
                if (button == 8 && this.isButtonActive(8)) {
                    this.scheduleNext();
                }
                return;
            }
            case 23: {
                if (button == 1) {
                    this.nextState = 4;
                    this.changeState(90);
                    return;
                }
                if (button == 2) {
                    this.changeState(10);
                }
                return;
            }
            case 28: {
                if (button == 8) {
                    this.changeState(27);
                    return;
                }
                if (button == 3) {
                    break;
                }
                return;
            }
            case 35: {
                if (button == 8 && this.isButtonActive(8)) {
                    this.changeState(11);
                    return;
                }
                if (button == 3) {
                    this.tryStartSpin();
                }
                return;
            }
            case 36: {
                if (button == 8) {
                    this.finishMiniGame();
                }
                return;
            }
            case 47: {
                if (button == 8) {
                    this.restoreText();
                    this.changeState(4);
                    return;
                }
                if (button == 3) {
                    this.selectMenuItem();
                }
                return;
            }
            case 48: {
                if (button == 9) {
                    this.menuA.deleteChar();
                    return;
                }
                if (button == 3) {
                    this.changeState(47);
                }
                return;
            }
            case 51: {
                if (button == 9) {
                    this.menuB.deleteChar();
                    return;
                }
                if (button == 3) {
                    this.changeState(47);
                }
                return;
            }
            case 60: {
                if (button == 3) {
                    this.changeState(11);
                }
                return;
            }
            case 70: {
                if (button == 1) {
                    this.changeState(47);
                    return;
                }
                if (button == 2) {
                    this.restoreText();
                    this.changeState(4);
                }
                return;
            }
            case 75: {
                if (button == 3) {
                    this.checkMenuItem();
                    this.changeState(47);
                }
                return;
            }
            default:
                return;
        }
        this.handleTrayKeys(0x8020);
    }

    private Sound loadSound(String path, int type) {
        Sound sound = null;
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(path);
            if (type == 1) {
                inputStream.skip(5L);
            }
            if (this.soundBuf == null) {
                this.soundBuf = new byte[100];
            }
            inputStream.read(this.soundBuf);
            inputStream.close();
            sound = new Sound(this.soundBuf, type);
        } catch (Exception exception) {
        }
        return sound;
    }

    private void playSound(int sound, int loops) {
        if (this.soundOn && !this.soundPlaying && sound < 4) {
            this.stopSound();
            this.soundIndex = sound;
            try {
                this.sounds[this.soundIndex].play(loops);
                this.soundPlaying = true;
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Music needs both flags on. musicPlaying stays set for musicLengths[tune] ms (55 s for tune
     * 0) so the tune is not restarted meanwhile.
     */
    private void playLoop(int tune) {
        if (this.musicOn && this.soundOn && !this.musicPlaying) {
            this.playSound(tune, 100);
            this.musicPlaying = true;
            this.musicUntil = System.currentTimeMillis() + musicLengths[tune];
        }
    }

    private void stopSound() {
        try {
            if (this.sounds[this.soundIndex] != null) {
                this.sounds[this.soundIndex].stop();
            }
        } catch (Exception exception) {
        }
        this.musicPlaying = false;
    }

    private ByteArrayInputStream openRecord(String name) throws Exception {
        this.recordStore = RecordStore.openRecordStore(name, false);
        RecordEnumeration recordEnumeration = this.recordStore.enumerateRecords(null, null, false);
        return new ByteArrayInputStream(recordEnumeration.nextRecord());
    }

    private ByteArrayOutputStream createRecord(String name) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception exception) {
        }
        this.recordStore = RecordStore.openRecordStore(name, true);
        return new ByteArrayOutputStream();
    }

    private void closeWrite(ByteArrayOutputStream byteArrayOutputStream) throws Exception {
        byte[] data = byteArrayOutputStream.toByteArray();
        this.recordStore.addRecord(data, 0, data.length);
        byteArrayOutputStream.close();
        this.recordStore.closeRecordStore();
        this.recordStore = null;
    }

    private void closeRead(ByteArrayInputStream byteArrayInputStream) throws Exception {
        byteArrayInputStream.close();
        this.recordStore.closeRecordStore();
        this.recordStore = null;
    }

    private void loadSettings() {
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = this.openRecord("VPS");
            this.soundOn = byteArrayInputStream.read() != 0;
            this.musicOn = byteArrayInputStream.read() != 0;
            this.saveSlot = (byte) (0xFF & byteArrayInputStream.read());
            this.difficulty = byteArrayInputStream.read();
            this.difficultyBonus = levelBonuses[this.difficulty];
            this.closeRead(byteArrayInputStream);
        } catch (Exception exception) {
            if (byteArrayInputStream != null) {
                try {
                    this.closeRead(byteArrayInputStream);
                } catch (Exception exception2) {
                }
            }
            this.difficulty = 0;
            this.difficultyBonus = levelBonuses[this.difficulty];
            this.soundOn = true;
            this.musicOn = true;
            this.saveSlot = -1;
        }
    }

    private void saveSettings() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = this.createRecord("VPS");
            byteArrayOutputStream.write(this.soundOn ? 1 : 0);
            byteArrayOutputStream.write(this.musicOn ? 1 : 0);
            byteArrayOutputStream.write(this.saveSlot);
            byteArrayOutputStream.write(this.difficulty);
            this.closeWrite(byteArrayOutputStream);
        } catch (Exception exception) {
            if (byteArrayOutputStream == null) return;
            try {
                this.closeWrite(byteArrayOutputStream);
            } catch (Exception exception2) {
                return;
            }
        }
    }

    private void catchUp(int hour) {
        if (hour >= 7) {
            Calendar calendar = Calendar.getInstance();
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            int seconds = calendar.get(Calendar.SECOND);
            int millis = calendar.get(Calendar.MILLISECOND);
            // 7:00 in milliseconds since midnight
            long morning = 25200000L;
            long elapsed = hours * 60 * 60 * 1000 + minutes * 60 * 1000 + seconds * 1000 + millis;
            long slotTime = this.now - elapsed + morning;
            if (slotTime >= this.hourlyDeadline) {
                this.refillSchedule(slotTime);
            }
            long mark = morning;
            while (true) {
                long nextMark = mark + 900000L;
                slotTime += 900000L;
                if (nextMark >= elapsed) {
                    break;
                }
                if (slotTime >= this.hourlyDeadline) {
                    this.placeSlot(slotTime);
                }
                mark = nextMark;
            }
            if (slotTime > this.hourlyDeadline) {
                this.hourlyDeadline = slotTime;
            }
            this.expireSlots();
        }
    }

    private void advanceHours(long time) {
        boolean trackIdle = !this.idleFlag;
        while (time < this.now) {
            time += 3600000L;
            if (++this.currentHour > 24) {
                this.currentHour = 1;
            }
            if (time < this.now) {
                if (this.currentHour >= 9 && this.currentHour < 21) {
                    if (this.screen != 3) {
                        this.applyItem(7);
                    } else {
                        this.setScreen(2);
                    }
                } else if (this.currentHour >= 21 && this.currentHour < 23) {
                    this.applyItem(7);
                } else if (this.screen == 2) {
                    this.applyItem(7);
                    this.setScreen(3);
                }
                if (trackIdle && this.idleFlag) {
                    this.idleSince = time;
                    trackIdle = false;
                }
            } else if (--this.currentHour < 1) {
                this.currentHour = 24;
            }
        }
        this.hourNow = this.currentHour;
        this.catchUp(this.currentHour);
        if (this.now > this.nextEvent) {
            this.applyItem(2);
        }
        if (this.idleFlag && this.now - this.idleSince > 432000000L) {
            this.setScreen(14);
        }
    }

    private void loadGame() {
        this.updateClock();
        this.resetStats();
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = this.openRecord("VPG");
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            long savedAt = dataInputStream.readLong();
            this.startTime = dataInputStream.readLong();
            this.nextEvent = dataInputStream.readLong();
            this.hourlyDeadline = dataInputStream.readLong();
            this.selectedLevel = dataInputStream.readByte();
            this.targetX = dataInputStream.readInt();
            this.targetY = dataInputStream.readInt();
            this.computeTile(this.targetX, this.targetY);
            this.tileCol = this.tileX;
            this.tileRow = this.tileY;
            this.setScreen(dataInputStream.readByte());
            this.alerted = dataInputStream.readByte() > 0;
            this.idleFlag = dataInputStream.readByte() > 0;
            this.idleSince = dataInputStream.readLong();
            this.lastSeen = dataInputStream.readLong();
            for (int n = 2; n >= 0; --n) {
                itemCounts[n] = dataInputStream.readInt();
            }
            for (int n = 4; n >= 0; --n) {
                moodLevels[n] = dataInputStream.readByte();
            }
            for (int n = 159; n >= 0; --n) {
                slotData[n] = dataInputStream.readByte();
            }
            for (int n = 39; n >= 0; --n) {
                slotTimes[n] = dataInputStream.readLong();
            }
            for (int n = 59; n >= 0; --n) {
                kindTable[n] = dataInputStream.readByte();
            }
            for (int n = 17; n >= 0; --n) {
                cardCounts[n] = dataInputStream.readByte();
            }
            this.hourNow = this.hourLast - 1;
            this.currentHour = dataInputStream.readByte();
            this.rebuildKindOrder();
            this.advanceHours(savedAt);
            this.updateCamera();
            this.smoothCamX = this.camX;
            this.smoothCamY = this.camY;
            this.nextCheck = this.now + 60000L;
            this.nextAlert = this.now + 30000L;
            this.setTimeText(dataInputStream.readLong());
            this.textB = readString(byteArrayInputStream);
            this.textA = readString(byteArrayInputStream);
            this.closeRead(byteArrayInputStream);
        } catch (Exception exception) {
            this.resetText();
            if (byteArrayInputStream == null) return;
            try {
                this.closeRead(byteArrayInputStream);
            } catch (Exception exception2) {
                return;
            }
        }
    }

    private void saveGame() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = this.createRecord("VPG");
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeLong(this.now);
            dataOutputStream.writeLong(this.startTime);
            dataOutputStream.writeLong(this.nextEvent);
            dataOutputStream.writeLong(this.hourlyDeadline);
            dataOutputStream.writeByte(this.selectedLevel);
            dataOutputStream.writeInt(this.targetX);
            dataOutputStream.writeInt(this.targetY);
            dataOutputStream.writeByte(this.screen != 3 && this.screen != 14 ? 2 : this.screen);
            dataOutputStream.writeByte(this.alerted ? 1 : 0);
            dataOutputStream.writeByte(this.idleFlag ? 1 : 0);
            dataOutputStream.writeLong(this.idleSince);
            dataOutputStream.writeLong(this.lastSeen);
            for (int i = 2; i >= 0; --i) {
                dataOutputStream.writeInt(itemCounts[i]);
            }
            for (int i = 4; i >= 0; --i) {
                dataOutputStream.writeByte(moodLevels[i]);
            }
            for (int i = 159; i >= 0; --i) {
                dataOutputStream.writeByte(slotData[i]);
            }
            for (int i = 39; i >= 0; --i) {
                dataOutputStream.writeLong(slotTimes[i]);
            }
            for (int i = 59; i >= 0; --i) {
                dataOutputStream.writeByte(kindTable[i]);
            }
            for (int i = 17; i >= 0; --i) {
                dataOutputStream.writeByte(cardCounts[i]);
            }
            dataOutputStream.writeByte(this.hourNow);
            dataOutputStream.writeLong(Long.parseLong(this.saveBuffer.toString()));
            writeString(byteArrayOutputStream, this.textB);
            writeString(byteArrayOutputStream, this.textA);
            this.closeWrite(byteArrayOutputStream);
            this.saveSlot = 1;
            this.saveSettings();
            this.saveDeadline = this.now + 180000L;
        } catch (Exception exception) {
            if (byteArrayOutputStream == null) return;
            try {
                this.closeWrite(byteArrayOutputStream);
            } catch (Exception exception2) {
                return;
            }
        }
    }

    /**
     * Frees all 40 pickup slots and refills the weighted draw table: each kind 0..9 appears
     * kindWeights[kind] times. The weights add up to 58, so the last two of the 60 entries stay -1.
     * kindOrder then lists the indices of the valid entries.
     */
    private void buildTables() {
        for (int i = 39; i >= 0; --i) {
            slotData[i * 4 + 0] = -1;
        }
        int count = 0;
        for (byte kind = 9; kind >= 0; kind--) {
            for (int i = kindWeights[kind] - 1; i >= 0; --i) {
                kindTable[count] = kind;
                ++count;
            }
        }
        for (; count < 60; ++count) {
            kindTable[count] = -1;
        }
        this.kindCount = 0;
        for (byte i = 59; i >= 0; i--) {
            if (kindTable[i] >= 0) {
                kindOrder[this.kindCount] = i;
                ++this.kindCount;
            }
        }
    }

    /**
     * Rebuilds kindOrder from kindTable, for example after kindTable was loaded from a save; an
     * empty table is rebuilt from the weights.
     */
    private void rebuildKindOrder() {
        this.kindCount = 0;
        for (byte i = 59; i >= 0; i--) {
            if (kindTable[i] >= 0) {
                kindOrder[this.kindCount] = i;
                ++this.kindCount;
            }
        }
        if (this.kindCount <= 0) {
            this.buildTables();
        }
    }

    private void refillSchedule(long time) {
        this.buildTables();
        for (int i = 7; i >= 0; --i) {
            this.placeSlot(time);
        }
    }

    /**
     * Draws a reward kind weighted by kindTable (kinds 0 and 2 each have 12 of the 58 entries),
     * picks a reward inside that kind's range, and stores it in a free slot as reward, level,
     * column and row. Returns false when no free slot is found.
     */
    private boolean placeSlot(long time) {
        byte kind = kindTable[kindOrder[randomInt(this.kindCount)]];
        this.rebuildKindOrder();
        int offset = randomInt(cardRanges[kind]);
        int reward = rangeBases[kind] + offset;
        int slot = -1;
        int base = 0;
        for (int i = 39; i >= 0; --i) {
            base = i * 4;
            if (slotData[base + 0] < 0) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            slotData[base + 0] = (byte) reward;
            byte level = (byte) randomInt(4);
            slotData[base + 1] = level;
            while (true) {
                int col = randomInt(17);
                int row = randomInt(41);
                if (levelMaps[level][col + row * 17] == 0 && (col != this.tileCol || row != this.tileRow || level != this.selectedLevel)) {
                    slotData[base + 2] = (byte) col;
                    slotData[base + 3] = (byte) row;
                    if (level == this.selectedLevel) {
                        levelMaps[this.selectedLevel][col + row * 17] = (byte) (slot + 1);
                    }
                    slotTimes[slot] = time + 10800000L + randomInt(5400000);
                    this.hourlyDeadline = time + 900000L;
                    return true;
                }
            }
        }
        return false;
    }

    private void expireSlots() {
        for (int i = 39; i >= 0; --i) {
            int base = i * 4;
            if (slotData[base + 0] >= 0 && slotTimes[i] < this.now) {
                slotData[base + 0] = -1;
                levelMaps[slotData[base + 1]][slotData[base + 2] + slotData[base + 3] * 17] = 0;
            }
        }
    }

    private void syncSlots() {
        for (int i = 696; i >= 0; --i) {
            if (levelMaps[this.selectedLevel][i] > 0) {
                levelMaps[this.selectedLevel][i] = 0;
            }
        }
        for (int i = 39; i >= 0; --i) {
            int base = i * 4;
            if (slotData[base + 0] >= 0 && slotData[base + 1] == this.selectedLevel) {
                levelMaps[this.selectedLevel][slotData[base + 2] + slotData[base + 3] * 17] = (byte) (i + 1);
            }
        }
    }

    private void applyScreenItems() {
        switch (this.gameState) {
            case 7: {
                this.optionCount = 6;
                for (int i = 5; i >= 0; --i) {
                    this.trayIcons[i] = trayBaseIcons[i];
                }
                this.selection = this.savedSelection;
                this.trayIcons[3] = this.screen == 3 ? 15 : 14;
                break;
            }
            case 11: {
                this.optionCount = 2;
                for (int i = 1; i >= 0; --i) {
                    this.trayIcons[i] = 8 + i;
                }
                if (this.prevState == 35) {
                    this.selection = 1;
                    return;
                }
                this.selection = 0;
                return;
            }
            case 14: {
                this.optionCount = 4;
                for (int i = 3; i >= 0; --i) {
                    this.trayIcons[i] = 125 + i;
                }
                this.selection = this.selectedLevel;
                return;
            }
            case 27: {
                this.optionCount = 7;
                for (int i = 6; i >= 0; --i) {
                    this.trayIcons[i] = 41 + i;
                    int total = 0;
                    byte start = rangeStarts[i];
                    for (int j = rangeLengths[i] - 1; j >= 0; --j) {
                        total += cardCounts[start + j];
                    }
                    this.trayCounts[i] = (short) total;
                }
                this.selection = this.chosenItem;
                return;
            }
            case 28: {
                this.optionCount = 0;
                for (int i = 6; i >= 0; --i) {
                    this.trayCounts[i] = 0;
                }
                byte start = rangeStarts[this.chosenItem];
                for (int i = rangeLengths[this.chosenItem] - 1; i >= 0; --i) {
                    byte count = cardCounts[start + i];
                    if (count > 0) {
                        this.trayCounts[this.optionCount] = count;
                        this.trayIcons[this.optionCount] = 17 + i + start;
                        ++this.optionCount;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void layoutWidget(Widget widget, boolean includeHidden) {
        int rows = widget.countVisible(0, widget.itemCount - 1);
        if (rows > widget.maxRows) {
            rows = widget.maxRows;
        }
        int widest = 0;
        for (int i = 0; i < widget.itemCount; i++) {
            int width;
            if ((includeHidden || widget.hiddenFlags[i] == 0) && (width = this.textWidth(widget.textIds[i])) > widest) {
                widest = width;
            }
        }
        widget.width = widest + 8;
        widget.height = rows * 18 + 4;
        if (!this.refreshWidget) {
            widget.updateScroll(true);
        }
        this.refreshWidget = false;
    }

    private void drawSlider(Graphics graphics, int x, int y, int height, int index, int count) {
        y += 6;
        height -= 13;
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(this.images[134], x, y + height * index / (count - 1), Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.images[133], x, y - 7, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.images[132], x, y + height + 9, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(13163755);
        graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
        graphics.setColor(9026255);
        graphics.drawLine(x + 4, y + 1, x + w - 1 - 4, y + 1);
        graphics.drawLine(x + 1, y + 4, x + 1, y + h - 1 - 4);
        graphics.drawLine(x + w - 2, y + 4, x + w - 2, y + h - 1 - 4);
        graphics.drawLine(x + 4, y + h - 2, x + w - 1 - 4, y + h - 2);
        graphics.drawLine(x, y + 4, x + 4, y);
        graphics.drawLine(x + w - 1 - 4, y, x + w - 1, y + 4);
        graphics.drawLine(x + w - 1 - 4, y + h - 1, x + w - 1, y + h - 1 - 4);
        graphics.drawLine(x, y + h - 1 - 4, x + 4, y + h - 1);
        graphics.setColor(1922414);
        graphics.drawLine(x + 3, y, x + w - 1 - 3, y);
        graphics.drawLine(x, y + 3, x, y + h - 1 - 3);
        graphics.drawLine(x + w - 1, y + 3, x + w - 1, y + h - 1 - 3);
        graphics.drawLine(x + 3, y + h - 1, x + w - 1 - 3, y + h - 1);
        graphics.drawLine(x, y + 3, x + 3, y);
        graphics.drawLine(x + w - 1 - 3, y, x + w - 1, y + 3);
        graphics.drawLine(x + w - 1 - 3, y + h - 1, x + w - 1, y + h - 1 - 3);
        graphics.drawLine(x, y + h - 1 - 3, x + 3, y + h - 1);
    }

    private void drawWidget(Graphics graphics, Widget widget, int x, int y, boolean centered) {
        this.drawWidgetBody(graphics, widget, x, y, centered, true);
    }

    private void drawWidgetBody(Graphics graphics, Widget widget, int x, int y, boolean centered, boolean framed) {
        int width = widget.width;
        int height = widget.height;
        int rowY = y + 4;
        int panelX = x - 15 - 3;
        int panelY = y - 9 + 3;
        int panelW = width + 30 + 6;
        int panelH = height + 9 - 3;
        if (framed) {
            drawPanel(graphics, panelX, panelY, panelW, panelH);
        }
        int index = widget.firstVisible;
        int shown = 0;
        int topY = rowY;
        do {
            if (widget.hiddenFlags[index] == 0) {
                int color = colorIdle;
                if (index == widget.selected) {
                    color = colorSelected;
                    if (framed) {
                        graphics.drawImage(this.images[130], x - 15, rowY - 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (shown < widget.maxRows) {
                    int textX = x + 4;
                    int align = 4;
                    Image icon = null;
                    int iconW = 0;
                    if (widget.iconIds != null) {
                        iconW = (icon = this.images[widget.iconIds[index]]).getWidth();
                    }
                    if (centered) {
                        textX = x + width / 2 + iconW / 2 + 2;
                        align = 1;
                    }
                    this.drawLabel(graphics, widget.textIds[index], textX, rowY, align, color);
                    if (widget.iconIds != null) {
                        graphics.drawImage(icon, textX - iconW - this.textWidth(widget.textIds[index]) / 2 - 5, rowY + (11 - icon.getHeight()) / 2,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    rowY += 18;
                }
                shown++;
            }
            index++;
        } while (index < widget.itemCount);
        if (shown + widget.firstVisible > widget.maxRows) {
            graphics.setClip(0, 0, 128, 128);
            this.drawSlider(graphics, panelX + panelW - 11 - 4, topY, rowY - topY - 18, widget.selected, index);
        }
    }

    /**
     * Row onRow is shown when the setting is on, row onRow + 1 when it is off.
     */
    private void setSettingRow(int onRow, boolean on) {
        this.settingsWidget.setHidden(onRow, !on);
        this.settingsWidget.setHidden(onRow + 1, on);
    }

    private void refreshSettings(boolean up) {
        this.dirty = true;
        this.setSettingRow(24, this.soundOn);
        this.setSettingRow(26, this.musicOn);
        this.settingsWidget.moveSelection(up);
        this.refreshWidget = true;
        this.settingsWidget.updateScroll(false);
    }

    private void loadSheet() throws Exception {
        this.spriteSheet = Image.createImage("/chy.png");
        InputStream inputStream = this.getClass().getResourceAsStream("/chy.dat");
        this.spriteRects = readRects(inputStream);
        this.spriteRefs = readRefs(inputStream);
        this.activeSheet = this.spriteSheet;
        this.rectTable = this.spriteRects;
        this.refTable = this.spriteRefs;
        inputStream.close();
    }

    private void useSheet() {
        this.activeSheet = this.spriteSheet;
        this.rectTable = this.spriteRects;
        this.refTable = this.spriteRefs;
    }

    private int currentColor() {
        if (this.activeSheet == this.spriteSheet) {
            return colorSelected;
        }
        return colorIdle;
    }

    private void loadAssets(String textPath, String charPath) throws Exception {
        textBuf = new StringBuffer(10);
        this.loadSheet();
        this.readAssetFiles(textPath, charPath);
        this.initMenus();
        this.saveBuffer = new StringBuffer();
    }

    private void readAssetFiles(String textPath, String charPath) throws Exception {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(textPath));
        byte charCount = stream.readByte();
        this.markerByte = (byte) (charCount - 1);
        this.terminatorByte = (byte) (charCount - 2);
        short stringCount = stream.readShort();
        short refCount = stream.readShort();
        short wordCount = stream.readShort();
        short dataSize = stream.readShort();
        this.stringStart = new short[stringCount];
        this.stringLens = new short[stringCount];
        this.stringRefs = new short[refCount];
        this.charStart = new short[wordCount];
        this.charLens = new byte[wordCount];
        this.charData = new byte[dataSize];
        short offset = 0;
        for (int i = 0; i < wordCount; i++) {
            this.charStart[i] = offset;
            this.charLens[i] = stream.readByte();
            int j = 0;
            while (j < this.charLens[i]) {
                this.charData[offset] = stream.readByte();
                j++;
                offset++;
            }
        }
        short refOffset = 0;
        for (int i = 0; i < stringCount; i++) {
            this.stringStart[i] = refOffset;
            byte length = stream.readByte();
            this.stringLens[i] = length;
            int j = 0;
            while (j < length) {
                this.stringRefs[refOffset] = stream.readShort();
                j++;
                refOffset++;
            }
        }
        stream.close();
        InputStream charStream = new DataInputStream(this.getClass().getResourceAsStream(charPath));
        charStream.read();
        charStream.read();
        for (int i = 0; i < charCount; i++) {
            int low = charStream.read();
            int high = charStream.read();
            textBuf.append((char) ((high & 0xff) << 8 | low));
        }
        charTable = textBuf.toString();
        charStream.close();
    }

    private int measureWord(int word, int from) {
        if (word < 0) {
            return 0;
        }
        return this.drawText(null, word, from, 0, 0);
    }

    private int textWidth(int textId) {
        if (textId > 12) {
            textId += this.difficultyBonus;
        }
        return this.measureText(textId, 0, this.stringLens[textId]);
    }

    private int measureText(int textId, int from, int to) {
        return this.renderText(null, textId, from, 0, 0, to, 0, 0, 4);
    }

    private int drawText(Graphics graphics, int word, int from, int x, int y) {
        return this.drawRun(graphics, this.charData, this.charStart[word] + from, this.charStart[word] + this.charLens[word], x, y);
    }

    private int renderText(Graphics graphics, int textId, int from, int color, int skip, int to, int x, int y, int align) {
        int shift = 0;
        if ((align & 4) == 0) {
            int width = this.measureText(textId, from, to);
            if ((align & 8) != 0) {
                shift = width;
            } else if ((align & 1) != 0) {
                shift = width / 2 + 1;
            }
        }
        if (graphics != null) {
            this.useSheet();
        }
        int pos = 0;
        short start = this.stringStart[textId];
        for (int i = from; i < to; i++) {
            short word = this.stringRefs[start + i];
            if (word >= 0) {
                if (pos > 0) {
                    pos += 3;
                }
                int width = this.drawText(graphics, word, skip, x + pos - shift, y);
                if (width <= 0 && i != from) {
                    pos -= 3;
                }
                pos += width;
                skip = 0;
            }
        }
        if (graphics != null) {
            graphics.setClip(0, 0, 128, 128);
        }
        return pos;
    }

    private int drawRun(Graphics graphics, byte[] data, int from, int to, int x, int y) {
        int pos = 0;
        if (data[from] == this.terminatorByte) {
            return -3;
        }
        for (int i = from; i < to; i++) {
            byte ch = data[i];
            if (ch == 127) {
                pos += 3;
            } else if (ch == this.markerByte) {
                // a marker byte is followed by a color switch (< 8) or an inline icon (8..13)
                if (i + 1 >= to) {
                    continue;
                }
                i++;
                byte code = data[i];
                if (code < 8) {
                    if (graphics != null) {
                        this.useSheet();
                    }
                    continue;
                }
                if (code >= 14) {
                    continue;
                }
                if (graphics != null) {
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    graphics.setClip(x + pos, y, 24, 24);
                    graphics.drawImage(this.images[this.iconBase + (code - 8)], x + pos, y - 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                pos += 12;
            } else {
                if (ch == 126) {
                    return pos;
                }
                if (pos > 0) {
                    pos++;
                }
                pos += this.drawGlyph(graphics, x + pos, y, ch);
            }
        }
        return pos;
    }

    private int spriteWidth(int glyph) {
        byte ref = this.refTable[glyph * 3];
        return this.rectTable[ref * 6 + 4];
    }

    private int drawGlyph(Graphics graphics, int x, int y, int glyph) {
        if (glyph == 127) {
            return 3;
        }
        if (graphics != null) {
            drawSpriteAt(graphics, this.activeSheet, x, y, glyph, this.refTable, this.rectTable);
        }
        return this.spriteWidth(glyph);
    }

    private int drawLabel(Graphics graphics, int textId, int x, int y, int align, int color) {
        if (textId > 12) {
            textId += this.difficultyBonus;
        }
        return this.renderText(graphics, textId, 0, color, 0, this.stringLens[textId], x, y, align);
    }

    private int drawNumber(Graphics graphics, int value, int x, int y, int align, boolean signed, int color) {
        textBuf.delete(0, textBuf.length());
        textBuf.append(Math.abs(value));
        int signGlyph = 10;
        if (value < 0) {
            signGlyph = 11;
        }
        int width = 0;
        if ((align & 4) == 0) {
            if (signed) {
                width = this.spriteWidth(signGlyph) + 1;
            }
            for (int i = 0; i < textBuf.length(); i++) {
                width += this.spriteWidth(charIndex(textBuf.charAt(i))) + 1;
            }
            width--;
            if (align == 8) {
                x -= width;
            } else if (align == 1) {
                x -= width / 2;
            }
        }
        int pos = 0;
        if (graphics != null) {
            this.useSheet();
        }
        if (signed) {
            pos = this.drawGlyph(graphics, x, y, signGlyph);
            pos++;
        }
        for (int i = 0; i < textBuf.length(); i++) {
            pos += this.drawGlyph(graphics, x + pos, y, charIndex(textBuf.charAt(i)));
            pos++;
        }
        pos--;
        if (graphics != null) {
            graphics.setClip(0, 0, 128, 128);
        }
        return pos;
    }

    private int wordColor(int word) {
        short start = this.charStart[word];
        byte length = this.charLens[word];
        for (int i = length - 1; i >= 0; i--) {
            byte code;
            if (this.charData[start + i] == this.markerByte && i + 1 < length && (code = this.charData[start + i + 1]) < 8) {
                return choiceIndex[code];
            }
        }
        return -1;
    }

    private void setupBox(int textId, int width) {
        this.pageIndex = 0;
        this.pageCursor = 0;
        this.boxTextId = textId;
        if (textId > 12) {
            textId += this.difficultyBonus;
        }
        this.boxWidth = width;
        this.boxHeight = this.countPages(textId, width) * 12;
        this.pageCount = -1;
    }

    private void drawBox(Graphics graphics, int x, int y, int color) {
        this.drawBoxFrame(graphics, x, y - this.boxHeight / 2, 1, color);
    }

    private void setupPaged(int textId, int width, int height) {
        this.pageIndex = 0;
        this.pageCursor = 0;
        this.boxTextId = textId;
        this.boxWidth = width;
        this.boxHeight = height - height % 12;
        if (textId > 12) {
            textId += this.difficultyBonus;
        }
        this.pageCount = this.countPages(textId, width) - height / 12 + 1;
    }

    /**
     * Finds the first word of a page by breaking lines from the start once per page before it.
     */
    private void pageTo(int page) {
        this.pageIndex = 0;
        int textId = this.boxTextId;
        if (textId > 12) {
            textId += this.difficultyBonus;
        }
        for (int i = 0; i < page; i++) {
            this.pageIndex = this.nextBreak(textId, this.pageIndex, this.boxWidth);
        }
    }

    private void drawBoxFrame(Graphics graphics, int x, int y, int align, int color) {
        int width = this.boxWidth + 12;
        int height = this.boxHeight + 12 - 3;
        int panelX = x - 6;
        int panelY = y - 6;
        if (align == 1) {
            panelX += 6;
            panelX -= width / 2 + 1;
        }
        drawPanel(graphics, panelX, panelY, width, height);
        this.drawPaged(graphics, this.boxTextId, this.pageIndex, x, y, this.boxWidth, this.boxHeight, align, color);
        if (this.pageCount > 1) {
            this.drawSlider(graphics, panelX + width - 8 - 3, y, this.boxHeight - 12, this.pageCursor, this.pageCount);
        }
    }

    private short drawPaged(Graphics graphics, int textId, int from, int x, int y, int width, int height, int align, int color) {
        if (textId > 12) {
            textId += this.difficultyBonus;
        }
        int line = 0;
        // continue with the last color switch before the first visible word
        for (int i = from - 1; i >= 0; i--) {
            int found = this.wordColor(this.stringRefs[this.stringStart[textId] + i]);
            if (found >= 0) {
                color = found;
                break;
            }
        }
        if (graphics != null) {
            this.useSheet();
        }
        int lineColor = color;
        int end;
        do {
            if (line + 11 > height) {
                return (short) from;
            }
            end = this.nextBreak(textId, from, width);
            if (graphics != null) {
                lineColor = this.currentColor();
            }
            this.renderText(graphics, textId, from, lineColor, 0, end, x, y + line, align);
            from = end;
            line += 12;
        } while (end < this.stringLens[textId]);
        return -1;
    }

    private int countPages(int textId, int width) {
        return this.countLines(textId, width);
    }

    private int nextBreak(int textId, int from, int maxWidth) {
        int lineWidth = 0;
        int wordWidth = 0;
        int i;
        for (i = from; i < this.stringLens[textId]; i++) {
            if (this.charData[this.charStart[this.stringRefs[this.stringStart[textId] + i]]] == this.terminatorByte && i > from && i < this.stringLens[textId] - 1) {
                int nextWidth = this.measureWord(this.stringRefs[this.stringStart[textId] + i + 1], 0);
                if (lineWidth + nextWidth - 3 > maxWidth) {
                    if (nextWidth + wordWidth > maxWidth) {
                        continue;
                    }
                    return i - 1;
                }
            }
            if (i != from) {
                lineWidth += 3;
            }
            short start = this.stringStart[textId];
            wordWidth = this.measureWord(this.stringRefs[start + i], 0);
            if ((lineWidth += wordWidth) > maxWidth) {
                return i;
            }
            short prev;
            if (i > from && (prev = this.stringRefs[start + i - 1]) >= 0) {
                if (this.charData[this.charStart[prev] + this.charLens[prev] - 1] == this.markerByte) {
                    return i;
                }
            }
        }
        return i;
    }

    private int countLines(int textId, int width) {
        int lines = 0;
        int pos = 0;
        int last = 0;
        while (pos < this.stringLens[textId] && (pos = this.nextBreak(textId, pos, width)) != last) {
            last = pos;
            lines++;
        }
        return lines;
    }

    private static byte charIndex(char c) {
        int index;
        if ((index = charTable.indexOf(c)) < 0) {
            return 127;
        }
        return (byte) index;
    }

    private int drawStr(Graphics graphics, int x, int y, String text, int from, int to) {
        int pos = 0;
        for (int i = from; i < text.length() && i < to; i++) {
            pos += this.drawGlyph(graphics, x + pos, y, charIndex(text.charAt(i)));
            pos++;
        }
        return pos;
    }

    private int drawWrapped(Graphics graphics, int x, int y, int maxWidth, int maxHeight, String text) {
        int lineWidth = 0;
        int lineY = 0;
        int start = 0;
        int breakAt = -1;
        int lines = 0;
        while (lineY > maxHeight || start < text.length()) {
            lines++;
            lineWidth = -1;
            int i = start;
            byte glyph;
            for (; i < text.length() && lineWidth < maxWidth; lineWidth += this.drawGlyph(null, 0, 0, glyph), i++) {
                lineWidth++;
                if ((glyph = charIndex(text.charAt(i))) == 127) {
                    breakAt = i + 1;
                }
            }
            if (breakAt < 0) {
                breakAt = i;
            }
            if (lineWidth >= maxWidth) {
                breakAt--;
            } else {
                breakAt = i;
            }
            this.drawStr(graphics, x, y + lineY, text, start, breakAt);
            lineY += 11;
            if (breakAt < text.length()) {
                for (; breakAt < text.length() && charIndex(text.charAt(breakAt)) == 127; breakAt++) {
                }
            }
            start = breakAt;
            breakAt = -1;
            if (lineY > maxHeight) {
                break;
            }
        }
        if (--lines < 0) {
            lines = 0;
        }
        return lineWidth + lines * maxWidth;
    }

    private int stringRef(int textId, int index) {
        if (textId > 12) {
            textId += this.difficultyBonus;
        }
        return this.stringRefs[this.stringStart[textId] + index];
    }

    private void startFrame(int anim) {
        this.frameCur = anim;
        this.frameIdx = frameIndex[this.frameCur];
        this.frameLen = frameTable[this.frameIdx++];
        this.frameStep = this.frameLen - 2;
        this.frameWait = 0;
        this.loopCount = 0;
    }

    private void stepFrame() {
        if (--this.frameWait < 0) {
            this.frameWait = 0;
            --this.frameStep;
            if (this.frameStep < 0) {
                this.frameStep = this.frameLen - 2;
                ++this.loopCount;
            }
        }
    }

    private static byte[] readRects(InputStream inputStream) throws Exception {
        inputStream.read();
        int count = inputStream.read() & 0xFF;
        int offset = 0;
        int size = count * 4 + count * 2;
        byte[] data = new byte[size];
        int read;
        do {
            read = inputStream.read(data, offset, size - offset);
            offset += read;
        } while (read != -1 && offset < size);
        return data;
    }

    private static byte[] readRefs(InputStream inputStream) throws Exception {
        int count = (inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF;
        byte[] data = new byte[count * 3];
        int offset = 0;
        int size = count * 3;
        int read;
        do {
            read = inputStream.read(data, offset, size - offset);
            offset += read;
        } while (read != -1 && offset < size);
        return data;
    }

    private void loadFrames() throws Exception {
        InputStream inputStream = this.getClass().getResourceAsStream("/dat");
        spriteData = readRects(inputStream);
        this.spriteOffsets = readRefs(inputStream);
        inputStream.close();
        InputStream frames = this.getClass().getResourceAsStream("/frm");
        int count = frames.read();
        int pos = 0;
        int index = 0;
        for (int n = 0; n < count; ++n) {
            this.frameLen = frames.read();
            frameIndex[index++] = (short) pos;
            frameTable[pos++] = (short) this.frameLen;
            for (int i = 0; i < this.frameLen; ++i) {
                int value = (0xFF & frames.read()) << 8 | 0xFF & frames.read();
                frameTable[pos++] = (short) value;
            }
        }
        frames.close();
    }

    private void drawFrame(Graphics graphics, int x, int y, int anim, int step) {
        int index = frameIndex[anim];
        index++;
        int entry = index + step;
        short first = frameTable[entry];
        int parts = frameTable[entry + 1] - first;
        for (int i = parts - 1; i >= 0; i--) {
            drawSpriteAt(graphics, this.petSheet, x, y, first + i, this.spriteOffsets, spriteData);
        }
    }

    private static void drawSpriteAt(Graphics graphics, Image image, int x, int y, int part, byte[] refs, byte[] rects) {
        int pos = part * 3;
        byte rect = refs[pos++];
        int px = x + refs[pos++];
        int py = y + refs[pos];
        int base = rect * 6;
        int srcX = (0xFF & rects[base + 0]) << 8 | 0xFF & rects[base + 1];
        int srcY = (0xFF & rects[base + 2]) << 8 | 0xFF & rects[base + 3];
        graphics.setClip(px, py, rects[base + 4], rects[base + 5]);
        graphics.drawImage(image, px - srcX, py - srcY, Graphics.TOP | Graphics.LEFT);
    }

    private void initMenus() {
        this.menuA = new TextMenu();
        this.menuB = new TextMenu();
        this.menuB.maxLength = 45;
    }

    private void drawMenuItems(Graphics graphics, int x, int y, TextMenu menu) {
        if (menu.mode == 2) {
            int row = menu.keyIndex;
            int pos = 0;
            this.useSheet();
            for (int i = 0; i < TextMenu.keyChars[row].length; i++) {
                if (menu.cursor == i) {
                    this.useSheet();
                    int width = this.drawGlyph(null, 0, 0, charIndex(TextMenu.keyChars[row][i])) + 2;
                    graphics.setClip(x + pos - 1, y - 2, width, 13);
                    graphics.setColor(highlightColor);
                    graphics.fillRect(x + pos - 1, y - 2, width, 13);
                }
                pos += this.drawGlyph(graphics, x + pos, y, charIndex(TextMenu.keyChars[row][i]));
                pos += 2;
                if (menu.cursor == i) {
                    this.useSheet();
                }
            }
        }
    }

    private void drawNameMenu(Graphics graphics) {
        fillSky(graphics);
        drawPanel(graphics, 2, 42, 124, 64);
        this.drawLabel(graphics, 32, 64, 11, 1, colorIdle);
        this.useSheet();
        int cursor = this.drawWrapped(graphics, 7, 47, 115, 55, this.menuB.text.toString());
        this.drawMenuItems(graphics, 74, 30, this.menuB);
        this.drawCursor(graphics, 7 + cursor % 115, 47 + cursor / 115 * 11);
    }

    private void drawMenu(Graphics graphics, int cursor, boolean editing) {
        fillSky(graphics);
        drawPanel(graphics, 1, 1, 127, 127);
        if (this.blinkCounter >= 0) {
            --this.blinkCounter;
        }
        if (this.menuA.text.length() > 0 || this.blinkCounter < 0 || this.now / 500L % 2L == 0L) {
            this.drawLabel(graphics, 29, 21, 10, 4, cursor == 0 ? colorSelected : colorIdle);
        }
        if (itemCounts[0] >= 0 || this.blinkCounter < 0 || (this.now + 300L) / 500L % 2L == 0L) {
            this.drawLabel(graphics, 30, 21, 35, 4, cursor == 1 ? colorSelected : colorIdle);
        }
        if (itemCounts[1] >= 0 || this.blinkCounter < 0 || (this.now + 600L) / 500L % 2L == 0L) {
            this.drawLabel(graphics, 31, 21, 60, 4, cursor == 2 ? colorSelected : colorIdle);
        }
        if (this.menuB.text.length() > 0 || this.blinkCounter < 0 || (this.now + 900L) / 500L % 2L == 0L) {
            this.drawLabel(graphics, 32, 21, 85, 4, cursor == 3 ? colorSelected : colorIdle);
        }
        int startWidth = this.drawLabel(graphics, 33, 64, 98, 1, cursor == 4 ? colorSelected : colorIdle);
        if (cursor == 4) {
            graphics.drawImage(this.images[130], (128 - startWidth) / 2 - 3, 96, Graphics.TOP | Graphics.RIGHT);
        } else if (cursor >= 0) {
            graphics.drawImage(this.images[130], 19, 8 + 25 * cursor, Graphics.TOP | Graphics.RIGHT);
        }
        if (itemCounts[1] >= 0) {
            this.drawLabel(graphics, 6 + itemCounts[1], 64, 72, 1, colorSelected);
        }
        if (itemCounts[0] >= 0) {
            this.drawLabel(graphics, 18 + itemCounts[0], 64, 47, 1, colorSelected);
        }
        this.useSheet();
        int textWidth = this.drawStr(null, 0, 0, this.menuA.text.toString(), 0, this.menuA.text.length());
        this.drawStr(graphics, (128 - textWidth) / 2, 22, this.menuA.text.toString(), 0, this.menuA.text.length());
        if (editing) {
            this.drawMenuItems(graphics, 79, 7, this.menuA);
            this.drawCursor(graphics, (128 - textWidth) / 2 + textWidth, 22);
        }
        graphics.setClip(0, 0, 128, 128);
    }

    private void drawCursor(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 128, 128);
        if (this.now / 500L % 2L == 0L) {
            graphics.setColor(0);
            graphics.drawLine(x + 2, y - 3, x + 2, y + this.lineHeight);
        }
    }

    private void selectMenuItem() {
        switch (this.menuCursor) {
            case 0: {
                this.changeState(48);
                break;
            }
            case 1: {
                this.changeState(50);
                break;
            }
            case 2: {
                this.changeState(49);
                break;
            }
            case 3: {
                this.changeState(51);
                break;
            }
            case 4: {
                if (this.menuA.text.length() > 0 && itemCounts[0] >= 0 && itemCounts[1] >= 0 && this.menuB.text.length() > 0) {
                    this.setTimeText(-1L);
                    this.changeState(13);
                    break;
                }
                this.changeState(75);
                break;
            }
            default:
                break;
        }
    }

    private static void writeString(ByteArrayOutputStream byteArrayOutputStream, String text) throws Exception {
        int length = text.length();
        byteArrayOutputStream.write(length);
        for (int i = 0; i < length; i++) {
            byteArrayOutputStream.write(text.charAt(i));
        }
    }

    private static String readString(ByteArrayInputStream byteArrayInputStream) throws Exception {
        int length = byteArrayInputStream.read();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            stringBuffer.append((char) byteArrayInputStream.read());
        }
        return stringBuffer.toString();
    }

    private void resetText() {
        itemCounts[1] = -1;
        itemCounts[0] = -1;
        this.textB = "";
        this.textA = "";
    }

    private void startChoice() {
        this.menuCursor = 0;
        this.saveText();
        this.changeState(this.saveSlot >= 0 ? 70 : 47);
        this.resetText();
    }

    private void saveText() {
        this.savedChoiceB = itemCounts[1];
        this.savedChoiceA = itemCounts[0];
        this.savedTextB = new String(this.textB);
        this.savedTextA = new String(this.textA);
    }

    private void restoreText() {
        itemCounts[1] = this.savedChoiceB;
        itemCounts[0] = this.savedChoiceA;
        this.textB = this.savedTextB;
        this.textA = this.savedTextA;
    }

    private void checkMenuItem() {
        if (this.menuB.text.length() <= 0) {
            this.menuCursor = 3;
        }
        if (itemCounts[1] < 0) {
            this.menuCursor = 2;
        }
        if (itemCounts[0] < 0) {
            this.menuCursor = 1;
        }
        if (this.menuA.text.length() <= 0) {
            this.menuCursor = 0;
        }
    }

    /**
     * Deals 20 cards into cardSlots and drops them in slot order: 9 of image 129, 5 of image 0, 4
     * coins (31) and 2 weighted rewards. The spawn delay drops from 42 by 3 down to 15, so
     * totalTime is 285 + 150 + 52 = 487 frames.
     */
    private void startMiniGame() {
        this.cardCount = 0;
        this.livesLeft = 3;
        this.flashTicks = 0;
        this.mouseX = 64;
        this.totalTime = 0;
        this.spawnDelay = 45;
        for (int i = 0; i < 20; ++i) {
            this.cardSlots[i] = -1;
            this.totalTime += this.nextSpawnDelay();
        }
        this.totalTime += 52;
        this.spawnDelay = 45;
        this.spawnTicks = 0;
        this.timeLeft = this.totalTime;
        int seed = randomInt(1);
        int slot = 0;
        for (int i = 0; i < 9; ++i) {
            this.placeCard(slot, 129 + seed % 1);
            ++seed;
            ++slot;
        }
        int seed2 = randomInt(1);
        for (int i = 0; i < 5; ++i) {
            this.placeCard(slot, 0 + seed2 % 1);
            ++seed2;
            ++slot;
        }
        for (int i = 0; i < 4; ++i) {
            this.placeCard(slot, 31);
            ++slot;
        }
        for (int i = 0; i < 2; ++i) {
            int roll = randomInt(1000);
            int sum = 0;
            int kind;
            for (kind = 0; kind < spawnWeights.length && (sum += spawnWeights[kind]) <= roll; kind++) {
            }
            kind = Math.min(kind, spawnWeights.length - 1);
            this.placeCard(slot, 17 + rangeBases[kind] + randomInt(cardRanges[kind]));
            ++slot;
        }
        for (int i = 0; i < 80; ++i) {
            int first = randomInt(18) + 2;
            int second = randomInt(18) + 2;
            int swap = this.cardSlots[first];
            this.cardSlots[first] = this.cardSlots[second];
            this.cardSlots[second] = swap;
        }
        this.spawnIndex = 0;
    }

    /**
     * Fills the first free slot from start onward, wrapping past 19.
     */
    private int placeCard(int start, int image) {
        int slot = start;
        do {
            if (this.cardSlots[slot] == -1) {
                this.cardSlots[slot] = image;
                return slot;
            }
            if (++slot < 20) continue;
            slot = 0;
        } while (slot != start);
        return slot;
    }

    private void spawnCard() {
        if (this.spawnIndex < 20) {
            this.placeSpawn(this.spawnIndex);
        }
        ++this.spawnIndex;
    }

    private void placeSpawn(int card) {
        int pos = 0;
        int i;
        for (i = 0; i < this.cardCount && this.activeCards[pos + 0] >= 0; pos += 4, i++) {
        }
        if (i == this.cardCount) {
            ++this.cardCount;
        }
        if (this.cardCount >= 15) {
            this.cardCount = 15;
            return;
        }
        this.activeCards[pos + 0] = card;
        int col;
        do {
            col = randomInt(8);
        } while (Math.abs(this.lastSpawnCol - col) < 2 || Math.abs(this.lastSpawnCol - col) > 5);
        this.activeCards[pos + 1] = 25 + col * 9;
        this.activeCards[pos + 2] = -25;
        this.activeCards[pos + 3] = 3;
        this.lastSpawnCol = col;
    }

    private void missEvent() {
        this.playSound(1, 1);
        --this.livesLeft;
        this.flashTicks = 10;
    }

    private boolean isDone() {
        if (this.livesLeft <= 0) {
            return true;
        }
        return false;
    }

    private void finishMiniGame() {
        this.livesLeft = 0;
        this.changeState(60);
    }

    private void collectCatch() {
        this.cardsCaught = 0;
        this.coinsCaught = 0;
        int filled = 0;
        for (int i = 0; i < 20; ++i) {
            for (int j = i + 1; j < 20; ++j) {
                if (this.cardSlots[i] < 0 && this.cardSlots[j] >= 0) {
                    this.cardSlots[i] = this.cardSlots[j];
                    this.cardSlots[j] = -1;
                    break;
                }
            }
            if (this.cardSlots[i] >= 0) {
                ++filled;
            }
        }
        for (int i = 0; i < filled; ++i) {
            for (int j = i + 1; j < filled; ++j) {
                if (this.cardSlots[i] != 31 && this.cardSlots[j] == 31) {
                    this.cardSlots[j] = this.cardSlots[i];
                    this.cardSlots[i] = 31;
                }
            }
            if (this.cardSlots[i] == 31) {
                ++this.coinsCaught;
                itemCounts[2]++;
            } else {
                ++this.cardsCaught;
                cardCounts[this.cardSlots[i] - 17]++;
            }
        }
        this.changeState(60);
    }

    private void updateMiniGame() {
        int pos = 0;
        int active = 0;
        for (int i = 0; i < this.cardCount; i++) {
            if (this.activeCards[pos + 0] >= 0) {
                active++;
                this.activeCards[pos + 2] += this.activeCards[pos + 3];
                if (this.activeCards[pos + 2] > 148) {
                    if (!this.isHazard(pos)) {
                        this.missEvent();
                    }
                    this.clearCard(pos);
                } else if (this.activeCards[pos + 2] > this.lowY && this.activeCards[pos + 2] < this.highY && Math.abs(this.activeCards[pos + 1] - this.mouseX) < 11) {
                    if (this.isHazard(pos)) {
                        this.missEvent();
                        this.clearCard(pos);
                    } else {
                        this.playSound(2, 1);
                        this.removeCard(pos);
                    }
                }
            }
            pos += 4;
        }
        if (this.isDone()) {
            this.finishMiniGame();
        }
        if (--this.timeLeft < 0) {
            if (active == 0) {
                this.collectCatch();
            }
        } else if (--this.spawnTicks < 0) {
            this.spawnCard();
            this.spawnTicks = this.nextSpawnDelay();
        }
    }

    private boolean isHazard(int pos) {
        if (this.cardSlots[this.activeCards[pos + 0]] >= 0 && this.cardSlots[this.activeCards[pos + 0]] < 1) {
            return true;
        }
        return false;
    }

    private void removeCard(int pos) {
        int value = this.cardSlots[this.activeCards[pos + 0]];
        if (value >= 129 && value < 130) {
            this.cardSlots[this.activeCards[pos + 0]] = -1;
        }
        this.activeCards[pos + 0] = -1;
    }

    private void clearCard(int pos) {
        this.cardSlots[this.activeCards[pos + 0]] = -1;
        this.activeCards[pos + 0] = -1;
    }

    private int nextSpawnDelay() {
        this.spawnDelay -= 3;
        if (this.spawnDelay < 15) {
            this.spawnDelay = 15;
        }
        return this.spawnDelay;
    }

    private void moveMouseLeft() {
        this.mouseX -= 3;
        if (this.mouseX <= 12) {
            this.mouseX += 3;
        }
    }

    private void moveMouseRight() {
        this.mouseX += 3;
        if (this.mouseX >= 116) {
            this.mouseX -= 3;
        }
    }

    private void setTimeText(long value) {
        this.saveBuffer.delete(0, this.saveBuffer.length());
        this.saveBuffer.append(value);
    }
}
