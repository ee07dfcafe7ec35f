/*
 * Checks the rules under the jobs: menu wrapping, clock arithmetic, which side a goal or an item
 * goes to, the catch and kick formulas, item effects, red card targets, the size of the ending
 * menu, the stored purchase flag and the sprite loader's optional box tables. Many cases call game
 * methods straight through reflection inside paused, so the game loop cannot act between a setup
 * and its check. storedItems is indexed by side, 0 for the player and 1 for the opponent, and each
 * side holds three item slots.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * The rules, branches and error paths that the jobs rest on, through the running MIDlet.
 */
public class RulesTest extends Harness {

    int[] slots(int side) throws Exception {
        return ((int[][]) get("storedItems"))[side];
    }

    @Test
    public void soundOffAtThePromptKeepsTheTitleSilent() throws Exception {
        // The right soft key at the sound prompt mutes, and the title picture must show with the
        // tune not started.
        key(-7);
        waitState(51);
        assertTrue(flag("muted"));
        assertNotEquals(Player.STARTED, ((Player) of(get("music"), "player")).getState());
    }

    @Test
    public void gridMenusStayInTheirRowWithWrapAroundAndWrapAtTheEndsWithout() throws Exception {
        toModeSelect();
        // Mode select has three items in one column: up from 0 wraps to 2 and down from 2 wraps
        // back to 0.
        key(-1);
        waitCursor("selectMenu", 2);
        key(-2);
        waitCursor("selectMenu", 0);
        key(-2, -2, -5);
        waitState(75);
        key(-5);
        waitState(67);
        // The asserted cursors pin the team menu's moves: left then right from 0 ends on 1, three
        // rights and a down from 1 end on 7, and down then up from 7 end on 3.
        key(-3, -4);
        waitCursor("teamMenu", 1);
        key(-4, -4, -4, -2);
        waitCursor("teamMenu", 7);
        key(-2, -1);
        waitCursor("teamMenu", 3);

        // Three items in two columns with room for three rows, without wrapAround.
        Graphics g = Image.createImage(240, 320).getGraphics();
        Object icons = cls("GridMenu").getConstructor(Image[].class, int.class, int.class, int.class, int.class)
                .newInstance(new Image[3], 4, 4, 3, 2);
        Object labels = cls("GridMenu").getConstructor(String.class, String[].class, int.class, int.class, int.class, int.class, int.class)
                .newInstance(null, new String[] {"a", "b", "c"}, 4, 4, 3, 2, 35);
        setOf(labels, "labelMode", (byte) 1);
        set("lineupMenu", icons);
        int lineup = num("lineupA");
        // Left from item 0 lands on item 2, the last item and the only one in the second row;
        // right from there reaches cell 3, which holds no item.
        call(icons, "handleKey", -3);
        assertEquals(2, numOf(icons, "cursor"));
        call(icons, "paint", g);
        call(icons, "handleKey", -4);
        call(icons, "handleKey", -5);
        assertEquals("select on the empty cell does nothing", lineup, num("lineupA"));
        assertEquals(67, state());
        // Both menus' rows fit the room for three rows, so moving up must leave scrollRow at 0;
        // painting after the moves must not throw, though the icon menu's images are all null.
        call(icons, "handleKey", -1);
        call(icons, "handleKey", -1);
        call(labels, "handleKey", -1);
        for (Object menu : new Object[] {icons, labels}) {
            assertEquals(0, numOf(menu, "scrollRow"));
            call(menu, "paint", g);
        }
    }

