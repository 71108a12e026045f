import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A needle hangs over an arm whose vein drifts left and right. Left/right (or 4/6) steer the
 * needle; fire stabs it down. A stab counts when the needle was over the vein at the press (the
 * lock-on target shows it); a miss pulls the needle back and locks fire briefly. A tap near the
 * needle stabs, a tap elsewhere steers the needle towards it. Better stations (stationLevel) need
 * fewer stabs, slow the vein and widen the tolerance.
 */
public class InjectionTreatment extends MinigameBase {

	static final int BORDER = 13;
	static final int STAB_FRAMES = 10;	// half down, half back up
	static final int MISS_FRAMES = 12;
	static final int GAP = 24;			// needle tip above the arm at rest
	static final int STEER = 3;			// pixels per frame

	Image armImage;
	Image veinImage;
	Image needleImage;

	int ease;		// stationLevel clamped to 1..4
	int hitsNeeded;
	int hits;
	int tolerance;
	int veinSpeed;	// quarter pixels per frame

	int needleX;	// needle centre
	int veinX4;		// vein centre, quarter pixels
	int veinDir;
	int steerTarget;	// -1 when no tap steering
	int stabFrames;
	boolean stabHit;
	int missFrames;
	int[] holeX = new int[2];
	volatile boolean nudgeLeft;
	volatile boolean nudgeRight;

	int armX, armY, restTop, depth;

	public InjectionTreatment(HospitalLevel g, int stationLevel, int index) {
		super(g, stationLevel, index);
		// Clamps stationLevel into 1..4.
		ease = stationLevel < 1 ? 1 : (stationLevel > 4 ? 4 : stationLevel);
		// Two stabs at ease 1 and 2, one at ease 3 and 4.
		hitsNeeded = ease >= 3 ? 1 : 2;
		// Pixels either side of the vein centre that still count: 5, 7, 9, 11.
		tolerance = 3 + 2 * ease;
		// Quarter pixels per frame: 7, 5, 3, 1, i.e. 1.75 down to 0.25 pixels per frame.
		veinSpeed = 9 - 2 * ease;
	}

	public void load() {
		armImage = GameEngine.loadImage("/mg_injection_arm.png");
		veinImage = GameEngine.loadImage("/mg_injection_vein.png");
		needleImage = GameEngine.loadImage("/mg_injection_needle.png");

		placePanel();

		armX = panelX + (panelW - armImage.getWidth()) / 2;
		armY = panelY + panelH - BORDER - armImage.getHeight() - 16;
		// Needle top at rest, which puts its tip GAP pixels above the arm.
		restTop = armY - GAP - needleImage.getHeight();
		// A full stab drives the tip to the middle of the arm.
		depth = GAP + armImage.getHeight() / 2;
	}

	public void reset() {
		timeLeft = 300;
		started = false;
		hits = 0;
		needleX = armX + armImage.getWidth() / 2;
		steerTarget = -1;
		stabFrames = 0;
		missFrames = 0;
		deadline = 0;
		nudgeLeft = false;
		nudgeRight = false;
		veinDir = game.canvas.randomInt(2) == 0 ? -1 : 1;
		placeVein();
	}

	int minNeedleX() {
		return armX + needleImage.getWidth() / 2;
	}

	int maxNeedleX() {
		return armX + armImage.getWidth() - needleImage.getWidth() / 2;
	}

	int minVeinX() {
		return armX + veinImage.getWidth() / 2 + 2;
	}

	int maxVeinX() {
		return armX + armImage.getWidth() - veinImage.getWidth() / 2 - 2;
	}

	// puts the vein somewhere not under the needle
	void placeVein() {
		int range = maxVeinX() - minVeinX();
		// range + 1 lets the draw land on maxVeinX. Up to four redraws try to land 30 or more
		// pixels from the needle; after that the last draw stands even if close.
		int x = minVeinX() + game.canvas.randomInt(range + 1);
		for (int i = 0; i < 4 && Math.abs(x - needleX) < 30; i++)
			x = minVeinX() + game.canvas.randomInt(range + 1);
		// Kept in quarter pixels so a speed of 1 still moves the vein.
		veinX4 = x * 4;
	}

	boolean aligned() {
		// Compares whole pixels, with the tolerance edge counting as aligned.
		return Math.abs(needleX - veinX4 / 4) <= tolerance;
	}

	public void onPoints(int keyCode) {
		// remembers short presses that could come and go between two frames
		int action = GameEngine.getKeyAction(keyCode);
		if (action == 8 || keyCode == Canvas.KEY_NUM4)
			nudgeLeft = true;
		else if (action == 9 || keyCode == Canvas.KEY_NUM6)
			nudgeRight = true;
	}

