import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A level, with the wound minigame and *22* (so cheat=on: cash, and the shop first): a patient
 * arrives, sits down, is sent by the keys through reception, the doctor, the minigame station and
 * the cashier, pays, and the level ends into its stats panel; confirming saves the progress.
 */
public class LevelTest extends Phone {
	@Test
	public void aPatientIsTreatedAndPaysAndTheFinishedLevelIsSaved() throws Exception {
		startWithCheats();
		toMainMenu();
		press(FIRE, FIRE);
		assertTrue(waitForPage(2));
		enterLevel();
		// cheat=on opens the shop first; the left soft key leaves it for the loading box.
		press(LEFT_SOFT);
		assertEquals("loading box", 9, levelInt("gameState"));
		press(FIRE);
		assertEquals(0, levelInt("gameState"));

		assertTrue("arrives and sits on a chair", waitFor(() -> patientIs(0, "arrived") && patientInt(0, "stationIndex") >= 3, 20000));
		assertEquals(0, levelInt("selectedPatient"));
		// The first fire picks the selected patient and offers the next stage's stations; the
		// second sends it to the chosen one.
		press(FIRE);
		assertEquals("stations of the next stage offered", 1, levelInt("selectionMode"));
		assertEquals("reception", 0, patientInt(0, "chosenStation"));
		press(FIRE);
		// Stage 2 follows reception; 4 follows the doctor, 6 the minigame.
		assertTrue("checked in", waitForIdle(0, 2));

		press(FIRE, FIRE);
		assertTrue("doctor done", waitForIdle(0, 4));
		assertTrue("the doctor charged", patientInt(0, "accruedPay") > 0);

		press(FIRE, FIRE);
		assertTrue("waits at the minigame station", waitFor(() -> patientIs(0, "leaving"), 30000));
		press(FIRE);
		Object game = get(level(), "minigame");
		assertEquals("WoundMinigame", game.getClass().getName());
		press(FIRE);
		assertEquals(true, get(game, "active"));
		for (int i = 0; i < 12 && !(Boolean) get(game, "finished"); i++)
			press(49 + ((Number) get(game, "targetNumber")).intValue());
		assertTrue("stitched up", (Boolean) get(game, "finished"));
		assertTrue("rewarded", waitFor(() -> get(level(), "minigame") == null, 10000));

		assertTrue(waitForIdle(0, 6));
		press(FIRE, FIRE);
		assertTrue("cured and paid", waitFor(() -> levelInt("curedCount") == 1 && levelInt("money") > 0, 30000));

		// *22* ends the level at once into its stats.
		press(STAR, 50, 50, STAR);
		assertEquals("stats panel", 1, levelInt("gameState"));
		assertEquals(3, levelInt("starRating"));
		press(LEFT_SOFT);
		assertTrue(waitForPage(2));
		assertEquals(3, ((int[]) get("levelStars"))[0]);
		assertEquals(50000, ((int[]) get("levelBest"))[0]);
		// 150000 is cheat=on's 100000 plus this level's 50000.
		assertEquals(150000, getInt("cash"));
	}
}