    @Test
    public void clockLosesFourSecondsATickAndEndsTheMatchOnlyWhenRunning() throws Exception {
        toMatch(1);
        paused(() -> {
            set("clockMinutes", 90);
            set("clockSeconds", 0);
            // At 90:00 the minute rolls over to 89:59; the next tick takes four seconds, to 89:55;
            // from 0:05 a tick stops at 0:00.
            call(canvas, "updateClock");
            assertEquals("89:59", num("clockMinutes") + ":" + num("clockSeconds"));
            call(canvas, "updateClock");
            assertEquals(55, num("clockSeconds"));
            set("clockMinutes", 0);
            set("clockSeconds", 5);
            call(canvas, "updateClock");
            assertEquals(0, num("clockSeconds"));
            set("timerRunning", false);
            call(canvas, "updateClock");
            assertEquals(68, state());
            set("timerRunning", true);
            call(canvas, "updateClock");
            assertEquals(71, state());
            return null;
        });
    }

    @Test
    public void goalAtTheBottomCountsForTheOpponentAndTheKickoffHeadsDown() throws Exception {
        toMatch(0);
        paused(() -> {
            calm();
            // A ball at (40, 185) falling at 10 crosses the bottom goal line, scoring 0:1 for the
            // opponent; the next kickoff starts with the ball heading down.
            moveBall(40, 185, true, 10);
            return null;
        });
        waitState(70);
        assertArrayEquals(new int[] {0, 1}, (int[]) get("score"));
        waitState(69);
        waitState(58);
        assertTrue(flag("ballDown"));
    }

    @Test
    public void keeperCatchesOnlyABallComingDownAndKicksItByDirectionAndPower() throws Exception {
        toMatch(0);
        final Object keeper = get("goalkeeper");
        final Object ball = get("ball");
        paused(() -> {
            calm();
            // A ball 20 pixels above the keeper and rising passes him, and only once it is 60
            // above him is the no-catch checked.
            moveBall(numOf(keeper, "posX"), numOf(keeper, "posY") - 20, false, 2);
            return null;
        });
        waitFor("the ball rises past the keeper", () -> numOf(ball, "posY") < numOf(keeper, "posY") - 60);
        assertFalse(flag("playerHoldsBall"));
        holdBall();
        key(53);
        waitFor("the power is locked", () -> flag("kickLocked"));
        key(-5);
        // State 7 is where the kick starts, before the ball leaves the keeper.
        waitFor("the kick starts", () -> numOf(keeper, "state") == 7);
        int direction = num("shotFrame");
        int speed = num("power") + num("speedBonus");
        // Directions more than two frames from 4 kick sideways: dx is the speed and dy is 6 minus
        // the distance. Otherwise dx is (direction - 4) * 3 and dy is the speed. Direction 2 with
        // speed 7 gives dx -6 and dy 7; direction 0 gives dx 7 and dy 2.
        boolean sideways = Math.abs(direction - 4) > 2;
        assertEquals(sideways ? speed : (direction - 4) * 3, num("ballDx"));
        assertEquals(sideways ? 6 - Math.abs(direction - 4) : speed, num("ballDy"));
        waitFor("the ball leaves the keeper", () -> !flag("playerHoldsBall"));
        // Once the ball leaves the keeper the sign moves into ballLeft, true for directions below
        // 4, and ballDx holds the size alone, so direction 2's -6 becomes 6.
        assertEquals(direction < 4, flag("ballLeft"));
        assertTrue(num("ballDx") >= 0);
    }

    @Test
    public void keeperKicksByHimselfAfterHoldingTheBallFiftyTicks() throws Exception {
        toMatch(0);
        holdBall();
        waitFor("the keeper kicks by himself", () -> !flag("playerHoldsBall"));
        // The keeper kicks by himself once counter passes 50 ticks of holding the ball.
        assertTrue(num("counter") > 50);
    }

