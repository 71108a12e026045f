/*
 * Drives a first start from the splash and intro through the language and sound prompts to the
 * main menu, then turns the sound off in Options. Music is judged by whether the MusicPlayer's
 * player field is set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start to the main menu, and the music following the sound choice. */
public class StartTest extends Phone {
	static Object player() throws Exception {
		return get(gameClass("MusicPlayer"), "player");
	}

	@Test
	public void firstStartRunsSplashIntroLanguageAndSoundPromptsThenMenuWithMusic() throws Exception {
		start();
		// The splash state 3 and the intro state 5 are awaited in that order, each with its own
		// timeout.
		assertTrue("splash", waitFor(() -> getInt("gameState") == 3, 5000));
		assertTrue("intro", waitFor(() -> getInt("gameState") == 5, 15000));
		press(FIRE);
		assertTrue("language page on a first start", waitForPage(17));
		press(RIGHT_SOFT);
		assertEquals("no way back before a language is chosen", 17, getInt("currentPage"));
		press(DOWN);
		assertEquals("one press moves one row", 1, getInt("selectedMenuItem"));
		// UP returns to the first row, so FIRE picks language 0, as checked below.
		press(UP, FIRE);
		assertTrue("sound prompt", waitForPage(13));
		assertEquals(0, getInt("languageIndex"));
		// No music before the sound prompt is answered; FIRE on its first row turns it on.
		assertNull(player());
		press(FIRE);
		assertTrue("main menu", waitForPage(0));
		assertNotNull("menu music asked for", player());

		press(DOWN, FIRE); // Options
		assertTrue(waitForPage(4));
		press(DOWN, DOWN, FIRE); // Sound
		assertTrue(waitForPage(5));
		press(DOWN, FIRE); // Off
		// Checked right away, before the page returns to Options.
		assertNull("music stopped", player());
		assertTrue(waitForPage(4));
		press(RIGHT_SOFT);
		assertTrue(waitForPage(0));
	}
}
