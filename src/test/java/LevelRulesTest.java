/*
 * Tests the rules under level 1-1, reached once for the class by playFirstLevel, by calling the
 * game's methods and reading its fields through reflection. The path and stage tests call methods
 * directly. The patience test follows a live patient. The queue test writes waitingSlots by hand
 * and runs the compaction twice.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under a level: paths, stage order, patience, the reception queue. Level 1-1. */
public class LevelRulesTest extends Phone {
	@BeforeClass
	public static void play() throws Exception {
		playFirstLevel();
	}

	@Test
	public void pathsAreShortestAndNullWhenThereIsNone() throws Exception {
		Constructor make = gameClass("PathFinder").getConstructor(int[][].class);
		// Node i's neighbours sit at index i; node 6 has none, so nothing reaches it.
		Object finder = make.newInstance((Object) new int[][] { { 1, 2 }, { 0, 3 }, { 0, 4 }, { 1, 4, 5 }, { 2, 3 }, { 3 }, {} });
		// find(5, 0) yields the path from 0 to 5: 0-1-3-5 takes three edges, against four for
		// 0-2-4-3-5.
		assertArrayEquals(new int[] { 0, 1, 3, 5 }, (int[]) call(finder, "find", 5, 0));
		// When start and end are the same node, the path is that single node.
		assertArrayEquals(new int[] { 4 }, (int[]) call(finder, "find", 4, 4));
		assertNull(call(finder, "find", 6, 0));
	}

	@Test
	public void stagesSkipWhatTheTypeOrTheHospitalLacks() throws Exception {
		// patient 0 is type 3 (no couch, no ward); patient 1 type 4 (ward); hospital 1 has no couch
		int[][] expected = { { 1, 2 }, { 2, 4 }, { 4, 6 }, { 6, 7 } };
		for (int[] step : expected)
			assertEquals(step[1], ((Number) call(patient(0), "nextStage", step[0])).intValue());
		// Patient 1 also skips 3 after stage 2, but unlike patient 0 it stops at 5 after 4.
		assertEquals(4, ((Number) call(patient(1), "nextStage", 2)).intValue());
		assertEquals(5, ((Number) call(patient(1), "nextStage", 4)).intValue());
	}

	@Test
	public void aPatientOutOfPatienceFailsLeavesAndSwears() throws Exception {
		assertTrue(waitFor(() -> patientIs(0, "visible"), 20000));
		int patience = patientInt(0, "patience");
		assertTrue("mood falls while waiting", waitFor(() -> patientInt(0, "patience") < patience, 3000));
		// Drains patience in one call instead of waiting for it to run out.
		call(patient(0), "addPatience", -2000000);
		assertTrue(patientIs(0, "failed"));
		assertTrue("walks out", patientIs(0, "moving"));
		// effects stays null until some effect exists, so null is checked before slot 9 is read.
		assertTrue("swears", waitFor(() -> get(level(), "effects") != null && ((Object[]) get(level(), "effects"))[9] != null, 3000));
		assertTrue("gone", waitFor(() -> !patientIs(0, "active"), 30000));
	}

	@Test
	public void theReceptionQueueMovesUpOnePlaceAPass() throws Exception {
		int[] slots = (int[]) get(level(), "waitingSlots");
		// The slots start as -1, -1, 4. Each pass moves an occupant one slot toward 0, so patient
		// 4 needs two passes to reach the front.
		slots[0] = -1;
		slots[1] = -1;
		slots[2] = 4;
		call(level(), "compactWaitingSlots");
		assertArrayEquals(new int[] { -1, 4, -1 }, slots);
		call(level(), "compactWaitingSlots");
		assertArrayEquals(new int[] { 4, -1, -1 }, slots);
		// Patient 4's currentStation must equal its final slot index, 0.
		assertEquals("told its new place", 0, patientInt(4, "currentStation"));
	}
}