    @Test
    public void itemsGoToTheSideThatPlayedTheBallAndAreLostWhenSlotsAreFull() throws Exception {
        toMatch(0);
        paused(() -> {
            calm();
            Object goods = get("goods");
            Object ball = get("ball");
            // Side 1 runs first with the ball heading down, played by the opponent; side 0 runs
            // with the ball rising and the player's slots already full.
            for (int side = 1; side >= 0; side--) {
                setOf(goods, "posX", 60);
                setOf(goods, "posY", 120);
                setOf(ball, "posX", 60);
                setOf(ball, "posY", 120);
                set("eventType", 5);
                set("ballDown", side == 1);
                ((int[][]) get("storedItems"))[0] = new int[] {1, 2, 3};
                call(canvas, "collectGoods");
                // Either way the goods leave the field, moved to x -100, even when the item is
                // lost.
                assertEquals(-100, numOf(goods, "posX"));
            }
            // The opponent's item fills his first free slot; the player's full slots keep 1, 2 and
            // 3.
            assertArrayEquals(new int[] {5, 0, 0}, slots(1));
            assertArrayEquals(new int[] {1, 2, 3}, slots(0));
            return null;
        });
    }

    @Test
    public void playerItemsLockTheMeterChangeTheSpeedAndShootUnstoppably() throws Exception {
        toMatch(0);
        holdBall();
        // Keys '1', '2' and '3' play slots 0, 1 and 2. Code 2 locks the meter at maxPower[0], 5
        // gives speedBonus +3 and 6 gives -3.
        slots(0)[1] = 2;
        key(50);
        waitFor("the meter locked at maximum", () -> flag("kickLocked"));
        assertEquals(((int[]) get("maxPower"))[0], num("power"));
        slots(0)[2] = 5;
        key(51);
        waitFor("speed +3", () -> num("speedBonus") == 3);
        slots(0)[2] = 6;
        key(51);
        waitFor("speed -3", () -> num("speedBonus") == -3);
        slots(0)[0] = 1;
        // Code 1 shoots past the keeper: the shot state (64) ends in a goal, 1:0.
        key(49);
        waitState(64);
        waitState(70);
        assertArrayEquals(new int[] {1, 0}, (int[]) get("score"));
    }

    @Test
    public void redCardTargetsTheActiveOpposingOutfieldersAndSendsOneOff() throws Exception {
        toMatch(0);
        holdBall();
        slots(0)[0] = 4;
        key(49);
        // Code 4 opens the target choice (72), one entry per active opposing outfielder, each row
        // holding the actor slot in index 2: slots 5, 6 and 7.
        waitState(72);
        int[][] targets = (int[][]) get("targets");
        assertEquals(3, targets.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(5 + i, targets[i][2]);
        }
        // Left from the first target wraps to the last, slot 7, which select sends off (73) before
        // play resumes.
        key(-3);
        waitFor("the choice wraps to the last", () -> num("tacticTarget") == 2);
        key(-5);
        waitState(73);
        waitState(58);
        assertFalse((Boolean) of(actor(7), "active"));
        holdBall();
        slots(0)[0] = 4;
        key(49);
        waitState(72);
        targets = (int[][]) get("targets");
        // With slot 7 gone, the next red card offers only slots 5 and 6.
        assertEquals(2, targets.length);
        assertEquals(5, targets[0][2]);
        assertEquals(6, targets[1][2]);
    }

    @Test
    public void opponentKeeperPlaysHisItems() throws Exception {
        toMatch(0);
        final Object keeper = actor(4);
        paused(() -> {
            calm();
            // hitRate 99 and code 3 in the opponent's slot 0 lead his keeper to play it when he
            // intercepts, setting the clock to five minutes as the player's code 3 does.
            setOf(keeper, "hitRate", 99);
            slots(1)[0] = 3;
            moveBall(numOf(keeper, "posX"), numOf(keeper, "posY") + 30, false, 2);
            return null;
        });
        waitFor("the opponent plays his item", () -> slots(1)[0] == 0);
        assertEquals(5, num("clockMinutes"));
    }

