/*
 * Plays each of six minigames on level 1-1. It does this by setting patient 0's type and calling
 * startSelectedTreatment until the wanted class opens. It then steers the game with keys chosen
 * from the game's own fields, read afresh each step. open checks that instructions appear only on
 * a game's first opening, tracked in minigameActivated. rewarded checks that a game won with time
 * left adds exactly that remainder to accruedPay. The time-out test sets timeLeft to 10 on each
 * game and expects a loss.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each of the six minigames opened for a patient waiting at the minigame station (the level
 * picks the game from the patient's type), played with the keys to its reward; and each one's
 * time-out. Level 1-1, patient 0.
 */
public class MinigameTest extends Phone {
	@BeforeClass
	public static void play() throws Exception {
		playFirstLevel();
		// Each test starts a treatment, which needs patient 0 arrived and standing still.
		assertTrue(waitFor(() -> patientIs(0, "arrived") && !patientIs(0, "moving"), 20000));
	}

	/** A patient of the given type asks for its minigame; returns the game the level opened. */
	static Object open(int type, String game) throws Exception {
		set(patient(0), "type", type);
		Object opened = null;
		// One type can open more than one game (type 1 opens both X-ray and blood here), so the
		// call repeats up to 40 times until the named class is open.
		for (int i = 0; i < 40 && (opened == null || !opened.getClass().getName().equals(game)); i++) {
			call(level(), "startSelectedTreatment");
			opened = get(level(), "minigame");
		}
		assertEquals(game, opened.getClass().getName());
		// The flag is read before FIRE: a game seen before opens active, while a new one waits for
		// FIRE on its instructions.
		boolean seen = ((boolean[]) get("minigameActivated"))[num(opened, "index")];
		assertEquals("instructions first, unless opened before", seen, get(opened, "active"));
		if (!seen)
			press(FIRE);
		assertEquals(true, get(opened, "active"));
		assertTrue("remembered", ((boolean[]) get("minigameActivated"))[num(opened, "index")]);
		return opened;
	}

	static int num(Object game, String name) throws Exception {
		return ((Number) get(game, name)).intValue();
	}

	/** Holds a key for the given time. */
	static void hold(int key, long millis) throws Exception {
		// Calls the display directly so the key stays down for millis, not press's fixed 200 ms.
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		Thread.sleep(60);
	}

	static void rewarded(Object game, boolean won) throws Exception {
		int pay = patientInt(0, "accruedPay");
		// Pay is read before play ends. The game's started flag is then polled as the end of play,
		// for up to 40 s.
		assertTrue("ends", waitFor(() -> (Boolean) get(game, "started"), 40000));
		assertEquals(won, get(game, "finished"));
		int left = num(game, "timeLeft");
		assertEquals(won, left > 0);
		assertTrue("result shown, then the patient carries on", waitFor(() -> get(level(), "minigame") == null, 5000));
		// For example, pay 100 with 7 time units left must become 107; a lost game leaves nothing
		// to add.
		assertEquals("leftover time paid", pay + left, patientInt(0, "accruedPay"));
		assertFalse(patientIs(0, "leaving"));
	}

	@Test
	public void pill() throws Exception {
		Object game = open(0, "PillTreatment");
		while (!(Boolean) get(game, "finished") && num(game, "timeLeft") > 0) {
			// ahead is the gap from pill to zone along the pill's direction, positive when the
			// zone lies in front. For example, zoneX 100, pillX 80 and direction 1 give 20; with
			// zoneWidth 90 the limit is 30, so FIRE is held, unless a drop is still running.
			int ahead = (num(game, "zoneX") - num(game, "pillX")) * num(game, "direction");
			if (ahead > 0 && ahead < num(game, "zoneWidth") / 3 && num(game, "dropFrames") == 0)
				hold(FIRE, 100);
			else
				Thread.sleep(10);
		}
		rewarded(game, true);
	}

	@Test
	public void head() throws Exception {
		Object game = open(4, "HeadMinigame");
		for (int i = 0; i < 20 && !(Boolean) get(game, "finished"); i++) {
			// DOWN and UP are held 300 ms each, for at most 20 rounds.
			hold(DOWN, 300);
			hold(UP, 300);
		}
		rewarded(game, true);
	}

	@Test
	public void wound() throws Exception {
		Object game = open(3, "WoundMinigame");
		// Each right key adds stationLevel stitches, so the count steps by that up to maxStitches;
		// 49 is the 1 key, so key 49 + targetNumber gives the digit key for that number.
		for (int stitch = 0; stitch < num(game, "maxStitches"); stitch += num(game, "stationLevel"))
			press(49 + num(game, "targetNumber"));
		assertEquals("the last stitch ends it", true, get(game, "finished"));
		rewarded(game, true);
	}

	@Test
	public void xray() throws Exception {
		Object game = open(1, "XRayTreatment");
		for (int i = 0; i < 80 && !(Boolean) get(game, "aligned"); i++) {
			// Compares the two centres, image + 15 and cursor + 20, and moves along the larger
			// gap; for example, dx 30 with dy -10 presses RIGHT.
			int dx = num(game, "imageX") + 15 - (num(game, "cursorX") + 20);
			int dy = num(game, "imageY") + 15 - (num(game, "cursorY") + 20);
			press(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
		}
		press(FIRE);
		rewarded(game, true);
	}

	@Test
	public void blood() throws Exception {
		Object game = open(1, "BloodTreatment");
		for (int i = 0; i < 200 && !(Boolean) get(game, "finished"); i++) {
			// Fires only when level + pending + 12 stays within bandHigh and level is at most 2
			// above bandLow. For example, bandLow 50, bandHigh 80, level 52 and pending 10 give
			// 74, so it fires.
			if (num(game, "level") + num(game, "pending") + 12 <= num(game, "bandHigh") && num(game, "level") <= num(game, "bandLow") + 2)
				hold(FIRE, 40);
			else
				Thread.sleep(50);
		}
		rewarded(game, true);
	}

	@Test
	public void injection() throws Exception {
		Object game = open(2, "InjectionTreatment");
		for (int i = 0; i < 300 && !(Boolean) get(game, "finished"); i++) {
			// veinX4 is kept four times larger, so it is divided by 4 before being compared with
			// needleX. Within half the tolerance the test stabs if no stab is running; beyond it,
			// it steers toward the vein.
			int off = num(game, "veinX4") / 4 - num(game, "needleX");
			if (Math.abs(off) <= num(game, "tolerance") / 2 && num(game, "stabFrames") == 0)
				hold(FIRE, 40);
			else if (Math.abs(off) > num(game, "tolerance") / 2)
				hold(off > 0 ? RIGHT : LEFT, 40);
			else
				Thread.sleep(20);
		}
		rewarded(game, true);
	}

	@Test
	public void eachGameTimesOut() throws Exception {
		String[] games = { "PillTreatment", "HeadMinigame", "WoundMinigame", "XRayTreatment", "BloodTreatment", "InjectionTreatment" };
		// Each type is matched with the game at the same index; type 1 appears twice since it
		// opens either X-ray or blood.
		int[] types = { 0, 4, 3, 1, 1, 2 };
		for (int i = 0; i < games.length; i++) {
			Object game = open(types[i], games[i]);
			set(game, "timeLeft", 10);
			rewarded(game, false);
		}
	}
}
