/*
 * Drives the running MIDlet through the Harness, one test per job of the game. Each test presses
 * keys through the emulator's event queue, waits for the canvas state that step should reach and
 * then reads canvas, menu and actor fields by reflection. Where play would take too long to reach
 * a case, a test sets fields inside paused, so the game loop only sees the whole change after
 * resuming. States are named here by the test that reaches them: 59 lineup select, 69 kickoff, 70
 * goal, 71 time over, 65 ending menu, 61 in-match menu.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * One test for each job of the game, through the running MIDlet.
 */
public class JobsTest extends Harness {

    /**
     * Reads the MMAPI Player inside the music object so its state can be checked; when the tune
     * could not be created the field is null and getState throws.
     */
    Player player() throws Exception {
        return (Player) of(get("music"), "player");
    }

    /** Mode select, team sequence, new run, team 0, lineup 0: play against team 1. */
    void toRunMatch() throws Exception {
        toTeamSelect();
        // Team select's cursor starts on team 0, so select takes team 0 and reaches lineup select
        // (59); the second select takes lineup 0 and, through the kickoff, reaches play (58).
        key(-5);
        waitState(59);
        key(-5);
        waitState(58);
    }

    /** Ends the match at once with the given score. */
    void timeOver(final int player, final int opponent) throws Exception {
        // All four fields change while play is paused, so the first clock tick after resuming
        // finds 0:00 with the timer running and the chosen score already in place, and the match
        // ends at time over (71).
        paused(() -> {
            set("score", new int[] {player, opponent});
            set("clockMinutes", 0);
            set("clockSeconds", 0);
            set("timerRunning", true);
            return null;
        });
        waitState(71);
    }

    @Test
    public void startAsksForSoundThenShowsTheTitle() throws Exception {
        // The left soft key at the sound prompt leaves sound on, so the tune is started before the
        // title picture (51) shows; here '8' leaves the picture, where toTitle uses '5'.
        key(-6);
        waitState(51);
        assertFalse(flag("muted"));
        assertEquals(Player.STARTED, player().getState());
        key(56);
        waitState(49);
    }

    @Test
    public void titleMenuMovesWrapsAndOpensItsItems() throws Exception {
        toTitle();
        // The title menu holds items 0 to 4 and wraps at both ends: four rights reach 4, '6'
        // (right) wraps to 0, left wraps back to 4, and three presses of '4' (left) end on 1, the
        // sound settings (54).
        key(-4, -4, -4, -4);
        waitCursor("titleMenu", 4);
        key(54);
        waitCursor("titleMenu", 0);
        key(-3);
        waitCursor("titleMenu", 4);
        key(52, 52, 52);
        waitCursor("titleMenu", 1);
        key(-5);
        waitState(54);
    }

    @Test
    public void soundSettingsTurnTheTuneOnAndOff() throws Exception {
        toTitle();
        key(-4, -5);
        waitState(54);
        // In the sound settings right turns sound off and the player must leave STARTED; '4'
        // (left) turns it on and restarts it; the right soft key returns to the title menu.
        key(-4);
        waitFor("sound off", () -> flag("muted"));
        assertNotEquals(Player.STARTED, player().getState());
        key(52);
        waitFor("sound on", () -> !flag("muted"));
        assertEquals(Player.STARTED, player().getState());
        key(-7);
        waitState(49);
    }

    @Test
    public void helpAndAboutShowTheirWholeTextAndLongTextScrolls() throws Exception {
        toTitle();
        // The array is read by reference, so a later write into it changes the text the canvas
        // shows.
        String[] help = (String[]) get("helpMessage");
        key(-4, -4, -5);
        waitState(55);
        String[] lines = (String[]) of(get("subMenu"), "labels");
        // Removing every '^' from the help text must give exactly the wrapped lines joined, so
        // wrapping neither drops nor adds characters other than the carets.
        assertEquals(help[0].replace("^", ""), String.join("", lines));
        assertTrue(lines.length > 2);
        key(-7);
        waitState(49);
        // Seventeen carets give eighteen lines, one per number, which is more than the screen
        // holds, so the about view must start scrolling by itself (scrollRow above 0).
        help[1] = "1^2^3^4^5^6^7^8^9^10^11^12^13^14^15^16^17^18";
        key(-4, -5);
        waitState(55);
        final Object about = get("subMenu");
        assertEquals(18, ((String[]) of(about, "labels")).length);
        waitFor("the about text scrolls", () -> numOf(about, "scrollRow") > 0);
        key(-7);
        waitState(49);
    }

