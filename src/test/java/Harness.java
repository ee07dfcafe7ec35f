import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's Headless mode and reaches its classes through the MIDlet
 * class loader. Keys go through the emulator's event queue, so they are serialized with paint.
 */
public abstract class Harness {
    protected ClassLoader loader;
    protected Object midlet;
    protected Object canvas;
    protected DisplayAccess display;

    @Before
    public void startMidlet() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "GameMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        assertTrue("the game runs in the MIDlet class loader", loader != getClass().getClassLoader());
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        canvas = get("GameMidlet", null, "gameCanvas");
        waitState(57);
    }

    @After
    public void stopMidlet() throws Exception {
        set("state", (byte) -1);
    }

    protected Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    protected Object get(String cls, Object target, String name) throws Exception {
        return field(cls(cls), name).get(target);
    }

    protected void set(String cls, Object target, String name, Object value) throws Exception {
        field(cls(cls), name).set(target, value);
    }

    /** A field of the canvas, static or not. */
    protected Object get(String name) throws Exception {
        return get("SoccerCanvas", canvas, name);
    }

    protected int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    protected boolean flag(String name) throws Exception {
        return (Boolean) get(name);
    }

    protected void set(String name, Object value) throws Exception {
        set("SoccerCanvas", canvas, name, value);
    }

    /** A field of an actor, GridMenu or other object of the game. */
    protected Object of(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    protected int numOf(Object target, String name) throws Exception {
        return ((Number) of(target, name)).intValue();
    }

    protected void setOf(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    protected Object actor(int slot) throws Exception {
        return ((Vector<?>) get("actors")).elementAt(slot);
    }

    protected Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    protected int state() throws Exception {
        return num("state");
    }

    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected void waitState(final int s) throws Exception {
        waitFor("state " + s, () -> state() == s);
    }

    protected void key(int... codes) {
        for (int code : codes) {
            display.keyPressed(code);
            display.keyReleased(code);
        }
    }

    /** Sound prompt, title picture, title menu. */
    protected void toTitle() throws Exception {
        key(-6);
        waitState(51);
        key(53);
        waitState(49);
    }

    /** The copy set to paid by the test alone, then Start: mode select. */
    protected void toModeSelect() throws Exception {
        toTitle();
        ((int[]) get("GameLauncher", null, "launchFlags"))[0] = 1;
        key(-5);
        waitState(74);
    }

    /** Mode select, team sequence: the start submenu. */
    protected void toStartMenu() throws Exception {
        toModeSelect();
        key(-2, -2, -5);
        waitState(75);
    }

    /** A new run: team select. */
    protected void toTeamSelect() throws Exception {
        toStartMenu();
        key(-5);
        waitState(67);
    }

    protected void waitCursor(final String menu, final int at) throws Exception {
        waitFor(menu + " cursor " + at, () -> numOf(get(menu), "cursor") == at);
    }

    /** Mode select item 0 (single match, no clock) or 1 (timed), through the kickoff to play. */
    protected void toMatch(int mode) throws Exception {
        toModeSelect();
        if (mode == 1) {
            key(-2);
        }
        key(-5);
        waitState(58);
    }

    /**
     * Pauses play with the right soft key while a test arranges a case, then resumes it unless
     * the case left the pause itself.
     */
    protected void paused(Callable<Void> arrange) throws Exception {
        key(-7);
        waitState(68);
        arrange.call();
        if (state() == 68) {
            key(-7);
            waitState(58);
        }
    }

    /** Stops the ball at the centre with nobody holding it, every actor idle, keepers centred. */
    protected Void calm() throws Exception {
        setOf(get("goalkeeper"), "posX", 88);
        setOf(actor(4), "posX", 88);
        set("ballMoving", false);
        set("matchActive", false);
        set("playerHoldsBall", false);
        set("opponentHoldsBall", false);
        for (int i = 0; i < 9; i++) {
            call(cls("SoccerCanvas"), "setActorState", actor(i), 0);
        }
        moveBall(88, 104, false, 0);
        set("ballMoving", false);
        return null;
    }

    /** Sets the ball moving straight up or down from (x, y). */
    protected void moveBall(int x, int y, boolean down, int dy) throws Exception {
        Object ball = get("ball");
        setOf(ball, "posX", x);
        setOf(ball, "posY", y);
        set("ballDx", 0);
        set("ballDy", dy);
        set("ballDown", down);
        set("ballMoving", true);
    }

    /** Sends the ball over the opponent's goal line, away from his keeper. */
    protected void shootAtTheTop() throws Exception {
        paused(() -> {
            calm();
            moveBall(40, 36, false, 10);
            return null;
        });
    }

    /** Drops the ball onto the player's keeper, who catches it. */
    protected void holdBall() throws Exception {
        paused(() -> {
            calm();
            Object keeper = get("goalkeeper");
            moveBall(numOf(keeper, "posX"), numOf(keeper, "posY") - 30, true, 2);
            return null;
        });
        waitFor("the keeper holds the ball and the power meter runs", () -> flag("playerHoldsBall") && flag("kickPressed"));
    }
}
