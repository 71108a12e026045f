/*
 * Reads the GMG-* application properties into static fields and drives the game's lifecycle.
 * startApp builds a GameEngine on the first start and afterwards only signals that it is shown
 * again, while pauseApp signals that it is hidden. The constructor stores the running MIDlet in
 * instance, which queryGmgParameters and openUrl use to read properties and make platform
 * requests, so neither may run before the MIDlet is constructed. When GMG-Location is set,
 * queryGmgParameters also reads HospitalCanvas.instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class HHMidlet extends MIDlet
{

    protected GameEngine gameView = null;
    /**
     * Set by the constructor; every static helper here dereferences it.
     */
    static HHMidlet instance;
    
    /**
     * Filled by queryGmgParameters with GMG-URL1, GMG-URL2, GMG-URL3 and GMG-URLT in slots 0 to 3;
     * any slot is null when its property is absent.
     */
    static String[] urls;
    /**
     * 0 means off, 1 on and 2 slideshow, as parsed from GMG-Modes or GMG-Mode.
     */
    static int gmgMode;
    static int gmgType;
    static int gmgAppState;
    static int gmgLocation;
    static boolean gmgImageFound;
    static final String[] languages = {
        "en",
        "fr",
        "it",
        "de",
        "es",
        "pt",
        "br"
    };
    static boolean gmgDisabled;
    static String[] urlTexts = new String[5];
    static boolean slideshow = false;

    /**
     * Constructs an instance of this class.
     */
	public HHMidlet() {
		instance = this;
	}

    
    static void queryGmgParameters() {
    	System.out.println("Here inside QueryGmg Paramters ========> ");
        // GMG-Modes is preferred and GMG-Mode is read only when it is absent. An unrecognised
        // value keeps gmgMode at 0, and with mode 0 no further property is read.
        gmgMode = 0;
        String modesString = instance.getAppProperty("GMG-Modes");

        if (modesString == null) {
            modesString = instance.getAppProperty("GMG-Mode");
        }

        if (modesString != null) {
            if (modesString.equals("Off")) {
                gmgMode = 0;
            } else if (modesString.equals("On")) {
                gmgMode = 1;
            } else if (modesString.equals("Slideshow")) {
                gmgMode = 2;
                slideshow = true;
            }
        }

        if (gmgMode == 0) {
            return;
        }

        String appState = instance.getAppProperty("GMG-AppState");

        // An unrecognised GMG-AppState leaves gmgAppState at its previous value; only a missing
        // property resets it to 0.
        if (appState != null) {
            if (appState.equals("Open")) {
                gmgAppState = 1;
            } else if (appState.equals("Close")) {
                gmgAppState = 0;
            }
        } else {
            gmgAppState = 0;
        }

        String gmgTypeString = instance.getAppProperty("GMG-Type");

        // A missing GMG-Type means WAP (0); an unrecognised value leaves gmgType unchanged.
        if (gmgTypeString != null) {
            if (gmgTypeString.equals("WAP")) {
                gmgType = 0;
            } else if (gmgTypeString.equals("Static")) {
                gmgType = 1;
            }
        } else {
            gmgType = 0;
        }

        urls = new String[4];

        urls[0] = instance.getAppProperty("GMG-URL1");
        urls[1] = instance.getAppProperty("GMG-URL2");
        urls[2] = instance.getAppProperty("GMG-URL3");
        urls[3] = instance.getAppProperty("GMG-URLT");

        String commonUrlText = urls[3];

        // Of urlTexts, only slot 4 is written here, and only when GMG-URLT is present.
        if (urls[3] != null) {
            urlTexts[4] = commonUrlText;
        }

        // Mode falls back to 0 when the WAP type lacks any of the three URLs, or when the Static
        // type in mode 1 lacks GMG-URLT. For example, Static in Slideshow mode (2) without
        // GMG-URLT stays enabled.
        if (((gmgType == 0) &&
                ((urls[0] == null) || (urls[1] == null) || (urls[2] == null))) ||
                ((gmgMode == 1) && (gmgType == 1) && (urls[3] == null))) {
            gmgMode = 0;
            gmgDisabled = false;

            return;
        }

        String gmgLocationString = instance.getAppProperty("GMG-Location");

        // Without GMG-Location the location defaults to 1 (Menu) and gmgImageFound keeps its
        // previous value.
        if (gmgLocationString != null) {
            if (gmgLocationString.equals("Exit")) {
                gmgLocation = 2;
            } else if (gmgLocationString.equals("Menu")) {
                gmgLocation = 1;
            } else if (gmgLocationString.equals("Boot")) {
                gmgLocation = 0;
            }

            // Any exception, including a null HospitalCanvas.instance, counts as the image not
            // being found.
            try {
                if (HospitalCanvas.instance.getClass().getResourceAsStream(
                        "/GMG/imgt.png") == null) {
                    gmgImageFound = false;
                } else {
                    gmgImageFound = true;
                }
            } catch (Exception e) {
                gmgImageFound = false;
            }
        } else {
            gmgLocation = 1;
        }
    }

    /**
     * Exceptions from platformRequest are swallowed, so callers get no signal when a request
     * fails.
     */
    static void openUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    
    /**
     * Creates the <code>GameEngine</code> and sets it as the current display
     * on the first start; on later starts tells it that it is shown again.
     */
    protected void startApp() throws MIDletStateChangeException {
    	System.out.println("startapp");
    	System.out.println("Debug is on");
		// gameView survives pause and resume, so only the first start creates the engine; init and
		// readScreenSize run after the engine is made current.
		if (this.gameView == null) {
			System.out.println(" about to set display");
	        Display display = Display.getDisplay(this);

    	    // Create a new GameEngine instance, and set its display.
        	this.gameView = new GameEngine(display, this);
        	this.gameView.setFullScreenMode(true);
	        display.setCurrent(this.gameView);
        	
	        this.gameView.init();
    	    this.gameView.readScreenSize();
	    } else {
    	    this.gameView.showNotify();
        }
    }

    /**
     * Tells the <code>GameEngine</code> that it is hidden.
     */
    protected void pauseApp() {
        if (this.gameView != null) {
            this.gameView.hideNotify();
        }
    }

    /**
     * Destroys this application by notifying the application management
     * system that the <code>MIDlet</code> has been destroyed.
     *
     * @param unconditional Ignored.
     *
     * @see javax.microedition.midlet.MIDlet#destroyApp
     */
    public void destroyApp(boolean unconditional) {
		notifyDestroyed();
    }
}
