/*
 * Turns game positions into screen taps. The test opens the menus by tapping items, starts the
 * level, pauses and resumes it, and scrolls the map by dragging. It then leads patient 0 through
 * the stations to the point where a tap opens a minigame, and a further tap starts that minigame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A touch screen: menu items and soft-key labels are tapped; in play a patient, then
 * a station, are tapped; a drag scrolls the map; a tap starts a minigame. Level 1-1.
 */
public class TouchTest extends Phone {
	/**
	 * The menu item arrays are parallel, indexed by item; the tap hits the item's centre with no
	 * camera offset.
	 */
	static void tapItem(int item) throws Exception {
		int[] x = (int[]) get("itemX"), y = (int[]) get("itemY"), w = (int[]) get("itemWidth"), h = (int[]) get("itemHeight");
		tap(x[item] + w[item] / 2, y[item] + h[item] / 2);
	}

	static void tapLeftSoft() throws Exception {
		// Fixed screen points, left and right at the same height, where the test expects the
		// soft-key labels.
		tap(5, 315);
	}

	static void tapRightSoft() throws Exception {
		tap(235, 315);
	}

	static void tapPatient(int index) throws Exception {
		// Taps 30 pixels above the patient's position, minus the camera offset; for example, curY
		// 200 and cameraY 50 give a screen y of 120.
		tap(patientInt(index, "curX") - getInt("cameraX"), patientInt(index, "curY") - 30 - getInt("cameraY"));
	}

	static void tapStation(int index) throws Exception {
		Object station = ((Object[]) get(level(), "stations"))[index];
		int x = ((Number) call(station, "getLeft")).intValue() + ((Number) call(station, "getSpriteWidth")).intValue() / 2;
		int y = ((Number) call(station, "getTop")).intValue() + ((Number) call(station, "getSpriteHeight")).intValue() / 2;
		tap(x - getInt("cameraX"), y - getInt("cameraY"));
	}

	@Test
	public void menusPlayAndMinigameByTouch() throws Exception {
		start();
		toMainMenu();
		tapItem(1);
		assertTrue("Options", waitForPage(4));
		tapRightSoft();
		assertTrue("back", waitForPage(0));
		tapItem(0);
		assertTrue(waitForPage(1));
		tapItem(0);
		assertTrue(waitForPage(2));
		tapLeftSoft();
		// level() is checked first because it stays null while the level loads.
		assertTrue(waitFor(() -> level() != null && levelInt("gameState") == 9, 20000));
		tapLeftSoft();
		assertEquals(0, levelInt("gameState"));

		tapRightSoft();
		assertEquals("paused", true, get(level(), "paused"));
		tapLeftSoft();
		assertEquals("resumed", false, get(level(), "paused"));

		int camera = getInt("cameraX");
		// Dragging 100 pixels left raises cameraX; the next drag goes back further right.
		drag(200, 200, 100, 200);
		assertTrue("the map scrolls", getInt("cameraX") > camera);
		drag(100, 200, 220, 200);

		// Patient 0 must have arrived and stopped, and the selection is cleared, so the tap itself
		// must pick the patient.
		assertTrue(waitFor(() -> patientIs(0, "arrived") && !patientIs(0, "moving"), 20000));
		set(level(), "selectedPatient", -1);
		tapPatient(0);
		assertEquals("patient picked", 0, levelInt("selectedPatient"));
		tapStation(0);
		assertEquals("sent to reception", 0, patientInt(0, "destination"));
		assertTrue(waitForIdle(0, 2));
		tapPatient(0);
		tapStation(6);
		assertTrue("at the doctor", waitForIdle(0, 4));
		tapPatient(0);
		tapStation(9);
		// After station 9 the patient leaves, and tapping a leaving patient opens the minigame.
		assertTrue(waitFor(() -> patientIs(0, "leaving"), 30000));
		tapPatient(0);
		Object game = get(level(), "minigame");
		assertNotNull("minigame opened", game);
		tap(120, 160);
		assertEquals("started by a tap", true, get(game, "active"));
	}
}
