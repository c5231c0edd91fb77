import org.junit.Test;

/**
 * Officer tasks and what the end of the month does with them, the computer factions, attacks on
 * the player and the prompt every ten game years.
 */
public class MonthEndTest extends GameTest {
    /**
     * Tasks need a pick and 32 stamina (rest excepted); at month end agriculture rises,
     * search finds the hidden officer, rest restores stamina and energy, and the report names the
     * officer's city while the cursor moves to the city it was on.
     */
    @Test
    public void officerTasksRunAtMonthEnd() {
        newGame(1);
        game.officers[2][1] = 20;
        game.officers[2][2] = 30;
        cityItem(0, 0);
        assertEquals(6, game.subState);
        key(LEFT_SOFT);
        message("请选择武将");
        keys(DOWN, 2);
        key(FIRE);
        message("人物体力不足");
        keys(UP, 2);
        key(FIRE);
        key(LEFT_SOFT);
        message("任务安排成功");
        assertEquals(-50, game.officers[0][14]);
        assertEquals(100 - 32, game.officers[0][1]);
        leavePanel();
        cityItem(2, 1);
        key(DOWN);
        key(FIRE);
        key(LEFT_SOFT);
        message("任务安排成功");
        leavePanel();
        cityItem(2, 2);
        keys(DOWN, 2);
        key(FIRE);
        key(LEFT_SOFT);
        message("张飞将进行修养");
        leavePanel();
        key(RIGHT);
        game.random.setSeed(6);
        endMonth();
        String report = message("新的回合开始了");
        assertTrue(report, report.indexOf("并州-刘备：农业值上升") > 0);
        assertTrue(report, report.indexOf("并州-关羽：找到赵云") > 0);
        assertTrue(report, report.indexOf("幽州") < 0);
        assertTrue(game.cityStats[2][0] > 900);
        assertEquals(-2, game.officers[officer("赵云")][14]);
        assertEquals(100, game.officers[2][1]);
        assertEquals(100, game.officers[2][2]);
        assertEquals(-2, game.officers[0][14]);
        assertEquals(3, game.selectedCity);
        assertEquals(game.cityStats[3][11] + 9, game.cursorX);
        assertEquals(game.cityStats[3][12] + 6, game.cursorY);
    }

    /**
     * Each faction acts in its own step, income comes every third month, and a computer
     * capture keeps its movers in play.
     */
    @Test
    public void monthEndLetsEveryFactionAct() {
        newGame(1);
        game.gameMonth = 5;
        holdBingzhou();
        short[] owners = new short[26];
        for (int i = 0; i < 26; i++) {
            owners[i] = game.cityStats[i][4];
        }
        game.random.setSeed(5);
        startMonthEnd();
        String steps = "";
        long end = deadline(20);
        while (game.subState != 4 && game.subState != 0) {
            if (game.actingFaction >= 0 && game.actingFaction <= 5 && !steps.endsWith("" + game.actingFaction)) {
                steps += game.actingFaction;
            }
            waiting(end, "the month end");
        }
        message("新的回合开始了");
        assertEquals("012345", steps);
        assertEquals(6, game.gameMonth);
        assertEquals(310 + 900 * 1000 * 500 / 20000000, game.cityStats[2][9]);
        assertTrue(game.cityStats[6][9] < 300 + 900 * 1000 * 500 / 20000000);
        int captures = 0;
        for (int city = 1; city < 26; city++) {
            short owner = game.cityStats[city][4];
            if (owners[city] >= 0 && owner >= 0 && owner != owners[city]) {
                captures++;
                int idle = 0;
                for (int i = 0; i < game.officers.length; i++) {
                    if (game.officers[i][13] == city && game.officers[i][14] == -2) {
                        idle++;
                    }
                }
                assertTrue(game.cityNames[city], idle > 0);
            }
        }
        assertTrue(captures > 0);
    }

    /**
     * 孙策, the last faction, attacks a player city; the panel stays on right soft, the
     * picked defenders fight with the sides swapped, and the month end goes on.
     */
    @Test
    public void defenceStopsTheMonthEndUntilFought() {
        newGame(1);
        game.gameMonth = 3;
        holdBingzhou();
        game.cityStats[14][4] = 1;
        int lord = officer("曹操");
        for (int i = lord; i < lord + 3; i++) {
            setTroops(i, 0, 0, 0);
        }
        for (int i = officer("董卓"); i < officer("张辽"); i++) {
            game.officers[i][14] = -1;
        }
        startMonthEnd();
        message("江夏进攻我方城市");
        assertEquals(9, game.subState);
        assertEquals(5, game.actingFaction);
        assertEquals(14, game.battleTo);
        key(RIGHT_SOFT);
        assertEquals(9, game.subState);
        key(FIRE);
        assertEquals(lord, game.selectedOfficers[0]);
        game.battleFlipped = 0;
        key(LEFT_SOFT);
        message("新的回合开始了");
        assertEquals(1, game.battleFlipped);
        assertEquals(4, game.gameMonth);
        assertEquals(5, game.cityStats[14][4]);
        assertEquals(-1, game.officers[lord][14]);
        assertEquals(1, game.cityStats[2][4]);
    }

    /**
     * In game year 10 the month end shows the prompt; unpaid it stays, declining shows the
     * ending until right soft; paid, the year's flag is set.
     */
    @Test
    public void decadePromptEndsTheGameWhenDeclined() {
        newGame(1);
        game.gameMonth = 119;
        holdBingzhou();
        startMonthEnd();
        long end = deadline(20);
        while (game.screenState != 4) {
            waiting(end, "the prompt");
        }
        assertEquals(8, game.menuChoice);
        key(FIRE);
        assertEquals(4, game.screenState);
        assertEquals(0, game.purchased[0]);
        key(RIGHT_SOFT);
        awaitScreen(2, 10);
        nextFrame();
        nextFrame();
        assertEquals(10, game.subState);
        key(RIGHT_SOFT);
        awaitScreen(1, 0);
        game.screenState = 4;
        awaitScreen(4, 0);
        try {
            PaymentHandler.setPaid(true);
            key(FIRE);
        } finally {
            PaymentHandler.setPaid(false);
        }
        assertEquals(1, game.purchased[0]);
        awaitScreen(2, 0);
    }

    /**
     * Gives 并州's three officers 3600 troops each, more than a neighbour can muster, so no
     * computer city attacks it.
     */
    static void holdBingzhou() {
        for (int i = 0; i < 3; i++) {
            setTroops(i, 12, 12, 12);
        }
    }
}
