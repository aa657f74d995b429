// Stand-in for the giraffeplayer2 video player library that hands playing on to android.media.MediaPlayer.
package tcking.github.com.giraffeplayer2;

/**
 * Holds the player last started and the default VideoInfo whose options the players take.
 */
public class PlayerManager {
    private static final PlayerManager INSTANCE = new PlayerManager();
    private final VideoInfo defaultVideoInfo = new VideoInfo(null);
    private GiraffePlayer currentPlayer;

    private PlayerManager() {}

    public static PlayerManager getInstance() {
        return INSTANCE;
    }

    public GiraffePlayer getCurrentPlayer() {
        return currentPlayer;
    }

    public VideoInfo getDefaultVideoInfo() {
        return defaultVideoInfo;
    }

    void setCurrentPlayer(GiraffePlayer player) {
        currentPlayer = player;
    }
}
