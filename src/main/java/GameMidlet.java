/*
 * Runs the MIDlet lifecycle. The first startApp builds the soccer canvas, caches the Display,
 * calls GameLauncher.init and then shows the canvas. A resume after pauseApp only clears the
 * paused flag. Static fields expose the canvas, display and running instance, so other classes can
 * switch screens or quit through exitOrReturn. A lazily built info form carries a visit command
 * and an exit command: visit opens the server address on its own thread and then calls
 * exitOrReturn, and formShown decides whether exitOrReturn shows that form or ends the
 * application.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements CommandListener {
    /**
     * Separates the first startApp from a resume after pauseApp, so the game is built only once.
     */
    private boolean paused = false;
    public static SoccerCanvas gameCanvas;
    public static Display display;
    public static GameMidlet instance;
    private Form mainForm;
    private StringItem infoItem;
    private Command visitCommand;
    private Command exitCommand;
    /**
     * When true, exitOrReturn shows the info form instead of quitting. Both form commands clear it
     * first, so pressing either one ends the MIDlet.
     */
    public static boolean formShown = false;

    private void initialize() {
        instance = this;
        formShown = false;
        gameCanvas = new SoccerCanvas();
        display = Display.getDisplay(this);
        // Runs after instance, gameCanvas and display are assigned, so code reached from here can
        // already use those static fields.
        GameLauncher.init();
    }

    public static void showCanvas() {
        display.setCurrent(gameCanvas);
    }

    public final void setScreen(Alert alert, Displayable displayable) {
        Display display = getDisplay();
        // A null alert means a plain screen switch, because Display.setCurrent with an Alert
        // argument does not accept a null alert.
        if (alert == null) {
            display.setCurrent(displayable);
            return;
        }
        display.setCurrent(alert, displayable);
    }

    public final Form getMainForm() {
        if (mainForm == null) {
            mainForm = new Form("wap", new Item[]{getInfoItem()});
            mainForm.addCommand(getVisitCommand());
            mainForm.addCommand(getExitCommand());
            mainForm.setCommandListener(this);
        }
        return mainForm;
    }

    public final StringItem getInfoItem() {
        if (infoItem == null) {
            infoItem = new StringItem(" ", "更多精彩游戏,请访问: 星光工作室\r\nwap.starlight.example\r\nweb:www.starlight.example");
        }
        return infoItem;
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only commands from the info form are handled; commands from any other screen are
        // ignored.
        if (displayable == mainForm) {
            if (command == exitCommand) {
                formShown = false;
                exitOrReturn();
            } else if (command == visitCommand) {
                getInstance().openWebsite();
            }
        }
    }

    public final Command getVisitCommand() {
        if (visitCommand == null) {
            visitCommand = new Command("访问", Command.OK, 0);
        }
        return visitCommand;
    }

    public final Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("退出", Command.EXIT, 0);
        }
        return exitCommand;
    }

    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

    // Quits the MIDlet unless the info form is to be shown instead
    public static void exitOrReturn() {
        if (!formShown) {
            // Clears the current screen before destroyApp and notifyDestroyed end the application.
            instance.setScreen(null, null);
            instance.destroyApp(true);
            instance.notifyDestroyed();
            return;
        }
        instance.setScreen(null, instance.getMainForm());
    }

    public void startApp() {
        // The platform calls startApp again after pauseApp, and skipping initialize keeps the
        // running game instead of building a new canvas.
        if (!paused) {
            initialize();
            showCanvas();
        }
        paused = false;
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    public final void openWebsite() {
        // platformRequest can block, so it runs off the event thread. Any exception is swallowed,
        // and either way formShown is cleared so exitOrReturn then quits.
        new Thread() {
            public final void run() {
                try {
                    platformRequest(GameStrings.serverUrl);
                } catch (Exception e) {
                }
                formShown = false;
                GameMidlet.exitOrReturn();
            }
        }.start();
    }
}
