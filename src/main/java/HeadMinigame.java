/*
 * Runs a scroll minigame in which the player presses the scroll keys to push a sprite layer down,
 * with tick turning the downward movement into score and stages. update moves offset by 4 per key
 * press and counts timeLeft down. tick clamps offset, scores it, and, once stage reaches
 * targetStage, sets finished and timing and starts the timer a second later. paint draws the
 * frames picked by stage and offset, then plays frames 9 to 11 while timing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HeadMinigame extends MinigameBase {

	boolean done = false;
	int previousOffset = 0;
	int stage = 0;
	int targetStage;
	boolean wasAtTop = true;
	int score = 0;
	int pointsPerStage = 0;
	long deadline = 0;
	boolean timing = false;
	int startPos = 9;
	int maxPos = 11;
	int pos = startPos;
	int resetCounter = 0;
	int offset = 0;
	public SpriteSheet sprites;

	/**
	 * stationLevel picks how many stages win: level 2 needs 2, level 3 needs 1, any other level 3.
	 */
	public HeadMinigame(HospitalLevel g, int stationLevel, int index) {
		super(g, stationLevel, index);

		if (stationLevel == 2) {
			targetStage = 2;
		} else if (stationLevel == 3) {
			targetStage = 1;
		} else {
			targetStage = 3;
		}
	}

	public void reset() {
		timeLeft = 300;
		started = false;
	}

	public void load() {
		Image img = GameEngine.loadImage("/bravehead_minigameNew0.png");
		DataInputStream dis = GameEngine.openResource("/bravehead_minigameNew.dat");
		sprites = new SpriteSheet();
		sprites.setImage(0, img);
		sprites.load(dis);

		// Example: a 320-pixel screen gives 16 points per stage, so winning two stages needs a
		// score of 32. load must run before tick, which divides by this value.
		pointsPerStage = HospitalCanvas.screenHeight / 20;
	}

	public void update() {
		if (!timing) {
			if (GameEngine.isKeyDown(GameEngine.keyScrollUp))
				offset -= 4;
			else if (GameEngine.isKeyDown(GameEngine.keyScrollDown))
				offset += 4;

			// While the result is not yet shown, every 25th frame takes 10 off timeLeft. At 0 the
			// timer starts, which ends the game.
			if (!started && game.canvas.frameCounter % 25 == 0) {
				timeLeft -= 10;
				if (timeLeft <= 0)
					this.startTimer();
			}
		}
	}

	public void paint(Graphics g) {
		Image mgImage = game.canvas.miniPanelImage;
		int x = (HospitalCanvas.screenWidth - mgImage.getWidth()) / 2;
		int y = (HospitalCanvas.screenHeight - mgImage.getHeight()) / 2;

		g.drawImage(mgImage, x, y, Graphics.TOP | Graphics.LEFT);

		game.canvas.hud.selectFont(2);
		int significantHeight = game.canvas.hud.lineHeight;

	
		if (!started) {
			game.canvas.hud.drawCentered(g,
					game.canvas.getText(76) + " " + timeLeft,
					y + (significantHeight / 2),
					HospitalCanvas.screenWidth);
		}

		int frame = 0;

		// gets -all- the frames to draw for this level:
		int wall = 1;
		int firstLevel = 4;
		int firstBg = 5;
		int levels = 6;

		// Each stage adds one to both frame indices, so stage 1 draws wall frame 2 and level frame
		// 7.
		wall += stage;
		levels += stage;

		int drawX = x;
		int drawY = y;

		sprites.drawFrame(g, frame, drawX, drawY, false);
		sprites.drawFrame(g, firstLevel, drawX, drawY + offset,	false);
		sprites.drawFrame(g, firstBg, drawX, drawY,	false);
		if (stage < targetStage) {
			sprites.drawFrame(g, levels, drawX, drawY, false);
			sprites.drawFrame(g, wall, drawX, drawY, false);
		}

		if (timing && !done) {
			// animate the finishing frames
			sprites.drawFrame(g, wall, drawX, drawY, false);
			if (pos < sprites.getFrameCount())
				sprites.drawFrame(g, pos, drawX, drawY, false);
			// Every third frame the animation advances; it stops at maxPos and sets done.
			if (game.canvas.frameCounter % 3 == 0)
				pos++;
			if (pos > maxPos) {
				pos = maxPos;
				done = true;
			}
		}
	}

	public void tick() {
		if (offset <= 0) {
			offset = 0;
			resetCounter = 0;
			wasAtTop = true;
		} else if (offset > 25) {
			offset = 25;
			resetCounter = 0;
			if (wasAtTop)
				wasAtTop = false;
		}

		if (stage >= targetStage) {
			finished = true;
			// A deadline of 0 means this is the first winning tick.
			if (deadline == 0) {
				deadline = GameEngine.currentTime() + 1000;
				stage = 3;
				timing = true;
			} else {
				if (GameEngine.currentTime() > deadline) {
					this.startTimer();
				}
			}
		}

		// When previousOffset is 0, the first step away from the top is not scored.
		if (previousOffset != 0) {
			int delta = offset - previousOffset;
			if (delta > 0)
				score += delta;
		}
		previousOffset = offset;

		stage = score / pointsPerStage;
	}
}
