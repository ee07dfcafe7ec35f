import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The looping background tune, played through MMAPI. play stays silent while SoccerCanvas.muted
 * is set. A tune that the phone cannot play leaves the game silent.
 */
public final class MusicPlayer {
    private Player player;

    public MusicPlayer(String fileName, String contentType) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(fileName), contentType);
            player.setLoopCount(-1);
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    public final void play() {
        if (player == null || SoccerCanvas.muted) {
            return;
        }
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    public final void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
    }
}
