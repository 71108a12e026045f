/*
 * Plays the shop phase of a level with taps, starting with cheats enabled. A first tap on the
 * nurse picks it and shows a price, and a second tap hires it. Two left-soft taps then move the
 * level to state 9 and then into play. There, a tap selects the nurse and a tap on a doctor's desk
 * sends it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Touch in the upgrade shop and with the nurse: taps pick and buy, then send the nurse. Level 2-1. */
public class TouchShopTest extends Phone {
	/**
	 * Takes the sprite's centre on the map, left plus half its width and top plus half its height,
	 * minus the camera offset. For example, left 100, width 40 and cameraX 20 give a screen x of
	 * 100.
	 */
	static void tapSprite(Object sprite) throws Exception {
		int x = ((Number) call(sprite, "getLeft")).intValue() + ((Number) call(sprite, "getSpriteWidth")).intValue() / 2;
		int y = ((Number) call(sprite, "getTop")).intValue() + ((Number) call(sprite, "getSpriteHeight")).intValue() / 2;
		tap(x - getInt("cameraX"), y - getInt("cameraY"));
	}

	@Test
	public void shopTapsBuyAndTheNurseIsSentByTaps() throws Exception {
		startWithCheats();
		toMainMenu();
		press(FIRE, FIRE);
		assertTrue(waitForPage(2));
		for (int i = 0; i < 5; i++)
			press(RIGHT);
		enterLevel();
		assertEquals(7, levelInt("gameState"));
		Object shop = get(level(), "upgradeShop");
		Object nurse = get(level(), "nurseStation");
		tapSprite(nurse);
		// The nurse is picked as the index one past the last entry of stations.
		assertEquals("nurse picked", ((Object[]) get(level(), "stations")).length, ((Number) get(shop, "pickedStation")).intValue());
		assertEquals("price shown", 1, ((Number) get(shop, "stage")).intValue());
		tapSprite(nurse);
		assertEquals("hired", 1, ((Number) get(nurse, "frame")).intValue());
		TouchTest.tapLeftSoft();
		assertEquals(9, levelInt("gameState"));
		TouchTest.tapLeftSoft();
		assertEquals(0, levelInt("gameState"));

		// Waiting lets the camera settle, so the offsets read below match where the tap lands.
		Thread.sleep(600); // the camera's pan
		// Taps 30 pixels above the nurse's position, the same offset that tapPatient uses.
		tap(((Number) get(get(nurse, "position"), "x")).intValue() - getInt("cameraX"),
				((Number) get(get(nurse, "position"), "y")).intValue() - 30 - getInt("cameraY"));
		assertEquals("nurse selected", 2, levelInt("selectionMode"));
		Object[] doctors = (Object[]) get(level(), "doctorStations");
		// tapStation takes an index into stations, so the desk's own stationIndex is used;
		// selectedDoctor is then expected to be its place in doctorStations, 1.
		int desk = ((Number) get(doctors[1], "stationIndex")).intValue();
		TouchTest.tapStation(desk);
		assertEquals("sent to the doctor", 1, levelInt("selectedDoctor"));
	}
}
