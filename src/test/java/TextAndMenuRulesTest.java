/*
 * Builds separate Menu objects and uses the game's font renderer and Strings table to check
 * selection, scrolling, box size, line wrapping and the loaded texts, with no keys pressed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the menus rest on: Menu's selection and scrolling, BitmapFont's wrapping and the
 * texts.
 */
public class TextAndMenuRulesTest extends GameHarness {
	static Object menu(int rows, String... captions) throws Exception {
		Object menu = type("Menu").getConstructor(int.class, int.class, int.class).newInstance(rows, 0, 0xFF0000);
		// The cast passes the String[] as one argument; without it, call's varargs would spread
		// the captions into four arguments.
		call(menu, "setItems", (Object) captions);
		return menu;
	}

	static String selectedOf(Object menu) throws Exception {
		return (String) get(((Object[]) get(menu, "items"))[(Integer) get(menu, "selected")], "text");
	}

	@Test
	public void selectionSkipsDisabledCaptionsAndStopsAtTheEnds() throws Exception {
		// Three rows and captions A–D. With A and C disabled, next from B jumps to D and stops
		// there, and previous goes back to B and stops; reset after A is enabled again selects A.
		Object menu = menu(3, "A", "B", "C", "D");
		call(menu, "setEnabled", "A", false);
		assertEquals("disabling the selected caption moves the selection", "B", selectedOf(menu));
		call(menu, "setEnabled", "C", false);
		call(menu, "selectNext");
		assertEquals("D", selectedOf(menu));
		call(menu, "selectNext");
		assertEquals("D", selectedOf(menu));
		call(menu, "selectPrevious");
		assertEquals("B", selectedOf(menu));
		call(menu, "selectPrevious");
		assertEquals("B", selectedOf(menu));
		call(menu, "setEnabled", "A", true);
		call(menu, "reset");
		assertEquals("A", selectedOf(menu));
	}

	@Test
	public void theBoxScrollsWithTheSelection() throws Exception {
		// With two rows shown, top stays 0 for selections 0 and 1, becomes 2 at selection 3 and is
		// 1 after moving back to selection 1. The height is two rows of lineHeight + 3, plus 4.
		Object menu = menu(2, "A", "B", "C", "D");
		assertEquals(0, get(menu, "top"));
		call(menu, "selectNext");
		assertEquals(0, get(menu, "top"));
		call(menu, "selectNext");
		call(menu, "selectNext");
		assertEquals(2, get(menu, "top"));
		call(menu, "selectPrevious");
		call(menu, "selectPrevious");
		assertEquals(1, get(menu, "top"));
		assertEquals(2 * ((Integer) get(get("MainCanvas", "fontRenderer"), "lineHeight") + 3) + 4, get(menu, "height"));
	}

	@Test
	public void replacingACaptionKeepsItsPlaceAndWidensTheBox() throws Exception {
		Object menu = menu(3, "A", "B");
		int width = (Integer) get(menu, "width");
		// The new caption keeps index 1, and the box must widen to fit it.
		call(menu, "replaceItem", "B", "A MUCH LONGER CAPTION");
		assertEquals("A MUCH LONGER CAPTION", get(((Object[]) get(menu, "items"))[1], "text"));
		assertTrue((Integer) get(menu, "width") > width);
	}

	@Test
	public void wrapTextBreaksAtSpacesAndLineBreaks() throws Exception {
		Object font = get("MainCanvas", "fontRenderer");
		// The width just fits "AAA BBB", so CCC starts a new line. Two line breaks in a row leave
		// an empty line, and a word wider than the box stands alone on its line.
		int width = (Integer) call(font, "stringWidth", "AAA BBB");
		String[] lines = (String[]) call(font, "wrapText", "AAA BBB CCC\nDD\n\nTOOLONGWORDHERE E", width);
		assertArrayEquals(new String[] { "AAA BBB", "CCC", "DD", "", "TOOLONGWORDHERE", "E" }, lines);
	}

	@Test
	public void allTextsLoadWithLineBreaks() throws Exception {
		// 114 texts must load. Text 60 must hold a real line break, not a backslash and n, and
		// text 25 keeps its trailing space.
		String[] texts = (String[]) get("Strings", "texts");
		assertEquals(114, texts.length);
		assertTrue(texts[60].indexOf('\n') > 0);
		assertFalse(texts[60].contains("\\n"));
		assertEquals("PIECE ", texts[25]);
	}
}
