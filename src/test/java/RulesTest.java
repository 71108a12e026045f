/*
 * Checks GameEngine's static getKeyAction against the emulator's key codes. After a fresh start to
 * the main menu, it also checks that each text id the menus read is not empty.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on: the key map and the text table. */
public class RulesTest extends Phone {
	@BeforeClass
	public static void game() throws Exception {
		start();
		toMainMenu();
	}

	static int action(int key) throws Exception {
		return ((Number) call(gameClass("GameEngine"), "getKeyAction", key)).intValue();
	}

	@Test
	public void emulatorKeysMapToTheActionsTheCodeReads() throws Exception {
		// The digit keys 53 and 48, and STAR, all map to 0, unlike the navigation keys.
		int[][] pairs = { { UP, 5 }, { DOWN, 6 }, { LEFT, 8 }, { RIGHT, 9 }, { FIRE, 7 }, { LEFT_SOFT, 10 }, { RIGHT_SOFT, 11 },
				{ 53, 0 }, { 48, 0 }, { STAR, 0 } };
		for (int[] pair : pairs)
			assertEquals("key " + pair[0], pair[1], action(pair[0]));
	}

	@Test
	public void everyTextTheMenusReadIsLoaded() throws Exception {
		assertEquals(130, ((int[]) get("textOffsets")).length);
		for (int id : new int[] { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 25, 27, 31, 32, 33, 36, 61, 62, 63, 77, 79, 117 })
			assertFalse("text " + id, ((String) call(engine, "getText", id)).isEmpty());
	}
}
