import static org.junit.Assert.*;

import org.junit.Test;

/** The tutorial's 19 steps done as their texts ask, back to the Play page; and leaving it. */
public class TutorialTest extends Phone {
	static int step() throws Exception {
		return levelInt("tutorialStep");
	}

	/** Waits for the message of the step and dismisses it with the left soft key. */
	static void read(final int step) throws Exception {
		// A step's message is shown as gameState 11 with tutorialStep at that step; both must hold
		// before LEFT_SOFT dismisses it.
		assertTrue("message " + step, waitFor(() -> step() == step && levelInt("gameState") == 11, 30000));
		press(LEFT_SOFT);
	}

	/** From the Play page. */
	static void startTutorial() throws Exception {
		press(DOWN, FIRE);
		assertTrue(waitFor(() -> level() != null && levelInt("gameState") == 11, 20000));
	}

	@Test
	public void everyStepCanBeDoneAndTheLastReturnsToThePlayPage() throws Exception {
		start();
		toMainMenu();
		press(FIRE);
		startTutorial();
		// RIGHT_SOFT asks to leave, as state 14; a second RIGHT_SOFT declines, while LEFT_SOFT
		// would leave.
		press(RIGHT_SOFT);
		assertEquals("leave the tutorial?", 14, levelInt("gameState"));
		press(RIGHT_SOFT);
		assertEquals("stays", 11, levelInt("gameState"));
		for (int step = 0; step <= 3; step++)
			read(step);
		read(4);
		press(FIRE); // pick the patient's station
		read(5);
		press(FIRE); // send it to reception
		read(6);
		read(7);
		read(8);
		// The patient must reach station 0 and finish treatment before it can be sent on.
		assertTrue(waitFor(() -> patientInt(0, "stationIndex") == 0 && !patientIs(0, "inTreatment"), 20000));
		press(FIRE, FIRE); // to the doctor
		read(9);
		assertTrue(waitFor(() -> !patientIs(0, "inTreatment"), 20000));
		press(FIRE, FIRE); // to the minigame station
		read(10);
		read(11);
		press(FIRE);
		read(12);
		Object game = get(level(), "minigame");
		press(FIRE);
		// Key 49 is '1', so targetNumber n is answered with key 49 + n, e.g. 2 gives key 51; at
		// most 12 presses are made.
		for (int i = 0; i < 12 && !(Boolean) get(game, "finished"); i++)
			press(49 + ((Number) get(game, "targetNumber")).intValue());
		read(13);
		assertTrue(waitFor(() -> !patientIs(0, "inTreatment"), 20000));
		press(FIRE, FIRE); // to the cashier
		for (int step = 14; step <= 17; step++)
			read(step);
		assertTrue("the other patient gave up", patientIs(1, "failed"));
		read(18);
		assertTrue("back to the Play page", waitForPage(1));
		assertNull(level());

		startTutorial();
		press(RIGHT_SOFT, LEFT_SOFT);
		assertTrue("left the tutorial", waitForPage(1));
	}
}
