import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pill slides left and right along a track; fire (or a tap) drops it, and the drop counts when
 * the pill's centre is over the target zone above the mouth. A miss locks fire out briefly. Better
 * stations (stationLevel) need fewer hits, get a wider zone and a slower pill.
 */
public class PillTreatment extends MinigameBase {

	static final int BORDER = 13;
	static final int DROP_FRAMES = 8;
	static final int MISS_FRAMES = 12;

	Image pillImage;
	Image mouthImage;

	int ease;		// stationLevel clamped to 1..4
	int hitsNeeded;
	int hits;
	int zoneWidth;
	int speed;

	int pillX;		// pill centre
	int direction;
	int zoneX;		// zone centre
	int dropFrames;	// counts down while a pill falls into the mouth
	int missFrames;	// counts down after a miss; fire is ignored meanwhile

	int trackY, mouthY, iconY;

	public PillTreatment(HospitalLevel g, int stationLevel, int index) {
		super(g, stationLevel, index);
		// Clamps stationLevel into 1..4.
		ease = stationLevel < 1 ? 1 : (stationLevel > 4 ? 4 : stationLevel);
		// Three pills at ease 1 and 2, two at ease 3 and 4.
		hitsNeeded = ease >= 3 ? 2 : 3;
		// The zone is 38, 46, 54 or 62 pixels wide.
		zoneWidth = 30 + 8 * ease;
	}

	public void load() {
		pillImage = GameEngine.loadImage("/mg_pill.png");
		mouthImage = GameEngine.loadImage("/mg_pill_target.png");

		placePanel();
		trackY = panelY + panelH / 4;
		mouthY = panelY + panelH * 13 / 20;
		iconY = panelY + panelH - BORDER - pillImage.getHeight() - 6;
	}

	public void reset() {
		timeLeft = 300;
		started = false;
		hits = 0;
		direction = 1;
		pillX = minPillX();
		dropFrames = 0;
		missFrames = 0;
		deadline = 0;
		speed = pillSpeed();
		// Far off screen, so the first moveZone is never rejected for being near an old zone.
		zoneX = -1000;
		moveZone();
	}

	int minPillX() {
		return panelX + BORDER + pillImage.getWidth() / 2;
	}

	int maxPillX() {
		return panelX + panelW - BORDER - pillImage.getWidth() / 2;
	}

	int pillSpeed() {
		// Speed is 5 at ease 1 with no hits, gains 1 per pill swallowed, and is never below 2.
		int s = 6 - ease + hits;
		return s < 2 ? 2 : s;
	}

	// picks a new zone centre, away from the old one when possible
	void moveZone() {
		int min = panelX + BORDER + zoneWidth / 2;
		int range = panelW - BORDER * 2 - zoneWidth;
		// range + 1 lets the zone reach the right border. Up to four redraws look for a centre at
		// least zoneWidth from the old one.
		int x = min + game.canvas.randomInt(range + 1);
		for (int i = 0; i < 4 && Math.abs(x - zoneX) < zoneWidth; i++)
			x = min + game.canvas.randomInt(range + 1);
		zoneX = x;
	}

	boolean overZone() {
		// Only the pill's centre is tested, and both zone edges count.
		return pillX >= zoneX - zoneWidth / 2 && pillX <= zoneX + zoneWidth / 2;
	}

	public void update() {
		if (started)
			return;

		boolean fire = GameEngine.consumeKey(7);
		if (game.canvas.consumePointer())
			fire = true;

		// Judged at the press. The pill then stays put, because tick returns while dropping.
		if (fire && !finished && dropFrames == 0 && missFrames == 0) {
			if (overZone())
				dropFrames = DROP_FRAMES;
			else
				missFrames = MISS_FRAMES;
		}

		countDown();
	}

	public void tick() {
		if (ended())
			return;

		if (dropFrames > 0) {
			dropFrames--;
			// The hit counts only once the fall ends.
			if (dropFrames == 0) {
				hits++;
				if (hits >= hitsNeeded) {
					finished = true;
					deadline = GameEngine.currentTime() + 1000;
				} else {
					// A new zone and speed come after every pill but the last.
					moveZone();
					speed = pillSpeed();
				}
			}
			return;
		}

		if (missFrames > 0)
			missFrames--;

		pillX += direction * speed;
		if (pillX >= maxPillX()) {
			pillX = maxPillX();
			direction = -1;
		} else if (pillX <= minPillX()) {
			pillX = minPillX();
			direction = 1;
		}
	}

	public void paint(Graphics g) {
		TextRenderer hud = game.canvas.hud;
		Image panel = game.canvas.miniPanelImage;
		g.drawImage(panel, panelX, panelY, Graphics.TOP | Graphics.LEFT);

		int pw = pillImage.getWidth();
		int ph = pillImage.getHeight();

		// target zone: a column from the track down to the mouth
		if (missFrames > 0 && game.canvas.frameCounter % 4 < 2)
			g.setColor(220, 40, 40);
		else if (dropFrames > 0 || finished)
			g.setColor(150, 230, 140);
		else
			g.setColor(250, 225, 160);
		g.fillRect(zoneX - zoneWidth / 2, trackY - 4, zoneWidth, mouthY - trackY + 4);

		// the track the pill slides along
		g.setColor(90, 70, 0);
		g.fillRect(panelX + BORDER, trackY + ph + 2, panelW - BORDER * 2, 2);

		g.drawImage(mouthImage, zoneX - mouthImage.getWidth() / 2, mouthY, Graphics.TOP | Graphics.LEFT);

		if (dropFrames > 0) {
			// Falls linearly from trackY to mouthY; dropFrames 4 of 8 puts it halfway.
			int y = trackY + (mouthY - trackY) * (DROP_FRAMES - dropFrames) / DROP_FRAMES;
			g.drawImage(pillImage, pillX - pw / 2, y, Graphics.TOP | Graphics.LEFT);
		} else if (!finished) {
			g.drawImage(pillImage, pillX - pw / 2, trackY, Graphics.TOP | Graphics.LEFT);
		}

		// one icon per pill needed: filled when swallowed, outlined when still to go
		int gap = 6;
		// Centres the icons: three 10-pixel icons span 3*16 - 6 = 42 pixels.
		int x = panelX + (panelW - (hitsNeeded * (pw + gap) - gap)) / 2;
		g.setColor(90, 70, 0);
		for (int i = 0; i < hitsNeeded; i++) {
			if (i < hits)
				g.drawImage(pillImage, x, iconY, Graphics.TOP | Graphics.LEFT);
			else
				g.drawRect(x, iconY, pw - 1, ph - 1);
			x += pw + gap;
		}

		hud.selectFont(2);
		if (!started) {
			hud.drawCentered(g, game.canvas.getText(76) + " " + timeLeft,
					panelY + hud.lineHeight / 2, HospitalCanvas.screenWidth);
		}
	}
}
