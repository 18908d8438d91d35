/*
 * Plays the game's menus and races by key taps, each test starting from the main menu, state 3,
 * through toMainMenu. Races are ridden by holding RIGHT from state 0 until the result, state 13,
 * and some tests set score and group fields directly to reach a case without racing for it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The championship, continuing, the time trial, the high scores and the pause menu, driven by
 * keys as a player would.
 */
public class FlowsTest extends GameHarness {
	@Before
	public void toMainMenu() throws Exception {
		// A leftover state 11 is left by FIRE first; startGame then returns to the main menu, and
		// reset selects its first enabled caption.
		if (state() == 11) {
			tap(FIRE);
		}
		call(type("MainCanvas"), "startGame");
		waitState(3, 5000);
		call(get("MainCanvas", "mainMenu"), "reset");
	}

	/** Rides the started race to its result with the throttle held. */
	static void race() throws Exception {
		waitState(0, 8000);
		press(RIGHT);
		waitState(13, 90000);
		release(RIGHT);
	}

	static void startChampionship() throws Exception {
		choose(text(82));
		// When text(82) first shows a message, state 13, it is confirmed and text(84) chosen
		// instead; in the name entry, state 8, DOWN changes the first character and SOFT_LEFT
		// confirms, reaching state 15.
		if (state() == 13) {
			tap(FIRE);
			waitState(3, 2000);
			choose(text(84));
		}
		waitState(8, 3000);
		tap(DOWN);
		tap(FIRE);
		Thread.sleep(300);
		tap(SOFT_LEFT);
		waitState(15, 3000);
	}

	@Test
	public void aChampionshipGoesFromTheNameToTheNextTrack() throws Exception {
		startChampionship();
		String title = (String) get(get("Game", "player"), "title");
		assertEquals("the name entry's first character moved on", 'Q', title.charAt(0));
		tap(FIRE);
		waitState(12, 3000);
		tap(FIRE);
		race();
		tap(FIRE);
		waitState(10, 3000);
		while (!(Boolean) get(canvas(), "refreshPending")) {
			Thread.sleep(50);
		}
		int total = (Integer) get(get("Game", "player"), "reserve");
		// Expected reserve: 15 in round 1, 10 in round 2, 5 less each round.
		assertEquals(15 - 5 * ((Integer) get(get("Game", "player"), "round") - 1), total);
		tap(FIRE);
		waitState(12, 3000);
		assertEquals((short) 1, get("HighScores", "slotIndex"));
		assertEquals((short) 0, get("HighScores", "continueGroup"));
	}

	/** The score table after the group's last track, with the player first or not. */
	static void endOfGroup(int group, boolean first) throws Exception {
		call(type("Game"), "resetStates");
		set("HighScores", "groupIndex", (short) group);
		set("HighScores", "unlockedGroups", (short) group);
		set("HighScores", "continueGroup", (short) group);
		set("HighScores", "slotIndex", (short) (group == 0 ? 3 : 4));
		set("Game", "hardMode", false);
		set(get("Game", "player"), "reserve", first ? 50 : 0);
		set(((Object[]) get("Game", "cpus"))[0], "reserve", 20);
		// The transition to the score table, state 10, ends the group; FIRE moves on.
		call(canvas(), "startTransition", 10);
		waitState(10, 3000);
		Thread.sleep(200);
		tap(FIRE);
	}

	@Test
	public void theGroupsEndUnlockingTheNextOrAskingForAnotherTry() throws Exception {
		// Group 0 won: text(90), with group 1 unlocked and chosen. Group 1 lost: text(35), nothing
		// more unlocked. Group 3 lost: text(92); won: state 16, continueGroup -1 and the player
		// muted.
		endOfGroup(0, true);
		waitState(13, 3000);
		assertEquals(text(90), get("MainCanvas", "message"));
		assertEquals((short) 1, get("HighScores", "unlockedGroups"));
		assertEquals((short) 1, get("HighScores", "groupIndex"));
		tap(FIRE);
		waitState(15, 3000);
		endOfGroup(1, false);
		waitState(13, 3000);
		assertEquals(text(35), get("MainCanvas", "message"));
		assertEquals((short) 1, get("HighScores", "unlockedGroups"));
		endOfGroup(3, false);
		waitState(13, 3000);
		assertEquals(text(92), get("MainCanvas", "message"));
		endOfGroup(3, true);
		waitState(16, 5000);
		assertEquals((short) -1, get("HighScores", "continueGroup"));
		assertTrue("the closing ride", (Boolean) get(get("Game", "player"), "muted"));
		tap(FIRE);
		waitState(3, 5000);
	}

