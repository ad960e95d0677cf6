/*
 * Plays looping MIDI music through one Player held by a lazily created singleton. play loads and
 * starts the track for an id, and stop, halt, reset and release tear the Player down. halt keeps
 * currentTrack, so resume builds a new Player and starts that track again from the beginning.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

	private int currentTrack;
	private Player player;
	private static MusicPlayer instance;

	private MusicPlayer() {
		this.currentTrack = -1;
	}

	public static MusicPlayer getInstance() {
		if (MusicPlayer.instance == null) {
			MusicPlayer.instance = new MusicPlayer();
		}
		return MusicPlayer.instance;
	}

	public final void reset() {
		release();
		stop();
	}

	public final synchronized void stop() {

		if (player == null) {
			return;
		}

		try {
			if (player != null) {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				player.deallocate();
				player.close();
				player = null;
			}
		} catch (Exception e) {
		}

	}

	public final synchronized void play(int id) {

		try {

			// Switching ids drops the old Player. A negative id stops the music, and because it is
			// stored, resume then does nothing either.
			if (currentTrack != id) {
				stop();
				this.currentTrack = id;
			}

			if (currentTrack < 0) {
				return;
			}

			if (player == null) {
				// Id 0 loads the intro tune; any other non-negative id loads the shared background
				// tune.
				switch (id) {
				case 0:
					this.player = createPlayer("/s/intro.mid", "audio/midi");
					break;
				default:
					this.player = createPlayer("/s/bg.mid", "audio/midi");
					break;
				}
			}

			if (player == null || player.getState() == Player.STARTED) {
				return;
			}

			// A loop count of -1 repeats the track without end.
			player.setLoopCount(-1);
			player.start();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public final synchronized void halt() {
		stop();
	}

	public final synchronized void resume() {
		play(currentTrack);
	}

	private synchronized void release() {
		stop();
	}

	private Player createPlayer(String path, String type) {

		Player player = null;

		try {
			InputStream is = getClass().getResourceAsStream(path);
			player = Manager.createPlayer(is, type);
			player.prefetch();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return player;

	}

}
