/*
 * Plays level 1-1 through resume, sound off, restart refused and then accepted, and exit. It
 * checks the static MusicPlayer.player and the engine's stateTime along the way. Each step opens
 * with pause(), which presses RIGHT_SOFT and requires the level to report paused.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu's four items and the level's music, with time standing still. */
public class PauseTest extends Phone {
	static Object player() throws Exception {
		return get(gameClass("MusicPlayer"), "player");
	}

	static void pause() throws Exception {
		press(RIGHT_SOFT);
		assertEquals(true, get(level(), "paused"));
	}

	@Test
	public void resumeSoundRestartAndQuitEachDoWhatTheySay() throws Exception {
		playFirstLevel();
		assertNotNull("in-game music", player());

		pause();
		assertNull(player());
		long time = ((Number) get("stateTime")).longValue();
		Thread.sleep(600);
		assertEquals("time stands still", time, ((Number) get("stateTime")).longValue());
		press(FIRE); // Resume
		assertEquals(false, get(level(), "paused"));
		assertNotNull(player());

		pause();
		press(DOWN, DOWN, FIRE); // Sound: off
		assertEquals(false, get("soundOn"));
		// Sound off opens a message in pauseSubmenu, which must fall back to 0 without a key.
		assertTrue("the message closes by itself", waitFor(() -> (Integer) get(level(), "pauseSubmenu") == 0, 2000));
		press(RIGHT_SOFT);
		assertEquals(false, get(level(), "paused"));
		assertNull("no music", player());

		// Patient 0 must be visible first, so a restart can be seen to clear it.
		assertTrue(waitFor(() -> patientIs(0, "visible"), 20000));
		pause();
		// The first FIRE opens the restart prompt, whose first item refuses, leaving the level
		// paused and unchanged.
		press(DOWN, FIRE, FIRE); // Restart, then No
		assertEquals(true, get(level(), "paused"));
		assertEquals(true, patientIs(0, "visible"));
		press(DOWN, FIRE, DOWN, FIRE); // Restart, then Yes
		assertEquals("the loading box again", 9, levelInt("gameState"));
		assertEquals(false, patientIs(0, "visible"));
		press(FIRE);

		pause();
		// Exit is the fourth item, three DOWNs down; its prompt needs one DOWN to reach Yes.
		press(DOWN, DOWN, DOWN, FIRE, DOWN, FIRE); // Exit, then Yes
		assertTrue("back to the main menu", waitForPage(0));
		assertNull(level());
	}
}
