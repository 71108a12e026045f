/*
 * One cheat-enabled game, brought to the main menu once in menu(), serves all three tests. Each
 * test ends back on page 0, so the next can start there. The reset test refuses and then accepts
 * the prompt. It then restores cash and levels with key codes 42, 48 and 49, which are the star, 0
 * and 1 keys.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, the help and about pages, back page by page; reset and the cheats. */
public class MenuTest extends Phone {
	@BeforeClass
	public static void menu() throws Exception {
		startWithCheats();
		toMainMenu();
	}

	@Test
	public void helpPagesScrollAndBackReturnsPageByPage() throws Exception {
		press(DOWN, DOWN, FIRE);
		assertTrue(waitForPage(7));
		press(FIRE);
		assertTrue(waitForPage(8));
		press(DOWN);
		assertTrue("text scrolls", getInt("scrollOffset") > 0);
		press(UP);
		assertEquals(0, getInt("scrollOffset"));
		press(RIGHT_SOFT);
		assertTrue(waitForPage(7));
		press(DOWN, FIRE);
		assertTrue(waitForPage(9));
		// Back leads from page 9 to 7, then from 7 to the main menu.
		press(RIGHT_SOFT, RIGHT_SOFT);
		assertTrue(waitForPage(0));
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() throws Exception {
		press(DOWN, DOWN, DOWN, FIRE);
		assertTrue(waitForPage(10));
		// The value is polled, so one set after page 10 appears still passes.
		assertTrue(waitFor(() -> "1.0.0".equals(get("appVersion")), 2000));
		press(RIGHT_SOFT);
		assertTrue(waitForPage(0));
	}

	@Test
	public void resetAsksAndYesClearsProgressAndTheCheatKeysGiveCashAndLevels() throws Exception {
		assertEquals("cheat=on", 100000, getInt("cash"));
		assertEquals(24, getInt("unlockedLevel"));
		press(DOWN, FIRE, FIRE);
		// DOWN, FIRE reach page 4, where FIRE opens the page 6 prompt; its first item refuses.
		assertTrue(waitForPage(6));
		press(FIRE); // No
		assertTrue(waitForPage(4));
		assertEquals(100000, getInt("cash"));
		press(FIRE, DOWN, FIRE); // Yes
		assertTrue(waitForPage(4));
		assertEquals(0, getInt("cash"));
		assertEquals(0, getInt("unlockedLevel"));
		// Both values come back only after both sequences, so neither is checked alone.
		press(STAR, 48, 48, STAR, STAR, 49, 49, STAR);
		assertEquals(100000, getInt("cash"));
		assertEquals(24, getInt("unlockedLevel"));
		press(RIGHT_SOFT);
		assertTrue(waitForPage(0));
	}
}
