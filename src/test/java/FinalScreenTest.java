import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The end of the levels: each finished level unlocks the next, and beating 5-5 shows the final screen. The
 * levels are ended with *22* (cheat=on), after Options > reset has cleared the cheat's progress.
 */
public class FinalScreenTest extends Phone {
	/**
	 * Each pass must find the next level unlocked by the one before it, so this only ends on the
	 * final screen if finishing 5-5 is what shows it.
	 */
	@Test
	public void finishingEveryLevelInTurnEndsOnTheFinalScreen() throws Exception {
		startWithCheats();
		toMainMenu();
		// Options > reset > Yes: clears the 24 levels cheat=on opened, so each level has to open
		// the next.
		press(DOWN, FIRE, FIRE, DOWN, FIRE);
		assertTrue(waitForPage(4));
		assertEquals(0, getInt("unlockedLevel"));
		press(RIGHT_SOFT, FIRE, FIRE);
		for (int level = 0; level < 25; level++) {
			assertTrue(waitForPage(2));
			assertEquals(level, getInt("levelIndex"));
			enterLevel();
			// With cheat=on the shop (7) can come first; the left soft key leaves it.
			if (levelInt("gameState") == 7)
				press(LEFT_SOFT);
			// *22*: 42 is the star key's code and 50 is the 2 key's.
			press(STAR, 50, 50, STAR);
			assertEquals(1, levelInt("gameState"));
			press(LEFT_SOFT);
		}
		assertEquals("final screen", 12, levelInt("gameState"));
		press(LEFT_SOFT);
		assertTrue(waitForPage(0));
	}
}
