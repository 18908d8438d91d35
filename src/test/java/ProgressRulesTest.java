/*
 * Checks HighScores' progress rules, the score order from Game.sortedPlayers and the status record
 * by calling the game's statics through reflection, with no keys pressed. Every test shares the
 * running MIDlet's statics, so values it writes stay for later tests unless it puts them back: the
 * score test resets hardMode and the save test resets soundEnabled and deletes the MM_Status store
 * it made.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that progress rests on: unlocking groups and tracks, the score table's order, the
 * saved status and the name entry.
 */
public class ProgressRulesTest extends GameHarness {
	/**
	 * Calling call on this Class object invokes HighScores' static methods, since call passes a
	 * null receiver for a Class target.
	 */
	static Class<?> scores;

	@Before
	public void freshProgress() throws Exception {
		// The class is looked up again and reset runs before each test, so the assertions start
		// from the progress reset leaves and not from what an earlier test wrote.
		scores = type("HighScores");
		call(scores, "reset");
	}

	static short shortOf(String name) throws Exception {
		// HighScores keeps these counters as short; assertEquals with an int and a short compares
		// both as longs.
		return (Short) get("HighScores", name);
	}

	@Test
	public void groupsUnlockOneAfterTheOtherAndTheLastStaysHidden() throws Exception {
		// With nothing unlocked three groups are visible, and four once three groups are unlocked
		// further down.
		assertEquals(3, call(scores, "visibleGroups"));
		// The first unlock at the group index reset leaves raises unlockedGroups from 0 to 1 and
		// returns true.
		assertTrue((Boolean) call(scores, "unlockNextGroup"));
		assertEquals(1, shortOf("unlockedGroups"));
		// Unlocking again from the same groupIndex still returns true but leaves the count at 1,
		// so only a ride in the highest unlocked group raises it.
		assertTrue("a group below the highest unlocks nothing", (Boolean) call(scores, "unlockNextGroup"));
		assertEquals(1, shortOf("unlockedGroups"));
		set("HighScores", "groupIndex", (short) 1);
		// Moving groupIndex to 1 and then 2, with one unlock at each, takes the count from 1 to 3.
		call(scores, "unlockNextGroup");
		set("HighScores", "groupIndex", (short) 2);
		call(scores, "unlockNextGroup");
		assertEquals(3, shortOf("unlockedGroups"));
		assertEquals(4, call(scores, "visibleGroups"));
		set("HighScores", "groupIndex", (short) 3);
		// From groupIndex 3 both unlockNextGroup and nextGroup return false, as no group follows.
		assertFalse("the last group leads to the closing ride", (Boolean) call(scores, "unlockNextGroup"));
		assertFalse((Boolean) call(scores, "nextGroup"));
	}

	@Test
	public void tracksAreLimitedByTheGroupsSize() throws Exception {
		for (int i = 0; i < 3; i++) {
			// Group 0 allows three steps from slot 0; the fourth fails and slotPosition stays at
			// 3.
			assertTrue((Boolean) call(scores, "nextSlot"));
		}
		assertFalse("group 0 has four tracks", (Boolean) call(scores, "nextSlot"));
		assertEquals(3, call(scores, "slotPosition"));
		set("HighScores", "groupIndex", (short) 1);
		set("HighScores", "slotIndex", (short) 0);
		// Group 1 allows no step until groupSizes[1] is raised to 4 in the array HighScores itself
		// holds.
		assertFalse("a group not yet reached has no tracks past its first", (Boolean) call(scores, "nextSlot"));
		((int[]) get("HighScores", "groupSizes"))[1] = 4;
		for (int i = 0; i < 4; i++) {
			// Four steps succeed, and slotPosition becomes 8: the four positions of group 0 plus
			// slot 4 of group 1.
			assertTrue((Boolean) call(scores, "nextSlot"));
		}
		assertFalse((Boolean) call(scores, "hasNextSlot"));
		assertEquals(4 + 4, call(scores, "slotPosition"));
		// One step back makes hasNextSlot true again.
		assertTrue((Boolean) call(scores, "prevSlot"));
		assertTrue((Boolean) call(scores, "hasNextSlot"));
	}

