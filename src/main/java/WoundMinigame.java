/*
 * Runs the stitching minigame. reset sets a 300 countdown and picks a random target digit, and
 * load fetches the wound image, the sprite whose points give the stitch path, and the digit sheet.
 * onPoints compares each pressed key with the target; on a match it advances stitchIndex by
 * stationLevel, capped at maxStitches, and picks a new target. tick calls startTimer one second
 * after the last stitch or when the countdown reaches zero, and paint draws only while started is
 * false.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player stitches a wound by pressing the digit key shown; each correct key moves the stitch
 * along the sprite's points by stationLevel.
 */
public class WoundMinigame extends MinigameBase {

	// stitch the wound up by pressing the number keys shown
	public Image numberImage;
	int targetNumber = 0;
	long finishTime = 0;
	int maxStitches;
	int stitchCount = 0;
	static final int[] digitToSlot = {
		0, 0, 1, 2, 3, 4, 5, 6, 7, 8
	};
	static final int[] slotValues = {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 9
	};
	public Image woundImage;
	public SpriteSheet stitchSprite;
	int stitchIndex = 0;
	
	public WoundMinigame(HospitalLevel level, int stationLevel, int index) {
		super(level, stationLevel, index);
		// All three branches give 9, so stationLevel changes only the step size in onPoints.
		if (stationLevel == 3) {
			maxStitches = 9;
		} else if (stationLevel == 2) {
			maxStitches = 9;
		} else {
			maxStitches = 9;
		}
	}

	public void reset() {
		this.timeLeft = 300;
		started = false;
		targetNumber = nextTargetNumber();
	}

	public void load() {
		woundImage = GameEngine.loadImage("/wound.png");
		
		Image n = GameEngine.loadImage("/wound_minigameNew0.png");
		DataInputStream s = GameEngine.openResource("/wound_minigameNew.dat");
		
		stitchSprite = new SpriteSheet();
		stitchSprite.setImage(0, n);
		stitchSprite.load(s);
		numberImage = GameEngine.loadImage("/mg_stitch_up_numbers.png");
	}

	public void update() {
	}

	public void paint(Graphics g) {
		// Nothing is drawn once started is true.
		if (started) {
			return;
		}
		
		Image miniPanel = this.game.canvas.miniPanelImage;
		int bx, by;//base x and y
		// The panel is centred on screen; wound and stitch coordinates are relative to its
		// top-left corner.
		bx = ((HospitalCanvas.screenWidth - miniPanel.getWidth()) / 2);
		by = (HospitalCanvas.screenHeight - miniPanel.getHeight()) / 2; 
		g.drawImage(miniPanel, bx, by, Graphics.TOP | Graphics.LEFT);
		this.game.canvas.hud.selectFont(2);
		int fh = this.game.canvas.hud.lineHeight;
		
		g.drawImage(woundImage, bx, by, Graphics.TOP | Graphics.LEFT);
		
		int targetX;
		int targetY;
		// The target marker is centred on the next stitch point. stitchIndex can reach
		// maxStitches, so the sprite needs at least maxStitches + 1 points.
		targetX = stitchSprite.pointX[stitchIndex];
		targetY = stitchSprite.pointY[stitchIndex];
		Image cim = this.game.canvas.xrayTargetImage;
		g.drawImage(cim, targetX + bx - cim.getWidth() / 2, targetY + by - cim.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		
		
		paintStitches(g, bx, by);
		if (finishTime == 0) {
			//blink number
			if (System.currentTimeMillis() % 500 < 250) {
				paintNumber(g, targetNumber, targetX + bx, targetY + by);
			}
		}
		if (!started) {
			TextRenderer hud = this.game.canvas.hud;
			String text = game.canvas.getText(76) + " " + timeLeft;
			int y = by + fh / 2;
			hud.drawCentered(g, text, y, HospitalCanvas.screenWidth);
		}
	}
	
	void paintStitches(Graphics g, int bx, int by) {
		//draw all lines up to stitch index
		int x1, y1, x2, y2;
		g.setColor(0, 0, 0);
		for (int i = 1, n = stitchIndex + 1; i < n; ++i) {
			int i0, i1;
			i0 = i - 1;
			i1 = i;
			x1 = stitchSprite.pointX[i0];
			y1 = stitchSprite.pointY[i0];
	
			x2 = stitchSprite.pointX[i1];
			y2 = stitchSprite.pointY[i1];
			
			g.drawLine(x1 + bx, y1 + by, x2 + bx, y2 + by);
			g.drawLine(x1 + bx, y1 + by + 1, x2 + bx, y2 + by + 1);
		}
		
	}
	
	public void tick() {
		// The first tick at the cap sets finished and a deadline one second ahead; later ticks
		// call startTimer once that deadline passes.
		if (this.stitchCount >= this.maxStitches) {
			this.stitchCount = this.maxStitches;
			if (this.finishTime == 0) {
				this.finished = true;
				this.finishTime = GameEngine.currentTime() + 1000;
			} else {
				if (GameEngine.currentTime() > this.finishTime) {
					startTimer();
				}
			}
			
		}
		if (!started) {
			// The countdown drops by 10 every 25 frames, so 300 runs out after 30 drops, or 750
			// frames.
			if ((this.game.canvas.frameCounter % 25) == 0) {
				timeLeft -= 10;
				if (timeLeft <= 0) {
					startTimer();
				}
			}
		}
	}
	
	public int nextTargetNumber() {
		// Targets use the same 0-based values as onPoints, where 0 stands for key 1.
		return this.game.canvas.randomInt(9);
	}
	
	public void paintNumber(Graphics g, int number, int x, int y) {
		//digit
		int sh = numberImage.getWidth() / 4;
		int sv = numberImage.getHeight() / 3;
		int sx = (number % 4) * sh;
		int sy = (number / 4) * sv;
		HospitalCanvas.drawClipped(g, numberImage, x - (sh >> 1), y - (sv >> 1), sx, sy, sx + sh, sy + sv);
	}
	
	public void onPoints(int keyCode) {
		if (!started) {
			int n = -1;
			// Keys 1 to 9 map to 0 to 8 to match targetNumber; key 0 has no mapping.
			if (keyCode == Canvas.KEY_NUM1) {
				n = 0;
			} else if (keyCode == Canvas.KEY_NUM2) {
				n = 1;
			} else if (keyCode == Canvas.KEY_NUM3) {
				n = 2;
			} else if (keyCode == Canvas.KEY_NUM4) {
				n = 3;
			} else if (keyCode == Canvas.KEY_NUM5) {
				n = 4;
			} else if (keyCode == Canvas.KEY_NUM6) {
				n = 5;
			} else if (keyCode == Canvas.KEY_NUM7) {
				n = 6;
			} else if (keyCode == Canvas.KEY_NUM8) {
				n = 7;
			} else if (keyCode == Canvas.KEY_NUM9) {
				n = 8;
			}
			// A key that is not a digit gives -1 and never matches.
			if (n == targetNumber) {
				this.targetNumber = this.nextTargetNumber();
				// For example, with stationLevel 2 the index goes 2, 4, 6, 8, then 10, which is
				// clamped to 9, so five correct keys finish the wound.
				this.stitchIndex += stationLevel;
				if (this.stitchIndex >= maxStitches) {
					this.stitchIndex = maxStitches;
				}
				this.stitchCount = this.stitchIndex;
			}
		}
	}
}
