import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, started once for all tests (and again
 * after a test exits it), and presses keys with the codes the device sends. Every wait is a
 * bounded poll on the game's own fields.
 */
public abstract class GameTest extends Assert {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = 53;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int STAR = 42;
    static final int NO_KEY = 8888;
    static SanguoCanvas game;

    /**
     * Starts the MIDlet as the emulator does and returns once its canvas exists.
     */
    static void startMidlet() {
        SanguoCanvas.instance = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SanguoMidlet"});
        long end = deadline(10);
        while (SanguoCanvas.instance == null) {
            waiting(end, "the canvas");
        }
        game = SanguoCanvas.instance;
    }

    /**
     * The main menu, reached through the splash pages and the title on the first call, and put
     * back through the screen fields on later calls.
     */
    static void mainMenu() {
        if (game == null || !SanguoCanvas.running) {
            startMidlet();
            long end = deadline(20);
            while (game.screenState != 1) {
                if (game.pendingKey == NO_KEY && game.subState != 5) {
                    game.keyPressed(FIRE);
                    game.keyReleased(FIRE);
                }
                waiting(end, "the main menu");
            }
        }
        PaymentHandler.setPaid(false);
        game.messageText = "";
        game.showingMessage = false;
        game.inConfirm = false;
        game.confirmTimer = 4;
        game.showHint = false;
        game.scrollPos = 0;
        game.menuCursor = 0;
        game.screenState = 1;
        game.subState = 0;
        nextFrame();
    }

    /**
     * A new game as the given lord (1 or 4), on the map of the lord's city.
     */
    static void newGame(int faction) {
        mainMenu();
        key(FIRE);
        awaitScreen(1, 10);
        key(RIGHT_SOFT);
        awaitScreen(1, 11);
        if (faction == 4) {
            game.roleSaveValue = 1;
            key(RIGHT);
        }
        key(FIRE);
        awaitConfirm();
        key(FIRE);
        awaitScreen(2, 0);
    }

    /**
     * Presses a key just after a frame and releases it once the frame loop has taken it (or, for
     * a held direction on the map, once it has moved the cursor), then waits for that frame to
     * end.
     */
    static void key(int code) {
        nextFrame();
        int city = game.selectedCity;
        game.keyPressed(code);
        long end = deadline(3);
        while (game.pendingKey != NO_KEY && game.selectedCity == city) {
            waiting(end, "key " + code + " to be taken");
        }
        game.keyReleased(code);
        long frame = game.lastFrameTime;
        while (game.lastFrameTime == frame) {
            waiting(end, "the frame to end");
        }
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static void nextFrame() {
        long last = game.lastFrameTime;
        long end = deadline(3);
        while (game.lastFrameTime == last) {
            waiting(end, "a frame");
        }
        sleep(15);
    }

    static void awaitScreen(int screen, int sub) {
        long end = deadline(40);
        while (game.screenState != screen || game.subState != sub) {
            waiting(end, "screen " + screen + "/" + sub + ", at " + game.screenState + "/" + game.subState);
        }
    }

    static void awaitConfirm() {
        long end = deadline(5);
        while (!game.inConfirm || game.confirmTimer != 0) {
            waiting(end, "the confirm labels");
        }
    }

    /**
     * Waits for the city menu's slide to stop.
     */
    static void awaitMenu() {
        long end = deadline(5);
        while (game.animFrame != 0) {
            waiting(end, "the city menu");
        }
        nextFrame();
    }

    /**
     * Waits for a message containing the text, then scrolls it to its end.
     */
    static String message(String text) {
        long end = deadline(40);
        while (!game.showingMessage || game.messageText.indexOf(text) < 0) {
            waiting(end, "message " + text + ", shown: " + game.messageText);
        }
        String shown = game.messageText;
        closeMessage();
        return shown;
    }

    static void closeMessage() {
        long end = deadline(20);
        while (game.showingMessage) {
            key(FIRE);
            waiting(end, "the message to close");
        }
    }

    /**
     * Opens the city menu on the selected city and then item of category.
     */
    static void cityItem(int category, int item) {
        key(FIRE);
        awaitScreen(2, 1);
        awaitMenu();
        keys(DOWN, category);
        key(FIRE);
        long end = deadline(5);
        while (game.menuMode != 3) {
            waiting(end, "the item list");
        }
        awaitMenu();
        keys(DOWN, item);
        key(FIRE);
    }

    /**
     * From the officer panel back through the city menu to the map.
     */
    static void leavePanel() {
        key(RIGHT_SOFT);
        awaitMenu();
        key(RIGHT_SOFT);
        awaitMenu();
        key(RIGHT_SOFT);
        awaitScreen(2, 0);
    }

    /**
     * Right soft on the map, then confirm: the month end starts.
     */
    static void startMonthEnd() {
        key(RIGHT_SOFT);
        awaitConfirm();
        key(FIRE);
    }

    /**
     * Ends the month from the map and waits until the next month's map is shown.
     */
    static void endMonth() {
        int month = game.gameMonth;
        startMonthEnd();
        long end = deadline(40);
        while (game.gameMonth == month || game.subState != 0) {
            waiting(end, "the month end, at " + game.screenState + "/" + game.subState);
        }
    }

    static int troops(int city) {
        int sum = 0;
        for (int i = 0; i < game.officers.length; i++) {
            if (game.officers[i][13] == city) {
                sum += game.getTroopValue(i);
            }
        }
        return sum;
    }

    static void setTroops(int officer, int infantry, int cavalry, int archers) {
        game.officers[officer][8] = (byte) infantry;
        game.officers[officer][9] = (byte) cavalry;
        game.officers[officer][10] = (byte) archers;
    }

    static int officer(String name) {
        for (int i = 0; i < game.officerNames.length; i++) {
            if (game.officerNames[i].equals(name)) {
                return i;
            }
        }
        fail("no officer " + name);
        return -1;
    }

    static long deadline(int seconds) {
        return System.currentTimeMillis() + seconds * 1000L;
    }

    static void waiting(long end, String what) {
        if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
        }
        sleep(2);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