	public void update() {
		if (started)
			return;

		boolean fire = GameEngine.consumeKey(7);
		if (game.canvas.hasPointerInput()) {
			int tx = game.canvas.pointerX;
			game.canvas.consumePointer();
			// A tap stabs when it is left or right of the panel, or within tolerance + 4 of the
			// needle. Any other tap sets a steer target, clamped to the needle's range.
			if (tx < panelX || tx > panelX + panelW || Math.abs(tx - needleX) <= tolerance + 4)
				fire = true;
			else
				steerTarget = tx < minNeedleX() ? minNeedleX() : (tx > maxNeedleX() ? maxNeedleX() : tx);
		}

		boolean left = GameEngine.isKeyDown(8) || nudgeLeft;
		boolean right = GameEngine.isKeyDown(9) || nudgeRight;
		// Cleared every update, so a short press moves the needle one step only.
		nudgeLeft = false;
		nudgeRight = false;

		if (!finished && stabFrames == 0) {
			// While a miss lockout runs, fire falls through to steering, so the needle can still
			// move.
			if (fire && missFrames == 0) {
				// judged on what the player saw: the needle does not move on the stab frame
				stabHit = aligned();
				stabFrames = STAB_FRAMES;
				steerTarget = -1;
			} else {
				// Key steering cancels tap steering.
				if (left || right)
					steerTarget = -1;
				int dx = 0;
				if (left)
					dx = -STEER;
				else if (right)
					dx = STEER;
				else if (steerTarget >= 0) {
					int d = steerTarget - needleX;
					// The step is clamped to ±STEER. Since d is taken before moving, the target
					// clears one frame after the needle arrives.
					dx = d > STEER ? STEER : (d < -STEER ? -STEER : d);
					if (d == 0)
						steerTarget = -1;
				}
				needleX += dx;
				if (needleX < minNeedleX())
					needleX = minNeedleX();
				else if (needleX > maxNeedleX())
					needleX = maxNeedleX();
			}
		}

		countDown();
	}

	public void tick() {
		if (ended())
			return;

		if (stabFrames > 0) {
			// vein and needle hold still while the needle goes in and out
			stabFrames--;
			// The hit lands at the halfway frame, when the needle is at full depth.
			if (stabFrames == STAB_FRAMES / 2 && stabHit) {
				// Only two holes are stored; further hits overwrite the last slot.
				holeX[hits < holeX.length ? hits : holeX.length - 1] = veinX4 / 4;
				hits++;
				if (hits >= hitsNeeded) {
					// leave the needle in the arm
					finished = true;
					deadline = GameEngine.currentTime() + 1000;
				}
			} else if (stabFrames == 0) {
				// A hit moves the vein elsewhere; a miss starts the fire lockout.
				if (stabHit)
					placeVein();
				else
					missFrames = MISS_FRAMES;
			}
			// Returning here keeps the miss countdown and the vein still during a stab.
			return;
		}

		if (missFrames > 0)
			missFrames--;

		// the vein drifts, bouncing at the arm's ends and now and then turning on its own
		if (game.canvas.randomInt(60) == 0)
			veinDir = -veinDir;
		veinX4 += veinDir * veinSpeed;
		// Clamps the vein at the arm's ends and sends it back the other way.
		if (veinX4 >= maxVeinX() * 4) {
			veinX4 = maxVeinX() * 4;
			veinDir = -1;
		} else if (veinX4 <= minVeinX() * 4) {
			veinX4 = minVeinX() * 4;
			veinDir = 1;
		}
	}

	int needleDrop() {
		if (finished)
			return depth;
		if (stabFrames == 0)
			return 0;
		int half = STAB_FRAMES / 2;
		// t rises 0 to 5, then falls back. For example, stabFrames 7 gives t 3, so the drop is 3/5
		// of the full distance.
		int t = STAB_FRAMES - stabFrames;
		if (t > half)
			t = STAB_FRAMES - t;
		// a missed stab only pricks the skin
		return (stabHit ? depth : GAP) * t / half;
	}

	public void paint(Graphics g) {
		TextRenderer hud = game.canvas.hud;
		Image panel = game.canvas.miniPanelImage;
		g.drawImage(panel, panelX, panelY, Graphics.TOP | Graphics.LEFT);

		int aw = armImage.getWidth();
		int ah = armImage.getHeight();

		// red frame flashes round the arm after a miss
		if (missFrames > 0 && game.canvas.frameCounter % 4 < 2) {
			g.setColor(220, 30, 30);
			g.fillRect(armX - 3, armY - 3, aw + 6, ah + 6);
		}
		g.drawImage(armImage, armX, armY, Graphics.TOP | Graphics.LEFT);

		int veinX = veinX4 / 4;
		g.drawImage(veinImage, veinX - veinImage.getWidth() / 2, armY, Graphics.TOP | Graphics.LEFT);

		// marks left by earlier injections
		g.setColor(150, 0, 20);
		int shown = hits < holeX.length ? hits : holeX.length;
		for (int i = 0; i < shown; i++)
			g.fillRect(holeX[i] - 2, armY + ah / 2 - 2, 4, 4);

		// a faint guide under the needle down to the arm
		int drop = needleDrop();
		if (drop == 0) {
			g.setColor(120, 100, 20);
			g.drawLine(needleX, restTop + needleImage.getHeight(), needleX, armY - 1);
		}

		g.drawImage(needleImage, needleX - needleImage.getWidth() / 2, restTop + drop,
				Graphics.TOP | Graphics.LEFT);

		// Uses the same test as a stab, so the target shows exactly when fire would hit.
		if (!finished && stabFrames == 0 && aligned()) {
			Image target = game.canvas.xrayTargetImage;
			g.drawImage(target, veinX - target.getWidth() / 2, armY + (ah - target.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
		}

		// one box per injection needed, filled when done
		int box = 8;
		int gap = 6;
		// Centres the boxes: two boxes span 2*14 - 6 = 22 pixels.
		int x = panelX + (panelW - (hitsNeeded * (box + gap) - gap)) / 2;
		int y = armY + ah + 5;
		for (int i = 0; i < hitsNeeded; i++) {
			if (i < hits) {
				g.setColor(40, 150, 60);
				g.fillRect(x, y, box, box);
			}
			g.setColor(20, 20, 20);
			g.drawRect(x, y, box - 1, box - 1);
			x += box + gap;
		}

		hud.selectFont(2);
		if (!started) {
			hud.drawCentered(g, game.canvas.getText(76) + " " + timeLeft,
					panelY + hud.lineHeight / 2, HospitalCanvas.screenWidth);
		}
	}
}