	@Test
	public void continueResumesTheSavedChampionship() throws Exception {
		startChampionship();
		tap(FIRE);
		waitState(12, 3000);
		tap(RIGHT);
		set("HighScores", "continueSlot", (short) 2);
		set("HighScores", "continueGroup", (short) 0);
		// saveStatus writes slot 2 of group 0; after HighScores.reset, loadStatus reads it back,
		// and the rebuilt main menu selects text(81) first.
		assertTrue((Boolean) call(type("GameThread"), "saveStatus"));
		call(type("HighScores"), "reset");
		Object engine = get(midlet, "engine");
		assertTrue((Boolean) call(engine, "loadStatus"));
		call(canvas(), "buildMenus");
		call(type("MainCanvas"), "startGame");
		waitState(3, 2000);
		call(get("MainCanvas", "mainMenu"), "reset");
		assertEquals(text(81), selected());
		tap(FIRE);
		waitState(15, 3000);
		assertEquals((short) 2, get("HighScores", "slotIndex"));
		tap(FIRE);
		waitState(18, 3000);
		tap(FIRE);
		waitState(12, 3000);
	}

	@Test
	public void aTimeTrialWinSetsTheRecordOfTheTrack() throws Exception {
		set("HighScores", "unlockedGroups", (short) 0);
		choose(text(36));
		waitState(5, 3000);
		// With only group 0 unlocked, RIGHT then FIRE stays on the group screen, state 5.
		tap(RIGHT);
		tap(FIRE);
		Thread.sleep(300);
		assertEquals("a locked group is not entered", 5, state());
		tap(LEFT);
		tap(FIRE);
		waitState(6, 3000);
		tap(RIGHT);
		tap(FIRE);
		race();
		Object player = get("Game", "player");
		assertEquals("the rider wins", 1, get(player, "round"));
		tap(FIRE);
		waitState(7, 3000);
		// In the name entry DOWN changes a character and SOFT_LEFT stores the name; the table,
		// state 14, then holds it and the player's bonus at position 1.
		tap(DOWN);
		tap(FIRE);
		Thread.sleep(300);
		String name = new String((char[]) get("HighScores", "nameChars"));
		assertNotEquals("a character was entered", get(player, "title"), name);
		tap(SOFT_LEFT);
		waitState(14, 3000);
		assertEquals(name, call(type("HighScores"), "nameAt", 1));
		assertEquals(get(player, "bonus"), call(type("HighScores"), "scoreAt", 1));
		tap(FIRE);
		waitState(6, 3000);
	}

	@Test
	public void highScoresShowEachGroupsTable() throws Exception {
		// Text(38) opens state 17; FIRE shows a table, state 14, FIRE goes back, and SOFT_RIGHT
		// returns to the main menu.
		choose(text(38));
		waitState(17, 3000);
		tap(FIRE);
		waitState(14, 3000);
		tap(FIRE);
		waitState(17, 3000);
		tap(SOFT_RIGHT);
		waitState(3, 3000);
	}

	/** From the group screen into the track's race, then pauses it. */
	static void pauseOnTheGroupsTrack() throws Exception {
		tap(FIRE);
		waitState(12, 3000);
		tap(FIRE);
		waitState(0, 8000);
		tap(SOFT_LEFT);
		waitState(2, 2000);
	}

	@Test
	public void thePauseMenuContinuesRestartsRetiresAndQuits() throws Exception {
		startChampionship();
		pauseOnTheGroupsTrack();
		assertSame(get("MainCanvas", "pauseMenu"), get("GameThread", "currentScreen"));
		// Items used here: 53 continues, 54 restarts through state 9, 93 retires with text(98), 78
		// goes back to the pause menu, 96 ends in state 15 with the reserve at 0, and 55 quits to
		// the main menu.
		choose(text(53));
		waitState(0, 2000);
		call(canvas(), "hideNotify");
		assertEquals("hiding the canvas pauses", 2, state());
		choose(text(54));
		waitState(9, 2000);
		waitState(0, 6000);
		set(get("Game", "player"), "reserve", 30);
		tap(SOFT_RIGHT);
		waitState(2, 2000);
		choose(text(93));
		waitState(13, 2000);
		assertEquals(text(98), get("MainCanvas", "message"));
		tap(FIRE);
		waitState(2, 2000);
		choose(text(78));
		assertSame(get("MainCanvas", "pauseMenu"), get("GameThread", "currentScreen"));
		choose(text(93));
		waitState(13, 2000);
		tap(FIRE);
		waitState(2, 2000);
		choose(text(96));
		waitState(15, 3000);
		assertEquals(0, get(get("Game", "player"), "reserve"));
		pauseOnTheGroupsTrack();
		choose(text(55));
		waitState(3, 3000);
		assertSame(get("MainCanvas", "mainMenu"), get("GameThread", "currentScreen"));
	}
}
