import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
	A sprite drawn from a list of parts, placed at a position with a size
	taken from the level's station sizes.
*/
public class StationSprite
{
	/**
	 * The MapTile entries the sprite is drawn from.
	 */
	Vector parts = new Vector();
	Dimension position;
	int sizeIndex;
	int frame;
	int frameLimit;

	int[] upgradeCosts = new int[4];
	int pose;
	int queueIndex;
	HospitalLevel level;
	int targetIndex;
	
	public StationSprite(HospitalLevel level, SpriteSheet s) {
		this.level = level;
		this.sizeIndex = -1;
		// The -1 defaults mean "none". A frame of -1 draws nothing, because drawFrame rejects it.
		this.frame = -1;
		this.pose = -1;
		this.queueIndex = -1;
		this.targetIndex = -1;
	}

	/**
	 * A station with sizeIndex 3 cannot be upgraded while the station of the doctor it belongs to is
	 * at frame 0; otherwise it can while frame is below frameLimit.
	 */
	public boolean canUpgrade() {
		if (this.sizeIndex == 3) {
			// Only the first doctor linked to this sprite is checked; the loop stops there.
			for (int i = 0, n = this.level.doctorStations.length; i < n; ++i) {
				if (this.level.doctorStations[i].linkedStation < 0 || this.level.stations[this.level.doctorStations[i].linkedStation] != this) {
					continue;
				}
				if (this.level.stations[this.level.doctorStations[i].stationIndex].frame == 0) {
					return false;
				}
				break;
			}
		}
		// UpgradeShop prices a station by upgradeCosts[frame], which has 4 entries, so frameLimit
		// must not exceed 4.
		return ((this.frame < this.frameLimit)  ? true : false);
	}
	
	public void paint(Graphics g, int originX, int originY) {
		for (int i = 0, n = this.parts.size(); i < n; ++i) {
			final MapTile part = (MapTile) this.parts.elementAt(i);
			final SpriteSheet image = this.level.canvas.tileSprites[part.tileId];
			
			if (image == null) {
				continue;
			}
			// Each part is centred horizontally on originX and raised by its own part offset.
			image.drawFrame(g, frame, originX - image.frameWidth / 2, originY - this.level.canvas.tileOffsets[part.tileId], false);
		}
	}
	
	public void addPart(MapTile part) {
		this.parts.addElement(part);
	}

	/**
	 * A sizeIndex of -1 means no size is assigned, so width and height are 0.
	 */
	public int getSpriteWidth() {
		int w = 0;
		
		if (this.sizeIndex != -1) {
			w = this.level.stationSizes[this.sizeIndex].x;
		}
		return w;
	}
	
	public int getSpriteHeight() {
		int h = 0;
		
		if (this.sizeIndex != -1) {
			h = this.level.stationSizes[this.sizeIndex].y;
		}
		return h;
	}
	
	public int getLeft() {
		// position is the bottom centre: left is x - width/2 and top is y - height.
		return this.position.x - this.getSpriteWidth() / 2;
	}
	
	public int getTop() {
		return this.position.y - this.getSpriteHeight();
	}
}
