import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each fire press (or tap) pulls the syringe plunger and draws a measure of blood into the barrel;
 * the level slowly sinks back. The blood has to stay between the two fill marks long enough to
 * fill the hold bar. Going over the upper mark spills: the level halves and pumping is locked for
 * a moment. Better stations (stationLevel) widen the band, slow the sinking and shorten the hold.
 */
public class BloodTreatment extends MinigameBase {

	static final int INSET = 5;		// barrel wall, pixels
	static final int PUMP = 12;		// blood drawn per press, pixels of level
	static final int FLOW = 3;		// pixels per frame the drawn blood flows in
	static final int SPILL_FRAMES = 12;

	Image tubeImage;
	Image plungerImage;
	Image markImage;

	int ease;		// stationLevel clamped to 1..4
	int bandLow;	// fill marks, pixels above the barrel bottom
	int bandHigh;
	int leakEvery;	// frames per pixel of sinking
	int holdNeeded;	// frames inside the band to win

	int level;		// blood height in pixels
	int pending;	// blood still flowing in
	int inBand;
	int spillFrames;

	int tubeX, tubeY, fillBottom, fillMax;

	public BloodTreatment(HospitalLevel g, int stationLevel, int index) {
		super(g, stationLevel, index);
		// Clamps stationLevel into 1..4, so 0 or negative plays as 1 and anything above 4 plays as
		// 4.
		ease = stationLevel < 1 ? 1 : (stationLevel > 4 ? 4 : stationLevel);
		// Sinking is one pixel every leakEvery frames: every 3 frames at ease 1, every 6 at ease
		// 4.
		leakEvery = 2 + ease;
		// Ranges from 26 frames at ease 1 to 14 at ease 4; it is never zero, which matters because
		// paint divides by it.
		holdNeeded = 30 - 4 * ease;
	}

	public void load() {
		tubeImage = GameEngine.loadImage("/mg_blood_tube.png");
		plungerImage = GameEngine.loadImage("/mg_blood_plunger.png");
		markImage = GameEngine.loadImage("/mg_blood_mark.png");

		placePanel();

		tubeX = panelX + (panelW - tubeImage.getWidth()) / 2;
		tubeY = panelY + panelH / 5;
		// fillBottom is the screen y of the inner barrel floor, and level is measured upward from
		// it.
		fillBottom = tubeY + tubeImage.getHeight() - INSET;
		fillMax = tubeImage.getHeight() - INSET * 2;

		// The lower mark sits at 55% of the usable height. For fillMax 80, bandLow is 44 and
		// bandHigh is 44 + 16 + 6*ease, which gives 66 to 84.
		bandLow = fillMax * 55 / 100;
		bandHigh = bandLow + 16 + 6 * ease;
		// Keeps the upper mark at least 4 pixels below the top. With fillMax 80 and ease 4,
		// bandHigh 84 is cut to 76.
		if (bandHigh > fillMax - 4)
			bandHigh = fillMax - 4;
	}

	public void reset() {
		timeLeft = 300;
		started = false;
		level = 0;
		pending = 0;
		inBand = 0;
		spillFrames = 0;
		deadline = 0;
	}

	public void update() {
		if (started)
			return;

		boolean fire = GameEngine.consumeKey(7);
		if (game.canvas.consumePointer())
			fire = true;

		// Presses stack up in pending. While a spill is counting down, presses are dropped.
		if (fire && !finished && spillFrames == 0)
			pending += PUMP;

		countDown();
	}

	public void tick() {
		if (ended())
			return;

		if (spillFrames > 0)
			spillFrames--;

		if (pending > 0) {
			// A press flows in over several frames: 12 pixels at 3 per frame takes 4 frames.
			int f = pending < FLOW ? pending : FLOW;
			level += f;
			pending -= f;
		} else if (level > 0 && game.canvas.frameCounter % leakEvery == 0) {
			level--;
		}

		// Checked after each flow step, so a stack of presses can overshoot partway through. The
		// return skips the hold count on the spill frame.
		if (level > bandHigh) {
			// overfilled: half of it spills out
			level = level / 2;
			// Discards the rest of the queued blood so it does not refill the barrel after the
			// spill; for example, 80 halves to 40.
			pending = 0;
			inBand = 0;
			spillFrames = SPILL_FRAMES;
			return;
		}

		// Only the lower mark needs testing here, because any level above the upper mark has
		// already returned.
		if (level >= bandLow)
			inBand++;
		else
			inBand = 0;

		if (inBand >= holdNeeded) {
			finished = true;
			deadline = GameEngine.currentTime() + 1000;
		}
	}

	public void paint(Graphics g) {
		TextRenderer hud = game.canvas.hud;
		Image panel = game.canvas.miniPanelImage;
		g.drawImage(panel, panelX, panelY, Graphics.TOP | Graphics.LEFT);

		int tw = tubeImage.getWidth();
		int th = tubeImage.getHeight();

		// red frame flashes round the barrel after a spill
		if (spillFrames > 0 && game.canvas.frameCounter % 4 < 2) {
			g.setColor(220, 30, 30);
			g.fillRect(tubeX - 3, tubeY - 3, tw + 6, th + 6);
		}
		g.drawImage(tubeImage, tubeX, tubeY, Graphics.TOP | Graphics.LEFT);

		// the blood
		g.setColor(140, 0, 20);
		g.fillRect(tubeX + INSET, fillBottom - level, tw - INSET * 2, level);

		// plunger head rides on the blood
		g.drawImage(plungerImage, tubeX + (tw - plungerImage.getWidth()) / 2,
				fillBottom - level - plungerImage.getHeight(), Graphics.TOP | Graphics.LEFT);

		// fill marks: a line across the barrel and a marker either side
		int mw = markImage.getWidth();
		int mh = markImage.getHeight();
		int lowY = fillBottom - bandLow;
		int highY = fillBottom - bandHigh;
		g.setColor(20, 20, 20);
		g.drawLine(tubeX, lowY, tubeX + tw - 1, lowY);
		g.drawLine(tubeX, highY, tubeX + tw - 1, highY);
		g.drawImage(markImage, tubeX - mw - 2, lowY - mh / 2, Graphics.TOP | Graphics.LEFT);
		g.drawImage(markImage, tubeX + tw + 2, lowY - mh / 2, Graphics.TOP | Graphics.LEFT);
		g.drawImage(markImage, tubeX - mw - 2, highY - mh / 2, Graphics.TOP | Graphics.LEFT);
		g.drawImage(markImage, tubeX + tw + 2, highY - mh / 2, Graphics.TOP | Graphics.LEFT);

		// hold bar under the barrel
		int barW = 80;
		int barX = panelX + (panelW - barW) / 2;
		int barY = tubeY + th + 6;
		// Fraction of the hold reached, e.g. inBand 13 of 26 fills 40 of the 80 pixels.
		int filled = finished ? barW : (barW * inBand) / holdNeeded;
		g.setColor(40, 150, 60);
		g.fillRect(barX, barY, filled, 6);
		g.setColor(20, 20, 20);
		g.drawRect(barX, barY, barW - 1, 5);

		hud.selectFont(2);
		if (!started) {
			hud.drawCentered(g, game.canvas.getText(76) + " " + timeLeft,
					panelY + hud.lineHeight / 2, HospitalCanvas.screenWidth);
		}
	}
}
