/*
 * Runs a minigame in which the player moves a viewing window over a dark panel to find a bone
 * placed at random. Four black rectangles cover everything except the window. update() moves the
 * cursor by one key step per call. tick() sets aligned when the window's centre is within 5 pixels
 * of the bone's centre on both axes, and only then does the confirm key finish the game. A
 * countdown runs until started, and startTimer() is called when it runs out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class XRayTreatment extends MinigameBase {

	boolean aligned = false;
	/**
	 * Pixels moved per key press.
	 */
	int moveStep = 5;
	int imageX = 0;
	int imageY = 0;
	int cursorX = 0;
	int cursorY = 0;

	Image boneImage;
	Image cursorImage;

	int tickCount = 0;
	int frameCount = 0;

	public XRayTreatment(HospitalLevel g, int stationLevel, int index) {
		super(g, stationLevel, index);
	}

	/**
	 * Countdown starts at 300 and falls by 10 every 25 frames in update(), so it runs out after
	 * 750 frames.
	 */
	public void reset() {
		timeLeft = 300;
		started = false;
	}

	public void load() {
		boneImage = GameEngine.loadImage("/mg_xray_bone.png");
		cursorImage = GameEngine.loadImage("/mg_xray_cursor.png");

		Image miniPanelImage = game.canvas.miniPanelImage;
		int miniPanelX = (HospitalCanvas.screenWidth - miniPanelImage
				.getWidth()) / 2;
		int miniPanelY = (HospitalCanvas.screenHeight - miniPanelImage
				.getHeight()) / 2;
		// The cursor window starts centred in the panel.
		cursorX = miniPanelX
				+ (miniPanelImage.getWidth() - cursorImage.getWidth()) / 2;
		cursorY = miniPanelY
				+ (miniPanelImage.getHeight() - cursorImage.getHeight()) / 2;
		int border = 13;
		// The random offset keeps the bone's corner at least border plus half a cursor width
		// inside the panel, so the bone does not start hidden under the frame.
		int startRangeX = miniPanelImage.getWidth()
				- (border * 2 + cursorImage.getWidth() + cursorImage.getWidth()
						/ 2);
		int startRangeY = miniPanelImage.getHeight()
				- (border * 2 + cursorImage.getHeight() + cursorImage
						.getHeight()
						/ 2);

		imageX = miniPanelX + game.canvas.randomInt(startRangeX) + border
				+ cursorImage.getWidth() / 2;
		imageY = miniPanelY + game.canvas.randomInt(startRangeY) + border
				+ cursorImage.getHeight() / 2;
	}

	public void update() {
		Image miniPanelImage = game.canvas.miniPanelImage;
		int miniPanelX = (HospitalCanvas.screenWidth - miniPanelImage
				.getWidth()) / 2;
		int miniPanelY = (HospitalCanvas.screenHeight - miniPanelImage
				.getHeight()) / 2;

		// The cursor is clamped so its whole image stays inside the 13-pixel inner border of the
		// panel.
		int border = 13;
		int minX = miniPanelX + border;
		int maxX = miniPanelX + miniPanelImage.getWidth()
				- (border + cursorImage.getWidth());
		int minY = miniPanelY + border;
		int maxY = miniPanelY + miniPanelImage.getHeight()
				- (border + cursorImage.getHeight());

		// The else-if chain handles at most one key per update. Keys 8 and 9 move left and right,
		// and key 7 confirms.
		if (GameEngine.consumeKey(GameEngine.keyScrollUp)) {
			cursorY -= moveStep;
			if(cursorY < minY){
				cursorY = minY;
			}
		} else if (GameEngine.consumeKey(GameEngine.keyScrollDown)) {
			cursorY += moveStep;
			if(cursorY > maxY){
				cursorY = maxY;
			}
		} else if (GameEngine.consumeKey(8)) {
			cursorX -= moveStep;
			if(cursorX < minX){
				cursorX = minX;
			}
		} else if (GameEngine.consumeKey(9)) {
			cursorX += moveStep;
			if(cursorX > maxX){
				cursorX = maxX;
			}
		} else if (GameEngine.consumeKey(7)) {
			// Confirming only counts while tick() reports alignment.
			if (aligned) {
				finished = true;
				startTimer();
			}
		}

		// Counts down only until the game is started, and calls startTimer() once the time reaches
		// 0.
		if (!started) {
			if ((game.canvas.frameCounter % 25) == 0) {
				timeLeft -= 10;
				if (timeLeft <= 0) {
					startTimer();
				}
			}
		}
	}

	public void paint(Graphics g) {
		Image gameWindowImage = game.canvas.miniPanelImage;
		int gameWindowX = (HospitalCanvas.screenWidth - gameWindowImage
				.getWidth()) / 2;
		int gameWindowY = (HospitalCanvas.screenHeight - gameWindowImage
				.getHeight()) / 2;
		g.drawImage(gameWindowImage, gameWindowX, gameWindowY, Graphics.TOP
				| Graphics.LEFT);

		int miniPanelX = gameWindowX;
		int miniPanelY = gameWindowY;
		int border = 13;

		// Drawing order matters: the bone and cursor go first, then black fills cover the rest of
		// the panel, so only the window area stays visible.
		g.drawImage(boneImage, imageX, imageY, 0);

		g.drawImage(cursorImage, cursorX, cursorY, 0);

		g.setColor(0, 0, 0);
		// The fills are full-width strips above and below the cursor and full-height strips left
		// and right of it, all within the border.
		g.fillRect(miniPanelX + border, miniPanelY + border, gameWindowImage
				.getWidth()
				- border * 2, cursorY - miniPanelY - border);
		g.fillRect(miniPanelX + border, cursorY + cursorImage.getHeight(),
				gameWindowImage.getWidth() - border * 2, miniPanelY
						+ gameWindowImage.getHeight() - border
						- (cursorY + cursorImage.getHeight()));

		g.fillRect(miniPanelX + border, miniPanelY + border, cursorX
				- (miniPanelX + border), gameWindowImage.getHeight() - border
				* 2);
		g.fillRect(cursorX + cursorImage.getWidth(), miniPanelY + border,
				miniPanelX + gameWindowImage.getWidth()
						- (cursorX + cursorImage.getWidth()) - border,
				gameWindowImage.getHeight() - border * 2);

		game.canvas.hud.selectFont(2);
		int hudCenter = game.canvas.hud.lineHeight;

		if (aligned) {
			Image targetImage = game.canvas.xrayTargetImage;
			g.drawImage(targetImage, imageX
					+ (boneImage.getWidth() - targetImage.getWidth()) / 2,	imageY
					+ (boneImage.getHeight() - targetImage.getHeight()) / 2, 0);
		}

		if (!started) {
			game.canvas.hud.drawCentered(g, game.canvas.getText(76)
							+ " " + timeLeft, miniPanelY + hudCenter / 2,
					HospitalCanvas.screenWidth);
		}
	}

	/**
	 * Alignment compares centres, so the result does not depend on the image sizes; a difference
	 * of 6 pixels on either axis fails.
	 */
	public void tick() {
		int cursorCenterX = (cursorX + cursorImage.getWidth() / 2);
		int cursorCenterY = (cursorY + cursorImage.getHeight() / 2);

		int boneCenterX = imageX + boneImage.getWidth() / 2;
		int boneCenterY = imageY + boneImage.getHeight() / 2;

		if ((Math.abs(cursorCenterX - boneCenterX) < 6)
				&& (Math.abs(cursorCenterY - boneCenterY) < 6)) {
			aligned = true;
		} else {
			aligned = false;
		}
	}

}
