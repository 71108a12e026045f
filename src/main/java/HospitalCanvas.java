/*
 * Holds the game's shared images and sprite sheets and draws common overlays. loadImages fills the
 * image fields and then calls loadSprites, which builds the nurse, cured-head, per-character body
 * and head, and selector sheets. Camera panning is split between setPan, which stores a clamped
 * target in static fields, and updateCamera, which moves cameraX and cameraY toward that target on
 * each call. paintSelection, paintCursor and drawSelectionBox draw the level's current selection
 * offset by the camera and pulsing with level.canvas.frameCounter. sizeChanged switches between
 * landscape and portrait handling and then rereads the screen size.
 */
import java.io.DataInputStream;
import java.util.EmptyStackException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HospitalCanvas extends Canvas {
	/**
	 * Set by the constructor; HHMidlet.queryGmgParameters reads it.
	 */
	public static HospitalCanvas instance = null;
	boolean deferredSetup = false;
	boolean landscape = false;
	/**
	 * Paired by index with bodyImageNames; loadSprites appends "0.png" for the image and ".dat"
	 * for the frame data.
	 */
	String[] headImageNames = {
			"/medusa_headNew",
			"/drac_headNew",
			"/zombie_headNew",
			"/rambone_headNew",
			"/bravehead_headNew",
			"/charlie_headNew",
			"/tin_headNew",
			"/marilyn_headNew",
			"/leia_headNew",
			"/jack_headNew",
	};
	/**
	 * Each name plus "0.plt" is loaded together with one of two shared base body images, chosen by
	 * Patient.maleBody.
	 */
	String[] bodyImageNames = {
			"/female_bodyNew",
			"/drac_bodyNew",
			"/zombie_bodyNew",
			"/rambone_bodyNew",
			"/bravehead_bodyNew",
			"/charlie_bodyNew",
			"/tin_bodyNew",
			"/marilyn_bodyNew",
			"/leia_bodyNew",
			"/jack_bodyNew",
	};
	/**
	 * Both arrays are sized by headImageNames.length and filled in loadSprites.
	 */
	SpriteSheet [] bodies;
	SpriteSheet [] heads;
	SpriteSheet curedMaleHead;
	SpriteSheet curedFemaleHead;

	public static Image[] slideImages = new Image[4];
	Image backgroundImage;

	public HospitalLevel level;
	public TextRenderer hud;
	static GameEngine engine;

	/**
	 * readScreenSize overwrites virtualHeight with the screen height, so the vertical pan and
	 * camera range then clamps to 0; virtualWidth stays 360.
	 */
	public int virtualWidth = 360;
	public int virtualHeight = 320;
	public static int screenWidth;
	public static int screenHeight;
	
	public static Class resourceClass = null;


	public Image mainMenuImage = null;
	public Image backButtonImage = null;
	public Image tickButtonImage = null;
	public Image topLeftButtonImage = null;
	public Image crossButtonImage = null;
	public Image menuBarImage = null;
	public Image tileBackground = null;

	public int cameraX;
	public int cameraY;

	/**
	 * Static pan state, written by setPan and read by updateCamera.
	 */
	public static long panStartTime = 0;
	public static long panEndTime = 0;
	public static int panStartX = 0;
	public static int panStartY = 0;
	public static int panTargetX = 0;
	public static int panTargetY = 0;
	public boolean[] tileUsed;
	public Image[] tileImages;
	public SpriteSheet[] tileSprites;
	public int[] tileOffsets;
	public int tileImageCount;
	public int[] tileOrder;
	
	public Image receptionNurse;
	
	public SpriteSheet nurseSprite;
	public Image bubbleImage;
	public Image receptionImage;
	public Image doctorImage;
	public Image docBedImage;
	public Image xrayImage;
	public Image wardImage;
	public Image cashImage;
	public Image pieImage;
	public Image chainNumbers;
	public Image miniPanelImage;
	public Image xrayTargetImage;
	public Image minigameIcon;
	public Image moodImage;
	public Image patientIcons;
	public Image crossIcons;
	public Image multiplierImage;
	public Image starIcons;
	public Image shopBar;
	public SpriteSheet selectorSprite;
	
	public HospitalCanvas() {
		instance = this;
	}

	public void paint(Graphics g) {
	}
	
	public void tick() {
	}
	
	public void loadImages() {
		// Any failure is printed and rethrown as the unchecked EmptyStackException, so callers see
		// a runtime exception. shopBar is loaded only while it is null, but every other image is
		// reloaded on each call.
		GameEngine.collectGarbage();
		try
		{
			tileBackground = GameEngine.loadImage("/bg_tile.png");

			receptionNurse = GameEngine.loadImage("/reception_nurse.png");
			bubbleImage = GameEngine.loadImage("/dest_bubble.png");
			receptionImage = GameEngine.loadImage("/dest_reception.png");
			doctorImage = GameEngine.loadImage("/dest_doctor.png");
			docBedImage = GameEngine.loadImage("/dest_docbed.png");
			xrayImage = GameEngine.loadImage("/dest_xray.png");
			wardImage = GameEngine.loadImage("/dest_ward.png");
			pieImage = GameEngine.loadImage("/dest_pie.png");
			
			chainNumbers = GameEngine.loadImage("/chain_numbers.png");
			miniPanelImage = GameEngine.loadImage("/mg_back_panel.png");
			xrayTargetImage = GameEngine.loadImage("/mg_xray_lockon_target.png");
			cashImage = GameEngine.loadImage("/dest_cash.png");
			moodImage = GameEngine.loadImage("/mood.png");
			
			patientIcons = GameEngine.loadImage("/patient_icons.png");
			crossIcons = GameEngine.loadImage("/icon_crosses.png");
			multiplierImage = GameEngine.loadImage("/multipliers.png");			

			minigameIcon = GameEngine.loadImage("/minigame_icon.png");
			
			starIcons = GameEngine.loadImage("/icon_stars.png");

			if (shopBar == null) {
				shopBar = GameEngine.loadImage("/shop_bar.png");
			}
			
			loadSprites();
		}
		catch (Exception e)
		{
			System.out.println("error in load images:" + e);
			e.printStackTrace();
			throw new EmptyStackException();
		}
	}
	
	void loadSprites() {
		Image bImage;
		DataInputStream s;
		Image hImage;
		SpriteSheet body;
		SpriteSheet head;
		
		// Every sheet is built in the same order: load its image, open its .dat stream, set the
		// image as page 0, then load frame data from the stream.
		Image nImage = GameEngine.loadImage("/nurseNew0.png");
		s = GameEngine.openResource("/nurseNew.dat");
		nurseSprite = new SpriteSheet();
		nurseSprite.setImage(0, nImage);
		nurseSprite.load(s);

		// headImageNames and bodyImageNames are indexed together, so both must have the same
		// length; Patient.maleBody must also have at least this many entries.
		int n = headImageNames.length;
		bodies = new SpriteSheet[n];
		heads = new SpriteSheet[n];
		Image curedHeadMale = GameEngine.loadImage("/cured_male_headNew0.png");
		s = GameEngine.openResource("/cured_male_headNew.dat");
		curedMaleHead = new SpriteSheet();
		curedMaleHead.setImage(0, curedHeadMale);
		curedMaleHead.load(s);

		Image curedHeadFemale = GameEngine.loadImage("/cured_female_headNew0.png");
		s = GameEngine.openResource("/cured_female_headNew.dat");
		curedFemaleHead = new SpriteSheet();
		curedFemaleHead.setImage(0, curedHeadFemale);
		curedFemaleHead.load(s);
		
		
		for (int i = 0; i < n; ++i) {
			body = new SpriteSheet();
			// Male and female characters share one base body image and frame file each; only the
			// character's own ".plt" resource differs.
			if (Patient.maleBody[i]) {
				bImage = GameEngine.loadImage("/rambone_bodyNew0.dat", bodyImageNames[i] + "0.plt");
				s = GameEngine.openResource("/rambone_bodyNew.dat");
			} else {
				bImage = GameEngine.loadImage("/female_bodyNew0.dat", bodyImageNames[i] + "0.plt");
				s = GameEngine.openResource("/female_bodyNew.dat");
			}
			body.setImage(0, bImage);
			body.load(s);
			
			bodies[i] = body;
			hImage = GameEngine.loadImage(headImageNames[i] + "0.png");
			s = GameEngine.openResource(headImageNames[i] + ".dat");

			head = new SpriteSheet();
			head.setImage(0, hImage);
			head.load(s);
			
			heads[i] = head;
		}

		nImage = GameEngine.loadImage("/player_selectorNew0.png");
		s = GameEngine.openResource("/player_selectorNew.dat");
		selectorSprite = new SpriteSheet();
		selectorSprite.setImage(0, nImage);
		selectorSprite.load(s);
		
	}
	
	public void paintBackground(Graphics g) {
    	// Pages 8, 9, 10 and 19 draw backgroundImage, and all other pages draw mainMenuImage plus
    	// the menu bar along the bottom. Either falls back to filling the screen with the grey set
    	// just above when its image is null.
    	int st = GameEngine.currentPage;
    	
    	g.setColor(90, 90, 90);
    	boolean noBackGround = st == 10 || st == 8 || st == 9 ||  st == 19;
   	
		if (noBackGround) {
			if (backgroundImage != null)
			{
				drawTopCentered(g, backgroundImage, 0);
			} else {
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
		} else {
			if (this.mainMenuImage != null) {
				this.drawTopCentered(g, this.mainMenuImage, 0);
			} else {
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			// menuBarImage must already be loaded, because getHeight is called on it without a null
			// check.
			g.drawImage(menuBarImage, 0, screenHeight - menuBarImage.getHeight(), 0);
		}
	}
	
	void paintSelection(Graphics g){
    	// selectionMode 0 marks the selected patient, 1 boxes the station that patient has chosen,
    	// 2 marks the level's current target, and 3 boxes the doctor station under doctorCursor. A
    	// pending station is boxed in addition, whatever the mode.
    	switch (this.level.selectionMode) {
    	case 0:
    		if (level.selectedPatient > -1) {
    			Patient p = this.level.patients[level.selectedPatient];
    			int cursorOffsetX = p.curX - this.cameraX;
    			// The cursor sits 31 pixels above the patient's position, in screen coordinates.
    			int cursorOffsetY = p.curY - 31 - this.cameraY;
    			// shift the cursor for these two frames
    			if (p.frameId == 12) {
    				cursorOffsetX += 10;
    				cursorOffsetY -= 2;
    			}
    			if (p.frameId == 13) {
    				cursorOffsetX -= 10;
    				cursorOffsetY -= 2;
    			}
    			paintCursor(g, cursorOffsetX, cursorOffsetY, 0xff, 0xff, 0x80);
    		}
    		break;
    	case 1:
    		if (level.selectedPatient > -1) {
    			int cursorOffsetX, cursorOffsetY;
    			cursorOffsetX = this.level.patients[level.selectedPatient].chosenStation;
    			// A negative chosenStation means no station is chosen, so nothing is boxed.
    			if (cursorOffsetX >= 0) {
    				StationSprite s = this.level.stations[cursorOffsetX];
    				
    				cursorOffsetX = s.position.x;
    				cursorOffsetY = s.position.y;
    				final Dimension size = this.level.stationSizes[s.sizeIndex];
    				// Station positions are bottom-centre, so the box spans half the width either
    				// side and the full height above, padded 7 pixels each side. For example, a
    				// 40x30 station at (100, 200) gives a 54x44 box at (73, 163) before the camera
    				// shift.
    				this.drawSelectionBox(g, 
    						cursorOffsetX - size.x / 2 - 7,
    						cursorOffsetY - size.y - 7,
    						size.x + 14,
    						size.y + 14,
    									0xff, 0xff, 0x80);

    			}
    		}
    		break;
    	case 2:
    		{
    			Dimension n = this.level.getCurrentTarget();
    			
    			this.paintCursor(g, n.x - this.cameraX, n.y - 31 - this.cameraY, 0xff, 0x80, 0);
    		}
    		break;
    	case 3:
    		{
    			//draw big box around doctor
    			StationSprite s = this.level.stations[this.level.doctorStations[this.level.doctorCursor].stationIndex];
				// The doctor box covers the station exactly, without the 7-pixel padding.
				Dimension d = s.position;
				final Dimension size = this.level.stationSizes[s.sizeIndex];
				this.drawSelectionBox(g, 
						d.x - size.x / 2,
						d.y - size.y,
						size.x,
						size.y,
						0xff, 0x80, 0xff);
    		}
    		break;
    	}
		if (this.level.hasPendingStation) {
			StationSprite s = this.level.stations[this.level.pendingStation];
			final Dimension size = this.level.stationSizes[s.sizeIndex];
			this.drawSelectionBox(g, 
					s.position.x - size.x / 2 - 7,
					s.position.y - size.y - 7,
					size.x + 14,
					size.y + 14,
					0xff, 0xff, 0x80);
		}
	}
	
	void paintSprites(Graphics g) {
		// Each doctor station paints itself relative to the camera.
		for (int i = 0; i < this.level.doctorStations.length; ++i) {
			this.level.doctorStations[i].paint(g, this.cameraX, this.cameraY);
		}
	}
	
	public void paintCursor(Graphics g, int toX, int toY, int r, int gr, int b) {
		final int index;
		
		//animate by tick count
		index = (this.level.canvas.frameCounter / 3) % 4;
		// frameCounter / 3 % 4 steps 0, 1, 2, 3 every three frames, and 3 folds to 1, so the
		// selector frame cycles 0, 1, 2, 1; the sprite is centred on the given point.
		selectorSprite.drawFrame(g, (index > 2) ? (4 - index) : index, toX - selectorSprite.frameWidth / 2, toY - selectorSprite.frameHeight / 2, false);
	}
	
	public void drawSelectionBox(Graphics g, int toX, int toY, int width, int height, int r, int gr, int b) {
		//animate by tick count
		final int delta;
		
		// delta folds the same way to 0, 1, 2, 1. The box moves out by delta on each side, so
		// delta 2 shifts it 2 pixels left and up and widens it by 4.
		delta = (this.level.canvas.frameCounter / 3) % 4;
		toX -= this.cameraX + ((delta > 2) ? (4 - delta) : delta);
		toY -= this.cameraY + ((delta > 2) ? (4 - delta) : delta);

		height += (delta > 2) ? (4 - delta) << 1 : delta << 1;
		width += (delta > 2) ? (4 - delta) << 1 : delta << 1;
		
		// top left
		int thick = 3;
		int size = 15;
		int thickOutline = thick + 2;
		
		// Each corner is an L-shaped bracket 15 pixels long: a 5-pixel black outline is drawn
		// first, then a 3-pixel coloured bar inset by one pixel over it.
		g.setColor(0, 0, 0);
		g.fillRect(toX, toY, size, thickOutline);
		g.fillRect(toX, toY + thickOutline, thickOutline, size - thickOutline);
				
		// top right
		g.fillRect(toX + width - size, toY, size, thickOutline);
		g.fillRect(toX + width - thickOutline, toY + thickOutline, thickOutline, size - thickOutline);

		// bottom left
		g.fillRect(toX, toY + height - thickOutline, size, thickOutline);
		g.fillRect(toX, toY + height - size, thickOutline, size - thickOutline);

		// bottom right
		g.fillRect(toX + width - size, toY + height - thickOutline, size, thickOutline);
		g.fillRect(toX + width - thickOutline, toY + height - size, thickOutline, size - thickOutline);
				
		// top left
		g.setColor(r, gr, b);
		g.fillRect(toX + 1, toY + 1, size - 2, thick);
		g.fillRect(toX + 1, toY + thick + 1, thick, size - thick - 2);
				
		// top right
		g.fillRect(toX + width - size + 1, toY + 1, size - 2, thick);
		g.fillRect(toX + width - thick - 1, toY + thick + 1, thick, size - thick - 2);

		// bottom left
		g.fillRect(toX + 1, toY + height - thick - 1, size - 2, thick);
		g.fillRect(toX + 1, toY + height - size + 1, thick, size - thick - 2);

		// bottom right
		g.fillRect(toX + width - size + 1, toY + height - thickOutline + 1, size - 2, thick);
		g.fillRect(toX + width - thick - 1, toY + height - size + 1, thick, size - thick - 2);
		
	}
	
	public static void drawCentered(Graphics g, Image image) {
		g.drawImage(image, (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}
	
	void drawTopCentered(Graphics g, Image image, int y) {
		g.drawImage(image, (screenWidth - image.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public void setPan(long startTime, long endTime, int startX, int startY, int targetX, int targetY) {
		// Targets are clamped to 0 through virtual size minus screen size, the largest offset that
		// keeps the view inside the virtual area; start values are not clamped.
		System.out.println("old end pan " + panTargetX);
		panStartTime = startTime;
		panEndTime = endTime;
		panStartX = startX;
		panStartY = startY;
		panTargetX = targetX;
		if (panTargetX < 0) {
			panTargetX = 0;
		}
		if (panTargetX > this.virtualWidth - screenWidth) {
			panTargetX = this.virtualWidth - screenWidth;
		}
		System.out.println("new end pan " + panTargetX);

		panTargetY = targetY;
		if (panTargetY < 0) {
			panTargetY = 0;
		}
		if (panTargetY > this.virtualHeight - screenHeight) {
			panTargetY = this.virtualHeight - screenHeight;
		}

	}
	
	public void updateCamera() {
		// Equal start and end times mean no pan is active, and the check also keeps the division
		// below from dividing by zero.
		if ((panEndTime - panStartTime) == 0) {
			return;
		}
		if (System.currentTimeMillis() > panEndTime) {
			// Once the pan ends, the camera follows the selected patient. With screenWidth 240,
			// (35 - 240) / 2 is -102, so curX appears 102 pixels from the left, centring a
			// 35-pixel-wide patient. The result is clamped as in setPan.
			if (this.level.patientSelected && this.level.selectedPatient > -1) {
				this.cameraX = this.level.patients[this.level.selectedPatient].curX + ((35 - screenWidth) / 2);
				if (this.cameraX < 0) {
					this.cameraX = 0;
				}
				if (this.cameraX > this.virtualWidth - screenWidth) {
					this.cameraX = this.virtualWidth - screenWidth;
				}
				this.cameraY = this.level.patients[this.level.selectedPatient].curY;
				if (this.cameraY < 0) {
					this.cameraY = 0;
				}
				if (this.cameraY > this.virtualHeight - screenHeight) {
					this.cameraY = this.virtualHeight - screenHeight;
				}
			} else {
				this.cameraX = panTargetX;
				this.cameraY = panTargetY;
			}
		} else {
			// pan is progress scaled to 0..256. For example, 500 ms into a 1000 ms pan gives 128,
			// placing the camera halfway between start and target.
			long pan = ((System.currentTimeMillis() - panStartTime) * 256) / (panEndTime - panStartTime);
			this.cameraX = (int) ((pan * (panTargetX - panStartX)) / 256 + panStartX);
			this.cameraY = (int) ((pan * (panTargetY - panStartY)) / 256 + panStartY);
		}
	}
	
	/**
	 * Afterwards the clip is reset to the full screen.
	 */
	public static void drawClipped(Graphics g, Image img, int dstX, int dstY, int srcl, int srct, int srcr, int srcb) {
		// Shows the source rectangle srcl..srcr by srct..srcb at dstX, dstY by clipping to its
		// size and offsetting the whole image so that the rectangle's corner lands on the
		// destination.
		g.setClip(dstX, dstY, srcr - srcl, srcb - srct);
		g.drawImage(img, dstX - srcl, dstY - srct, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	protected void sizeChanged(int w, int h) {
		// Height below width counts as landscape: music is reset, and a level whose canvas
		// gameState is 0 is paused; with no level, deferredSetup is set instead.
		if (h < w) {
			landscape = true;
			MusicPlayer.reset();
			if (this.level != null) {
				if (this.level.canvas != null && this.level.canvas.gameState == 0) {
					this.level.pauseGame();
				}
			} else {
				deferredSetup = true;
			}
		} else {
			landscape = false;
			// In portrait, engine gameStates 2, 3 and 6 become 4, and an unsaved level is dropped
			// before its session is ended.
			if (engine.gameState == 6 || engine.gameState == 2 || engine.gameState == 3) {
				engine.gameState = 4;
			}
			GameEngine.pageReset = 0;
			if (false == GameEngine.levelSaved && engine.level != null) {
				engine.level = null;
				engine.endSession(true);
			}
		}
		// The screen size is reread in both orientations.
		readScreenSize();
	}
	
	void readScreenSize() {
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		String val;
		// the application properties may override the reported screen size
		if (null != (val = GameEngine.midlet.getAppProperty("SCREEN_WIDTH"))) {
			// Integer.parseInt throws NumberFormatException on a non-numeric property value.
			screenWidth = Integer.parseInt(val.trim());
		}
		if (null != (val = GameEngine.midlet.getAppProperty("SCREEN_HEIGHT"))) {
			screenHeight = Integer.parseInt(val.trim());
		}
		virtualHeight = screenHeight;
	}
}
