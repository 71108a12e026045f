/*
 * Tests the star rating of a finished level by setting the level's money and calling its
 * completion step, then reading the rating, the stored stars and the unlocked level. The
 * assertions show the rule: money equal to a threshold does not count, and one more earns that
 * threshold's stars.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The star rule of a finished level: money over each threshold; only a pass unlocks. */
public class StarsTest extends Phone {
	static void finishWith(int money) throws Exception {
		set(level(), "money", money);
		call(level(), "completeLevel");
	}

	@Test
	public void moneyOverEachThresholdGivesItsStarsAndOnlyAPassUnlocks() throws Exception {
		playFirstLevel();
		int[] scores = (int[]) get(level(), "scoreThresholds");
		// Read once before any finish; its first entry is expected to hold 2 after the two-star
		// finish.
		int[] stars = (int[]) get("levelStars");
		// Money equal to scores[1] is not over it, so the rating stays 0.
		finishWith(scores[1]);
		assertEquals(0, levelInt("starRating"));
		assertEquals("no pass, no unlock", 0, getInt("unlockedLevel"));
		finishWith(scores[2] + 1);
		assertEquals(2, levelInt("starRating"));
		assertEquals(2, stars[0]);
		assertEquals(1, getInt("unlockedLevel"));
		assertEquals("the next level is selected", 1, getInt("levelIndex"));
		finishWith(scores[1] + 1);
		assertEquals(1, levelInt("starRating"));
		// Equal to scores[3] still counts only as over scores[2], giving two stars; one more gives
		// three.
		finishWith(scores[3]);
		assertEquals(2, levelInt("starRating"));
		finishWith(scores[3] + 1);
		assertEquals(3, levelInt("starRating"));
	}
}
