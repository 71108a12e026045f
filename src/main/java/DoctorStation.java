import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A doctor placed by the map: he works at station stationIndex, his couch (if any) is
 * linkedStation, and the nurse walks to entryPoint or linkedPosition to assist him.
 */
public class DoctorStation {
	/**
	 * Fee by patient type for seeing the doctor.
	 */
	static final int[] fees = { 20, 25, 30, 35, 40, 45, 50, 55, 60, 70 };

	HospitalLevel level;
	int index;
	int stationIndex;
	Dimension position;
	int linkedStation;
	Dimension linkedPosition;
	int linkedCost;
	int occupant;
	int occupantIndex;
	Dimension entryPoint;
	Dimension exitPoint;

	public DoctorStation(HospitalLevel level, int index) {
		this.level = level;
		this.index = index;
	}

	public void reset() {
		occupant = 0;
		// -1 marks that no patient is at this doctor.
		occupantIndex = -1;
	}

	/**
	 * What a patient of this type pays the doctor; a doctor with a couch also charges its cost.
	 */
	public int payFor(int type) {
		// type must be 0..9, matching the ten fees.
		int fee = fees[type];
		// A negative linkedStation means no couch, so only the fee is charged.
		if (linkedStation >= 0) {
			fee += linkedCost;
		}
		return fee;
	}

	/**
	 * Draws the doctor standing at his position, in the map's depth order; a blank white figure
	 * stands in for his sprite.
	 */
	public void paint(Graphics g, int cameraX, int cameraY, boolean flip) {
		g.setColor(0xffffff);
		// A 20 by 45 box whose bottom centre is the doctor's position.
		g.fillRect(position.x - cameraX - 10, position.y - cameraY - 45, 20, 45);
	}

	/**
	 * Drawn over the map: the speed marker while the nurse assists this doctor.
	 */
	public void paint(Graphics g, int cameraX, int cameraY) {
		if (level.selectedDoctor == index) {
			Image marker = level.canvas.multiplierImage;
			// The marker is centred on the doctor, 60 pixels above his position.
			g.drawImage(marker, position.x - cameraX - marker.getWidth() / 2, position.y - cameraY - 60, Graphics.TOP | Graphics.LEFT);
		}
	}
}
