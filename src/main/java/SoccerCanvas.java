/*
 * Runs a soccer goalkeeper game on a Nokia FullCanvas, driven by the state byte: run loops about
 * every 75 ms, advancing the current state's logic and then repainting synchronously, while
 * keyPressed and onMenuAction switch states and set input flags. Screen changes go through
 * startLoadThread, which shows state 60 while a background thread calls loadScreen to swap
 * resources; run then moves to nextState. In play (state 58) the player's keeper, the ball, the
 * clock and pickups update first, then the other actors in the actors vector. Animations advance
 * inside paint, which produces the cycleDone flags the logic waits on.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * FullCanvas gives the whole display to the canvas and delivers the soft keys to keyPressed as -6
 * and -7.
 */
public final class SoccerCanvas extends FullCanvas implements Runnable {

    /**
     * Lines of help.txt from readLines; title items 2 and 3 show entries 0 and 1.
     */
    public static String[] helpMessage;
    /**
     * Current screen or phase; run, paint and keyPressed all switch on it, and -1 ends the run
     * loop and makes paint and repaintFrame return at once. Values used: 49 title, 51 splash, 53
     * result, 54 sound options, 55 help, 56 saving, 57 sound prompt, 58 play, 59 lineup, 60
     * loading, 61 system menu, 64 power shot, 65 judge, 67 team select, 68 pause, 69 kickoff, 70
     * goal, 71 time over, 72 and 73 red card, 74 and 75 mode menus, 76 launcher.
     */
    public static byte state;
    /**
     * Saved before entering help (55) and saving (56); paint's saving branch restores it after 21
     * paints.
     */
    public static byte prevState;
    /**
     * State that resumeGame restores when leaving pause; reset to -1 once used.
     */
    public static byte pauseReturnState;
    /**
     * Screen that the loader thread builds and that run switches to once ready is set.
     */
    public static byte nextState;
    /**
     * Walk flags set by keyPressed in play; keyReleased clears both on any key release, so
     * releasing any key, not only the arrow, stops the keeper.
     */
    public static boolean leftPressed;
    public static boolean rightPressed;
    /**
     * True from startLoadThread until finishLoad; keyPressed drops keys while it is set, except
     * the resume key on the pause screen.
     */
    public static boolean loading;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Thread gameThread;
    /**
     * Target frame period in milliseconds; run sleeps frameDelay minus the time the frame took.
     */
    public static int frameDelay;
    /**
     * Playfield size, set to 176 by 208 in the constructor; game logic, clamps and the match
     * screen use these, while the title, menus and full-screen fills draw with literal 240 by 320
     * coordinates.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static Random random;
    /**
     * Shown instead of the mode menu when title item 0 is chosen while GameLauncher.launchFlags[0]
     * is 0; state 76 hands keys and painting to it.
     */
    public GameLauncher menu = new GameLauncher();
    public Image soundIcon;
    public Image mainImage;
    public Image mainKeyImage;
    public Image background;
    public Image foreground;
    public Image selectPoint;
    public Image sayText;
    public Image selectBg;
    public Image[] iconImages;
    public Image rectImage;
    public Image teamText;
    public Image flagImage;
    public Image teamNameImage;
    public Image overlayImage;
    public Image lineupText;
    public Image lineupImage;
    public Image judgeImage;
    public Image[] lineupPoints;
    public Image mainText;
    public Image soundImage;
    public Image soundOnImage;
    public Image soundPointImage;
    public Image sayBg;
    public Image startText;
    public Image startPointImage;
    public Image groundA;
    public Image upFg;
    public Image winImage;
    public Image endingText;
    public Image endingButtonImage;
    public Image downFg;
    public Image speedYImage;
    public Image timeImage;
    public Image smallFlagImage;
    public Image redCardImage;
    public Image goalImage;
    public Image startFg;
    public Image systemCursor;
    public Image systemText;
    public Image systemSoundImage;
    public Image pauseImage;
    public Image flagImages[];
    public Image groundB;
    /**
     * Slot order is fixed by loadScreen(69): 0 player keeper, 1 to 3 player outfielders, 4
     * opponent keeper, 5 to 7 opponent outfielders, 8 ball. Loops from 1 to size() - 1 exclusive
     * cover slots 1 to 7. Each actor's slot field holds its slot number and is its id.
     */
    public static Vector actors;
    /**
     * The player's keeper, slot 0, at y 188 near the bottom goal; states are 0 idle, 1 walking, 2
     * holding the ball, 3 and 4 diving right and left, 5 and 6 landing, 7 kicking, and 8 and 9 set
     * by finishMatch.
     */
    public SpriteState goalkeeper;
    /**
     * Slot 8, the last element of actors; its state 0 is set when held, 1 in free flight, and 2 or
     * 3 by the player's or opponent's power shot.
     */
    public SpriteState ball;
    /**
     * Aim indicator placed 15 px above the keeper when power is locked; paint draws its frame
     * number shotFrame directly.
     */
    public SpriteState speedMarker;
    /**
     * The on-field pickup; it is not in actors, is drawn only while cooldown is positive in state
     * 58, and is parked at (-100, -100) otherwise.
     */
    public SpriteState goods;
    /**
     * Kickoff animation; run's state 69 starts play on the tick after its cycle completes in
     * paint.
     */
    public SpriteState umpire;
    /**
     * Built by startLoadThread on the calling thread before the loader starts, so state 60 has
     * something to draw at once.
     */
    public SpriteState loadingSprite;
    /**
     * Aim step 0 to 8, used as the speedMarker frame and to shape the kick: steps 0, 1, 7 and 8
     * send the ball mostly sideways, 2 to 6 mostly forward, and steps below 4 go left.
     */
    public int shotFrame;
    /**
     * Item codes held by side 0 (player) and side 1 (opponent), three slots each, 0 meaning empty;
     * collectGoods fills the first empty slot and useItem empties a slot after playing it.
     */
    public int storedItems[][];
    /**
     * Frames left for the visible pickup: spawnGoods sets 60 and spawns only at 0, paint counts it
     * down once per frame in state 58, and collectGoods sets 0 on pickup. At 75 ms a frame, 60
     * frames is about 4.5 seconds.
     */
    public int cooldown;
    /**
     * Code of the most recently spawned pickup, 1 to 5; collectGoods stores this value.
     */
    public static int eventType;
    /**
     * Ticks the player's keeper has held the ball; updatePlayerKeeper kicks automatically once it
     * passes 50, about 3.8 seconds at 75 ms a tick.
     */
    public int counter;
    // each entry: x, y and id of a player that can be sent off
    public static int targets[][];
    /**
     * Row of targets currently marked for the red card; confirming sends off the actor whose slot
     * matches that row's third column.
     */
    public int tacticTarget;
    /**
     * Red-card pickups spawned since the match screen loaded; spawnGoods allows one, and
     * loadScreen(69) resets it to 0.
     */
    public int redCardsSpawned;
    /**
     * Countdown for the red-card choice, set to 40 by prepareTargets and decremented by run's
     * state 72.
     */
    public int targetTimer;
    /**
     * Ticks spent on the lineup screen; every tenth rerolls the opponent's lineup.
     */
    public int idleTimer;
    /**
     * Ball speed per tick along x and y; the direction comes from ballLeft and ballDown, and the
     * kick launch in updatePlayerKeeper takes Math.abs of ballDx.
     */
    public int ballDx;
    public int ballDy;
    /**
     * Kick power, bounced by paint in steps of 2 between minPower[0] and maxPower[0] while
     * kickPressed; it becomes the main speed of the player's kick and sets the power bar width 63
     * * power / maxPower[0].
     */
    public int power;
    public int speedBonus;
    /**
     * Index 0 is the player's team and 1 the opponent's, copied from teamStats when the match
     * screen loads; the random kicks draw power from min up to max - 1.
     */
    public int[] maxPower = new int[2];
    public int[] minPower = new int[2];
    /**
     * True while the power meter rises; it flips when power reaches or passes a bound and keeps
     * its value between kicks.
     */
    public boolean meterDir;
    /**
     * Together with kickLocked this is the player's kick sequence: entering state 2 sets
     * kickPressed so power sweeps; the first select press clears it and sets kickLocked so the aim
     * sweeps; the second press, with kickPressed false and kickLocked true, kicks.
     */
    public boolean kickPressed;
    public boolean kickLocked;
    /**
     * ballLeft true subtracts ballDx from x; ballDown true adds ballDy to y, moving toward the
     * player's goal at the bottom, where checkGoal scores for the opponent.
     */
    public boolean ballLeft;
    public boolean ballDown;
    /**
     * Play calls updateBall only while this is set; catches and interceptions clear it, kicks and
     * kickoff set it.
     */
    public boolean ballMoving;
    /**
     * True from the first tick of holding the ball until the kick; paint runs the power and aim
     * sweeps only while it is set in state 58.
     */
    public boolean aiming;
    /**
     * Which keeper holds the ball; the opponent keeper's logic is skipped while playerHoldsBall is
     * true, and run's state 72 uses the flags to decide whether the opponent or the player picks
     * the red-card target.
     */
    public boolean playerHoldsBall;
    public boolean opponentHoldsBall;
    /**
     * Set by checkGoal, true after a goal in the bottom goal; it picks the goal banner frame and,
     * at the next kickoff, sends the ball downward when true.
     */
    public boolean goalOnBottom;
    /**
     * Direction of the shotFrame sweep in paint, turning at 0 and 8.
     */
    public boolean meterRising;
    /**
     * True while a kicked ball can be deflected by outfielders; kicks set it, while catches,
     * interceptions and kickoff clear it, so the kickoff ball passes through outfielders.
     */
    public boolean matchActive;
    /**
     * Whether reaching 00:00 ends the match; startNewMatch(0) clears it for an untimed game whose
     * clock stays at 00:00.
     */
    public boolean timerRunning;
    public static boolean suddenDeath;
    /**
     * Set only by mode menu item 2; it lets the judge menu offer advanceOpponent, saving and
     * startSuddenDeath. startNewMatch clears it.
     */
    public static boolean runMode;
    /**
     * When false, paint still draws actors but does not advance their animations; the system
     * screen clears it so the field freezes behind the menu, and closeSystemScreen and
     * loadScreen(69) set it again.
     */
    public static boolean drawSprites;
    /**
     * Per-team {maxPower, minPower} for teams 0 to 7; team 7, which startNewMatch gives the
     * player, draws random kick power 7 to 13. Every row has max above min, so the modulus in the
     * power draws is never zero.
     */
    public int[][] teamStats = {{10, 2}, {16, 5}, {11, 5}, {12, 5}, {13, 6}, {9, 6}, {15, 5}, {14, 7}};
    /**
     * Outfielder y rows for lineups 0 to 3, one column per outfielder; A rows (125 and 145) lie in
     * the player's half and B rows (60 and 85) in the opponent's.
     */
    public int[][] rowPositionsA = {{145, 145, 145}, {125, 145, 125}, {145, 125, 145}, {125, 125, 125}};
    public int[][] rowPositionsB = {{60, 60, 60}, {85, 60, 85}, {60, 85, 60}, {85, 85, 85}};
    /**
     * Marker positions of lineups 0 to 3 on the lineup screen, in paint's coordinates translated
     * by 36 px.
     */
    public int[] flagX = {9, 87, 9, 87};
    public int[] flagY = {77, 77, 142, 142};
    /**
     * When both |ballDx| and |ballDy| reach this value, tryDeflect plays only a dodge animation
     * and leaves the ball's path unchanged.
     */
    public static int hitThreshold;
    /**
     * Id (slot) of the last actor that deflected the ball, or -1 for none. It stops one actor
     * deflecting the ball again on successive ticks while still overlapping it.
     */
    public static int lastToucher;
    public GridMenu systemMenu;
    public GridMenu titleMenu;
    public GridMenu selectMenu;
    public GridMenu startMenu;
    public GridMenu teamMenu;
    public GridMenu lineupMenu;
    public GridMenu subMenu;
    public GridMenu judgeMenu;
    /**
     * score[0] counts goals above y 30 (the player's) and score[1] goals below y 193 (the
     * opponent's); loadScreen(69) replaces it with zeros unless suddenDeath is set.
     */
    public int score[] = new int[2];
    /**
     * Team indices 0 to 7 for the player and the opponent; they choose image and flag resources,
     * teamStats rows and actor styles.
     */
    public int teamA;
    public int teamB;
    /**
     * Lineup indices 0 to 3, choosing rows of rowPositionsA and rowPositionsB.
     */
    public int lineupA;
    public int lineupB;
    /**
     * Active outfielders per side, 3 each at match load; prepareTargets sizes its targets array
     * from the other side's count and then decrements it.
     */
    public int outfieldersLeft[];
    /**
     * Set by loadScreen as its last step, on the loader thread; run's state 60 polls it.
     */
    public boolean ready;
    public MusicPlayer music;
    public static boolean muted;
    /**
     * Displayed match clock counting down; updateClock steps it each play tick.
     */
    public int clockSeconds;
    public int clockMinutes;
    /**
     * Paint count for the goal banner (state 70 ends after 21) and the kickoff sequence (state
     * 69); it is incremented in paint, not in run.
     */
    public int pauseTimer;
    /**
     * Current x of the two sliding flags during kickoff, kept so they stay in place after the
     * slide ends.
     */
    public int textPos[];
    /**
     * Paints of the saving message; the previous state returns after 21.
     */
    public int saveTimer;
    /**
     * Paints of the time-over overlay; run acts once it passes 20.
     */
    public int timeOverTimer;
    /**
     * 0 win, 1 loss, 2 draw; picks the judge image, the row of endingOffsets and the meaning of
     * judge menu choices. finishMatch forces it to 1 when runMode is false.
     */
    public int endingIndex;
    /**
     * Source y in endingText for each judge menu row per endingIndex; the row lengths 3, 1 and 2
     * match the button counts finishMatch creates.
     */
    public int endingOffsets[][] = {
        {13, 26, 39},
        {39},
        {0, 39}
    };
    /**
     * Offsets from the title popup's corner of the five 20 by 20 title icons.
     */
    public int iconX[] = {
        23, 81, 8, 52, 95
    };
    public int iconY[] = {
        3, 2, 50, 44, 52
    };

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        random = new Random();
        actors = new Vector();
        drawSprites = true;
        hitThreshold = 6;
        // Sound starts muted; the first screen (state 57) lets the player turn music on.
        muted = true;
    }

    public SoccerCanvas() {
        // The playfield is 176 by 208; paint centres it in 240 by 320 by translating 32 and 56.
        screenWidth = 176;
        screenHeight = 208;
        // Registers this canvas with GridMenu; onMenuAction tells menus apart by comparing its
        // menu argument with the menu fields.
        GridMenu.listener = this;
        soundImage = loadImage("/Image/main/sound.png");
        soundIcon = loadImage("/Image/main/select.png");
        helpMessage = readLines("/Image/help.txt");
        // State 50 draws nothing; run's first tick turns it into 57, the sound prompt.
        state = 50;
        music = new MusicPlayer("/Image/bgsound.mid", "audio/midi");
        frameDelay = 75;
        // Started last, after every field that run and paint use on the first frames is set.
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void switchState() {
        // Loads the match screen (69) for the current teams and lineups; loadScreen(69) leaves the
        // clock fields alone, so callers set them first.
        nextState = 69;
        startLoadThread();
    }

    private void startNewMatch(int mode) {
        // Quick match: the player gets team 7 and the opponent a random team 0 to 5, so the two
        // never match; Math.abs of nextInt() % n gives 0 to n - 1.
        teamA = 7;
        teamB = Math.abs(random.nextInt() % 6);
        lineupA = Math.abs(random.nextInt() % 4);
        lineupB = Math.abs(random.nextInt() % 4);
        // Mode 0 is untimed (clock 00:00, no time over); mode 1 plays 90 minutes and ends through
        // updateClock's time over.
        if (mode == 0) {
            clockSeconds = 0;
            clockMinutes = 0;
            timerRunning = false;
        } else {
            clockSeconds = 0;
            clockMinutes = 90;
            timerRunning = true;
        }
        // With runMode false, the ending screen offers only the exit button.
        runMode = false;
        this.switchState();
    }

    private void finishMatch() {
        overlayImage = null;
        System.gc();
        endingIndex = 0;
        Image buttons[];
        if (score[0] > score[1]) {
            // The bound size() - 1 skips the ball; every other actor, keepers included, gets the
            // win state 9 or loss state 8 by side, found from type teamA or teamA + 8.
            for (int k = 0; k < actors.size() - 1; k++) {
                SpriteState actor = (SpriteState) actors.elementAt(k);
                if (actor.type == teamA || actor.type == teamA + 8) {
                    setActorState(actor, 9);
                } else {
                    setActorState(actor, 8);
                }
            }
            endingIndex = 0;
            buttons = new Image[3];
        } else if (score[0] < score[1]) {
            for (int k = 0; k < actors.size() - 1; k++) {
                SpriteState actor = (SpriteState) actors.elementAt(k);
                if (actor.type == teamA || actor.type == teamA + 8) {
                    setActorState(actor, 8);
                } else {
                    setActorState(actor, 9);
                }
            }
            endingIndex = 1;
            buttons = new Image[1];
        } else {
            // A draw leaves the actors' states as they are.
            endingIndex = 2;
            buttons = new Image[2];
        }
        endingText = loadImage("/Image/endingText.png");
        // The judge image follows the real result even when runMode later forces endingIndex to 1.
        judgeImage = loadImage("/Image/judge" + endingIndex + ".png");
        endingButtonImage = loadImage("/Image/main/startPoint.png");
        if (!runMode) {
            endingIndex = 1;
            buttons = new Image[1];
        }
        // buttons holds no images; its length, 3, 2 or 1, is also passed as the fourth argument.
        judgeMenu = new GridMenu(buttons, 4, 4, buttons.length, 1);
        state = 65;
    }

    private void advanceOpponent() {
        // Moves to the next team index, skipping the player's own, and opens the lineup screen;
        // past index 7 nothing changes. Example: teamA 3 and teamB 2 go to teamB 4.
        teamB++;
        if (teamB > 7) {
            return;
        }
        if (teamB == teamA) {
            teamB++;
        }
        openLineupSelect();
    }

    // a drawn match is replayed until the next goal decides it
    private void startSuddenDeath() {
        // loadScreen(69) resets the score only when suddenDeath is false, so the tied score carries
        // over. State 70 sees suddenDeath and ends the match after the next goal.
        clockSeconds = 0;
        clockMinutes = 0;
        timerRunning = false;
        suddenDeath = true;
        switchState();
    }

    /**
     * Restarts play after a goal without reloading resources: outfielders return to their lineup
     * rows, the ball to the centre, and every hold and kick flag is cleared.
     */
    private void initGame() {
        goalkeeper.setStyle(teamA);
        setActorState(goalkeeper, 0);
        // Spacing (176 - 60) / 2 = 58 puts each side's outfielders at x 30, 88 and 146.
        int i = (screenWidth - 60) / 2;
        for (int m = 1; m < 4; m++) {
            SpriteState spritestate = (SpriteState) actors.elementAt(m);
            spritestate.posX = 30 + (m - 1) * i;
            spritestate.posY = rowPositionsA[lineupA % 4][m - 1];
            setActorState(spritestate, 0);
        }

        ((SpriteState) actors.elementAt(4)).setStyle(teamB);
        for (int m = 1; m < 4; m++) {
            SpriteState spritestate1 = (SpriteState) actors.elementAt(m + 4);
            spritestate1.posX = 30 + (m - 1) * i;
            spritestate1.posY = rowPositionsB[lineupB % 4][m - 1];
            setActorState(spritestate1, 0);
        }

        ball.posX = screenWidth / 2;
        ball.posY = screenHeight / 2;
        setActorState(ball, 0);
        ballDx = 0;
        ballDy = 0;
        ballMoving = false;
        aiming = false;
        lastToucher = -1;
        kickLocked = false;
        kickPressed = false;
        aiming = false;
        opponentHoldsBall = false;
        playerHoldsBall = false;
        // pauseTimer starts at 25 so paint's state-69 branch skips the flag slide and goes
        // straight to the umpire, since startFg and flagImages were released at the first kickoff.
        pauseTimer = 25;
        state = 69;
    }

    private void exitToTitle() {
        // State 51 is the splash screen; any key there shows the title (49) loaded with it.
        nextState = 51;
        startLoadThread();
    }

    public final void openSystemMenu() {
        // State 74 is the mode menu; the start submenu (75) is loaded with it.
        nextState = 74;
        startLoadThread();
    }

    private void goalScored() {
        // Goal banner: paint counts pauseTimer from 0 and run restarts or ends the match once it
        // passes 20.
        pauseTimer = 0;
        state = 70;
    }

    private void handleTimeOver() {
        // Stops every actor's animation, ball included, and shows the time-over overlay; run's
        // state 71 decides what follows after 21 paints.
        overlayImage = loadImage("/Image/timeOver.png");
        timeOverTimer = 0;
        int size = actors.size();
        for (int i = 0; i < size; i++) {
            SpriteState spritestate = (SpriteState) actors.elementAt(i);
            setActorState(spritestate, 0);
        }

        state = 71;
    }

    private void openResultScreen() {
        // Loaded in place without the loader; any key in state 53 returns to the title.
        winImage = loadImage("/Image/win.png");
        state = 53;
    }

    private void openTeamSelect() {
        nextState = 67;
        startLoadThread();
    }

    private void openLineupSelect() {
        nextState = 59;
        startLoadThread();
    }

    private static Image loadImage(String fileName) {
        // Returns null when the image cannot be created, printing the path, so one missing image
        // does not stop the rest of a screen from loading.
        Image image = null;
        try {
            image = Image.createImage(fileName);
        } catch (Exception e) {
            System.out.println("fileName " + fileName);
        }
        return image;
    }

    /**
     * Reads a binary sprite file of big-endian values: a box-mode byte, one skipped byte, a part
     * table, per-frame boxes and drawing ops, then animations as lists of (frame, duration) steps.
     * Any read failure returns null.
     */
    private static FrameData loadSprite(String filename) {
        try {
            FrameData frameData = new FrameData();
            DataInputStream dataInputStream;
            byte boxMode;
            int j, k, l;
            dataInputStream = openStream(filename);
            boxMode = dataInputStream.readByte();
            dataInputStream.readByte();

            // Part table, five values per part: image slot, source x, source y, then width and
            // height stored as single bytes.
            j = dataInputStream.readUnsignedShort();
            frameData.parts = new short[j * 5];
            for (int i1 = 0; i1 < j; i1++) {
                frameData.parts[i1 * 5] = (short) (dataInputStream.readUnsignedShort() & 0xffff);
                frameData.parts[i1 * 5 + 1] = (short) (dataInputStream.readUnsignedShort() & 0xffff);
                frameData.parts[i1 * 5 + 2] = (short) (dataInputStream.readUnsignedShort() & 0xffff);
                frameData.parts[i1 * 5 + 3] = (short) (dataInputStream.readUnsignedByte() & 0xff);
                frameData.parts[i1 * 5 + 4] = (short) (dataInputStream.readUnsignedByte() & 0xff);
            }

            // Frame count; each frame gets its boxes and then its drawing ops.
            k = dataInputStream.readUnsignedShort();
            frameData.partOps = new short[k][];
            // boxMode selects the boxes each frame carries. 1 reads collisionBoxes and mirrors
            // them into mirroredCollisionBoxes, 2 reads hitBoxes only, 3 reads both. Any other
            // value reads no boxes, and the stream must then hold none.
            switch (boxMode) {
                case 1:
                    frameData.collisionBoxes = new byte[k][];
                    frameData.mirroredCollisionBoxes = new byte[k][];
                    break;

                case 2:
                    frameData.hitBoxes = new byte[k][];
                    frameData.mirroredHitBoxes = new byte[k][];
                    break;

                case 3:
                    frameData.collisionBoxes = new byte[k][];
                    frameData.hitBoxes = new byte[k][];
                    frameData.mirroredCollisionBoxes = new byte[k][];
                    frameData.mirroredHitBoxes = new byte[k][];
                    break;
            }
            for (int i1 = 0; i1 < k; i1++) {
                switch (boxMode) {
                    case 1:
                        frameData.collisionBoxes[i1] = new byte[4];
                        frameData.mirroredCollisionBoxes[i1] = new byte[4];
                        dataInputStream.read(frameData.collisionBoxes[i1], 0, 4);
                        if (i1 == k - 1) {
                            // mirrored boxes are derived once all boxes are read
                            for (int j1 = 0; j1 < frameData.collisionBoxes.length; j1++) {
                                // Mirroring negates and swaps the x edges and keeps the y edges: a
                                // box from x -5 to 3 becomes -3 to 5.
                                frameData.mirroredCollisionBoxes[j1][0] = (byte) (-frameData.collisionBoxes[j1][2]);
                                frameData.mirroredCollisionBoxes[j1][2] = (byte) (-frameData.collisionBoxes[j1][0]);
                                frameData.mirroredCollisionBoxes[j1][1] = frameData.collisionBoxes[j1][1];
                                frameData.mirroredCollisionBoxes[j1][3] = frameData.collisionBoxes[j1][3];
                            }

                        }
                        break;

                    case 2:
                        frameData.hitBoxes[i1] = new byte[4];
                        frameData.mirroredHitBoxes[i1] = new byte[4];
                        dataInputStream.read(frameData.hitBoxes[i1], 0, 4);
                        break;

                    case 3:
                        frameData.collisionBoxes[i1] = new byte[4];
                        frameData.mirroredCollisionBoxes[i1] = new byte[4];
                        dataInputStream.read(frameData.collisionBoxes[i1], 0, 4);
                        frameData.hitBoxes[i1] = new byte[4];
                        frameData.mirroredHitBoxes[i1] = new byte[4];
                        dataInputStream.read(frameData.hitBoxes[i1], 0, 4);
                        break;
                }
                // Op count, then four values per op: a part index as a short, then flip bits, x
                // offset and y offset as signed bytes.
                l = dataInputStream.readUnsignedByte();
                frameData.partOps[i1] = new short[l * 4];
                for (int j1 = 0; j1 < l * 4; j1++) {
                    if (j1 % 4 == 0) {
                        frameData.partOps[i1][j1] = dataInputStream.readShort();
                    } else {
                        frameData.partOps[i1][j1] = dataInputStream.readByte();
                    }
                }

            }

            // Animation count; each animation is a step count and, per step, a frame index short
            // and a duration byte.
            l = dataInputStream.readUnsignedShort();
            frameData.frameLength = new byte[l];
            frameData.frames = new short[l][];
            for (int k1 = 0; k1 < l; k1++) {
                int i3 = dataInputStream.readUnsignedByte();
                frameData.frameLength[k1] = (byte) i3;
                frameData.frames[k1] = new short[i3 * 2];
                for (int j1 = 0; j1 < i3 * 2; j1++) {
                    if (j1 % 2 == 0) {
                        frameData.frames[k1][j1] = dataInputStream.readShort();
                    } else {
                        frameData.frames[k1][j1] = dataInputStream.readByte();
                    }
                }

            }

            closeStream(dataInputStream);
            return frameData;
        } catch (Exception _ex) {
            return null;
        }
    }

    /**
     * The animation advances during paint, so actor.cycleDone, which is true for one call when a
     * cycle completes, depends on how often paint runs. While drawSprites is false, cycleDone keeps
     * its last value.
     */
    private void drawActor(Graphics g, SpriteState actor, int screenX, int screenY, boolean flippedH, boolean flippedV) {
        drawSpriteFrame(actor, g, screenX, screenY, actor.indices[0], flippedH, flippedV);
        if (drawSprites) {
            actor.cycleDone = advanceAnimation(actor);
        }
    }

    /**
     * Draws one frame by drawing each of its parts from the actor's images, mirroring the whole
     * frame about (screenX, screenY) when flippedH or flippedV is set.
     */
    private static void drawSpriteFrame(SpriteState actor, Graphics g, int screenX, int screenY, int frame, boolean flippedH, boolean flippedV) {
        FrameData frameData = actor.data;
        short opTable[] = frameData.partOps[frame];
        short partTable[] = frameData.parts;
        int opCount = opTable.length;
        for (int op = 0; op < opCount; op += 4) {
            int part = (opTable[op] & 0xffff) * 5;
            // Bit 0 mirrors the part horizontally and bit 1 vertically; each is combined with the
            // frame flip by XOR, so a part already mirrored draws unmirrored in a flipped frame.
            int partFlip = opTable[op + 1] & 0xff;
            // actor.order maps the part's image slot to an index into actor.images.
            int imageSlot = actor.order[partTable[part]];
            short sourceX = partTable[part + 1];
            short sourceY = partTable[part + 2];
            short width = partTable[part + 3];
            short height = partTable[part + 4];
            boolean mirrorX = flippedH ^ (partFlip & 1) != 0;
            boolean mirrorY = flippedV ^ (partFlip & 2) != 0;
            // Flipping negates the offset and a mirrored part shifts by its size, so the part
            // lands mirrored: at screenX 50, offset 10 and width 8 it covers 60 to 68 unflipped
            // and 32 to 40 flipped.
            int drawX = flippedH ? screenX - opTable[op + 2] : screenX + opTable[op + 2];
            int drawY = flippedV ? screenY - opTable[op + 3] : screenY + opTable[op + 3];
            drawX -= mirrorX ? width : 0;
            drawY -= mirrorY ? height : 0;
            int transform;
            // TRANS_MIRROR_ROT180 flips vertically.
            if (!mirrorX && !mirrorY) {
                transform = Sprite.TRANS_NONE;
            } else if (mirrorX && !mirrorY) {
                transform = Sprite.TRANS_MIRROR;
            } else if (!mirrorX && mirrorY) {
                transform = Sprite.TRANS_MIRROR_ROT180;
            } else {
                transform = Sprite.TRANS_ROT180;
            }
            g.drawRegion(actor.images[imageSlot], sourceX, sourceY, width, height, transform, drawX, drawY, 0);
        }

    }

    /**
     * indices holds [current frame, animation, step, ticks spent on the step]. A step lasts as
     * many calls as its duration byte, so a duration of 3 shows the frame for three paints. The
     * method returns true only on the call that wraps past the last step, and the wrap goes back
     * to loopStep unless that is -1.
     */
    private boolean advanceAnimation(SpriteState actor) {
        boolean flag = false;
        FrameData frameData = actor.data;
        actor.indices[3]++;
        if (actor.indices[3] < frameData.frames[actor.indices[1]][(actor.indices[2] << 1) + 1]) {
            return false;
        }

        actor.indices[2]++;
        if (actor.indices[2] > frameData.frameLength[actor.indices[1]] - 1) {
            // After wrapping, indices[0] is recomputed from the new step and the tick count
            // restarts at 0; an animation with loopStep -1 restarts at step 0.
            actor.indices[2] = actor.loopStep != -1 ? actor.loopStep : 0;
            flag = true;
        }
        actor.indices[0] = frameIndex(frameData, actor.indices[1], actor.indices[2]);
        actor.indices[3] = 0;
        return flag;
    }

    private static int frameIndex(FrameData frameData, int i, int j) {
        // Frame number of an animation step, masked to 0 to 255.
        return frameData.frames[i][j << 1] & 0xff;
    }

    public final void run() {
        try {
            // Ends when state becomes -1 or a tick throws; an exception ends the loop after
            // printing its trace.
            while (state != -1) {
                long startTime = System.currentTimeMillis();
                switch (state) {
                    case 50:
                        // Leaves the blank first state on the first tick so the sound prompt
                        // shows.
                        state = 57;
                        break;

                    case 55:
                        // Help text: only the submenu ticks here; its keys are handled in
                        // keyPressed.
                        if (subMenu != null) {
                            subMenu.tick();
                        }
                        break;

                    case 58:
                        // The keeper goes first so a catch or kick launched this tick is seen by
                        // updateBall, which is skipped while the ball is held.
                        updatePlayerKeeper();
                        if (ballMoving) {
                            updateBall();
                        }
                        updateClock();
                        spawnGoods();
                        collectGoods();
                        // updatePlayerKeeper drives slot 0; the ball slot is excluded. Slot 4, the
                        // opponent keeper, has a type below 8 and goes to updateOpponentKeeper.
                        // Outfielders of both sides have type team + 8 and go to updateOutfielder.
                        for (int i = 1; i < actors.size() - 1; i++) {
                            SpriteState actor = (SpriteState) actors.elementAt(i);
                            if (actor.type >= 8) {
                                updateOutfielder(actor);
                            } else {
                                updateOpponentKeeper(actor);
                            }
                        }
                        break;

                    case 59:
                        // The opponent's lineup changes every 10 ticks (750 ms) until the player
                        // picks theirs.
                        idleTimer++;
                        if (idleTimer % 10 == 0) {
                            lineupB = Math.abs(random.nextInt() % 4);
                        }
                        break;

                    case 60:
                        // ready is set by the loader thread at the end of loadScreen; finishLoad
                        // clears loading so keys are accepted again.
                        if (ready) {
                            finishLoad();
                            state = nextState;
                        }
                        break;

                    case 64: {
                        // Power shot: neither keeper nor outfielder logic runs, so nobody can
                        // catch or deflect the ball; keepers return to idle when their animations
                        // finish, and updateBall either scores or ends this state in its
                        // top-corner branch.
                        updateBall();
                        if (goalkeeper.state != 0 && goalkeeper.cycleDone) {
                            setActorState(goalkeeper, 0);
                        }
                        SpriteState opponentKeeper = (SpriteState) actors.elementAt(4);
                        if (opponentKeeper.state != 0 && opponentKeeper.cycleDone) {
                            setActorState(opponentKeeper, 0);
                        }
                        break;
                    }

                    case 69:
                        // Kickoff starts on the tick after the umpire's animation completes a
                        // cycle in paint; the flag images are released here, which is why initGame
                        // skips the slide.
                        if (umpire.cycleDone) {
                            startFg = null;
                            flagImages = null;
                            setActorState(ball, 1);
                            ballMoving = true;
                            // The kickoff ball heads toward the side that conceded the last goal,
                            // replacing the random ballDown from loadScreen(69); ballDx keeps its
                            // previous value, which initGame and loadScreen(69) set to 0.
                            if (goalOnBottom) {
                                ballDown = true;
                            } else {
                                ballDown = false;
                            }
                            // Kickoff speed is 5 px per tick, and matchActive false lets the ball
                            // pass outfielders until a keeper plays it.
                            ballDy = 5;
                            meterRising = true;
                            shotFrame = 0;
                            matchActive = false;
                            state = 58;
                        }
                        break;

                    case 70:
                        // Every actor, ball included, is set idle on each tick while the banner
                        // shows.
                        for (int i = 0; i < actors.size(); i++) {
                            setActorState((SpriteState) actors.elementAt(i), 0);
                        }
                        // After 21 banner paints a sudden-death match ends on this goal; otherwise
                        // play restarts from kickoff with the score kept.
                        if (pauseTimer > 20) {
                            if (suddenDeath) {
                                suddenDeath = false;
                                finishMatch();
                                break;
                            }
                            initGame();
                        }
                        break;

                    case 71:
                        // After 21 overlay paints the win image appears once teamB has reached j
                        // (6 when the player is team 7, else 7), whatever the score; below that,
                        // finishMatch opens the judge menu.
                        if (timeOverTimer > 20) {
                            int j;
                            if (teamA == 7) {
                                j = 6;
                            } else {
                                j = 7;
                            }
                            if (teamB < j) {
                                finishMatch();
                                break;
                            }
                            openResultScreen();
                        }
                        break;

                    case 72:
                        // The opponent played the card and picks its own target: a new random row
                        // whenever targetTimer is a multiple of 5, confirmed on the tick that
                        // finds targetTimer at 2, which is 39 ticks after prepareTargets set 40.
                        if (opponentHoldsBall) {
                            if (targetTimer % 5 == 0) {
                                tacticTarget = Math.abs(random.nextInt() % targets.length);
                            }
                            if (targetTimer-- > 2) {
                                break;
                            }
                            for (int i = 1; i < actors.size() - 1; i++) {
                                if (targets[tacticTarget][2] == ((SpriteState) actors.elementAt(i)).slot) {
                                    // The chosen outfielder is put in state 2, and state 73 lets
                                    // paint slide it off to the left.
                                    setActorState((SpriteState) actors.elementAt(i), 2);
                                }
                            }

                            state = 73;
                        }
                        // The player played the card; keyPressed confirms on select, and this
                        // confirms the current row on the 41st tick, when targetTimer is 0.
                        if (playerHoldsBall && targetTimer-- <= 0) {
                            for (int i2 = 1; i2 < actors.size() - 1; i2++) {
                                if (targets[tacticTarget][2] == ((SpriteState) actors.elementAt(i2)).slot) {
                                    setActorState((SpriteState) actors.elementAt(i2), 2);
                                }
                            }

                            state = 73;
                        }
                        break;

                    default:
                        break;
                }
                // Drawing finishes within the tick, so animation progress and cycleDone are
                // current when the next tick's logic runs.
                repaintFrame();
                long sleepTime;
                // A frame that took more than 75 ms gets no sleep; otherwise the sleep pads it to
                // frameDelay, so 20 ms of work sleeps 55 ms.
                if ((sleepTime = System.currentTimeMillis() - startTime) <= 75L) {
                    try {
                        Thread.sleep(frameDelay - sleepTime);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Counts down 4 displayed seconds per tick while minutes remain, so 90:00 becomes 89:59 on the
     * first tick and each later minute takes 15 ticks, about 101 seconds of play for 90 minutes.
     * The last 59 seconds go 8 per tick in 8 ticks, and reaching 00:00 in a timed match calls
     * handleTimeOver.
     */
    private void updateClock() {
        if (clockMinutes > 0) {
            clockSeconds -= 4;
            if (clockSeconds < 0) {
                clockSeconds = 59;
                clockMinutes--;
            }
        } else if (clockSeconds > 0) {
            clockSeconds -= 8;
            if (clockSeconds < 0) {
                clockSeconds = 0;
            }
        } else if (timerRunning) {
            handleTimeOver();
        }
    }

    /**
     * Zero-pads both parts to two digits: (5, 7) gives "05:07" for drawDigits.
     */
    private static String formatTime(int minutes, int seconds) {
        String mStr;
        String sStr;
        if (minutes < 10) {
            mStr = "0" + String.valueOf(minutes);
        } else {
            mStr = String.valueOf(minutes);
        }
        if (seconds < 10) {
            sStr = "0" + String.valueOf(seconds);
        } else {
            sStr = String.valueOf(seconds);
        }
        return mStr + ":" + sStr;
    }

    /**
     * Keeps actor.state, which the update switches test, equal to the value last passed to
     * setFrame.
     */
    private static void setActorState(SpriteState actor, int actorState) {
        actor.setFrame(actorState);
        actor.state = actorState;
    }

    /**
     * Runs the player's keeper for one play tick: idle and walking react to arrows and catches,
     * state 2 handles holding and aiming, dives move until their animation ends, and kick state 7
     * releases the ball when its animation completes.
     */
    private void updatePlayerKeeper() {
        switch (goalkeeper.state) {
            case 0:
                // The catch is tested before movement, so a ball arriving while an arrow is held
                // is still caught.
                if (checkBallCaught()) {
                    setActorState(goalkeeper, 2);
                } else if (leftPressed || rightPressed) {
                    setActorState(goalkeeper, 1);
                }
                break;

            case 1:
                if (checkBallCaught()) {
                    setActorState(goalkeeper, 2);
                    break;
                }
                if (leftPressed) {
                    // leftPressed comes from the left arrow or '4' and moves left (direction 2).
                    // rightPressed moves right.
                    moveActor(goalkeeper, (byte) 2, goalkeeper.width);
                    break;
                }
                if (rightPressed) {
                    moveActor(goalkeeper, (byte) 1, goalkeeper.width);
                    break;
                }
                setActorState(goalkeeper, 0);
                break;

            case 2:
                // Only the first tick of holding starts the power sweep; flags left set by a
                // select press or item 2 keep it from resetting power.
                if (!aiming && !kickPressed && !kickLocked) {
                    power = minPower[0];
                    aiming = true;
                    kickPressed = true;
                    counter = 0;
                }
                // the player kicks automatically after holding the ball too long
                if (counter++ <= 50) {
                    break;
                }
                shotFrame = Math.abs(random.nextInt() % 9);
                // Auto kick after 51 held ticks with a random aim step 0 to 8 and random power
                // from the team's range. Example with team 7 (14, 7): power 7 to 13, and shotFrame
                // 1 gives ballDx = power + speedBonus and ballDy = 4 - 3 + 2 = 3, a mostly
                // sideways shot.
                power = Math.abs(random.nextInt() % (maxPower[0] - minPower[0])) + minPower[0];
                if (Math.abs(shotFrame - 4) > 2) {
                    ballDx = power + speedBonus;
                    ballDy = 4 - Math.abs(shotFrame - 4) + 2;
                } else {
                    ballDx = (shotFrame - 4) * 3;
                    ballDy = power + speedBonus;
                }
                aiming = false;
                kickPressed = false;
                kickLocked = false;
                aiming = false;
                // The ball is released in case 7 once the kick animation finishes.
                setActorState(goalkeeper, 7);
                break;

            case 3:
                // A dive moves by the sprite's height each tick until its animation cycle ends, so
                // dive length follows the animation's length; a catch mid-dive is carried to the
                // landing state by playerHoldsBall.
                if (!goalkeeper.cycleDone) {
                    moveActor(goalkeeper, (byte) 1, goalkeeper.height);
                    checkBallCaught();
                    break;
                }
                setActorState(goalkeeper, 5);
                break;

            case 4:
                if (!goalkeeper.cycleDone) {
                    moveActor(goalkeeper, (byte) 2, goalkeeper.height);
                    checkBallCaught();
                    break;
                }
                setActorState(goalkeeper, 6);
                break;

            case 5:
            case 6:
                if (goalkeeper.cycleDone) {
                    // After landing, a ball caught during the dive is recentred above the keeper
                    // and holding starts.
                    if (playerHoldsBall) {
                        ball.posX = goalkeeper.posX + 1;
                        ball.posY = goalkeeper.posY - 20;
                        setActorState(goalkeeper, 2);
                    } else {
                        setActorState(goalkeeper, 0);
                    }
                }
                break;

            case 7:
                if (goalkeeper.cycleDone) {
                    // shotFrame below 4 sends the ball left and ballDx is made positive, since
                    // direction lives in ballLeft; ballDown false sends it up toward the
                    // opponent's goal, and matchActive lets outfielders deflect it.
                    if (shotFrame < 4) {
                        ballLeft = true;
                    } else {
                        ballLeft = false;
                    }
                    ballDx = Math.abs(ballDx);
                    matchActive = true;
                    ballDown = false;
                    ballMoving = true;
                    setActorState(ball, 1);
                    setActorState(goalkeeper, 0);
                    playerHoldsBall = false;
                }
                break;
        }
    }

    /**
     * Catches only a ball moving down toward the player's goal that touches the keeper's hit box;
     * the ball is placed beside a diving keeper (24 px out, 10 up) or 20 px above a standing one,
     * stopped, and speedBonus is cleared.
     */
    private boolean checkBallCaught() {
        if (ballCollides(ball, goalkeeper) && ballDown) {

            if (goalkeeper.state == 3) {
                ball.posX = goalkeeper.posX + 24;
                ball.posY = goalkeeper.posY - 10;
            } else if (goalkeeper.state == 4) {
                ball.posX = goalkeeper.posX - 24;
                ball.posY = goalkeeper.posY - 10;
            } else {
                ball.posX = goalkeeper.posX + 1;
                ball.posY = goalkeeper.posY - 20;
            }
            ballMoving = false;
            lastToucher = -1;
            matchActive = false;
            playerHoldsBall = true;
            speedBonus = 0;
            setActorState(ball, 0);
            return true;
        }
        return false;
    }

    /**
     * Runs the opponent keeper for one play tick; it is frozen while the player holds the ball and
     * outside state 58, so it does not act during the player's aiming, the power shot or the red
     * card.
     */
    private void updateOpponentKeeper(SpriteState actor) {
        if (playerHoldsBall || state != 58) {
            return;
        }
        switch (actor.state) {
            case 0:
                if (tryIntercept(actor)) {
                    setActorState(actor, 2);
                    return;
                }
                // Reaction roll: Math.abs(nextInt() % (100 - hitRate)) spreads over 0 to 99 -
                // hitRate, so with a hitRate of 70 the keeper reacts on about 3 ticks in 30; a
                // higher hitRate reacts more often.
                if (Math.abs(random.nextInt() % (100 - actor.hitRate)) <= 2) {
                    // A ball with posY above 90, lower on the field, makes the keeper walk toward
                    // it.
                    if (ball.posY > 90) {
                        setActorState(actor, 1);
                        return;
                    }
                    if (ball.posY <= 90) {
                        // A ball higher up, at least 8 px away and moving up toward this goal,
                        // triggers a dive toward it (3 right, 4 left); otherwise the keeper walks.
                        if (Math.abs(ball.posX - actor.posX) >= 8 && !ballDown) {
                            if (ball.posX > actor.posX) {
                                setActorState(actor, 3);
                                return;
                            }
                            setActorState(actor, 4);
                            return;
                        }
                        setActorState(actor, 1);
                        return;
                    }
                }
                break;

            case 1:
                if (tryIntercept(actor)) {
                    setActorState(actor, 2);
                    break;
                }
                // Walks one width per tick until the ball's x is within width + 3 of the keeper,
                // then idles.
                if (ball.posX > actor.posX + actor.width + 3) {
                    moveActor(actor, (byte) 1, actor.width);
                    break;
                }
                if (ball.posX < actor.posX - actor.width - 3) {
                    moveActor(actor, (byte) 2, actor.width);
                    break;
                }
                setActorState(actor, 0);
                break;

            case 2:
                // While holding, a roll of 8 or more waits for the hold animation to finish and
                // then kicks; a roll below 8 plays the first non-empty item slot instead.
                if (Math.abs(random.nextInt() % (100 - actor.hitRate)) >= 8) {
                    if (actor.cycleDone) {
                        setActorState(actor, 7);
                    }
                    break;
                }
                if (storedItems[1][0] != 0) {
                    this.useItem(1, 0);
                    break;
                }
                if (storedItems[1][1] != 0) {
                    this.useItem(1, 1);
                    break;
                }
                if (storedItems[1][2] != 0) {
                    this.useItem(1, 2);
                }
                break;

            case 3:
                if (!actor.cycleDone) {
                    moveActor(actor, (byte) 1, actor.height);
                    tryIntercept(actor);
                    break;
                }
                setActorState(actor, 5);
                break;

            case 4:
                if (!actor.cycleDone) {
                    moveActor(actor, (byte) 2, actor.height);
                    tryIntercept(actor);
                    break;
                }
                setActorState(actor, 6);
                break;

            case 5:
            case 6:
                if (actor.cycleDone) {
                    if (opponentHoldsBall) {
                        ball.posX = actor.posX + 1;
                        ball.posY = actor.posY + 1;
                        setActorState(actor, 2);
                    } else {
                        setActorState(actor, 0);
                    }
                }
                break;

            case 7:
                if (actor.cycleDone) {
                    // nextInt() % 41 is -40 to 40, / 10 gives -4 to 4 and * 3 gives -12 to 12 in
                    // steps of 3; the sign becomes ballLeft and the magnitude plus speedBonus the
                    // x speed.
                    ballDx = random.nextInt() % 41 / 10 * 3;
                    // Forward speed from the opponent's power range; team 0 (10, 2) gives 2 to 9.
                    ballDy = Math.abs(random.nextInt() % (maxPower[1] - minPower[1])) + minPower[1];
                    if (ballDx < 0) {
                        ballLeft = true;
                    } else {
                        ballLeft = false;
                    }
                    ballDx = Math.abs(ballDx) + speedBonus;
                    ballDown = true;
                    ballMoving = true;
                    matchActive = true;
                    setActorState(ball, 1);
                    setActorState(actor, 0);
                    opponentHoldsBall = false;
                }
                break;
        }
    }

    /**
     * Plays one item slot of a side (0 player, 1 opponent). Codes: 1 straight power shot, 2 meter
     * locked at maximum (player only), 3 five extra minutes, 4 red card, 5 and 6 set speedBonus to
     * +3 or -3. speedBonus returns to 0 on every catch or interception. The slot is emptied
     * whatever the code did.
     */
    private void useItem(int side, int slot) {
        int code;
        if ((code = storedItems[side][slot]) == 0) {
            return;
        }
        switch (code) {
            // Power shot: the kicker takes kick state 7 and the ball flies straight (ballDx 0) at
            // 15 px per tick; state 64 skips every keeper and outfielder update.
            case 1:
                if (side == 0) {
                    setActorState(goalkeeper, 7);
                    setActorState(ball, 2);
                    ballDown = false;
                    ballMoving = true;
                    playerHoldsBall = false;
                    ballDx = 0;
                    ballDy = 15;
                } else {
                    SpriteState spritestate = (SpriteState) actors.elementAt(4);
                    setActorState(spritestate, 7);
                    setActorState(ball, 3);
                    ballDown = true;
                    ballMoving = true;
                    opponentHoldsBall = false;
                    ballDx = 0;
                    ballDy = 15;
                }
                state = 64;
                break;

            case 2:
                if (side == 0) {
                    speedMarker.posX = goalkeeper.posX;
                    speedMarker.posY = goalkeeper.posY - 15;
                    setActorState(speedMarker, 0);
                    // Item 2 does what the first select press does but fixes power at the maximum,
                    // so the next select press kicks at full power; the opponent's copy does
                    // nothing and its slot is still emptied.
                    kickPressed = false;
                    kickLocked = true;
                    power = maxPower[0];
                }
                break;

            case 3:
                // Adds five minutes even in an untimed match, whose clock then runs back down to
                // 00:00 without ending play.
                clockMinutes += 5;
                break;

            case 4:
                // Starts the red-card choice (state 72) against the other side's outfielders.
                prepareTargets(side);
                break;

            case 5:
                speedBonus = 3;
                break;

            case 6:
                speedBonus = -3;
                break;
        }
        storedItems[side][slot] = 0;
    }

    /**
     * Opponent keeper's catch: only a ball moving up toward its goal counts; the ball is placed
     * beside a diving keeper or 1 px right of and below a standing one, stopped, and speedBonus
     * cleared. Dive states ignore the result, since opponentHoldsBall carries it to landing.
     */
    private boolean tryIntercept(SpriteState spritestate) {
        if (ballCollides(ball, spritestate) && !ballDown) {
            if (spritestate.state == 3) {
                ball.posX = spritestate.posX + 24;
                ball.posY = spritestate.posY - 10;
            } else if (spritestate.state == 4) {
                ball.posX = spritestate.posX - 24;
                ball.posY = spritestate.posY - 10;
            } else {
                ball.posX = spritestate.posX + 1;
                ball.posY = spritestate.posY + 1;
            }
            ballMoving = false;
            lastToucher = -1;
            setActorState(ball, 0);
            opponentHoldsBall = true;
            matchActive = false;
            speedBonus = 0;
            return true;
        }
        return false;
    }

    /**
     * Runs one outfielder of either side for a play tick: idle ones may deflect the ball or start
     * a two-step wander, and reaction states return to idle when their animation ends. Nothing
     * runs outside state 58.
     */
    private void updateOutfielder(SpriteState sprite) {
        if (state != 58) {
            return;
        }
        int i = sprite.hitRate;
        switch (sprite.state) {
            case 0:
                // An idle outfielder that did not touch the ball starts wandering on about 6 ticks
                // in 100 - hitRate, in a random direction, 1 right or 2 left.
                if (!tryDeflect(sprite) && Math.abs(random.nextInt() % (100 - i)) <= 5) {
                    sprite.wanderDirection = (byte) (Math.abs(random.nextInt() % 2) + 1);
                    // Once wanderOffset leaves the range minOffset to maxOffset, the next wander is
                    // forced back toward it.
                    if (sprite.wanderOffset > sprite.maxOffset) {
                        sprite.wanderDirection = 2;
                    } else if (sprite.wanderOffset < sprite.minOffset) {
                        sprite.wanderDirection = 1;
                    }
                    setActorState(sprite, sprite.wanderDirection);
                }
                break;

            case 1:
            case 2:
                if (!tryDeflect(sprite)) {
                    // timer counts 1 and 2 with a move each, and the third tick returns to idle,
                    // so one wander moves two widths; a touch on the way skips that tick's move
                    // and leaves timer as it was.
                    sprite.timer++;
                    if (sprite.timer > 2) {
                        sprite.timer = 0;
                        setActorState(sprite, 0);
                    } else {
                        moveActor(sprite, sprite.wanderDirection, sprite.width);
                    }
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
                // Deflection and dodge animations hold the outfielder until their cycle ends.
                if (sprite.cycleDone) {
                    setActorState(sprite, 0);
                }
                break;

            case 7:
                if (sprite.cycleDone) {
                    setActorState(sprite, 0);
                }
                break;
        }
    }

    /**
     * Lets an outfielder touching a live ball change it: a rare clearance sends the ball toward
     * the far goal, a fast ball only makes it dodge, and otherwise it deflects, sometimes adding
     * speed and sometimes reversing the x direction. Returns true on any new touch.
     */
    private boolean tryDeflect(SpriteState sprite) {
        if (!matchActive) {
            return false;
        }
        if (ballCollides(ball, sprite)) {
            if (lastToucher == sprite.slot) {
                return false;
            }
            lastToucher = sprite.slot;
            // k is drawn before the branch is chosen; only the deflection branches use it,
            // reversing x when it is positive.
            int k = random.nextInt() % 20;
            if (sprite.type == teamA + 8) {
                // Clearance on a roll of exactly 0, about once in 100 - hitRate touches: the
                // player's outfielders send the ball up and the opponent's send it down, and both
                // speeds grow by 1 when nextInt() % 10 is positive.
                if (Math.abs(random.nextInt() % (100 - sprite.hitRate)) == 0) {
                    ballDown = false;
                    if (random.nextInt() % 10 > 0) {
                        ballDy++;
                        ballDx++;
                    }
                    setActorState(sprite, 7);
                } else if (Math.abs(ballDx) >= hitThreshold && Math.abs(ballDy) >= hitThreshold) {
                    if (ball.posX >= sprite.posX) {
                        setActorState(sprite, 6);
                    } else {
                        setActorState(sprite, 5);
                    }
                } else {
                    // Deflection picks animation 4 or 3 by the ball's side and may add 2 to
                    // ballDx.
                    if (ball.posX >= sprite.posX) {
                        setActorState(sprite, 4);
                    } else {
                        setActorState(sprite, 3);
                    }
                    if (Math.abs(random.nextInt() % (100 - sprite.hitRate)) < 3) {
                        ballDx += 2;
                    }
                    if (k > 0) {
                        ballLeft = !ballLeft;
                    }
                }
            } else if (Math.abs(random.nextInt() % (100 - sprite.hitRate)) == 0) {
                // Opponent outfielder's clearance, sending the ball down toward the player's goal.
                ballDown = true;
                if (random.nextInt() % 10 > 0) {
                    ballDy++;
                    ballDx++;
                }
                setActorState(sprite, 7);
            } else if (Math.abs(ballDx) >= hitThreshold && Math.abs(ballDy) >= hitThreshold) {
                if (ball.posX >= sprite.posX) {
                    setActorState(sprite, 6);
                } else {
                    setActorState(sprite, 5);
                }
            } else {
                if (ball.posX >= sprite.posX) {
                    setActorState(sprite, 4);
                } else {
                    setActorState(sprite, 3);
                }
                if (Math.abs(random.nextInt() % (100 - sprite.hitRate)) < 3) {
                    ballDx += 2;
                }
                if (k > 0) {
                    ballLeft = !ballLeft;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Direction 1 moves right and clamps at 163; direction 2 moves left and clamps at 12.
     * wanderOffset changes by the full step even when the position is clamped.
     */
    private static void moveActor(SpriteState actor, byte direction, int step) {
        switch (direction) {
            case 1:
                actor.posX += step;
                if (actor.posX >= screenWidth - 13) {
                    actor.posX = screenWidth - 13;
                }
                actor.wanderOffset += step;
                break;

            case 2:
                actor.posX -= step;
                if (actor.posX <= 12) {
                    actor.posX = 12;
                }
                actor.wanderOffset -= step;
                break;
        }
    }

    /**
     * Moves the ball one tick after testing for a goal, so a ball past a goal line scores before
     * moving further; the sides bounce it, and near the top corners it is turned downward.
     */
    private void updateBall() {
        if (checkGoal()) {
            return;
        }
        if (ballLeft) {
            ball.posX -= ballDx;
        } else {
            ball.posX += ballDx;
        }
        if (ballDown) {
            ball.posY += ballDy;
        } else {
            ball.posY -= ballDy;
        }
        // Beyond x 5 or 171 the direction flips; the position is not pulled back, so the ball
        // heads inward on the next tick.
        if (ball.posX < 5 || ball.posX > screenWidth - 5) {
            ballLeft = !ballLeft;
        }
        // Top-corner rule: above y 52 and within 28 px of a side, the ball turns down toward the
        // player's goal and may be touched again by its last toucher; during a power shot this
        // also returns play to state 58.
        if (ball.posY < 52 && (ball.posX < 28 || ball.posX > screenWidth - 28)) {
            lastToucher = -1;
            ballDown = true;
            if (state == 64) {
                setActorState(ball, 1);
                state = 58;
            }
        }
    }

    /**
     * Above y 30 the player scores and below screenHeight - 15 (193) the opponent scores; anything
     * between is no goal. A goal sets goalOnBottom and starts the goal banner.
     */
    private boolean checkGoal() {
        boolean flag = false;
        if (ball.posY < 30) {
            flag = true;
            score[0]++;
            goalOnBottom = false;
        } else if (ball.posY > screenHeight - 15) {
            flag = true;
            score[1]++;
            goalOnBottom = true;
        }
        if (flag) {
            goalScored();
            return true;
        }
        return false;
    }

    /**
     * While no pickup is showing, each tick has about a 1 in 20 chance to place one with code 1 to
     * 5 at x 8 to 167 and y 79 to 156, the middle band of the field. Code 6 is never spawned here.
     */
    private void spawnGoods() {
        if (cooldown == 0 && Math.abs(random.nextInt() % 20) == 0) {
            eventType = Math.abs(random.nextInt() % 5) + 1;
            if (eventType == 4) {
                // A second red card in one match load is rejected without spawning anything, and
                // cooldown stays 0 so later ticks roll again.
                if (redCardsSpawned != 0) {
                    return;
                }
                redCardsSpawned++;
            }
            goods.posX = Math.abs(random.nextInt() % 160) + 8;
            goods.posY = Math.abs(random.nextInt() % 78) + 79;
            setActorState(goods, eventType);
            cooldown = 60;
        }
    }

    /**
     * A ball touching the pickup gives it by direction: a ball moving down goes to the opponent
     * (side 1), moving up to the player (side 0). It fills the first empty slot, and with all
     * three full the pickup is lost.
     */
    private void collectGoods() {
        if (ballCollides(ball, goods)) {
            cooldown = 0;
            goods.posX = -100;
            goods.posY = -100;
            if (ballDown) {
                for (int i = 0; i < storedItems[1].length; i++) {
                    if (storedItems[1][i] <= 0) {
                        storedItems[1][i] = eventType;
                        return;
                    }
                }
                return;
            }
            for (int i = 0; i < storedItems[0].length; i++) {
                if (storedItems[0][i] <= 0) {
                    storedItems[0][i] = eventType;
                    return;
                }
            }
        }
    }

    /**
     * i is the side that played the card, and the targets are the other side's active outfielders
     * in slot order. The array is sized from outfieldersLeft, which must equal that side's count
     * of active outfielders. With one red card per match load, the array has three rows when used.
     */
    private void prepareTargets(int i) {
        int j = 0;
        tacticTarget = 0;
        if (i == 0) {
            targetTimer = 40;
            targets = new int[outfieldersLeft[1]][3];
            for (int k = 1; k < actors.size() - 1; k++) {
                SpriteState spritestate = (SpriteState) actors.elementAt(k);
                if (spritestate.type == teamB + 8 && spritestate.active) {
                    targets[j][0] = spritestate.posX;
                    targets[j][1] = spritestate.posY;
                    targets[j][2] = spritestate.slot;
                    j++;
                }
            }

            // Decremented as soon as the card is played, so a later card would size its array for
            // the reduced count.
            outfieldersLeft[1]--;
        } else {
            targetTimer = 40;
            targets = new int[outfieldersLeft[0]][3];
            for (int k = 1; k < actors.size() - 1; k++) {
                SpriteState spritestate1 = (SpriteState) actors.elementAt(k);
                if (spritestate1.type == teamA + 8 && spritestate1.active) {
                    targets[j][0] = spritestate1.posX;
                    targets[j][1] = spritestate1.posY;
                    targets[j][2] = spritestate1.slot;
                    j++;
                }
            }

            outfieldersLeft[0]--;
        }
        // State 72 runs the target choice in run and keyPressed while paint marks the current row
        // with the card image.
        state = 72;
    }

    /**
     * Called by the platform when the canvas is hidden; pauses unless already paused or in the
     * launcher.
     */
    public final void hideNotify() {
        if (state != 68 && state != 76) {
            pauseGame();
        }
    }

    /**
     * Sums the font's per-character widths.
     */
    public static int stringWidth(String s, Font f) {
        int i = 0;
        for (int j = 0; j < s.length(); j++) {
            i += f.charWidth(s.charAt(j));
        }

        return i;
    }

    /**
     * Draws an image mirrored left to right through Nokia's DirectGraphics, anchored at its
     * top-left corner (16 | 4 is TOP | LEFT).
     */
    public static void drawImageDirect(Graphics g, Image image, int x, int y) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(image, x, y, 16 | 4, DirectGraphics.FLIP_HORIZONTAL);
    }

    // draws text with a strip of digit glyphs where ':' is the glyph after '9'
    private static void drawDigits(Graphics g, Image digits, String text, int x, int y, int charW, int spacing) {
        // Each character is drawn by clipping a charW-wide window and shifting the strip left by
        // glyph * charW; in "12:05" with charW 5 and spacing 1, the ':' at index 2 is glyph 10,
        // drawn at x + 12 with the strip shifted 50 px.
        int digitStep = charW + spacing;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int j = 0; j < text.length(); j++) {
            char c = text.charAt(j);
            int charX = j * digitStep + x;
            int glyph = c - '0';
            g.setClip(charX, y, charW, digits.getHeight());
            g.drawImage(digits, charX - glyph * charW, y, 16 | 4);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // draws a nine-slice panel; borderColor 0 tiles the centre, -1 leaves it empty
    private static void drawTiled(Graphics g, Image panel, int x, int y, int w, int h, int borderColor) {
        int offsets[] = new int[2];
        // The panel is a 3 by 3 grid of cells a third of its size: corners draw once, edge cells
        // repeat along each side, and the last repeat is clipped to fit. A 24 by 24 panel gives 8
        // px cells, so a 96 by 24 box has one 8 px centre row.
        offsets[0] = panel.getWidth() / 3;
        offsets[1] = panel.getHeight() / 3;
        if (borderColor == 0) {
            for (int row = y + offsets[1]; row < y + h - offsets[1]; row += offsets[1]) {
                int rowH = offsets[1];
                // The final row or column is shortened to end one cell short of the far edge,
                // leaving room for the border.
                if (row > y + h - 2 * offsets[1]) {
                    rowH = y + h - offsets[1] - row;
                }
                for (int col = x + offsets[0]; col < x + w - offsets[0]; col += offsets[0]) {
                    int colW = offsets[0];
                    if (col > x + w - 2 * offsets[0]) {
                        colW = x + w - offsets[0] - col;
                    }
                    g.setClip(col, row, colW, rowH);
                    g.drawImage(panel, col - offsets[0], row - offsets[1], 16 | 4);
                }
            }

        } else if (borderColor != -1) {
            // Any other value fills the box with that colour instead of tiling the centre.
            g.setColor(borderColor);
            g.setClip(x, y, w, h);
            g.fillRect(x, y, w, h);
        }
        int stripW = offsets[0];
        for (int col = x + offsets[0]; col < x + w - offsets[0]; col += offsets[0]) {
            if (col > x + w - 2 * offsets[0]) {
                stripW = x + w - offsets[0] - col;
            }
            g.setClip(col, y, stripW, offsets[1]);
            g.drawImage(panel, col - offsets[0], y, 16 | 4);
            g.setClip(col, y + h - offsets[1], stripW, offsets[1]);
            // The bottom edge uses the panel's bottom row of cells by drawing the image two cells
            // above the strip; the right edge does the same with columns.
            g.drawImage(panel, col - offsets[0], y + h - offsets[1] - 2 * offsets[1], 16 | 4);
        }

        int stripH = offsets[1];
        for (int row = y + offsets[1]; row < y + h - offsets[1]; row += offsets[1]) {
            if (row > y + h - 2 * offsets[1]) {
                stripH = y + h - offsets[1] - row;
            }
            g.setClip(x, row, offsets[0], stripH);
            g.drawImage(panel, x, row - offsets[1], 16 | 4);
            g.setClip(x + w - offsets[0], row, offsets[0], stripH);
            g.drawImage(panel, x + w - offsets[0] - 2 * offsets[0], row - offsets[1], 16 | 4);
        }

        g.setClip(x, y, offsets[0], offsets[1]);
        g.drawImage(panel, x, y, 16 | 4);
        g.setClip(x + w - offsets[0], y, offsets[0], offsets[1]);
        g.drawImage(panel, x + w - offsets[0] - 2 * offsets[0], y, 16 | 4);
        g.setClip(x, y + h - offsets[1], offsets[0], offsets[1]);
        g.drawImage(panel, x, y + h - offsets[1] - 2 * offsets[1], 16 | 4);
        g.setClip(x + w - offsets[0], y + h - offsets[1], offsets[0], offsets[1]);
        g.drawImage(panel, x + w - offsets[0] - 2 * offsets[0], y + h - offsets[1] - 2 * offsets[1], 16 | 4);
        // The clip is reset to the 176 by 208 field, not to the caller's clip.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the text four times offset by one pixel in shadowColor, then once on top in textColor,
     * giving a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int shadowColor, int textColor) {
        g.setColor(shadowColor);
        g.drawString(text, x - 1, y, 16 | 4);
        g.drawString(text, x + 1, y, 16 | 4);
        g.drawString(text, x, y - 1, 16 | 4);
        g.drawString(text, x, y + 1, 16 | 4);
        g.setColor(textColor);
        g.drawString(text, x, y, 16 | 4);
    }

    // '^' and '\n' force a line break
    public static String[] wrapText(String text, int maxWidth) {
        int j = 0;
        int lineWidth = 0;
        Vector vector = new Vector();
        // The appended '\n' flushes the last line. A line ends before the character that makes the
        // running width reach maxWidth; that character starts the next line, and a break character
        // itself is dropped.
        String s1 = text + '\n';
        for (int k = 0; k < s1.length(); k++) {
            lineWidth += smallFont.charWidth(s1.charAt(k));
            if (lineWidth >= maxWidth || s1.charAt(k) == '^' || s1.charAt(k) == '\n') {
                vector.addElement(s1.substring(j, k));
                j = k;
                if (s1.charAt(k) == '^' || s1.charAt(k) == '\n') {
                    j++;
                }
                lineWidth = 0;
            }
        }

        String result[] = new String[vector.size()];
        for (int l = 0; l < vector.size(); l++) {
            result[l] = (String) vector.elementAt(l);
        }

        return result;
    }

    /**
     * Saves series progress as two ints, teamA then teamB, in record 1 of the record store,
     * overwriting it when the store already has records. Errors are ignored, and the saving
     * message shows either way.
     */
    private void saveRecord() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(teamA);
            dataOutputStream.writeInt(teamB);
            RecordStore store = RecordStore.openRecordStore("GirlFI", true);
            // The first record added to a new MIDP record store gets id 1, the id setRecord and
            // resumeSavedMatch use.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            } else {
                store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            dataOutputStream.close();
            store.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Continues a saved series: with no record it opens team select; otherwise it restores both
     * teams and moves on to the opponent after the saved one. Errors leave the current screen as
     * it is.
     */
    private void resumeSavedMatch() {
        try {
            RecordStore store = RecordStore.openRecordStore("GirlFI", true);
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                openTeamSelect();
                return;
            }
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            teamA = dataInputStream.readInt();
            teamB = dataInputStream.readInt();
            dataInputStream.close();
            store.closeRecordStore();
            this.advanceOpponent();
        } catch (Exception exception) {
        }
    }

    /**
     * Drops the actors and the images and menus of every screen before a new one loads, then
     * requests garbage collection. soundIcon, pauseImage, lineupMenu, judgeMenu and subMenu keep
     * their values.
     */
    private void clearResources() {
        actors.removeAllElements();
        background = null;
        foreground = null;
        selectPoint = null;
        mainText = null;
        iconImages = null;
        sayText = null;
        selectBg = null;
        groundA = null;
        groundB = null;
        sayBg = null;
        timeImage = null;
        goalkeeper = null;
        ball = null;
        speedMarker = null;
        goods = null;
        umpire = null;
        upFg = null;
        downFg = null;
        speedYImage = null;
        redCardImage = null;
        startFg = null;
        flagImages = null;
        goalImage = null;
        startText = null;
        startPointImage = null;
        soundImage = null;
        soundOnImage = null;
        soundPointImage = null;
        rectImage = null;
        teamText = null;
        flagImage = null;
        teamNameImage = null;
        lineupText = null;
        lineupImage = null;
        lineupPoints = null;
        overlayImage = null;
        judgeImage = null;
        mainImage = null;
        mainKeyImage = null;
        endingText = null;
        endingButtonImage = null;
        smallFlagImage = null;
        winImage = null;
        systemCursor = null;
        systemText = null;
        systemSoundImage = null;
        titleMenu = null;
        startMenu = null;
        selectMenu = null;
        teamMenu = null;
        systemMenu = null;
        System.gc();
    }

    /**
     * True for the Nokia select key (-5), the left soft key (-6) and '5' (key code 53).
     */
    public static boolean isSelectKey(int i) {
        if (i != -6 && i != 53 && i != -5) {
            return false;
        }
        return true;
    }

    /**
     * Routes a key by state. Codes 48 to 57 are the digits '0' to '9'; negative codes are Nokia
     * keys: -3 and -4 left and right, -5 select, -6 and -7 the left and right soft keys.
     */
    public final void keyPressed(int i) {
        // Resume is tested before the loading guard, so the right soft key leaves the pause screen
        // even during a load.
        if (state == 68 && i == -7) {
            resumeGame();
            return;
        }
        // While a screen loads, every other key is dropped, since the menus it would reach may not
        // exist yet.
        if (loading) {
            return;
        }
        switch (state) {
            case 49:
                titleMenu.handleKey(i);
                break;

            case 51:
                // Any key on the splash screen shows the title, which was loaded with it.
                state = 49;
                break;

            case 53:
                // Any key on the result screen returns to the title.
                returnToTitle();
                break;

            case 54:
                // '4' or left turns music on, '6' or right turns it off; the right soft key
                // returns to the title without reloading it.
                if (i == 52 || i == -3) {
                    muted = false;
                    music.play();
                } else if (i == 54 || i == -4) {
                    muted = true;
                    music.stop();
                } else if (i == -7) {
                    state = 49;
                }
                break;

            case 55:
                subMenu.handleKey(i);
                // Keys go to the help text first; the right soft key then drops it and reactivates
                // the title menu.
                if (i == -7) {
                    subMenu = null;
                    titleMenu.activate();
                    state = 49;
                }
                repaint();
                break;

            case 57:
                // Left soft key starts with music and right soft key without; both then load the
                // splash screen.
                if (i == -6) {
                    muted = false;
                    music.play();
                    exitToTitle();
                } else if (i == -7) {
                    muted = true;
                    music.stop();
                    exitToTitle();
                }
                break;

            case 58:
                switch (i) {
                    case -3:
                    case 52:
                        leftPressed = true;
                        break;

                    case -4:
                    case 54:
                        rightPressed = true;
                        break;

                    case -5:
                    case 53:
                        // Select acts only while the keeper holds the ball: the first press locks
                        // power and starts the aim sweep, the second kicks with the current aim.
                        // ballDx can be negative here for shotFrame 2 or 3; the kick state takes
                        // its absolute value.
                        if (goalkeeper.state == 2) {
                            if (kickPressed && !kickLocked) {
                                speedMarker.posX = goalkeeper.posX;
                                speedMarker.posY = goalkeeper.posY - 15;
                                setActorState(speedMarker, 0);
                                kickPressed = false;
                                kickLocked = true;
                            } else if (!kickPressed && kickLocked) {
                                if (Math.abs(shotFrame - 4) > 2) {
                                    ballDx = power + speedBonus;
                                    ballDy = 4 - Math.abs(shotFrame - 4) + 2;
                                } else {
                                    ballDx = (shotFrame - 4) * 3;
                                    ballDy = power + speedBonus;
                                }
                                kickLocked = false;
                                aiming = false;
                                setActorState(goalkeeper, 7);
                            }
                        }
                        break;

                    // '1' dives left and '3' dives right from idle (state 0) only; while holding,
                    // '1', '2' and '3' play item slots 0, 1 and 2.
                    case 49:
                        if (goalkeeper.state < 1) {
                            setActorState(goalkeeper, 4);
                            break;
                        }
                        if (goalkeeper.state == 2) {
                            useItem(0, 0);
                        }
                        break;

                    // Left soft key opens the system screen in place, right soft key pauses.
                    case -6:
                        openSystemScreen();
                        break;

                    case -7:
                        pauseGame();
                        break;

                    case 50:
                        if (goalkeeper.state == 2) {
                            useItem(0, 1);
                        }
                        break;

                    case 51:
                        if (goalkeeper.state < 1) {
                            setActorState(goalkeeper, 3);
                            break;
                        }
                        if (goalkeeper.state == 2) {
                            useItem(0, 2);
                        }
                        break;
                }
                break;

            case 59:
                lineupMenu.handleKey(i);
                // Right soft key goes back to team select, reloading it.
                if (i == -7) {
                    openTeamSelect();
                }
                break;

            case 61:
                systemMenu.handleKey(i);
                if (i == -7) {
                    closeSystemScreen();
                }
                break;

            case 65:
                judgeMenu.handleKey(i);
                break;

            case 67:
                teamMenu.handleKey(i);
                if (i == -7) {
                    openSystemMenu();
                }
                break;

            case 72:
                switch (i) {
                    case -5:
                    case 53:
                        // Player's target choice: select confirms, and left and right step through
                        // the rows, wrapping at either end.
                        for (int j = 1; j < actors.size() - 1; j++) {
                            if (targets[tacticTarget][2] == ((SpriteState) actors.elementAt(j)).slot) {
                                setActorState((SpriteState) actors.elementAt(j), 2);
                            }
                        }

                        state = 73;
                        break;

                    case -3:
                    case 52:
                        tacticTarget--;
                        if (tacticTarget < 0) {
                            tacticTarget = targets.length - 1;
                        }
                        break;

                    case -4:
                    case 54:
                        tacticTarget++;
                        if (tacticTarget > targets.length - 1) {
                            tacticTarget = 0;
                        }
                        break;
                }
                break;

            case 74:
                selectMenu.handleKey(i);
                if (i == -7) {
                    exitToTitle();
                }
                break;

            case 75:
                startMenu.handleKey(i);
                if (i == -7) {
                    // Backing out of the start submenu returns to the mode menu, which shares its
                    // loaded resources.
                    state = 74;
                }
                break;

            case 76:
                menu.handleKey(i);
                break;
        }
    }

    /**
     * Any key release clears both walk flags, even the release of a non-arrow key.
     */
    public final void keyReleased(int i) {
        if (state == -1) {
            return;
        }
        rightPressed = false;
        leftPressed = false;
    }

    /**
     * Tests the first sprite's collision box against the second sprite's hit box, each offset by
     * its sprite's position and given as {left, top, right, bottom}.
     */
    private boolean ballCollides(SpriteState sprite, SpriteState target) {
        byte actor0[] = sprite.getCollisionBox();
        byte actor1[] = target.getHitBox();
        if (overlap(actor0[0] + sprite.posX, actor0[1] + sprite.posY, actor0[2] + sprite.posX, actor0[3] + sprite.posY, actor1[0] + target.posX, actor1[1] + target.posY, actor1[2] + target.posX, actor1[3] + target.posY)) {
            return true;
        }
        return false;
    }

    /**
     * Edges are inclusive, so boxes that only touch overlap: (0, 0, 4, 4) and (4, 4, 8, 8) give
     * true. A box whose two corners coincide never overlaps anything.
     */
    private static boolean overlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        if (x3 > x2) {
            return false;
        }
        if (x1 > x4) {
            return false;
        }
        if (y3 > y2) {
            return false;
        }
        if (y1 > y4) {
            return false;
        }
        if (x1 == x2 && y1 == y2) {
            return false;
        }
        if (x3 == x4 && y3 == y4) {
            return false;
        }
        return true;
    }

    /**
     * Handles a chosen menu item, telling menus apart by identity. Title: 0 start, 1 sound
     * options, 2 and 3 help pages, 4 exit. Mode menu: 0 untimed and 1 timed quick match, 2 the
     * series submenu, whose 0 starts and 1 continues a series.
     */
    public final void onMenuAction(Object menu, int selected) {
        if (menu == titleMenu) {
            switch (selected) {
                case 0:
                    // Item 0 opens the launcher while launchFlags[0] is 0 and the mode menu
                    // otherwise.
                    if (GameLauncher.launchFlags[0] == 0) {
                        this.menu.show();
                        return;
                    }
                    openSystemMenu();
                    return;

                case 1:
                    state = 54;
                    return;

                case 2:
                case 3: {
                    // Help items 2 and 3 map to helpMessage[0] and [1], wrapped to 156 px
                    // (screenWidth - 20).
                    String lines[] = wrapText(helpMessage[titleMenu.getSelectedIndex() - 2], screenWidth - 20);
                    subMenu = new GridMenu(null, lines, -2, 5, 15, 1, screenWidth);
                    subMenu.enabled = false;
                    subMenu.normalColor = 0xffffff;
                    // Scrolling is turned on only when the text runs past 15 lines.
                    if (lines.length > 15) {
                        subMenu.scrolling = true;
                    }
                    prevState = state;
                    state = 55;
                    return;
                }

                case 4:
                    state = -1;
                    if (music != null) {
                        music.stop();
                    }
                    GameMidlet.exitOrReturn();
                    break;
            }
            return;
        }
        if (menu == selectMenu) {
            switch (selected) {
                case 0:
                    startNewMatch(0);
                    return;

                case 1:
                    startNewMatch(1);
                    return;

                case 2:
                    // runMode is set only here; startNewMatch clears it for quick matches.
                    runMode = true;
                    startMenu.reset();
                    state = 75;
                    break;
            }
            return;
        }
        if (menu == startMenu) {
            switch (selected) {
                case 0:
                    openTeamSelect();
                    return;

                case 1:
                    resumeSavedMatch();
                    break;
            }
            return;
        }
        if (menu == teamMenu) {
            // The opponent starts at team 0, or 1 when the player chose 0, and advanceOpponent
            // walks up from there after each win.
            teamA = selected;
            teamB = 0;
            if (teamB == teamA) {
                teamB++;
            }
            openLineupSelect();
            return;
        }
        if (menu == lineupMenu) {
            lineupA = selected;
            switchState();
            return;
        }
        if (menu == systemMenu) {
            switch (selected) {
                case 0:
                    closeSystemScreen();
                    break;

                case 1:
                    // Only flips the flag; music was stopped on opening this screen and
                    // closeSystemScreen restarts it.
                    muted = !muted;
                    return;

                case 2:
                    returnToTitle();
                    return;

                case 3:
                    state = -1;
                    if (music != null) {
                        music.stop();
                    }
                    GameMidlet.exitOrReturn();
                    return;
            }
            return;
        }
        if (menu == judgeMenu) {
            // With runMode, a win offers next opponent, save or title, a loss only title, and a
            // draw sudden death or title; without runMode every choice exits to the title.
            if (runMode) {
                switch (endingIndex) {
                    case 0:
                        switch (selected) {
                            case 0:
                                this.advanceOpponent();
                                return;

                            case 1:
                                // Saving shows state 56 for 21 paints and then returns to this
                                // judge screen through prevState.
                                saveTimer = 0;
                                saveRecord();
                                prevState = state;
                                state = 56;
                                return;

                            case 2:
                                exitToTitle();
                                break;
                        }
                        return;

                    case 1:
                        exitToTitle();
                        return;

                    case 2:
                        switch (selected) {
                            case 0:
                                startSuddenDeath();
                                return;

                            case 1:
                                exitToTitle();
                                return;

                            default:
                                return;
                        }
                }
                return;
            }
            exitToTitle();
        }
    }

    /**
     * Switches to the loading state and builds nextState's screen on a second thread.
     */
    private void startLoadThread() {
        ready = false;
        Image aimage[] = new Image[1];
        aimage[0] = loadImage("/Image/loading.png");
        FrameData framedata = loadSprite("/Image/loading.bin");
        loadingSprite = new SpriteState(aimage, framedata);
        // the loader starts itself and builds the next screen in the background
        new Thread() {

            private Thread worker;

            {
                // The anonymous Thread subclass is never started itself; its initializer starts a
                // new Thread over this object, whose run calls loadScreen.
                worker = new Thread(this);
                worker.start();
            }

            public final void run() {
                loadScreen(nextState);
            }
        };
        // ready was cleared first, so run stays in state 60 until loadScreen finishes, even if the
        // worker ends before this line runs.
        state = 60;
        loading = true;
    }

    /**
     * Re-enables keys after the new screen is in place and requests garbage collection.
     */
    private void finishLoad() {
        loading = false;
        System.gc();
    }

    /**
     * Runs on the loader thread: frees the previous screen, loads the resources and menus for
     * screen i, then sets ready. Unknown screen numbers load nothing but still set ready.
     */
    public final void loadScreen(int i) {
        clearResources();
        switch (i) {
            default:
                break;

            case 51: {
                mainImage = loadImage("/Image/main/main.png");
                mainKeyImage = loadImage("/Image/main/mainKey.png");
                background = loadImage("/Image/main/mainBg.png");
                foreground = loadImage("/Image/main/mainFg.png");
                iconImages = new Image[2];
                iconImages[0] = loadImage("/Image/main/mainIcon0.png");
                iconImages[1] = loadImage("/Image/main/mainIcon1.png");
                mainText = loadImage("/Image/main/mainText.png");
                selectBg = loadImage("/Image/main/mainSelectBg.png");
                soundImage = loadImage("/Image/main/sound.png");
                soundOnImage = loadImage("/Image/main/isSound.png");
                soundPointImage = loadImage("/Image/main/soundPoint.png");
                sayBg = loadImage("/Image/main/mainSayBg.png");
                sayText = loadImage("/Image/main/mainSayText.png");
                // play is called on every title load, whatever muted holds.
                music.play();
                Image aimage1[] = new Image[5];
                titleMenu = new GridMenu(aimage1, 4, 4, 1, 5);
                break;
            }

            case 59: {
                // Series matches are timed at 90 minutes with time over enabled, and the
                // opponent's lineup starts at 0 before run's rerolls.
                clockSeconds = 0;
                clockMinutes = 90;
                timerRunning = true;
                lineupB = 0;
                idleTimer = 0;
                background = loadImage("/Image/main/mainBg.png");
                rectImage = loadImage("/Image/rect.png");
                lineupText = loadImage("/Image/selectLineupText.png");
                lineupImage = loadImage("/Image/selectLineup.png");
                flagImage = loadImage("/Image/selectFlag.png");
                lineupPoints = new Image[2];
                lineupPoints[0] = loadImage("/Image/selectLineupPoint0.png");
                lineupPoints[1] = loadImage("/Image/selectLineupPoint1.png");
                Image aimage5[] = new Image[4];
                lineupMenu = new GridMenu(aimage5, 4, 4, 2, 2);
                lineupMenu.wrapAround = true;
                break;
            }

            case 67: {
                timerRunning = true;
                background = loadImage("/Image/main/mainBg.png");
                rectImage = loadImage("/Image/rect.png");
                teamText = loadImage("/Image/selectTeamText.png");
                flagImage = loadImage("/Image/selectFlag.png");
                teamNameImage = loadImage("/Image/selectTemaName.png");
                Image aimage4[] = new Image[8];
                teamMenu = new GridMenu(aimage4, 4, 4, 2, 4);
                teamMenu.wrapAround = true;
                break;
            }

            case 69: {
                groundA = loadImage("/Image/ground0.png");
                groundB = loadImage("/Image/ground1.png");
                upFg = loadImage("/Image/upFg.png");
                downFg = loadImage("/Image/downFg.png");
                speedYImage = loadImage("/Image/speedY.png");
                timeImage = loadImage("/Image/time.png");
                redCardImage = loadImage("/Image/redCard.png");
                startFg = loadImage("/Image/startFg.png");
                flagImages = new Image[2];
                flagImages[0] = loadImage("/Image/flag" + teamA + ".png");
                flagImages[1] = loadImage("/Image/flag" + teamB + ".png");
                smallFlagImage = loadImage("/Image/smallFlag.png");
                goalImage = loadImage("/Image/goal.png");

                // i1 tracks the slot number as actors are added in slot order: keeper 0,
                // outfielders 1 to 3, opponent keeper 4, outfielders 5 to 7, ball 8.
                int i1 = 0;
                Image aimage8[] = new Image[2];
                aimage8[0] = loadImage("/Image/body0" + teamA + ".png");
                aimage8[1] = loadImage("/Image/head0" + teamA + ".png");
                FrameData framedata3[] = new FrameData[2];
                framedata3[0] = loadSprite("/Image/goalKeeper0.bin");
                framedata3[1] = loadSprite("/Image/qiuyuan0.bin");
                goalkeeper = new SpriteState(aimage8, framedata3[0]);
                goalkeeper.setStyle(teamA);
                // The player's keeper stands at y 188 near the bottom goal; the opponent's keeper
                // stands at y 45 near the top.
                goalkeeper.posY = screenHeight - 20;
                goalkeeper.slot = 0;
                actors.addElement(goalkeeper);
                // Spacing (176 - 60) / 2 = 58 puts outfielders at x 30, 88 and 146.
                int j1 = (screenWidth - 60) / 2;
                i1++;
                for (int k1 = 1; k1 < 4; k1++) {
                    // A side's three outfielders share its image array and outfield FrameData with
                    // one another.
                    SpriteState spritestate4 = new SpriteState(aimage8, framedata3[1]);
                    spritestate4.setStyle(teamA + 8);
                    spritestate4.slot = i1;
                    spritestate4.posX = 30 + (k1 - 1) * j1;
                    spritestate4.posY = rowPositionsA[lineupA % 4][k1 - 1];
                    actors.addElement(spritestate4);
                    i1++;
                }

                Image aimage9[] = new Image[2];
                aimage9[0] = loadImage("/Image/body1" + teamB + ".png");
                aimage9[1] = loadImage("/Image/head1" + teamB + ".png");
                FrameData framedata4[] = new FrameData[2];
                framedata4[0] = loadSprite("/Image/goalKeeper1.bin");
                framedata4[1] = loadSprite("/Image/qiuyuan1.bin");
                SpriteState spritestate5 = new SpriteState(aimage9, framedata4[0]);
                spritestate5.setStyle(teamB);
                spritestate5.posY = 45;
                spritestate5.slot = 4;
                actors.addElement(spritestate5);
                i1++;

                for (int l1 = 1; l1 < 4; l1++) {
                    SpriteState spritestate6 = new SpriteState(aimage9, framedata4[1]);
                    spritestate6.setStyle(teamB + 8);
                    spritestate6.slot = i1;
                    spritestate6.posX = 30 + (l1 - 1) * j1;
                    spritestate6.posY = rowPositionsB[lineupB % 4][l1 - 1];
                    actors.addElement(spritestate6);
                    i1++;
                }

                Image aimage10[] = new Image[1];
                aimage10[0] = loadImage("/Image/football.png");
                FrameData framedata5 = loadSprite("/Image/football.bin");
                ball = new SpriteState(aimage10, framedata5);
                setActorState(ball, 0);
                ball.slot = 8;
                ball.posX = screenWidth / 2;
                ball.posY = screenHeight / 2;
                actors.addElement(ball);
                Image aimage11[] = new Image[1];
                aimage11[0] = loadImage("/Image/speedX.png");
                FrameData framedata6 = loadSprite("/Image/speedX.bin");
                speedMarker = new SpriteState(aimage11, framedata6);
                Image aimage12[] = new Image[1];
                aimage12[0] = loadImage("/Image/goods.png");
                FrameData framedata7 = loadSprite("/Image/goods.bin");
                goods = new SpriteState(aimage12, framedata7);
                Image aimage13[] = new Image[1];
                aimage13[0] = loadImage("/Image/umpire.png");
                FrameData framedata9 = loadSprite("/Image/umpire.bin");
                umpire = new SpriteState(aimage13, framedata9);
                setActorState(umpire, 0);
                ballDx = 0;
                ballDy = 0;
                ballMoving = false;
                aiming = false;
                kickLocked = false;
                kickPressed = false;
                // Both sides start every match load with three empty item slots.
                storedItems = new int[2][3];
                eventType = 0;
                // teamA and teamB must be 0 to 7 to index teamStats' eight rows.
                maxPower[0] = teamStats[teamA][0];
                minPower[0] = teamStats[teamA][1];
                maxPower[1] = teamStats[teamB][0];
                minPower[1] = teamStats[teamB][1];
                outfieldersLeft = new int[2];
                outfieldersLeft[0] = 3;
                outfieldersLeft[1] = 3;
                textPos = new int[2];
                opponentHoldsBall = false;
                playerHoldsBall = false;
                // The score carries over only into a sudden-death replay.
                if (!suddenDeath) {
                    score = new int[2];
                }
                // ballDown is randomized here but replaced from goalOnBottom when the kickoff
                // starts.
                if (random.nextInt() % 40 > 0) {
                    ballDown = true;
                } else {
                    ballDown = false;
                }
                pauseTimer = 0;
                redCardsSpawned = 0;
                lastToucher = -1;
                drawSprites = true;
                break;
            }

            case 74: {
                background = loadImage("/Image/main/mainBg.png");
                selectPoint = loadImage("/Image/main/selPoint0.png");
                iconImages = new Image[1];
                iconImages[0] = loadImage("/Image/main/selPoint1.png");
                mainText = loadImage("/Image/main/selText.png");
                startText = loadImage("/Image/main/startText.png");
                startPointImage = loadImage("/Image/main/startPoint.png");
                Image aimage2[] = new Image[3];
                selectMenu = new GridMenu(aimage2, 4, 4, 3, 1);
                Image aimage3[] = new Image[2];
                startMenu = new GridMenu(aimage3, 4, 4, 2, 1);
                break;
            }
        }
        ready = true;
    }

    /**
     * serviceRepaints blocks until paint has run, so the game thread draws each frame before its
     * next tick.
     */
    private void repaintFrame() {
        if (state == -1) {
            return;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the current state. The field states also advance timers, meters, the pickup cooldown
     * and the send-off slide, so paint changes game state as well as drawing it.
     */
    public final void paint(Graphics g) {
        if (state == -1) {
            return;
        }
        g.setFont(smallFont);
        switch (state) {
            case 49: {
                g.drawImage(background, 0, 0, 16 | 4);
                // The minus binds tighter than >>, so this is (240 - width) / 2, centring the
                // foreground.
                g.drawImage(foreground, 240 - foreground.getWidth() >> 1, 260, 16 | 4);
                int pop_x = (240 - selectBg.getWidth()) / 2;
                g.drawImage(selectBg, pop_x, 50, 16 | 4);
                int item_y = 50;
                for (int i = 0; i < 5; i++) {
                    if (i == titleMenu.getSelectedIndex()) {
                        // Icon i uses the 20 px column i of the normal or highlighted strip; the
                        // two text strips step 15 and 12 px per item.
                        drawFrame(g, iconImages[1], pop_x + iconX[i], item_y + iconY[i], i * 20, 0, 20, 20);
                    } else {
                        drawFrame(g, iconImages[0], pop_x + iconX[i], item_y + iconY[i], i * 20, 0, 20, 20);
                    }
                }
                drawFrame(g, mainText, (240 - mainText.getWidth()) / 2, 265, 0, titleMenu.getSelectedIndex() * 15, 57, 15);
                g.drawImage(sayBg, 0, 290, 16 | 4);
                drawFrame(g, sayText, (240 - sayText.getWidth()) / 2, 294, 0, titleMenu.getSelectedIndex() * 12, 166, 12);
                return;
            }

            case 50:
                return;

            case 51:
                g.drawImage(mainImage, 0, 0, 16 | 4);
                g.drawImage(mainKeyImage, (240 - mainKeyImage.getWidth()) / 2, 237, 16 | 4);
                return;

            case 53:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(winImage, 0, 0, 16 | 4);
                break;

            case 54:
                g.drawImage(background, 0, 0, 16 | 4);
                g.drawImage(soundImage, (240 - soundImage.getWidth()) / 2, 50, 16 | 4);
                for (int i = 0; i < 2; i++) {
                    drawFrame(g, soundPointImage, 60 + i * 92, 190, 0, 0, 32, 17);
                }

                // The highlight frame (source y 17) marks the on choice at x 60 or the off choice
                // at x 152.
                drawFrame(g, soundPointImage, 60 + (muted ? 1 : 0) * 92, 190, 0, 17, 32, 17);
                for (int i = 0; i < 2; i++) {
                    drawFrame(g, soundOnImage, 70 + i * 92, 192, i * 13, 0, 13, 13);
                }
                break;

            case 55:
                g.setColor(0x75a9);
                g.fillRect(0, 0, 240, 320);
                subMenu.paint(g);
                break;

            case 56:
            case 58:
            case 61:
            case 64:
            case 65:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(groundB, 0, 0, 16 | 4);
                // Centres the 176 by 208 field in 240 by 320: (240 - 176) / 2 = 32 and (320 - 208)
                // / 2 = 56.
                g.translate(32, 56);
                g.drawImage(groundA, 0, 0, 16 | 4);
                int yl[] = new int[actors.size()];
                int zl[] = new int[actors.size()];
                for (int m = 0; m < yl.length; m++) {
                    yl[m] = ((SpriteState) actors.elementAt(m)).posY;
                    zl[m] = m;
                }
                // sort actors by y so nearer ones are drawn last
                int tmp = 0;
                int value = 0;
                // Selection sort on y, carrying actor indices in zl: ys 188, 60 and 145 give zl 1,
                // 2, 0.
                for (int m = 0; m < yl.length - 1; m++) {
                    int t1 = yl[m];
                    int t2 = zl[m];
                    int pos = m;
                    for (int n = m + 1; n < yl.length; n++) {
                        if (yl[n] < t1) {
                            t1 = yl[n];
                            t2 = zl[n];
                            pos = n;
                        }
                    }
                    value = t1;
                    tmp = t2;
                    t1 = yl[m];
                    t2 = zl[m];
                    yl[pos] = t1;
                    zl[pos] = t2;
                    yl[m] = value;
                    zl[m] = tmp;
                }

                // Inactive actors, such as a sent-off outfielder, are skipped.
                for (int m = 0; m < zl.length; m++) {
                    SpriteState actor = (SpriteState) actors.elementAt(zl[m]);
                    if (!actor.active) {
                        continue;
                    }
                    drawActor(g, actor, actor.posX, actor.posY, false, false);
                }

                // cooldown counts down only while state 58 is painted; in the other field states
                // the pickup is parked at (-100, -100).
                if (cooldown > 0 && state == 58) {
                    drawActor(g, goods, goods.posX, goods.posY, false, false);
                    cooldown--;
                } else {
                    goods.posX = -100;
                    goods.posY = -100;
                }
                g.drawImage(upFg, 0, 0, 16 | 4);
                drawDigits(g, timeImage, formatTime(clockMinutes, clockSeconds), 138, 8, 5, 1);
                drawFrame(g, smallFlagImage, 15, 3, teamA * 18, 0, 18, 14);
                drawFrame(g, smallFlagImage, 80, 3, teamB * 18, 0, 18, 14);
                drawDigits(g, timeImage, score[0] + ":" + score[1], 50, 8, 5, 1);
                int downFgY = screenHeight - downFg.getHeight();
                g.drawImage(downFg, 0, downFgY, 16 | 4);
                // Power moves 2 per paint and turns at or past a bound, so it can overshoot by 1:
                // for team 7 (7 to 14) it runs 7, 9, 11, 13, 15 and turns back.
                if (aiming && state == 58) {
                    if (kickPressed) {
                        if (meterDir) {
                            power += 2;
                            if (power >= maxPower[0]) {
                                meterDir = !meterDir;
                            }
                        } else {
                            power -= 2;
                            if (power <= minPower[0]) {
                                meterDir = !meterDir;
                            }
                        }
                    }
                    // Once locked, the aim step sweeps 0 to 8 and back, one step per paint, and
                    // the marker shows the matching frame.
                    if (kickLocked) {
                        if (shotFrame == 8) {
                            meterRising = false;
                        } else if (shotFrame == 0) {
                            meterRising = true;
                        }
                        if (meterRising) {
                            shotFrame++;
                        } else {
                            shotFrame--;
                        }
                        drawSpriteFrame(speedMarker, g, speedMarker.posX, speedMarker.posY, shotFrame, false, false);
                    }
                }
                // The power bar is 63 px wide at maximum power; power 7 of 14 shows 31 px.
                g.setClip(7, downFgY + 15, 63 * power / maxPower[0], 6);
                g.drawImage(speedYImage, 7, downFgY + 15, 16 | 4);
                g.setClip(0, 0, screenWidth, screenHeight);
                for (int m = 0; m < storedItems[0].length; m++) {
                    if (storedItems[0][m] > 0) {
                        // Held player items show the pickup sprite's frame code - 1 in three slots
                        // 23 px apart.
                        drawSpriteFrame(goods, g, 114 + m * 23, downFgY + 26, storedItems[0][m] - 1, false, false);
                    }
                }

                if (state == 72) {
                    // The card is drawn above the target's position captured when the card was
                    // played.
                    g.drawImage(redCardImage, targets[tacticTarget][0] - 4, targets[tacticTarget][1] - 40, 16 | 4);
                }
                if (state == 73) {
                    // The send-off moves the target left by its width each paint and retires it
                    // once x falls below -10, returning to play.
                    for (int m = 1; m < actors.size() - 1; m++) {
                        SpriteState actor = (SpriteState) actors.elementAt(zl[m]);
                        if (actor.slot == targets[tacticTarget][2]) {
                            actor.posX -= actor.width;
                            if (actor.posX < -10) {
                                actor.active = false;
                                state = 58;
                            }
                        }
                    }
                }
                if (state == 70) {
                    pauseTimer++;
                    // Goal banner: the left 80 px frame after a top goal, the right one after a
                    // bottom goal.
                    drawFrame(g, goalImage, (screenWidth - 80) / 2, (screenHeight - goalImage.getHeight()) / 2, (goalOnBottom ? 1 : 0) * 80, 0, 80, 80);
                }
                if (state == 69) {
                    pauseTimer++;
                    if (pauseTimer < 11) {
                        // Flags slide 11 px per paint for 10 paints: at pauseTimer 10 the player's
                        // flag sits at x 66 and the opponent's 110 px right of its start; paints
                        // 11 to 24 hold them with the start text.
                        textPos[0] = screenWidth - pauseTimer * 11;
                        textPos[1] = -flagImages[1].getWidth() + pauseTimer * 11;
                        g.drawImage(flagImages[1], textPos[1], 50, 16 | 4);
                        g.drawImage(flagImages[0], textPos[0], 110, 16 | 4);
                    } else if (pauseTimer < 25) {
                        g.drawImage(flagImages[1], textPos[1], 50, 16 | 4);
                        g.drawImage(flagImages[0], textPos[0], 110, 16 | 4);
                        g.drawImage(startFg, (screenWidth - startFg.getWidth()) / 2, 80, 16 | 4);
                    } else {
                        // The umpire animation completing a cycle sets umpire.cycleDone, which is
                        // what run's state-69 case waits for before play starts.
                        drawActor(g, umpire, screenWidth / 2, screenHeight - 20, false, false);
                    }
                }
                if (state == 71) {
                    timeOverTimer++;
                    g.drawImage(overlayImage, (screenWidth - overlayImage.getWidth()) / 2, (screenHeight - overlayImage.getHeight()) / 2, 16 | 4);
                }

                if (state == 65) {
                    // One button per judge menu row, with that row's text taken from
                    // endingOffsets.
                    for (int m = 0; m < judgeMenu.visibleRows; m++) {
                        if (m == judgeMenu.getSelectedIndex()) {
                            drawFrame(g, endingButtonImage, (screenWidth - endingButtonImage.getWidth()) / 2, 48 + m * 18, 0, 17, 76, 17);
                        } else {
                            drawFrame(g, endingButtonImage, (screenWidth - endingButtonImage.getWidth()) / 2, 48 + m * 18, 0, 0, 76, 17);
                        }
                        drawFrame(g, endingText, (screenWidth - endingText.getWidth()) / 2, 50 + m * 18, 0, endingOffsets[endingIndex][m], 49, 13);
                    }

                    g.drawImage(judgeImage, (screenWidth - judgeImage.getWidth()) / 2, screenHeight / 2 + 40, 16 | 4);
                }

                if (state == 61) {
                    for (int i = 0; i < 4; i++) {
                        if (i == systemMenu.getSelectedIndex()) {
                            drawFrame(g, systemCursor, (screenWidth - systemCursor.getWidth()) / 2, 50 + i * 22, 0, 17, 76, 17);
                        } else {
                            drawFrame(g, systemCursor, (screenWidth - systemCursor.getWidth()) / 2, 50 + i * 22, 0, 0, 76, 17);
                        }
                        drawFrame(g, systemText, (screenWidth - systemText.getWidth()) / 2, 52 + i * 22, 0, i * 13, 56, 13);
                    }
                    // Sound indicator in the second row: frame 0 with sound on, frame 1 when
                    // muted.
                    drawFrame(g, systemSoundImage, screenWidth / 2 + 15, 74, (muted ? 1 : 0) * 13, 0, 13, 13);
                    drawFrame(g, soundIcon, 4, screenHeight - soundIcon.getHeight() - 2, 0, 0, 15, 13);
                    drawFrame(g, soundIcon, screenWidth - 19, screenHeight - soundIcon.getHeight() - 2, 15, 0, 15, 13);
                }
                if (state == 56) {
                    // The saving message shows for 21 paints, then the previous state returns.
                    saveTimer++;
                    g.setColor(0xffffff);
                    g.drawString("\u6b63\u5728\u4fdd\u5b58", (screenWidth - g.getFont().stringWidth("\u6b63\u5728\u4fdd\u5b58")) / 2, screenHeight / 2, 16 | 4);
                    if (saveTimer > 20) {
                        state = prevState;
                        return;
                    }
                }
                return;
            }

            case 57:
                // Sound prompt: icons for the left and right soft keys sit in the bottom corners.
                g.setColor(13395711);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(soundImage, (240 - soundImage.getWidth()) / 2, 70, 16 | 4);
                drawFrame(g, soundIcon, 4, 320 - soundIcon.getHeight() - 2, 0, 0, 15, 13);
                drawFrame(g, soundIcon, 221, 320 - soundIcon.getHeight() - 2, 30, 0, 15, 13);
                return;

            case 59:
                g.drawImage(background, 0, 0, 16 | 4);
                drawTiled(g, rectImage, 72, 11, 96, 24, 0);
                g.drawImage(lineupText, (240 - lineupText.getWidth()) / 2, 16, 16 | 4);
                // Flags come from a 4 by 2 grid of 34 by 26 cells: team 5 is column 1, row 1,
                // source (34, 26).
                drawFrame(g, flagImage, 15, 40, teamA % 4 * 34, teamA / 4 * 26, 34, 26);
                drawFrame(g, flagImage, 192, 40, teamB % 4 * 34, teamB / 4 * 26, 34, 26);
                g.translate(36, 0);
                for (int i = 0; i < 2; i++) {
                    for (int i1 = 0; i1 < 2; i1++) {
                        drawFrame(g, lineupImage, 10 + 78 * i1, 90 + 65 * i, i1 * 69, i * 46, 69, 46);
                    }
                }
                // lineupPoints[0] marks the player's highlighted lineup and lineupPoints[1] the
                // opponent's current random one.
                g.drawImage(lineupPoints[0], flagX[lineupMenu.getSelectedIndex()], flagY[lineupMenu.getSelectedIndex()], 16 | 4);
                g.drawImage(lineupPoints[1], flagX[lineupB], flagY[lineupB], 16 | 4);
                g.translate(-36, 0);
                break;

            case 60:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawActor(g, loadingSprite, 200, 300, false, false);
                return;

            case 67:
                g.drawImage(background, 0, 0, 16 | 4);
                g.translate(30, 0);
                drawTiled(g, rectImage, 40, 11, 96, 24, 0);
                drawTiled(g, rectImage, 0, 82, screenWidth, 104, 0);
                g.drawImage(teamText, (screenWidth - teamText.getWidth()) / 2, 16, 16 | 4);
                drawFrame(g, teamNameImage, (screenWidth - teamNameImage.getWidth()) / 2, 45, 0, teamMenu.getSelectedIndex() * 25, 58, 25);
                for (int i = 0; i < 2; i++) {
                    for (int i1 = 0; i1 < 4; i1++) {
                        drawFrame(g, flagImage, 10 + 42 * i1, 101 + 40 * i, i1 * 34, i * 26, 34, 26);
                    }
                }
                g.setColor(0xffff00);
                // The yellow frame surrounds the selected flag on the same 42 by 40 grid as the
                // flags.
                g.drawRect(9 + teamMenu.getSelectedIndex() % 4 * 42, 100 + teamMenu.getSelectedIndex() / 4 * 40, 35, 27);
                g.translate(-30, 0);
                break;

            case 68:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(pauseImage, (240 - pauseImage.getWidth()) / 2, (320 - pauseImage.getHeight()) / 2, 16 | 4);
                break;

            case 74:
            case 75:
                g.drawImage(background, 0, 0, 16 | 4);
                for (int i = 0; i < 3; i++) {
                    if (i == selectMenu.getSelectedIndex()) {
                        g.drawImage(iconImages[0], 0, 50 + i * 20, 16 | 4);
                        drawFrame(g, mainText, 45, 52 + i * 20, 0, i * 13, 60, 13);
                    } else {
                        g.drawImage(selectPoint, 0, 50 + i * 20, 16 | 4);
                        drawFrame(g, mainText, 35, 52 + i * 20, 0, i * 13, 60, 13);
                    }
                }

                if (state == 75) {
                    for (int i = 0; i < 2; i++) {
                        if (i == startMenu.getSelectedIndex()) {
                            drawFrame(g, startPointImage, (240 - startPointImage.getWidth()) / 2, 120 + i * 20, 0, 17, 76, 17);
                        } else {
                            drawFrame(g, startPointImage, (240 - startPointImage.getWidth()) / 2, 120 + i * 20, 0, 0, 76, 17);
                        }
                        drawFrame(g, startText, (240 - startText.getWidth()) / 2, 122 + i * 20, 0, i * 13, 59, 13);
                    }
                }
                break;

            case 76:
                menu.paint(g);
                return;

            default:
                return;
        }
        // States that break out of the switch (53, 54, 55, 59, 67, 68, 74 and 75) also get the
        // right soft-key icon; states that return do not.
        drawFrame(g, soundIcon, 221, 320 - soundIcon.getHeight() - 2, 15, 0, 15, 13);
    }

    /**
     * Draws once more, frees everything and loads the title through the splash screen.
     */
    private void returnToTitle() {
        repaintFrame();
        clearResources();
        systemMenu = null;
        System.gc();
        exitToTitle();
    }

    /**
     * Opens the in-game system menu in place, without the loader: music stops and drawSprites
     * false freezes the field's animations behind it, while run does no play logic in state 61.
     */
    private void openSystemScreen() {
        music.stop();
        systemCursor = loadImage("/Image/main/startPoint.png");
        systemText = loadImage("/Image/system/systemText.png");
        systemSoundImage = loadImage("/Image/system/systemSound.png");
        Image aimage[] = new Image[4];
        systemMenu = new GridMenu(aimage, 0, 0, 4, 1);
        drawSprites = false;
        state = 61;
    }

    /**
     * Frees the system menu's images and returns straight to play (58), restarting music and
     * animations.
     */
    private void closeSystemScreen() {
        systemCursor = null;
        systemText = null;
        systemSoundImage = null;
        systemMenu = null;
        System.gc();
        music.play();
        drawSprites = true;
        state = 58;
    }

    /**
     * Remembers the state to return to; the right soft key in state 68 calls resumeGame.
     */
    private void pauseGame() {
        if (music != null) {
            music.stop();
        }
        pauseImage = loadImage("/Image/system/pause.png");
        pauseReturnState = state;
        state = 68;
    }

    private void resumeGame() {
        pauseImage = null;
        System.gc();
        // Music stays off when returning to the system screen, which stopped it on opening.
        if (pauseReturnState != 61) {
            music.play();
        }
        state = pauseReturnState;
        pauseReturnState = -1;
    }

    /**
     * Draws the width by height region at (sourceX, sourceY) of an image at (x, y) by clipping and
     * offsetting the whole image, then resets the clip to 240 by 320.
     */
    private static void drawFrame(Graphics g, Image image, int x, int y, int sourceX, int sourceY, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - sourceX, y - sourceY, 16 | 4);
        g.setClip(0, 0, 240, 320);
    }

    // reads a UTF-16 text resource, skipping its byte order mark, one entry per line
    private static String[] readLines(String fileName) {
        StringBuffer stringbuffer = new StringBuffer();
        Vector vector = new Vector();
        DataInputStream datainputstream = openStream(fileName);
        try {
            // The two skipped bytes are the byte order mark; readChar then reads big-endian UTF-16
            // units.
            datainputstream.skip(2L);
            char c;
            // The loop ends when readChar throws at end of stream, which the catch absorbs; text
            // after the last '\n' is not added.
            while ((c = datainputstream.readChar()) != -1) {
                if (c == '\n') {
                    // The character before each '\n' is dropped, so lines are expected to end in a
                    // two-character break such as CR LF.
                    stringbuffer.deleteCharAt(stringbuffer.length() - 1);
                    vector.addElement(stringbuffer.toString());
                    stringbuffer.delete(0, stringbuffer.length());
                } else {
                    stringbuffer.append(c);
                }
            }
        } catch (Exception _ex) {
        } finally {
            closeStream(datainputstream);
        }
        String astring[] = new String[vector.size()];
        for (int j = 0; j < astring.length; j++) {
            astring[j] = (String) vector.elementAt(j);
        }

        return astring;
    }

    private static DataInputStream openStream(String filename) {
        // The path is absolute, so it resolves from the root of the jar.
        // A missing resource yields a stream over null, which fails on its first read.
        return new DataInputStream(String.class.getResourceAsStream(filename));
    }

    private static void closeStream(DataInputStream datainputstream) {
        try {
            // Close errors are ignored, and each close is followed by a garbage collection
            // request.
            datainputstream.close();
            System.gc();
        } catch (Exception _ex) {
        }
    }
}
