/*
 * Buys the upgrade under the shop cursor in level 1-1 and ends the level with *22*, 50 being the 2
 * key. It then checks that level 1-2 opens with station frames matching the save string recorded
 * after the purchase. Next it moves to level 2-1 and steps the shop cursor onto the nurse to hire
 * it. Finally it sends the nurse through selection modes 2 and 3 to a doctor.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * With cash the upgrade shop comes first; a bought upgrade costs its price
 * and stays bought for the hospital's next level; the hired nurse is picked like a patient and
 * sent to a doctor.
 */
public class ShopTest extends Phone {
	/**
	 * A pickedStation one past the last index stands for the nurse, which is kept apart from
	 * stations.
	 */
	static Object picked() throws Exception {
		Object shop = get(level(), "upgradeShop");
		Object[] stations = (Object[]) get(level(), "stations");
		int index = ((Number) get(shop, "pickedStation")).intValue();
		return index == stations.length ? get(level(), "nurseStation") : stations[index];
	}

	@Test
	public void upgradesAndTheNurseAreBoughtKeptAndTheNurseHelpsADoctor() throws Exception {
		startWithCheats();
		toMainMenu();
		press(FIRE, FIRE);
		assertTrue(waitForPage(2));
		enterLevel();
		assertEquals("shop", 7, levelInt("gameState"));
		Object station = picked();
		int frame = ((Number) get(station, "frame")).intValue();
		// The price is the cost at the station's current frame, and buying raises the frame by
		// one.
		int price = ((int[]) get(station, "upgradeCosts"))[frame];
		press(FIRE);
		assertEquals("price shown, nothing bought yet", 100000, getInt("cash"));
		press(FIRE);
		assertEquals(100000 - price, getInt("cash"));
		assertEquals(frame + 1, ((Number) get(station, "frame")).intValue());
		// This string is compared later with every station's frame plus the nurse's, joined by
		// commas; for example, 1,0,0 for two stations and a nurse.
		String codes = ((String[]) get("saveStrings"))[0];
		assertFalse(codes.isEmpty());
		press(LEFT_SOFT);
		assertEquals("loading box", 9, levelInt("gameState"));
		// On the loading box *22* ends the level, and LEFT_SOFT confirms the stats and saves.
		press(STAR, 50, 50, STAR, LEFT_SOFT);
		assertTrue(waitForPage(2));

		press(RIGHT);
		enterLevel(); // 1-2: same hospital, upgrades kept
		assertEquals(7, levelInt("gameState"));
		StringBuilder now = new StringBuilder();
		for (Object s : (Object[]) get(level(), "stations"))
			now.append(get(s, "frame")).append(',');
		now.append(get(get(level(), "nurseStation"), "frame"));
		assertEquals(codes, now.toString());
		press(LEFT_SOFT, STAR, 50, 50, STAR, LEFT_SOFT);
		assertTrue(waitForPage(2));

		// Four RIGHTs from index 1 reach index 5, which is level 2-1.
		press(RIGHT, RIGHT, RIGHT, RIGHT); // 2-1 has a nurse for hire
		enterLevel();
		// LEFT moves the shop cursor, for up to 30 tries, until it lands on the nurse.
		for (int i = 0; i < 30 && picked() != get(level(), "nurseStation"); i++)
			press(LEFT);
		press(FIRE, FIRE);
		assertEquals("nurse hired", 1, ((Number) get(get(level(), "nurseStation"), "frame")).intValue());
		// LEFT_SOFT leaves the shop for the loading box, and FIRE starts play.
		press(LEFT_SOFT, FIRE);
		assertEquals(0, levelInt("gameState"));
		press(RIGHT);
		assertEquals("nurse picked", 2, levelInt("selectionMode"));
		press(FIRE);
		assertEquals("choosing a doctor", 3, levelInt("selectionMode"));
		int doctor = levelInt("doctorCursor");
		press(FIRE);
		assertEquals(2, levelInt("selectionMode"));
		assertEquals("sent to the doctor", doctor, levelInt("selectedDoctor"));
	}
}
