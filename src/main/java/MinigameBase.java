import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// base class for minigames
abstract public class MinigameBase {
	int patientIndex;	
	int stationLevel;	
	HospitalLevel game;
	int timeLeft;
	long startTime = 0;
	boolean started;
	boolean rewarded;
	
	boolean active;

	boolean finished;
	long elapsed = 0;
	int swayVelocity = -1000;
	int swayMax = 1000;
	int swayX = 0;
	int swayOffset = 0;
	
	int index = -1;

	// creates a minigame instance
	public MinigameBase(HospitalLevel g, int stationLevel, int index) {
		patientIndex = -1;
		rewarded = false;
		active = false;
		finished = false;		
		startTime = 0;
		
		game = g;
		this.stationLevel = stationLevel;
		this.index = index;

		// Slots already activated in an earlier visit start active.
		if (game.canvas.minigameActivated[index] == true)
			active = true;
		else
			active = false;
	}

	// renders this minigame on the screen
	abstract public void paint(Graphics g);
	
	// activates this minigame on input, or updates it once active
	public void handleInput() {
		if (!active && (GameEngine.consumeKey(10)
					|| GameEngine.consumeKey(7)
					|| game.canvas.consumePointer())) {
			active = true;
			// Activation is not remembered while gameState is 10.
			if (game.gameState != 10)
				game.canvas.minigameActivated[index] = true;
		} else if (active) {
			update();
		}
	}

	// Updates the minigame state.
	abstract public void update();

	// Ticks the minigame.
	abstract public void tick();

	// Resets the minigame.
	abstract public void reset();

	// tries to load all the graphic data
	public abstract void load();

	// starts the minigame timer
	public void startTimer() {		
		// Only the first call records startTime; later calls keep the original start.
		if (started == false) {
			started = true;
			startTime = GameEngine.currentTime();
		}
	}

	// claims the reward (if applicable) and returns true / false
	public boolean claimReward() {
		// This local shadows the field: it reports whether this call gave the reward, while
		// this.rewarded blocks any second reward.
		boolean rewarded = false;
		
		if (started) {
			elapsed = GameEngine.currentTime() - startTime;
			// Reward waits until the timer has run over 2000 ms.
			if (elapsed > 2000 && this.rewarded == false) {
				game.curePatient(patientIndex);
				Patient lP = game.patients[patientIndex];
				// Leftover timeLeft is added to the patient's pay.
				lP.accruedPay += timeLeft;												
				lP.leaving = false;
				lP.beginTreatment();
					
				rewarded = true;
				
				// Above 100 remaining, the patient also gets 5 minutes of extra patience.
				if (timeLeft > 100) {
					lP.addPatience(5*60*1000); // 5 minutes * 60sec * 1000 msec
				}
				
				this.rewarded  = true;
			}
		}
		
		return rewarded;
	}

	public void drawMessage(Graphics g, String message) {
		// draws the instructions panel
		Image mgImage = game.canvas.miniPanelImage;		
		
		int x = (HospitalCanvas.screenWidth - mgImage.getWidth()) / 2;
		int y = (HospitalCanvas.screenHeight - mgImage.getHeight()) / 2;

		// draw the panel
		g.drawImage(mgImage, x, y, 0);
		
		// Text area is inset 13 px on each side and 26 px from the panel top.
		int startX = x + 13;
		int endX = startX + mgImage.getWidth() - 26;
		int startY = y + 26;
		int endY = HospitalCanvas.screenHeight;

		// render each line of text into the panel
		game.canvas.hud.selectFont(2);
		game.canvas.hud.drawWrapped(g, game.canvas.getText(9), startX, startY, endX, endY, 2);

		int significantHeight = game.canvas.hud.lineHeight;
		game.canvas.hud.drawWrapped(g, message, startX, startY+(significantHeight*2), endX, endY, 2);
	}


	/**
	 * The instructions panel, centred on the screen; placePanel sets it.
	 */
	int panelX, panelY, panelW, panelH;

	void placePanel() {
		Image panel = game.canvas.miniPanelImage;
		panelW = panel.getWidth();
		panelH = panel.getHeight();
		panelX = (HospitalCanvas.screenWidth - panelW) / 2;
		panelY = (HospitalCanvas.screenHeight - panelH) / 2;
	}

	/**
	 * Set on a win: the result follows a second later.
	 */
	long deadline;

	/**
	 * While the game is played, timeLeft drops by 10 every 25 frames; at 0 the game ends through
	 * startTimer.
	 */
	void countDown() {
		if (!finished && game.canvas.frameCounter % 25 == 0) {
			timeLeft -= 10;
			if (timeLeft <= 0)
				startTimer();
		}
	}

	/**
	 * True once the game is won or over; a second after a win it starts the timer.
	 */
	boolean ended() {
		if (finished && GameEngine.currentTime() > deadline)
			startTimer();
		return finished || started;
	}

	public void onPoints(int points) {}
	
	public void tickIfActive() {
		if (active) {
			tick();
		}
	}
	
	public void drawResult(Graphics g) {
		paint(g);
		
		if (started) {
			int starX = (HospitalCanvas.screenWidth - game.starImage.getWidth()) / 2;
			int starY = (HospitalCanvas.screenHeight - game.starImage.getHeight()) / 2;

			// star sparkle effect
			
			Image mgImage = game.canvas.miniPanelImage;
			int x = (HospitalCanvas.screenWidth - mgImage.getWidth()) / 2;
			int y = (HospitalCanvas.screenHeight - mgImage.getHeight()) / 2;

			// draw the panel
			g.drawImage(mgImage, x, y, 0);

			for (int w = 0; w < 3; w++) {
				// draw stars
				
				int jiggle = (swayOffset * (w + 1)) / 300;

				g.drawImage(game.starImage, starX - jiggle, starY - jiggle, 0);
				g.drawImage(game.starImage, starX + jiggle, starY - jiggle, 0);
				g.drawImage(game.starImage, starX - jiggle, starY + jiggle, 0);
				g.drawImage(game.starImage, starX + jiggle, starY + jiggle, 0);
			}

			swayX += swayVelocity;
			swayOffset += swayMax;
			// Sway step grows with elapsed time and panel height, so the stars drift faster the
			// longer the result shows.
			swayVelocity = (int) ((mgImage.getHeight() * elapsed) / 400);
			swayMax = (int) ((mgImage.getHeight() * elapsed) / 400);

			String t = game.canvas.getText(119);
			// Rating text by time left: above 150, above 100, above 50, otherwise string 119.
			if (timeLeft > 150)
				t = game.canvas.getText(120);
			else if (timeLeft > 100)
				t = game.canvas.getText(121);
			else if (timeLeft > 50)
				t = game.canvas.getText(24);
			
			game.canvas.hud.selectFont(2);
			game.canvas.hud.drawCentered(g, t, y + mgImage.getHeight() / 3, HospitalCanvas.screenWidth);
		}
	}
}
