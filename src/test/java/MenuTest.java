import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start, main menu, new game, lord unlock, help and exit.
 */
public class MenuTest extends GameTest {
    /**
     * 退出游戏 ends the frame loop and the MIDlet, and the emulator shows its launcher.
     */
    @Test
    public void exitEndsTheMidlet() {
        mainMenu();
        key(UP);
        assertEquals(4, game.menuCursor);
        key(FIRE);
        long end = deadline(10);
        while (MIDletBridge.getCurrentMIDlet() instanceof SanguoMidlet) {
            waiting(end, "the launcher");
        }
        assertFalse(SanguoCanvas.running);
    }

    /**
     * Two splash pages that time out, "正在载入", the title waiting for a key, and the main
     * menu sliding in, whose cursor wraps both ways.
     */
    @Test
    public void startShowsSplashTitleAndMenu() {
        mainMenu();
        key(UP);
        key(FIRE);
        startMidlet();
        assertEquals(0, game.screenState);
        awaitScreen(0, 1);
        awaitScreen(0, 4);
        long end = deadline(10);
        while (game.animStep != 1) {
            waiting(end, "the title");
        }
        nextFrame();
        assertEquals(4, game.subState);
        key(FIRE);
        awaitScreen(1, 0);
        key(UP);
        assertEquals(4, game.menuCursor);
        key(DOWN);
        assertEquals(0, game.menuCursor);
    }

    /**
     * The story closes on right soft, 刘备 is preselected and the map opens on 并州 with
     * the officer table of 1.m; every city is unowned or owned by one of the six factions.
     */
    @Test
    public void newGameOpensTheLordsCity() {
        newGame(1);
        assertEquals(1, game.playerFaction);
        assertEquals(2, game.selectedCity);
        assertEquals("并州", game.cityNames[2]);
        assertEquals(2, game.gameMonth);
        assertEquals(310, game.cityStats[2][9]);
        assertEquals(310, game.cityStats[2][10]);
        assertEquals("刘备", game.officerNames[0]);
        assertEquals(2, game.officers[0][13]);
        assertEquals(game.cityStats[2][11] + 9, game.cursorX);
        for (int city = 1; city < game.cityStats.length; city++) {
            assertTrue(game.cityNames[city], game.cityStats[city][4] < game.factionNames.length);
        }
    }

    /**
     * 曹操 opens the purchase page while locked; unpaid, nothing is granted; paid, the
     * flag is stored in "sanguo", read back on start, and 曹操 can be played.
     */
    @Test
    public void secondLordNeedsThePurchase() throws Exception {
        mainMenu();
        game.roleSaveValue = 0;
        key(FIRE);
        key(RIGHT_SOFT);
        awaitScreen(1, 11);
        key(RIGHT);
        assertEquals(4, game.playerFaction);
        key(FIRE);
        assertEquals(4, game.screenState);
        assertEquals(0, game.menuChoice);
        key(LEFT_SOFT);
        assertEquals(4, game.screenState);
        assertEquals(0, game.roleSaveValue);
        key(RIGHT_SOFT);
        awaitScreen(1, 11);
        key(FIRE);
        assertEquals(4, game.screenState);
        try {
            PaymentHandler.setPaid(true);
            key(FIRE);
        } finally {
            PaymentHandler.setPaid(false);
        }
        awaitScreen(1, 11);
        assertEquals(1, game.roleSaveValue);
        assertTrue(game.showHint);
        RecordStore store = RecordStore.openRecordStore("sanguo", false);
        DataInputStream stored = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(1, stored.readInt());
        store.closeRecordStore();
        awaitConfirm();
        key(FIRE);
        awaitScreen(2, 0);
        assertEquals(14, game.selectedCity);
        game.roleSaveValue = 0;
        game.loadRole();
        assertEquals(1, game.roleSaveValue);
    }

    /**
     * 游戏帮助 and 关于游戏 scroll until right soft returns to the menu.
     */
    @Test
    public void helpAndAboutScrollUntilClosed() {
        mainMenu();
        keys(DOWN, 2);
        key(FIRE);
        assertEquals(3, game.subState);
        int pos = game.scrollPos;
        key(DOWN);
        assertTrue(game.scrollPos >= pos + 12);
        key(RIGHT_SOFT);
        assertEquals(0, game.subState);
        assertEquals(0, game.scrollPos);
        key(DOWN);
        key(FIRE);
        assertEquals(4, game.subState);
        key(RIGHT_SOFT);
        assertEquals(0, game.subState);
    }
}
