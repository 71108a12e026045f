import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The upgrade shop shown before a level once money has been earned. Left and right pick a station
 * that can be bought or upgraded, or the nurse; fire shows its price and fire again buys it with
 * the total cash; the left soft key opens the level. Station frame is its bought level, its
 * upgradeCosts the price of each next level, and the nurse's price is nurseStation.upgradeCosts[0].
 */
public class UpgradeShop {
	HospitalLevel level;
	GameEngine canvas;
	Image markerImage;
	boolean finished;
	/**
	 * 0 while picking, 1 while the picked item's price is shown.
	 */
	int stage;
	/**
	 * The picked station; stations.length means the nurse.
	 */
	int pickedStation;
	/**
	 * The item whose price is shown in stage 1.
	 */
	int pricedStation = -1;

	public UpgradeShop(HospitalLevel level) {
		this.level = level;
		this.canvas = level.canvas;
	}

	public void start() {
		markerImage = GameEngine.loadImage("/upgrade_marker.png");
		finished = false;
		stage = 0;
		// Starts on the nurse slot so pick(1) wraps round and lands on the first item for sale
		// from station 0.
		pickedStation = level.stations.length;
		pick(1);
	}

	boolean isForSale(int index) {
		if (index == level.stations.length) {
			// The nurse can be bought once only, while her frame is still 0.
			return level.nurseStation.frame == 0;
		}
		return level.stations[index].canUpgrade();
	}

	StationSprite picked() {
		return pickedStation == level.stations.length ? level.nurseStation : level.stations[pickedStation];
	}

	int price() {
		StationSprite station = picked();
		// Stations cost the price of their next level; the nurse always costs upgradeCosts[0].
		return station.upgradeCosts[station == level.nurseStation ? 0 : station.frame];
	}

	/**
	 * Moves the pick to the next item for sale in the given direction, the nurse after the last
	 * station.
	 */
	void pick(int step) {
		int count = level.stations.length + 1;
		for (int i = 0; i < count; i++) {
			// Adding count keeps the index non-negative for step -1. If nothing is for sale, count
			// steps return the pick to where it began.
			pickedStation = (pickedStation + step + count) % count;
			if (isForSale(pickedStation)) {
				break;
			}
		}
		stage = 0;
		canvas.panCamera(picked().position.x, picked().position.y);
	}

	public void select() {
		if (!isForSale(pickedStation)) {
			return;
		}
		// The first fire, or a fire after the pick changed, only shows the price. A second fire on
		// the same item buys it.
		if (stage == 0 || pricedStation != pickedStation) {
			stage = 1;
			pricedStation = pickedStation;
			canvas.panCamera(picked().position.x, picked().position.y);
		} else if (canvas.cash >= price()) {
			canvas.cash -= price();
			picked().frame++;
			saveLevels();
			stage = 0;
		}
	}

	/**
	 * Stores the bought levels of this hospital as "f0,f1,...,nurse" and saves.
	 */
	void saveLevels() {
		StringBuffer codes = new StringBuffer();
		for (int i = 0; i < level.stations.length; i++) {
			codes.append(level.stations[i].frame).append(',');
		}
		codes.append(level.nurseStation.frame);
		// One save slot covers five levels, so levelIndex 0 to 4 share slot 0.
		canvas.saveStrings[GameEngine.levelIndex / 5] = codes.toString();
		canvas.saveToRms();
	}

	public void tick() {
		if (GameEngine.consumeKey(9)) {
			pick(1);
		} else if (GameEngine.consumeKey(8)) {
			pick(-1);
		} else if (GameEngine.consumeKey(7)) {
			select();
		} else if (GameEngine.consumeKey(11) || canvas.consumeRightSoftKey()) {
			// Backing out only hides the price; the pick stays where it is.
			stage = 0;
		} else if (GameEngine.consumeKey(10) || canvas.consumeLeftSoftKey()) {
			finished = true;
			// The level takes taps and drags again once the shop is gone.
			level.upgradeShop = null;
			level.gameState = 9;
			GameEngine.stateTime = 0L;
			GameEngine.setTimeEnabled(true);
			canvas.panCamera(level.cameraPosition.x, level.cameraPosition.y);
			level.applyVolumeSetting();
		}
	}

	public void paint(Graphics g) {
		level.paintMap(g, true);
		StationSprite station = picked();
		// The box is drawn only for an item that is for sale.
		if (isForSale(pickedStation)) {
			canvas.drawSelectionBox(g, station.getLeft() - 7, station.getTop() - 7, station.getSpriteWidth() + 14,
					station.getSpriteHeight() + 14, 0xff, 0xff, 0x80);
		}
		canvas.drawTopCentered(g, canvas.shopBar, 0);
		canvas.hud.selectFont(3);
		canvas.hud.drawString(g, "$" + canvas.cash, 160, 2);
		canvas.hud.selectFont(2);
		canvas.hud.drawString(g, canvas.getText(37), 4, 2);
		if (stage == 1) {
			// Text 38 or 39 is chosen by whether the price is affordable, and its "$" token
			// becomes the price.
			String text = canvas.replaceToken(canvas.getText(canvas.cash >= price() ? 38 : 39), "$", "$" + price());
			canvas.hud.drawWrapped(g, text, 4, HospitalCanvas.screenHeight * 2 / 3, HospitalCanvas.screenWidth - 4,
					HospitalCanvas.screenHeight, 2);
		}
		canvas.drawSoftKeys(g, canvas.getText(40), stage == 1 ? canvas.getText(1) : "");
	}
}
