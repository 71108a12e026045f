import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: plays one of GameEngine.musicTracks at a time, looping, through MMAPI.
 */
public class MusicPlayer {
	static Player player;
	static int volume;

	/**
	 * Stops what plays and starts track from its beginning, looping at the given volume (0-100);
	 * the track starts at once, so startTime and fadeTime are not used.
	 */
	public void startFade(int track, long startTime, int fadeTime, int volume) {
		reset();
		MusicPlayer.volume = volume;
		try {
			// On any failure the error is only printed and no music plays.
			player = Manager.createPlayer(getClass().getResourceAsStream(GameEngine.musicTracks[track]), "audio/midi");
			player.realize();
			// A loop count of -1 repeats forever.
			player.setLoopCount(-1);
			setVolume(volume);
			player.start();
		} catch (Exception e) {
			System.out.println("music error: " + e);
		}
	}

	public void stopFade() {
		reset();
	}

	public void setVolume(int volume) {
		MusicPlayer.volume = volume;
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				// The MMAPI volume level runs from 0 to 100.
				control.setLevel(volume);
			}
		}
	}

	static void reset() {
		if (player != null) {
			// Closing releases the player. With it null, setVolume only records the volume.
			player.close();
			player = null;
		}
	}
}
