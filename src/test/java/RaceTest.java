/*
 * Rides one race through the menus with real key presses, then checks single rules of riding on
 * one-row tracks built by hand. The helper track writes the row and an Obstacle array into Game's
 * statics and calls startLevel. frame then advances only the given bike with updateState, so each
 * rule can be stepped and measured frame by frame. Wheel positions are read in whole pixels, and a
 * tile is 8 pixels wide, as the bounds such as 12 * 8 and 6 * 8 show.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * A race as the game runs it, then the rules of the race on small tracks, stepped frame by frame
 * while the game thread shows the main menu.
 */
public class RaceTest extends GameHarness {
	@Test
	public void aTimeTrialRaceIsRiddenToTheResult() throws Exception {
		// Taps move through states 3, 5 and 6. RIGHT in state 6 must leave slotIndex at 1, so a
		// track other than the first is ridden.
		tap(FIRE);
		waitState(3, 5000);
		choose(text(36));
		waitState(5, 5000);
		tap(FIRE);
		waitState(6, 5000);
		tap(RIGHT);
		assertEquals((short) 1, get("HighScores", "slotIndex"));
		tap(FIRE);
		// After state 9 the race starts. RIGHT is held until state 13 shows the result, for at
		// most 60 seconds.
		waitState(9, 5000);
		waitState(0, 6000);
		press(RIGHT);
		waitState(13, 60000);
		release(RIGHT);
		Object player = get("Game", "player");
		assertTrue((Boolean) call(player, "isRoundOver"));
		String message = (String) get("MainCanvas", "message");
		// The result message must begin with text 89, the player's round, a line break and text
		// 99.
		assertTrue(message, message.startsWith(text(89) + get(player, "round") + "\n" + text(99)));
		Object[] cpus = (Object[]) get("Game", "cpus");
		for (Object cpu : cpus) {
			assertTrue("the computer riders are finished too", (Boolean) call(cpu, "isRoundOver"));
		}
		// startGame is called so later tests do not begin on this race's result.
		call(type("MainCanvas"), "startGame");
	}

	// ---------------------------------------------------------------- rules

	static final int FLAT = 1;

	/** Row 0 of a track: pairs of type and param; the obstacles follow as baseY, dx, dy. */
	static void track(int[] row, int... obstacles) throws Exception {
		byte[] bytes = new byte[row.length];
		for (int i = 0; i < row.length; i++) {
			// Each int is narrowed to a byte, so a param such as 136 is stored as -120.
			bytes[i] = (byte) row[i];
		}
		set("Game", "levelData", new byte[][] { bytes });
		// Array.newInstance makes a real Obstacle[], which set can store in Game.actors; a plain
		// Object[] would be refused by Field.set.
		Object actors = Array.newInstance(type("Obstacle"), obstacles.length / 3);
		for (int i = 0; i < obstacles.length; i += 3) {
			// newInstance on the class needs Obstacle to have an accessible no-argument
			// constructor.
			Object o = type("Obstacle").newInstance();
			set(o, "baseY", obstacles[i]);
			set(o, "dx", obstacles[i + 1]);
			set(o, "dy", obstacles[i + 2]);
			Array.set(actors, i / 3, o);
		}
		set("Game", "actors", actors);
		// Calling track again with the same row, as some tests do, restarts the ride on that row.
		call(type("Game"), "startLevel", 3);
	}

	/** Pairs: count tiles of one type and param. */
	static int[] tiles(int[] row, int count, int type, int param) {
		// Appends count pairs of type and param; for example tiles(new int[0], 1, FLAT, 136) gives
		// {1, 136}.
		int[] longer = new int[row.length + 2 * count];
		System.arraycopy(row, 0, longer, 0, row.length);
		for (int i = row.length; i < longer.length; i += 2) {
			longer[i] = type;
			longer[i + 1] = param;
		}
		return longer;
	}

	static int[] startRow() {
		// One flat tile at 136, then one type-10 tile with param 128: tiles 0 and 1 of every test
		// track.
		return tiles(tiles(new int[0], 1, FLAT, 136), 1, 10, 128);
	}

	static Object player() throws Exception {
		return get("Game", "player");
	}

	static void frame(Object bike) throws Exception {
		call(bike, "updateState", get("Game", "levelData"), get("Game", "actors"));
	}

	static int x(Object bike) throws Exception {
		// Wheel coordinates carry 8 fraction bits, so 52 << 8 reads back as 52.
		return (Integer) get(get(bike, "rearWheel"), "x") >> 8;
	}

