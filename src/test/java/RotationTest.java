/*
 * Turns the screen to landscape and back, first on the main menu and then inside level 1-1. While
 * landscape, DOWN leaves selectedMenuItem at 0. A level that turns landscape is paused and then
 * dropped for page 0 when portrait returns.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A landscape screen shows the rotate message and pauses; portrait goes on as sizeChanged says. */
public class RotationTest extends Phone {
	@Test
	public void landscapeShowsRotateMessageAndPortraitGoesOn() throws Exception {
		start();
		toMainMenu();
		resize(320, 240);
		assertEquals(true, get("landscape"));
		press(DOWN);
		assertEquals("keys wait while rotated", 0, getInt("selectedMenuItem"));
		resize(240, 320);
		assertEquals(false, get("landscape"));
		press(DOWN);
		assertEquals(1, getInt("selectedMenuItem"));

		press(UP, FIRE, FIRE);
		assertTrue(waitForPage(2));
		enterLevel();
		press(FIRE);
		resize(320, 240);
		assertEquals("a level pauses", true, get(level(), "paused"));
		resize(240, 320);
		assertTrue("an unsaved level is dropped for the main menu", waitForPage(0));
		assertNull(level());
	}
}
