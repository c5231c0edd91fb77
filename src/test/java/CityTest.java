import org.junit.Test;

/**
 * City menu items that act at once: recruit, distribute, move and food trade.
 */
public class CityTest extends GameTest {
    /**
     * Hundreds cost 40/50/60 gold and never pass the gold; left soft pays, then officers
     * receive them (right takes back), 1200 at most.
     */
    @Test
    public void recruitPaysGoldAndHandsOutTroops() {
        newGame(1);
        cityItem(1, 0);
        assertEquals(10, game.menuMode);
        keys(LEFT, 8);
        assertEquals(7, game.troopCounts[0]);
        key(RIGHT);
        key(DOWN);
        key(LEFT);
        assertEquals(6, game.troopCounts[0]);
        assertEquals(1, game.troopCounts[1]);
        key(LEFT);
        assertEquals(1, game.troopCounts[1]);
        key(LEFT_SOFT);
        assertEquals(310 - 6 * 40 - 50, game.cityStats[2][9]);
        assertEquals(1, game.panelMode);
        game.listOffset = 0;
        game.listCursor = 0;
        key(FIRE);
        assertEquals(2, game.panelMode);
        int infantry = game.officers[0][8];
        keys(LEFT, 2);
        key(RIGHT);
        assertEquals(infantry + 1, game.officers[0][8]);
        assertEquals(5, game.troopCounts[0]);
        game.officers[0][9] = (byte) (12 - game.officers[0][8] - game.officers[0][10]);
        key(LEFT);
        assertEquals(5, game.troopCounts[0]);
        assertEquals(1200, game.getTroopValue(0));
        key(LEFT_SOFT);
        assertEquals(1, game.panelMode);
        key(LEFT_SOFT);
        assertEquals(3, game.menuMode);
    }

    /**
     * Troops taken from one officer into the pool are handed to another.
     */
    @Test
    public void distributeMovesTroopsBetweenOfficers() {
        newGame(1);
        int total = troops(2);
        cityItem(1, 2);
        assertEquals(12, game.menuMode);
        game.listOffset = 0;
        game.listCursor = 0;
        key(FIRE);
        int infantry = game.officers[0][8];
        keys(RIGHT, 2);
        assertEquals(infantry - 2, game.officers[0][8]);
        assertEquals(2, game.troopCounts[0]);
        key(LEFT_SOFT);
        key(DOWN);
        key(FIRE);
        infantry = game.officers[1][8];
        keys(LEFT, 2);
        assertEquals(infantry + 2, game.officers[1][8]);
        assertEquals(0, game.troopCounts[0]);
        assertEquals(total, troops(2));
    }

    /**
     * A move goes only to an own neighbour and takes the picked officers there.
     */
    @Test
    public void moveTakesOfficersToAnOwnNeighbour() {
        newGame(1);
        game.cityStats[1][4] = 1;
        cityItem(2, 3);
        assertEquals(23, game.menuMode);
        key(RIGHT);
        key(FIRE);
        message("不是己方城池");
        keys(LEFT, 2);
        assertEquals(1, game.selectedCity);
        key(FIRE);
        assertEquals(6, game.subState);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(LEFT_SOFT);
        message("移动成功");
        assertEquals(1, game.officers[0][13]);
        assertEquals(1, game.officers[1][13]);
        assertEquals(2, game.officers[2][13]);
        assertEquals(100 - 32, game.officers[1][1]);
        assertEquals(2, game.selectedCity);
    }

    /**
     * The amount rises within gold or food and falls back to 0; 100 food trade for 120
     * or 80 gold.
     */
    @Test
    public void foodTradeStaysWithinGoldAndFood() {
        newGame(1);
        cityItem(3, 0);
        assertEquals(30, game.menuMode);
        keys(UP, 3);
        message("金币不足，不能增加");
        assertEquals(2, game.tradeAmount);
        keys(DOWN, 2);
        assertEquals(0, game.tradeAmount);
        key(UP);
        key(FIRE);
        message("交易成功");
        assertEquals(310 - 120, game.cityStats[2][9]);
        assertEquals(410, game.cityStats[2][10]);
        awaitMenu();
        key(DOWN);
        key(FIRE);
        assertEquals(31, game.menuMode);
        keys(UP, 5);
        message("粮食不足，不能增加");
        key(LEFT_SOFT);
        message("交易成功");
        assertEquals(190 + 4 * 80, game.cityStats[2][9]);
        assertEquals(10, game.cityStats[2][10]);
    }
}
