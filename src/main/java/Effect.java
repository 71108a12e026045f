import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The swearing shown over a failed patient: it rises from where it starts and ends by itself.
 */
public class Effect {
	static final int LIFETIME = 20;

	HospitalLevel level;
	int x;
	int y;
	int age = 0;
	boolean active = true;

	public Effect(HospitalLevel level, int x, int y) {
		this.level = level;
		this.x = x;
		this.y = y;
	}

	public void update() {
		// Rises 2 pixels per update and goes inactive after 20 updates, 40 pixels up.
		y -= 2;
		age++;
		if (age >= LIFETIME) {
			active = false;
		}
	}

	public void paint(Graphics g, int cameraX, int cameraY) {
		Image image = level.expletivesImage;
		// The image is bottom-centred on x, y.
		g.drawImage(image, x - cameraX - image.getWidth() / 2, y - cameraY - image.getHeight(), Graphics.TOP | Graphics.LEFT);
	}
}
