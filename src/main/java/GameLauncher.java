import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;

/**
 * The purchase gate before mode select. An unpaid copy shows the notice in state 76; confirming
 * pays with three text messages, and only when all three are sent is the copy marked paid.
 */
public final class GameLauncher {
    /**
     * launchFlags[0] is 1 once the copy is paid; it persists in a record store of its own.
     */
    public static int[] launchFlags = new int[1];
    public String[] lines;

    /**
     * Reads the stored flag and has quitting show the info form.
     */
    public static void init() {
        try {
            RecordStore store = RecordStore.openRecordStore("launchFlags", true);
            if (store.getNumRecords() > 0) {
                launchFlags[0] = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        GameMidlet.formShown = true;
    }

    private static void storeFlags() {
        try {
            byte[] flags = {(byte) launchFlags[0]};
            RecordStore store = RecordStore.openRecordStore("launchFlags", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, flags, 0, flags.length);
            } else {
                store.addRecord(flags, 0, flags.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void show() {
        lines = SoccerCanvas.wrapText(GameStrings.noticeTexts[0] + GameStrings.noticeTexts[1] + GameStrings.noticeTexts[2], 220);
        SoccerCanvas.state = 76;
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 6, 4 + i * SoccerCanvas.smallFont.getHeight(), 16 | 4);
        }
    }

    /**
     * A select key pays and goes on to mode select; a refused send, or the right soft key, returns
     * to the title menu.
     */
    public final void handleKey(int key) {
        if (SoccerCanvas.isSelectKey(key)) {
            if (sendMessages()) {
                launchFlags[0] = 1;
                storeFlags();
                GameMidlet.gameCanvas.openSystemMenu();
                return;
            }
            SoccerCanvas.state = 49;
        } else if (key == -7) {
            SoccerCanvas.state = 49;
        }
    }

    private static boolean sendMessages() {
        try {
            for (int i = 0; i < 3; i++) {
                MessageConnection connection = (MessageConnection) Connector.open(GameStrings.smsUrl);
                connection.send(connection.newMessage(MessageConnection.TEXT_MESSAGE));
                connection.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