    @Test
    public void endingMenuFollowsTheResultAndTheMode() throws Exception {
        toMatch(0);
        paused(() -> {
            set("runMode", true);
            // In run mode a 0:1 loss gives ending 1 with one item, and a 1:1 draw ending 2 with
            // two; finishMatch leaves the pause, so the state is the ending menu (65).
            int[][] results = {{0, 1}, {1, 1}};
            for (int i = 0; i < 2; i++) {
                set("score", results[i]);
                call(canvas, "finishMatch");
                assertEquals(1 + i, num("endingIndex"));
                assertEquals(1 + i, numOf(get("judgeMenu"), "itemCount"));
            }
            return null;
        });
        waitState(65);
        // The draw's first item replays from a kickoff with the 1:1 score kept; a goal for the
        // player then ends that match at once as a win, ending 0.
        key(-5);
        waitState(69);
        waitState(58);
        assertArrayEquals(new int[] {1, 1}, (int[]) get("score"));
        shootAtTheTop();
        waitState(65);
        assertEquals(0, num("endingIndex"));
        set("runMode", false);
        call(canvas, "finishMatch");
        assertEquals(1, numOf(get("judgeMenu"), "itemCount"));
        key(-5);
        waitState(51);
    }

    @Test
    public void continueWithoutASavedRunOpensTeamSelect() throws Exception {
        // With no saved run, continue falls back to team select (67).
        toStartMenu();
        key(-2);
        waitCursor("startMenu", 1);
        key(-5);
        waitState(67);
    }

    @Test
    public void paidFlagInTheRecordStoreIsReadBackOnStart() throws Exception {
        // A stored paid flag of 1 is read back by init, which also sets formShown again after it
        // was cleared; Start then skips the notice and reaches mode select (74).
        RecordStore store = RecordStore.openRecordStore("launchFlags", true);
        store.addRecord(new byte[] {1}, 0, 1);
        store.closeRecordStore();
        set("GameMidlet", null, "formShown", false);
        call(cls("GameLauncher"), "init");
        assertEquals(1, ((int[]) get("GameLauncher", null, "launchFlags"))[0]);
        assertTrue((Boolean) get("GameMidlet", null, "formShown"));
        toTitle();
        key(-5);
        waitState(74);
    }

    @Test
    public void quitFromTheMatchMenuShowsTheInfoFormWhoseExitQuits() throws Exception {
        toMatch(0);
        key(-6);
        waitState(61);
        // The in-match menu's item 3 shows the info form, and its exit command quits the MIDlet.
        key(-2, -2, -2);
        waitCursor("systemMenu", 3);
        key(-5);
        waitFor("the info form", () -> display.getCurrent() != null && display.getCurrent() == get("GameMidlet", midlet, "mainForm"));
        display.commandAction((Command) call(midlet, "getExitCommand"), display.getCurrent());
        waitFor("the MIDlet quits", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void loadSpriteReadsTheBoxesOfEachMode() throws Exception {
        ((MIDletClassLoader) loader).addURL(getClass().getResource("/boxes.bin").toURI().resolve(".").toURL());
        // The directory of boxes.bin is added to the MIDlet loader first so loadSprite can find it
        // by an absolute path. Each box table is optional: boxes.bin has both, the ball only
        // collision boxes, the keeper only hit boxes and the speed marker neither, with nine
        // frames of part operations.
        Class<?> canvasClass = cls("SoccerCanvas");
        Object both = call(canvasClass, "loadSprite", "/boxes.bin");
        assertArrayEquals(new byte[] {-3, -10, 5, 0}, ((byte[][]) of(both, "collisionBoxes"))[0]);
        assertArrayEquals(new byte[] {-2, -8, 2, -1}, ((byte[][]) of(both, "hitBoxes"))[0]);
        Object ball = call(canvasClass, "loadSprite", "/Image/football.bin");
        assertNotNull(of(ball, "collisionBoxes"));
        assertNull(of(ball, "hitBoxes"));
        Object keeper = call(canvasClass, "loadSprite", "/Image/goalKeeper0.bin");
        assertNull(of(keeper, "collisionBoxes"));
        assertNotNull(of(keeper, "hitBoxes"));
        Object marker = call(canvasClass, "loadSprite", "/Image/speedX.bin");
        assertNull(of(marker, "collisionBoxes"));
        assertNull(of(marker, "hitBoxes"));
        assertEquals(9, ((short[][]) of(marker, "partOps")).length);
    }
}
