/*
 * Runs the game on its own thread as a state machine driven by the static state integer. Each pass
 * of run calls updateState to act on held key actions, then advances gameplay for a few states and
 * repaints the shared view. Most fields are static, so menus, high scores, game objects and the
 * canvas share the same state, delay and currentScreen values. The constructor sets state 21, so
 * the first pass calls initGame, which loads assets and saved progress and then picks the next
 * state from the splash and save results. Progress is written by saveStatus and read back by
 * loadStatus in the same field order, while readResourceBytes, readLevelBytes and closeResource
 * share one resource stream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public class GameThread implements Runnable {
	public static MainCanvas view;
	private static MotoManiacs midlet;
	public static ControlMenu controls;
	/**
	 * Selects the branch taken in both updateState and run; input handlers change screens by
	 * assigning it.
	 */
	public static int state;
	/**
	 * Count of passes in which input is ignored. Most branches of updateState decrement it and
	 * return while it is above zero, so setting it to 2 after a key skips the next two passes, at
	 * least 40 ms at the 20 ms sleep.
	 */
	public static int delay;
	/**
	 * Last action acted on in state 1. Passing lastKey == key tells the controls whether the same
	 * action was also taken on the previous repeat; 0 breaks the run.
	 */
	public int lastKey;
	public static Random random;
	public boolean stopped;
	/**
	 * Shared by the three resource methods: readResourceBytes opens it on data.bin when it is
	 * null, readLevelBytes replaces it with a fresh levels.bin stream, and closeResource closes
	 * and clears it.
	 */
	private static DataInputStream resourceStream;
	public static Menu currentScreen;

	/**
	 * Loads the text table first, and sets state 21 so the first pass of run performs initGame on
	 * the game thread instead of in the constructor.
	 */
	public GameThread(MotoManiacs midlet, MainCanvas view) {
		Strings.load("/text.dat");
		state = 21;
		GameThread.midlet = midlet;
		GameThread.view = view;
	}

	/**
	 * loadStatus writes into Game.player, Game.cpus and HighScores, so it follows Game.loadAssets.
	 * random is created only here, so readLevelBytes and the random helpers depend on this having
	 * run.
	 */
	public void initGame() {
		view.initResources();
		Game.loadAssets();
		controls = new ControlMenu();
		loadStatus();
		view.buildMenus();
		InputSoundCanvas.loadSounds();
		random = new Random();
		currentScreen = MainCanvas.mainMenu;
		MainCanvas.animFrame = 0;
		MainCanvas.fullscreenImage = null;
		System.gc();
		// When view.loadSplash returns true, state 19 waits 100 passes before the first save
		// attempt; otherwise the save runs now. A failed save shows text 108 and moves to state
		// 20, which waits for a confirm key.
		if (view.loadSplash()) {
			delay = 100;
			state = 19;
		} else {
			if (saveStatus()) {
				state = 11;
				InputSoundCanvas.playSound(0, 1);
			} else {
				MainCanvas.message = Strings.texts[108];
				state = 20;
			}
		}
	}

	/**
	 * Reads the next length bytes of data.bin, so callers must request blocks in file order; the
	 * stream stays open between calls until closeResource. Any error is swallowed and the buffer
	 * comes back with zeros wherever nothing was read.
	 */
	public static byte[] readResourceBytes(int length) {
		byte[] buffer = new byte[length];

		try {
			if (resourceStream == null) {
				resourceStream = new DataInputStream(buffer.getClass().getResourceAsStream("/data.bin"));
			}

			resourceStream.read(buffer);
		} catch (Exception e) {
		}

		return buffer;
	}

	/**
	 * Opens levels.bin again on each call, so levelId is a zero-based position from the start of
	 * the file: for levelId 2 it skips two blocks and reads the third. Returns null if anything
	 * fails before the buffer is allocated.
	 */
	public static byte[] readLevelBytes(int levelId) {
		byte[] buffer = null;

		try {
			resourceStream = new DataInputStream(random.getClass().getResourceAsStream("/levels.bin"));

			// Each level is stored as a length-prefixed block; skip the preceding ones.
			while (levelId != 0) {
				--levelId;
				int skipSize = resourceStream.readInt();
				resourceStream.skipBytes(skipSize);
			}

			buffer = new byte[resourceStream.readInt()];
			resourceStream.read(buffer);
			resourceStream.close();

			return buffer;
		} catch (Exception e) {
		}

		return buffer;
	}

	/**
	 * Clearing the field makes the next readResourceBytes reopen data.bin from its beginning.
	 */
	public static void closeResource() {
		try {
			resourceStream.close();
		} catch (Exception e) {
		}

		resourceStream = null;
		System.gc();
	}

	public void startThread() {
		(new Thread(this)).start();
	}

	/**
	 * Stops all sound before destroyApp, which also saves status, then tells the platform the
	 * MIDlet has finished.
	 */
	public static void exit() {
		InputSoundCanvas.stopAll();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Loops until stopped becomes true, then the thread ends. Each pass handles input, advances
	 * the current state and paints, then sleeps 20 ms. An exception drops only that pass.
	 */
	public void run() {
		// Reset on every start, so a thread started again after pauseApp loops again.
		stopped = false;

		while (true) {
			while (!stopped) {
				try {
					updateState();
					// After input, states 0 and 16 call Game.update, with state 16 also pushing
					// the player forward on every pass; state 9 only advances the timer. State 21
					// paints and waits for that paint before the long initGame.
					switch (state) {
					case 0:
						Game.update();
						break;
					case 9:
						Game.updateTimer();
						break;
					case 16:
						Game.player.accelerate();
						Game.update();
						break;
					case 21:
						view.repaint();
						view.serviceRepaints();
						initGame();
					}

					view.repaint();
					view.serviceRepaints();
					// Caps the loop at about 50 passes a second; each unit of delay is one pass.
					Thread.sleep(20L);
				} catch (Exception e) {
				}
			}

			return;
		}
	}

	/**
	 * Acts on at most one key action per pass, because each state tests actions in an if-else
	 * chain where earlier tests win. Most states spend delay before reading any key.
	 */
	public void updateState() {
		switch (state) {
		case 0:
			// Priority is fixed by order: 13 accelerates; failing that, 10 queues a jump; failing
			// that, 12 or 3 brakes. Only with none of these held does 11 queue a flip, or 16 or 15
			// clear keys and switch to state 2 on pauseMenu.
			if (InputSoundCanvas.isKeyHeld(13)) {
				Game.player.accelerate();
			} else if (InputSoundCanvas.isKeyHeld(10)) {
				Game.player.jumpQueued = true;
			} else if (!InputSoundCanvas.isKeyHeld(12) && !InputSoundCanvas.isKeyHeld(3)) {
				if (InputSoundCanvas.isKeyHeld(11)) {
					Game.player.flipQueued = true;
				} else if (InputSoundCanvas.isKeyHeld(16) || InputSoundCanvas.isKeyHeld(15)) {
					InputSoundCanvas.clearKeys();
					state = 2;
					currentScreen = MainCanvas.pauseMenu;
				}
			} else {
				Game.player.brake();
			}
			break;
		case 1:
			if (delay > 0) {
				--delay;
				return;
			}

			// Held directions repeat every two passes; the final else below resets delay to 0 so a
			// new key is handled on the very next pass.
			delay = 2;
			if (InputSoundCanvas.isKeyHeld(12)) {
				controls.moveLeft(lastKey == 12);
				lastKey = 12;
			} else if (InputSoundCanvas.isKeyHeld(13)) {
				controls.moveRight(lastKey == 13);
				lastKey = 13;
			} else if (InputSoundCanvas.isKeyHeld(10)) {
				controls.moveUp(lastKey == 10);
				lastKey = 10;
			} else if (InputSoundCanvas.isKeyHeld(11)) {
				controls.moveDown(lastKey == 11);
				lastKey = 11;
			} else if (InputSoundCanvas.isKeyHeld(14)) {
				controls.fire();
				lastKey = 0;
			} else if (InputSoundCanvas.isKeyHeld(15)) {
				MainCanvas.needsRedraw = true;
				InputSoundCanvas.clearKeys();
				if (controls.state != 0) {
					controls.pause();
				}

				lastKey = 0;
			} else if (InputSoundCanvas.isKeyHeld(18)) {
				controls.prevPiece();
				lastKey = 0;
			} else if (InputSoundCanvas.isKeyHeld(17)) {
				controls.nextPiece();
				lastKey = 0;
			} else if (InputSoundCanvas.isKeyHeld(16)) {
				MainCanvas.needsRedraw = true;
				InputSoundCanvas.clearKeys();
				// Action 16 calls fire when controls.state is 0 or 7, does nothing when it is 8 or
				// 9, and calls confirm for any other value.
				if (controls.state != 0 && controls.state != 7) {
					if (controls.state == 8 || controls.state == 9 || controls.state == 0) {
						lastKey = 0;
						return;
					}

					controls.confirm();
				} else {
					controls.fire();
				}

				lastKey = 0;
			} else {
				lastKey = 0;
				delay = 0;
			}
			break;
		case 2:
		case 3:
			if (delay > 0) {
				--delay;
				return;
			}

			if (InputSoundCanvas.isKeyHeld(10)) {
				currentScreen.selectPrevious();
				delay = 2;
			} else if (InputSoundCanvas.isKeyHeld(11)) {
				currentScreen.selectNext();
				delay = 2;
			} else if (InputSoundCanvas.isKeyHeld(14) || InputSoundCanvas.isKeyHeld(16)) {
				InputSoundCanvas.clearKeys();
				// Keys are cleared first so the chosen item is not acted on again on the next pass
				// while the key is still physically down.
				view.handleAction(currentScreen.items[currentScreen.selected]);
			}
			break;
		case 5:
		case 15:
		case 17:
			if (delay > 0) {
				--delay;
				return;
			}

			// States 5 and 17 page through HighScores groups with 12 and 13; state 15 accepts
			// those keys but only spends the delay.
			if (InputSoundCanvas.isKeyHeld(12)) {
				if (state != 15) {
					MainCanvas.resetScroll = HighScores.prevGroup(true);
				}

				delay = 2;
			} else if (InputSoundCanvas.isKeyHeld(13)) {
				if (state != 15) {
					MainCanvas.resetScroll = HighScores.nextGroup();
				}

				delay = 2;
			} else if (!InputSoundCanvas.isKeyHeld(14) && !InputSoundCanvas.isKeyHeld(16)) {
				if (InputSoundCanvas.isKeyHeld(15)) {
					InputSoundCanvas.clearKeys();
					delay = 2;
					Game.hardMode = false;
					MainCanvas.startGame();
				}
			} else {
				InputSoundCanvas.clearKeys();
				// Confirm is refused while the shown group index is above unlockedGroups.
				// Otherwise 5 goes to slot choice in state 6, 17 goes to state 14 with scroll
				// reset, and 15 resumes from the saved continue position.
				if (HighScores.groupIndex > HighScores.unlockedGroups) {
					return;
				}

				MainCanvas.resetScroll = true;
				delay = 5;
				switch (state) {
				case 5:
					HighScores.slotIndex = 0;
					state = 6;
					break;
				case 15:
					// With a saved group and slot, slot 0 goes straight to state 12 and a later
					// slot passes through state 18 first. Without them, game states are reset and
					// the pause-menu entry for text 94 is disabled.
					if (HighScores.continueGroup >= 0 && HighScores.slotIndex >= 0) {
						if (HighScores.slotIndex > 0) {
							state = 18;
						} else {
							state = 12;
						}
					} else {
						Game.resetStates();
						state = 12;
						MainCanvas.pauseMenu.setEnabled(Strings.texts[94], false);
					}
					break;
				case 17:
					MainCanvas.scrollX = 0;
					state = 14;
				}

				// Every confirm path disables the pause-menu entry labelled by text 37.
				MainCanvas.pauseMenu.setEnabled(Strings.texts[37], false);
			}
			break;
		case 6:
		case 12:
			if (delay > 0) {
				--delay;
			} else {
				// Only state 6 moves between slots; in state 12, actions 12 and 13 just set the
				// delay.
				if (InputSoundCanvas.isKeyHeld(12)) {
					delay = 2;
					if (state == 6) {
						MainCanvas.resetScroll = HighScores.prevSlot();
					}
				} else if (InputSoundCanvas.isKeyHeld(13)) {
					delay = 2;
					if (state == 6) {
						MainCanvas.resetScroll = HighScores.nextSlot();
					}
				} else if (InputSoundCanvas.isKeyHeld(14) || InputSoundCanvas.isKeyHeld(16)) {
					// The first confirm in state 12 with no continue group sets group 0 and
					// enables the main-menu entry for text 81.
					if (state == 12 && HighScores.continueGroup < 0) {
						HighScores.continueGroup = 0;
						MainCanvas.mainMenu.setEnabled(Strings.texts[81], true);
					}

					InputSoundCanvas.stopSound(8);
					System.gc();
					InputSoundCanvas.clearKeys();
					delay = 2;
					// Loads the level at the chosen slot and runs one update with bike drawing off
					// before the transition to state 9 starts.
					Game.loadLevel(HighScores.slotPosition());
					Game.startLevel(3);
					Game.update();
					Bike.drawEnabled = false;
					view.startTransition(9);
				} else if (InputSoundCanvas.isKeyHeld(15)) {
					InputSoundCanvas.clearKeys();
					delay = 2;
					// Back calls startGame in normal mode and returns to state 5 in hard mode.
					if (!Game.hardMode) {
						MainCanvas.startGame();
					} else {
						state = 5;
					}
				}
			}
			break;
		case 7:
		case 8:
			if (delay > 0) {
				--delay;
				return;
			}

			if (InputSoundCanvas.isKeyHeld(10)) {
				delay = 2;
				// Up and down change the current name character only while the view is not
				// scrolling; action 14 starts the scroll.
				if (!view.scrolling) {
					HighScores.prevChar();
				}
			} else if (InputSoundCanvas.isKeyHeld(11)) {
				delay = 2;
				if (!view.scrolling) {
					HighScores.nextChar();
				}
			} else if (InputSoundCanvas.isKeyHeld(14)) {
				delay = 3;
				if (!view.scrolling) {
					view.scrolling = true;
				}
			} else if (InputSoundCanvas.isKeyHeld(16)) {
				InputSoundCanvas.clearKeys();
				// State 7 stores the typed name with the player's bonus as a score, shows state 14
				// and saves. State 8 sets the player's title and moves to state 15.
				if (state == 7) {
					HighScores.setScore(new String(HighScores.nameChars), Game.player.bonus);
					state = 14;
					MainCanvas.scrollX = 0;
					saveStatus();
				} else {
					Game.player.title = new String(HighScores.nameChars);
					state = 15;
				}

				MainCanvas.resetScroll = true;
				delay = 10;
			} else if (InputSoundCanvas.isKeyHeld(15)) {
				InputSoundCanvas.clearKeys();
				// Back has no effect in state 7.
				if (state == 8) {
					if (Game.hardMode) {
						state = 5;
					} else {
						MainCanvas.startGame();
					}
				}
			}
			break;
		case 10:
			if (delay > 0) {
				--delay;
				return;
			}

			if (!InputSoundCanvas.isKeyHeld(14) && !InputSoundCanvas.isKeyHeld(16)) {
				break;
			}

			InputSoundCanvas.clearKeys();
			delay = 10;
			// Confirm always clears keys and sets delay to 10, but the result is handled only
			// while view.refreshPending is true.
			if (view.refreshPending) {
				MainCanvas.resetScroll = true;
				// If the group has another slot, play continues there in state 12. Otherwise, when
				// the player is first in Game.sortedPlayers, the next group is unlocked; any other
				// finish resets games and shows text 35, or text 92 on the last group.
				if (HighScores.hasNextSlot()) {
					HighScores.nextSlot();
					HighScores.continueSlot = HighScores.slotIndex;
					state = 12;
				} else if (Game.sortedPlayers()[0] == Game.player) {
					// When unlockNextGroup returns false, the continue group is cleared, level 19
					// is loaded, and both CPU bikes are set up before the transition to state 16.
					if (!HighScores.unlockNextGroup()) {
						HighScores.continueGroup = -1;
						view.buildMenus();
						delay = 150;
						Game.loadLevel(19);
						Game.startLevel(0);
						Game.delayFrames = 0;
						Game.player.muted = true;
						// cpu counts down from 2, so each loop visits cpus[1] and then cpus[0].
						int cpu = 2;

						int step;
						while (--cpu >= 0) {
							Game.cpus[cpu].setFollowMode(1024, 0);
						}

						Game.player.updateState(Game.levelData, Game.actors);
						cpu = 2;

						while (--cpu >= 0) {
							Game.cpus[cpu].updateState(Game.levelData, Game.actors);
						}

						cpu = 2;

						// Move each opponent forward by a growing offset so they start apart.
						while (--cpu >= 0) {
							// cpus[1] gets step 2 and moves 2 × 20480 = 40960, cpus[0] gets step 1
							// and moves 20480; both wheels move together so each bike keeps its
							// shape.
							step = cpu + 1;

							while (--step >= 0) {
								Game.cpus[cpu].rearWheel.x += 20480;
								Game.cpus[cpu].frontWheel.x += 20480;
							}
						}

						Bike.drawEnabled = true;
						view.startTransition(16);
						MainCanvas.scrollX = 0;
					} else {
						Game.resetStates();
						HighScores.continueSlot = HighScores.slotIndex;
						HighScores.nextGroup();
						// The newly unlocked group's size is set to one less than its number of
						// level names, and it becomes the continue group.
						HighScores.groupSizes[HighScores.groupIndex] = HighScores.levelNames[HighScores.groupIndex].length - 1;
						HighScores.continueGroup = HighScores.groupIndex;
						MainCanvas.showMessage(Strings.texts[90], 15);
					}
				} else {
					Game.resetStates();
					if (HighScores.groupIndex < HighScores.groupCount - 1) {
						MainCanvas.showMessage(Strings.texts[35], 15);
					} else {
						MainCanvas.showMessage(Strings.texts[92], 15);
					}
				}

				// Every refreshPending outcome ends by saving progress.
				saveStatus();
			}
			break;
		case 11:
			if (delay > 0) {
				--delay;
				return;
			}

			if (InputSoundCanvas.anyKeyHeld()) {
				InputSoundCanvas.clearKeys();
				delay = 2;
				state = 3;
			}
			break;
		case 13:
			if (delay > 0) {
				--delay;
				return;
			}

			if (InputSoundCanvas.isKeyHeld(14) || InputSoundCanvas.isKeyHeld(16)) {
				InputSoundCanvas.clearKeys();
				delay = 2;
				// Returns to whatever state MainCanvas.nextState holds. For 10, 7 and 14 it starts
				// sound 8 with loops 0, which the Sound path turns into Integer.MAX_VALUE repeats.
				state = MainCanvas.nextState;
				if (state == 10 || state == 7 || state == 14) {
					InputSoundCanvas.playSound(8, 0);
				}
			}
			break;
		case 14:
			if (delay > 0) {
				--delay;
				return;
			}

			if (!InputSoundCanvas.isKeyHeld(14) && !InputSoundCanvas.isKeyHeld(16)) {
				break;
			}

			InputSoundCanvas.clearKeys();
			// Confirm goes to slot selection in state 6 in hard mode and to state 17 otherwise.
			if (Game.hardMode) {
				state = 6;
			} else {
				state = 17;
			}

			lastKey = 0;
			break;
		case 16:
			if (delay > 0) {
				--delay;
				return;
			}

			if (InputSoundCanvas.anyKeyHeld()) {
				InputSoundCanvas.clearKeys();
				System.gc();
				Game.player.muted = false;
				// Any key unmutes the player and gives both CPUs new follow parameters before
				// startGame.
				Game.cpus[0].setFollowMode(800, 4);
				Game.cpus[1].setFollowMode(900, 5);
				delay = 10;
				MainCanvas.startGame();
			}
			break;
		case 18:
			if (delay > 0) {
				--delay;
				return;
			}

			if (InputSoundCanvas.anyKeyHeld()) {
				InputSoundCanvas.clearKeys();
				state = 12;
			}
			break;
		case 19:
			if (delay > 0) {
				--delay;
				return;
			}

			// Runs once the 100-pass delay set by initGame has run out, and repeats the same save
			// check.
			if (saveStatus()) {
				MainCanvas.startGame();
				state = 11;
			} else {
				MainCanvas.message = Strings.texts[108];
				state = 20;
			}
			break;
		case 20:
			if (delay > 0) {
				--delay;
				return;
			}

			if (InputSoundCanvas.isKeyHeld(14) || InputSoundCanvas.isKeyHeld(16)) {
				InputSoundCanvas.clearKeys();
				delay = 2;
				MainCanvas.startGame();
				state = 11;
			}
		}

	}

	/**
	 * Reads record 1, since record IDs start at 1. Fields must come in exactly saveStatus's order,
	 * and arrays are read from the last index down. The loop counts come from the in-memory
	 * arrays, so a size change misreads old records. The values read before the failure stay
	 * applied, the store is closed, and the method returns false. An empty store returns true with
	 * nothing changed.
	 */
	public boolean loadStatus() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("MM_Status", true);
			if (rs.getNumRecords() > 0) {
				byte[] buffer = rs.getRecord(1);
				ByteArrayInputStream input = new ByteArrayInputStream(buffer);
				DataInputStream stream = new DataInputStream(input);
				InputSoundCanvas.soundEnabled = stream.readBoolean();
				HighScores.unlockedGroups = stream.readShort();
				HighScores.continueGroup = stream.readShort();
				HighScores.continueSlot = stream.readShort();
				Game.player.reserve = stream.readInt();
				Game.player.title = stream.readUTF();

				int j;
				int levelIndex;
				// Two CPU reserves, read into cpus[1] and then cpus[0].
				for (j = 2; j-- != 0; Game.cpus[j].reserve = stream.readInt()) {
				}

				for (levelIndex = HighScores.groupSizes.length; levelIndex-- != 0; HighScores.groupSizes[levelIndex] = stream.readShort()) {
				}

				for (levelIndex = HighScores.names.length; levelIndex-- != 0;) {
					for (j = HighScores.names[levelIndex].length; j-- != 0; HighScores.names[levelIndex][j] = stream.readUTF()) {
					}
				}

				for (levelIndex = HighScores.scores.length; levelIndex-- != 0;) {
					for (j = HighScores.scores[levelIndex].length; j-- != 0; HighScores.scores[levelIndex][j] = stream.readInt()) {
					}
				}

				stream.close();
				input.close();
			}

			rs.closeRecordStore();
			return true;
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}

		return false;
	}

	/**
	 * Writes the fields loadStatus reads, in the same order and with the same reversed loops, into
	 * one record. A first save adds the record only if the store has room for the data plus 100
	 * bytes, and then reports failure if less than 2048 bytes remain; later saves overwrite record
	 * 1. Any exception leaves the result false, and an opened store is always closed.
	 */
	public static boolean saveStatus() {
		boolean saved = false;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("MM_Status", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(baos);
			stream.writeBoolean(InputSoundCanvas.soundEnabled);
			stream.writeShort(HighScores.unlockedGroups);
			stream.writeShort(HighScores.continueGroup);
			stream.writeShort(HighScores.continueSlot);
			stream.writeInt(Game.player.reserve);
			stream.writeUTF(Game.player.title);

			int j;
			int levelIndex;
			for (j = 2; j-- != 0; stream.writeInt(Game.cpus[j].reserve)) {
			}

			for (levelIndex = HighScores.groupSizes.length; levelIndex-- != 0; stream.writeShort(HighScores.groupSizes[levelIndex])) {
			}

			for (levelIndex = HighScores.names.length; levelIndex-- != 0;) {
				for (j = HighScores.names[levelIndex].length; j-- != 0; stream.writeUTF(HighScores.names[levelIndex][j])) {
				}
			}

			for (levelIndex = HighScores.scores.length; levelIndex-- != 0;) {
				for (j = HighScores.scores[levelIndex].length; j-- != 0; stream.writeInt(HighScores.scores[levelIndex][j])) {
				}
			}

			byte[] data = baos.toByteArray();
			stream.close();
			baos.close();
			if (rs.getNumRecords() == 0) {
				if (rs.getSizeAvailable() >= data.length + 100) {
					rs.addRecord(data, 0, data.length);
					saved = true;
				}

				if (rs.getSizeAvailable() < 2048) {
					saved = false;
				}
			} else {
				rs.setRecord(1, data, 0, data.length);
				saved = true;
			}
		} catch (Exception e) {
		}

		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}

		return saved;
	}

	/**
	 * max must be positive, since zero divides by zero. The remainder lies between -(max-1) and
	 * max-1, so abs gives 0 to max-1: for max 6, nextInt -13 gives -1 and then 1.
	 */
	public static int randomBelow(int max) {
		return Math.abs(random.nextInt() % max);
	}

	/**
	 * Keeps the sign of nextInt, giving -(range-1) to range-1 for a positive range; for range 10,
	 * -27 gives -7. Range 0 is tested to avoid division by zero.
	 */
	public static int randomSigned(int range) {
		return range == 0 ? 0 : random.nextInt() % range;
	}
}