	static int y(Object bike) throws Exception {
		return (Integer) get(get(bike, "rearWheel"), "y") >> 8;
	}

	static int bikeState(Object bike) throws Exception {
		return (Integer) get(bike, "state");
	}

	static void atSpeed(Object bike, int speed, int frames) throws Exception {
		// speed is written again before every frame, so the bike keeps the given speed whatever
		// updateState does to it.
		for (int i = 0; i < frames; i++) {
			set(bike, "speed", speed);
			frame(bike);
		}
	}

	@Test
	public void trackHeightFollowsTheEditorsPieces() throws Exception {
		Class<?> wheel = type("Wheel");
		// Each case gives type, param, sub-pixel and the expected surface row; for example type 1
		// at 100 stays at 100, while type 4 at sub-pixel 0 reads 107.
		int[][] cases = {
				// type, param, sub-pixel, surface row
				{ 1, 100, 5, 100 }, { 2, 100, 4, 99 }, { 3, 100, 7, 97 }, { 4, 100, 0, 107 }, { 5, 100, 7, 101 },
				{ 6, 100, 4, 108 }, { 7, 100, 7, 107 }, { 8, 100, 0, 97 }, { 9, 100, 7, 100 }, { 10, 128, 3, 136 },
				{ 11, 128, 0, 136 }, { 13, 100, 6, 100 }, { 15, 97, 2, 100 }, { 20, 97, 7, 100 }, { 24, 100, 4, 100 },
				{ 25, 49, 0, 49 } };
		for (int[] c : cases) {
			assertEquals("type " + c[0], c[3], call(wheel, "trackHeight", c[0], c[1], c[2]));
		}
		byte[] rise = (byte[]) get("ControlMenu", "riseTable");
		byte[] offsets = (byte[]) get("ControlMenu", "pieceOffsets");
		// Checks every piece type below riseTable's length at sub-pixel 8 against param 100 plus
		// that type's pieceOffsets and riseTable entries.
		for (int type = 1; type < rise.length; type++) {
			// where the editor puts the next piece, the surface goes on without a step
			int end = (Integer) call(wheel, "trackHeight", type, 100, 8);
			assertEquals("type " + type, 100 + offsets[type] + rise[type], end);
		}
	}

	@Test
	public void aBikeThatFallsOutIsPutBackOnTheTrack() throws Exception {
		// Counting tiles, the start takes 0–1, the flat run 2–11 and the type-0 gap 12–51, so
		// ground lies below x = 96 or from x = 416.
		int[] row = tiles(startRow(), 10, FLAT, 136);
		row = tiles(row, 40, 0, 0);
		row = tiles(tiles(row, 10, FLAT, 136), 1, 11, 128);
		track(row);
		Object bike = player();
		int lowest = 0;
		// Rides until the bike has dropped to row 280 or lower and stands at 136 again, for at
		// most 200 frames.
		for (int i = 0; i < 200 && (lowest < 280 || y(bike) != 136); i++) {
			atSpeed(bike, 1024, 1);
			lowest = Math.max(lowest, y(bike));
		}
		assertTrue("fell towards row 300", lowest >= 280);
		assertEquals(0, bikeState(bike));
		assertEquals(136, y(bike));
		assertTrue("put back on ground, not in the gap", x(bike) < 12 * 8 || x(bike) >= 52 * 8);
	}

	@Test
	public void lapsWrapAndFinishingOrderSetsTheBonus() throws Exception {
		int[] row = tiles(tiles(startRow(), 20, FLAT, 136), 1, 11, 128);
		track(row);
		Object bike = player();
		int lapLength = (Integer) get(bike, "lapLength");
		// Here row.length is 4 + 40 + 2 = 46, so the lap length is (44 << 10) + 1792 = 46848.
		assertEquals(((row.length - 2) << 10) + 1792, lapLength);
		for (int i = 0; i < 100 && (Integer) get(bike, "lap") == 0; i++) {
			atSpeed(bike, 1024, 1);
		}
		assertEquals(1, get(bike, "lap"));
		// Once the lap counter turns to 1, the rear wheel must be back in the first tile.
		assertTrue(x(bike) < 8);
		set("Game", "tick", 0);
		Object[] riders = { bike, ((Object[]) get("Game", "cpus"))[0], ((Object[]) get("Game", "cpus"))[1], bike };
		int[] bonus = { 15, 10, 5, 0 };
		// Each finishRound takes the next finishing place, whichever rider calls it: round 1 to 4
		// and bonus 15, 10, 5 and then 0, even when the player finishes twice.
		for (int i = 0; i < riders.length; i++) {
			call(riders[i], "finishRound");
			assertEquals(bonus[i], get(riders[i], "roundBonus"));
			assertEquals(i + 1, get(riders[i], "round"));
		}
	}

