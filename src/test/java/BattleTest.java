import org.junit.Test;

/**
 * Attack orders, the duel and the end of the game.
 */
public class BattleTest extends GameTest {
    /**
     * The target must be a neighbour and not own; an attack needs 200 food; an unowned
     * city is taken at once and an owned one leads to battle.
     */
    @Test
    public void attackTakesUnownedCitiesAndFightsOwnedOnes() {
        newGame(1);
        cityItem(1, 1);
        assertEquals(11, game.menuMode);
        keys(RIGHT, 2);
        key(FIRE);
        message("目标不在可达范围内");
        key(UP);
        keys(LEFT, 2);
        assertEquals(1, game.selectedCity);
        key(FIRE);
        key(FIRE);
        key(LEFT_SOFT);
        message("成功占领西安阳");
        assertEquals(1, game.cityStats[1][4]);
        assertEquals(1, game.officers[0][13]);
        assertEquals(110, game.cityStats[2][10]);
        key(FIRE);
        key(LEFT);
        key(FIRE);
        message("不能攻打己方城池");
        keys(RIGHT, 2);
        key(FIRE);
        key(FIRE);
        key(LEFT_SOFT);
        message("粮食不够发动战争");
        game.cityStats[2][10] = 300;
        key(LEFT_SOFT);
        awaitScreen(3, 2);
        assertEquals(100, game.cityStats[2][10]);
        assertEquals(1, game.attackerOfficers[0]);
        assertEquals(officer("刘璋"), game.defenderOfficers[0]);
    }

    /**
     * An officer with no troops retreats; the duel puts a soldier per hundred on the
     * field; the skill costs 90 energy below skill 50 ("魔法值不足" short of it) and its losses
     * come off the enemy's troops, taking the city.
     */
    @Test
    public void duelSkillCostsEnergyAndTakesTheCity() {
        newGame(1);
        game.cityStats[2][10] = 600;
        int lord = weakenYouzhou();
        setTroops(1, 0, 0, 0);
        game.officers[0][6] = 40;
        game.officers[0][2] = 89;
        cityItem(1, 1);
        key(RIGHT);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(LEFT_SOFT);
        message("兵力不足，我方从幽州撤退");
        key(FIRE);
        duelInYouzhou();
        assertEquals(3, game.subState);
        int soldiers = 0;
        for (int i = 0; i < 24; i++) {
            if (game.battleUnits[i][3] > 0) {
                soldiers += i < 12 ? 1 : 100;
            }
        }
        assertEquals(112, soldiers);
        keys(DOWN, 4);
        key(FIRE);
        message("魔法值不足");
        game.officers[0][2] = 100;
        key(FIRE);
        assertEquals(10, game.officers[0][2]);
        message("成功占领幽州");
        assertEquals(0, game.officers[lord][8]);
        assertEquals(-1, game.officers[lord][14]);
        assertEquals(1, game.cityStats[3][4]);
        assertEquals(3, game.officers[0][13]);
    }

    /**
     * Taking the last enemy city shows the victory text; losing the last own city the
     * defeat text; right soft returns to the main menu.
     */
    @Test
    public void gameEndsWithVictoryOrDefeat() {
        newGame(1);
        for (int i = 4; i < 26; i++) {
            game.cityStats[i][4] = -1;
        }
        weakenYouzhou();
        cityItem(1, 1);
        duelInYouzhou();
        keys(DOWN, 2);
        key(FIRE);
        assertEquals(1, game.chargeOrders[1]);
        awaitScreen(2, 10);
        message("成功占领幽州");
        assertEquals(1, game.playerFaction);
        assertEquals(1, game.cityStats[3][4]);
        key(RIGHT_SOFT);
        awaitScreen(1, 0);

        newGame(1);
        game.gameMonth = 3;
        for (int i = 0; i < 3; i++) {
            setTroops(i, 0, 0, 0);
        }
        startMonthEnd();
        message("进攻我方城市");
        assertEquals(9, game.subState);
        assertEquals(7, game.battleFrom);
        key(LEFT_SOFT);
        awaitScreen(2, 10);
        assertEquals(5, game.playerFaction);
        assertEquals(0, game.cityStats[2][4]);
        key(RIGHT_SOFT);
        awaitScreen(1, 0);
    }

    /**
     * 刘璋 alone defends 幽州 with a hundred infantry, and 刘备 has 1200 cavalry. Returns 刘璋.
     */
    static int weakenYouzhou() {
        int lord = officer("刘璋");
        setTroops(lord, 1, 0, 0);
        game.officers[officer("张任")][14] = -1;
        game.officers[officer("严颜")][14] = -1;
        setTroops(0, 0, 12, 0);
        return lord;
    }

    /**
     * From target picking on 并州: 幽州 is attacked with the first officer listed and the duel
     * opens, with the computer's skill held back so that it takes no menu key.
     */
    static void duelInYouzhou() {
        key(RIGHT);
        key(FIRE);
        key(FIRE);
        key(LEFT_SOFT);
        awaitScreen(3, 2);
        key(FIRE);
        game.magicTimer = -1;
    }
}
