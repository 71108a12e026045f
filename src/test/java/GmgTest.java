/*
 * Runs the more-games feature in separate emulator processes started by play(). Each step list
 * names pages to wait for and key codes to press. The test then checks the printed output for
 * opened URLs and the final RESULT line. The boot and exit tests write their own JAD, hospital.jad
 * plus GMG properties, into a fresh temp home. The boot test plays twice in that home, so the file
 * record store carries the saved language into the second run. The last test runs in this JVM and
 * checks the main menu.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The more-games page at each location the JAD names, and the URLs it opens. */
public class GmgTest extends Phone {
	/**
	 * The tests match this prefix followed by the URL and a newline, so one URL cannot pass as the
	 * start of a longer one.
	 */
	static final String OPENED = "handle the following URL: ";

	@Test
	public void menuLocationOffersASlideshowWhoseKeysOpenTheShownGame() throws Exception {
		// After page 19 the keys are RIGHT, RIGHT, LEFT and then FIRE; the URL opened must be the
		// one ending in 2.
		String out = play(Files.createTempDirectory("phone").toFile(), "gmg.jad", "memory", "splash", "page=17", "-5", "page=13",
				"-5", "page=0", "-2", "-2", "-2", "-2", "-5", "page=19", "-4", "-4", "-3", "-5", "page=0");
		assertTrue(out.contains(OPENED + "http://localhost/games/2\n"));
		assertTrue(out.contains("RESULT page=0"));
	}

	@Test
	public void bootLocationComesBeforeTheSoundPromptOnceALanguageIsSaved() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		String jad = jad(home, "GMG-Mode: On", "GMG-Type: Static", "GMG-Location: Boot", "GMG-URLT: http://localhost/t");
		play(home, jad, "file", "splash", "page=17", "-5", "page=13");
		// This is the second run in the same home: with the language saved, page 19 follows the
		// splash directly, and FIRE then RIGHT_SOFT must end on page 13.
		String out = play(home, jad, "file", "splash", "page=19", "-5", "-7", "page=13");
		assertTrue("the more-games image opens the splash", out.contains("m_splashTime set to: 2200"));
		assertFalse("a static page opens nothing", out.contains(OPENED));
		assertTrue(out.contains("RESULT page=13"));
	}

	@Test
	public void exitLocationShowsThePageOnQuitAndItsKeysOpenTheListAndExit() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		String jad = jad(home, "GMG-Mode: On", "GMG-Type: WAP", "GMG-AppState: Close", "GMG-Location: Exit",
				"GMG-URL1: http://localhost/1", "GMG-URL2: http://localhost/2", "GMG-URL3: http://localhost/3",
				"GMG-URLT: http://localhost/t");
		// From the main menu, RIGHT_SOFT reaches page 12, and DOWN with FIRE answers its prompt;
		// page 19 is then shown, and its FIRE opens URLT.
		String out = play(home, jad, "memory", "splash", "page=17", "-5", "page=13", "-5", "page=0", "-7", "page=12", "-2", "-5",
				"page=19", "-5");
		assertTrue(out.contains(OPENED + "http://localhost/t\n"));
		// Had the game kept running, main would print midlet=HHMidlet in its RESULT line.
		assertFalse("the game has exited", out.contains("midlet=HHMidlet"));
	}

	@Test
	public void withoutPropertiesThereIsNoMoreGamesItem() throws Exception {
		start();
		toMainMenu();
		// gmgMode is a static field, read through the class as loaded by the game's own class
		// loader.
		assertEquals(4, ((int[]) get("menuItems")).length);
		assertEquals(0, get(gameClass("HHMidlet"), "gmgMode"));
	}
}