	@Test
	public void theScoreTableOrdersByPointsOrByPlace() throws Exception {
		// In normal mode riders are ranked by reserve, highest first: 25, 25, 10 gives player,
		// cpus[1], cpus[0].
		Object player = get("Game", "player");
		Object[] cpus = (Object[]) get("Game", "cpus");
		set("Game", "hardMode", false);
		set(player, "reserve", 25);
		set(cpus[0], "reserve", 10);
		set(cpus[1], "reserve", 25);
		Object[] order = (Object[]) call(type("Game"), "sortedPlayers");
		assertArrayEquals("a tie for first place goes to the player", new Object[] { player, cpus[1], cpus[0] }, order);
		set("Game", "hardMode", true);
		set(player, "round", 3);
		set(cpus[0], "round", 1);
		set(cpus[1], "round", 2);
		// In hard mode the order goes by round, lowest first: rounds 1, 2, 3 give cpus[0],
		// cpus[1], player. hardMode is set back to false afterwards for the other tests.
		order = (Object[]) call(type("Game"), "sortedPlayers");
		assertArrayEquals(new Object[] { cpus[0], cpus[1], player }, order);
		set("Game", "hardMode", false);
	}

	@Test
	public void theStatusIsSavedAndLoadedWhole() throws Exception {
		Object player = get("Game", "player");
		Object[] cpus = (Object[]) get("Game", "cpus");
		set("HighScores", "unlockedGroups", (short) 2);
		set("HighScores", "continueGroup", (short) 2);
		set("HighScores", "continueSlot", (short) 3);
		((int[]) get("HighScores", "groupSizes"))[2] = 4;
		((String[][]) get("HighScores", "names"))[1][3] = "KIM";
		((int[][]) get("HighScores", "scores"))[3][4] = 2500;
		set(player, "reserve", 42);
		set(player, "title", "JO 7 ");
		set(cpus[0], "reserve", 17);
		set(cpus[1], "reserve", 9);
		set("InputSoundCanvas", "soundEnabled", false);
		// The status is saved from GameThread's static method, then cleared and reloaded, so each
		// value written above must come back from the record.
		assertTrue((Boolean) call(type("GameThread"), "saveStatus"));
		call(scores, "reset");
		set(player, "reserve", 0);
		set(player, "title", "");
		set(cpus[0], "reserve", 0);
		set(cpus[1], "reserve", 0);
		set("InputSoundCanvas", "soundEnabled", true);
		// loadStatus is an instance method, so it is called on the MIDlet's engine object.
		assertTrue((Boolean) call(get(midlet, "engine"), "loadStatus"));
		assertEquals(2, shortOf("unlockedGroups"));
		assertEquals(2, shortOf("continueGroup"));
		assertEquals(3, shortOf("continueSlot"));
		assertEquals(4, ((int[]) get("HighScores", "groupSizes"))[2]);
		assertEquals("KIM", ((String[][]) get("HighScores", "names"))[1][3]);
		assertEquals(2500, ((int[][]) get("HighScores", "scores"))[3][4]);
		assertEquals(42, get(player, "reserve"));
		assertEquals("JO 7 ", get(player, "title"));
		assertEquals(17, get(cpus[0], "reserve"));
		assertEquals(9, get(cpus[1], "reserve"));
		assertEquals(false, get("InputSoundCanvas", "soundEnabled"));
		set("InputSoundCanvas", "soundEnabled", true);
		// With record 1 shortened to one byte, loadStatus must return false instead of throwing,
		// and the store is then deleted.
		RecordStore rs = RecordStore.openRecordStore("MM_Status", false);
		rs.setRecord(1, new byte[] { 1 }, 0, 1);
		rs.closeRecordStore();
		assertFalse("a short record", (Boolean) call(get(midlet, "engine"), "loadStatus"));
		RecordStore.deleteRecordStore("MM_Status");
	}

	@Test
	public void theNameEntryCyclesCharactersAndMovesTheCursor() throws Exception {
		// setName loads the first character, Z. The steps below show the cycle: next from Z gives
		// space, next from space gives 0, and previous from A gives 9.
		call(scores, "setName", "Z9 A");
		assertEquals((int) 'Z', get("HighScores", "currentChar"));
		call(scores, "nextChar");
		assertEquals((int) ' ', get("HighScores", "currentChar"));
		call(scores, "nextChar");
		assertEquals((int) '0', get("HighScores", "currentChar"));
		call(scores, "prevChar");
		call(scores, "prevChar");
		assertEquals((int) 'Z', get("HighScores", "currentChar"));
		set("HighScores", "currentChar", (int) 'A');
		call(scores, "prevChar");
		assertEquals((int) '9', get("HighScores", "currentChar"));
		// Committing writes 9 over the Z at cursor 0. The next three commits keep the other
		// characters, and the fourth wraps the cursor of a four-character name back to 0, which
		// leaves "99 A".
		call(scores, "commitChar");
		assertEquals(1, get("HighScores", "cursor"));
		assertEquals((int) '9', get("HighScores", "currentChar"));
		call(scores, "commitChar");
		call(scores, "commitChar");
		call(scores, "commitChar");
		assertEquals("the cursor wraps", 0, get("HighScores", "cursor"));
		assertEquals("99 A", new String((char[]) get("HighScores", "nameChars")));
	}
}
