/*
 * Turns platform key presses into held action flags and plays game sounds, mostly through static
 * members that the game thread polls. keyPressed and keyReleased map key codes to action indexes
 * in keyHeld, which isKeyHeld, anyKeyHeld and clearKeys read and reset; a press first clears every
 * action, so only the latest key counts. Sound goes through SoundPlayer when the media Manager
 * class loads, except index 10, and otherwise through Sound objects that loadSounds builds from
 * the encoded strings.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class InputSoundCanvas extends FullCanvas {
	/**
	 * Set once in the static block; true only when Class.forName finds the media Manager and a
	 * SoundPlayer is built without an exception.
	 */
	private static final boolean mediaAvailable;
	private static SoundPlayer mediaPlayer;
	public static boolean soundEnabled;
	private static final String[] encodedSounds;
	private static Sound[] sounds;
	/**
	 * The Sound started last on the fallback path; stopSound clears it after stopping it.
	 */
	private static Sound currentSound;
	public static boolean swapSoftKeys;
	private static int keyCount;
	private static boolean[] keyHeld;
	private static final int[] keyCodes;
	private static final int[][] keyActions;

	static {
		boolean available = false;
		try {
			Class.forName("javax.microedition.media.Manager");
			mediaPlayer = new SoundPlayer();
			available = true;
		} catch (Exception e) {
		}
		mediaAvailable = available;

		soundEnabled = true;
		
		encodedSounds = new String[]{"ACEKDKEFNAAEAAMLCCJCKICAMDIICAMFBFECEIDBEFBIJCAMFBDGCEIDBEEJIJCAMCKICAMDIICAMFBFECEIDBEFJIJCAMFBHGCEIDBEGBIJCAMCLACBACLACBAFBFICEIEBEFGAJCBACNACBACNACBAFBGICEIEBEFKAJCBACKICAMDIICAMFBFECEIDBEFBIJCAMFBDGCEIDBEEJIJCAMFBFICEIEBEFGAJCBAFBFICEIEAKJFEFFIAA", "ACEKDKEFNAAEAACHCCKCNAEJAIBGIBAKBGIBAICILEBCECIFKAECAFKAECAKCLAAAA", "ACEKDKEFNAAEAACFCCJCLACBAFBFICEIFALEAIEBEFKAJCBECPACBAFBHIAAAA", "ACEKDKEFNAAEAACPCCKCNAEJAICILEBCECIKCNAEJAIBGCBAKCIIMBCECAKCNAEJAIAAAA", "ACEKDKEFNAAEAADBBMJDBACLADBBDBBDBACBEDBACBEDBECBEDBECBECPACNACPADBADDADFECBEDHECBEDJEAAA", "ACEKDKEFNAAEAABNCCKCDAEJIIBDIBAIBMIBHIBCIBAIBLIBGIBBIAAA", "ACEKDKEFNAAEAACJBMLDBEDBEEJAKCMMFBCECALDBEEJAICMMFBCEBILDBEAAA", "ACEKDKEFNAAEAACJCAJDBACBADBACBADBACBACCEDAMCBECOMCBECMMCBECKMCBECIMCGMDAIAAA", "ACEKDKEFNAAEAAGDCAJCOMDGMFBEGCEIDAKDBEFBIJCAMCIMCAMFBEGCEIDAKDAIDBEFBIJCIMCAMCOMDGMFBCGCEIDAJDBEEJIJCAMCEMCAMFBCGCEIDAJDAIDBEEJIJCEMAA", "ACEKDKEFNAAEAABDCGJCCMCFACHACBECHECBECHEAA", "ACEKDKEFNAAEAABFBMJDBECBEDFECBEFBBIBDKBFGAAA"};
		swapSoftKeys = true;
		keyCount = 19;
		keyHeld = new boolean[keyCount];
		// keyCodes and keyActions are parallel. Code i sets every action in keyActions[i]. Digits
		// 2, 4, 5, 6 and 8 share actions 10, 12, 14, 13 and 11 with codes -1, -3, -5, -4 and -2.
		keyCodes = new int[]{KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, -1, -2, -3, -4, -5, -7, -6, KEY_POUND, KEY_STAR};
		keyActions = new int[][]{{0}, {1}, {2, 10}, {3}, {4, 12}, {5, 14}, {6, 13}, {7}, {8, 11}, {9}, {10}, {11}, {12}, {13}, {14}, {15}, {16}, {17}, {18}};
	}

	public static void loadSounds() {
		sounds = new Sound[encodedSounds.length];

		for (int i = 0; i < encodedSounds.length; ++i) {
			sounds[i] = createSound(encodedSounds[i]);
			++MainCanvas.animFrame;
		}

		if (mediaAvailable) {
			mediaPlayer.init(10);
		}

	}

	/**
	 * Does nothing while soundEnabled is false. Index 10 always uses the Sound objects; there a
	 * loops value of 0 or less becomes Integer.MAX_VALUE, and the previous sound is stopped first
	 * only when media is absent.
	 */
	public static void playSound(int soundIndex, int loops) {
		if (soundEnabled) {
			if (mediaAvailable && soundIndex != 10) {
				mediaPlayer.prepare(soundIndex);
				mediaPlayer.play(soundIndex, loops);
			} else {
				if (loops <= 0) {
					loops = Integer.MAX_VALUE;
				}

				if (!mediaAvailable) {
					stopSound(-1);
				}

				currentSound = sounds[soundIndex];
				currentSound.play(loops);
			}

		}
	}

	public static void stopAll() {
		if (mediaAvailable) {
			mediaPlayer.stopAll();
		} else {
			stopSound(-1);
		}

	}

	/**
	 * With media, the index goes to SoundPlayer.stop, -1 included. Without it the index is
	 * ignored, and currentSound is stopped and cleared only when getState returns 0.
	 */
	public static void stopSound(int soundIndex) {
		if (mediaAvailable) {
			mediaPlayer.stop(soundIndex);
		} else if (currentSound != null) {
			if (currentSound.getState() == 0) {
				currentSound.stop();
				currentSound = null;
			}

		}
	}

	// Each byte is stored as two letters from 'A', one per nibble.
	private static Sound createSound(String text) {
		int byteCount = text.length() / 2;
		byte[] data = new byte[byteCount];
		int charIndex = 0;

		for (int i = 0; i < byteCount; ++i) {
			// Subtraction binds tighter than the shift, so "BC" gives (1 << 4) + 2 = 18. An odd
			// last character is dropped.
			data[i] = (byte) ((text.charAt(charIndex++) - 'A' << 4) + (text.charAt(charIndex++) - 'A'));
		}

		return new Sound(data, 1);
	}

	public void paint(Graphics g) {
		
	}

	/**
	 * Scans from the last entry down and returns the first match, or null for an unmapped code,
	 * which both key handlers then ignore.
	 */
	private static int[] findKeyActions(int keyCode) {
		int i = keyCount;

		while (i-- != 0) {
			if (keyCode == keyCodes[i]) {
				return keyActions[i];
			}
		}

		return null;
	}

	public void keyPressed(int keyCode) {
		int[] actions = findKeyActions(keyCode);
		if (actions != null) {
			// Clearing before marking drops actions left from any earlier key, so only this key's
			// actions are held.
			clearKeys();

			for (int i = actions.length; i-- != 0;) {
				keyHeld[actions[i]] = true;
			}

		}
	}

	/**
	 * Clears only this key's actions, which a later press or clearKeys may already have cleared.
	 */
	public void keyReleased(int keyCode) {
		int[] actions = findKeyActions(keyCode);
		if (actions != null) {
			for (int i = actions.length; i-- != 0;) {
				keyHeld[actions[i]] = false;
			}

		}
	}

	public static boolean isKeyHeld(int actionIndex) {
		return keyHeld[actionIndex];
	}

	public static boolean anyKeyHeld() {
		int i = keyCount;

		while (i-- != 0) {
			if (keyHeld[i]) {
				return true;
			}
		}

		return false;
	}

	public static void clearKeys() {
		for (int i = keyCount; i-- != 0;) {
			keyHeld[i] = false;
		}

	}
}
