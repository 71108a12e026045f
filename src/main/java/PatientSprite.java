import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
	A sprite drawn from a list of parts, placed at a position with a size
	taken from the level's station sizes.
*/
public class PatientSprite
{
	/**
	 * A sprite drawn from a list of BodyPart entries, placed at position, where width is x and
	 * height is y.
	 */
	Vector parts = new Vector();
	Dimension position;
	int sizeIndex;
	int frame;
	int frameLimit;

	int[] offsets = new int[4];
	int lastIndex;
	int queueIndex;
	HospitalLevel level;
	int targetIndex;
	
	public PatientSprite(HospitalLevel level, SpriteSheet s) {
		this.level = level;
		this.sizeIndex = -1;
		this.frame = -1;
		this.lastIndex = -1;
		this.queueIndex = -1;
		this.targetIndex = -1;
	}

	/**
	 * A station with sizeIndex 3 is not ready while the station of the doctor queued to it is at
	 * frame 0; otherwise readiness means frame is below frameLimit.
	 */
	public boolean isReady() {
		if (this.sizeIndex == 3) {
			for (int i = 0, n = this.level.doctorStations.length; i < n; ++i) {
				if (this.level.stations[this.level.doctorStations[i].queueIndex] != this) {
					continue;
				}
				if (this.level.stations[this.level.doctorStations[i].frame].frame == 0) {
					return false;
				}
				break;
			}
		}
		return ((this.frame < this.frameLimit)  ? true : false);
	}
	
	public void paint(Graphics g, int originX, int originY) {
		for (int i = 0, n = this.parts.size(); i < n; ++i) {
			final BodyPart part = (BodyPart) this.parts.elementAt(i);
			final SpriteSheet image = ((HospitalCanvas) this.level.canvas).partSprites[part.partIndex];
			
			if (image == null) {
				continue;
			}
			// Each part is centred horizontally on originX and raised by its own part offset.
			image.paint(g, frame, originX - image.width / 2, originY - ((HospitalCanvas) this.level.canvas).partOffsets[part.partIndex], false);
		}
	}
	
	public void addPart(BodyPart part) {
		this.parts.addElement(part);
	}

	/**
	 * A sizeIndex of -1 means no size is assigned, so width and height are 0.
	 */
	public int width() {
		int w = 0;
		
		if (this.sizeIndex != -1) {
			w = this.level.stationSizes[this.sizeIndex].width;
		}
		return w;
	}
	
	public int height() {
		int h = 0;
		
		if (this.sizeIndex != -1) {
			h = this.level.stationSizes[this.sizeIndex].height;
		}
		return h;
	}
	
	public int left() {
		return this.position.width - this.width() / 2;
	}
	
	public int top() {
		return this.position.height - this.height();
	}
}
