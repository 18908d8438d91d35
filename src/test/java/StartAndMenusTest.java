/*
 * Drives the main menu and its submenus of the running MIDlet with key taps, and checks the
 * current screen, the selected caption and the MM_Status record. Before each test the game is
 * brought to state 3, then startGame and mainMenu.reset give a known screen and selection. The
 * exit test ends the MIDlet that all the other tests press keys on.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start and the main menu's own jobs, driven by keys.
 */
public class StartAndMenusTest extends GameHarness {
	@Before
	public void toMainMenu() throws Exception {
		// Only a test that finds the game in state 11, where startMidlet leaves it, needs a FIRE
		// to move on.
		if (state() == 11) {
			tap(FIRE);
		}
		waitState(3, 5000);
		call(type("MainCanvas"), "startGame");
		call(get("MainCanvas", "mainMenu"), "reset");
	}

	static void assertStatusSaved() throws Exception {
		// Opening with false throws if the store was never created; the store must then hold
		// exactly one record.
		RecordStore rs = RecordStore.openRecordStore("MM_Status", false);
		assertEquals(1, rs.getNumRecords());
		rs.closeRecordStore();
	}

	@Test
	public void startReachesTheMainMenuWithContinueDisabled() throws Exception {
		assertSame(get("MainCanvas", "mainMenu"), get("GameThread", "currentScreen"));
		assertEquals(text(82), selected());
		tap(UP);
		assertEquals("continue is skipped while nothing is saved", text(82), selected());
		tap(DOWN);
		assertEquals(text(36), selected());
		tap(UP);
		assertEquals(text(82), selected());
	}

	@Test
	public void helpShowsItsTextAndReturns() throws Exception {
		choose(text(18));
		waitState(13, 2000);
		assertEquals(text(60), get("MainCanvas", "message"));
		tap(FIRE);
		waitState(3, 2000);
		assertSame(get("MainCanvas", "mainMenu"), get("GameThread", "currentScreen"));
	}

	@Test
	public void optionsToggleSoundInBothMenus() throws Exception {
		boolean on = (Boolean) get("InputSoundCanvas", "soundEnabled");
		choose(text(39));
		assertSame(get("MainCanvas", "soundMenu"), get("GameThread", "currentScreen"));
		// The sound menu first selects the caption for the current setting. FIRE toggles
		// soundEnabled and swaps that caption here and in item 1 of the pause menu; the second
		// FIRE puts the setting back.
		assertEquals(text(on ? 41 : 42), selected());
		tap(FIRE);
		assertEquals(!on, get("InputSoundCanvas", "soundEnabled"));
		assertEquals(text(on ? 42 : 41), selected());
		Object[] pause = (Object[]) get(get("MainCanvas", "pauseMenu"), "items");
		assertEquals(text(on ? 42 : 41), get(pause[1], "text"));
		tap(FIRE);
		assertEquals(on, get("InputSoundCanvas", "soundEnabled"));
		choose(text(9));
		assertSame(get("MainCanvas", "mainMenu"), get("GameThread", "currentScreen"));
	}

	@Test
	public void resetProgressAsksThenResetsAndSaves() throws Exception {
		set("HighScores", "unlockedGroups", (short) 2);
		// unlockedGroups is raised to 2 so that the reset has something to clear.
		choose(text(39));
		choose(text(79));
		waitState(13, 2000);
		assertEquals(text(86), get("MainCanvas", "message"));
		tap(FIRE);
		waitState(3, 2000);
		assertSame(get("MainCanvas", "modeMenu"), get("GameThread", "currentScreen"));
		// Choosing text 80 in modeMenu must zero unlockedGroups, return to the main menu and save
		// the status.
		choose(text(80));
		assertEquals((short) 0, get("HighScores", "unlockedGroups"));
		assertSame(get("MainCanvas", "mainMenu"), get("GameThread", "currentScreen"));
		assertStatusSaved();
	}

	@Test
	public void zExitAsksAndNoReturns() throws Exception {
		// text 40 opens levelMenu. text 78 returns to the main menu, while text 77 ends the
		// MIDlet.
		choose(text(40));
		assertSame(get("MainCanvas", "levelMenu"), get("GameThread", "currentScreen"));
		choose(text(78));
		assertSame(get("MainCanvas", "mainMenu"), get("GameThread", "currentScreen"));
		choose(text(40));
		highlight(text(77));
		// FIRE is only pressed. The test then polls for up to 5 seconds until MIDletBridge reports
		// another MIDlet.
		press(FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertNotSame("the MIDlet ended", midlet, MIDletBridge.getCurrentMIDlet());
		assertStatusSaved();
	}
}
