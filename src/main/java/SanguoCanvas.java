/*
 * Runs a whole turn-based strategy game on one full-screen canvas: a thread repaints about every
 * 120 ms, and each paint dispatches on screenState and subState to draw the current screen and act
 * on the single key that keyPressed left in pendingKey. Cities live in cityStats and officers in
 * officers, which loadCityMap reads with the map. Month-end processing runs computer factions
 * through updateCity and the player's queued tasks through applyMonthlyEvents. Battles pit one
 * officer's soldiers per side against each other, stepped by battleStep. Scratch fields such as
 * loopIndex, tempValue and counterA are shared, so a call can overwrite values its caller still
 * uses.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class SanguoCanvas extends FullCanvas implements Runnable {
    public static SanguoCanvas instance = null;
    /**
     * Set to 128 by 160 in the constructor rather than read from the canvas. The layout numbers
     * throughout the paint methods assume that size, e.g. the 29-pixel status bar at screenHeight
     * - 29 = 131.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Screen size in 16-pixel tiles: 8 columns by 10 rows for the fixed 128 by 160 size.
     */
    public static int screenTileCols;
    public static int screenTileRows;
    public static int marginSmall;
    public static int marginLarge;
    /**
     * Loop flag of run. The main menu's exit item clears it, and run then asks SanguoMidlet to
     * destroy the application.
     */
    public static boolean running;
    /**
     * Scratch values shared by most methods instead of locals. Called helpers overwrite them:
     * countUnits leaves its counts in counterA and counterB, and findOfficer changes tempValue and
     * innerCounterB. A caller must read a result right after the call and cannot count on its own
     * loop values surviving one.
     */
    int loopIndex;
    int innerCounterA;
    int innerCounterB;
    int tempValue;
    int counterA;
    int counterB;
    Image netImage;
    Image mapImage;
    Image cursorImage;
    Image numberImage;
    Image wordFrameImage;
    Image titleNameImage;
    Image[] extraImages = new Image[2];
    Image headImage;
    Image flagImage;
    Image fighterImage;
    Image fightBackImage;
    Image magicImage;
    /**
     * Top-level screen chosen in paintScreen: 0 loading and title, 1 main menu, 2 campaign map, 3
     * battle, 4 purchase info, 5 shop slide-in, 6 shop list. subState picks a step inside it, and
     * its meaning depends on the screen.
     */
    int screenState;
    int subState;
    boolean pausedInput = false;
    /**
     * True while the message box is up. showMessage sets it, and paintMessage clears it once the
     * text has been paged past. While it is set, the map screen skips its input and paintScreen
     * hands keys to the box.
     */
    boolean showingMessage = false;
    /**
     * Last key code not yet handled. keyPressed turns 2/4/6/8 into the direction codes and turns
     * -5 into KEY_NUM5, so screens only test -1 to -4, -6, -7, KEY_NUM5 and KEY_STAR.
     */
    int pendingKey = 0;
    int auxCounter = 0;
    /**
     * Help text shown by drawScrollText from the main menu and from the in-game command menu.
     */
    String introText = "\u6e38\u620f\u7b80\u4ecb\n\u672c\u6e38\u620f\u662f\u4ee5\u4e09\u56fd\u5386\u53f2\u4e3a\u80cc\u666f\u7684\u6a21\u62df\u7b56\u7565\u7c7b\u6e38\u620f\uff0c\u73a9\u5bb6\u901a\u8fc7\u5185\u653f\u53d1\u5c55\u81ea\u5df1\u7684\u7ecf\u6d4e\uff0c\u901a\u8fc7\u6218\u4e89\u6269\u5145\u81ea\u5df1\u7684\u5730\u76d8\u3002\n\u6e38\u620f\u8bf4\u660e:\u6e38\u620f\u4e2d\u6bcf\u96943\u4e2a\u6708\u5404\u57ce\u5e02\u589e\u52a0\u4e00\u6b21\u91d1\u94b1\u548c\u7cae\u98df\uff0c\u589e\u52a0\u6570\u91cf\u4e0e\u57ce\u5e02\u5404\u9879\u6307\u6807\u6709\u5173\u3002\u73a9\u5bb6\u901a\u8fc7\u5f81\u5175\u6253\u6218\u5360\u9886\u57ce\u6c60\u6700\u7ec8\u6d88\u706d\u6240\u6709\u52bf\u529b\u53ef\u83b7\u5f97\u80dc\u5229\u3002\n\u64cd\u4f5c\u8bf4\u660e\n\u65b9\u5411\u6309\u952e/\n\u6570\u5b57\u952e2/4&/6/8\uff1a\n\u57ce\u9547\u9009\u62e9/\n\u63a7\u5236\u83dc\u5355\u9009\u9879\n\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\n\u8fd4\u56de/\u7ed3\u675f\u56de\u5408\n\u6570\u5b57\u952e5\uff1a\u786e\u5b9a\n";
    String aboutText = " ";
    /**
     * Opening text scrolled before lord selection on a new game.
     */
    String storyText = "\u516c\u5143189\u5e74\u6c49\u7075\u5e1d\u9a7e\u5d29\uff0c\u7687\u5ba4\u56e0\u4e89\u593a\u5e1d\u4f4d\u800c\u751f\u5185\u4e71\uff0c\u7687\u4eb2\u56fd\u621a\u4e0e\u5ba6\u5b98\u9609\u515a\u4e92\u76f8\u503e\u8f67\u3002\u8bf8\u4faf\u5272\u636e\u4e00\u65b9\u4e92\u76f8\u653b\u4f10\uff0c\u62c9\u5f00\u4e86\u7a7a\u524d\u6df7\u4e71\u3001\u5947\u8c0b\u7eb7\u5448\u7684\u4e09\u56fd\u5386\u53f2\u5e37\u5e55\u3002\u540e\u4eba\u8bd7\u4e91\uff1a\u5929\u4e0b\u82f1\u96c4\u8c01\u654c\u624b\uff1f\u66f9\u5218\uff01\u9738\u738b\u7684\u96c4\u5fc3\u58ee\u5fd7\u5c31\u6b64\u5c55\u5f00\u3002";
    /**
     * Battle background size in 16-pixel tiles, read from the head of /f.c by loadBattleMap.
     */
    byte battleMapWidth = 0;
    byte battleMapHeight = 0;
    /**
     * Battle tile indices by [column][row]. Each one picks a 16-pixel cell of fightBackImage, with
     * tilesPerRow cells to a row.
     */
    byte[][] battleMapTiles;
    byte[][] battleMapAttr;
    /**
     * Size of the campaign map layers read by loadCityMap. mapTerrain stays null until that read,
     * and paintGame and loadGame test it to decide whether to load.
     */
    short mapWidth = 0;
    short mapHeight = 0;
    byte[][] mapTerrain = null;
    byte[][] mapLayer = null;
    byte[][] mapOwnerLayer = null;
    byte[] scratchBytes = new byte[5];
    short spareShort = 0;
    /**
     * Cells per row in fightBackImage. paintBattleBackground splits a tile index with it, e.g.
     * index 19 is row 19 / 8 = 2, column 19 - 16 = 3.
     */
    int tilesPerRow = 8;
    // officer record: [1] stamina, [2] energy, [3..7] abilities, [8..10] troops in hundreds, [12] skill,
    // [13] city, [14] task or status (-2 idle, below -2 a task, -1 unavailable, >= 0 month of appearance)
    byte[][] officers;
    String[] officerNames;
    /**
     * The player's faction, an index into factionNames, factionStartCities and the 15-pixel head
     * frames. Lord selection offers only 1 and 4. A lost game sets it to 5, so the ending screen
     * shows endingTexts[5].
     */
    int playerFaction = 1;
    /**
     * Map cursor in map pixels. Selecting a city puts it at the city's position plus 9 across and
     * 6 down, and drawHud scrolls the map to follow it.
     */
    short cursorX = 0;
    short cursorY = 0;
    /**
     * City under the map cursor. While an attack or move target is being picked, it is the
     * destination and menuCity is the city giving the order.
     */
    byte selectedCity = 0;
    /**
     * City whose menu was opened. Officer lists, the food check for attacks and the stat panel all
     * read it. returnToCityMenu copies it back into selectedCity.
     */
    byte menuCity = 0;
    /**
     * Cursor position saved when target picking starts. returnToCityMenu restores it.
     */
    short savedCursorX = 0;
    short savedCursorY = 0;
    byte spareByteA = 0;
    byte spareByteB = 0;
    byte menuReady = 1;
    byte spareByteC = 4;
    /**
     * handleMapInput only reacts while this is 0, its value from the constructor.
     */
    byte cityInputMode = 0;
    /**
     * Months since the game began. The top bar adds gameMonth / 12 to a fixed base year and shows
     * gameMonth % 12 + 1 as the month. Income is paid when gameMonth % 3 == 2, so the start value
     * 2 gets income at its first month end. The purchase notice checks whole years 10, 20 and 30.
     */
    short gameMonth;
    // city record: [0] agriculture, [1] commerce, [2] population, [3] loyalty, [4] owner faction,
    // [5..8] neighbours up/down/left/right, [9] gold, [10] food, [11] and [12] map position
    short[][] cityStats = new short[26][13];
    /**
     * City names by the same index as cityStats; initCities leaves entry 0 unset.
     */
    String[] cityNames = new String[26];
    long spareLong = 0L;
    int spareIntA = 0;
    int spareIntB = 0;
    /**
     * Fetched from PaymentHandler.getInstance on the first purchase attempt.
     */
    PaymentHandler payment = null;
    Image titleImage;
    String portalUrl = "http://3g.qq.com/forward.jsp?from=kjavagame&bid=4";
    /**
     * Outcome of the last sendSms. handlePurchase clears it at its end, so each purchase sends a
     * new message.
     */
    boolean purchaseDone = false;
    /**
     * Map frames counted while no purchase hint shows. On every multiple of 300 the key tip comes
     * back.
     */
    int idleCounter = 0;
    /**
     * Bought troops per type, in hundreds. Each purchase adds 15, that is 1500 troops, and the
     * troop panel hands these out before the recruited troopCounts of the same type.
     */
    byte[] bonusCounts = new byte[3];
    boolean showTip = true;
    int menuChoice = 0;
    /**
     * Paid flags for the notices at whole years 10, 20 and 30. A set flag lets the month end show
     * its report instead of the notice. The flags are saved with the game.
     */
    int[] purchased = {0, 0, 0};
    /**
     * Unlock flag kept in the 'sanguo' record store. At 0, choosing faction 4 in lord selection
     * leads to the purchase screen; a paid unlock sets it to 1 and saves it.
     */
    int roleSaveValue = 0;
    boolean spareFlag = false;
    String[] unlockTexts = {"\u5f00\u542f\u4eba\u7269\u66f9\u64cd", "\u9700\u8981\u6536\u8d393\u5143"};
    String[] purchaseNotice = {"\u6e38\u620f\u65f6\u95f4\u6bcf\u8fc7", "10\u5e74,\u4f1a\u63d0\u793a\u9700",
            "\u8981\u5f00\u542f\u4e4b\u540e\u7684", "\u5267\u60c5\uff0c\u6536\u8d393\u5143", "\u6b64\u540e\u514d\u8d39"};
    String[] buyMenuItems = {"\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u5546\u4e1a", "\u8d2d\u4e70\u519c\u4e1a",
            "\u8d2d\u4e70\u5fe0\u8bda", "\u8d2d\u4e70\u6b65\u5175", "\u8d2d\u4e70\u9a91\u5175",
            "\u8d2d\u4e70\u5f13\u5175"};
    /**
     * Used to measure labels for centring; drawing itself uses the font that setGameFont sets on
     * each paint.
     */
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Current x of the scrolling text in drawNoticeBox; 0 means the next call starts it from the
     * right edge of the box.
     */
    private int scrollOffset = 0;
    /**
     * Set after a successful purchase so the next screen shows a notice with the new value.
     * drawNoticeBox clears it once the text has scrolled past.
     */
    boolean showHint = false;
    String[][] itemTexts = {{"\u4f7f\u7528\u6b64\u529f\u80fd", "\u53ef\u4ee5\u76f4\u63a5\u83b7\u5f97",
            "1000\u91d1\u5e01\uff0c\u6536\u8d392\u5143"},
            {"\u8d2d\u4e70\u5546\u4e1a\u80fd", "\u529b\u70b9150\u70b9", "\u6536\u8d393\u5143"},
            {"\u8d2d\u4e70\u519c\u4e1a\u80fd", "\u529b\u70b9150\u70b9", "\u6536\u8d393\u5143"},
            {"\u8d2d\u4e70\u6c11\u4f17\u5fe0", "\u8bda\u80fd\u529b150\u70b9", "\u6536\u8d393\u5143"},
            {"\u76f4\u63a5\u83b7\u5f97\u6b65", "\u51751500", "\u6536\u8d393\u5143"},
            {"\u76f4\u63a5\u83b7\u5f97\u9a91", "\u51751500", "\u6536\u8d393\u5143"},
            {"\u76f4\u63a5\u83b7\u5f97\u5f13", "\u51751500", "\u6536\u8d393\u5143"}};
    /**
     * Time the run loop last woke from its sleep, used to pace frames.
     */
    long lastFrameTime;
    long sleepTime = 0L;
    boolean spareFlagB = false;
    /**
     * Key taken from the screens while a message is up. It holds 8888, the no-key value, once the
     * key has been handed over.
     */
    int savedKey;
    /**
     * Start time for the 1.5-second splash screens. During month-end processing it is the time of
     * the last step, since factions act one second apart.
     */
    long timerStart;
    /**
     * Shared step counter. It holds slide-in frames 0 to 6 and the stages of the title screen, and
     * it is -2 in lord selection while the confirm prompt is open.
     */
    byte animStep = 0;
    /**
     * x positions for the slide-in menus, one pair per frame: even-numbered items take the first
     * value minus 102, odd ones the second. Frame 0 puts them at -90 and 163, both off a 128-pixel
     * screen, and frame 6 puts them at 36 and 37.
     */
    short[] slideInX = {12, 163, 52, 123, 86, 86, 114, 60, 127, 48, 135, 40, 138, 37};
    /**
     * hideNotify copies visible here before clearing it.
     */
    boolean wasVisible = true;
    int spareCounter = 0;
    public boolean visible = true;
    public Player musicPlayer = null;
    byte pauseFlag = 0;
    byte menuCursor = 0;
    String[] mainMenuItems = {"\u65b0\u7684\u6218\u4e89", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9",
            "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    String currentLabel;
    /**
     * For each faction, the first entry is the city the cursor starts on after lord selection and
     * after loading a save.
     */
    byte[][] factionStartCities = {{7, 0}, {2, 0}, {11, 0}, {3, 0}, {14, 0}, {18, 0}};
    /**
     * Number shown after the faction name in lord selection.
     */
    byte[] cityGuardCount = {2, 1, 3, 1, 1, 3};
    String[] factionNames = {"\u8881\u7ecd", "\u5218\u5907", "\u8463\u5353", "\u5218\u748b", "\u66f9\u64cd", "\u5b59\u7b56"};
    /**
     * Screen spots of the six portraits in lord selection. Only factions 1 and 4 are drawn, and
     * the cursor sits 10 pixels above the chosen one.
     */
    short[][] lordPositions = {{31, 68}, {31, 65}, {114, 68}, {31, 123}, {84, 65}, {114, 123}};
    /**
     * drawConfirm draws only while inConfirm is set. confirmTimer counts its four entry frames and
     * is put back to 4 when a choice is made.
     */
    boolean inConfirm = false;
    byte confirmTimer = 4;
    /**
     * drawScrollText state. scrollPos rises 2 a frame and lifts the text, and scrollLimit sets how
     * many thousand-line pages to skip before drawing. Both go back to 0 when the text is closed.
     */
    int scrollLimit = 0;
    int scrollPos = 0;
    int spareIntC = 0;
    byte animFrame = 0;
    /**
     * Faction acting during month-end processing: -1 before the first, then 0 to 5, and 6 once
     * every faction has had its turn.
     */
    byte actingFaction = 0;
    /**
     * Held as a long because the income products overflow an int; see the month-end step.
     */
    long incomeTemp = 0L;
    String[] endingTexts = {"\u606d\u559c\u4f60\u5e73\u5b9a\u5929\u4e0b\uff01\u6e38\u620f\u7ed3\u675f\n",
            "\u606d\u559c\u4f60\u5e73\u5b9a\u5929\u4e0b\uff01\u6e38\u620f\u7ed3\u675f\n",
            "\u606d\u559c\u4f60\u5e73\u5b9a\u5929\u4e0b\uff01\u6e38\u620f\u7ed3\u675f\n",
            "\u606d\u559c\u4f60\u5e73\u5b9a\u5929\u4e0b\uff01\u6e38\u620f\u7ed3\u675f\n",
            "\u606d\u559c\u4f60\u5e73\u5b9a\u5929\u4e0b\uff01\u6e38\u620f\u7ed3\u675f\n",
            "\u5728\u60e8\u70c8\u7684\u6218\u4e89\u4e2d\uff0c\u4f60\u6700\u7ec8\u5931\u8d25\u4e86\uff0c\u8bf7\u4e0d\u8981\u6cc4\u6c14\uff0c\u518d\u6765\u4e00\u6b21\uff01"};
    /**
     * Cities of a computer attack on the player. updateCity stores them, and the defence panel
     * uses them to start the battle.
     */
    byte battleFrom;
    byte battleTo;
    public Random random = new Random();
    String[] statNames = {"\u5c06\u9886", "\u4f53\u529b", "\u7cbe\u529b", "\u6b66\u529b", "\u667a\u529b", "\u9b45\u529b",
            "\u5c06\u6280", "\u7b49\u7ea7", "\u6b65\u5175", "\u9a91\u5175", "\u5f13\u5175"};
    /**
     * First stat column of the officer panel. The two columns shown are statNames[generalOffset +
     * 1] and [+ 2], read from the officer fields of the same numbers, so the limit of 8 reaches
     * field 10.
     */
    byte generalOffset = 0;
    /**
     * Officer list scrolling. The highlighted officer is findOfficer(menuCity, listOffset +
     * listCursor), and listCursor stays within the four visible rows 0 to 3.
     */
    byte listOffset = 0;
    byte listCursor = 0;
    /**
     * Officers picked in the panel, -1 for an empty slot. Single-officer tasks use slot 0, while
     * attack, move and defence fill up to five slots.
     */
    byte[] selectedOfficers = new byte[5];
    /**
     * Lines added by applyMonthlyEvents during the month end. They are shown with the new-month
     * message, then emptied.
     */
    String monthlyReport = "";
    String[] cityMenuNames = {"\u5f00\u53d1", "\u519b\u4e8b", "\u5c06\u9886", "\u5546\u4e1a"};
    String[] statLabels = {"\u519c\u4e1a", "\u5546\u4e1a", "\u4eba\u53e3", "\u6c11\u5fe0", "\u6b66\u5c06", "\u58eb\u5175"};
    String[][] cityMenuSub = {{"\u519c\u4e1a", "\u5546\u4e1a", "\u6551\u6d4e"}, {"\u5f81\u5175", "\u51fa\u5f81", "\u5206\u914d"},
            {"\u4efb\u547d", "\u641c\u7d22", "\u4fee\u517b", "\u79fb\u52a8"}, {"\u4e70\u7cae", "\u5356\u7cae"}};
    String[][] cityMenuHelp = {{"\u53ef\u589e\u52a0\u7cae\u98df\u6536\u5165", "\u53ef\u589e\u52a0\u91d1\u5e01\u6536\u5165",
            "\u53ef\u589e\u52a0\u6c11\u5fe0"},
            {"\u5f81\u96c6\u58eb\u5175", "\u653b\u6253\u5bf9\u65b9\u57ce\u6c60", "\u91cd\u65b0\u5206\u914d\u58eb\u5175"},
            {"\u4efb\u547d\u57ce\u4e3b", "\u5bfb\u627e\u8be5\u57ce\u6b66\u5c06",
            "\u6062\u590d\u6b66\u5c06\u4f53\u529b\u548c\u7cbe\u529b",
            "\u5728\u5df1\u65b9\u57ce\u6c60\u4e4b\u95f4\u79fb\u52a8"},
            {"\u7528\u91d1\u5e01\u6362\u7cae\u98df", "\u7528\u7cae\u98df\u6362\u91d1\u5e01"}};
    /**
     * Chosen category (a row of cityMenuSub) and item. Many switches key on menuCategory * 10 +
     * menuItem, e.g. 11 attack, 23 move, and 30 and 31 the food trades. returnToCityMenu restores
     * the saved pair.
     */
    byte menuCategory = 0;
    byte menuItem = 0;
    byte savedMenuCategory = 0;
    byte savedMenuItem = 0;
    /**
     * City menu sub-screen: 0 to 2 the category list sliding in, closing, or opening an item list,
     * 3 the item list, 10 recruit and 12 distribute panels, 11 and 23 picking a target on the map,
     * 30 and 31 trade dialogs.
     */
    byte menuMode = 0;
    /**
     * Panel shown for menuMode 10 and 12: 0 recruiting for gold, 1 officer list, 2 handing troops
     * to one officer.
     */
    byte panelMode;
    /**
     * Recruited troops per type, in hundreds, not yet handed to an officer. They are reset to 0
     * whenever recruiting or distribution opens from the item list.
     */
    byte[] troopCounts = new byte[3];
    byte troopCursor;
    /**
     * Size of a food trade in units of 100 food, priced at 120 gold each to buy and 80 to sell.
     */
    int tradeAmount = 0;
    int savedArgA = 0;
    int tempArgA;
    int savedArgB = 0;
    int tempArgB;
    short drawX;
    short drawY;
    /**
     * Map scroll offset, set by drawHud. paintBattleBackground reuses the pair as its tile drawing
     * position.
     */
    short scrollX = 0;
    short scrollY = 0;
    int tileCol;
    int tileRow;
    byte spareByteD = 0;
    /**
     * Top bar city display: 0 hides the city name, gold, food and head. drawTopBar steps 1 down
     * and 2 up through animTicks before switching to 3 or 0.
     */
    byte drawMode = 3;
    byte animTicks = 0;
    /**
     * Outline rectangles of the top bar, each drawn in the frameColors entry of the same index;
     * paintBattleHud draws only the first four.
     */
    short[][] frameRects = {{0, 0, 127, 49}, {1, 1, 124, 47}, {2, 2, 121, 45}, {3, 3, 118, 43}, {61, 8, 63, 15},
            {5, 29, 113, 15}};
    int[] frameColors = {0, 13541961, 3227978, 4215648, 3227978, 3227978, 3227978};
    /**
     * Frame 0 to 3 of the 14-pixel-wide cursor strip, shared by every cursor drawn.
     */
    byte cursorFrame = 0;
    int cursorDrawX;
    int cursorDrawY;
    byte spareByteE = 0;
    byte spareByteF = 0;
    byte menuSel = 0;
    String[] commandMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6",
            "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
    /**
     * Officers of each side in a battle, -1 for empty. After setupBattle, playerOfficers points at
     * whichever of the two arrays holds the player's officers.
     */
    byte[] attackerOfficers = new byte[5];
    byte[] defenderOfficers = new byte[5];
    byte[] playerOfficers;
    /**
     * 0 when the player attacks and owns the attacker side, 1 when a computer city attacks and the
     * player defends.
     */
    byte battleFlipped = 0;
    /**
     * For each sprite frame: image offset x and y, then clip width and height in fighterImage.
     * drawBattleUnits picks troop type * 2 plus tick % 2, plus 6 for the defender slots.
     */
    short[][] spriteFrames = {{-42, -57, 12, 20}, {-54, -56, 11, 21}, {-62, 0, 27, 27}, {-90, 0, 27, 28}, {0, -25, 21, 26},
            {-21, -25, 21, 26}, {-66, -57, 12, 20}, {-78, -56, 12, 20}, {-62, -28, 27, 27}, {-90, -27, 27, 29},
            {0, -51, 21, 26}, {-21, -51, 21, 26}};
    // per troop type: speed, attack delay, hit points, reach x, reach y, damage
    byte[][] unitStats = {{1, 3, 70, 20, 15, 10}, {2, 5, 100, 20, 15, 15}, {1, 3, 40, 80, 80, 4}};
    // per soldier on the field: type, x, y, hit points, attack timer (100 = just struck)
    short[][] battleUnits = new short[24][5];
    /**
     * Battle rows. playerCursor is the player's chosen officer, and opponentCursor is the opponent
     * officer now fighting, which moves down a row each time that officer's soldiers are wiped
     * out.
     */
    byte playerCursor = 0;
    byte opponentCursor = 0;
    /**
     * Start positions of the 24 soldier slots: 0 to 11 for the attacker side, 12 to 23 for the
     * defender side.
     */
    short[][] unitPositions = {{5, 93}, {7, 111}, {5, 129}, {7, 147}, {34, 90}, {36, 108}, {34, 126}, {36, 144}, {56, 93},
            {58, 111}, {56, 129}, {58, 147}, {109, 93}, {111, 111}, {109, 129}, {111, 147}, {87, 90}, {89, 108},
            {87, 126}, {89, 144}, {64, 93}, {62, 111}, {64, 129}, {62, 147}};
    /**
     * 0 pauses the fight under the battle menu; 1 lets paintBattleMove step the soldiers.
     */
    byte battleMode = 0;
    /**
     * For each skill frame: image offset x and y, anchor shift x and y, then clip width and height
     * in magicImage. Each skill has five frames and officer field [12] picks the group, so six
     * skills fit the 30 rows.
     */
    short[][] magicFrames = {{-41, -56, 0, -5, 23, 23}, {-64, -55, -1, -4, 21, 24}, {-41, -56, 0, -5, 23, 23},
            {-64, -55, -1, -4, 21, 24}, {-85, -51, 0, 0, 23, 28}, {-108, -60, 0, 0, 28, 26}, {-107, -32, 1, 1, 30, 28},
            {-106, 0, 2, 2, 32, 32}, {-107, -32, 1, 1, 30, 28}, {-108, -60, 0, 0, 28, 26}, {-152, -79, 0, 0, 16, 33},
            {0, -56, 0, 0, 38, 20}, {-152, -79, 0, 0, 16, 33}, {0, -56, 0, 0, 38, 20}, {-75, -79, 0, 0, 34, 33},
            {-138, -27, 0, 0, 30, 20}, {-138, -12, 0, 0, 30, 35}, {-138, 0, 0, 0, 30, 47}, {-138, -12, 0, 0, 30, 35},
            {-138, -27, 0, 0, 30, 20}, {-138, -52, 0, -4, 30, 31}, {-138, -52, 0, -4, 30, 31},
            {-138, -52, 0, -4, 30, 31}, {-41, -84, -4, -5, 38, 33}, {-5, -83, -1, -6, 33, 35},
            {-107, -119, 4, -30, 7, 8}, {-119, -110, 0, -23, 16, 16}, {-119, -102, 0, -15, 16, 16},
            {-136, -87, 0, -7, 16, 31}, {-136, -80, 0, 0, 16, 31}};
    byte battleMenuSel = 0;
    byte battleSpare = 0;
    /**
     * One flag per troop type, set to 1 once the player orders that type to charge; cleared for
     * each new fight.
     */
    byte[] chargeOrders = new byte[3];
    /**
     * magicTimer is -1 before the first fight, -2 between casts (which lets the computer start
     * one), and 0 to 11 while a cast animates. magicSide 0 strikes slots 12 to 23; 1 strikes slots
     * 0 to 11.
     */
    byte magicTimer = -1;
    byte magicSide = -1;
    String[] battleMenuTexts = {"\u8fd4\u56de\u6218\u573a", "\u6b65\u5175\u51b2\u950b", "\u9a91\u5175\u51b2\u950b",
            "\u5f13\u5175\u51b2\u950b", "\u6b66\u5c06\u6280\u80fd"};
    /**
     * Steps since battles began, wrapped back to 0 after 10000; its parity picks the walking
     * frame.
     */
    int battleTick = 0;
    /**
     * Recent losses of slots 0 to 11, in troops. [0] collects this frame's losses, and
     * drawBattleUnits shifts them each frame into [1] and [2], so a number stays up for three
     * frames.
     */
    int[] attackerLosses = new int[3];
    /**
     * Recent losses of slots 12 to 23 in troops, shifted like attackerLosses.
     */
    int[] defenderLosses = new int[3];
    byte spareByteG = 0;
    byte magicCaster = 0;
    /**
     * Flags for soldiers already drawn this frame.
     */
    short[] battleDrawn = new short[24];
    /**
     * Eight spots where a skill is drawn; spot i joins the animation at magicTimer i.
     */
    short[][] magicPoints = {{32, 99}, {34, 134}, {85, 113}, {126, 106}, {23, 146}, {67, 161}, {125, 164}, {135, 150}};
    /**
     * Step of drawTransition, 0 to 14. Callers set it to 0 before a wipe.
     */
    int transitionStep = 0;
    short[][] borderPattern = {{0, 0, 176, 2, 0, 0, 2, 208, 174, 0, 2, 208, 0, 207, 176, 2},
            {3, 1, 170, 1, 2, 2, 1, 1, 1, 3, 1, 203, 2, 206, 1, 1, 3, 207, 170, 1, 173, 206, 1, 1, 173, 2, 1, 203},
            {4, 2, 168, 1, 3, 3, 1, 1, 2, 4, 1, 201, 3, 205, 1, 1, 4, 206, 168, 1, 172, 205, 1, 1, 172, 4, 1, 201},
            {4, 3, 168, 2, 3, 4, 2, 201, 4, 204, 168, 2, 171, 4, 2, 201, 5, 5, 1, 1, 5, 203, 1, 1, 170, 203, 1, 1, 170,
            5, 1, 1},
            {6, 5, 164, 5, 5, 6, 5, 197, 166, 6, 5, 197, 6, 198, 164, 6, 10, 10, 1, 1, 10, 197, 1, 1, 165, 197, 1, 1,
            165, 10, 1, 1},
            {10, 11, 2, 186, 11, 196, 154, 2, 164, 11, 2, 186, 11, 10, 154, 2, 12, 12, 1, 1, 12, 195, 1, 1, 163, 195, 1,
            1, 163, 12, 1, 1}};
    int[] paletteColors = {0, 11384493, 3550465, 8547885, 5655829, 4076800};
    /**
     * Last decoded cell (three bytes) of a run-length map stream; repeated cells copy it.
     */
    byte[] tileBuf = new byte[3];
    /**
     * Text in the message box. showMessage appends to it, so messages raised before the box closes
     * are shown in turn.
     */
    String messageText = "";
    int messageScroll;
    int messageType;
    /**
     * Characters per line in the message box, which shows one line at a time.
     */
    public static int messageCols = 6;

    void init() {
    }

    /**
     * Puts cities 1 to 25 back to fixed starting values and sets gameMonth to 2. Each city gets
     * its stats, owner (-1 for none), four neighbours (-1 for no link), gold, food and map
     * position; entry 0 is not touched. loadGame also calls it so the neighbour and position
     * columns, which saves leave out, are present.
     */
    void initCities() {
        int i = 1;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = -1;
        cityStats[i][5] = -1;
        cityStats[i][6] = 5;
        cityStats[i][7] = -1;
        cityStats[i][8] = 2;
        cityStats[i][9] = 300;
        cityStats[i][10] = 300;
        cityStats[i][11] = 99;
        cityStats[i][12] = 58;
        cityNames[i] = "\u897f\u5b89\u9633";
        i = 2;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = 1;
        cityStats[i][5] = -1;
        cityStats[i][6] = 7;
        cityStats[i][7] = 1;
        cityStats[i][8] = 3;
        cityStats[i][9] = 310;
        cityStats[i][10] = 310;
        cityStats[i][11] = 138;
        cityStats[i][12] = 66;
        cityNames[i] = "\u5e76\u5dde";
        i = 3;
        cityStats[i][0] = 1484;
        cityStats[i][1] = 1836;
        cityStats[i][2] = 1896;
        cityStats[i][3] = 795;
        cityStats[i][4] = 3;
        cityStats[i][5] = -1;
        cityStats[i][6] = -1;
        cityStats[i][7] = 2;
        cityStats[i][8] = 8;
        cityStats[i][9] = 34;
        cityStats[i][10] = 400;
        cityStats[i][11] = 170;
        cityStats[i][12] = 56;
        cityNames[i] = "\u5e7d\u5dde";
        i = 4;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = -1;
        cityStats[i][5] = -1;
        cityStats[i][6] = 9;
        cityStats[i][7] = -1;
        cityStats[i][8] = 5;
        cityStats[i][9] = 250;
        cityStats[i][10] = 250;
        cityStats[i][11] = 50;
        cityStats[i][12] = 76;
        cityNames[i] = "\u51c9\u5dde";
        i = 5;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = -1;
        cityStats[i][5] = 1;
        cityStats[i][6] = 9;
        cityStats[i][7] = 4;
        cityStats[i][8] = 6;
        cityStats[i][9] = 300;
        cityStats[i][10] = 400;
        cityStats[i][11] = 80;
        cityStats[i][12] = 92;
        cityNames[i] = "\u5b89\u5b9a";
        i = 6;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = 2;
        cityStats[i][5] = -1;
        cityStats[i][6] = 13;
        cityStats[i][7] = 5;
        cityStats[i][8] = 10;
        cityStats[i][9] = 300;
        cityStats[i][10] = 350;
        cityStats[i][11] = 105;
        cityStats[i][12] = 99;
        cityNames[i] = "\u957f\u5b89";
        i = 7;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = 0;
        cityStats[i][5] = 2;
        cityStats[i][6] = 11;
        cityStats[i][7] = 10;
        cityStats[i][8] = 8;
        cityStats[i][9] = 300;
        cityStats[i][10] = 450;
        cityStats[i][11] = 162;
        cityStats[i][12] = 90;
        cityNames[i] = "\u7ffc\u5dde";
        i = 8;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = 0;
        cityStats[i][5] = 3;
        cityStats[i][6] = 12;
        cityStats[i][7] = 7;
        cityStats[i][8] = -1;
        cityStats[i][9] = 340;
        cityStats[i][10] = 350;
        cityStats[i][11] = 200;
        cityStats[i][12] = 74;
        cityNames[i] = "\u9752\u5dde";
        i = 9;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = -1;
        cityStats[i][5] = 4;
        cityStats[i][6] = 13;
        cityStats[i][7] = -1;
        cityStats[i][8] = 5;
        cityStats[i][9] = 300;
        cityStats[i][10] = 250;
        cityStats[i][11] = 50;
        cityStats[i][12] = 101;
        cityNames[i] = "\u897f\u5e73\u5173";
        i = 10;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = 2;
        cityStats[i][5] = 7;
        cityStats[i][6] = 14;
        cityStats[i][7] = 6;
        cityStats[i][8] = 11;
        cityStats[i][9] = 280;
        cityStats[i][10] = 150;
        cityStats[i][11] = 137;
        cityStats[i][12] = 108;
        cityNames[i] = "\u65b0\u91ce";
        i = 11;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = 2;
        cityStats[i][5] = 7;
        cityStats[i][6] = 14;
        cityStats[i][7] = 10;
        cityStats[i][8] = 12;
        cityStats[i][9] = 400;
        cityStats[i][10] = 400;
        cityStats[i][11] = 171;
        cityStats[i][12] = 107;
        cityNames[i] = "\u6d1b\u9633";
        i = 12;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = -1;
        cityStats[i][5] = 8;
        cityStats[i][6] = -1;
        cityStats[i][7] = 11;
        cityStats[i][8] = -1;
        cityStats[i][9] = 300;
        cityStats[i][10] = 400;
        cityStats[i][11] = 201;
        cityStats[i][12] = 99;
        cityNames[i] = "\u5f90\u5dde";
        i = 13;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = 3;
        cityStats[i][5] = 9;
        cityStats[i][6] = 16;
        cityStats[i][7] = 15;
        cityStats[i][8] = 6;
        cityStats[i][9] = 350;
        cityStats[i][10] = 200;
        cityStats[i][11] = 73;
        cityStats[i][12] = 115;
        cityNames[i] = "\u6c49\u4e2d";
        i = 14;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = 4;
        cityStats[i][5] = 11;
        cityStats[i][6] = 18;
        cityStats[i][7] = 10;
        cityStats[i][8] = 19;
        cityStats[i][9] = 350;
        cityStats[i][10] = 300;
        cityStats[i][11] = 161;
        cityStats[i][12] = 123;
        cityNames[i] = "\u4e88\u5dde";
        i = 15;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = 3;
        cityStats[i][5] = 13;
        cityStats[i][6] = 21;
        cityStats[i][7] = 20;
        cityStats[i][8] = 16;
        cityStats[i][9] = 280;
        cityStats[i][10] = 250;
        cityStats[i][11] = 48;
        cityStats[i][12] = 131;
        cityNames[i] = "\u6210\u90fd";
        i = 16;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = 3;
        cityStats[i][5] = 13;
        cityStats[i][6] = 21;
        cityStats[i][7] = 15;
        cityStats[i][8] = 23;
        cityStats[i][9] = 300;
        cityStats[i][10] = 290;
        cityStats[i][11] = 82;
        cityStats[i][12] = 139;
        cityNames[i] = "\u6daa\u9675";
        i = 17;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = -1;
        cityStats[i][5] = -1;
        cityStats[i][6] = 24;
        cityStats[i][7] = 23;
        cityStats[i][8] = 18;
        cityStats[i][9] = 360;
        cityStats[i][10] = 280;
        cityStats[i][11] = 129;
        cityStats[i][12] = 137;
        cityNames[i] = "\u8346\u5dde";
        i = 18;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = 5;
        cityStats[i][5] = 14;
        cityStats[i][6] = -1;
        cityStats[i][7] = 17;
        cityStats[i][8] = 25;
        cityStats[i][9] = 330;
        cityStats[i][10] = 380;
        cityStats[i][11] = 164;
        cityStats[i][12] = 142;
        cityNames[i] = "\u6c5f\u590f";
        i = 19;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = 5;
        cityStats[i][5] = 14;
        cityStats[i][6] = 25;
        cityStats[i][7] = 18;
        cityStats[i][8] = -1;
        cityStats[i][9] = 400;
        cityStats[i][10] = 250;
        cityStats[i][11] = 189;
        cityStats[i][12] = 132;
        cityNames[i] = "\u626c\u5dde";
        i = 20;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = -1;
        cityStats[i][5] = 15;
        cityStats[i][6] = -1;
        cityStats[i][7] = -1;
        cityStats[i][8] = 21;
        cityStats[i][9] = 360;
        cityStats[i][10] = 200;
        cityStats[i][11] = 9;
        cityStats[i][12] = 155;
        cityNames[i] = "\u6c38\u660c";
        i = 21;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = -1;
        cityStats[i][5] = 15;
        cityStats[i][6] = 22;
        cityStats[i][7] = 20;
        cityStats[i][8] = 16;
        cityStats[i][9] = 380;
        cityStats[i][10] = 380;
        cityStats[i][11] = 55;
        cityStats[i][12] = 154;
        cityNames[i] = "\u4e91\u5357";
        i = 22;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = -1;
        cityStats[i][5] = -1;
        cityStats[i][6] = -1;
        cityStats[i][7] = 21;
        cityStats[i][8] = -1;
        cityStats[i][9] = 300;
        cityStats[i][10] = 300;
        cityStats[i][11] = 95;
        cityStats[i][12] = 172;
        cityNames[i] = "\u90c1\u6797";
        i = 23;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = -1;
        cityStats[i][5] = 17;
        cityStats[i][6] = -1;
        cityStats[i][7] = 16;
        cityStats[i][8] = 24;
        cityStats[i][9] = 350;
        cityStats[i][10] = 260;
        cityStats[i][11] = 107;
        cityStats[i][12] = 149;
        cityNames[i] = "\u8861\u9633";
        i = 24;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = -1;
        cityStats[i][5] = 17;
        cityStats[i][6] = -1;
        cityStats[i][7] = 23;
        cityStats[i][8] = -1;
        cityStats[i][9] = 250;
        cityStats[i][10] = 280;
        cityStats[i][11] = 146;
        cityStats[i][12] = 158;
        cityNames[i] = "\u957f\u6c99";
        i = 25;
        cityStats[i][0] = 900;
        cityStats[i][1] = 900;
        cityStats[i][2] = 1000;
        cityStats[i][3] = 500;
        cityStats[i][4] = 5;
        cityStats[i][5] = 19;
        cityStats[i][6] = -1;
        cityStats[i][7] = 18;
        cityStats[i][8] = -1;
        cityStats[i][9] = 290;
        cityStats[i][10] = 300;
        cityStats[i][11] = 203;
        cityStats[i][12] = 148;
        cityNames[i] = "\u5efa\u5b89";
        gameMonth = 2;
    }

    public SanguoCanvas() {
        // Reads the unlock flag before anything else, so lord selection sees the stored value.
        loadRole();
        instance = this;
        running = true;
        // 8888 is the no-key value that screens test for.
        consumeKey();
        try {
            titleImage = Image.createImage("/imgTitle .png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursorX = 3;
        cursorY = 3;
        spareByteA = 0;
        spareByteB = 0;
        menuReady = 1;
        cityInputMode = 0;
        screenHeight = 160;
        screenWidth = 128;
        screenTileRows = screenHeight / 16;
        screenTileCols = screenWidth / 16;
        marginSmall = 5;
        marginLarge = 7;
        // The game thread starts last, once every field it reads has been set; it begins at the
        // loading screen.
        new Thread(this).start();
    }

    /**
     * Sends the purchase SMS through PaymentHandler and, on success, applies the item in
     * menuChoice. 0 unlocks faction 4 and stores the flag; 1 to 4 add 1000 gold or 150 points of
     * commerce, agriculture or loyalty to selectedCity; 5 to 7 add 15 hundred troops of one type;
     * 8 marks the current ten-year notice as paid.
     */
    public void handlePurchase() {
        if (!purchaseDone) {
            payment = PaymentHandler.getInstance();
            if (isExpired()) {
                payment.setSmsInfo("10600000000", "SMS_CODE");
            } else {
                payment.setSmsInfo("10600000000", "SMS_CODE");
            }
            purchaseDone = payment.sendSms();
        }
        if (purchaseDone) {
            switch (menuChoice) {
                case 0:
                    // Returns to lord selection with the confirm prompt already open (animStep
                    // -2), as if 5 had been pressed there.
                    roleSaveValue = 1;
                    saveRole();
                    screenState = 1;
                    subState = 11;
                    animStep = -2;
                    inConfirm = true;
                    showHint = true;
                    break;
                case 1:
                    cityStats[selectedCity][9] += 1000;
                    screenState = 2;
                    subState = 0;
                    showHint = true;
                    scrollOffset = 0;
                    break;
                case 2:
                    cityStats[selectedCity][1] += 150;
                    screenState = 2;
                    subState = 0;
                    showHint = true;
                    scrollOffset = 0;
                    break;
                case 3:
                    cityStats[selectedCity][0] += 150;
                    screenState = 2;
                    subState = 0;
                    showHint = true;
                    scrollOffset = 0;
                    break;
                case 4:
                    cityStats[selectedCity][3] += 150;
                    screenState = 2;
                    subState = 0;
                    showHint = true;
                    scrollOffset = 0;
                    break;
                case 5:
                    // Goes to the officer list of the distribution panel, where the bought troops
                    // can be handed out.
                    bonusCounts[0] += 15;
                    panelMode = 1;
                    menuMode = 12;
                    subState = 1;
                    screenState = 2;
                    showHint = true;
                    scrollOffset = 0;
                    break;
                case 6:
                    bonusCounts[1] += 15;
                    panelMode = 1;
                    menuMode = 12;
                    subState = 1;
                    screenState = 2;
                    showHint = true;
                    scrollOffset = 0;
                    break;
                case 7:
                    bonusCounts[2] += 15;
                    panelMode = 1;
                    menuMode = 12;
                    subState = 1;
                    screenState = 2;
                    scrollOffset = 0;
                    showHint = true;
                    break;
                case 8:
                    // gameMonth / 12 is whole years. The flag set here matches the check at the
                    // month end that opened the notice.
                    switch (gameMonth / 12) {
                        case 10:
                            purchased[0] = 1;
                            break;
                        case 20:
                            purchased[1] = 1;
                            break;
                        case 30:
                            purchased[2] = 1;
                            break;
                        default:
                            break;
                    }
                    screenState = 2;
                    subState = 0;
                    showHint = true;
                    scrollOffset = 0;
                    break;
                default:
                    break;
            }
        }
        // Cleared on every path, so a later purchase sends again.
        purchaseDone = false;
    }

    /**
     * Purchase info screen for menuChoice. Items 1 to 7 draw a lower panel and read keys in the
     * first switch: -7 goes back to the shop list, and -6 or 53 (the code of '5') buys. Item 0 is
     * the lord unlock, where -7 returns to lord selection; item 8 is the full-screen ten-year
     * notice. The soft-key labels are drawn in every case.
     */
    public void paintInfo(Graphics graphics) {
        switch (menuChoice) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // With the 160-pixel height, the top is at 53 * 2 - 40 = 66 and the height is 93,
                // so the panel reaches the bottom edge.
                drawPanel(graphics, 0, screenHeight / 3 * 2 - 40, screenWidth, screenHeight / 3 + 40, 7274496, 3538944);
                switch (pendingKey) {
                    case -7:
                        screenState = 6;
                        subState = 0;
                        break;
                    case -6:
                    case 53:
                        handlePurchase();
                        break;
                    default:
                        break;
                }
                consumeKey();
                break;
            default:
                break;
        }
        switch (menuChoice) {
            case 0:
                drawPanel(graphics, 0, screenHeight / 3 * 2 - 20, screenWidth, screenHeight / 3 + 20, 7274496, 3538944);
                graphics.setColor(16777215);
                for (int i = 0; i < unlockTexts.length; i++) {
                    // Lines are centred and 20 pixels apart, the first at 212 / 2 - 10 = 96.
                    graphics.drawString(unlockTexts[i], (screenWidth - font.stringWidth(unlockTexts[i])) / 2,
                            (screenHeight / 3 << 2) / 2 + i * 20 - 10, 20);
                }
                switch (pendingKey) {
                    case -7:
                        screenState = 1;
                        subState = 11;
                        break;
                    case -6:
                    case 53:
                        handlePurchase();
                        break;
                    default:
                        break;
                }
                consumeKey();
                break;
            case 1:
                graphics.setColor(16777215);
                for (int i = 0; i < itemTexts[0].length; i++) {
                    graphics.drawString(itemTexts[0][i], (screenWidth - font.stringWidth(itemTexts[0][i])) / 2 - 3,
                            (screenHeight / 3 << 2) / 2 + i * 20 - 20 - 5, 20);
                }
                break;
            case 2:
                graphics.setColor(16777215);
                for (int i = 0; i < itemTexts[1].length; i++) {
                    graphics.drawString(itemTexts[1][i], (screenWidth - font.stringWidth(itemTexts[1][i])) / 2 - 3,
                            (screenHeight / 3 << 2) / 2 + i * 20 - 20 - 5, 20);
                }
                break;
            case 3:
                graphics.setColor(16777215);
                for (int i = 0; i < itemTexts[2].length; i++) {
                    graphics.drawString(itemTexts[2][i], (screenWidth - font.stringWidth(itemTexts[2][i])) / 2 - 3,
                            (screenHeight / 3 << 2) / 2 + i * 20 - 20 - 5, 20);
                }
                break;
            case 4:
                graphics.setColor(16777215);
                for (int i = 0; i < itemTexts[3].length; i++) {
                    graphics.drawString(itemTexts[3][i], (screenWidth - font.stringWidth(itemTexts[3][i])) / 2 - 3,
                            (screenHeight / 3 << 2) / 2 + i * 20 - 20 - 5, 20);
                }
                break;
            case 5:
                graphics.setColor(16777215);
                for (int i = 0; i < itemTexts[4].length; i++) {
                    graphics.drawString(itemTexts[4][i], (screenWidth - font.stringWidth(itemTexts[4][i])) / 2 - 3,
                            (screenHeight / 3 << 2) / 2 + i * 20 - 20 - 5, 20);
                }
                break;
            case 6:
                graphics.setColor(16777215);
                for (int i = 0; i < itemTexts[5].length; i++) {
                    graphics.drawString(itemTexts[5][i], (screenWidth - font.stringWidth(itemTexts[5][i])) / 2 - 3,
                            (screenHeight / 3 << 2) / 2 + i * 20 - 20 - 5, 20);
                }
                break;
            case 7:
                graphics.setColor(16777215);
                for (int i = 0; i < itemTexts[6].length; i++) {
                    graphics.drawString(itemTexts[6][i], (screenWidth - font.stringWidth(itemTexts[6][i])) / 2 - 3,
                            (screenHeight / 3 << 2) / 2 + i * 20 - 20 - 5, 20);
                }
                break;
            case 8:
                drawPanel(graphics, 0, 0, screenWidth, screenHeight, 7274496, 3538944);
                graphics.setColor(16777215);
                for (int i = 0; i < purchaseNotice.length; i++) {
                    graphics.drawString(purchaseNotice[i], (screenWidth - font.stringWidth(purchaseNotice[i])) / 2 - 3,
                            (screenHeight - purchaseNotice.length * 20) / 2 + i * 20 - 5, 20);
                }
                switch (pendingKey) {
                    // Declining the notice ends the game: map subState 10 scrolls the ending text.
                    case -7:
                        screenState = 2;
                        subState = 10;
                        consumeKey();
                        graphics.setColor(255, 255, 0);
                        graphics.drawString("\u786e\u5b9a", 4, screenHeight - 20, 20);
                        graphics.drawString("\u53d6\u6d88", screenWidth - 40 + 8, screenHeight - 20, 20);
                        return;
                    case -6:
                    case 53:
                        handlePurchase();
                        consumeKey();
                        graphics.setColor(255, 255, 0);
                        graphics.drawString("\u786e\u5b9a", 4, screenHeight - 20, 20);
                        graphics.drawString("\u53d6\u6d88", screenWidth - 40 + 8, screenHeight - 20, 20);
                        return;
                    default:
                        graphics.setColor(255, 255, 0);
                        graphics.drawString("\u786e\u5b9a", 4, screenHeight - 20, 20);
                        graphics.drawString("\u53d6\u6d88", screenWidth - 40 + 8, screenHeight - 20, 20);
                        return;
                }
            default:
                break;
        }
        graphics.setColor(255, 255, 0);
        graphics.drawString("\u786e\u5b9a", 4, screenHeight - 20, 20);
        graphics.drawString("\u53d6\u6d88", screenWidth - 40 + 8, screenHeight - 20, 20);
    }

    // scrolling tip line; hides itself after the text has passed once
    private void drawNoticeBox(Graphics graphics, String text, int x, int y, int width, int height, int backColor) {
        // 0 marks a fresh start, so the text enters at the right edge of the box.
        if (scrollOffset == 0) {
            scrollOffset = width;
        }
        graphics.setColor(backColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(16776960);
        graphics.drawString("\u6e29\u99a8\u5c0f\u63d0\u793a\uff1a", x, y + 3, 0);
        // Clips to x 85 onward, screenWidth - 75 = 53 pixels wide, so the scrolling text stays
        // right of the fixed label.
        graphics.setClip(85, y, screenWidth - 75, height);
        graphics.setColor(16777215);
        // Moves the text 10 pixels left per frame.
        graphics.drawString(text, scrollOffset -= 10, y + 3, 0);
        // Ends once the text's right end, scrollOffset plus its width, is left of x 75, behind the
        // clip start. A 200-pixel text starting at 128 ends after 26 frames, at -132.
        if (scrollOffset < -(font.stringWidth(text) - 75)) {
            showHint = false;
            showTip = false;
            scrollOffset = 0;
        }
    }

    /**
     * Draws one frame of the shop items sliding in from both sides. After frame 6 it opens the
     * shop list (screenState 6) on its first item. Rows sit 20 pixels apart from y 7.
     */
    public void paintShopSlideIn(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        loopIndex = buyMenuItems.length - 1;
        while (loopIndex >= 0) {
            int color = 16776960;
            currentLabel = buyMenuItems[loopIndex];
            drawText(graphics, currentLabel,
                    slideInX[animStep * 2 + (loopIndex % 2 == 0 ? 0 : 1)] - (loopIndex % 2 == 0 ? 102 : 0),
                    21 + 20 * loopIndex + 6 - 20, 0, color, false, Graphics.TOP | Graphics.LEFT);
            loopIndex--;
        }
        if (animStep < 6) {
            animStep++;
        } else {
            screenState = 6;
            subState = 0;
            menuCursor = 0;
            consumeKey();
        }
    }

    /**
     * Shop list of seven purchases. subState 0 draws the items and reads keys. Choosing item k
     * stores k + 1 in subState, and the next frame opens the info screen with menuChoice k + 1,
     * which handlePurchase applies.
     */
    public void paintShop(Graphics graphics) {
        switch (subState) {
            case 0:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                innerCounterB = 0;
                while (innerCounterB < 7) {
                    int color = 16776960;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    currentLabel = buyMenuItems[innerCounterB];
                    if (menuCursor == innerCounterB) {
                        tempValue = 9;
                        color = 16711680;
                    } else {
                        tempValue = 0;
                    }
                    drawText(graphics, currentLabel, 37 - tempValue, 21 + 20 * innerCounterB + 6 - 20, 0, color, false,
                            Graphics.TOP | Graphics.LEFT);
                    innerCounterB++;
                }
                switch (pendingKey) {
                    case -7:
                        screenState = 2;
                        consumeKey();
                        break;
                    case -6:
                    case KEY_NUM5:
                        // Purchases change selectedCity, so they are refused unless the player
                        // owns the city under the map cursor.
                        if (cityStats[selectedCity][4] == playerFaction) {
                            subState = menuCursor + 1;
                        } else {
                            screenState = 2;
                            showMessage("\u4e0d\u518d\u60a8\u7684\u57ce\u6c60\u5185\uff01\u8bf7\u60a8\u9009\u62e9\u60a8\u7684\u57ce\u6c60\u540e\u5728\u8d2d\u4e70\uff01",
                                    -1);
                        }
                        consumeKey();
                        break;
                    case -2:
                        // Up and down wrap around the seven items.
                        if (menuCursor < 6) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                        consumeKey();
                        break;
                    case -1:
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = 6;
                        }
                        consumeKey();
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                screenState = 4;
                menuChoice = 1;
                break;
            case 2:
                screenState = 4;
                menuChoice = 2;
                break;
            case 3:
                screenState = 4;
                menuChoice = 3;
                break;
            case 4:
                screenState = 4;
                menuChoice = 4;
                break;
            case 5:
                screenState = 4;
                menuChoice = 5;
                break;
            case 6:
                screenState = 4;
                menuChoice = 6;
                break;
            case 7:
                screenState = 4;
                menuChoice = 7;
                break;
            default:
                break;
        }
    }

    /**
     * Compares today's year and month with a fixed cutoff and returns true from that month on.
     */
    public boolean isExpired() {
        Calendar calendar = Calendar.getInstance();
        // Field 1 is Calendar.YEAR and field 2 is Calendar.MONTH, which counts from 0, hence the +
        // 1.
        int year = calendar.get(1);
        int month = calendar.get(2) + 1;
        if (year < 2007) {
            return false;
        }
        if (year == 2007 && month < 12) {
            return false;
        }
        return true;
    }

    /**
     * Writes roleSaveValue as a 4-byte int into record 1 of the 'sanguo' store, adding the record
     * when the store is empty. The first record of a new store gets id 1, which setRecord then
     * targets. A failure only prints a line.
     */
    public void saveRole() {
        try {
            RecordStore store = RecordStore.openRecordStore("sanguo", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new DataOutputStream(stream).writeInt(roleSaveValue);
            byte[] data = stream.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            stream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't save Role RMS");
        }
    }

    /**
     * Reads the unlock flag back; with no record, roleSaveValue stays 0.
     */
    public void loadRole() {
        try {
            RecordStore store = RecordStore.openRecordStore("sanguo", true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataStream = new DataInputStream(stream);
                roleSaveValue = dataStream.readInt();
                dataStream.close();
                stream.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
        }
    }

    protected void paint(Graphics graphics) {
        paintScreen(graphics);
    }

    /**
     * Game loop. repaint plus serviceRepaints runs one paint to completion, and the game logic
     * lives in the paint methods, so after the start values set here this thread only paces
     * frames.
     */
    public void run() {
        init();
        screenState = 0;
        subState = 0;
        while (running) {
            try {
                repaint();
                serviceRepaints();
                // Aims for a frame every 120 ms counted from the last wake-up: a paint that took
                // 50 ms leaves 70 ms of sleep, and one that overran gets 20 ms. On the first pass
                // lastFrameTime is 0, so the sleep is 20 ms.
                sleepTime = 120L - (System.currentTimeMillis() - lastFrameTime);
                if (sleepTime <= 0L) {
                    sleepTime = 20L;
                }
                Thread.sleep(sleepTime);
                lastFrameTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached after the exit item clears running.
        if (SanguoMidlet.instance != null) {
            SanguoMidlet.instance.destroyApp(true);
        }
    }

    /**
     * Per-frame dispatcher. It sets the font, keeps keys from the screens while a message is up,
     * paints the screen for screenState, then lets the message box take the held key and draws the
     * box on top.
     */
    private void paintScreen(Graphics graphics) {
        setGameFont(graphics);
        // while a message is shown the screens get no key; it is handed to the message afterwards
        if (showingMessage) {
            savedKey = pendingKey;
            consumeKey();
        }
        switch (screenState) {
            case 0:
                paintLoading(graphics);
                break;
            case 1:
                paintMainMenu(graphics);
                break;
            case 2:
                paintGame(graphics);
                break;
            case 3:
                paintBattleState(graphics);
                break;
            case 4:
                paintInfo(graphics);
                break;
            case 5:
                paintShopSlideIn(graphics);
                break;
            case 6:
                paintShop(graphics);
                break;
            default:
                break;
        }
        // The held key goes back to pendingKey for the message box, unless none was held. 8888
        // afterwards marks it as handed over.
        if (showingMessage) {
            if (savedKey != 8888) {
                pendingKey = savedKey;
            }
            updateMessage();
            paintMessage(graphics);
            savedKey = 8888;
        }
    }

    /**
     * Startup sequence by subState. 0 and 1 each show net.png on white until 1.5 s pass or a key
     * comes; 2 frees it and shows loading text; 3 loads the map-screen images and title; 4 shows
     * the title with an opening wipe and a bobbing prompt until a key; 5 slides the main menu in
     * and opens it.
     */
    private void paintLoading(Graphics graphics) {
        switch (subState) {
            case 0:
                try {
                    // animStep 1 marks the image as loaded and the timer as started for this
                    // splash.
                    if (animStep == 0) {
                        netImage = Image.createImage("/net.png");
                        timerStart = System.currentTimeMillis();
                        animStep = 1;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(netImage, screenWidth - netImage.getWidth() >> 1,
                            screenHeight - netImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    // Remaining time is 1500 minus elapsed: at 400 ms it is 1100, so without a key
                    // the splash stays. A key or the timeout moves on, and the key is dropped.
                    if (1500L - (System.currentTimeMillis() - timerStart) > 0L && pendingKey == 8888) {
                        break;
                    }
                    subState++;
                    animStep = 0;
                    consumeKey();
                    break;
                } catch (Exception e) {
                    break;
                }
            case 1:
                try {
                    if (animStep == 0) {
                        netImage = Image.createImage("/net.png");
                        timerStart = System.currentTimeMillis();
                        animStep = 1;
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(netImage, screenWidth - netImage.getWidth() >> 1,
                            screenHeight - netImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    if (1500L - (System.currentTimeMillis() - timerStart) > 0L && pendingKey == 8888) {
                        break;
                    }
                    subState++;
                    animStep = 0;
                    consumeKey();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 2:
                // subState moves on before drawing, so the loading text shows for exactly one
                // frame and the slow loading runs on the next paint, after the text is on screen.
                subState++;
                try {
                    netImage = null;
                    System.gc();
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    graphics.drawString("\u6b63\u5728\u8f7d\u5165", screenWidth >> 1, (screenHeight >> 1) - 10,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 3:
                // Advanced before loading, so a failing load still leaves this step.
                subState++;
                try {
                    loadImages();
                    loadTitleName();
                    animStep = 0;
                    consumeKey();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 4:
                graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(titleNameImage, 10, 50, Graphics.TOP | Graphics.LEFT);
                // The prompt is not drawn while the opening wipe is still running.
                if (animStep == 0 && drawTransition(graphics, true)) {
                    break;
                }
                // The first frame after the wipe drops any key pressed during it.
                if (animStep == 0) {
                    animStep = 1;
                    consumeKey();
                }
                if (pendingKey != 8888) {
                    animStep = 2;
                }
                graphics.setColor(16777215);
                // Toggles between 0 and 2, so the prompt bobs 2 pixels between y 103 and 105.
                tempValue = (tempValue + 2) % 4;
                graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", screenWidth >> 1, 153 + tempValue - 50,
                        Graphics.TOP | Graphics.HCENTER);
                if (animStep == 2) {
                    subState++;
                    animStep = 0;
                    consumeKey();
                }
                break;
            case 5:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Same slide-in as paintShopSlideIn. After step 6 it ends on the static main menu
                // at x 37.
                loopIndex = mainMenuItems.length - 1;
                while (loopIndex >= 0) {
                    int color = 16776960;
                    currentLabel = mainMenuItems[loopIndex];
                    drawText(graphics, currentLabel,
                            slideInX[animStep * 2 + (loopIndex % 2 == 0 ? 0 : 1)] - (loopIndex % 2 == 0 ? 102 : 0),
                            21 + 20 * loopIndex + 6 - 20, 0, color, false, Graphics.TOP | Graphics.LEFT);
                    loopIndex--;
                }
                if (animStep < 6) {
                    animStep++;
                    break;
                }
                screenState = 1;
                subState = 0;
                menuCursor = 0;
                consumeKey();
                break;
            default:
                break;
        }
    }

    /**
     * Called when the canvas is hidden. It drops a pending key, keeps the previous visibility in
     * wasVisible and sets pauseFlag.
     */
    protected void hideNotify() {
        consumeKey();
        wasVisible = visible;
        visible = false;
        pauseFlag = 1;
    }

    /**
     * Draws text in color over a shadow: outline stamps the shadow at four 1-pixel offsets,
     * otherwise it is drawn once, one pixel down and right. Many menus pass 0 as color and the
     * highlight colour as shadowColor, which draws the text over a coloured copy.
     */
    void drawText(Graphics graphics, String text, int x, int y, int color, int shadowColor, boolean outline, int anchor) {
        graphics.setColor(shadowColor);
        if (outline) {
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
            graphics.drawString(text, x, y - 1, anchor);
        } else {
            graphics.drawString(text, x + 1, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Main menu. subState 0 lists five items, and item k sets subState k + 1: new game (through
     * the story at 10 and lord selection at 11), load, help, about, exit.
     */
    private void paintMainMenu(Graphics graphics) {
        switch (subState) {
            case 0:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                innerCounterB = 0;
                while (innerCounterB < 5) {
                    int color = 16776960;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    currentLabel = mainMenuItems[innerCounterB];
                    if (menuCursor == innerCounterB) {
                        tempValue = 9;
                        color = 16711680;
                    } else {
                        tempValue = 0;
                    }
                    // The highlighted item moves 9 pixels left and is drawn in the other colour.
                    drawText(graphics, currentLabel, 37 - tempValue, 21 + 20 * innerCounterB + 6 - 20, 0, color, false,
                            Graphics.TOP | Graphics.LEFT);
                    innerCounterB++;
                }
                switch (pendingKey) {
                    case -6:
                    case KEY_NUM5:
                        subState = menuCursor + 1;
                        consumeKey();
                        return;
                    case -2:
                        if (menuCursor < 4) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                        consumeKey();
                        return;
                    case -1:
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = 4;
                        }
                        consumeKey();
                        return;
                    default:
                        return;
                }
            case 1:
                subState = 10;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                animStep = 0;
                break;
            case 2:
                // loadGame returns 0 when there is no save or it cannot be read. The list is shown
                // again only in that case.
                if (loadGame() == 0) {
                    subState = 0;
                }
                break;
            case 3:
                if (drawScrollText(graphics, introText, 0) != 0) {
                    subState = 0;
                }
                break;
            case 4:
                if (drawScrollText(graphics, aboutText, 0) != 0) {
                    subState = 0;
                }
                break;
            case 5:
                // run leaves its loop on the next check and closes the application.
                running = false;
                break;
            case 10:
                if (drawScrollText(graphics, storyText, 0) != 0) {
                    // initCities runs here, before lord selection, so a new game starts from the
                    // fixed city data whatever was played before. animStep 5 leaves lord selection
                    // taking keys.
                    subState = 11;
                    playerFaction = 1;
                    animStep = 5;
                    initCities();
                }
                break;
            case 11:
                if (paintLordSelect(graphics)) {
                    break;
                }
                // Once a lord is chosen, the cursor lands on the faction's start city. mapTerrain
                // null makes the map screen call loadCityMap, which also rereads every officer
                // from the resource, so officers start fresh too.
                selectedCity = factionStartCities[playerFaction][0];
                cursorX = (short) (cityStats[selectedCity][11] + 9);
                cursorY = (short) (cityStats[selectedCity][12] + 6);
                drawMode = 3;
                screenState = 2;
                subState = 3;
                mapTerrain = null;
                break;
            default:
                break;
        }
    }

    /**
     * Lord selection. Returns true while it stays open and false only when the confirm prompt
     * returns 0, which lets the caller start the game. Left and right switch between factions 1
     * and 4. 5 opens the confirm prompt or, for a locked faction 4, the unlock purchase screen.
     */
    boolean paintLordSelect(Graphics graphics) {
        graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawText(graphics, "\u8bf7\u9009\u62e9\u67ad\u96c4", 30, 15, 0, 16711680, false, Graphics.TOP | Graphics.LEFT);
        loopIndex = 0;
        while (loopIndex < 6) {
            if (loopIndex == 1 || loopIndex == 4) {
                // headImage is a strip of 15-pixel heads; shifting it by 15 * faction puts that
                // faction's head in the 15 by 18 clip.
                drawClipped(graphics, headImage, lordPositions[loopIndex][0], lordPositions[loopIndex][1], 15, 18,
                        lordPositions[loopIndex][0] - 15 * loopIndex, lordPositions[loopIndex][1]);
            }
            loopIndex++;
        }
        drawCursor(graphics, lordPositions[playerFaction][0], lordPositions[playerFaction][1] - 10, true);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawText(graphics, factionNames[playerFaction] + "  \u57ce\u6c60" + "X" + cityGuardCount[playerFaction], 30,
                100, 16777215, 0, true, Graphics.TOP | Graphics.LEFT);
        if (showHint) {
            drawNoticeBox(graphics,
                    "\u5f00\u542f\u4eba\u7269\u6210\u529f,\u73b0\u5728\u53ef\u4ee5\u4f7f\u7528\u66f9\u64cd\u4e86\uff01",
                    0, 0, screenWidth, 20, 10529954);
        }
        // -2 means the confirm prompt is open. A 0 from it starts the game; 1 (cancel) sets
        // animStep to 0, so the keys below work again.
        if (animStep == -2) {
            tempValue = drawConfirm(graphics, 80, true);
            switch (tempValue) {
                case 0:
                    return false;
                case 1:
                    animStep = 0;
                    break;
                default:
                    break;
            }
        }
        if (animStep != -2) {
            switch (pendingKey) {
                case -4:
                    if (playerFaction == 1) {
                        playerFaction = 4;
                    }
                    break;
                case -3:
                    if (playerFaction == 4) {
                        playerFaction = 1;
                    }
                    break;
                case 53:
                    if (roleSaveValue == 0) {
                        // the second lord has to be unlocked first
                        if (playerFaction == 4) {
                            screenState = 4;
                            menuChoice = 0;
                            break;
                        }
                        animStep = -2;
                        inConfirm = true;
                        break;
                    }
                    animStep = -2;
                    inConfirm = true;
                    break;
                default:
                    break;
            }
        }
        // Every key is consumed each frame, so one press never acts twice.
        consumeKey();
        return true;
    }

    /**
     * Soft-key confirm prompt. Returns -1 while inactive or waiting, 0 for -6 or 5, and 1 for -7;
     * a choice clears inConfirm and resets confirmTimer for the next prompt. Keys are read only
     * once confirmTimer reaches 0, and the final consumeKey drops any pressed before that.
     */
    byte drawConfirm(Graphics graphics, int y, boolean acceptKeys) {
        if (!inConfirm) {
            return -1;
        }
        drawX = 4;
        int top = screenHeight - 29;
        // Labels slide in from below: with confirmTimer 4 they sit at 131 + 11 + 20 = 162, past
        // the screen bottom, and rise 5 pixels a frame to 142.
        drawText(graphics, "\u786e\u5b9a", 3, top + 6 + confirmTimer * 5 + 5, 0, 16776960, false,
                Graphics.TOP | Graphics.LEFT);
        drawText(graphics, "\u53d6\u6d88", screenWidth - 40 + 10, top + 6 + confirmTimer * 5 + 5, 0, 16776960, false,
                Graphics.TOP | Graphics.LEFT);
        if (confirmTimer > 0) {
            confirmTimer--;
        }
        if (acceptKeys && confirmTimer == 0) {
            switch (pendingKey) {
                case -7:
                    consumeKey();
                    inConfirm = false;
                    confirmTimer = 4;
                    return 1;
                case -6:
                case KEY_NUM5:
                    consumeKey();
                    inConfirm = false;
                    confirmTimer = 4;
                    return 0;
                default:
                    break;
            }
        }
        consumeKey();
        return -1;
    }

    /**
     * Scrolls text up over the title image, 6 characters a line. Returns 1 when -7 closes it,
     * resetting scrollPos and scrollLimit, otherwise 0. In mode 0, 5, -6 or down jump 10 pixels
     * ahead and up jumps 40 back. Scrolling does not stop by itself at the end of the text.
     */
    byte drawScrollText(Graphics graphics, String text, int mode) {
        int linesPerPage = 1000;
        int startY = 180;
        int startX = 24;
        // The text starts at y 170 - scrollPos, below a 160-pixel screen, and rises 2 pixels per
        // frame.
        int top = startY - scrollPos;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int lines = 0;
        int cols = 0;
        int pos;
        // Finds the first character after scrollLimit thousand-line pages. With scrollLimit 0 the
        // loop stops at once and drawing starts from the first character.
        for (pos = 0; pos < text.length() && lines / linesPerPage < scrollLimit; pos++) {
            if (text.charAt(pos) == '&') {
                cols = 0;
            }
            if (++cols >= 6 || text.charAt(pos) == '\n') {
                lines++;
                cols = 0;
            }
        }
        if (pos < text.length()) {
            if (mode == 0) {
                graphics.setClip(0, 22, screenWidth, 174);
            } else {
                graphics.setClip(0, 115, screenWidth, 82);
            }
            graphics.setColor(16777215);
            drawWrapped(graphics, text, startX - 15, top - 10, pos, linesPerPage, 6);
        }
        scrollPos += 2;
        // Animated marker in the bottom right corner, advancing one frame for every two frames of
        // scrolling.
        drawClipped(graphics, cursorImage, screenWidth - 14, screenHeight - 20, 14, 10,
                screenWidth - 14 - (scrollPos >> 1) % 4 * 14, screenHeight - 20);
        if (mode == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (scrollPos >> 1 > 29 && animStep == 1) {
                animStep = 2;
            }
            if (animStep == 2) {
                graphics.setClip(29, 40, 118, 70);
                if (!drawTransition(graphics, false)) {
                    animStep = 3;
                }
            }
            if (animStep == 3) {
                graphics.setClip(29, 40, 118, 70);
                if (!drawTransition(graphics, true)) {
                    animStep = 4;
                }
            }
            if (animStep == 0) {
                graphics.setClip(29, 40, 118, 70);
                if (!drawTransition(graphics, true)) {
                    animStep = 1;
                }
            }
        }
        if (mode == 0) {
            switch (pendingKey) {
                case -6:
                case -5:
                case -2:
                case KEY_NUM5:
                    consumeKey();
                    scrollPos += 10;
                    break;
                case -1:
                    consumeKey();
                    scrollPos -= 40;
                    break;
                default:
                    break;
            }
        }
        switch (pendingKey) {
            case -7:
                consumeKey();
                scrollLimit = 0;
                scrollPos = 0;
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Campaign map screen by subState: 0 map with cursor, keys and tips, 1 city menu, 2 command
     * menu, 3 and 4 loading text then map load and wipe, 5 help, 6 officer panel for tasks, 7
     * end-of-month prompt, 8 month-end processing, 9 defence panel when attacked, 10 ending text.
     */
    private void paintGame(Graphics graphics) {
        switch (subState) {
            case 0:
                if (!showingMessage && !pausedInput) {
                    // handleMapInput moves the selection and may open the city menu; the soft keys
                    // are then read from the same pendingKey.
                    handleMapInput();
                    if (menuReady == 1) {
                        switch (pendingKey) {
                            case -7:
                                subState = 7;
                                inConfirm = true;
                                consumeKey();
                                break;
                            case -6:
                                subState = 2;
                                menuCursor = 0;
                                consumeKey();
                                break;
                            // Opens the shop slide-in. menuCity goes to the player faction's start
                            // city, 2 or 14.
                            case KEY_STAR:
                                screenState = 5;
                                animStep = 0;
                                if (playerFaction == 1) {
                                    menuCity = 2;
                                    break;
                                }
                                if (playerFaction == 4) {
                                    menuCity = 14;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                drawHud(graphics);
                // After a purchase, a notice shows the new value of what was bought.
                if (showHint) {
                    switch (menuChoice) {
                        case 1:
                            drawNoticeBox(graphics,
                                    "\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u60a8\u73b0\u5728\u7684\u91d1\u94b1\u662f"
                                    + cityStats[selectedCity][9], 0, screenHeight - 20, screenWidth, 20, 3538944);
                            break;
                        case 2:
                            drawNoticeBox(graphics,
                                    "\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u60a8\u73b0\u5728\u7684\u5546\u4e1a\u662f"
                                    + cityStats[selectedCity][1], 0, screenHeight - 20, screenWidth, 20, 3538944);
                            break;
                        case 3:
                            drawNoticeBox(graphics,
                                    "\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u60a8\u73b0\u5728\u7684\u519c\u4e1a\u662f"
                                    + cityStats[selectedCity][0], 0, screenHeight - 20, screenWidth, 20, 3538944);
                            break;
                        case 4:
                            drawNoticeBox(graphics,
                                    "\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u60a8\u73b0\u5728\u7684\u5fe0\u8bda\u662f"
                                    + cityStats[selectedCity][3], 0, screenHeight - 20, screenWidth, 20, 3538944);
                            break;
                        case 8:
                            drawNoticeBox(graphics,
                                    "\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u73b0\u5728\u60a8\u53ef\u4ee5\u66f4\u597d\u7684\u8fdb\u884c\u6e38\u620f\u4e86\u3002",
                                    0, 0, screenWidth, 20, 3538944);
                            break;
                        default:
                            break;
                    }
                }
                // While a hint is up, the periodic tip is held back. Otherwise, every 300 frames
                // (about 36 s at 120 ms a frame) the tip comes back until it has scrolled past
                // once.
                if (!showHint) {
                    idleCounter++;
                } else {
                    showTip = false;
                }
                if (!showHint && idleCounter % 300 == 0) {
                    showTip = true;
                }
                if (showTip) {
                    drawNoticeBox(graphics,
                            "\u5728\u6e38\u620f\u4e2d\u6309*\u952e\u53ef\u4ee5\u5f00\u542f\u8d2d\u4e70\u529f\u80fd\u7684\u54e6\uff01",
                            0, screenHeight - 20, screenWidth, 20, 3538944);
                }
                break;
            case 1:
                drawCityMenu(graphics);
                break;
            case 2:
                drawHud(graphics);
                paintCommandMenu(graphics);
                break;
            case 3:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("\u6b63\u5728\u8f7d\u5165", screenWidth >> 1, (screenHeight >> 1) - 10,
                        Graphics.TOP | Graphics.HCENTER);
                // Shows one frame of loading text before subState 4 does the work.
                subState = 4;
                animFrame = 0;
                break;
            case 4:
                // animFrame 0 means loading is still to do. The month end enters with animFrame 1
                // and goes straight to the wipe.
                if (animFrame == 0) {
                    if (mapTerrain == null) {
                        loadCityMap();
                    }
                    animFrame++;
                    transitionStep = 0;
                }
                drawHud(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (!drawTransition(graphics, true)) {
                    subState = 0;
                }
                break;
            case 5:
                if (drawScrollText(graphics, introText, 0) != 0) {
                    subState = 2;
                }
                break;
            case 6:
                paintGeneralPanel(graphics, 0);
                break;
            case 7:
                drawHud(graphics);
                switch (drawConfirm(graphics, 80, true)) {
                    case 0:
                        subState = 8;
                        // actingFaction -1 marks the first step of month-end processing. timerStart 0
                        // makes that step run on the next frame instead of a second later.
                        actingFaction = -1;
                        timerStart = 0L;
                        break;
                    case 1:
                        subState = 0;
                        break;
                    default:
                        break;
                }
                drawPanel(graphics, -7, screenHeight - 69, 250, 29, 7171437, 0);
                graphics.setColor(16777215);
                graphics.drawString("\u662f\u5426\u7ed3\u675f\u672c\u6708\u6307\u4ee4\uff1f", screenWidth >> 1,
                        screenHeight - 69 + 6, Graphics.TOP | Graphics.HCENTER);
                break;
            case 8:
                // the other factions act one per second
                if (1000L - (System.currentTimeMillis() - timerStart) <= 0L) {
                    timerStart = System.currentTimeMillis();
                    // Income on the first step of every third month, for owned cities. Gold gains
                    // commerce * population * loyalty / 20,000,000, and food gains the same with
                    // agriculture; both are capped at 9999. A city with 900, 1000 and 500 gets 22
                    // of each. Population grows by loyalty / 10 plus 0 to population / 80, here 50
                    // plus up to 12.
                    if (actingFaction == -1 && gameMonth % 3 == 2) {
                        loopIndex = 1;
                        while (loopIndex < cityStats.length) {
                            if (cityStats[loopIndex][4] >= 0) {
                                // Done in long because the product can exceed an int: 9999 * 9999
                                // * 2000 is about 2 * 10^11.
                                incomeTemp = (long) cityStats[loopIndex][1] * cityStats[loopIndex][2]
                                        * cityStats[loopIndex][3] / 20000000L;
                                cityStats[loopIndex][9] += (int) incomeTemp;
                                if (cityStats[loopIndex][9] > 9999) {
                                    cityStats[loopIndex][9] = 9999;
                                }
                                incomeTemp = (long) cityStats[loopIndex][0] * cityStats[loopIndex][2]
                                        * cityStats[loopIndex][3] / 20000000L;
                                cityStats[loopIndex][10] += (int) incomeTemp;
                                if (cityStats[loopIndex][10] > 9999) {
                                    cityStats[loopIndex][10] = 9999;
                                }
                                cityStats[loopIndex][2] += cityStats[loopIndex][3] / 10
                                        + randomInt(cityStats[loopIndex][2] / 80);
                                if (cityStats[loopIndex][2] > 9999) {
                                    cityStats[loopIndex][2] = 9999;
                                }
                            }
                            loopIndex++;
                        }
                    }
                    tempValue = 0;
                    actingFaction++;
                    // Skips factions that own no city. If none up to 5 remains, actingFaction ends at
                    // 6, which also ends the month.
                    while (tempValue == 0 && actingFaction <= 5) {
                        tempValue = 0;
                        loopIndex = 1;
                        while (loopIndex < cityStats.length) {
                            if (cityStats[loopIndex][4] == actingFaction) {
                                tempValue = 1;
                            }
                            loopIndex++;
                        }
                        if (tempValue == 1) {
                            break;
                        }
                        actingFaction++;
                    }
                    // The player's turn carries out the tasks given this month; each other faction
                    // runs updateCity once for each city it owns.
                    if (actingFaction == playerFaction) {
                        applyMonthlyEvents();
                    } else {
                        loopIndex = 1;
                        while (loopIndex < cityStats.length) {
                            if (cityStats[loopIndex][4] == actingFaction) {
                                updateCity(loopIndex);
                            }
                            loopIndex++;
                        }
                    }
                    if (actingFaction > 5) {
                        if (!monthlyReport.equals("")) {
                            monthlyReport = "\u4e0a\u6708\u4efb\u52a1\u7ed3\u679c\u62a5\u544a\uff1a" + monthlyReport;
                        }
                        gameMonth++;
                        // gameMonth / 12 stays at 10 for twelve months, so an unpaid notice comes
                        // back at every month end of that year until it is paid. The same holds
                        // for 20 and 30.
                        if (gameMonth / 12 == 10) {
                            if (purchased[0] == 0) {
                                screenState = 4;
                                menuChoice = 8;
                            } else {
                                showMessage(monthlyReport + "\u65b0\u7684\u56de\u5408\u5f00\u59cb\u4e86", -1);
                            }
                        } else if (gameMonth / 12 == 20) {
                            if (purchased[1] == 0) {
                                screenState = 4;
                                menuChoice = 8;
                            } else {
                                showMessage(monthlyReport + "\u65b0\u7684\u56de\u5408\u5f00\u59cb\u4e86", -1);
                            }
                        } else if (gameMonth / 12 == 30) {
                            if (purchased[2] == 0) {
                                screenState = 4;
                                menuChoice = 8;
                            } else {
                                showMessage(monthlyReport + "\u65b0\u7684\u56de\u5408\u5f00\u59cb\u4e86", -1);
                            }
                        } else {
                            showMessage(monthlyReport + "\u65b0\u7684\u56de\u5408\u5f00\u59cb\u4e86", -1);
                        }
                        // Back to the selected city, going straight into the wipe without
                        // reloading (animFrame 1).
                        cursorX = (short) (cityStats[selectedCity][11] + 9);
                        cursorY = (short) (cityStats[selectedCity][12] + 6);
                        drawMode = 3;
                        subState = 4;
                        animFrame = 1;
                        monthlyReport = "";
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        innerCounterA = 0;
                        while (innerCounterA < officers.length) {
                            // Task codes are the menu code minus 50, from -50 to -27, so all are
                            // below -10 and every officer with a task is idle again for the new
                            // month.
                            if (officers[innerCounterA][14] < -10) {
                                officers[innerCounterA][14] = -2;
                            }
                            innerCounterA++;
                        }
                        break;
                    }
                }
                // Drawn while actingFaction is 0 to 5: the first frame always takes a step because
                // timerStart is 0, and the last step leaves the switch above.
                drawHud(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawPanel(graphics, 30, 55, screenWidth - 60, 81, 7274496, 3538944);
                drawPanel(graphics, -7, screenHeight - 29, 250, 29, 7171437, 0);
                graphics.setColor(16777215);
                graphics.drawString(factionNames[actingFaction] + "\u6b63\u5728\u884c\u52a8", screenWidth >> 1,
                        screenHeight - 29 + 6, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("\u8bf7\u7a0d\u7b49...", 69, 76, Graphics.TOP | Graphics.LEFT);
                break;
            case 9:
                paintGeneralPanel(graphics, 2);
                break;
            case 10:
                // Ending text for the player's faction (5 after a defeat); -7 returns to the main
                // menu.
                if (drawScrollText(graphics, endingTexts[playerFaction] + "\n\n\u6e38\u620f\u7ed3\u675f", 0) != 0) {
                    screenState = 1;
                    subState = 0;
                }
                break;
            default:
                break;
        }
    }

    // mode 0 returns the number of idle officers in the city, otherwise their troop total
    int countUnits(int city, int mode) {
        counterA = 0;
        counterB = 0;
        innerCounterA = 0;
        while (innerCounterA < officers.length) {
            // Idle here means status -2 or below, so officers given a task this month count as
            // well.
            if (officers[innerCounterA][13] == city && officers[innerCounterA][14] <= -2) {
                counterA++;
                counterB += getTroopValue(innerCounterA);
            }
            innerCounterA++;
        }
        return mode == 0 ? counterA : counterB;
    }

    // 1 when only the player owns cities, -1 when the player owns none, 0 otherwise
    int getFactionBalance() {
        counterA = 0;
        counterB = 0;
        innerCounterA = 1;
        while (innerCounterA < cityStats.length) {
            // Unowned cities (-1) count for nobody.
            if (cityStats[innerCounterA][4] >= 0) {
                if (cityStats[innerCounterA][4] == playerFaction) {
                    counterA = 1;
                } else {
                    counterB = 1;
                }
            }
            innerCounterA++;
        }
        return counterA - counterB;
    }

    /**
     * One month of computer play for one city of faction actingFaction, so it must run only during
     * month-end processing.
     */
    void updateCity(int city) {
        // counterA now holds the number of idle officers in the city; each one adds up to 30
        // agriculture, 30 commerce and 11 loyalty.
        countUnits(city, 0);
        cityStats[city][0] += randomInt(counterA * 30);
        cityStats[city][1] += randomInt(counterA * 30);
        cityStats[city][3] += randomInt(counterA * 11);
        if (cityStats[city][0] > 9999) {
            cityStats[city][0] = 9999;
        }
        if (cityStats[city][1] > 9999) {
            cityStats[city][1] = 9999;
        }
        if (cityStats[city][3] > 2000) {
            cityStats[city][3] = 2000;
        }
        innerCounterA = 0;
        while (innerCounterA < officers.length) {
            if (officers[innerCounterA][13] == city) {
                // Officers waiting to appear (status is a month number) whose month has come join
                // with 5 chances in 11, since randomInt(10) returns 0 to 10.
                if (officers[innerCounterA][14] >= 0 && officers[innerCounterA][14] <= gameMonth && randomInt(10) < 5) {
                    officers[innerCounterA][14] = -2;
                }
                // Tops each officer with status -2 up to 12 hundred troops at 60 gold a hundred.
                // With too little gold it buys gold / 60 + 1 hundreds and clamps gold at 0, e.g.
                // 100 gold buys 2. The hundreds are split at random: 0 to n go to field 8, 0 to
                // the rest to field 9, the remainder to field 10.
                tempValue = 12 - getTroopValue(innerCounterA) / 100;
                if (officers[innerCounterA][14] == -2 && cityStats[city][9] > 0 && tempValue > 0) {
                    if (tempValue * 60 > cityStats[city][9]) {
                        tempValue = cityStats[city][9] / 60 + 1;
                    }
                    cityStats[city][9] -= tempValue * 60;
                    if (cityStats[city][9] < 0) {
                        cityStats[city][9] = 0;
                    }
                    innerCounterB = randomInt(tempValue);
                    officers[innerCounterA][8] += innerCounterB;
                    tempValue -= innerCounterB;
                    innerCounterB = randomInt(tempValue);
                    officers[innerCounterA][9] += innerCounterB;
                    tempValue -= innerCounterB;
                    officers[innerCounterA][10] += tempValue;
                }
            }
            innerCounterA++;
        }
        countUnits(city, 0);
        // With at least three idle officers and on odd months, the city checks its neighbours up,
        // down, left and right in turn. It acts on the first one its faction does not own, and the
        // turn then ends.
        if (counterA >= 3 && gameMonth % 2 == 1) {
            innerCounterA = 5;
            while (innerCounterA <= 8) {
                innerCounterB = cityStats[city][innerCounterA];
                if (innerCounterB >= 0 && cityStats[innerCounterB][4] != actingFaction) {
                    // Costs 80 food, taken only when more than 80 are stored.
                    if (cityStats[city][10] > 80) {
                        cityStats[city][10] -= 80;
                    }
                    if (cityStats[innerCounterB][4] >= 0) {
                        // Attacks only with at least as many troops as the target;
                        // countUnits(city, 1) returns troops. A weaker city does nothing and ends
                        // its turn.
                        if (countUnits(city, 1) >= countUnits(innerCounterB, 1)) {
                            // Against the player, the fight waits for the player to pick defenders
                            // and the defence panel (subState 9) opens. The caller's loop still
                            // runs this faction's remaining cities.
                            if (cityStats[innerCounterB][4] == playerFaction) {
                                openOfficerPanel();
                                subState = 9;
                                showMessage(cityNames[city] + "\u8fdb\u653b\u6211\u65b9\u57ce\u5e02", -1);
                                battleFrom = (byte) city;
                                battleTo = (byte) innerCounterB;
                                menuCity = battleTo;
                                selectedCity = battleTo;
                                counterA = 0;
                                while (counterA < 5) {
                                    selectedOfficers[counterA] = -1;
                                    counterA++;
                                }
                                return;
                            }
                            // Otherwise there are 2 chances in 11 of a stalemate that halves the
                            // troops of every officer in both cities.
                            if (randomInt(10) < 2) {
                                counterA = 0;
                                while (counterA < officers.length) {
                                    if (officers[counterA][13] == city || officers[counterA][13] == innerCounterB) {
                                        officers[counterA][8] /= 2;
                                        officers[counterA][9] /= 2;
                                        officers[counterA][10] /= 2;
                                    }
                                    counterA++;
                                }
                                return;
                            }
                            counterB = 0;
                            // On a capture, the captured city's officers get status -1, then up to
                            // two officers move in and keep theirs.
                            setCityOwner(cityStats[city][4], innerCounterB);
                            counterA = 0;
                            while (counterA < officers.length) {
                                if (officers[counterA][13] == innerCounterB) {
                                    officers[counterA][14] = -1;
                                }
                                if (officers[counterA][13] == city && counterB < 2) {
                                    officers[counterA][13] = (byte) innerCounterB;
                                    counterB++;
                                }
                                counterA++;
                            }
                        }
                        return;
                    }
                    // An unowned neighbour is taken without a fight, and the first officer listed
                    // in this city moves there, whatever its status.
                    setCityOwner(cityStats[city][4], innerCounterB);
                    counterA = 0;
                    while (counterA < officers.length) {
                        if (officers[counterA][13] == city) {
                            officers[counterA][13] = (byte) innerCounterB;
                            return;
                        }
                        counterA++;
                    }
                    return;
                }
                innerCounterA++;
            }
        }
    }

    // carries out the tasks the player gave to officers this month
    void applyMonthlyEvents() {
        loopIndex = 0;
        while (loopIndex < officers.length) {
            // Only officers in player-owned cities with a task (status below -2). Status + 50
            // gives back the menu code stored by paintGeneralPanel: 0 agriculture, 1 commerce, 2
            // loyalty, 21 search, 22 rest.
            if (cityStats[officers[loopIndex][13]][4] == playerFaction && officers[loopIndex][14] < -2) {
                switch (officers[loopIndex][14] + 50) {
                    case 0:
                        // Gain is (field 4 - 40) / divisor * 5, with a divisor of 4 to 6 from
                        // randomInt(2); field 4 of 80 gives 50, 40 or 30. At the 9999 cap, the
                        // report shows the points actually added.
                        tempValue = (officers[loopIndex][4] - 40) / (4 + randomInt(2)) * 5;
                        if (cityStats[officers[loopIndex][13]][0] + tempValue > 9999) {
                            tempValue = 9999 - cityStats[officers[loopIndex][13]][0];
                            cityStats[officers[loopIndex][13]][0] = 9999;
                        } else {
                            cityStats[officers[loopIndex][13]][0] += tempValue;
                        }
                        monthlyReport = monthlyReport + cityNames[officers[loopIndex][13]] + "-" + officerNames[loopIndex]
                                + "\uff1a\u519c\u4e1a\u503c\u4e0a\u5347" + tempValue + "\u70b9\n";
                        break;
                    case 1:
                        tempValue = (officers[loopIndex][4] - 40) / (4 + randomInt(2)) * 5;
                        if (cityStats[officers[loopIndex][13]][1] + tempValue > 9999) {
                            tempValue = 9999 - cityStats[officers[loopIndex][13]][1];
                            cityStats[officers[loopIndex][13]][1] = 9999;
                        } else {
                            cityStats[officers[loopIndex][13]][1] += tempValue;
                        }
                        monthlyReport = monthlyReport + cityNames[officers[loopIndex][13]] + "-" + officerNames[loopIndex]
                                + "\uff1a\u5546\u4e1a\u503c\u4e0a\u5347" + tempValue + "\u70b9\n";
                        break;
                    case 2:
                        // Loyalty uses field 5, doubled and capped at 2000; field 5 of 70 gives
                        // 14, 12 or 10.
                        tempValue = (officers[loopIndex][5] - 40) / (4 + randomInt(2)) * 2;
                        if (cityStats[officers[loopIndex][13]][3] + tempValue > 2000) {
                            tempValue = 2000 - cityStats[officers[loopIndex][13]][3];
                            cityStats[officers[loopIndex][13]][3] = 2000;
                        } else {
                            cityStats[officers[loopIndex][13]][3] += tempValue;
                        }
                        monthlyReport = monthlyReport + cityNames[officers[loopIndex][13]] + "-" + officerNames[loopIndex]
                                + "\uff1a\u6c11\u5fe0\u4e0a\u5347" + tempValue + "\u70b9\n";
                        break;
                    case 21:
                        // Search rolls 0 to field 5. At 45 or more, the last officer listed in
                        // this city who is waiting to appear and whose month has come is found and
                        // made idle.
                        tempValue = randomInt(officers[loopIndex][5]);
                        counterA = -1;
                        if (tempValue >= 45) {
                            innerCounterA = 0;
                            while (innerCounterA < officers.length) {
                                if (officers[innerCounterA][13] == officers[loopIndex][13]
                                        && officers[innerCounterA][14] >= 0 && officers[innerCounterA][14] <= gameMonth) {
                                    counterA = innerCounterA;
                                }
                                innerCounterA++;
                            }
                        }
                        if (counterA == -1) {
                            monthlyReport = monthlyReport + cityNames[officers[loopIndex][13]] + "-" + officerNames[loopIndex]
                                    + "\uff1a\u6ca1\u6709\u627e\u5230\u5c06\u9886\n";
                            break;
                        }
                        monthlyReport = monthlyReport + cityNames[officers[loopIndex][13]] + "-" + officerNames[loopIndex]
                                + "\uff1a\u627e\u5230" + officerNames[counterA] + "\n";
                        officers[counterA][14] = -2;
                        break;
                    case 22:
                        // Rest copies field 0 into stamina and sets energy to 100.
                        officers[loopIndex][1] = officers[loopIndex][0];
                        officers[loopIndex][2] = 100;
                        break;
                    default:
                        break;
                }
            }
            loopIndex++;
        }
    }

    /**
     * Returns 0 to max inclusive, e.g. randomInt(10) gives one of 11 values, and randomInt(0) is
     * 0. The 'chances in 11' figures elsewhere follow from this.
     */
    public int randomInt(int max) {
        return Math.abs(random.nextInt()) % (max + 1);
    }

    // mode 0 assigns a task, 1 picks an officer for troop distribution, 2 picks defenders
    void paintGeneralPanel(Graphics graphics, int mode) {
        drawHud(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(graphics, 0, 0, screenWidth, 141, 7274496, 3538944);
        graphics.setColor(16769223);
        graphics.drawString(statNames[0], 17, 8, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(statNames[generalOffset + 1], 59, 8, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(statNames[generalOffset + 2], 99, 8, Graphics.TOP | Graphics.LEFT);
        short rowY = 68;
        loopIndex = 0;
        while (loopIndex < 4) {
            // Up to four rows from listOffset; the loop stops at the first position with no
            // officer.
            tempValue = findOfficer(menuCity, listOffset + loopIndex);
            if (tempValue < 0) {
                break;
            }
            graphics.setColor(7274496);
            innerCounterA = 0;
            while (innerCounterA < 5) {
                // Picked officers get a highlighted row.
                if (selectedOfficers[innerCounterA] >= 0 && selectedOfficers[innerCounterA] == tempValue) {
                    graphics.fillRect(5, rowY - 2 - 40, 167, 20);
                }
                innerCounterA++;
            }
            // Officers whose status is not -2 are drawn in another colour, except in the
            // distribution panel.
            if (officers[tempValue][14] != -2 && mode != 1) {
                graphics.setColor(9335407);
            } else {
                graphics.setColor(13480862);
            }
            innerCounterA = 1;
            while (innerCounterA < 3) {
                // Value of a column: fields 1 to 6 as stored, field 7 divided by 10, and troop
                // fields 8 to 10 times 100, since they hold hundreds.
                switch (generalOffset + innerCounterA) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        counterA = officers[tempValue][generalOffset + innerCounterA];
                        break;
                    case 7:
                        counterA = officers[tempValue][generalOffset + innerCounterA] / 10;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        counterA = officers[tempValue][generalOffset + innerCounterA] * 100;
                        break;
                    default:
                        break;
                }
                graphics.drawString(String.valueOf(counterA), 105 + (innerCounterA - 1) * 40 - 30, rowY - 40,
                        Graphics.TOP | Graphics.HCENTER);
                innerCounterA++;
            }
            graphics.drawString(officerNames[tempValue], 17, rowY - 40, Graphics.TOP | Graphics.LEFT);
            loopIndex++;
            rowY += 20;
        }
        drawCursor(graphics, 0, 75 + listCursor * 20 - 5 - 40, mode != 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(graphics, -7, screenHeight - 29, 250, 29, 7171437, 0);
        graphics.setColor(16777215);
        graphics.drawString("\u8bf7\u9009\u62e9\u5c06\u9886", screenWidth >> 1, screenHeight - 29 + 6,
                Graphics.TOP | Graphics.HCENTER);
        if (generalOffset > 0) {
            drawArrow(graphics, 46, 13, 0, 11565848, 16767875);
        }
        if (generalOffset < 8) {
            drawArrow(graphics, 133, 13, 1, 11565848, 16767875);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(graphics, 0, 110, 44, 20, 7274496, 3538944);
        if (mode == 0) {
            drawPanel(graphics, screenWidth - 47, 110, 44, 20, 7274496, 3538944);
        }
        graphics.setColor(16769223);
        graphics.drawString("\u786e\u5b9a", 6, 111, Graphics.TOP | Graphics.LEFT);
        if (mode == 0) {
            graphics.drawString("\u53d6\u6d88", screenWidth - 41, 111, Graphics.TOP | Graphics.LEFT);
        }
        switch (pendingKey) {
            case -7:
                // Only the task panel can be left. Defence and distribution have no cancel.
                if (mode == 0) {
                    subState = 1;
                }
                consumeKey();
                break;
            case -6:
                consumeKey();
                // Confirming in the distribution panel returns to the item list.
                if (mode == 1) {
                    menuMode = 3;
                    break;
                }
                if (mode == 2) {
                    // Defence confirmed: the picked officers become the player's side in
                    // setupBattle.
                    setupBattle(battleFrom, battleTo);
                    break;
                }
                // In the task panel nothing happens until slot 0 holds an officer.
                if (selectedOfficers[0] == -1) {
                    showMessage("\u8bf7\u9009\u62e9\u6b66\u5c06", -1);
                    break;
                }
                // Development and search only show a message here; their effect comes at the month
                // end from the stored task code.
                switch (menuCategory * 10 + menuItem) {
                    case 0:
                    case 1:
                    case 2:
                    case 21:
                        showMessage("\u4efb\u52a1\u5b89\u6392\u6210\u529f", -1);
                        break;
                    case 11:
                        // Attacks need 200 food in the ordering city (menuCity), and the food is
                        // spent before the fight.
                        if (cityStats[menuCity][10] < 200) {
                            showMessage("\u7cae\u98df\u4e0d\u591f\u53d1\u52a8\u6218\u4e89\uff0c\u9700\u8981\u4e24\u767e\u5355\u4f4d\u7cae\u98df",
                                    -1);
                            return;
                        }
                        cityStats[menuCity][10] -= 200;
                        // An owned target means a battle, which switches to screenState 3. An
                        // unowned target is taken at once by moving the picked officers in.
                        if (cityStats[selectedCity][4] >= 0) {
                            setupBattle(menuCity, selectedCity);
                            break;
                        }
                        loopIndex = 0;
                        while (loopIndex < 5) {
                            if (selectedOfficers[loopIndex] >= 0) {
                                officers[selectedOfficers[loopIndex]][13] = selectedCity;
                            }
                            loopIndex++;
                        }
                        showMessage("\u6210\u529f\u5360\u9886" + cityNames[selectedCity], -1);
                        setCityOwner(playerFaction, selectedCity);
                        returnToCityMenu();
                        break;
                    case 20:
                        showMessage(officerNames[selectedOfficers[0]] + "\u4efb\u547d\u4e3a\u57ce\u4e3b", -1);
                        break;
                    case 22:
                        showMessage(officerNames[selectedOfficers[0]] + "\u5c06\u8fdb\u884c\u4fee\u517b", -1);
                        break;
                    case 23:
                        loopIndex = 0;
                        while (loopIndex < 5) {
                            if (selectedOfficers[loopIndex] >= 0) {
                                officers[selectedOfficers[loopIndex]][13] = selectedCity;
                            }
                            loopIndex++;
                        }
                        returnToCityMenu();
                        showMessage("\u79fb\u52a8\u6210\u529f", -1);
                        break;
                    default:
                        break;
                }
                // tasks cost stamina; an attack uses it all up
                switch (menuCategory * 10 + menuItem) {
                    case 0:
                    case 1:
                    case 2:
                    case 11:
                    case 20:
                    case 21:
                    case 23:
                        loopIndex = 0;
                        while (loopIndex < 5) {
                            if (selectedOfficers[loopIndex] >= 0) {
                                if (menuCategory * 10 + menuItem == 11) {
                                    officers[selectedOfficers[loopIndex]][1] = 0;
                                }
                                // e.g. 70 stamina becomes 38. An attack first zeroes stamina, so
                                // attackers end at 0. Rest (22) costs nothing.
                                officers[selectedOfficers[loopIndex]][1] -= 32;
                                if (officers[selectedOfficers[loopIndex]][1] < 0) {
                                    officers[selectedOfficers[loopIndex]][1] = 0;
                                }
                            }
                            loopIndex++;
                        }
                        break;
                    default:
                        break;
                }
                switch (menuCategory * 10 + menuItem) {
                    case 0:
                    case 1:
                    case 2:
                    case 20:
                    case 21:
                    case 22:
                        // The task code (menu code - 50) marks the officer busy until the month
                        // end. Slot 0 is then freed, so the panel can give the same task to
                        // another officer.
                        officers[selectedOfficers[0]][14] = (byte) (menuCategory * 10 + menuItem - 50);
                        selectedOfficers[0] = -1;
                        break;
                    case 23:
                        loopIndex = 0;
                        while (loopIndex < 5) {
                            if (selectedOfficers[loopIndex] >= 0) {
                                officers[selectedOfficers[loopIndex]][14] = (byte) (menuCategory * 10 + menuItem - 50);
                            }
                            selectedOfficers[loopIndex] = -1;
                            loopIndex++;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -4:
                consumeKey();
                // Columns step through the stats; offset 8 shows fields 9 and 10.
                if (generalOffset + 1 < 9) {
                    generalOffset++;
                }
                break;
            case -3:
                consumeKey();
                if (generalOffset > 0) {
                    generalOffset--;
                }
                break;
            case -2:
                consumeKey();
                // Down moves the cursor while a next officer exists, and scrolls the list once the
                // cursor is on the fourth row.
                if (findOfficer(menuCity, listOffset + listCursor + 1) >= 0) {
                    if (listCursor < 3) {
                        listCursor++;
                        break;
                    }
                    listOffset++;
                }
                break;
            case -1:
                consumeKey();
                if (listCursor > 0) {
                    listCursor--;
                    break;
                }
                if (listOffset > 0 && findOfficer(menuCity, listOffset - 1) >= 0) {
                    listOffset--;
                }
                break;
            case KEY_NUM5:
                consumeKey();
                tempValue = findOfficer(menuCity, listOffset + listCursor);
                // The first part is true for a busy officer and the second for an empty row.
                // Either one skips the pick, except in the defence panel.
                if ((tempValue >= 0 && officers[tempValue][14] != -2) != (tempValue < 0) && mode != 2) {
                    break;
                }
                if (mode == 1) {
                    troopCursor = 0;
                    panelMode = 2;
                    break;
                }
                // Rest needs no stamina, other tasks need at least 32, and defence has no check.
                if (menuCategory * 10 + menuItem != 22 && mode != 2 && officers[tempValue][1] - 32 < 0) {
                    showMessage("\u4eba\u7269\u4f53\u529b\u4e0d\u8db3", -1);
                    break;
                }
                // attack, move and defence take up to five officers, other tasks one
                if (menuCategory == 1 && menuItem == 1 || menuCategory == 2 && menuItem == 3 || mode == 2) {
                    innerCounterB = 0;
                    innerCounterA = 0;
                    while (innerCounterA < 5) {
                        if (selectedOfficers[innerCounterA] >= 0 && selectedOfficers[innerCounterA] == tempValue) {
                            innerCounterB = 1;
                        }
                        innerCounterA++;
                    }
                    if (innerCounterB == 1) {
                        break;
                    }
                    innerCounterA = 0;
                    while (innerCounterA < 5) {
                        if (selectedOfficers[innerCounterA] < 0) {
                            selectedOfficers[innerCounterA] = (byte) tempValue;
                            break;
                        }
                        innerCounterA++;
                    }
                    break;
                }
                // A single task replaces the one pick.
                selectedOfficers[0] = (byte) tempValue;
                break;
            default:
                break;
        }
    }

    void setCityOwner(int faction, int city) {
        cityStats[city][4] = (short) faction;
    }

    /**
     * Goes back to the city item list of menuCity and restores the cursor and menu position
     * saved when target picking began.
     */
    void returnToCityMenu() {
        screenState = 2;
        subState = 1;
        menuMode = 3;
        selectedCity = menuCity;
        cursorX = savedCursorX;
        cursorY = savedCursorY;
        animFrame = 0;
        menuItem = savedMenuItem;
        menuCategory = savedMenuCategory;
        // Puts back the pair saved when target picking began.
        savedArgA = tempArgA;
        savedArgB = tempArgB;
    }

    // returns the n-th available officer of a city, or the count when n is negative
    int findOfficer(int city, int n) {
        tempValue = 0;
        innerCounterB = 0;
        while (innerCounterB < officers.length) {
            // Available means status below -1: idle or on a task. Officers waiting to appear (0 or
            // more) or unavailable (-1) are left out.
            if (officers[innerCounterB][13] == city && officers[innerCounterB][14] < -1) {
                if (n >= 0 && tempValue == n) {
                    return innerCounterB;
                }
                tempValue++;
            }
            innerCounterB++;
        }
        if (n < 0) {
            return tempValue;
        }
        return -1;
    }

    /**
     * City menu for selectedCity. menuMode 0 to 2 show the four categories beside a stats panel,
     * sliding with animFrame. 3 lists the items of one category; 10, 12, 30 and 31 hand over to
     * the troop, officer and trade panels; 11 and 23 let the map cursor pick a target.
     */
    void drawCityMenu(Graphics graphics) {
        drawHud(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (menuMode) {
            case 0:
            case 1:
            case 2:
                loopIndex = 0;
                while (loopIndex < 4) {
                    // The chosen category sits 8 pixels further left once the slide has settled.
                    if (menuCategory == loopIndex && animFrame == 0) {
                        tempValue = 8;
                    } else {
                        tempValue = 0;
                    }
                    if (menuCategory == loopIndex && menuMode == 2) {
                        drawClipped(graphics, wordFrameImage, 11 - tempValue - 10, 50 + loopIndex * 30 - 40, 55, 26,
                                11 - tempValue - 10, 50 + loopIndex * 30 - 40);
                        graphics.setColor(16773586);
                        graphics.drawString(cityMenuNames[loopIndex], 22 - tempValue - 10, 50 + loopIndex * 30 + 6 - 40,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawClipped(graphics, wordFrameImage, 11 - tempValue - animFrame * 8 - 10, 50 + loopIndex * 30 - 40,
                                55, 26, 11 - tempValue - animFrame * 8 - 10, 50 + loopIndex * 30 - 40);
                        graphics.setColor(16773586);
                        graphics.drawString(cityMenuNames[loopIndex], 22 - tempValue - animFrame * 8 - 10,
                                50 + loopIndex * 30 + 6 - 40, Graphics.TOP | Graphics.LEFT);
                    }
                    loopIndex++;
                }
                drawPanel(graphics, 59 + animFrame * 8 + 6 - 10, 8, screenWidth - 59 + animFrame * 8 + 3, 129, 2181475,
                        2172994);
                graphics.setColor(16777191);
                loopIndex = 0;
                // Stats rows: the four city values, then the number and troop total of the
                // officers with status below -1.
                while (loopIndex < 6) {
                    switch (loopIndex) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            tempValue = cityStats[selectedCity][loopIndex];
                            break;
                        case 4:
                        case 5:
                            tempValue = 0;
                            innerCounterA = 0;
                            while (innerCounterA < officers.length) {
                                if (officers[innerCounterA][13] == selectedCity && officers[innerCounterA][14] < -1) {
                                    if (loopIndex == 4) {
                                        tempValue++;
                                    } else {
                                        tempValue += getTroopValue(innerCounterA);
                                    }
                                }
                                innerCounterA++;
                            }
                            break;
                        default:
                            break;
                    }
                    graphics.drawString(statLabels[loopIndex] + " " + tempValue, 73 + animFrame * 8 - 10,
                            54 + loopIndex * 19 - 40, Graphics.TOP | Graphics.LEFT);
                    loopIndex++;
                }
                // menuMode 0 slides in by counting animFrame down to 0. Modes 1 and 2 slide out up
                // to 8; then 1 closes the menu and 2 opens the item list with animFrame 4.
                if (animFrame > 0) {
                    if (menuMode == 0) {
                        animFrame--;
                    } else if (animFrame < 8) {
                        animFrame++;
                    } else {
                        switch (menuMode) {
                            case 1:
                                subState = 0;
                                break;
                            case 2:
                                menuMode = 3;
                                animFrame = 4;
                                menuItem = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Keys are read only once the slide has settled.
                if (animFrame == 0) {
                    switch (pendingKey) {
                        case -7:
                            menuMode = 1;
                            animFrame = 1;
                            break;
                        case -2:
                            if (menuCategory < 3) {
                                menuCategory++;
                            }
                            break;
                        case -1:
                            if (menuCategory > 0) {
                                menuCategory--;
                            }
                            break;
                        case KEY_NUM5:
                            animFrame = 1;
                            menuMode = 2;
                            break;
                        default:
                            break;
                    }
                }
                consumeKey();
                break;
            case 3:
                // Highlighted category tab beside the item list.
                drawPanel(graphics, 1, 50 + menuCategory * 30 - 40, 45, 28, 2181475, 2181475);
                graphics.setColor(16777191);
                graphics.drawString(cityMenuNames[menuCategory], 12, 50 + menuCategory * 30 + 6 - 40,
                        Graphics.TOP | Graphics.LEFT);
                drawPanel(graphics, 76 + animFrame * 12 - 10 - 20, 10, 80, 110, 4800585, 0);
                loopIndex = 0;
                while (loopIndex < cityMenuSub[menuCategory].length) {
                    if (loopIndex == menuItem) {
                        graphics.setColor(7274496);
                        graphics.fillRect(81 + animFrame * 12 - 10 - 20, 58 + loopIndex * 25 - 40, 65, 20);
                    }
                    graphics.setColor(16777191);
                    graphics.drawString(cityMenuSub[menuCategory][loopIndex], 95 + animFrame * 12 - 10 - 20,
                            60 + loopIndex * 25 - 40, Graphics.TOP | Graphics.LEFT);
                    loopIndex++;
                }
                // The item list slides in as animFrame counts down.
                if (animFrame > 0) {
                    if (menuMode == 3) {
                        animFrame--;
                    } else if (animFrame < 8) {
                        animFrame++;
                    } else {
                        subState = 0;
                    }
                }
                if (animFrame == 0) {
                    drawPanel(graphics, -7, screenHeight - 29, 250, 29, 7171437, 0);
                    graphics.setColor(16777215);
                    graphics.drawString(cityMenuHelp[menuCategory][menuItem], 8, screenHeight - 29 + 6,
                            Graphics.TOP | Graphics.LEFT);
                    keySwitch: switch (pendingKey) {
                        case -7:
                            // Back to the category list, sliding in from animFrame 5.
                            menuMode = 0;
                            animFrame = 5;
                            break;
                        case -2:
                            if (menuItem < cityMenuSub[menuCategory].length - 1) {
                                menuItem++;
                            }
                            break;
                        case -1:
                            if (menuItem > 0) {
                                menuItem--;
                            }
                            break;
                        case KEY_NUM5:
                            switch (menuCategory * 10 + menuItem) {
                                case 0:
                                case 1:
                                case 2:
                                case 20:
                                case 21:
                                case 22:
                                    // Development, appointment, search and rest go to the officer
                                    // panel for one officer.
                                    openOfficerPanel();
                                    break keySwitch;
                                // Recruit (10) opens the troop panel first, and distribute (12)
                                // opens the officer list with stat columns on fields 8 and 9. Both
                                // start with no troops pending and nothing picked.
                                case 10:
                                case 12:
                                    menuMode = (byte) (menuCategory * 10 + menuItem);
                                    if (menuMode == 10) {
                                        panelMode = 0;
                                    } else {
                                        panelMode = 1;
                                    }
                                    generalOffset = 7;
                                    troopCursor = 0;
                                    troopCounts[0] = 0;
                                    troopCounts[1] = 0;
                                    troopCounts[2] = 0;
                                    loopIndex = 0;
                                    while (loopIndex < 5) {
                                        selectedOfficers[loopIndex] = -1;
                                        loopIndex++;
                                    }
                                    break keySwitch;
                                // Attack (11) and move (23) leave the inner switch and go on to
                                // target picking below.
                                case 11:
                                    menuMode = 11;
                                    break;
                                case 23:
                                    break;
                                case 30:
                                    menuMode = 30;
                                    tradeAmount = 0;
                                    break keySwitch;
                                case 31:
                                    menuMode = 31;
                                    tradeAmount = 0;
                                    break keySwitch;
                                default:
                                    break keySwitch;
                            }
                            // attack and move first pick a target city on the map
                            if (menuMode != 11) {
                                menuMode = 23;
                            }
                            // The ordering city, cursor and menu position are saved here for
                            // returnToCityMenu.
                            menuCity = selectedCity;
                            savedCursorX = cursorX;
                            savedCursorY = cursorY;
                            savedMenuItem = menuItem;
                            savedMenuCategory = menuCategory;
                            tempArgA = savedArgA;
                            tempArgB = savedArgB;
                            break;
                        default:
                            break;
                    }
                    consumeKey();
                }
                break;
            case 10:
            case 12:
                switch (panelMode) {
                    case 0:
                        paintTroopPanel(graphics, 0);
                        break;
                    case 1:
                        paintGeneralPanel(graphics, 1);
                        break;
                    case 2:
                        paintTroopPanel(graphics, 1);
                        break;
                    default:
                        break;
                }
                if (showHint) {
                    switch (menuChoice) {
                        case 5:
                            drawNoticeBox(graphics,
                                    "\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u60a8\u73b0\u5728\u7684\u6b65\u5175\u662f"
                                    + (troopCounts[0] + bonusCounts[0]) * 100, 0, screenHeight - 20, screenWidth, 20, 3538944);
                            break;
                        case 6:
                            drawNoticeBox(graphics,
                                    "\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u60a8\u73b0\u5728\u7684\u9a91\u5175\u662f"
                                    + (troopCounts[1] + bonusCounts[1]) * 100, 0, 0, screenWidth, 20, 3538944);
                            break;
                        case 7:
                            drawNoticeBox(graphics,
                                    "\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u60a8\u73b0\u5728\u7684\u5f13\u5175\u662f"
                                    + (troopCounts[2] + bonusCounts[2]) * 100, 0, 0, screenWidth, 20, 3538944);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 11:
            case 23:
                // While a target is being picked, handleMapInput moves the selection; -7 returns
                // to the city menu and 5 checks the target.
                handleMapInput();
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawPanel(graphics, -7, screenHeight - 29, 250, 29, 7171437, 0);
                graphics.setColor(16777215);
                if (menuMode == 11) {
                    graphics.drawString("\u8bf7\u9009\u62e9\u8981\u653b\u6253\u7684\u57ce\u5e02", screenWidth >> 1,
                            screenHeight - 29 + 6, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                graphics.drawString("\u8bf7\u9009\u62e9\u79fb\u52a8\u76ee\u7684\u5730", screenWidth >> 1,
                        screenHeight - 29 + 6, Graphics.TOP | Graphics.HCENTER);
                break;
            case 30:
                paintTradeDialog(graphics, -1);
                break;
            case 31:
                paintTradeDialog(graphics, 1);
                break;
            default:
                break;
        }
    }

    // mode 0 recruits troops for gold, mode 1 hands recruited troops to the chosen officer
    void paintTroopPanel(Graphics graphics, int mode) {
        drawPanel(graphics, 0, 0, screenWidth, screenHeight, 7274496, 3538944);
        int[] available = new int[3];
        graphics.setColor(16777215);
        graphics.drawString(mode == 0 ? "\u6570\u91cf" : "\u5f53\u524d", 50, 12, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(mode == 0 ? "\u91d1\u5e01" : "\u5269\u4f59", 100, 12, Graphics.TOP | Graphics.LEFT);
        tempValue = 0;
        loopIndex = 0;
        while (loopIndex < 3) {
            // Troops that can still be handed out per type: recruited plus bought.
            available[loopIndex] = troopCounts[loopIndex] + bonusCounts[loopIndex];
            if (troopCursor == loopIndex) {
                graphics.setColor(7274496);
                graphics.fillRect(4, 72 + 20 * loopIndex - 40, screenWidth - 8, 19);
            }
            graphics.setColor(16777215);
            graphics.drawString(statNames[8 + loopIndex], 4, 72 + 20 * loopIndex - 40, Graphics.TOP | Graphics.LEFT);
            switch (mode) {
                case 0:
                    graphics.drawString(String.valueOf(troopCounts[loopIndex] * 100), 66, 72 + 20 * loopIndex - 40,
                            Graphics.TOP | Graphics.HCENTER);
                    // Cost per hundred is 40 + type * 10 gold, so 40, 50 and 60. Three hundreds of
                    // type 1 cost 150.
                    innerCounterB = troopCounts[loopIndex] * (40 + loopIndex * 10);
                    graphics.drawString(String.valueOf(innerCounterB), 100, 72 + 20 * loopIndex - 40,
                            Graphics.TOP | Graphics.LEFT);
                    tempValue += innerCounterB;
                    break;
                case 1:
                    // For each type: the highlighted officer's troops and what is left to hand
                    // out.
                    tempValue = findOfficer(menuCity, listOffset + listCursor);
                    graphics.drawString(String.valueOf(officers[tempValue][8 + loopIndex] * 100), 66,
                            72 + 20 * loopIndex - 40, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(String.valueOf(available[loopIndex] * 100), 100, 72 + 20 * loopIndex - 40,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
            drawArrow(graphics, 39, 76 + 20 * loopIndex - 40, 0, 11565848, 16767875);
            drawArrow(graphics, 85, 76 + 20 * loopIndex - 40, 1, 11565848, 16767875);
            loopIndex++;
        }
        if (mode == 0) {
            // Gold left after paying for the chosen troops. Nothing is paid until -6 stores this
            // value.
            tempValue = cityStats[selectedCity][9] - tempValue;
            graphics.drawString("\u5269\u4f59\u91d1\u94b1" + tempValue, screenWidth >> 1, 95,
                    Graphics.TOP | Graphics.HCENTER);
        }
        drawPanel(graphics, 0, 120, 44, 29, 7274496, 3538944);
        if (mode == 0) {
            drawPanel(graphics, screenWidth - 47, 120, 44, 29, 7274496, 3538944);
        }
        graphics.setColor(16769223);
        graphics.drawString("\u786e\u5b9a", 6, 126, Graphics.TOP | Graphics.LEFT);
        if (mode == 0) {
            graphics.drawString("\u53d6\u6d88", screenWidth - 41, 126, Graphics.TOP | Graphics.LEFT);
        }
        switch (pendingKey) {
            case -7:
                if (mode == 0) {
                    menuMode = 3;
                }
                break;
            // Confirm: recruiting stores the remaining gold and opens the officer list;
            // distribution returns to that list.
            case -6:
                if (mode == 0) {
                    cityStats[selectedCity][9] = (short) tempValue;
                }
                panelMode = 1;
                break;
            case -4:
                // Recruiting: -4 lowers a type by one hundred, and -3 adds one if the remaining
                // gold covers it.
                if (mode == 0) {
                    if (troopCounts[troopCursor] > 0) {
                        troopCounts[troopCursor]--;
                    }
                    break;
                }
                // Distribution: -4 takes a hundred back from the officer into the recruited pool.
                tempValue = findOfficer(menuCity, listOffset + listCursor);
                if (officers[tempValue][8 + troopCursor] > 0) {
                    officers[tempValue][8 + troopCursor]--;
                    troopCounts[troopCursor]++;
                }
                break;
            case -3:
                if (mode == 0) {
                    // tempValue holds the remaining gold at this point.
                    if (tempValue - (40 + troopCursor * 10) >= 0) {
                        troopCounts[troopCursor]++;
                    }
                    break;
                }
                if (available[troopCursor] > 0) {
                    tempValue = findOfficer(menuCity, listOffset + listCursor);
                    // -3 gives one hundred to the officer while it has under 1200 troops, taken
                    // from the bought pool first.
                    if (getTroopValue(tempValue) < 1200) {
                        if (bonusCounts[troopCursor] == 0) {
                            troopCounts[troopCursor]--;
                        } else {
                            bonusCounts[troopCursor]--;
                        }
                        officers[tempValue][troopCursor + 8]++;
                    }
                }
                break;
            case -2:
                if (troopCursor < 2) {
                    troopCursor++;
                }
                break;
            case -1:
                if (troopCursor > 0) {
                    troopCursor--;
                }
                break;
            default:
                break;
        }
        consumeKey();
    }

    // direction -1 buys food with gold, 1 sells food for gold
    void paintTradeDialog(Graphics graphics, int direction) {
        drawPanel(graphics, (screenWidth - 110) / 2, (screenHeight - 83) / 2, 110, 83, 7274496, 3538944);
        graphics.setColor(16777215);
        graphics.drawString("\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\u6570\u91cf", screenWidth >> 1, 51,
                Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u4ea4\u6613\u91d1\u5e01 " + tradeAmount * (direction == -1 ? 120 : 80), screenWidth >> 1,
                72, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u7cae\u98df\u6570\u91cf " + tradeAmount * 100, screenWidth >> 1, 93,
                Graphics.TOP | Graphics.HCENTER);
        switch (pendingKey) {
            case -7:
                menuMode = 3;
                break;
            case -6:
            case KEY_NUM5:
                menuMode = 3;
                switch (direction) {
                    case -1:
                        // Buying costs 120 gold per 100 food; selling gives 80 gold per 100 food.
                        cityStats[selectedCity][9] -= tradeAmount * 120;
                        cityStats[selectedCity][10] += tradeAmount * 100;
                        break;
                    case 1:
                        cityStats[selectedCity][9] += tradeAmount * 80;
                        cityStats[selectedCity][10] -= tradeAmount * 100;
                        break;
                    default:
                        break;
                }
                showMessage("\u4ea4\u6613\u6210\u529f", -1);
                break;
            case -2:
                // The amount starts at 0 and never drops below it.
                if (tradeAmount > 0) {
                    tradeAmount--;
                }
                break;
            case -1:
                switch (direction) {
                    case -1:
                        // Up adds a unit only if the stock covers it: with 500 gold, buying stops
                        // at 4 units, 480 gold for 400 food.
                        if ((tradeAmount + 1) * 120 <= cityStats[selectedCity][9]) {
                            tradeAmount++;
                            break;
                        }
                        showMessage("\u91d1\u5e01\u4e0d\u8db3\uff0c\u4e0d\u80fd\u589e\u52a0", -1);
                        break;
                    case 1:
                        if ((tradeAmount + 1) * 100 <= cityStats[selectedCity][10]) {
                            tradeAmount++;
                            break;
                        }
                        showMessage("\u7cae\u98df\u4e0d\u8db3\uff0c\u4e0d\u80fd\u589e\u52a0", -1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        consumeKey();
    }

    /**
     * Draws value with 8 by 11 digit glyphs 9 pixels apart, most significant digit first; digit d
     * is the cell at x 8 * d of numberImage. A negative value draws the cell at x 96 four times,
     * and 0 draws a single 0.
     */
    void drawNumber(Graphics graphics, int value, int x, int y) {
        counterA = 0;
        if (value < 0) {
            while (counterA < 4) {
                drawClipped(graphics, numberImage, x + counterA * 9, y, 8, 11, x + counterA * 9 - 96, y);
                counterA++;
            }
        }
        if (value == 0) {
            drawClipped(graphics, numberImage, x + counterA * 9, y, 8, 11, x + counterA * 9, y);
        }
        // digits are stored lowest first, the count lives in the last slot
        byte[] digits = new byte[10];
        while (value > 0) {
            // e.g. 305 is stored as 5, 0, 3 with count 3, then drawn from the top as 3, 0, 5.
            digits[digits[9]] = (byte) (value % 10);
            value /= 10;
            digits[9]++;
        }
        counterA = 0;
        while (digits[9] > 0) {
            digits[9]--;
            drawClipped(graphics, numberImage, x + counterA * 9, y, 8, 11, x + counterA * 9 - digits[digits[9]] * 8, y);
            counterA++;
        }
    }

    /**
     * Scrolls the 256-pixel-wide map to centre the cursor, clamped at the edges, then draws the
     * map, cursor and top bar. cursorX 200 would give 136, but 200 + 64 is past 256, so scrollX is
     * 128.
     */
    void drawHud(Graphics graphics) {
        if (screenWidth >> 1 < cursorX) {
            if (cursorX + (screenWidth >> 1) < 256) {
                scrollX = (short) (cursorX - (screenWidth >> 1));
            } else {
                scrollX = (short) (256 - screenWidth);
            }
        } else {
            scrollX = 0;
        }
        // Vertically, scrolling starts once cursorY passes 80, trails the cursor by 60 and stops
        // at 50: cursorY 100 gives 40, and 120 gives 50.
        if (screenHeight >> 1 < cursorY) {
            if (cursorY + 60 < 170) {
                scrollY = (short) (cursorY - 60);
            } else {
                scrollY = 50;
            }
        } else {
            scrollY = 0;
        }
        drawMap(graphics);
        drawSelectionCursor(graphics);
        drawTopBar(graphics);
        graphics.setColor(16777215);
    }

    /**
     * Top bar with frames, the selected city's name, gold and food (shown only for the player's
     * own cities, '?' otherwise), the owner's head and the date.
     */
    void drawTopBar(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(5401724);
        graphics.fillRect(4, 4, screenWidth - 8 + 3, 42);
        graphics.setColor(4215648);
        graphics.fillRect(6, 6, screenWidth - 12 + 3, 38);
        graphics.setColor(1257534);
        graphics.fillRect(62, 9, 62, 14);
        graphics.fillRect(6, 30, 112, 14);
        loopIndex = 0;
        while (loopIndex < frameRects.length) {
            graphics.setColor(frameColors[loopIndex]);
            graphics.drawRect(frameRects[loopIndex][0], frameRects[loopIndex][1], frameRects[loopIndex][2],
                    frameRects[loopIndex][3]);
            loopIndex++;
        }
        if (drawMode != 0) {
            drawText(graphics, cityNames[selectedCity], 36, 9, 16772470, 0, false, Graphics.TOP | Graphics.HCENTER);
            if (cityStats[selectedCity][4] == playerFaction) {
                drawText(graphics, "\u91d1  " + cityStats[selectedCity][9], 6, 29, 13948629, 0, false,
                        Graphics.TOP | Graphics.LEFT);
                drawText(graphics, "\u7cae  " + cityStats[selectedCity][10], 65, 29, 13948629, 0, false,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                drawText(graphics, "\u91d1  ?", 6, 29, 13948629, 0, false, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, "\u7cae  ?", 65, 29, 13948629, 0, false, Graphics.TOP | Graphics.LEFT);
            }
            // Head frame for the owner, 15 pixels per faction.
            drawClipped(graphics, headImage, 7, 7, 15, 18, 7 - 15 * cityStats[selectedCity][4], 7);
        }
        switch (drawMode) {
            case 1:
                animTicks--;
                if (animTicks <= 0) {
                    drawMode = 3;
                    animTicks = 0;
                }
                break;
            case 2:
                animTicks++;
                if (animTicks >= 8) {
                    drawMode = 0;
                    animTicks = 0;
                }
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The year is gameMonth / 12 added to a fixed base and the month is gameMonth % 12 + 1, so
        // gameMonth 14 shows base + 1, month 3.
        drawText(graphics, (189 + gameMonth / 12) + "\u5e74" + (gameMonth % 12 + 1) + "\u6708", 65, 8, 15794173, 0,
                false, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the scrolled map image, then a flag at each owned city. The flag strip holds one
     * 14-pixel frame per faction, so owner f uses the frame at x 14 * f.
     */
    void drawMap(Graphics graphics) {
        graphics.drawImage(mapImage, -scrollX, 50 - scrollY, Graphics.TOP | Graphics.LEFT);
        loopIndex = 0;
        while (loopIndex < 26) {
            if (cityStats[loopIndex][4] >= 0) {
                drawClipped(graphics, flagImage, cityStats[loopIndex][11] - scrollX + 1, cityStats[loopIndex][12] - scrollY - 4,
                        14, 9, cityStats[loopIndex][11] - cityStats[loopIndex][4] * 14 - scrollX + 1,
                        cityStats[loopIndex][12] - scrollY - 4);
            }
            loopIndex++;
        }
    }

    /**
     * Draws frame cursorFrame of the 4-frame, 14 by 10 cursor strip. If animate is set it steps to
     * the next frame, so every animated cursor drawn in a frame advances the shared counter.
     */
    void drawCursor(Graphics graphics, int x, int y, boolean animate) {
        drawClipped(graphics, cursorImage, x, y, 14, 10, x - cursorFrame * 14, y);
        if (animate) {
            cursorFrame = (byte) ((cursorFrame + 1) % 4);
        }
    }

    void drawSelectionCursor(Graphics graphics) {
        // The cursor is drawn 7 pixels left of and 14 pixels above the selection point, in screen
        // terms after scrolling.
        cursorDrawX = cursorX - scrollX - 7;
        cursorDrawY = cursorY - 14 - scrollY;
        drawCursor(graphics, cursorDrawX, cursorDrawY, true);
    }

    /**
     * Map keys while cityInputMode is 0. Direction keys follow neighbour links and are left
     * pending, so the selection hops each frame while a key is held until keyReleased clears it. 5
     * opens the city menu of an owned city from the map, or checks the target while an attack or
     * move target is being picked.
     */
    void handleMapInput() {
        if (cityInputMode == 0) {
            switch (pendingKey) {
                case -7:
                    if (subState == 1) {
                        returnToCityMenu();
                        consumeKey();
                    }
                    break;
                case -4:
                    // Right, left, down and up follow neighbour columns 8, 7, 6 and 5. A value of
                    // -1 means no link, and the selection stays.
                    tempValue = cityStats[selectedCity][8];
                    if (tempValue > 0) {
                        cursorX = (short) (cityStats[tempValue][11] + 9);
                        cursorY = (short) (cityStats[tempValue][12] + 6);
                        selectedCity = (byte) tempValue;
                    }
                    break;
                case -3:
                    tempValue = cityStats[selectedCity][7];
                    if (tempValue > 0) {
                        cursorX = (short) (cityStats[tempValue][11] + 9);
                        cursorY = (short) (cityStats[tempValue][12] + 6);
                        selectedCity = (byte) tempValue;
                    }
                    break;
                case -2:
                    tempValue = cityStats[selectedCity][6];
                    if (tempValue > 0) {
                        cursorX = (short) (cityStats[tempValue][11] + 9);
                        cursorY = (short) (cityStats[tempValue][12] + 6);
                        selectedCity = (byte) tempValue;
                    }
                    break;
                case -1:
                    tempValue = cityStats[selectedCity][5];
                    if (tempValue > 0) {
                        cursorX = (short) (cityStats[tempValue][11] + 9);
                        cursorY = (short) (cityStats[tempValue][12] + 6);
                        selectedCity = (byte) tempValue;
                    }
                    break;
                case KEY_NUM5:
                    consumeKey();
                    // On the map, 5 opens the menu only for a player city, starting on the first
                    // category with a slide-in.
                    if (subState == 0 && cityStats[selectedCity][4] == playerFaction) {
                        subState = 1;
                        menuCategory = 0;
                        menuMode = 0;
                        animFrame = 5;
                        menuCity = selectedCity;
                        break;
                    }
                    if (subState == 1 && menuMode > 10) {
                        // the target has to be a neighbour of the city giving the order
                        loopIndex = 0;
                        innerCounterA = 0;
                        while (innerCounterA < 4) {
                            if (cityStats[menuCity][5 + innerCounterA] == selectedCity) {
                                loopIndex = 1;
                                break;
                            }
                            innerCounterA++;
                        }
                        if (loopIndex == 0) {
                            showMessage("\u76ee\u6807\u4e0d\u5728\u53ef\u8fbe\u8303\u56f4\u5185", -1);
                        } else {
                            // An attack needs a city the player does not own, and a move needs one
                            // the player owns.
                            switch (menuMode) {
                                case 11:
                                    if (cityStats[selectedCity][4] == playerFaction) {
                                        showMessage("\u4e0d\u80fd\u653b\u6253\u5df1\u65b9\u57ce\u6c60", -1);
                                        break;
                                    }
                                    openOfficerPanel();
                                    break;
                                case 23:
                                    if (cityStats[selectedCity][4] != playerFaction) {
                                        showMessage("\u4e0d\u662f\u5df1\u65b9\u57ce\u6c60", -1);
                                        break;
                                    }
                                    openOfficerPanel();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the officer panel (map subState 6) at the top of the list and the first stat columns,
     * with nothing picked. updateCity then switches it to subState 9 for defence.
     */
    void openOfficerPanel() {
        subState = 6;
        generalOffset = 0;
        listOffset = 0;
        listCursor = 0;
        innerCounterA = 0;
        while (innerCounterA < 5) {
            selectedOfficers[innerCounterA] = -1;
            innerCounterA++;
        }
    }

    /**
     * System menu over the title image: resume, save, load, help (map subState 5) and back to the
     * main menu. Up and down wrap over the five items. A successful load switches to the map's
     * reload step.
     */
    void paintCommandMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        innerCounterB = 0;
        while (innerCounterB < 5) {
            int color = 16776960;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            currentLabel = commandMenuItems[innerCounterB];
            if (menuSel == innerCounterB) {
                tempValue = 9;
                color = 16711680;
            } else {
                tempValue = 0;
            }
            drawText(graphics, currentLabel, 37 - tempValue, 21 + 20 * innerCounterB + 6 - 20, 0, color, false,
                    Graphics.TOP | Graphics.LEFT);
            innerCounterB++;
        }
        switch (pendingKey) {
            case -7:
                subState = 0;
                break;
            case -6:
            case KEY_NUM5:
                switch (menuSel) {
                    case 0:
                        subState = 0;
                        menuCursor = 0;
                        break;
                    case 1:
                        saveGame();
                        break;
                    case 2:
                        loadGame();
                        break;
                    case 3:
                        subState = 5;
                        break;
                    case 4:
                        screenState = 1;
                        subState = 0;
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                menuSel = (byte) ((menuSel + 1) % 5);
                break;
            case -1:
                menuSel = menuSel == 0 ? 4 : (byte) (menuSel - 1);
                break;
            default:
                break;
        }
        consumeKey();
    }

    /**
     * Sets up the battle between fromCity and toCity. The player's picks go into attackerOfficers,
     * and the enemy city's first available officers go into defenderOfficers, each given one
     * hundred troops of type 0 if it had none. When the computer attacks, the arrays are swapped
     * so attackerOfficers holds the computer side, and battleFlipped is 1.
     */
    void setupBattle(byte fromCity, byte toCity) {
        screenState = 3;
        subState = 0;
        playerCursor = 0;
        opponentCursor = 0;
        battleFlipped = 0;
        loopIndex = 0;
        while (loopIndex < 5) {
            attackerOfficers[loopIndex] = selectedOfficers[loopIndex];
            loopIndex++;
        }
        byte enemyCity;
        if (cityStats[fromCity][4] == playerFaction) {
            enemyCity = toCity;
        } else {
            enemyCity = fromCity;
        }
        // counterA becomes the number of available enemy officers, which the checks below use.
        countUnits(enemyCity, 0);
        loopIndex = 0;
        while (loopIndex < 6) {
            tempValue = findOfficer(enemyCity, loopIndex);
            if (tempValue >= 0) {
                // A sixth lookup lets a city with exactly five officers reach the empty branch and
                // drop its fifth when attacking. If a sixth officer exists, the loop stops and
                // none is dropped.
                if (loopIndex == 5) {
                    break;
                }
                defenderOfficers[loopIndex] = (byte) tempValue;
                if (getTroopValue(tempValue) == 0) {
                    officers[tempValue][8] = 1;
                }
            } else {
                if (loopIndex < 5) {
                    defenderOfficers[loopIndex] = -1;
                }
                // an attacking AI leaves its last officer at home
                if (cityStats[fromCity][4] != playerFaction && counterA == loopIndex && counterA != 0) {
                    // e.g. an attacking city with three officers fills slots 0 to 2, then at slot
                    // 3 empties slot 2 and fights with two.
                    defenderOfficers[loopIndex - 1] = -1;
                }
            }
            loopIndex++;
        }
        // playerOfficers holds the player's picks, as attackers or, after the swap, as defenders.
        playerOfficers = attackerOfficers;
        if (cityStats[fromCity][4] != playerFaction) {
            attackerOfficers = defenderOfficers;
            defenderOfficers = playerOfficers;
            playerOfficers = defenderOfficers;
            battleFlipped = 1;
        }
    }

    /**
     * Battle screen by subState: 0 one frame of loading text, 1 loads the battle images once and
     * shows officer choice under an opening wipe, 2 officer choice, 3 the fight. After officer
     * choice, a player with no city gets endingTexts[5], and a player who is the only owner gets
     * their own ending.
     */
    void paintBattleState(Graphics graphics) {
        switch (subState) {
            case 0:
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("\u6b63\u5728\u8f7d\u5165", screenWidth >> 1, (screenHeight >> 1) - 10,
                        Graphics.TOP | Graphics.HCENTER);
                subState = 1;
                animFrame = 0;
                break;
            case 1:
                if (animFrame == 0) {
                    loadBattleImages();
                    animFrame++;
                    transitionStep = 0;
                }
                paintBattle(graphics);
                switch (getFactionBalance()) {
                    case -1:
                        playerFaction = 5;
                        // falls through to the ending screen
                    case 1:
                        screenState = 2;
                        subState = 10;
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (!drawTransition(graphics, true)) {
                    subState = 2;
                }
                break;
            case 2:
                paintBattle(graphics);
                switch (getFactionBalance()) {
                    case -1:
                        playerFaction = 5;
                        break;
                    case 1:
                        break;
                    default:
                        return;
                }
                screenState = 2;
                subState = 10;
                break;
            case 3:
                paintBattleMove(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Officer choice between fights. Lists both sides, drawing officers without troops in another
     * colour, and settles the battle when one side has no officer with troops left. Otherwise up
     * and down move playerCursor, and 5 puts the two current officers' soldiers on the field and
     * starts the fight in subState 3.
     */
    void paintBattle(Graphics graphics) {
        paintBattleBackground(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(graphics, 0, 34, 65, 146, 8547885, 5655829);
        drawPanel(graphics, screenWidth - 85 + 20, 34, 65, 146, 7274496, 3538944);
        drawPanel(graphics, -7, screenHeight - 29, 250, 29, 7171437, 0);
        graphics.setColor(16777215);
        graphics.drawString("\u8bf7\u9009\u62e9\u51fa\u6218\u5c06\u9886", screenWidth >> 1, screenHeight - 29 + 6,
                Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(7274496);
        // The highlight on the opponent's column follows opponentCursor, which advances each time
        // that side's officer loses.
        graphics.fillRect(5 + (1 - battleFlipped) * 90 - 30 + 3, 55 + opponentCursor * 22, 45, 19);
        boolean attackerAlive = false;
        boolean defenderAlive = false;
        loopIndex = 0;
        while (loopIndex < 5) {
            if (loopIndex == playerCursor) {
                graphics.setColor(7274496);
                // The player's column highlight follows playerCursor.
                graphics.fillRect(5 + battleFlipped * 90, 55 + loopIndex * 22, 45, 19);
            }
            if (attackerOfficers[loopIndex] >= 0) {
                if (getTroopValue(attackerOfficers[loopIndex]) > 0) {
                    graphics.setColor(15855560);
                    attackerAlive = true;
                } else {
                    graphics.setColor(9335407);
                }
                graphics.drawString(officerNames[attackerOfficers[loopIndex]], 11, 56 + loopIndex * 22,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (defenderOfficers[loopIndex] >= 0) {
                if (getTroopValue(defenderOfficers[loopIndex]) > 0) {
                    graphics.setColor(15855560);
                    defenderAlive = true;
                } else {
                    graphics.setColor(9335407);
                }
                graphics.drawString(officerNames[defenderOfficers[loopIndex]], 69, 56 + loopIndex * 22,
                        Graphics.TOP | Graphics.LEFT);
            }
            loopIndex++;
        }
        if (battleFlipped == 0) {
            // The player's attack won: officers in the city with status below -1 become
            // unavailable, the attackers move in and the city changes owner. selectedCity is the
            // target in both kinds of battle: the city picked on the map, or battleTo from
            // updateCity.
            if (!defenderAlive) {
                loopIndex = 0;
                while (loopIndex < officers.length) {
                    if (officers[loopIndex][13] == selectedCity && officers[loopIndex][14] < -1) {
                        officers[loopIndex][14] = -1;
                    }
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 5) {
                    if (selectedOfficers[loopIndex] >= 0) {
                        officers[selectedOfficers[loopIndex]][13] = selectedCity;
                    }
                    loopIndex++;
                }
                showMessage("\u6210\u529f\u5360\u9886" + cityNames[selectedCity], -1);
                setCityOwner(playerFaction, selectedCity);
                returnToCityMenu();
                return;
            }
            // The player's attack lost: back to the city menu.
            if (!attackerAlive) {
                showMessage("\u5175\u529b\u4e0d\u8db3\uff0c\u6211\u65b9\u4ece" + cityNames[selectedCity] + "\u64a4\u9000", -1);
                returnToCityMenu();
                return;
            }
        }
        if (battleFlipped == 1) {
            if (!defenderAlive) {
                // The computer's attack won. actingFaction is still the attacker, since the battle
                // interrupted its month-end turn, which resumes at subState 8 either way.
                setCityOwner(actingFaction, selectedCity);
                loopIndex = 0;
                while (loopIndex < officers.length) {
                    if (officers[loopIndex][13] == selectedCity && officers[loopIndex][14] < -1) {
                        officers[loopIndex][14] = -1;
                    }
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 5) {
                    if (attackerOfficers[loopIndex] >= 0) {
                        officers[attackerOfficers[loopIndex]][13] = selectedCity;
                    }
                    loopIndex++;
                }
                screenState = 2;
                subState = 8;
                return;
            }
            if (!attackerAlive) {
                screenState = 2;
                subState = 8;
                return;
            }
        }
        paintBattleHud(graphics);
        switch (pendingKey) {
            case -2:
                // Down moves only onto a filled slot.
                if (playerCursor < 4 && playerOfficers[playerCursor + 1] >= 0) {
                    playerCursor++;
                }
                break;
            case -1:
                if (playerCursor > 0) {
                    playerCursor--;
                }
                break;
            case KEY_NUM5:
                // tempValue is always the attacking-side officer and counterA the defending one.
                // The player's officer must have troops, or 5 does nothing.
                if (battleFlipped == 0) {
                    tempValue = attackerOfficers[playerCursor];
                    counterA = defenderOfficers[opponentCursor];
                    if (getTroopValue(tempValue) <= 0) {
                        break;
                    }
                } else {
                    tempValue = attackerOfficers[opponentCursor];
                    counterA = defenderOfficers[playerCursor];
                    if (getTroopValue(counterA) <= 0) {
                        break;
                    }
                }
                // one soldier on the field per hundred troops, attackers in slots 0-11, defenders in 12-23
                innerCounterB = 0;
                counterB = 12;
                loopIndex = 0;
                // Clearing all hit points first leaves unused slots dead.
                while (loopIndex < 24) {
                    battleUnits[loopIndex][3] = 0;
                    loopIndex++;
                }
                // One soldier per hundred troops, types 2 down to 0. Twelve slots per side fit an
                // officer of up to 1200 troops, the cap kept by the troop panel and updateCity.
                loopIndex = 2;
                while (loopIndex >= 0) {
                    innerCounterA = 0;
                    while (innerCounterA < officers[tempValue][8 + loopIndex]) {
                        battleUnits[innerCounterB][0] = (short) loopIndex;
                        battleUnits[innerCounterB][1] = unitPositions[innerCounterB][0];
                        battleUnits[innerCounterB][2] = unitPositions[innerCounterB][1];
                        battleUnits[innerCounterB][3] = unitStats[loopIndex][2];
                        battleUnits[innerCounterB][4] = 0;
                        innerCounterB++;
                        innerCounterA++;
                    }
                    innerCounterA = 0;
                    while (innerCounterA < officers[counterA][8 + loopIndex]) {
                        battleUnits[counterB][0] = (short) loopIndex;
                        battleUnits[counterB][1] = unitPositions[counterB][0];
                        battleUnits[counterB][2] = unitPositions[counterB][1];
                        battleUnits[counterB][3] = unitStats[loopIndex][2];
                        battleUnits[counterB][4] = 0;
                        counterB++;
                        innerCounterA++;
                    }
                    loopIndex--;
                }
                battleMode = 0;
                battleMenuSel = 0;
                battleSpare = 0;
                magicTimer = -2;
                chargeOrders[0] = 0;
                chargeOrders[1] = 0;
                chargeOrders[2] = 0;
                subState = 3;
                break;
            default:
                break;
        }
        consumeKey();
    }

    /**
     * One fight frame. While battleMode is 1 and no skill is playing, the soldiers take a step.
     * When a side is wiped out, opponentCursor advances if the opponent lost, and play returns to
     * officer choice. The units, the HUD and, when paused, the battle menu are drawn on top.
     */
    void paintBattleMove(Graphics graphics) {
        paintBattleBackground(graphics);
        // A skill animation holds the soldiers still.
        if (battleMode == 1 && magicTimer < 0) {
            switch (battleStep()) {
                case 0:
                    if (battleFlipped == 0) {
                        opponentCursor++;
                    }
                    subState = 2;
                    playerCursor = 0;
                    break;
                case 1:
                    if (battleFlipped == 1) {
                        opponentCursor++;
                    }
                    subState = 2;
                    playerCursor = 0;
                    break;
                default:
                    break;
            }
        }
        drawBattleUnits(graphics, battleTick);
        paintBattleHud(graphics);
        if (battleMode == 0) {
            paintBattleMenu(graphics);
        }
    }

    /**
     * Battle menu while paused: 0 resumes, 1 to 3 order the player's troops of that type to charge
     * and resume, and 4 casts the skill of the player's current officer.
     */
    void paintBattleMenu(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(graphics, screenWidth - 90 >> 1, screenHeight - 120 >> 1, 90, 120, 7274496, 3538944);
        loopIndex = 0;
        while (loopIndex < 5) {
            if (loopIndex == battleMenuSel) {
                graphics.setColor(7274496);
                graphics.fillRect(30, 55 + loopIndex * 20 + 3 - 5 - 20, 72, 20);
            }
            graphics.setColor(16777215);
            graphics.drawString(battleMenuTexts[loopIndex], screenWidth - font.stringWidth(battleMenuTexts[loopIndex]) >> 1,
                    loopIndex * 20 + 40 - 5, Graphics.TOP | Graphics.LEFT);
            loopIndex++;
        }
        switch (pendingKey) {
            case -2:
                if (battleMenuSel < 4) {
                    battleMenuSel++;
                }
                break;
            case -1:
                if (battleMenuSel > 0) {
                    battleMenuSel--;
                }
                break;
            case KEY_NUM5:
                switch (battleMenuSel) {
                    case 1:
                    case 2:
                    case 3:
                        chargeOrders[battleMenuSel - 1] = 1;
                        break;
                    case 4:
                        magicCaster = playerOfficers[playerCursor];
                        // Skill cost is 120 - [6], or 90 when skill [6] is below 50. Energy 80
                        // with [6] 70 costs 50 and leaves 30.
                        if (officers[magicCaster][6] < 50) {
                            tempValue = 90;
                        } else {
                            tempValue = 120 - officers[magicCaster][6];
                        }
                        if (officers[magicCaster][2] < tempValue) {
                            showMessage("\u9b54\u6cd5\u503c\u4e0d\u8db3", -1);
                            break;
                        }
                        officers[magicCaster][2] -= tempValue;
                        if (officers[magicCaster][2] < 0) {
                            officers[magicCaster][2] = 0;
                        }
                        // A cast starts the animation and resumes the fight; magicSide aims it at
                        // the opponent.
                        magicTimer = 0;
                        battleMode = 1;
                        if (battleFlipped == 0) {
                            magicSide = 0;
                            break;
                        }
                        magicSide = 1;
                        break;
                    default:
                        break;
                }
                // Items 0 to 3 resume the fight; the skill item resumes it only when a cast
                // happens.
                if (battleMenuSel < 4) {
                    battleMode = 1;
                }
                break;
            default:
                break;
        }
        consumeKey();
    }

    // moves every soldier one step; 0 when the defenders are wiped out, 1 when the attackers are, -1 otherwise
    byte battleStep() {
        // 5 or -7 pauses back to the battle menu; the step still runs this frame.
        switch (pendingKey) {
            case -7:
            case KEY_NUM5:
                battleMode = 0;
                battleMenuSel = 0;
                break;
            default:
                break;
        }
        consumeKey();
        battleTick++;
        if (battleTick > 10000 || battleTick < 0) {
            battleTick = 0;
        }
        // Each living attacker aims at the nearest living defender by x plus y distance. A tie
        // keeps the lower slot, since only a smaller distance replaces it.
        for (loopIndex = 0; loopIndex < 12; loopIndex++) {
            if (battleUnits[loopIndex][3] > 0) {
                tempValue = 9999999;
                counterA = -1;
                innerCounterA = 12;
                while (innerCounterA < 24) {
                    if (battleUnits[innerCounterA][3] > 0) {
                        innerCounterB = Math.abs(battleUnits[loopIndex][1] - battleUnits[innerCounterA][1])
                                + Math.abs(battleUnits[loopIndex][2] - battleUnits[innerCounterA][2]);
                        if (innerCounterB < tempValue) {
                            tempValue = innerCounterB;
                            counterA = innerCounterA;
                        }
                    }
                    innerCounterA++;
                }
                // No defender left: the defending side is wiped out.
                if (counterA == -1) {
                    return 0;
                }
                // Once the attack timer reaches the type's delay, a target within reach on both
                // axes is struck. The timer goes to 100, which drawBattleUnits shows as a flash
                // and puts back to 0, and the striker does not move this step. Type 0 needs 7 hits
                // of 10 on a 70-point soldier.
                if (battleUnits[loopIndex][4] >= unitStats[battleUnits[loopIndex][0]][1]) {
                    if (Math.abs(battleUnits[loopIndex][1] - battleUnits[counterA][1]) <= unitStats[battleUnits[loopIndex][0]][3]
                            && Math.abs(battleUnits[loopIndex][2] - battleUnits[counterA][2]) <= unitStats[battleUnits[loopIndex][0]][4]) {
                        battleUnits[loopIndex][4] = 100;
                        battleUnits[counterA][3] -= unitStats[battleUnits[loopIndex][0]][5];
                        if (battleUnits[counterA][3] <= 0) {
                            if (battleFlipped == 0) {
                                // A killed soldier costs one hundred troops of its type, taken
                                // from the officer now fighting on that side.
                                officers[defenderOfficers[opponentCursor]][8 + battleUnits[counterA][0]]--;
                            } else {
                                officers[defenderOfficers[playerCursor]][8 + battleUnits[counterA][0]]--;
                            }
                            battleUnits[counterA][3] = 0;
                            defenderLosses[0] += 100;
                        }
                        continue;
                    }
                } else {
                    battleUnits[loopIndex][4]++;
                }
                // the player's soldiers only advance after a charge order
                if (battleFlipped != 0 || chargeOrders[battleUnits[loopIndex][0]] != 0) {
                    if (battleUnits[loopIndex][1] < battleUnits[counterA][1]) {
                        battleUnits[loopIndex][1] += unitStats[battleUnits[loopIndex][0]][0];
                    } else if (battleUnits[loopIndex][1] > battleUnits[counterA][1]) {
                        battleUnits[loopIndex][1] -= unitStats[battleUnits[loopIndex][0]][0];
                    }
                    if (battleUnits[loopIndex][2] < battleUnits[counterA][2]) {
                        battleUnits[loopIndex][2] += unitStats[battleUnits[loopIndex][0]][0];
                    } else if (battleUnits[loopIndex][2] > battleUnits[counterA][2] && battleUnits[loopIndex][2] > 70) {
                        battleUnits[loopIndex][2] -= unitStats[battleUnits[loopIndex][0]][0];
                    }
                }
            }
        }
        // Defenders follow the same rules against the attackers.
        for (loopIndex = 12; loopIndex < 24; loopIndex++) {
            if (battleUnits[loopIndex][3] > 0) {
                tempValue = 999999999;
                counterA = -1;
                innerCounterA = 0;
                while (innerCounterA < 12) {
                    if (battleUnits[innerCounterA][3] > 0) {
                        innerCounterB = Math.abs(battleUnits[loopIndex][1] - battleUnits[innerCounterA][1])
                                + Math.abs(battleUnits[loopIndex][2] - battleUnits[innerCounterA][2]);
                        if (innerCounterB < tempValue) {
                            tempValue = innerCounterB;
                            counterA = innerCounterA;
                        }
                    }
                    innerCounterA++;
                }
                if (counterA == -1) {
                    return 1;
                }
                if (battleUnits[loopIndex][4] >= unitStats[battleUnits[loopIndex][0]][1]) {
                    if (Math.abs(battleUnits[loopIndex][1] - battleUnits[counterA][1]) <= unitStats[battleUnits[loopIndex][0]][3]
                            && Math.abs(battleUnits[loopIndex][2] - battleUnits[counterA][2]) <= unitStats[battleUnits[loopIndex][0]][4]) {
                        battleUnits[loopIndex][4] = 100;
                        battleUnits[counterA][3] -= unitStats[battleUnits[loopIndex][0]][5];
                        if (battleUnits[counterA][3] <= 0) {
                            if (battleFlipped == 0) {
                                officers[attackerOfficers[playerCursor]][8 + battleUnits[counterA][0]]--;
                            } else {
                                officers[attackerOfficers[opponentCursor]][8 + battleUnits[counterA][0]]--;
                            }
                            attackerLosses[0] += 100;
                            battleUnits[counterA][3] = 0;
                        }
                        continue;
                    }
                } else {
                    battleUnits[loopIndex][4]++;
                }
                if (battleFlipped != 1 || chargeOrders[battleUnits[loopIndex][0]] != 0) {
                    if (battleUnits[loopIndex][1] < battleUnits[counterA][1]) {
                        battleUnits[loopIndex][1] += unitStats[battleUnits[loopIndex][0]][0];
                    }
                    if (battleUnits[loopIndex][1] > battleUnits[counterA][1]) {
                        battleUnits[loopIndex][1] -= unitStats[battleUnits[loopIndex][0]][0];
                    }
                    if (battleUnits[loopIndex][2] < battleUnits[counterA][2]) {
                        battleUnits[loopIndex][2] += unitStats[battleUnits[loopIndex][0]][0];
                    }
                    if (battleUnits[loopIndex][2] > battleUnits[counterA][2] && battleUnits[loopIndex][2] > 70) {
                        battleUnits[loopIndex][2] -= unitStats[battleUnits[loopIndex][0]][0];
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Draws living soldiers from top to bottom with strike flashes and loss numbers, then shifts
     * the loss history. It may start a computer skill, and it animates a running skill, killing
     * soldiers of the target side when the skill ends.
     */
    void drawBattleUnits(Graphics graphics, int tick) {
        // Everything is drawn 30 pixels higher; the shift is undone at the end.
        graphics.translate(0, -30);
        loopIndex = 0;
        while (loopIndex < 24) {
            battleDrawn[loopIndex] = 0;
            loopIndex++;
        }
        // soldiers are drawn from top to bottom so lower ones overlap
        counterA = -1;
        loopIndex = 0;
        while (loopIndex < 24) {
            tempValue = 1000;
            innerCounterB = -1;
            innerCounterA = 0;
            while (innerCounterA < 24) {
                // Picks the undrawn living soldier with the smallest y not above the last one
                // drawn. On equal y the later slot wins, because <= replaces the earlier match.
                if (battleUnits[innerCounterA][3] > 0 && battleUnits[innerCounterA][2] <= tempValue
                        && battleUnits[innerCounterA][2] >= counterA && battleDrawn[innerCounterA] == 0) {
                    tempValue = battleUnits[innerCounterA][2];
                    innerCounterB = innerCounterA;
                }
                innerCounterA++;
            }
            if (innerCounterB == -1) {
                break;
            }
            battleDrawn[innerCounterB] = 1;
            counterA = tempValue;
            counterB = battleUnits[innerCounterB][0] << 1;
            if (innerCounterB >= 12) {
                counterB += 6;
            }
            drawX = battleUnits[innerCounterB][1];
            drawY = battleUnits[innerCounterB][2];
            counterB += tick % 2;
            drawClipped(graphics, fighterImage, drawX, drawY, spriteFrames[counterB][2], spriteFrames[counterB][3],
                    drawX + spriteFrames[counterB][0], drawY + spriteFrames[counterB][1]);
            // A soldier that struck this step gets a 15 by 12 flash drawn in front of it, on the
            // side it faces, and its timer restarts at 0.
            if (battleUnits[innerCounterB][4] == 100) {
                if (counterB < 6) {
                    drawX += spriteFrames[counterB][2];
                    drawClipped(graphics, fighterImage, drawX, drawY, 15, 12, drawX - 44, drawY - 26);
                } else {
                    drawX -= 15;
                    drawClipped(graphics, fighterImage, drawX, drawY, 15, 12, drawX - 44, drawY - 38);
                }
                battleUnits[innerCounterB][4] = 0;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            loopIndex = 0;
            while (loopIndex < 3) {
                if (attackerLosses[loopIndex] > 0) {
                    drawNumber(graphics, attackerLosses[loopIndex], 50, 100 - loopIndex * 5);
                }
                if (defenderLosses[loopIndex] > 0) {
                    drawNumber(graphics, defenderLosses[loopIndex], 117, 100 - loopIndex * 5);
                }
                loopIndex++;
            }
            loopIndex++;
        }
        attackerLosses[2] = attackerLosses[1];
        attackerLosses[1] = attackerLosses[0];
        attackerLosses[0] = 0;
        defenderLosses[2] = defenderLosses[1];
        defenderLosses[1] = defenderLosses[0];
        defenderLosses[0] = 0;
        // the computer side now and then casts its skill
        if (magicTimer == -2 && randomInt(1000) <= 8) {
            battleMode = 1;
            magicTimer = 0;
            if (battleFlipped == 0) {
                magicSide = 1;
                magicCaster = defenderOfficers[opponentCursor];
            } else {
                magicSide = 0;
                magicCaster = attackerOfficers[opponentCursor];
            }
        }
        if (magicTimer >= 0) {
            loopIndex = 0;
            while (loopIndex < magicPoints.length) {
                if (magicTimer >= loopIndex) {
                    // Uses frame (magicTimer - spot) % 5 of the caster's skill group, which field
                    // 12 picks.
                    innerCounterB = (magicTimer - loopIndex) % 5 + officers[magicCaster][12] * 5;
                    drawX = (short) (magicPoints[loopIndex][0] - magicFrames[innerCounterB][2]);
                    drawY = (short) (magicPoints[loopIndex][1] - magicFrames[innerCounterB][3]);
                    drawClipped(graphics, magicImage, drawX, drawY, magicFrames[innerCounterB][4],
                            magicFrames[innerCounterB][5], drawX + magicFrames[innerCounterB][0],
                            drawY + magicFrames[innerCounterB][1]);
                }
                loopIndex++;
            }
            magicTimer++;
            // After 12 frames the skill kills: 100 troops when field 6 is below 50, else (field 6
            // - 50) * 11 rounded to the nearest hundred. Field 6 of 80 gives 330, rounded to 300,
            // three soldiers.
            if (magicTimer >= 12) {
                magicTimer = -2;
                if (officers[magicCaster][6] < 50) {
                    tempValue = 100;
                } else {
                    tempValue = (officers[magicCaster][6] - 50) * 11;
                }
                tempValue = (tempValue + 50) / 100 * 100;
                if (magicSide == 0) {
                    defenderLosses[0] = tempValue;
                    counterA = 12;
                    counterB = 24;
                } else {
                    attackerLosses[0] = tempValue;
                    counterA = 0;
                    counterB = 12;
                }
                tempValue = 0;
                loopIndex = counterA;
                // Kills living soldiers starting at the first slot of the target side, one hundred
                // troops each. The count check follows each kill, so a loss rounded to 0 still
                // kills one.
                while (loopIndex < counterB) {
                    if (battleUnits[loopIndex][3] > 0) {
                        if (magicSide == 0) {
                            officers[defenderOfficers[battleFlipped == 0 ? opponentCursor : playerCursor]][8 + battleUnits[loopIndex][0]]--;
                        } else {
                            officers[attackerOfficers[battleFlipped == 0 ? playerCursor : opponentCursor]][8 + battleUnits[loopIndex][0]]--;
                        }
                        battleUnits[loopIndex][3] = 0;
                        tempValue++;
                        if (tempValue >= (magicSide == 0 ? defenderLosses[0] : attackerLosses[0]) / 100) {
                            break;
                        }
                    }
                    loopIndex++;
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.translate(0, 30);
    }

    /**
     * Tiles the battle map in 16-pixel cells from y -40, using scrollX and scrollY as the position
     * and drawX and drawY as tile counters. While a skill plays, the screen is black instead.
     */
    void paintBattleBackground(Graphics graphics) {
        if (magicTimer < 0) {
            scrollX = 0;
            scrollY = -40;
            drawY = 0;
            while (drawY < battleMapHeight) {
                drawX = 0;
                while (drawX < battleMapWidth) {
                    graphics.setClip(scrollX, scrollY, 16, 16);
                    // Tile 11 is row 1, column 3, so the image sits 48 pixels left of and 16 above
                    // the cell.
                    tileRow = battleMapTiles[drawX][drawY] / tilesPerRow;
                    tileCol = battleMapTiles[drawX][drawY] - tileRow * tilesPerRow;
                    graphics.drawImage(fightBackImage, scrollX - (tileCol << 4), scrollY - (tileRow << 4),
                            Graphics.TOP | Graphics.LEFT);
                    scrollX += 16;
                    drawX++;
                }
                scrollX = 0;
                scrollY += 16;
                drawY++;
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Top panel with the target city, the two sides' heads and the troops of the two officers now
     * fighting. The left head is the attacking faction and the right head the defending one.
     */
    void paintBattleHud(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(5401724);
        graphics.fillRect(4, 4, 168, 42);
        graphics.setColor(4215648);
        graphics.fillRect(6, 6, 164, 38);
        graphics.setColor(2438452);
        graphics.fillRect(23, 8, 74, 17);
        graphics.setColor(1257534);
        graphics.fillRect(21, 31, 41, 9);
        graphics.fillRect(72, 31, 41, 9);
        loopIndex = 0;
        while (loopIndex < 4) {
            graphics.setColor(frameColors[loopIndex]);
            graphics.drawRect(frameRects[loopIndex][0], frameRects[loopIndex][1], frameRects[loopIndex][2],
                    frameRects[loopIndex][3]);
            loopIndex++;
        }
        drawText(graphics, cityNames[selectedCity], screenWidth >> 1, 8, 16770578, 0, false,
                Graphics.TOP | Graphics.HCENTER);
        if (battleFlipped == 0) {
            counterA = attackerOfficers[playerCursor];
            counterB = defenderOfficers[opponentCursor];
            loopIndex = playerFaction;
            innerCounterA = cityStats[selectedCity][4];
        } else {
            counterA = attackerOfficers[opponentCursor];
            counterB = defenderOfficers[playerCursor];
            loopIndex = actingFaction;
            innerCounterA = playerFaction;
        }
        drawClipped(graphics, headImage, 7, 7, 15, 18, 7 - 15 * loopIndex, 7);
        drawClipped(graphics, headImage, 105, 7, 15, 18, 139 - 15 * innerCounterA - 35, 7);
        drawText(graphics, String.valueOf(getTroopValue(counterA)), 44, 28, 15382451, 0, false,
                Graphics.TOP | Graphics.HCENTER);
        drawText(graphics, String.valueOf(getTroopValue(counterB)), 92, 28, 15382451, 0, false,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Troops of an officer from its three fields in hundreds; -1 (an empty slot) gives 0.
     */
    int getTroopValue(int officer) {
        if (officer < 0) {
            return 0;
        }
        return 100 * (officers[officer][8] + officers[officer][9] + officers[officer][10]);
    }

    void loadBattleImages() {
        loadBattleMap();
        try {
            fighterImage = Image.createImage("/t1/imgFighter.png");
            magicImage = Image.createImage("/t1/imgMagic.png");
            fightBackImage = Image.createImage("/t1/imgFightBack.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads /f.c: width and height bytes, then cells column by column. A cell is either three
     * bytes (tile, a byte not kept here, attribute) or -2 followed by a 16-bit count n, which
     * fills n cells with the previous triple, this cell included.
     */
    void loadBattleMap() {
        battleMapTiles = null;
        try {
            InputStream in = SanguoMidlet.instance.getClass().getResourceAsStream("/f.c");
            DataInputStream stream = new DataInputStream(in);
            battleMapWidth = stream.readByte();
            battleMapHeight = stream.readByte();
            System.gc();
            battleMapTiles = new byte[battleMapWidth][battleMapHeight];
            battleMapAttr = new byte[battleMapWidth][battleMapHeight];
            // run-length coded: -2 repeats the previous tile a given number of times
            short runLength = 0;
            loopIndex = 0;
            while (loopIndex < battleMapWidth) {
                innerCounterA = 0;
                while (innerCounterA < battleMapHeight) {
                    if (runLength > 0) {
                        runLength--;
                    } else {
                        byte value = stream.readByte();
                        if (value == -2) {
                            // Count minus one, because the current cell is filled now.
                            runLength = (short) (stream.readShort() - 1);
                        } else {
                            tileBuf[0] = value;
                            tileBuf[1] = stream.readByte();
                            tileBuf[2] = stream.readByte();
                        }
                    }
                    battleMapTiles[loopIndex][innerCounterA] = tileBuf[0];
                    battleMapAttr[loopIndex][innerCounterA] = tileBuf[2];
                    innerCounterA++;
                }
                loopIndex++;
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    // wipe transition; returns false once it has finished
    boolean drawTransition(Graphics graphics, boolean opening) {
        graphics.setColor(0);
        loopIndex = 0;
        while (loopIndex < 14) {
            graphics.fillRect((transitionStep + loopIndex) * 20 - 160, 0, opening ? 2 * loopIndex : 18 - 2 * loopIndex,
                    screenHeight);
            loopIndex++;
        }
        graphics.fillRect(opening ? (transitionStep + loopIndex) * 20 - 160 : -160, 0,
                opening ? screenWidth + 50 : transitionStep * 20, screenHeight);
        transitionStep++;
        if (transitionStep > 14) {
            transitionStep = 0;
            if (!opening) {
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            return false;
        }
        return true;
    }

    /**
     * Framed panel: fills inside a 5-pixel border, then draws four nested rings, two in fixed
     * colours and borderColor innermost, each ring as a rounded and a square outline.
     */
    void drawPanel(Graphics graphics, int x, int y, int width, int height, int borderColor, int fillColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x + 5, y + 5, width - 9, height - 9);
        graphics.setColor(7171437);
        graphics.drawRoundRect(x, y, width, height, 8, 8);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(11909301);
        graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 8, 8);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(7171437);
        graphics.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
        graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
        graphics.setColor(borderColor);
        graphics.drawRoundRect(x + 3, y + 3, width - 6, height - 6, 8, 8);
        graphics.drawRect(x + 4, y + 4, width - 8, height - 8);
    }

    /**
     * Draws one cell of a strip image. The clip exposes clipWidth by clipHeight at (clipX, clipY),
     * and the image is placed so that its cell at (clipX - imageX, clipY - imageY) shows there.
     * The clip is then reset to the whole screen.
     */
    void drawClipped(Graphics graphics, Image image, int clipX, int clipY, int clipWidth, int clipHeight, int imageX,
            int imageY) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Loads the map image once, then reads 1.m: three map layers in the run-length format of
     * loadBattleMap, a 16-bit officer count and, per officer, 15 record bytes and a name of one
     * length byte plus UTF-8 bytes. officers and officerNames are replaced on each call, so a
     * reload discards every change made in play.
     */
    void loadCityMap() {
        if (mapImage == null) {
            try {
                mapImage = Image.createImage("/c/imgMap.png");
            } catch (Exception e) {}
        }
        try {
            InputStream in = SanguoMidlet.instance.getClass().getResourceAsStream("1.m");
            DataInputStream stream = new DataInputStream(in);
            mapWidth = stream.readByte();
            mapHeight = stream.readByte();
            mapTerrain = new byte[mapWidth][mapHeight];
            mapLayer = new byte[mapWidth][mapHeight];
            mapOwnerLayer = new byte[mapWidth][mapHeight];
            short runLength = 0;
            loopIndex = 0;
            while (loopIndex < mapWidth) {
                innerCounterA = 0;
                while (innerCounterA < mapHeight) {
                    if (runLength > 0) {
                        runLength--;
                    } else {
                        byte value = stream.readByte();
                        if (value == -2) {
                            runLength = (short) (stream.readShort() - 1);
                        } else {
                            tileBuf[0] = value;
                            tileBuf[1] = stream.readByte();
                            tileBuf[2] = stream.readByte();
                        }
                    }
                    mapTerrain[loopIndex][innerCounterA] = tileBuf[0];
                    mapLayer[loopIndex][innerCounterA] = tileBuf[1];
                    mapOwnerLayer[loopIndex][innerCounterA] = tileBuf[2];
                    innerCounterA++;
                }
                loopIndex++;
            }
            tempValue = stream.readShort();
            officers = new byte[tempValue][15];
            officerNames = new String[tempValue];
            loopIndex = 0;
            while (loopIndex < tempValue) {
                innerCounterA = 0;
                while (innerCounterA < 15) {
                    officers[loopIndex][innerCounterA] = stream.readByte();
                    innerCounterA++;
                }
                counterA = stream.readByte();
                byte[] nameBytes = new byte[counterA];
                stream.read(nameBytes, 0, counterA);
                officerNames[loopIndex] = new String(nameBytes, "UTF-8");
                loopIndex++;
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drops a key pressed during the load.
        consumeKey();
    }

    /**
     * Loads the map-screen sprite strips; an exception stops the loads that follow it.
     */
    void loadImages() {
        try {
            flagImage = Image.createImage("/c/imgFlag.png");
            wordFrameImage = Image.createImage("/c/imgWordFrame1.png");
            numberImage = Image.createImage("/c/imgNumber.png");
            cursorImage = Image.createImage("/c/imgCursor1.png");
            headImage = Image.createImage("/c/imgHead.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadTitleName() {
        try {
            titleNameImage = Image.createImage("/imgTitleName.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds text to the message box and restarts the box at the first line of the whole text; type
     * is stored in messageType.
     */
    public void showMessage(String text, int type) {
        messageText = messageText + text;
        messageType = type;
        showingMessage = true;
        messageScroll = 0;
    }

    /**
     * -7, -6, down and 5 page forward, and up pages back. Every key is consumed, so the screens
     * never see a key while the message is up.
     */
    void updateMessage() {
        switch (pendingKey) {
            case -7:
            case -6:
            case -2:
            case KEY_NUM5:
                messageScroll++;
                break;
            case -1:
                if (messageScroll > 0) {
                    messageScroll--;
                }
                break;
            default:
                break;
        }
        consumeKey();
    }

    /**
     * Shows one line of the message at a time in a panel centred vertically. It counts lines up to
     * messageScroll to find the start, then draws that line. Once the scroll passes the end, the
     * box closes and its text is emptied. With 6 columns, 'abcdefgh' shows 'abcdef', then 'gh',
     * then closes.
     */
    void paintMessage(Graphics graphics) {
        int linesPerPage = 1;
        int top = 84;
        int left = 12;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawPanel(graphics, 7, screenHeight - 33 >> 1, screenWidth - 14, 33, 8547885, 0);
        int lines = 0;
        int cols = 0;
        int pos;
        for (pos = 0; pos < messageText.length() && lines / linesPerPage < messageScroll; pos++) {
            cols++;
            if (cols >= messageCols || messageText.charAt(pos) == '\n') {
                lines++;
                cols = 0;
            }
        }
        if (pos < messageText.length()) {
            graphics.setColor(15195071);
            drawWrapped(graphics, messageText, left + 3, top + 4 - 18, pos, linesPerPage, messageCols);
        } else {
            messageScroll = 0;
            messageText = "";
            showingMessage = false;
        }
    }

    /**
     * Set before every paint.
     */
    void setGameFont(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    }

    // '&' restarts the line count without a break, '\n' forces one
    void drawWrapped(Graphics graphics, String text, int x, int y, int start, int maxLines, int lineLength) {
        // Draws from index start, at most maxLines lines of lineLength characters each, 18 pixels
        // apart.
        String line = "";
        int lines = 0;
        int cols = 0;
        for (; start < text.length() && lines < maxLines; start++) {
            if (text.charAt(start) != '\n' && text.charAt(start) != '&') {
                line = line + text.charAt(start);
            }
            // The last character of the text also ends a line, so a short tail is drawn.
            if (++cols >= lineLength || text.charAt(start) == '\n' || start >= text.length() - 1) {
                graphics.drawString(line, x, y + lines * 18, 0);
                lines++;
                cols = 0;
                line = "";
            }
            if (text.charAt(start) == '&') {
                cols = 0;
            }
        }
    }

    /**
     * Writes playerFaction as an int and gameMonth as a short, then columns 0 to 4, 9 and 10 of
     * cities 1 to 25 as shorts. Next come, per officer, the bytes that change in play (1, 2, 7, 8
     * to 10, 13, 14), then the three notice flags, all into record 1 of 'game_sanguo'. The other
     * officer bytes come from the map resource on load, so the officer count and order there must
     * match.
     */
    public void saveGame() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeInt(playerFaction);
            dataStream.writeShort(gameMonth);
            loopIndex = 1;
            while (loopIndex < cityStats.length) {
                innerCounterA = 0;
                while (innerCounterA < 11) {
                    // neighbour columns are fixed and not stored
                    if (innerCounterA < 5 || innerCounterA > 8) {
                        dataStream.writeShort(cityStats[loopIndex][innerCounterA]);
                    }
                    innerCounterA++;
                }
                loopIndex++;
            }
            loopIndex = 0;
            while (loopIndex < officers.length) {
                dataStream.writeByte(officers[loopIndex][1]);
                dataStream.writeByte(officers[loopIndex][2]);
                dataStream.writeByte(officers[loopIndex][7]);
                dataStream.writeByte(officers[loopIndex][8]);
                dataStream.writeByte(officers[loopIndex][9]);
                dataStream.writeByte(officers[loopIndex][10]);
                dataStream.writeByte(officers[loopIndex][13]);
                dataStream.writeByte(officers[loopIndex][14]);
                loopIndex++;
            }
            for (int i = 0; i < 3; i++) {
                dataStream.writeByte(purchased[i]);
            }
            byte[] data = stream.toByteArray();
            dataStream.close();
            stream.close();
            RecordStore store = RecordStore.openRecordStore("game_sanguo", true);
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            System.gc();
            // Cleared so that the confirmation, or the failure below, is the only text shown.
            messageText = "";
            showMessage("\u4fdd\u5b58\u6210\u529f", -1);
        } catch (Exception e) {
            messageText = "";
            showMessage("\u4fdd\u5b58\u5931\u8d25", -1);
        }
    }

    /**
     * Returns 1 after loading, and 0 when no save exists or it cannot be read.
     */
    public byte loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("game_sanguo", true);
            if (store.getNumRecords() > 0) {
                // initCities restores the columns a save leaves out: neighbours and map positions.
                initCities();
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(stream);
                playerFaction = dataStream.readInt();
                gameMonth = dataStream.readShort();
                // officers must exist before the saved bytes go in, so the resource is read first
                // when the map was never loaded. During a game, the current officers are
                // overwritten in place.
                if (mapTerrain == null) {
                    loadCityMap();
                }
                loopIndex = 1;
                while (loopIndex < cityStats.length) {
                    innerCounterA = 0;
                    while (innerCounterA < 11) {
                        if (innerCounterA < 5 || innerCounterA > 8) {
                            cityStats[loopIndex][innerCounterA] = dataStream.readShort();
                        }
                        innerCounterA++;
                    }
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < officers.length) {
                    officers[loopIndex][1] = dataStream.readByte();
                    officers[loopIndex][2] = dataStream.readByte();
                    officers[loopIndex][7] = dataStream.readByte();
                    officers[loopIndex][8] = dataStream.readByte();
                    officers[loopIndex][9] = dataStream.readByte();
                    officers[loopIndex][10] = dataStream.readByte();
                    officers[loopIndex][13] = dataStream.readByte();
                    officers[loopIndex][14] = dataStream.readByte();
                    loopIndex++;
                }
                loopIndex = 0;
                while (loopIndex < 3) {
                    purchased[loopIndex] = dataStream.readByte();
                    loopIndex++;
                }
                dataStream.close();
                stream.close();
                System.gc();
                drawMode = 3;
                // Map subState 3 shows the loading frame and wipes in, with the selection back on
                // the faction's start city.
                screenState = 2;
                subState = 3;
                selectedCity = factionStartCities[playerFaction][0];
                return 1;
            }
            store.closeRecordStore();
            messageText = "";
            showMessage("\u6ca1\u6709\u8fdb\u5ea6", -1);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            messageText = "";
            showMessage("\u6ca1\u6709\u8fdb\u5ea6", -1);
            return 0;
        }
    }

    // direction 0 left, 1 right, 2 up, 3 down
    void drawArrow(Graphics graphics, int x, int y, int direction, int outlineColor, int fillColor) {
        if (direction == 0) {
            graphics.setColor(outlineColor);
            graphics.drawLine(x + 0, y + 3, x + 7, y + 0);
            graphics.drawLine(x + 0, y + 4, x + 7, y + 7);
            graphics.drawLine(x + 7, y + 0, x + 7, y + 7);
            graphics.setColor(fillColor);
            graphics.fillRect(x + 2, y + 3, 2, 2);
            graphics.fillRect(x + 4, y + 2, 2, 4);
            graphics.fillRect(x + 6, y + 1, 1, 6);
        }
        if (direction == 1) {
            graphics.setColor(outlineColor);
            graphics.drawLine(x + 0, y + 0, x + 7, y + 3);
            graphics.drawLine(x + 0, y + 7, x + 7, y + 4);
            graphics.drawLine(x + 0, y + 0, x + 0, y + 7);
            graphics.setColor(fillColor);
            graphics.fillRect(x + 4, y + 3, 2, 2);
            graphics.fillRect(x + 2, y + 2, 2, 4);
            graphics.fillRect(x + 1, y + 1, 1, 6);
        }
        if (direction == 2) {
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 6, 6, 1);
            graphics.fillRect(x + 2, y + 4, 4, 2);
            graphics.fillRect(x + 3, y + 2, 2, 2);
            graphics.setColor(outlineColor);
            graphics.drawLine(x + 0, y + 7, x + 7, y + 7);
            graphics.drawLine(x + 0, y + 7, x + 3, y + 0);
            graphics.drawLine(x + 4, y + 0, x + 7, y + 7);
        }
        if (direction == 3) {
            graphics.setColor(outlineColor);
            graphics.drawLine(x + 0, y + 0, x + 7, y + 0);
            graphics.drawLine(x + 0, y + 0, x + 3, y + 7);
            graphics.drawLine(x + 4, y + 7, x + 7, y + 0);
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 1, 6, 1);
            graphics.fillRect(x + 2, y + 2, 4, 2);
            graphics.fillRect(x + 3, y + 4, 2, 2);
        }
    }

    /**
     * Stores only the latest key; a press before the next frame replaces the one still waiting.
     */
    public void keyPressed(int keyCode) {
        // number keys 2/4/6/8 act as the direction keys
        switch (keyCode) {
            case KEY_NUM2:
                keyCode = -1;
                break;
            case KEY_NUM4:
                keyCode = -3;
                break;
            case KEY_NUM6:
                keyCode = -4;
                break;
            case KEY_NUM8:
                keyCode = -2;
                break;
            default:
                break;
        }
        pendingKey = keyCode;
        // The select key is folded into 5, so screens only test KEY_NUM5 for fire.
        if (keyCode == -5) {
            pendingKey = KEY_NUM5;
        }
    }

    /**
     * On release, direction keys are cleared on the map and while a target is being picked, where
     * handleMapInput leaves them pending. Other screens consume keys themselves.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                keyCode = -1;
                break;
            case KEY_NUM4:
                keyCode = -3;
                break;
            case KEY_NUM6:
                keyCode = -4;
                break;
            case KEY_NUM8:
                keyCode = -2;
                break;
            default:
                break;
        }
        if (screenState == 2 && (subState == 0 || subState == 1 && (menuMode == 11 || menuMode == 23)) && !showingMessage) {
            switch (keyCode) {
                case -4:
                case -3:
                case -2:
                case -1:
                    consumeKey();
                    break;
                default:
                    break;
            }
        }
    }

    // 8888 means no key is waiting
    void consumeKey() {
        pendingKey = 8888;
    }
}