    @Test
    public void quitShowsTheInfoFormWhoseVisitOpensTheSiteAndQuits() throws Exception {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        final String[] requested = new String[1];
        // Wraps the emulator in a proxy that records the argument of platformRequest and forwards
        // every call unchanged, so the test learns which URL the visit command asks the platform
        // to open.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                if (method.getName().equals("platformRequest")) {
                    requested[0] = (String) args[0];
                }
                return method.invoke(emulator, args);
            }));
        toTitle();
        // Left from item 0 wraps to item 4, the quit item.
        key(-3, -5);
        waitFor("the info form", () -> display.getCurrent() != null && display.getCurrent() == get("GameMidlet", midlet, "mainForm"));
        display.commandAction((Command) call(midlet, "getVisitCommand"), display.getCurrent());
        waitFor("the MIDlet quits", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(get("GameStrings", null, "serverUrl"), requested[0]);
    }

    @Test
    public void purchaseGateRefusedStaysUnpaid() throws Exception {
        // With launchFlags[0] still 0, Start shows the purchase notice (76), whose first wrapped
        // line must be a prefix of noticeTexts[0].
        toTitle();
        key(-5);
        waitState(76);
        String[] notice = (String[]) of(get("menu"), "lines");
        assertTrue(((String[]) get("GameStrings", null, "noticeTexts"))[0].startsWith(notice[0]));
        // Select here must come back to the title menu with the flag still 0 and no record
        // written, which is handleKey's refused-send branch; a second visit is then left with the
        // right soft key.
        key(-5);
        waitState(49);
        assertEquals(0, ((int[]) get("GameLauncher", null, "launchFlags"))[0]);
        RecordStore store = RecordStore.openRecordStore("launchFlags", true);
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();
        key(-5);
        waitState(76);
        key(-7);
        waitState(49);
    }

    @Test
    public void modeSelectStartsATimedMatchAndOpensTheRunSubmenu() throws Exception {
        toStartMenu();
        // Coming back from the start submenu leaves the cursor on item 2, the team sequence, so up
        // reaches item 1, the timed match: kickoff with 90 minutes on a running clock, outside run
        // mode.
        key(-7);
        waitState(74);
        key(-1);
        waitCursor("selectMenu", 1);
        key(-5);
        waitState(69);
        assertEquals(90, num("clockMinutes"));
        assertTrue(flag("timerRunning"));
        assertFalse(flag("runMode"));
    }

    @Test
    public void teamSelectPicksThePlayersTeam() throws Exception {
        toTeamSelect();
        // Right moves to team 1; the opponent then becomes team 0, and each right soft key goes
        // back one step, to team select and then to mode select.
        key(-4);
        waitCursor("teamMenu", 1);
        key(-5);
        waitState(59);
        assertEquals(1, num("teamA"));
        assertEquals(0, num("teamB"));
        key(-7);
        waitState(67);
        key(-7);
        waitState(74);
    }

    @Test
    public void lineupSelectRerollsTheOpponentAndLoadsTheMatch() throws Exception {
        toTeamSelect();
        key(-5);
        waitState(59);
        // The opponent's lineup keeps changing while lineup select is shown; waitFor allows up to
        // 60 seconds for it to differ from the first value read.
        final int rolled = num("lineupB");
        waitFor("the opponent's lineup re-rolled", () -> num("lineupB") != rolled);
        key(-4);
        waitCursor("lineupMenu", 1);
        key(-5);
        waitState(69);
        assertEquals(1, num("lineupA"));
    }

    @Test
    public void kickoffShowsFlagsBannerAndUmpireThenPlays() throws Exception {
        toModeSelect();
        key(-5);
        // Mode select item 0 passes through the kickoff (69) into play; by then the pause timer
        // has reached at least 25, the umpire's cycle is done and the ball is moving.
        waitState(69);
        waitState(58);
        assertTrue(num("pauseTimer") >= 25);
        assertTrue((Boolean) of(get("umpire"), "cycleDone"));
        assertTrue(flag("ballMoving"));
    }

    @Test
    public void keeperWalksDivesCatchesAndKicks() throws Exception {
        toMatch(0);
        paused(this::calm);
        final Object keeper = get("goalkeeper");
        final int x = numOf(keeper, "posX");
        // Pressed without a release, '6' keeps the keeper walking right until the release, after
        // which he returns to state 0.
        display.keyPressed(54);
        waitFor("the keeper walks right", () -> numOf(keeper, "posX") > x);
        display.keyReleased(54);
        waitFor("the keeper stops", () -> numOf(keeper, "state") == 0);
        final int walked = numOf(keeper, "posX");
        // '1' dives left; the dive must carry him at least twice his height from where the walk
        // stopped.
        key(49);
        waitFor("the keeper dives left", () -> numOf(keeper, "posX") <= walked - 2 * numOf(keeper, "height"));
        waitFor("the keeper gets up", () -> numOf(keeper, "state") == 0);
        holdBall();
        // '5' locks the power meter started by the catch, and select kicks: the ball leaves him
        // moving up (ballDown false).
        key(53);
        waitFor("the power is locked", () -> flag("kickLocked"));
        key(-5);
        waitFor("the keeper kicks", () -> !flag("playerHoldsBall"));
        assertFalse(flag("ballDown"));
        assertTrue(flag("ballMoving"));
    }

    @Test
    public void opponentsInterceptKickWanderAndAGoalCounts() throws Exception {
        toMatch(0);
        final Object keeper = actor(4);
        // Sized for actor slots 0 to 8, though only the outfielders 1 to 7 are recorded and 5 to 7
        // are compared.
        final int[] rows = new int[9];
        paused(() -> {
            calm();
            for (int i = 1; i < 8; i++) {
                rows[i] = numOf(actor(i), "posX");
            }
            // A ball 30 pixels below the opponent's keeper and rising meets him, so he catches it
            // and then kicks it down again.
            moveBall(numOf(keeper, "posX"), numOf(keeper, "posY") + 30, false, 2);
            return null;
        });
        waitFor("the opponent's keeper intercepts", () -> flag("opponentHoldsBall"));
        waitFor("and kicks", () -> !flag("opponentHoldsBall") && flag("ballDown") && flag("ballMoving"));
        waitFor("outfielders wander", () -> {
            for (int i = 5; i < 8; i++) {
                if (numOf(actor(i), "posX") != rows[i]) {
                    return true;
                }
            }
            return false;
        });
        // A shot over the top goal line scores for the player: goal (70), 1:0, then a new kickoff
        // and play.
        shootAtTheTop();
        waitState(70);
        assertArrayEquals(new int[] {1, 0}, (int[]) get("score"));
        waitState(69);
        waitState(58);
    }

    @Test
    public void clockCountsDownToTimeOverAndTheEndingMenu() throws Exception {
        toMatch(1);
        // Two clock ticks of four seconds each take 0:08 to 0:00 and time over (71), which then
        // leads to the ending menu (65).
        waitFor("the clock runs", () -> num("clockMinutes") < 90);
        paused(() -> {
            set("clockMinutes", 0);
            set("clockSeconds", 8);
            return null;
        });
        waitState(71);
        waitState(65);
    }

    @Test
    public void itemsAppearAreCollectedAndPlayed() throws Exception {
        toMatch(0);
        // A positive cooldown is taken here as the sign that an item stands on the field; its code
        // is read before the ball is sent 20 pixels below it, rising, for the player to collect.
        waitFor("an item on the field", () -> num("cooldown") > 0);
        final Object goods = get("goods");
        final int code = num("eventType");
        paused(() -> {
            calm();
            moveBall(numOf(goods, "posX"), numOf(goods, "posY") + 20, false, 2);
            return null;
        });
        // Collected items land in storedItems[0], the player's side, in the first slot.
        waitFor("the player collects the item", () -> ((int[][]) get("storedItems"))[0][0] == code);
        holdBall();
        ((int[][]) get("storedItems"))[0][1] = 3;
        // '2' plays the item in slot 1; code 3 sets the clock to five minutes and empties the
        // slot.
        key(50);
        waitFor("five minutes more", () -> num("clockMinutes") == 5);
        assertEquals(0, ((int[][]) get("storedItems"))[0][1]);
    }

    @Test
    public void inMatchMenuTogglesSoundResumesAndGoesBackToTheTitle() throws Exception {
        toMatch(0);
        // The left soft key opens the in-match menu (61): item 1 toggles sound, item 0 resumes
        // play and item 2 goes back to the title picture.
        key(-6);
        waitState(61);
        final boolean sound = flag("muted");
        key(-2);
        waitCursor("systemMenu", 1);
        key(-5);
        waitFor("the sound toggled", () -> flag("muted") != sound);
        key(-1);
        waitCursor("systemMenu", 0);
        key(-5);
        waitState(58);
        key(-6);
        waitState(61);
        key(-2, -2);
        waitCursor("systemMenu", 2);
        key(-5);
        waitState(51);
    }

    @Test
    public void pauseByKeyOrHiddenCanvasResumesPlay() throws Exception {
        toMatch(0);
        key(-7);
        waitState(68);
        key(-7);
        waitState(58);
        Display phone = (Display) get("GameMidlet", null, "display");
        // Showing another Displayable hides the canvas and pauses the match; showing the canvas
        // again stays paused until the right soft key.
        phone.setCurrent(new Form(""));
        waitState(68);
        phone.setCurrent((Displayable) canvas);
        key(-7);
        waitState(58);
    }

    @Test
    public void endingMenuAfterAWinInARunGoesOnToTheNextOpponent() throws Exception {
        toRunMatch();
        timeOver(1, 0);
        waitState(65);
        // A won run match gives a three-item ending menu whose first item goes on to the next
        // opponent, team 2 after team 1.
        assertEquals(3, numOf(get("judgeMenu"), "itemCount"));
        key(-5);
        waitState(59);
        assertEquals(2, num("teamB"));
    }

    @Test
    public void saveStoresTheRunAndContinueGoesOnPastIt() throws Exception {
        toRunMatch();
        timeOver(1, 0);
        waitState(65);
        key(-2);
        waitCursor("judgeMenu", 1);
        // Item 1 saves (56) and returns to the ending menu; record 1 of the store then holds the
        // player's team 0 and the beaten opponent 1 as two ints.
        key(-5);
        waitState(56);
        waitState(65);
        RecordStore store = RecordStore.openRecordStore("GirlFI", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(0, record.readInt());
        assertEquals(1, record.readInt());
        store.closeRecordStore();
        key(-2);
        waitCursor("judgeMenu", 2);
        // Item 2 returns to the title picture; a new visit to the start submenu and its item 1,
        // continue, must resume with team 0 against team 2, one past the saved opponent.
        key(-5);
        waitState(51);
        key(53);
        waitState(49);
        key(-5);
        waitState(74);
        key(-2, -2, -5);
        waitState(75);
        key(-2);
        waitCursor("startMenu", 1);
        key(-5);
        waitState(59);
        assertEquals(0, num("teamA"));
        assertEquals(2, num("teamB"));
    }

    @Test
    public void winPictureAfterTheLastOpponentReturnsToTheTitle() throws Exception {
        toRunMatch();
        paused(() -> {
            set("teamB", 7);
            return null;
        });
        // With the opponent set to team 7, even a 0:0 finish reaches the win picture (53), and '2'
        // leaves it for the title picture.
        timeOver(0, 0);
        waitState(53);
        key(50);
        waitState(51);
    }
}
