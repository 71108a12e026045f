/*
 * On a fresh game, level index 1 stays locked: FIRE leaves both states unchanged. Two LEFTs from
 * index 1 still stop at 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Browsing the 25 levels and their locks. */
public class LevelSelectTest extends Phone {
	@Test
	public void aLockedLevelDoesNotStart() throws Exception {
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
		press(RIGHT_SOFT, RIGHT_SOFT);
		assertTrue(waitForPage(0));
	}
}
