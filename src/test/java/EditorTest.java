/*
 * Drives the track editor by key taps and reads its fields by name. The tests run in name order,
 * and a to g each start from the track and cursor the one before left behind. h to k call Slots,
 * compileLevel, saveTrack, restore and updatePlacement directly on tracks built by layout. Editor
 * states used here include 0 for its menu, 1 for placing and 7 for a message.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The track editor's jobs driven by keys, in order: opening it, placing pieces, a platform, the
 * menu's column edits, saving and loading, a test ride and leaving; then its rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest extends GameHarness {
	static Object editor() throws Exception {
		return get("GameThread", "controls");
	}

	static int editorState() throws Exception {
		return (Integer) get(editor(), "state");
	}

	static Object cell(int layer, int column) throws Exception {
		// columns holds one Slots per layer; Slots.get gives null for an empty column or one past
		// the end.
		return call(((Object[]) get("ControlMenu", "columns"))[layer], "get", column);
	}

	/** Type of the cell in either layer at column, 0 for none. */
	static int typeAt(int column) throws Exception {
		// Layer 0 is read first, so where both layers hold a cell, its type wins.
		for (int layer = 0; layer < 2; layer++) {
			Object cell = cell(layer, column);
			if (cell != null) {
				return (Byte) get(cell, "type");
			}
		}
		return 0;
	}

	static void waitEditor(int wanted) throws Exception {
		// Polls for up to about two seconds, then asserts, so a wrong state fails showing both
		// numbers.
		for (int i = 0; i < 100 && editorState() != wanted; i++) {
			Thread.sleep(20);
		}
		assertEquals(wanted, editorState());
	}

	static void menuItem(int text) throws Exception {
		tap(SOFT_RIGHT);
		waitEditor(0);
		Object menu = get(editor(), "currentMenu");
		// UP until the first caption is selected, then DOWN until the wanted text is; both loops
		// stop after 12 taps, so FIRE then acts on whatever is selected.
		for (int i = 0; i < 12 && (Integer) get(menu, "selected") > 0; i++) {
			tap(UP);
		}
		for (int i = 0; i < 12 && !get(((Object[]) get(menu, "items"))[(Integer) get(menu, "selected")], "text").equals(text(text)); i++) {
			tap(DOWN);
		}
		tap(FIRE);
	}

	static void piece(int wanted) throws Exception {
		for (int i = 0; i < 14 && (Integer) get(editor(), "piece") != wanted; i++) {
			// Key code 35 is the pound key, which steps the piece forward; 42, the star key, steps
			// it back.
			tap(35);
		}
		assertEquals(wanted, get(editor(), "piece"));
	}

	@Test
	public void a_openingWithNothingSavedGivesAStartAndTheHelp() throws Exception {
		tap(FIRE);
		waitState(3, 5000);
		choose(text(37));
		waitState(1, 5000);
		waitEditor(7);
		assertEquals(text(31), get(editor(), "message"));
		tap(FIRE);
		waitEditor(1);
		assertEquals(10, typeAt(0));
		assertEquals(1, typeAt(1));
		assertEquals(1, typeAt(2));
		// The new track holds a start at column 0 and two type 1 pieces, with the cursor after
		// them.
		assertEquals(3, get(editor(), "posX"));
		menuItem(12);
		waitEditor(7);
		assertEquals("loading with nothing saved shows the help", text(31), get(editor(), "message"));
		tap(FIRE);
		waitEditor(1);
	}

	@Test
	public void b_arrowsMoveAndFirePlacesTheChosenPiece() throws Exception {
		// FIRE places the chosen piece at the cursor column and moves the cursor one column right.
		tap(FIRE);
		assertEquals(1, typeAt(3));
		assertEquals(4, get(editor(), "posX"));
		tap(42);
		assertEquals("* goes back from piece 1 to the loop", 14, get(editor(), "piece"));
		piece(2);
		tap(FIRE);
		assertEquals(2, typeAt(4));
		assertEquals("piece 2 rises by 2", 134, get(editor(), "posY"));
		tap(LEFT);
		assertFalse("a piece on top of another is refused", (Boolean) get(editor(), "placeable"));
		tap(FIRE);
		assertEquals(2, typeAt(4));
		tap(RIGHT);
		tap(DOWN);
		tap(DOWN);
		assertEquals(136, get(editor(), "posY"));
	}

	@Test
	public void c_aPlatformIsChainedGivenItsTravelAndCommitted() throws Exception {
		piece(12);
		tap(FIRE);
		// State 8 chains platform tiles: RIGHT adds one and LEFT takes one back, leaving 2. In
		// state 9 each RIGHT adds 8 to dx and UP takes 1 from dy.
		waitEditor(8);
		tap(RIGHT);
		tap(RIGHT);
		tap(LEFT);
		tap(FIRE);
		waitEditor(9);
		tap(RIGHT);
		tap(RIGHT);
		tap(UP);
		tap(FIRE);
		waitEditor(1);
		assertEquals(1, get(editor(), "obstacleCount"));
		Object platform = call(get(editor(), "obstacles"), "get", 0);
		assertEquals(2, get(platform, "count"));
		assertEquals(16, get(platform, "dx"));
		assertEquals(-1, get(platform, "dy"));
		assertEquals(12, typeAt(5));
		assertEquals(12, typeAt(6));
		assertEquals(0, typeAt(7));
	}

	@Test
	public void d_selectModeRemovesTheNearestCell() throws Exception {
		tap(SOFT_LEFT);
		waitEditor(4);
		for (int i = 0; i < 9 && (Integer) get(editor(), "posX") > 4; i++) {
			tap(LEFT);
		}
		tap(FIRE);
		assertEquals(0, typeAt(4));
		tap(SOFT_LEFT);
		waitEditor(1);
	}

	@Test
	public void e_theMenuInsertsDeletesMovesAndPastesColumns() throws Exception {
		tap(RIGHT);
		assertEquals(5, get(editor(), "posX"));
		menuItem(13);
		waitEditor(3);
		// Items 13 and 14 insert and delete a column at the cursor; 15 lifts the run between two
		// marked columns, and FIRE lays it down at the cursor.
		tap(FIRE);
		assertEquals("an empty column goes in at the cursor", 0, typeAt(5));
		assertEquals(12, typeAt(6));
		menuItem(14);
		waitEditor(2);
		tap(FIRE);
		assertEquals(12, typeAt(5));
		menuItem(15);
		waitEditor(5);
		tap(FIRE);
		tap(RIGHT);
		tap(FIRE);
		waitEditor(6);
		assertEquals("columns 5 and 6 are lifted", 0, typeAt(5));
		for (int i = 0; i < 9 && (Integer) get(editor(), "posX") > 1; i++) {
			tap(LEFT);
		}
		tap(FIRE);
		// Before the paste the track was a start, three type 1 pieces, an empty column and the
		// platform at 5 and 6; laying the platform at 1 pushes the type 1 pieces to column 3 on.
		assertEquals(12, typeAt(1));
		assertEquals(12, typeAt(2));
		assertEquals(1, typeAt(3));
		tap(SOFT_LEFT);
		waitEditor(1);
	}

	@Test
	public void f_savingAndLoadingKeepTheTrack() throws Exception {
		Object editor = editor();
		for (int i = 0; i < 9 && (Integer) get(editor, "posX") < 6; i++) {
			tap(RIGHT);
		}
		assertEquals(0, typeAt(6));
		piece(12);
		tap(FIRE);
		waitEditor(8);
		tap(RIGHT);
		assertEquals(12, typeAt(6));
		// Item 11 saves, 17 empties the track and 12 loads it back.
		menuItem(11);
		waitEditor(7);
		assertEquals(text(113), get(editor, "message"));
		assertEquals("the platform left in the making is dropped", 0, typeAt(6));
		tap(FIRE);
		waitEditor(0);
		menuItem(17);
		waitEditor(1);
		assertEquals(0, typeAt(0));
		menuItem(12);
		waitEditor(1);
		assertEquals(10, typeAt(0));
		assertEquals(12, typeAt(1));
		assertEquals(1, get(editor, "obstacleCount"));
		// A record store does not reuse record ids, so the new record gets id 2 and the editor's
		// write to record 1 fails.
		RecordStore rs = RecordStore.openRecordStore("DirtRider", false);
		assertEquals(1, rs.getNumRecords());
		rs.deleteRecord(1);
		rs.addRecord(new byte[] { 2 }, 0, 1);
		rs.closeRecordStore();
		menuItem(11);
		waitEditor(7);
		assertEquals("record 1 is gone, so writing it fails", text(108), get(editor, "message"));
		tap(FIRE);
		waitEditor(0);
		RecordStore.deleteRecordStore("DirtRider");
	}

	@Test
	public void g_aTestRideIsRefusedWithoutAFinishThenRiddenAndLeft() throws Exception {
		// Item 10 is the test ride, refused without a finish; then a start, eight type 1 pieces
		// and a finish (piece 11) are placed.
		menuItem(10);
		waitEditor(7);
		assertEquals(text(33), get(editor(), "message"));
		tap(FIRE);
		waitEditor(0);
		menuItem(17);
		waitEditor(1);
		piece(10);
		tap(FIRE);
		piece(1);
		for (int i = 0; i < 8; i++) {
			tap(FIRE);
		}
		piece(11);
		tap(FIRE);
		menuItem(10);
		// State 9 leads into the race, state 0; the throttle is held until the result, state 13.
		waitState(9, 3000);
		waitState(0, 6000);
		press(RIGHT);
		waitState(13, 60000);
		release(RIGHT);
		tap(FIRE);
		waitState(2, 3000);
		Object[] pause = (Object[]) get(get("MainCanvas", "pauseMenu"), "items");
		assertFalse("the ride cannot be continued", (Boolean) get(pause[0], "enabled"));
		choose(text(37));
		waitState(1, 3000);
		waitEditor(1);
		tap(SOFT_RIGHT);
		waitEditor(0);
		menuItem(19);
		waitState(3, 3000);
		// Item 19 leaves the editor for the main menu, state 3, with ControlMenu.loaded cleared.
		assertFalse((Boolean) get("ControlMenu", "loaded"));
	}

	// ---------------------------------------------------------------- rules

	static Object slots(Object... items) throws Exception {
		Object slots = type("Slots").getConstructor(int.class).newInstance(2);
		for (int i = 0; i < items.length; i++) {
			call(slots, "set", items[i], i);
		}
		return slots;
	}

	static String contents(Object slots) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < (Integer) call(slots, "size"); i++) {
			Object o = call(slots, "get", i);
			s.append(o == null ? "-" : o);
		}
		return s.toString();
	}

	@Test
	public void h_slotsInsertDropMovePasteAndCompact() throws Exception {
		Object slots = slots("a", "b", "c", "d");
		assertNull(call(slots, "get", 9));
		call(slots, "replace", null, 1);
		assertEquals("a-bcd", contents(slots));
		call(slots, "drop", 0);
		assertEquals("-bcd", contents(slots));
		// move(2, 1) lifts columns 1 and 2, b and c; shift(2) puts c at 2, past the end, then b in
		// front of it, giving -dbc.
		call(slots, "move", 2, 1);
		assertEquals("-d", contents(slots));
		assertEquals(2, call(slots, "extent"));
		assertTrue((Boolean) call(slots, "hasRoom"));
		call(slots, "shift", 2);
		assertEquals("-dbc", contents(slots));
		assertFalse("the held run is laid down once", (Boolean) call(slots, "hasRoom"));
		call(slots, "set", null, 7);
		assertEquals(8, call(slots, "size"));
		call(slots, "compact");
		assertEquals("-dbc", contents(slots));
	}

	static Object cellOf(int type, int param) throws Exception {
		// Params above 127 wrap to negative bytes; Cell.arg reads 200 back unsigned.
		return type("Cell").getConstructor(byte.class, byte.class).newInstance((byte) type, (byte) param);
	}

	/** A fresh editor whose layer 0 holds the cells given as type, param pairs. */
	static Object layout(int... pairs) throws Exception {
		Object editor = editor();
		call(editor, "reset");
		Object layer = ((Object[]) get("ControlMenu", "columns"))[0];
		for (int i = 0; i < pairs.length; i += 2) {
			// Pairs with type 0 leave their column null, and pair k goes to column k.
			if (pairs[i] != 0) {
				call(layer, "set", cellOf(pairs[i], pairs[i + 1]), i / 2);
			}
		}
		return editor;
	}

	@Test
	public void i_compilingNeedsAStartAndAFinishAfterIt() throws Exception {
		// Start is type 10 and finish 11: no start gives text(32), no finish text(33), a finish
		// before the start text(34); a valid track is copied byte for byte into level 0.
		Object editor = layout(1, 136, 11, 128);
		assertFalse((Boolean) call(editor, "compileLevel"));
		assertEquals(text(32), get(editor, "message"));
		editor = layout(10, 128, 1, 136);
		assertFalse((Boolean) call(editor, "compileLevel"));
		assertEquals(text(33), get(editor, "message"));
		editor = layout(11, 128, 1, 136, 10, 128);
		assertFalse((Boolean) call(editor, "compileLevel"));
		assertEquals(text(34), get(editor, "message"));
		editor = layout(10, 128, 1, 136, 11, 128);
		assertTrue((Boolean) call(editor, "compileLevel"));
		assertArrayEquals(new byte[] { 10, (byte) 128, 1, (byte) 136, 11, (byte) 128 }, ((byte[][]) get("Game", "levelData"))[0]);
		set("ControlMenu", "loaded", false);
	}

	@Test
	public void j_savedCellsAndPlatformsLoadBackAndUnusedPlatformsArePruned() throws Exception {
		Object editor = layout(10, 128, 12, 1, 12, 1, 1, 200);
		Object platforms = get(editor, "obstacles");
		for (int i = 0; i < 2; i++) {
			Object platform = type("Obstacle").newInstance();
			set(platform, "baseY", 150 + i);
			set(platform, "dx", 24);
			set(platform, "dy", -5);
			call(platforms, "set", platform, i);
		}
		set(editor, "obstacleCount", 2);
		assertTrue((Boolean) call(editor, "saveTrack"));
		// The cells at columns 1 and 2 name platform 1 by their param; with platform 0 unused and
		// dropped, saving renumbers them to 0.
		assertEquals("platform 0 had no cell", 1, get(editor, "obstacleCount"));
		assertEquals((byte) 0, get(cell(0, 1), "param"));
		layout();
		assertTrue((Boolean) call(editor, "restore"));
		assertEquals(200, call(cell(0, 3), "arg"));
		assertEquals(12, typeAt(2));
		assertEquals(1, get(editor, "obstacleCount"));
		Object platform = call(get(editor, "obstacles"), "get", 0);
		assertEquals(151, get(platform, "baseY"));
		assertEquals(24, get(platform, "dx"));
		assertEquals(-5, get(platform, "dy"));
	}

	@Test
	public void k_aPieceIsRefusedWhereItWouldMeetAnother() throws Exception {
		Object editor = layout(1, 136);
		set(editor, "posX", 0);
		set(editor, "posY", 136 - 20);
		// A type 1 piece at column 0, row 136: 20 rows above it meets it, 40 rows above is far
		// enough, and the next column at the same row is free.
		call(editor, "updatePlacement");
		assertFalse((Boolean) get(editor, "placeable"));
		set(editor, "posY", 136 - 40);
		call(editor, "updatePlacement");
		assertTrue("a second layer far enough above", (Boolean) get(editor, "placeable"));
		set(editor, "posX", 1);
		set(editor, "posY", 136);
		call(editor, "updatePlacement");
		assertTrue((Boolean) get(editor, "placeable"));
	}
}
