import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 5 and 15: browsing the 25 levels, locks, and the cash and unlock cheats. */
public class LevelSelectTest extends Phone {
	@Test
	public void lockedLevelStaysAndCheatsGiveCashAndUnlockAll() throws Exception {
		start();
		toMainMenu();
		press(FIRE, FIRE);
		assertTrue(waitForPage(2));
		press(RIGHT);
		assertEquals(1, getInt("levelIndex"));
		press(FIRE);
		Thread.sleep(300);
		assertEquals("a locked level does not start", 1, getInt("gameState"));
		assertEquals(2, getInt("currentPage"));
		press(LEFT, LEFT);
		assertEquals(0, getInt("levelIndex"));
		press(STAR, 48, 48, STAR, STAR, 49, 49, STAR);
		assertEquals(100000, getInt("cash"));
		assertEquals(24, getInt("unlockedLevel"));
		press(RIGHT_SOFT, RIGHT_SOFT);
		assertTrue(waitForPage(0));
	}
}
