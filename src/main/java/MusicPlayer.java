import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The looping background tune, played through MMAPI. SoccerCanvas.musicOn is true while the
 * sound is off, so play stays silent then. A tune that the phone cannot play leaves the game
 * silent.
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
        if (player == null || SoccerCanvas.musicOn) {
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
