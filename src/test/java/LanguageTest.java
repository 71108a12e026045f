/*
 * Picks languages 1 to 4 and then 0 on page 17. After each one it checks that the text table has
 * 130 offsets and that sample texts are not empty. It also checks that text 15 reads Play only in
 * language 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Options > Language loads each language's full text table, and English comes back. */
public class LanguageTest extends Phone {
	@Test
	public void eachLanguageLoadsAllItsTexts() throws Exception {
		start();
		toMainMenu();
		String[] play = new String[5];
		// Ending with 0 leaves the game in English; index i is reached with i DOWN presses from
		// the top.
		for (int language : new int[] { 1, 2, 3, 4, 0 }) {
			press(DOWN, FIRE, DOWN, FIRE);
			assertTrue(waitForPage(17));
			for (int i = 0; i < language; i++)
				press(DOWN);
			press(FIRE);
			assertTrue("a change returns to the main menu", waitForPage(0));
			assertEquals(language, getInt("languageIndex"));
			assertEquals(130, ((int[]) get("textOffsets")).length);
			for (int id : new int[] { 1, 4, 13, 15, 77, 80, 98, 111, 123 })
				assertFalse("text " + id, ((String) call(engine, "getText", id)).isEmpty());
			play[language] = (String) call(engine, "getText", 15);
		}
		assertEquals("Play", play[0]);
		for (int language = 1; language < 5; language++)
			assertNotEquals(play[0], play[language]);
	}
}