	@Test
	public void aBumpTakenFastThrowsTheRiderOff() throws Exception {
		// A type-13 tile follows six flat tiles. At speed 1024 the bike must reach state 3 within
		// 40 frames, while at 400 it must stay in state 0 for 60 frames.
		int[] row = tiles(tiles(startRow(), 6, FLAT, 136), 1, 13, 136);
		row = tiles(tiles(row, 10, FLAT, 136), 1, 11, 128);
		track(row);
		Object bike = player();
		boolean crashed = false;
		for (int i = 0; i < 40 && !crashed; i++) {
			atSpeed(bike, 1024, 1);
			crashed = bikeState(bike) == 3;
		}
		assertTrue(crashed);
		track(row);
		for (int i = 0; i < 60; i++) {
			atSpeed(bike, 400, 1);
			assertEquals("slowly over the bump", 0, bikeState(bike));
		}
	}

	@Test
	public void aPlatformTravelsAndCarriesTheBike() throws Exception {
		// Tiles 0–1 are the start, 2–5 flat and 6–8 type 12, so the obstacle must be placed at
		// baseX 6 * 8 = 48 with a span of three tiles, 24.
		int[] row = tiles(startRow(), 4, FLAT, 136);
		row = tiles(row, 3, 12, 0);
		row = tiles(row, 4, 0, 0);
		row = tiles(tiles(row, 6, FLAT, 136), 1, 11, 128);
		track(row, 136, 32, 0);
		Object platform = ((Object[]) get("Game", "actors"))[0];
		assertEquals(6 * 8, get(platform, "baseX"));
		assertEquals(24, get(platform, "span"));
		Object bike = player();
		Object rear = get(bike, "rearWheel");
		set(rear, "x", 52 << 8);
		set(get(bike, "frontWheel"), "x", 62 << 8);
		set(platform, "active", true);
		for (int i = 0; i < 32; i++) {
			// Each move(1) shifts the platform one pixel, with carryX 1, and the still bike must
			// ride along as the rear wheel's obstacle. After 32 moves offsetX equals dx, and the
			// bike is at 52 + 32 = 84.
			call(platform, "move", 1);
			assertEquals(1, get(platform, "carryX"));
			atSpeed(bike, 0, 1);
			assertSame(platform, get(rear, "obstacle"));
		}
		assertEquals(32, get(platform, "offsetX"));
		assertEquals("carried across", 52 + 32, x(bike));
		assertEquals(136, y(bike));
		// At offsetX = dx the next move runs back, so carryX becomes -1.
		call(platform, "move", 1);
		assertEquals("and back", -1, get(platform, "carryX"));
	}

	@Test
	public void theLoopIsRiddenAtSpeedAndThrowsASlowRider() throws Exception {
		int[] row = tiles(startRow(), 4, FLAT, 136);
		// A hand-written sequence of type and param pairs, placed after the four flat tiles.
		int[] loop = { 29, 136, 26, 136, 15, 133, 14, 136, 24, 136, 19, 136, 20, 133, 27, 136, 28, 136 };
		int[] full = new int[row.length + loop.length];
		System.arraycopy(row, 0, full, 0, row.length);
		System.arraycopy(loop, 0, full, row.length, loop.length);
		full = tiles(tiles(full, 8, FLAT, 136), 1, 11, 128);
		track(full);
		Object bike = player();
		// top keeps the smallest y seen. At 1024 the wheel must reach 136 - 51 = 85 and be back at
		// 136 in state 0 before x passes 12 * 8 + 40.
		int top = 300;
		for (int i = 0; i < 80 && x(bike) < 12 * 8 + 40; i++) {
			atSpeed(bike, 1024, 1);
			top = Math.min(top, y(bike));
		}
		assertEquals("over the top of the loop", 136 - 51, top);
		assertEquals(0, bikeState(bike));
		assertEquals(136, y(bike));
		track(full);
		boolean fell = false;
		for (int i = 0; i < 80 && !fell; i++) {
			// In state 1 the bike's own speed is written back, so updateState sets the speed
			// there; otherwise speed is held at 660, and state 2 must follow within 80 frames.
			atSpeed(bike, bikeState(bike) == 1 ? (Integer) get(bike, "speed") : 660, 1);
			fell = bikeState(bike) == 2;
		}
		assertTrue("too slow for the loop", fell);
	}
}
