import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds through javax.microedition.media, sound i from the resource /sound<i>.wav.
 * Nothing here throws: a sound that cannot be loaded or played stays silent.
 */
public class SoundPlayer {
	private Player[] players;

	public void init(int count) {
		players = new Player[count];
	}

	public void prepare(int index) {
		try {
			if (players[index] == null) {
				players[index] = Manager.createPlayer(getClass().getResourceAsStream("/sound" + index + ".wav"), "audio/x-wav");
				players[index].prefetch();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Zero or negative loop counts repeat until stopped.
	 */
	public void play(int index, int loops) {
		try {
			players[index].stop();
			players[index].setLoopCount(loops > 0 ? loops : -1);
			players[index].start();
		} catch (Exception e) {
		}
	}

	/**
	 * Index -1 stops every sound.
	 */
	public void stop(int index) {
		for (int i = players.length; i-- != 0;) {
			if (index == -1 || index == i) {
				try {
					players[i].stop();
				} catch (Exception e) {
				}
			}
		}
	}

	public void stopAll() {
		stop(-1);
	}
}
