/*
 * Holds two MP3 resource Players, a one-shot pickup sound and a looping menu track, and starts,
 * stops and closes them on request. Loading realizes and prefetches each Player and swallows
 * failures, so a field may stay null or unprefetched; startPlayer then does nothing, and the stop
 * and close methods catch whatever is thrown. The class registers itself on each Player to rewind
 * it when media ends.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidletHost
implements PlayerListener {

	private String pickupSoundPath = "/mp3/pickup-sound2.mp3";
	private String menuSoundPath = "/mp3/menu2.mp3";
	private Player pickupPlayer;
	private Player menuPlayer;

	/**
	 * Only one Player is loaded here: loadMenu is ignored when loadPickup is true, and only the
	 * menu track is started.
	 */
	public MidletHost(boolean loadPickup, boolean loadMenu) {
		if (loadPickup) {
			loadPickupPlayer(pickupSoundPath, "audio/mpeg");
		} else if (loadMenu) {
			loadMenuPlayer(menuSoundPath, "audio/mpeg");
			startPlayer(menuPlayer);
		}
	}

	/**
	 * Only reloads the menu Player; playback starts through playMusic.
	 */
	public final void loadMusic() {
		loadMenuPlayer(menuSoundPath, "audio/mpeg");
	}

	public final void loadSound() {
		loadPickupPlayer(pickupSoundPath, "audio/mpeg");
	}

	public final void releaseMusic() {
		if (menuPlayer != null) {
			try {
				menuPlayer.close();
			}
			catch (Exception e) {}
		}
	}

	public final void releaseSound() {
		if (pickupPlayer != null) {
			try {
				pickupPlayer.close();
			}
			catch (Exception e) {}
		}
	}

	private void loadMenuPlayer(String resource, String type) {
		try {
			menuPlayer = createPlayer(resource, type);
			if (menuPlayer != null) {
				menuPlayer.setLoopCount(255);
			}
		}
		catch (Exception e) {}
	}

	private void loadPickupPlayer(String resource, String type) {
		try {
			pickupPlayer = createPlayer(resource, type);
		}
		catch (Exception e) {}
	}

	/**
	 * Realize and prefetch bring the Player to PREFETCHED, the one state startPlayer will start;
	 * after an exception the Player, if it was created, is returned anyway.
	 */
	private Player createPlayer(String resource, String type) {
		Player player = null;
		try {
			InputStream input = getClass().getResourceAsStream(resource);
			player = Manager.createPlayer(input, type);
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
		}
		catch (Exception e) {
			System.out.println("Could not load sound in " + resource);
			System.out.println(e.getClass());
			System.out.println(e.getMessage());
		}
		return player;
	}

	public final void playSound() {
		startPlayer(pickupPlayer);
	}

	public final void playMusic() {
		startPlayer(menuPlayer);
	}

	public final void stopMusic() {
		try {
			menuPlayer.stop();
		}
		catch (Exception e) {}
	}

	public final void stopSound() {
		try {
			pickupPlayer.stop();
		}
		catch (Exception e) {}
	}

	private static void startPlayer(Player player) {
		if (player != null
		 && player.getState() == Player.PREFETCHED) {
			try {
				player.start();
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Stopping and seeking to zero leaves the Player ready to play again from the start.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		if (event == PlayerListener.END_OF_MEDIA) {
			try {
				player.stop();
				player.setMediaTime(0);
			}
			catch (Exception e) {}
		}
	}
}
