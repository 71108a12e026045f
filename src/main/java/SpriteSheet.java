import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equal frames cut from one image, with optional reference points. The .dat file holds, as
 * shorts: frame count, frame width, frame height, point count, then an x and a y per point. Frames
 * run left to right across the image, then on to the next row.
 */
public class SpriteSheet {
	Image image;
	int frameCount;
	int frameWidth;
	int frameHeight;
	int[] pointX;
	int[] pointY;

	/**
	 * A sheet has a single image, index 0.
	 */
	public void setImage(int index, Image image) {
		this.image = image;
	}

	public void load(DataInputStream stream) {
		try {
			// readShort gives signed big-endian 16-bit values. If reading fails, the error is only
			// printed and the fields keep what was read so far.
			frameCount = stream.readShort();
			frameWidth = stream.readShort();
			frameHeight = stream.readShort();
			int points = stream.readShort();
			pointX = new int[points];
			pointY = new int[points];
			for (int i = 0; i < points; i++) {
				pointX[i] = stream.readShort();
				pointY[i] = stream.readShort();
			}
			// The stream is closed only when every value was read.
			stream.close();
		} catch (Exception e) {
			System.out.println("error reading sprite frames: " + e);
		}
	}

	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * Draws one frame with its top-left corner at x, y, mirrored when flip is set.
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, boolean flip) {
		// Frame -1, a frame past the count, or a missing image draws nothing.
		if (image == null || frame < 0 || frame >= frameCount) {
			return;
		}
		// Column count comes from the image width. With a 96-wide image and 32-wide frames there
		// are 3 columns, so frame 4 is taken from x 32, one row down.
		int columns = image.getWidth() / frameWidth;
		g.drawRegion(image, (frame % columns) * frameWidth, (frame / columns) * frameHeight, frameWidth, frameHeight,
				flip ? 2 : 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
