import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: a landscape screen shows the rotate message; portrait goes on. */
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
	}
}
