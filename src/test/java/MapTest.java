import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Map, city menu, command menu, save and load, shop and message box.
 */
public class MapTest extends GameTest {
    /**
     * Directions jump to the neighbours of cityStats columns 5 to 8; 5 opens the menu only
     * on an own city.
     */
    @Test
    public void directionsJumpToNeighbours() {
        newGame(1);
        key(RIGHT);
        assertEquals(3, game.selectedCity);
        assertEquals(game.cityStats[3][11] + 9, game.cursorX);
        assertEquals(game.cityStats[3][12] + 6, game.cursorY);
        key(FIRE);
        assertEquals(0, game.subState);
        key(LEFT);
        key(DOWN);
        assertEquals(7, game.selectedCity);
        key(UP);
        assertEquals(2, game.selectedCity);
        key(FIRE);
        assertEquals(1, game.subState);
    }

    /**
     * The categories move with up/down, 5 opens the items, right soft goes back twice.
     */
    @Test
    public void cityMenuOpensItemsAndGoesBack() {
        newGame(1);
        key(FIRE);
        awaitMenu();
        keys(DOWN, 4);
        assertEquals(3, game.menuCategory);
        keys(UP, 2);
        key(FIRE);
        long end = deadline(5);
        while (game.menuMode != 3) {
            waiting(end, "the item list");
        }
        awaitMenu();
        assertEquals(1, game.menuCategory);
        keys(DOWN, 3);
        assertEquals(2, game.menuItem);
        key(RIGHT_SOFT);
        assertEquals(0, game.menuMode);
        awaitMenu();
        key(RIGHT_SOFT);
        awaitScreen(2, 0);
    }

    /**
     * The command menu returns to the game, saves into "game_sanguo", shows help and
     * goes back to the main menu.
     */
    @Test
    public void commandMenuSavesAndReturns() throws Exception {
        newGame(1);
        game.menuSel = 0;
        key(LEFT_SOFT);
        assertEquals(2, game.subState);
        key(FIRE);
        assertEquals(0, game.subState);
        key(LEFT_SOFT);
        key(DOWN);
        key(FIRE);
        message("保存成功");
        RecordStore store = RecordStore.openRecordStore("game_sanguo", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        keys(DOWN, 2);
        key(FIRE);
        assertEquals(5, game.subState);
        key(RIGHT_SOFT);
        assertEquals(2, game.subState);
        key(DOWN);
        key(FIRE);
        awaitScreen(1, 0);
    }

    /**
     * "没有进度" with no save; a save is loaded back from the command menu and from the
     * main menu with its lord, month, cities, officers and prompt flags.
     */
    @Test
    public void loadRestoresTheSave() throws Exception {
        try {
            RecordStore.deleteRecordStore("game_sanguo");
        } catch (Exception e) {
            // no save yet
        }
        mainMenu();
        key(DOWN);
        key(FIRE);
        message("没有进度");
        assertEquals(1, game.screenState);
        newGame(1);
        game.gameMonth = 7;
        game.menuSel = 1;
        key(LEFT_SOFT);
        key(FIRE);
        message("保存成功");
        game.gameMonth = 9;
        game.cityStats[2][9] = 5;
        game.officers[0][13] = 3;
        game.purchased[1] = 1;
        key(DOWN);
        key(FIRE);
        awaitScreen(2, 0);
        assertEquals(7, game.gameMonth);
        assertEquals(310, game.cityStats[2][9]);
        assertEquals(2, game.officers[0][13]);
        assertEquals(0, game.purchased[1]);
        mainMenu();
        game.playerFaction = 4;
        game.cityStats[2][4] = 4;
        key(DOWN);
        key(FIRE);
        awaitScreen(2, 0);
        assertEquals(1, game.playerFaction);
        assertEquals(1, game.cityStats[2][4]);
        assertEquals(2, game.selectedCity);
    }

    /**
     * '*' slides the shop in; unpaid nothing changes; paid, gold and troops are granted;
     * in a city not the player's, the shop refuses.
     */
    @Test
    public void shopGrantsOnlyWhenPaid() {
        newGame(1);
        key(STAR);
        awaitScreen(6, 0);
        key(UP);
        assertEquals(6, game.menuCursor);
        key(DOWN);
        key(FIRE);
        awaitScreen(4, 1);
        key(FIRE);
        assertEquals(4, game.screenState);
        assertEquals(310, game.cityStats[2][9]);
        key(RIGHT_SOFT);
        awaitScreen(6, 0);
        keys(DOWN, 4);
        key(FIRE);
        awaitScreen(4, 5);
        try {
            PaymentHandler.setPaid(true);
            key(FIRE);
            assertEquals(15, game.bonusCounts[0]);
            assertEquals(12, game.menuMode);
            assertEquals(1, game.panelMode);
            awaitScreen(2, 1);
            game.bonusCounts[0] = 0;
            game.screenState = 6;
            game.subState = 0;
            game.menuCursor = 0;
            key(FIRE);
            awaitScreen(4, 1);
            key(FIRE);
        } finally {
            PaymentHandler.setPaid(false);
        }
        assertEquals(1310, game.cityStats[2][9]);
        assertTrue(game.showHint);
        awaitScreen(2, 0);
        key(RIGHT);
        key(STAR);
        awaitScreen(6, 0);
        key(FIRE);
        message("不再您的城池内");
        assertEquals(2, game.screenState);
    }

    /**
     * A message scrolls a line per key (up goes back) and closes at its end, and the map
     * under it gets no key.
     */
    @Test
    public void messageTakesTheKeysUntilItCloses() {
        newGame(1);
        cityItem(1, 1);
        key(RIGHT);
        key(RIGHT);
        assertEquals(8, game.selectedCity);
        key(FIRE);
        assertTrue(game.showingMessage);
        assertTrue(game.messageText.startsWith("目标不在"));
        key(DOWN);
        assertEquals(1, game.messageScroll);
        assertEquals(8, game.selectedCity);
        key(UP);
        assertEquals(0, game.messageScroll);
        key(RIGHT_SOFT);
        key(LEFT_SOFT);
        assertFalse(game.showingMessage);
        assertEquals("", game.messageText);
        assertEquals(8, game.selectedCity);
        assertEquals(11, game.menuMode);
    }
}
