/*
 * Runs one hospital level: it loads the map, the tile config and the patient list from text
 * resources, then drives the integer gameState through updateGame on each tick and paintGame on
 * each frame. startGame resets the per-run fields and opens into the upgrade shop, the scripted
 * tutorial or the timed loading box, and beginLevel then starts timed play. During play, keys and
 * pointer taps pick a patient or the nurse, send patients to stations and open treatment
 * minigames. updateStationOccupancy rebuilds each tick which patient holds or targets each
 * station, admits one waiting arrival to a free chair and updates every admitted patient.
 * completeLevel turns the money earned into stars, cash and unlocks, then saves; loadHospitalMap
 * must run before loadTileConfig and loadLevelPatients.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HospitalLevel
{
    /**
     * Width in pixels of each black side border when the screen is wider than the map.
     * paintBorders sets it, and handlePatientTap uses it to ignore taps on the borders, so it
     * stays 0 until the first border paint.
     */
    int leftBorderWidth = 0;
    /**
     * Bounds of the centred message box, recomputed by paintMessageBox each time it draws.
     */
    int dialogX = 0;
    int dialogY = 0;
    int dialogWidth = 0;
    int dialogHeight = 0;

    /**
     * Engine shared with the rest of the game. Camera, input, text lookup, images and saved
     * progress are all read and written through it.
     */
    GameEngine canvas;
    boolean fadeActive = false;
    int pendingCount;
    /**
     * Set true by handleStateChange when loading step 12 starts the game.
     */
    public boolean wantsRedraw = false;
    /**
     * Highlighted row of the pause menu or of its submenu. handlePauseMenu clamps it to
     * 0..menuItemIds.length-1 on the main list and to 0..1 in submenus.
     */
    private int pauseMenuChoice;
    /**
     * State read by updateGame and paintGame. From the code: 0 is timed play, 1 the stats panel, 6
     * and 8 end the session, 7 runs the upgrade shop, 9 shows the loading box, 10 and 11 are
     * tutorial play and tutorial message, 12 the final screen, and 13 and 14 go to handleEndInput.
     */
    int gameState;
    /**
     * While true, updateGame only handles pause keys and the pause menu, and paintGame draws the
     * menu instead of the world.
     */
    boolean paused;
    /**
     * 0 is the main pause list. 1 and 2 are two-row lists whose row 1 leads to state 8 or to
     * resetLevel. 3 is the sound notice that closes itself after 500 ms.
     */
    private int pauseSubmenu = 0;
    /**
     * Only ever set to 0, alongside GameEngine.stateTime. The loading box and play timers subtract
     * it from GameEngine.currentTime().
     */
    private int stateStartTime = 0;
    Image overlayImage = null;
    /**
     * Created fresh by startGame each time the shop opens. Checks elsewhere treat a null shop the
     * same as a shop that is not finished.
     */
    UpgradeShop upgradeShop;
    int mapWidth = 1;
    int chairCount;
    int carpetCount;
    /**
     * Up to eight rows from the TREATMENTSTAGES block of the map. A blank line in the file leaves
     * its row null.
     */
    int[][] treatmentStages;
    /**
     * Path graph from the map file: one scaled screen position per node.
     */
    Dimension[] nodeCoords;
    /**
     * For each node, the indices of the nodes linked to it.
     */
    int[][] nodeLinks;
    int exitNode;
    int firstNode;
    /**
     * Indices 0 to 2 are the fixed stations that occupiedStations counts. The chairCount chairs
     * start at index 3, followed by the remaining stations.
     */
    StationSprite[] stations;
    int patientCount;
    int curedCount = 0;
    /**
     * First chair whose targetIndex is negative, or -1 when every chair is held. findFreeStation
     * recomputes it on each occupancy update.
     */
    int freeStationIndex;
    /**
     * Number of admitted patients. The occupancy and update loops treat patients[0] to
     * patients[activePatients-1] as the admitted ones.
     */
    int activePatients;
    Patient[] patients;
    /**
     * Three queue slots of patient indices, with -1 marking an empty slot. compactWaitingSlots
     * shifts entries toward slot 0.
     */
    int[] waitingSlots = new int[]{ -1, -1, -1 };
    /**
     * Count of admitted patients whose destination is one of stations 0 to 2, rebuilt each tick.
     */
    int occupiedStations = 0;
    long stepStartTime;
    /**
     * Index of the selected patient, or -1 when none is selected or the nurse is selected instead.
     */
    int selectedPatient = -1;
    int mapWidthTiles;
    int mapHeightTiles;
    MapTile[] tiles;
    /**
     * Text ids of the four pause rows. updateSoundOption rewrites entry soundIndex of this shared
     * static array in place.
     */
    static int[] pauseMenuIds = new int[]{ 14, 23, 28, 17 };
    static int[] altMenuIds = new int[]{ 14, 23, 17 };
    /**
     * Set to pauseMenuIds by updateSoundOption. handlePauseMenu reads its length, so pauseGame
     * must have run before the menu handles input.
     */
    static int[] menuItemIds;
    long lastTouchTime;
    static int soundIndex = 2;
    /**
     * Station flashed after a tap. It is cleared once 250 ms have passed since lastTouchTime.
     */
    int pendingStation = -1;
    boolean hasPendingStation = false;

    long pauseStartTime;
    /**
     * Level duration in the same time units as GameEngine.currentTime(). It stays very large until
     * a TIME line is read.
     */
    long timeLimit = 9999999L;

    /**
     * Row of the main pause list that toggles sound.
     */
    private static int soundMenuIndex = 2;
    /**
     * Starts at 2 like soundMenuIndex, but the static block below sets it to 3, so row 3 of the
     * four-row list opens submenu 1.
     */
    private static int optionsMenuIndex = 2;
    Image topPanelImage;
    Image topPanelOverlay;
    public Dimension receptionPosition;
    /**
     * Money earned in the current run. It is reset by startGame and compared against
     * scoreThresholds.
     */
    int money = 0;
    Image leftBorderImage;
    Image rightBorderImage;
    Dimension cameraPosition;
    boolean patientSelected = false;
    /**
     * This level's best money before the run, copied from canvas.levelBest by completeLevel for
     * the stats panel.
     */
    int previousMoney = 0;
    /**
     * Stars, 0 to 3, awarded by completeLevel. It also picks the row of the star strip on the
     * stats panel.
     */
    int starRating = 0;
    Image starImage;
    Image expletivesImage;

    static
    {
        optionsMenuIndex = 3;
    }

    /**
     * Entry 0 is never written here and stays 0. Entries 1 to 3 come from the SCORES line, and
     * money must exceed each one to earn that star.
     */
    int[] scoreThresholds = new int[4];
    /**
     * 0 picks a patient, 1 picks the selected patient's station, 2 means the nurse is selected,
     * and 3 cycles doctor stations for the nurse.
     */
    int selectionMode = 0;

    /**
     * The ten most recent effects. addEffect shifts the array left and drops the entry at index 0.
     */
    Effect[] effects = new Effect[10];
    DoctorStation[] doctorStations;
    MinigameBase minigame;
    /**
     * Doctor station the nurse is assigned to. With -1, getCurrentTarget keeps her at
     * defaultPosition.
     */
    public int selectedDoctor;
    /**
     * Doctor station highlighted while cycling in selection mode 3. It starts at -1, so the first
     * step lands on doctor 0.
     */
    public int doctorCursor;
    public Dimension defaultPosition;
    /**
     * Read from the NURSE line and copied into nurseStation.upgradeCosts[0].
     */
    public int nurseTime;
    /**
     * Holds the nurse's frame and position. Frame -1 means no nurse, the shop draws her from frame
     * 0, and play needs a frame above 0.
     */
    StationSprite nurseStation;
    public boolean newlyUnlocked = false;
    public boolean finalLevelBeaten = false;
    long timeRemaining;
    /**
     * Per-station-kind width and height from STATIONSIZES. Shop markers use the height to sit
     * above a station.
     */
    Dimension[] stationSizes;
    /**
     * Current tutorial step, used as an index into stepMessageIds. It is -1 until the first
     * nextTutorialStep.
     */
    int tutorialStep;
    int extraOffset = 0;
    /**
     * Message text id per tutorial step. Its 19 entries cover steps 0 to 18.
     */
    static final int[] stepMessageIds;
    /**
     * Same as stepMessageIds except at steps 4 and 5.
     */
    static final int[] alternateMessageIds;

    static
    {
        stepMessageIds = new int[]{ 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98 };
        alternateMessageIds = new int[]{ 80, 81, 82, 83, 102, 103, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98 };
    }

    /**
     * Stores only the engine. The map, stations and patients stay null until loadImages, and
     * startGame must not run before they are loaded.
     */
    protected HospitalLevel( GameEngine canvas )
    {
        Log.log( 1, "creating game" );
        this.canvas = canvas;
    }

    /**
     * The engine's loading sequence calls this as loadingStep advances. Step 3 loads engine and
     * level images, step 12 starts the game, and step 13 moves loadingStep to 999.
     */
    protected final void handleStateChange()
    {
        if ( GameEngine.loadingStep == 3 )
        {
            canvas.loadImages();
            loadImages();
        }
        else if ( GameEngine.loadingStep == 12 )
        {
            wantsRedraw = true;
            // The shop opens only outside the tutorial and once some money has been earned.
            if ( !this.canvas.tutorialMode && this.canvas.cash != 0 )
            {
                startGame( true );
            }
            else
            {
                startGame( false );
            }
        }
        else if ( GameEngine.loadingStep == 13 )
        {
            GameEngine.loadingStep = 999;
        }
    }

    /**
     * Resets the run counters, the camera pan and the selection, then picks the opening state. Any
     * exception is logged and swallowed, which can leave the fields partly reset.
     */
    public final void startGame( boolean withShop )
    {
        try
        {
            money = 0;
            Log.log( 1, "init game" );
            MusicPlayer.reset();
            pauseMenuChoice = 0;

            // clear current station targets
            for ( int index = 0; index < stations.length; ++index )
            {
                stations[index].targetIndex = -1;
            }

            activePatients = 0;
            curedCount = 0;
            freeStationIndex = -1;
            selectedPatient = -1;
            occupiedStations = 0;
            newlyUnlocked = false;
            finalLevelBeaten = false;
            // Start and target are both set to the current camera with zero times, so no pan is in
            // progress.
            HospitalCanvas.panEndTime = 0L;
            HospitalCanvas.panStartTime = 0L;
            HospitalCanvas.panStartX = canvas.cameraX;
            HospitalCanvas.panStartY = canvas.cameraY;
            HospitalCanvas.panTargetX = canvas.cameraX;
            HospitalCanvas.panTargetY = canvas.cameraY;
            pendingStation = -1;
            hasPendingStation = false;
            stateStartTime = 0;
            GameEngine.stateTime = 0L;

            if ( withShop )
            {
                upgradeShop = new UpgradeShop( this );
                // The shop opens with the camera at the map origin.
                upgradeShop.start();
                gameState = 7;
                canvas.cameraX = 0;
                canvas.cameraY = 0;
            }
            else if ( this.canvas.tutorialMode )
            {
                tutorialStep = -1;
                nextTutorialStep();
            }
            else
            {
                // State 9 shows the loading box while the camera pans to the map's CAMERA point.
                // It ends after 4000 ms or on a key.
                gameState = 9;
                this.canvas.panCamera( cameraPosition.x, cameraPosition.y );
            }

            doctorCursor = -1;
            selectionMode = 0;
            // resumeGame clears the pause, enables time outside states 7, 13 and 14 and starts the
            // music. One updateGame tick then runs at once.
            resumeGame();
            updateGame();
        }
        catch ( Throwable ex )
        {
            Log.log( 1, "exception in intialise game: " + ex );
        }

    }

    /**
     * Shows the message for the next step in state 11 with the clock stopped. Clearing input drops
     * any press still pending, and handleTutorialAdvance later restarts the clock.
     */
    void nextTutorialStep()
    {
        gameState = 11;
        canvas.clearInput();
        tutorialStep++;
        GameEngine.setTimeEnabled( false );
    }

    /**
     * Fades in music track 2 while in state 7, otherwise track 0, over 1000 ms up to
     * canvas.musicVolume. With sound off no track starts.
     */
    void applyVolumeSetting()
    {
        if ( GameEngine.soundOn )
        {
            int track;

            if ( gameState == 7 )
            {
                track = 2;
            }
            else
            {
                track = 0;
            }

            canvas.musicPlayer.startFade( track, 0, 1000, canvas.musicVolume );
        }
    }

    /**
     * Key 11 or the right soft key pauses, or resumes when already paused. Inside a submenu the
     * same key returns to the main list at row 0 instead of resuming.
     */
    void handlePauseKey()
    {
        if ( GameEngine.consumeKey( 11 ) || canvas.consumeRightSoftKey() )
        {
            if ( paused )
            {
                if ( pauseSubmenu == 0 )
                {
                    resumeGame();
                }
                else
                {
                    pauseSubmenu = 0;
                    pauseMenuChoice = 0;
                }
            }
            else
            {
                pauseGame();
            }
        }
    }

    /**
     * Key 10 or the left soft key leaves the stats panel. It goes to the final screen once the
     * last hospital's fifth level has been cleared, otherwise to state 6, which ends the session
     * on the next updateGame.
     */
    private void handleStatsInput()
    {
        if ( GameEngine.consumeKey( 10 ) || canvas.consumeLeftSoftKey() )
        {
            if ( finalLevelBeaten )
            {
                gameState = 12;
            }
            else
            {
                gameState = 6;
            }
        }
    }

    /**
     * Leaving the final screen always ends the session through state 6.
     */
    private void handleFinalScreenInput()
    {
        if ( GameEngine.consumeKey( 10 ) || canvas.consumeLeftSoftKey() )
        {
            gameState = 6;
        }
    }

    /**
     * Lets the player skip the rest of the 4000 ms loading box.
     */
    private void handleLoadingInput()
    {
        if ( GameEngine.consumeKey( 10 ) || GameEngine.consumeKey( 7 ) || canvas.consumeLeftSoftKey() )
        {
            beginLevel();
        }
    }

    /**
     * Up and down move the highlight with clamping, not wrapping. On the four-row main list, down
     * at row 3 stays at 3; in a submenu the highest row is 1.
     */
    public void handlePauseMenu()
    {
        if ( GameEngine.consumeKey( GameEngine.keyScrollUp ) )
        {
            --pauseMenuChoice;

            if ( pauseMenuChoice < 0 )
            {
                pauseMenuChoice = 0;
            }
        }
        else if ( GameEngine.consumeKey( GameEngine.keyScrollDown ) )
        {
            ++pauseMenuChoice;
            int maxChoice = 1;

            if ( pauseSubmenu == 0 )
            {
                maxChoice = menuItemIds.length - 1;
            }

            if ( pauseMenuChoice > maxChoice )
            {
                pauseMenuChoice = maxChoice;
            }
        }
        else if ( GameEngine.consumeKey( 7 ) || GameEngine.consumeKey( 10 ) )
        {
            if ( pauseSubmenu == 0 )
            {
                if ( pauseMenuChoice == 0 )
                {
                    resumeGame();
                }
                else if ( pauseMenuChoice == soundMenuIndex )
                {
                    // The sound notice opens as submenu 3, stamped with the wall-clock time, so
                    // its 500 ms runs even while game time is stopped.
                    GameEngine.soundOn = !GameEngine.soundOn;
                    updateSoundOption();
                    pauseSubmenu = 3;
                    pauseStartTime = System.currentTimeMillis();
                }
                else if ( pauseMenuChoice == optionsMenuIndex )
                {
                    pauseSubmenu = 1;
                    pauseMenuChoice = 0;
                }
                else if ( pauseMenuChoice == 1 )
                {
                    pauseSubmenu = 2;
                    pauseMenuChoice = 0;
                }
            }
            else if ( pauseMenuChoice == 0 )
            {
                pauseSubmenu = 0;
                pauseMenuChoice = 0;
            }
            else if ( pauseSubmenu == 1 )
            {
                gameState = 8;
            }
            else if ( pauseSubmenu == 2 )
            {
                resetLevel();
            }
            else if ( pauseSubmenu == 3 )
            {
                pauseSubmenu = 0;
            }
        }

        // Closes the notice on the first call after 500 ms; opened at 10000 ms, it closes on the
        // first call past 10500 ms.
        if ( pauseSubmenu == 3 && System.currentTimeMillis() > pauseStartTime + 500L )
        {
            pauseSubmenu = 0;
        }
    }

    /**
     * Keys 9 and 8 step forward and back, 7 confirms and 10 cancels; what they act on depends on
     * selectionMode.
     */
    private void handleSelectionInput()
    {
        int stationIndex;

        switch ( selectionMode )
        {
        case 0:
            if ( GameEngine.consumeKey( 9 ) )
            {
                selectNextPatient();
            }
            else if ( GameEngine.consumeKey( 8 ) )
            {
                selectPreviousPatient();
            }

            // Confirming a leaving patient blocks it and opens its treatment minigame. Confirming
            // a still patient enters mode 1 and pans to its first candidate station. When
            // selectNextStation returns -1, the mode still changes but the camera stays.
            if ( GameEngine.consumeKey( 7 ) && selectedPatient > -1 )
            {
                if ( patients[selectedPatient].leaving )
                {
                    patients[selectedPatient].blocked = true;
                    startSelectedTreatment();
                }
                else if ( !patients[selectedPatient].moving )
                {
                    selectionMode = 1;
                    stationIndex = patients[selectedPatient].selectNextStation();

                    if ( stationIndex > -1 )
                    {
                        canvas.panCamera( stations[stationIndex].position.x, stations[stationIndex].position.y );
                        patientSelected = false;
                    }
                }
            }
            break;
        // Mode 1 cycles the selected patient's candidate stations. Key 7 sends the patient through
        // finishSelection, and key 10 cancels back to mode 0 and recentres on the patient.
        case 1:
            if ( GameEngine.consumeKey( 8 ) )
            {
                stationIndex = patients[selectedPatient].previousStation();

                if ( stationIndex > -1 )
                {
                    canvas.panCamera( stations[stationIndex].position.x, stations[stationIndex].position.y );
                    patientSelected = false;
                }
            }
            else if ( GameEngine.consumeKey( 9 ) )
            {
                stationIndex = patients[selectedPatient].nextStation();

                if ( stationIndex > -1 )
                {
                    canvas.panCamera( stations[stationIndex].position.x, stations[stationIndex].position.y );
                    patientSelected = false;
                }
            }

            if ( GameEngine.consumeKey( 7 ) && selectedPatient > -1 )
            {
                finishSelection();
            }

            if ( GameEngine.consumeKey( 10 ) )
            {
                selectionMode = 0;
                patientSelected = true;
                canvas.panCamera( patients[selectedPatient].curX, patients[selectedPatient].curY );
            }
            break;
        // Mode 2 has the nurse selected. Keys 9 and 8 move on to patients, which may return to
        // mode 0. Key 7 enters mode 3 and advances doctorCursor with wrap-around: with three
        // doctors, -1 becomes 0 and 2 becomes 0.
        case 2:
            if ( GameEngine.consumeKey( 9 ) )
            {
                selectNextPatient();
            }
            else if ( GameEngine.consumeKey( 8 ) )
            {
                selectPreviousPatient();
            }

            if ( GameEngine.consumeKey( 7 ) )
            {
                selectionMode = 3;
                ++doctorCursor;

                if ( doctorCursor > doctorStations.length - 1 )
                {
                    doctorCursor = 0;
                }

                canvas.panCamera( doctorStations[doctorCursor].position.x, doctorStations[doctorCursor].position.y );
            }
            break;
        // Mode 3 wraps both ways through the doctor stations. Key 7 assigns the nurse to the
        // highlighted doctor. Key 10 pans back to the nurse's current target without changing her
        // assignment. Both return to mode 2.
        case 3:
            if ( GameEngine.consumeKey( 9 ) )
            {
                ++doctorCursor;

                if ( doctorCursor > doctorStations.length - 1 )
                {
                    doctorCursor = 0;
                }

                canvas.panCamera( doctorStations[doctorCursor].position.x, doctorStations[doctorCursor].position.y );
            }
            else if ( GameEngine.consumeKey( 8 ) )
            {
                --doctorCursor;

                if ( doctorCursor < 0 )
                {
                    doctorCursor = doctorStations.length - 1;
                }

                canvas.panCamera( doctorStations[doctorCursor].position.x, doctorStations[doctorCursor].position.y );
            }

            if ( GameEngine.consumeKey( 7 ) )
            {
                selectionMode = 2;
                selectedDoctor = doctorCursor;
            }

            if ( GameEngine.consumeKey( 10 ) )
            {
                selectionMode = 2;
                Dimension target = getCurrentTarget();
                canvas.panCamera( target.x, target.y );
            }
            break;
        default:
            break;
        }
    }

    /**
     * Builds one sort key per patient as x*1000+y, plus the nurse's target in the last slot, and
     * sorts the indices by key. It then steps forward from the current entry with wrap-around to
     * the next selectable entry and pans to it. A patient at (120,45) gets key 120045, so order
     * runs left to right, then top to bottom for equal x.
     */
    public void selectNextPatient()
    {
        // sort keys: one per patient plus the nurse in the last slot
        int[] coordinateValues = new int[patientCount + 1];
        int totalIndices = coordinateValues.length;
        Dimension nurseTarget = null;

        // With no nurse, the extra slot keeps key 0 and sorts first, but the loop below skips it
        // because the frame check fails.
        if ( nurseStation.frame > 0 ) // if the nurse is in the hospital
        {
            nurseTarget = getCurrentTarget();
            coordinateValues[patientCount] = nurseTarget.x * 1000 + nurseTarget.y;
        }

        int patientSelectedIndex = -1;

        // In mode 0 with no selection, the search starts from patient 0's sorted place, so the
        // first step lands after it.
        if ( selectedPatient == -1 && selectionMode == 0 )
        {
            selectedPatient = 0;
        }

        for ( int index = 0; index < patientCount; ++index )
        {
            coordinateValues[index] = patients[index].curX * 1000 + patients[index].curY;
        }

        // sort the patients based on coordinates and return the sorted data
        int[] sortedPatientIndices = GameEngine.sortIndices( coordinateValues );

        // find current position in sorted patient list
        for ( int index = 0; index < sortedPatientIndices.length; ++index )
        {
            if ( selectionMode == 2 && sortedPatientIndices[index] == patientCount )
            {
                patientSelectedIndex = index;
                break;
            }

            if ( selectionMode == 0 && sortedPatientIndices[index] == selectedPatient )
            {
                patientSelectedIndex = index;
                break;
            }
        }

        // Gives up after patientCount+1 rejected entries and clears the selection. With 4 patients
        // there are 5 entries, and the fifth miss makes tries 5, which is more than 4.
        int tries = 0;

        while ( true )
        {
            ++patientSelectedIndex;

            if ( patientSelectedIndex > totalIndices - 1 )
            {
                patientSelectedIndex = 0;
            }

            int nextPatientIndex = sortedPatientIndices[patientSelectedIndex];

            if ( nextPatientIndex == patientCount && nurseStation.frame > 0 )
            {
                selectionMode = 2;
                selectedPatient = -1;
                break;
            }

            // A patient is selectable only when active, visible, arrived and not failed.
            if ( nextPatientIndex < patientCount && patients[nextPatientIndex].active && patients[nextPatientIndex].visible && !patients[nextPatientIndex].failed && patients[nextPatientIndex].arrived )
            {
                selectionMode = 0;
                selectedPatient = nextPatientIndex;
                break;
            }

            ++tries;

            if ( tries > patientCount )
            {
                selectedPatient = -1;
                return;
            }
        }

        // Pans to the chosen entry. Only a patient choice sets patientSelected.
        if ( selectionMode == 2 )
        {
            if ( nurseStation.frame > 0 )
            {
                canvas.panCamera( nurseTarget.x, nurseTarget.y );
            }
        }
        else
        {
            canvas.panCamera( patients[selectedPatient].curX, patients[selectedPatient].curY );
            patientSelected = true;
        }
    }

    /**
     * Mirror of selectNextPatient that steps backward. From position 0 it wraps to patientCount,
     * which is the last sorted position because there are patientCount+1 entries.
     */
    public void selectPreviousPatient()
    {
        // sort keys: one per patient plus the nurse in the last slot
        int[] coordinateValues = new int[patientCount + 1];
        Dimension nurseTarget = null;

        if ( nurseStation.frame > 0 ) // if the nurse is in the hospital
        {
            nurseTarget = getCurrentTarget();
            coordinateValues[patientCount] = nurseTarget.x * 1000 + nurseTarget.y;
        }

        int patientSelectedIndex = -1;

        if ( selectedPatient == -1 && selectionMode == 0 )
        {
            selectedPatient = 0;
        }

        for ( int index = 0; index < patientCount; ++index )
        {
            coordinateValues[index] = patients[index].curX * 1000 + patients[index].curY;
        }

        // sort the patients based on coordinates and return the sorted data
        int[] sortedPatientIndices = GameEngine.sortIndices( coordinateValues );

        // find current position in sorted patient list
        for ( int index = 0; index < sortedPatientIndices.length; ++index )
        {
            if ( selectionMode == 2 && sortedPatientIndices[index] == patientCount )
            {
                patientSelectedIndex = index;
                break;
            }

            if ( selectionMode == 0 && sortedPatientIndices[index] == selectedPatient )
            {
                patientSelectedIndex = index;
                break;
            }
        }

        int tries = 0;

        while ( true )
        {
            if ( --patientSelectedIndex < 0 )
            {
                patientSelectedIndex = patientCount;
            }

            int nextPatientIndex = sortedPatientIndices[patientSelectedIndex];

            if ( nextPatientIndex == patientCount && nurseStation.frame > 0 )
            {
                selectionMode = 2;
                selectedPatient = -1;
                break;
            }

            if ( nextPatientIndex < patientCount && patients[nextPatientIndex].active && patients[nextPatientIndex].visible && !patients[nextPatientIndex].failed && patients[nextPatientIndex].arrived )
            {
                selectionMode = 0;
                selectedPatient = nextPatientIndex;
                break;
            }

            ++tries;

            if ( tries > patientCount )
            {
                selectedPatient = -1;
                return;
            }
        }

        // Pans to the nurse or the patient that was reached, as selectNextPatient does.
        if ( selectionMode == 2 )
        {
            canvas.panCamera( nurseTarget.x, nurseTarget.y );
        }
        else
        {
            canvas.panCamera( patients[selectedPatient].curX, patients[selectedPatient].curY );
            patientSelected = true;
        }
    }

    /**
     * Points menuItemIds at the static pauseMenuIds and writes text id 28 or 29 into its sound row
     * according to soundOn. The change is made in place, so it stays in the shared array.
     */
    private void updateSoundOption()
    {
        System.out.println( "SETTING SOUND PAUSE TEXT MUSIC!" );
        menuItemIds = pauseMenuIds;

        int musicIndex;
        if ( GameEngine.soundOn )
        {
            musicIndex = 28;
        }
        else
        {
            musicIndex = 29;
        }

        menuItemIds[soundIndex] = musicIndex;
    }

    /**
     * Stops game time, returns to the main pause list, refreshes the sound label and resets the
     * music player. pauseMenuChoice is kept, so the menu reopens on the last highlighted row.
     */
    void pauseGame()
    {
        Log.log( 1, "pauseGame called" );
        GameEngine.setTimeEnabled( false );
        pauseSubmenu = 0;
        updateSoundOption();
        paused = true;
        MusicPlayer.reset();
    }

    /**
     * lastTickTime is stamped before enabling time and again after the music starts, so the next
     * tick measures from after these calls.
     */
    void resumeGame()
    {
        GameEngine.lastTickTime = System.currentTimeMillis();

        // The engine flag is set on resume except in the shop and the two exit-prompt states.
        if ( gameState != 7 && gameState != 13 && gameState != 14 )
        {
            GameEngine.setTimeEnabled( true );
        }

        paused = false;
        applyVolumeSetting();
        GameEngine.lastTickTime = System.currentTimeMillis();
    }

    /**
     * Runs one tick. It scrolls first, then handles pointer taps when no minigame is open, the
     * game is not paused, pointer input is present and the shop is not finished. It then
     * dispatches on gameState. Any throwable is logged with its stack trace and the rest of the
     * tick is skipped.
     */
    protected final void updateGame()
    {
        try
        {
            scrollMap();

            if ( minigame == null && !paused && canvas.hasPointerInput() && ( upgradeShop == null || !upgradeShop.finished ) )
            {
                handlePatientTap();
                handleMapClick();
            }

            // State 8 is tested on its own before the state chain below.
            if ( gameState == 8 )
            {
                System.out.println( "exiting game!!" );
                paused = false;
                canvas.endSession( true );
            }

            if ( gameState == 6 )
            {
                System.out.println( "exiting game!!" );
                paused = false;
                canvas.endSession( false );
            }
            else if ( paused )
            {
                handlePauseKey();
                handlePauseMenu();
            }
            else if ( gameState == 7 )
            {
                upgradeShop.tick();
                canvas.updateCamera();
            }
            else if ( gameState == 9 && !paused )
            {
                if ( GameEngine.currentTime() - stateStartTime > 4000L )
                {
                    beginLevel();
                }
                else
                {
                    handleLoadingInput();
                }
            }
            else if ( gameState == 0 )
            {
                // Timed play. It advances effects, updates the clock, handles the pause key,
                // passes input to the minigame, expires the tap highlight, claims the minigame
                // reward, ticks the minigame, handles selection and finally updates camera and
                // occupancy.
                updateEffects();

                long elapsed = GameEngine.currentTime() - stateStartTime;
                // With timeLimit 120000 and 30000 elapsed, 90000 remain. At zero, patients not yet
                // visible are made inactive, so no more are admitted.
                timeRemaining = timeLimit - elapsed;

                if ( timeRemaining <= 0L )
                {
                    timeRemaining = 0L;

                    for ( int index = 0; index < patients.length; ++index )
                    {
                        if ( !patients[index].visible )
                        {
                            patients[index].active = false;
                        }
                    }
                }

                handlePauseKey();

                if ( minigame != null )
                {
                    minigame.handleInput();
                }

                // Clears the tap highlight set by setPendingStation once 250 ms have passed.
                if ( hasPendingStation && GameEngine.currentTime() > lastTouchTime + 250L )
                {
                    hasPendingStation = false;
                    pendingStation = -1;
                }

                // A claimed reward drops the minigame before it would tick again this frame.
                if ( minigame != null && minigame.claimReward() )
                {
                    minigame = null;
                }

                if ( minigame != null && minigame.active )
                {
                    minigame.tickIfActive();
                }

                // With no minigame, selection input runs. An active minigame still lets camera and
                // occupancy update. An inactive one, still showing its instruction, freezes both
                // for the tick.
                boolean handled = false;

                if ( minigame == null )
                {
                    handlePauseKey();
                    handleSelectionInput();
                    handled = true;
                }
                else if ( !handled && minigame.active )
                {
                    handled = true;
                }

                if ( handled )
                {
                    canvas.updateCamera();
                    updateStationOccupancy();
                }
            }
            else if ( gameState == 10 )
            {
                updateTutorial();
                updateEffects();
                checkTutorialProgress();

                if ( hasPendingStation && GameEngine.currentTime() > lastTouchTime + 250L )
                {
                    hasPendingStation = false;
                    pendingStation = -1;
                }

                canvas.updateCamera();
                updateStationOccupancy();
            }
            else if ( gameState == 11 )
            {
                handleTutorialAdvance();
            }
            else if ( gameState != 13 && gameState != 14 )
            {
                if ( gameState == 1 )
                {
                    handleStatsInput();
                }
                else if ( gameState == 12 )
                {
                    handleFinalScreenInput();
                }
            }
            else
            {
                handleEndInput();
            }
        }
        catch ( Throwable ex )
        {
            Log.log( 1, "exception in updateGame: " + ex );
            ex.printStackTrace();
        }
    }

    /**
     * Key 10 or the left soft key ends the session through state 6 with time re-enabled. Key 11 or
     * the right soft key returns to the state each prompt came from: 10 from 13, set by
     * updateTutorial, and 11 from 14, set by handleTutorialAdvance.
     */
    public void handleEndInput()
    {
        if ( GameEngine.consumeKey( 10 ) || canvas.consumeLeftSoftKey() )
        {
            if ( gameState == 13 )
            {
                gameState = 10;
            }
            else
            {
                gameState = 11;
            }

            gameState = 6;
            GameEngine.setTimeEnabled( true );
        }

        if ( GameEngine.consumeKey( 11 ) || canvas.consumeRightSoftKey() )
        {
            if ( gameState == 13 )
            {
                gameState = 10;
            }
            else
            {
                gameState = 11;
            }

            GameEngine.setTimeEnabled( true );
        }
    }

    /**
     * Handles the input allowed at each tutorial step. Steps not listed accept nothing here, and
     * checkTutorialProgress does the advancing. Key 11 or the right soft key opens prompt 13 and
     * stops time.
     */
    public void updateTutorial()
    {
        if ( GameEngine.consumeKey( 11 ) || canvas.consumeRightSoftKey() )
        {
            gameState = 13;
            GameEngine.setTimeEnabled( false );
        }

        int stationIndex;

        switch ( tutorialStep )
        {
            // Step 4 enters destination mode for the selected patient and moves on to the next
            // message at once.
            case 4:
                // switch into destination mode and select the first station
                if ( GameEngine.consumeKey( 7 ) || hasStationInput( 0 ) )
                {
                    selectionMode = 1;
                    stationIndex = patients[selectedPatient].selectNextStation();
                    canvas.panCamera( stations[stationIndex].position.x, stations[stationIndex].position.y );
                    patientSelected = false;
                    nextTutorialStep();
                }
                break;
            // Step 5 sends the patient. Advancing waits until checkTutorialProgress sees patient 0
            // at station 0 with progressTicks 1.
            case 5:
                // send the patient to the selected station
                if ( GameEngine.consumeKey( 7 ) || isStationPressed( 0 ) )
                {
                    patients[selectedPatient].dropTarget();
                    canvas.panCamera( patients[selectedPatient].curX, patients[selectedPatient].curY );
                    patientSelected = true;
                    selectionMode = 0;
                }
                break;
            // Steps 8, 9 and 13 accept key 7 only while patient 0 stands at the required station:
            // 0, 5 or 6. The first press picks a destination and the second sends the patient.
            case 8:
                if ( GameEngine.consumeKey( 7 ) && patients[0].stationIndex == 0 )
                {
                    if ( selectionMode == 0 )
                    {
                        selectionMode = 1;
                        stationIndex = patients[selectedPatient].selectNextStation();
                        canvas.panCamera( stations[stationIndex].position.x, stations[stationIndex].position.y );
                        patientSelected = false;
                    }
                    else
                    {
                        patients[selectedPatient].dropTarget();
                        canvas.panCamera( patients[selectedPatient].curX, patients[selectedPatient].curY );
                        patientSelected = true;
                        selectionMode = 0;
                    }
                }
                break;
            case 9:
                if ( GameEngine.consumeKey( 7 ) && patients[0].stationIndex == 5 )
                {
                    if ( selectionMode == 0 )
                    {
                        selectionMode = 1;
                        stationIndex = patients[selectedPatient].selectNextStation();
                        canvas.panCamera( stations[stationIndex].position.x, stations[stationIndex].position.y );
                        patientSelected = false;
                    }
                    else
                    {
                        patients[selectedPatient].dropTarget();
                        canvas.panCamera( patients[selectedPatient].curX, patients[selectedPatient].curY );
                        patientSelected = true;
                        selectionMode = 0;
                    }
                }
                break;
            // Step 11 advances to the message state for step 12 before starting the minigame, so
            // its message shows first.
            case 11:
                if ( GameEngine.consumeKey( 7 ) || isStationPressed( 6 ) )
                {
                    nextTutorialStep();
                    startSelectedTreatment();
                }
                break;
            // At step 12 only the minigame receives input.
            case 12:
                if ( minigame != null )
                {
                    minigame.handleInput();
                }
                break;
            case 13:
                if ( GameEngine.consumeKey( 7 ) && patients[0].stationIndex == 6 )
                {
                    if ( selectionMode == 0 )
                    {
                        selectionMode = 1;
                        // clear the chosen station so the next one is picked
                        patients[selectedPatient].chosenStation = -1;
                        stationIndex = patients[selectedPatient].selectNextStation();
                        canvas.panCamera( stations[stationIndex].position.x, stations[stationIndex].position.y );
                        patientSelected = false;
                    }
                    else
                    {
                        patients[selectedPatient].dropTarget();
                        canvas.panCamera( patients[selectedPatient].curX, patients[selectedPatient].curY );
                        patientSelected = true;
                        selectionMode = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called each tutorial-play tick to test the condition that ends the current step. Timed steps
     * compare GameEngine.stateTime with stepStartTime, which handleTutorialAdvance sets when the
     * message is dismissed. Steps 4 and 11 advance from updateTutorial instead.
     */
    public void checkTutorialProgress()
    {
        switch ( tutorialStep )
        {
            case 0:

                if ( GameEngine.stateTime - stepStartTime > 2000L )
                {
                    nextTutorialStep();
                }

                break;
            case 1:

                if ( patients[0].pathTargetIndex == 18 )
                {
                    nextTutorialStep();
                }

                break;
            case 2:

                if ( patients[0].stationIndex == 3 )
                {
                    nextTutorialStep();
                }

                break;
            case 3:

                if ( GameEngine.stateTime - stepStartTime > 2000L )
                {
                    nextTutorialStep();
                }

                break;
            case 5:

                if ( patients[0].stationIndex == 0 && patients[0].progressTicks == 1 )
                {
                    nextTutorialStep();
                }

                break;
            case 6:

                if ( !patients[0].moving )
                {
                    nextTutorialStep();
                }

                break;
            case 7:

                if ( patients[1].stationIndex == 3 )
                {
                    nextTutorialStep();
                }

                break;
            case 8:

                if ( patients[0].stationIndex == 5 )
                {
                    nextTutorialStep();
                }

                break;
            case 9:

                // Steps 9, 10, 12 and 13 also add -200000 to patient 1's patience when they
                // advance.
                if ( patients[0].pathTargetIndex == 14 )
                {
                    nextTutorialStep();
                    patients[1].addPatience( -200000 );
                }

                break;
            case 10:

                if ( patients[0].leaving )
                {
                    nextTutorialStep();
                    patients[1].addPatience( -200000 );
                }

                break;
            // Step 12 ticks the minigame. Once it is active, started and its reward is claimed, it
            // is dropped, state 10 resumes and patient 0's chosen station is cleared. The next
            // tick sees no minigame and advances.
            case 12:

                if ( minigame == null )
                {
                    nextTutorialStep();
                    patients[1].addPatience( -200000 );
                }
                else
                {
                    if ( minigame.active )
                    {
                        minigame.tickIfActive();
                    }

                    if ( minigame.active && minigame.started )
                    {
                        if ( minigame.claimReward() )
                        {
                            minigame = null;
                            gameState = 10;
                            patients[0].chosenStation = -1;
                        }
                    }
                }

                break;
            case 13:

                if ( money > 0 )
                {
                    nextTutorialStep();
                    patients[1].addPatience( -200000 );
                }

                break;
            case 14:

                if ( GameEngine.stateTime - stepStartTime > 4000L )
                {
                    nextTutorialStep();
                }

                break;
            case 15:
            {
                // Step 15 makes patient 1 fail once after 1000, guarded by the failed flag, then
                // advances after 4000.
                long elapsed = GameEngine.stateTime - stepStartTime;

                if ( !patients[1].failed && elapsed > 1000L )
                {
                    patients[1].patience = -1;
                    patients[1].failTreatment();
                }

                if ( elapsed > 4000L )
                {
                    nextTutorialStep();
                }
            }

                break;
            case 16:

                if ( GameEngine.stateTime - stepStartTime > 2000L )
                {
                    nextTutorialStep();
                }

                break;
            case 17:

                if ( GameEngine.stateTime - stepStartTime > 2000L )
                {
                    nextTutorialStep();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Message state 11. The right key opens prompt 14 with time stopped, and key 10, key 7 or the
     * left soft key dismisses the message into tutorial play.
     */
    public void handleTutorialAdvance()
    {
        if ( GameEngine.consumeKey( 11 ) || canvas.consumeRightSoftKey() )
        {
            gameState = 14;
            GameEngine.setTimeEnabled( false );
        }

        if ( GameEngine.consumeKey( 10 ) || GameEngine.consumeKey( 7 ) || canvas.consumeLeftSoftKey() )
        {
            gameState = 10;
            GameEngine.setTimeEnabled( true );

            // These steps are timed by checkTutorialProgress, so their clock starts when the message is
            // dismissed.
            if ( tutorialStep == 0 || tutorialStep == 3 || tutorialStep == 14 || tutorialStep == 15 || tutorialStep == 16 || tutorialStep == 17 )
            {
                stepStartTime = GameEngine.stateTime;
            }

            // Step 7 admits patient 1 straight to station 3 without waiting for its arrival time
            // or a free chair. It also raises activePatients so the occupancy loops include it.
            if ( tutorialStep == 7 )
            {
                patients[1].chosenStation = 3;
                patients[1].visible = true;
                patients[1].dropTarget();
                ++activePatients;
            }

            // Dismissing the message of step 18, the last entry of stepMessageIds, ends the
            // session through state 8.
            if ( tutorialStep == 18 )
            {
                gameState = 8;
            }
        }
    }

    /**
     * Starts timed play. Both time origins are reset, so timeRemaining starts at the full
     * timeLimit.
     */
    public void beginLevel()
    {
        gameState = 0;
        stateStartTime = 0;
        GameEngine.stateTime = 0L;
    }

    /**
     * Stores the patient in the first empty slot and returns that slot, or -1 with nothing changed
     * when all three are full. The same index can be stored twice if it is added twice.
     */
    public int addPatientToSlot( int patientIndex )
    {
        int slot = -1;

        for ( int index = 0; index < waitingSlots.length; ++index )
        {
            if ( waitingSlots[index] == -1 )
            {
                waitingSlots[index] = patientIndex;
                slot = index;
                break;
            }
        }

        System.out.println( "Adding patient " + patientIndex + " to slot " + slot );
        return slot;
    }

    /**
     * Rebuilds station ownership from scratch. It clears every targetIndex, marks stations by
     * where admitted patients stand and where they are headed, finds a free chair, admits at most
     * one arrival, updates each admitted patient and compacts the queue.
     */
    public void updateStationOccupancy()
    {
        int patientIndex;
        int doctorIndex;

        for ( patientIndex = 0; patientIndex < stations.length; ++patientIndex )
        {
            stations[patientIndex].targetIndex = -1;
        }

        occupiedStations = 0;

        for ( patientIndex = 0; patientIndex < activePatients; ++patientIndex )
        {
            int destination = patients[patientIndex].getDestination();

            // A blocked patient, one whose treatment was started while leaving, claims no
            // destination.
            if ( patients[patientIndex].blocked )
            {
                destination = -1;
            }

            int current = patients[patientIndex].stationIndex;

            // A patient standing on a station above index 2 owns it. For a size-3 station, the
            // first doctor station linked to it is owned as well.
            if ( current > 2 && current < stations.length )
            {
                stations[current].targetIndex = patientIndex;

                if ( stations[current].sizeIndex == 3 )
                {
                    stations[current].targetIndex = patientIndex;

                    for ( doctorIndex = 0; doctorIndex < doctorStations.length; ++doctorIndex )
                    {
                        if ( doctorStations[doctorIndex].linkedStation == current )
                        {
                            stations[doctorStations[doctorIndex].stationIndex].targetIndex = patientIndex;
                            break;
                        }
                    }
                }
            }

            if ( destination > -1 && destination < stations.length )
            {
                // Destinations 0 to 2 are only counted. The third such patient marks station 0 as
                // held: with three patients headed there, the count reaches 3 at the third and
                // station 0 gets that patient's index.
                if ( destination < 3 )
                {
                    ++occupiedStations;

                    if ( occupiedStations == 3 )
                    {
                        stations[0].targetIndex = patientIndex;
                    }
                }
                else if ( stations[destination].sizeIndex == 3 )
                {
                    stations[destination].targetIndex = patientIndex;

                    for ( doctorIndex = 0; doctorIndex < doctorStations.length; ++doctorIndex )
                    {
                        if ( doctorStations[doctorIndex].linkedStation == destination )
                        {
                            stations[doctorStations[doctorIndex].stationIndex].targetIndex = patientIndex;
                            break;
                        }
                    }
                }
                else
                {
                    // For other stations the first claimant wins. A later claimant instead marks
                    // the station it currently stands on again.
                    if ( stations[destination].targetIndex < 0 )
                    {
                        stations[destination].targetIndex = patientIndex;
                    }
                    else if ( current > -1 )
                    {
                        stations[current].targetIndex = patientIndex;
                    }
                }
            }
        }

        findFreeStation();

        for ( patientIndex = 0; patientIndex < patients.length; ++patientIndex )
        {
            if ( !patients[patientIndex].visible && patients[patientIndex].active )
            {
                int arrivalTime = patients[patientIndex].arrivalTime;

                // Admits the first hidden active patient whose arrival time has passed, only while
                // a chair is free, and sends it to that chair. The break limits this to one
                // patient per tick.
                if ( GameEngine.currentTime() > arrivalTime && freeStationIndex > -1 )
                {
                    patients[patientIndex].chosenStation = freeStationIndex;
                    patients[patientIndex].visible = true;
                    patients[patientIndex].dropTarget();
                    ++activePatients;
                    break;
                }
            }
        }

        for ( patientIndex = 0; patientIndex < activePatients; ++patientIndex )
        {
            patients[patientIndex].update();

            // Every tenth frame a failed patient gets an effect at three quarters of its body
            // height above its feet.
            if ( canvas.frameCounter % 10 == 0 && patients[patientIndex].failed )
            {
                addEffect( patients[patientIndex].curX, patients[patientIndex].curY - patients[patientIndex].bodySprite.frameHeight * 3 / 4 );
            }
        }

        compactWaitingSlots();
    }

    /**
     * One pass shifts each entry at most one slot forward and tells the patient to walk there.
     * [-1,-1,5] becomes [-1,5,-1] with patient 5 sent to slot 1, and the next call moves it to
     * slot 0.
     */
    public void compactWaitingSlots()
    {
        for ( int slot = 0; slot < waitingSlots.length - 1; ++slot )
        {
            if ( waitingSlots[slot] == -1 )
            {
                waitingSlots[slot] = waitingSlots[slot + 1];
                waitingSlots[slot + 1] = -1;

                if ( waitingSlots[slot] > -1 )
                {
                    patients[waitingSlots[slot]].moveTo( slot );
                }
            }
        }
    }

    /**
     * Scans chairs 3 to 2+chairCount, so with chairCount 4 it checks stations 3 to 6.
     */
    public void findFreeStation()
    {
        freeStationIndex = -1;

        // chairs follow the three fixed stations
        for ( int index = 3; index < 3 + chairCount; ++index )
        {
            if ( stations[index].targetIndex < 0 )
            {
                freeStationIndex = index;
                break;
            }
        }
    }

    /**
     * Draws the results. The background is loaded once and cached on the canvas. The star strip is
     * split into four rows, and the row equal to starRating is drawn. Lines follow for cured
     * count, previous best, money, bonus, total cash and any unlock reward.
     */
    public void paintStatsPanel( Graphics g )
    {
        canvas.fillBlack( g );

        if ( canvas.backgroundImage == null )
        {
            canvas.backgroundImage = GameEngine.loadImage( "/background_star.png" );
        }

        canvas.drawTopCentered( g, canvas.backgroundImage, 0 );
        canvas.hud.selectFont( 2 );
        int lineY = HospitalCanvas.screenHeight / 4 - 10;
        int lineGap = HospitalCanvas.screenHeight / 25;
        canvas.hud.drawWrapped( g, canvas.getText( 64 ), 0, HospitalCanvas.screenHeight / 8, HospitalCanvas.screenWidth, HospitalCanvas.screenHeight, 2 );
        lineY += lineGap;
        String ratingText = "";
        switch ( starRating )
        {
            case 0:
                ratingText = canvas.getText( 65 );
                break;
            case 1:
                ratingText = canvas.getText( 66 );
                break;
            case 2:
                ratingText = canvas.getText( 67 );
                break;
            case 3:
                ratingText = canvas.getText( 68 );
                break;
            default:
                break;
        }

        int ratingWidth = canvas.hud.measureWidth( ratingText );
        // Centres a block three icon widths wide plus the rating text.
        int starX = ( HospitalCanvas.screenWidth - canvas.starIcons.getWidth() * 3 - ratingWidth ) / 2;
        int starHeight = canvas.starIcons.getHeight() / 4;
        HospitalCanvas.drawClipped( g, canvas.starIcons, starX, lineY + 2, 0, starHeight * starRating, canvas.starIcons.getWidth(), starHeight * ( 1 + starRating ) );
        canvas.hud.drawLeft( g, ratingText, lineY, HospitalCanvas.screenWidth );
        lineY += lineGap * 2 + 10;
        // Patients admitted but not cured are shown as activePatients minus curedCount.
        canvas.hud.drawLeft( g, canvas.getText( 69 ) + " " + curedCount + " - " + canvas.getText( 74 ) + " " + ( activePatients - curedCount ), lineY, HospitalCanvas.screenWidth );
        lineY += lineGap * 2;
        canvas.hud.drawLeft( g, canvas.getText( 70 ) + " $" + previousMoney, lineY, HospitalCanvas.screenWidth );
        lineY += lineGap * 2;
        canvas.hud.drawLeft( g, canvas.getText( 71 ) + " $" + money, lineY, HospitalCanvas.screenWidth );
        lineY += lineGap * 2;
        // The bonus is the amount by which money beats the previous best, never below 0.
        int bonus = money - previousMoney;

        if ( bonus < 0 )
        {
            bonus = 0;
        }

        canvas.hud.drawLeft( g, canvas.getText( 72 ) + " $" + bonus, lineY, HospitalCanvas.screenWidth );
        lineY += lineGap * 2;
        canvas.hud.drawLeft( g, canvas.getText( 73 ) + " $" + canvas.cash, lineY, HospitalCanvas.screenWidth );
        lineY += lineGap * 2;

        if ( newlyUnlocked )
        {
            // The reward number is levelIndex/5, plus one at level 24: level 9 gives 1 and level
            // 24 gives 5.
            int reward = GameEngine.levelIndex / 5;

            if ( GameEngine.levelIndex == 24 )
            {
                ++reward;
            }

            String rewardText = canvas.replaceToken( canvas.getText( 123 ), "$", "" + reward );
            canvas.hud.drawLeft( g, rewardText, lineY, HospitalCanvas.screenWidth );
        }

        canvas.drawSoftKeys( g, canvas.getText( 24 ), "" );
    }

    /**
     * Draws the end-of-game text a third of the way down the cached background, with a single left
     * soft key.
     */
    public void paintFinalScreen( Graphics g )
    {
        canvas.fillBlack( g );

        if ( canvas.backgroundImage == null )
        {
            canvas.backgroundImage = GameEngine.loadImage( "/background_star.png" );
        }

        canvas.drawTopCentered( g, canvas.backgroundImage, 0 );
        canvas.hud.selectFont( 2 );
        String text = canvas.getText( 122 );
        canvas.hud.drawWrapped( g, text, 0, HospitalCanvas.screenHeight / 3, HospitalCanvas.screenWidth, HospitalCanvas.screenHeight, 2 );
        canvas.drawSoftKeys( g, canvas.getText( 24 ), "" );
    }

    public void paintEmptyScreen( Graphics g )
    {
        canvas.drawSoftKeys( g, canvas.getText( 24 ), "" );
    }

    public void paintEmptyPanel( Graphics g )
    {
        canvas.drawSoftKeys( g, canvas.getText( 24 ), "" );
    }

    /**
     * While paused only the menu and soft keys draw. Otherwise the world and overlay follow
     * gameState, and state 2 draws nothing. Exceptions are logged and printed so one bad frame
     * does not stop rendering.
     */
    public void paintGame( Graphics g )
    {
        try
        {
            if ( paused )
            {
                paintMenu( g );
            }
            else if ( gameState == 7 )
            {
                if ( HospitalCanvas.screenWidth > canvas.virtualWidth )
                {
                    canvas.cameraX = -( HospitalCanvas.screenWidth - canvas.virtualWidth ) / 2;
                }

                upgradeShop.paint( g );
            }
            else if ( gameState != 2 )
            {
                if ( gameState == 1 )
                {
                    paintStatsPanel( g );
                }
                else if ( gameState == 12 )
                {
                    paintFinalScreen( g );
                }
                else if ( gameState == 3 )
                {
                    paintEmptyPanel( g );
                }
                else if ( gameState == 0 )
                {
                    paintWorld( g );
                }
                else if ( gameState == 9 )
                {
                    paintWorld( g );
                    paintLoadingBox( g );
                }
                else if ( gameState == 10 )
                {
                    paintWorld( g );
                    paintHintText( g );
                }
                else if ( gameState == 11 )
                {
                    paintWorld( g );
                    paintTutorialMessage( g );
                }
                else if ( gameState != 13 && gameState != 14 )
                {
                    if ( gameState == 4 )
                    {
                        paintEmptyScreen( g );
                    }
                }
                else
                {
                    paintWorld( g );
                    paintMessageBox( g );
                }
            }

            if ( gameState == 0 || paused )
            {
                paintHud( g );
            }
        }
        catch ( Exception ex )
        {
            Log.log( 1, "exception in paintgame: " + ex );
            ex.printStackTrace();
        }
    }

    /**
     * The box spans the full width and 80% of the height, centred vertically. On a 320-pixel-high
     * screen it is 256 high at y 32.
     */
    private void paintMessageBox( Graphics g )
    {
        dialogWidth = HospitalCanvas.screenWidth;
        dialogX = HospitalCanvas.screenWidth / 2 - dialogWidth / 2;
        dialogHeight = HospitalCanvas.screenHeight * 8 / 10;
        dialogY = ( HospitalCanvas.screenHeight - dialogHeight ) / 2;
        g.setColor( 68, 102, 119 );
        g.fillRect( dialogX, dialogY, dialogWidth, dialogHeight );
        canvas.hud.selectFont( 2 );
        canvas.hud.drawWrapped( g, canvas.getText( 126 ), dialogX + 5, dialogY + dialogHeight / 2 - canvas.hud.lineHeight * 2, dialogX + dialogWidth - 5, dialogY + dialogHeight, 2 );
        canvas.drawSoftKeys( g, canvas.getText( 24 ), canvas.getText( 59 ) );
    }

    /**
     * Offers the left key only while a minigame is showing its instructions and has not started.
     */
    private void paintHintText( Graphics g )
    {
        String rightLabel = canvas.getText( 1 );
        String leftLabel = "";

        if ( minigame != null && !minigame.active )
        {
            leftLabel = canvas.getText( 24 );
        }

        canvas.drawSoftKeys( g, leftLabel, rightLabel );
    }

    /**
     * A map narrower than the screen is centred with a negative cameraX. The map, top panel,
     * effects and any minigame overlay are drawn first, then the side borders on top of them.
     */
    private void paintWorld( Graphics g )
    {
        if ( HospitalCanvas.screenWidth > canvas.virtualWidth )
        {
            canvas.cameraX = -( HospitalCanvas.screenWidth - canvas.virtualWidth ) / 2;
        }

        paintMap( g, false );
        paintTopPanel( g );
        paintEffects( g );

        if ( minigame != null )
        {
            if ( minigame.active )
            {
                minigame.drawResult( g );
            }
            else
            {
                int index = minigame.index;
                minigame.drawMessage( g, getInstructionText( index ) );
            }
        }

        paintBorders( g );
    }

    /**
     * On a 360-pixel screen with a 320-pixel map, each border is 20 pixels wide. Each border image
     * is clipped to its strip from y 20 down, and the clip is restored after each one.
     */
    public void paintBorders( Graphics g )
    {
        if ( HospitalCanvas.screenWidth > canvas.virtualWidth )
        {
            leftBorderWidth = ( HospitalCanvas.screenWidth - canvas.virtualWidth ) / 2;
            g.setColor( 0 );
            int leftX = 0;
            g.fillRect( leftX, 20, leftBorderWidth, HospitalCanvas.screenHeight );
            g.setClip( leftX, 20, leftBorderWidth, HospitalCanvas.screenHeight );
            g.drawImage( leftBorderImage, leftX, 0, Graphics.TOP | Graphics.LEFT );
            g.setClip( 0, 0, HospitalCanvas.screenWidth, HospitalCanvas.screenHeight );
            int rightX = HospitalCanvas.screenWidth - leftBorderWidth;
            g.fillRect( rightX, 20, leftBorderWidth, HospitalCanvas.screenHeight );
            g.setClip( rightX, 20, leftBorderWidth, HospitalCanvas.screenHeight );
            g.drawImage( rightBorderImage, rightX, 0, Graphics.TOP | Graphics.LEFT );
            g.setClip( 0, 0, HospitalCanvas.screenWidth, HospitalCanvas.screenHeight );
        }
    }

    /**
     * For the first second the box slides up from below. On a 320-pixel screen the resting y is 85
     * and the travel is 235, so at 0 ms y is 320 and at 500 ms it is 202. The title shows hospital
     * and level, so levelIndex 7 reads 2 - 3.
     */
    private void paintLoadingBox( Graphics g )
    {
        int elapsed = GameEngine.currentTime() - stateStartTime;
        int boxX = ( HospitalCanvas.screenWidth - 120 ) / 2;
        int boxY;

        // the box slides in from the bottom during the first second
        if ( elapsed < 1000 )
        {
            int travel = ( HospitalCanvas.screenHeight + 150 ) / 2;
            boxY = ( HospitalCanvas.screenHeight - 150 ) / 2 + travel * ( 1000 - elapsed ) / 1000;
        }
        else
        {
            boxY = ( HospitalCanvas.screenHeight - 150 ) / 2;
        }

        g.setColor( 75, 102, 127 );
        g.fillRect( boxX, boxY, 120, 150 );
        int starHeight = canvas.starIcons.getHeight() / 4;
        canvas.hud.selectFont( 2 );
        canvas.hud.drawLeft( g, canvas.getText( 63 ) + " " + ( GameEngine.levelIndex / 5 + 1 ) + " - " + ( GameEngine.levelIndex % 5 + 1 ), boxY + 5, HospitalCanvas.screenWidth );
        canvas.hud.selectFont( 3 );

        // Rows from the top pair star-strip rows 3, 2 and 1 with thresholds 3, 2 and 1.
        for ( int row = 0; row < 3; ++row )
        {
            HospitalCanvas.drawClipped( g, canvas.starIcons, boxX + 20, boxY + 30 * row + 45, 0, starHeight * ( 3 - row ), canvas.starIcons.getWidth(), starHeight * ( 4 - row ) );
            canvas.hud.drawWrapped( g, "$" + scoreThresholds[3 - row], boxX, boxY + 30 * row + 45, boxX + 120 - 20, boxY + 30 * row + 75, 3 );
        }
    }

    /**
     * tutorialStep must be 0 to 18 to index stepMessageIds.
     */
    private void paintTutorialMessage( Graphics g )
    {
        int boxWidth = HospitalCanvas.screenWidth;
        int boxX = HospitalCanvas.screenWidth / 2 - boxWidth / 2;
        int boxHeight = HospitalCanvas.screenHeight * 8 / 10;
        int boxY = ( HospitalCanvas.screenHeight - boxHeight ) / 2;
        g.setColor( 68, 102, 119 );
        g.fillRect( boxX, boxY, boxWidth, boxHeight );
        canvas.hud.selectFont( 2 );
        int textId = stepMessageIds[tutorialStep];
        canvas.hud.drawWrapped( g, canvas.getText( textId ), boxX, boxY, boxX + boxWidth, boxY + boxHeight, 2 );
        canvas.drawSoftKeys( g, canvas.getText( 99 ), canvas.getText( 1 ) );
    }

    /**
     * The overlay is drawn twice through clips so only the filled part of each bar shows. The time
     * bar is 71 pixels wide at x 167; with 60000 of 120000 remaining it is 35 wide, and in the
     * tutorial it stays full.
     */
    private void paintTopPanel( Graphics g )
    {
        g.drawImage( topPanelImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        int timeBarWidth;

        if ( !canvas.tutorialMode )
        {
            timeBarWidth = (int)( 71L * timeRemaining / timeLimit );
        }
        else
        {
            timeBarWidth = 71;
        }

        g.setClip( 167, 0, timeBarWidth, HospitalCanvas.screenHeight );
        g.drawImage( topPanelOverlay, 0, 0, Graphics.TOP | Graphics.LEFT );
        int moneyBarWidth;

        // each star threshold fills a third of the money bar
        if ( money > scoreThresholds[3] )
        {
            moneyBarWidth = 78;
        }
        else if ( money > scoreThresholds[2] )
        {
            moneyBarWidth = ( 156 + 78 * ( money - scoreThresholds[2] ) / ( scoreThresholds[3] - scoreThresholds[2] ) ) / 3;
        }
        else if ( money > scoreThresholds[1] )
        {
            moneyBarWidth = ( 78 + 78 * ( money - scoreThresholds[1] ) / ( scoreThresholds[2] - scoreThresholds[1] ) ) / 3;
        }
        else
        {
            moneyBarWidth = 78 * money / scoreThresholds[1] / 3;
        }

        g.setClip( 75, 0, moneyBarWidth, HospitalCanvas.screenHeight );
        g.drawImage( topPanelOverlay, 0, 0, Graphics.TOP | Graphics.LEFT );
        canvas.hud.selectFont( 3 );
        canvas.hud.drawString( g, "$" + money, 12, 2 );
        g.setClip( 0, 0, HospitalCanvas.screenWidth, HospitalCanvas.screenHeight );
    }

    /**
     * Main list and sound notice share a list. Submenus 1 and 2 both show the two-item list {3, 2}
     * titled with text 0, and the highlight comes from pauseMenuChoice.
     */
    private void paintMenu( Graphics g )
    {
        this.canvas.paintMenuBackground( g );

        switch ( pauseSubmenu )
        {
            case 0:
            case 3:
                canvas.hud.selectFont( 0 );
                canvas.paintMenuList( g, menuItemIds, pauseMenuChoice, 128, canvas.getText( 75 ) );

                if ( pauseSubmenu == 3 )
                {
                    g.setColor( 75, 102, 127 );
                    int boxY = ( HospitalCanvas.screenHeight - 150 ) / 2;
                    int boxX = ( HospitalCanvas.screenWidth - 120 ) / 2;
                    g.fillRect( boxX, boxY, 120, 150 );
                    canvas.hud.selectFont( 2 );
                    String soundText;

                    if ( GameEngine.soundOn )
                    {
                        soundText = canvas.getText( 100 );
                    }
                    else
                    {
                        soundText = canvas.getText( 101 );
                    }

                    canvas.hud.drawWrapped( g, soundText, boxX + 5, boxY + 40, boxX + 120 - 5, boxY + 150, 2 );
                }

                break;
            case 1:
            {
                int[] items = new int[]{ 3, 2 };
                canvas.paintMenuList( g, items, pauseMenuChoice, 128, canvas.getText( 0 ) );
                break;
            }
            case 2:
            {
                canvas.hud.selectFont( 0 );
                int[] items = new int[]{ 3, 2 };
                canvas.paintMenuList( g, items, pauseMenuChoice, 128, canvas.getText( 0 ) );
                break;
            }
            default:
                break;
        }
    }

    /**
     * Soft key labels. The sound notice shows only the right key. In play, the left key appears
     * for an unstarted minigame or while choosing a station or doctor.
     */
    private void paintHud( Graphics g )
    {
        String rightLabel = "";
        String leftLabel = "";

        if ( paused )
        {
            if ( pauseSubmenu == 3 )
            {
                leftLabel = "";
                rightLabel = canvas.getText( 1 );
            }
            else
            {
                leftLabel = canvas.getText( 4 );
                rightLabel = canvas.getText( 1 );
            }
        }
        else if ( gameState == 0 )
        {
            if ( minigame != null && !minigame.active )
            {
                leftLabel = canvas.getText( 24 );
            }
            else if ( selectionMode == 1 || selectionMode == 3 )
            {
                leftLabel = canvas.getText( 78 );
            }

            rightLabel = canvas.getText( 26 );
        }
        canvas.drawSoftKeys( g, leftLabel, rightLabel );
    }

    /**
     * Border images load only when the screen is wider than the map. A throwable from any of the
     * three loaders is logged, and the loaders after it are skipped.
     */
    void loadImages()
    {
        Log.log( 1, "loadimages" );
        topPanelImage = GameEngine.loadImage( "/top_panel.png" );
        topPanelOverlay = GameEngine.loadImage( "/top_panel_overlay.png" );
        starImage = GameEngine.loadImage( "/star.png" );
        expletivesImage = GameEngine.loadImage( "/expletives.png" );

        if ( HospitalCanvas.screenWidth > canvas.virtualWidth )
        {
            leftBorderImage = GameEngine.loadImage( "/border_left.png" );
            rightBorderImage = GameEngine.loadImage( "/border_right.png" );
        }

        try
        {
            // Order matters. The map fills tileUsed, tiles and carpetCount, which
            // loadTileConfig then reads to choose images and sort depth.
            loadHospitalMap();
            loadTileConfig();
            loadLevelPatients();
        }
        catch ( Throwable ex )
        {
            Log.log( 1, "exception loading images " + ex );
        }

        Log.log( 1, "imageload complete" );
    }

    /**
     * Reads the resource one byte at a time and decodes it with the platform default charset. text
     * is assigned only after the whole read, so any exception, including a missing resource,
     * returns "".
     */
    String readResourceText( String path )
    {
        String text = "";

        try
        {
            InputStream input = this.getClass().getResourceAsStream( path );
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int read;

            while ( ( read = input.read() ) != -1 )
            {
                output.write( read );
            }
            input.close();

            text = new String( output.toByteArray() );
        }
        catch ( Exception ex )
        {
            System.out.println( ex );
        }

        return text;
    }

    /**
     * Parses IMAGES n followed by n lines of the form id,name,offset,kind, where field 0 is not
     * read. Kind tile loads a plain image; any other kind loads a sprite sheet from nameNew0.png
     * and nameNew.dat. STATIONSIZES n is followed by n lines of width and height.
     */
    void loadTileConfig()
    {
        String[] lines = splitString( readResourceText( "/tileconfig.cfg" ), "\r\n" );
        int lineIndex = 0;

        while ( lineIndex < lines.length )
        {
            String[] parts = splitString( lines[lineIndex++], " " );

            if ( parts[0].equals( "IMAGES" ) )
            {
                System.out.println( "Loading Tile Images" );
                canvas.tileImageCount = Integer.parseInt( parts[1] );
                canvas.tileImages = new Image[canvas.tileImageCount];
                canvas.tileSprites = new SpriteSheet[canvas.tileImageCount];
                canvas.tileOffsets = new int[canvas.tileImageCount];

                for ( int frame = 0; frame < canvas.tileImageCount; ++frame )
                {
                    // Every image line is consumed even when its id is unused, keeping lineIndex
                    // aligned. Slots for unused ids stay null.
                    String[] fields = splitString( lines[lineIndex++], "," );

                    // only images used by the current map are loaded
                    if ( canvas.tileUsed[frame] )
                    {
                        String name = fields[1];
                        int offset = Integer.parseInt( fields[2] );

                        if ( fields[3].equals( "tile" ) )
                        {
                            canvas.tileImages[frame] = GameEngine.loadImage( "/" + name + ".png" );
                        }
                        else
                        {
                            Image image = GameEngine.loadImage( "/" + name + "New0.png" );
                            DataInputStream stream = GameEngine.openResource( "/" + name + "New.dat" );
                            SpriteSheet sheet = new SpriteSheet();
                            sheet.setImage( 0, image );
                            sheet.load( stream );
                            canvas.tileSprites[frame] = sheet;
                        }

                        canvas.tileOffsets[frame] = offset;
                    }
                }
                continue;
            }

            if ( parts[0].equals( "STATIONSIZES" ) )
            {
                System.out.println( "Loading Station Sizes" );
                int count = Integer.parseInt( parts[1] );
                stationSizes = new Dimension[count];

                for ( int index = 0; index < count; ++index )
                {
                    String[] fields = splitString( lines[lineIndex++], "," );
                    stationSizes[index] = new Dimension( Integer.parseInt( fields[0] ), Integer.parseInt( fields[1] ) );
                }
            }
        }

        // Sorts tileOrder from carpetCount to the end by tile y. Carpets at the front keep file
        // order and are drawn first.
        sortIndicesByCoord( canvas.tileOrder, carpetCount, tiles.length - 1 );
    }

    /**
     * Reads level{hospital}-{level}.pat, so levelIndex 7 reads level2-3.pat, or leveltutorial.pat
     * in the tutorial. PATIENTS n is followed by n lines of type and arrival; SCORES gives three
     * thresholds; TIME gives the limit.
     */
    void loadLevelPatients()
    {
        int levelNumber = GameEngine.levelIndex % 5 + 1;
        int hospitalNumber = GameEngine.levelIndex / 5 + 1;
        String text;

        if ( canvas.tutorialMode )
        {
            text = readResourceText( "/leveltutorial.pat" );
        }
        else
        {
            text = readResourceText( "/level" + hospitalNumber + "-" + levelNumber + ".pat" );
        }

        String[] lines = splitString( text, "\r\n" );
        int lineIndex = 0;

        while ( lineIndex < lines.length )
        {
            String[] parts = splitString( lines[lineIndex++], " " );

            if ( parts[0].equals( "PATIENTS" ) )
            {
                System.out.println( "loading patients" );
                patientCount = Integer.parseInt( parts[1] );
                patients = new Patient[patientCount];

                for ( int index = 0; index < patientCount; ++index )
                {
                    String[] fields = splitString( lines[lineIndex], "," );
                    int type = Integer.parseInt( fields[0] );
                    // Arrival times and the time limit are doubled by *200/100: a file value of
                    // 1500 becomes 3000.
                    int arrival = Integer.parseInt( fields[1] ) * 200 / 100;
                    patients[index] = new Patient( this, type, index, arrival );
                    ++lineIndex;
                }
                continue;
            }

            if ( parts[0].equals( "SCORES" ) )
            {
                for ( int index = 0; index < 3; ++index )
                {
                    scoreThresholds[index + 1] = Integer.parseInt( parts[index + 1] );
                }
                continue;
            }

            if ( parts[0].equals( "TIME" ) )
            {
                timeLimit = Integer.parseInt( parts[1] ) * 200 / 100;
            }
        }
    }

    /**
     * Parses the hospital map section by section. STATIONS must precede TILES, since tiles attach
     * to stations by index. DOCTORSTATIONS must precede NURSE, which reads one entry and exit line
     * per doctor. MAPSIZE must come before any coordinates, since scaling divides by the tile
     * counts.
     */
    void loadHospitalMap()
    {
        nurseStation = new StationSprite( this, null );
        nurseStation.frame = -1;
        nurseStation.frameLimit = -1;
        nurseStation.position = new Dimension( -1, -1 );
        nurseStation.sizeIndex = 6;
        defaultPosition = new Dimension( -100, -100 );
        // Flags of tile ids the map uses, 30 in all. loadTileConfig loads images only for flagged
        // ids.
        canvas.tileUsed = new boolean[30];

        for ( int index = 0; index < 30; ++index )
        {
            canvas.tileUsed[index] = false;
        }

        int hospitalNumber = GameEngine.levelIndex / 5 + 1;
        String text;

        if ( canvas.tutorialMode )
        {
            text = readResourceText( "/hospitaltutorial.map" );
        }
        else
        {
            text = readResourceText( "/hospital" + hospitalNumber + ".map" );
        }

        String[] lines = splitString( text, "\r\n" );
        int lineIndex = 0;

        while ( lineIndex < lines.length )
        {
            String[] parts = splitString( lines[lineIndex++], " " );

            if ( parts[0].equals( "MAPSIZE" ) )
            {
                System.out.println( "Loading MapSize" );
                mapWidthTiles = Integer.parseInt( parts[1] );
                mapHeightTiles = Integer.parseInt( parts[2] );
            }

            if ( parts[0].equals( "TILES" ) )
            {
                System.out.println( "Loading Tiles" );
                tiles = new MapTile[Integer.parseInt( parts[1] )];
                canvas.tileOrder = new int[tiles.length];

                for ( int index = 0; index < tiles.length; ++index )
                {
                    MapTile tile = new MapTile();
                    String[] fields = splitString( lines[lineIndex++], "," );
                    tile.tileId = Integer.parseInt( fields[0] );
                    canvas.tileUsed[tile.tileId] = true;
                    // Map coordinates scale from tiles to virtual pixels: with virtualWidth 480
                    // and 24 tiles across, x 10 becomes 200.
                    tile.x = scaleXToScreen( Integer.parseInt( fields[1] ) );
                    tile.y = scaleYToScreen( Integer.parseInt( fields[2] ) );
                    int stationIndex = Integer.parseInt( fields[3] );

                    if ( stationIndex > -1 )
                    {
                        StationSprite station = stations[stationIndex];
                        station.addPart( tile );
                        tile.station = station;
                    }

                    canvas.tileOrder[index] = index;
                    tiles[index] = tile;
                }
                continue;
            }

            if ( parts[0].equals( "CHAIRS" ) )
            {
                chairCount = Integer.parseInt( parts[1] );
                System.out.println( "Number of Chairs = " + chairCount );
                continue;
            }

            if ( parts[0].equals( "CARPETS" ) )
            {
                carpetCount = Integer.parseInt( parts[1] );
                System.out.println( "Number of Carpets = " + carpetCount );
                continue;
            }

            if ( parts[0].equals( "STATIONS" ) )
            {
                System.out.println( "Loading Stations" );
                int count = Integer.parseInt( parts[1] );
                stations = new StationSprite[count];

                for ( int index = 0; index < count; ++index )
                {
                    StationSprite station = new StationSprite( this, null );
                    String[] fields = splitString( lines[lineIndex++], "," );
                    station.sizeIndex = Integer.parseInt( fields[0] );
                    station.position = new Dimension( scaleXToScreen( Integer.parseInt( fields[1] ) ), scaleYToScreen( Integer.parseInt( fields[2] ) ) );
                    station.frame = Integer.parseInt( fields[3] );
                    station.frameLimit = Integer.parseInt( fields[4] );
                    station.pose = Integer.parseInt( fields[5] );

                    // Fields 6 to 9 fill the four station upgrade costs, so each station line needs at
                    // least ten fields.
                    for ( int cost = 0; cost < 4; ++cost )
                    {
                        station.upgradeCosts[cost] = Integer.parseInt( fields[6 + cost] );
                        System.out.println( "upgrde cost " + cost + " = " + station.upgradeCosts[cost] );
                    }

                    stations[index] = station;
                }
                continue;
            }

            if ( parts[0].equals( "TREATMENTSTAGES" ) )
            {
                System.out.println( "loading treatment stages" );
                treatmentStages = new int[8][];

                for ( int index = 0; index < 8; ++index )
                {
                    String line = lines[lineIndex++];

                    if ( line.length() > 0 )
                    {
                        String[] fields = splitString( line, "," );
                        int length = fields.length;

                        if ( length > 0 )
                        {
                            treatmentStages[index] = new int[length];

                            for ( int stage = 0; stage < length; ++stage )
                            {
                                treatmentStages[index][stage] = Integer.parseInt( fields[stage] );
                            }
                        }
                    }
                }
                continue;
            }

            if ( parts[0].equals( "NODECOORDS" ) )
            {
                System.out.println( "loading node coords" );
                int count = Integer.parseInt( parts[1] );
                nodeCoords = new Dimension[count];

                for ( int index = 0; index < count; ++index )
                {
                    String[] fields = splitString( lines[lineIndex++], "," );
                    nodeCoords[index] = new Dimension( scaleXToScreen( Integer.parseInt( fields[0] ) ), scaleYToScreen( Integer.parseInt( fields[1] ) ) );
                }
                continue;
            }

            if ( parts[0].equals( "NODELINKS" ) )
            {
                System.out.println( "loading node links" );
                int count = Integer.parseInt( parts[1] );
                nodeLinks = new int[count][];

                for ( int index = 0; index < count; ++index )
                {
                    String[] fields = splitString( lines[lineIndex++], "," );
                    int length = fields.length;

                    if ( length > 0 )
                    {
                        nodeLinks[index] = new int[length];

                        for ( int link = 0; link < length; ++link )
                        {
                            nodeLinks[index][link] = Integer.parseInt( fields[link] );
                        }
                    }
                }
                continue;
            }

            if ( parts[0].equals( "EXITNODE" ) )
            {
                exitNode = Integer.parseInt( parts[1] );
                System.out.println( "exit node=" + exitNode );
                continue;
            }

            if ( parts[0].equals( "FIRSTNODE" ) )
            {
                firstNode = Integer.parseInt( parts[1] );
                System.out.println( "first node=" + firstNode );
                continue;
            }

            if ( parts[0].equals( "DOCTORSTATIONS" ) )
            {
                System.out.println( "Loading Doctors" );
                int count = Integer.parseInt( parts[1] );
                doctorStations = new DoctorStation[count];

                for ( int index = 0; index < count; ++index )
                {
                    doctorStations[index] = new DoctorStation( this, index );
                    String[] fields = splitString( lines[lineIndex++], "," );
                    doctorStations[index].stationIndex = Integer.parseInt( fields[0] );
                    doctorStations[index].position = new Dimension( scaleXToScreen( Integer.parseInt( fields[1] ) ), scaleYToScreen( Integer.parseInt( fields[2] ) ) );
                    doctorStations[index].linkedStation = Integer.parseInt( fields[3] );

                    // Fields 4 to 6 are read only for a doctor linked to a station.
                    if ( doctorStations[index].linkedStation >= 0 )
                    {
                        doctorStations[index].linkedPosition = new Dimension( scaleXToScreen( Integer.parseInt( fields[4] ) ), scaleYToScreen( Integer.parseInt( fields[5] ) ) );
                        doctorStations[index].linkedCost = Integer.parseInt( fields[6] );
                    }

                    doctorStations[index].occupant = 0;
                    doctorStations[index].occupantIndex = -1;
                }
                continue;
            }

            if ( parts[0].equals( "NURSE" ) )
            {
                // A frame of -1 keeps the nurse absent and reads no extra lines.
                nurseStation.frame = Integer.parseInt( parts[1] );

                if ( nurseStation.frame > -1 )
                {
                    selectedDoctor = -1;
                    defaultPosition = new Dimension( scaleXToScreen( Integer.parseInt( parts[2] ) ), scaleYToScreen( Integer.parseInt( parts[3] ) ) );
                    nurseTime = Integer.parseInt( parts[4] );

                    for ( int index = 0; index < doctorStations.length; ++index )
                    {
                        String[] fields = splitString( lines[lineIndex++], "," );
                        doctorStations[index].entryPoint = new Dimension( scaleXToScreen( Integer.parseInt( fields[0] ) ), scaleYToScreen( Integer.parseInt( fields[1] ) ) );
                        doctorStations[index].exitPoint = new Dimension( scaleXToScreen( Integer.parseInt( fields[2] ) ), scaleYToScreen( Integer.parseInt( fields[3] ) ) );
                    }

                    nurseStation.upgradeCosts[0] = nurseTime;
                    nurseStation.frameLimit = 1;
                    nurseStation.position = defaultPosition;
                }
                continue;
            }

            if ( parts[0].equals( "CAMERA" ) )
            {
                System.out.println( "loading camera" );
                cameraPosition = new Dimension( scaleXToScreen( Integer.parseInt( parts[1] ) ), scaleYToScreen( Integer.parseInt( parts[2] ) ) );
                continue;
            }

            if ( parts[0].equals( "RECEPTION" ) )
            {
                System.out.println( "loading reception" );
                receptionPosition = new Dimension( scaleXToScreen( Integer.parseInt( parts[1] ) ), scaleYToScreen( Integer.parseInt( parts[2] ) ) );

                // Clamps the camera to the map's right and bottom limits.
                if ( canvas.cameraX > canvas.virtualWidth - HospitalCanvas.screenWidth )
                {
                    canvas.cameraX = canvas.virtualWidth - HospitalCanvas.screenWidth;
                }

                if ( canvas.cameraY > canvas.virtualHeight - HospitalCanvas.screenHeight )
                {
                    canvas.cameraY = canvas.virtualHeight - HospitalCanvas.screenHeight;
                }
            }
        }

        // saved upgrade levels of this hospital override the map defaults
        if ( !canvas.tutorialMode && !canvas.saveStrings[hospitalNumber - 1].equals( "" ) )
        {
            // The save string holds one frame per station, then the nurse frame. With three
            // stations, 1,0,2,1 gives frames 1, 0 and 2 and a nurse frame of 1.
            String[] codes = splitString( canvas.saveStrings[hospitalNumber - 1], "," );

            for ( int index = 0; index < stations.length; ++index )
            {
                stations[index].frame = Integer.parseInt( codes[index] );
            }

            nurseStation.frame = Integer.parseInt( codes[stations.length] );
        }
    }

    private void resetLevel()
    {
        // Reset order: doctors, patients, then queue slots, before startGame restarts with no
        // shop.
        for ( int index = 0; index < doctorStations.length; ++index )
        {
            doctorStations[index].reset();
        }

        selectedDoctor = -1;

        for ( int index = 0; index < patients.length; ++index )
        {
            patients[index].reset();
        }

        for ( int index = 0; index < waitingSlots.length; ++index )
        {
            waitingSlots[index] = -1;
        }

        // Dropping the minigame first keeps the restarted run from handling the old minigame's
        // input or reward.
        minigame = null;
        startGame( false );
    }

    /**
     * Splits on every occurrence of separator and keeps empty pieces. a,,b gives a, empty and b, a
     * trailing separator gives a trailing empty piece, and empty text gives one empty piece.
     */
    private String[] splitString( String text, String separator )
    {
        Vector pieces = new Vector();

        for ( int position = text.indexOf( separator ); position >= 0; position = text.indexOf( separator ) )
        {
            pieces.addElement( text.substring( 0, position ) );
            text = text.substring( position + separator.length() );
        }

        pieces.addElement( text );
        String[] result = new String[pieces.size()];

        if ( pieces.size() > 0 )
        {
            for ( int index = 0; index < pieces.size(); ++index )
            {
                result[index] = (String)pieces.elementAt( index );
            }
        }

        return result;
    }

    /**
     * True when none of the first patientCount patients is active. It then advances the tutorial
     * or completes the level, so each true call repeats that side effect.
     */
    boolean isLevelComplete()
    {
        boolean complete = true;

        for ( int index = 0; index < patientCount; ++index )
        {
            if ( patients[index].active )
            {
                complete = false;
                break;
            }
        }

        if ( complete )
        {
            if ( canvas.tutorialMode )
            {
                nextTutorialStep();
            }
            else
            {
                completeLevel();
            }
        }

        return complete;
    }

    /**
     * Hoare partition of the index range by tile y around the middle element's y. It returns the
     * first index of the upper part, with entries before it no greater than the pivot and entries
     * from it on no smaller.
     */
    int partitionIndices( int[] indices, int low, int high )
    {
        int left = low;
        int right = high;
        int pivot = tiles[indices[( low + high ) / 2]].y;

        while ( left <= right )
        {
            while ( tiles[indices[left]].y < pivot )
            {
                ++left;
            }

            while ( tiles[indices[right]].y > pivot )
            {
                --right;
            }

            if ( left <= right )
            {
                int swap = indices[left];
                indices[left] = indices[right];
                indices[right] = swap;
                ++left;
                --right;
            }
        }

        return left;
    }

    /**
     * Quicksort of the index range by ascending tile y. Tiles with equal y may change their
     * relative order.
     */
    void sortIndicesByCoord( int[] indices, int low, int high )
    {
        int split = partitionIndices( indices, low, high );

        if ( low < split - 1 )
        {
            sortIndicesByCoord( indices, low, split - 1 );
        }

        if ( split < high )
        {
            sortIndicesByCoord( indices, split, high );
        }
    }

    /**
     * Scales a map y from tiles to virtual pixels.
     */
    int scaleYToScreen( int value )
    {
        return value * canvas.virtualHeight / mapHeightTiles;
    }

    /**
     * Scales a map x from tiles to virtual pixels.
     */
    int scaleXToScreen( int value )
    {
        return value * canvas.virtualWidth / mapWidthTiles;
    }

    /**
     * Where the nurse stands. Unassigned, she stays at defaultPosition. Assigned, she goes to the
     * doctor's linked position when the linked station is owned by a patient actually standing on
     * it, otherwise to the doctor's entry point.
     */
    Dimension getCurrentTarget()
    {
        Dimension target;

        if ( selectedDoctor == -1 )
        {
            target = defaultPosition;
        }
        else
        {
            boolean hasLinkedStation = false;
            DoctorStation doctor = doctorStations[selectedDoctor];

            if ( doctor.linkedStation >= 0 )
            {
                hasLinkedStation = true;
            }

            int linked = doctor.linkedStation;

            if ( hasLinkedStation && stations[linked].targetIndex > -1 && patients[stations[linked].targetIndex].stationIndex == linked )
            {
                target = doctorStations[selectedDoctor].linkedPosition;
            }
            else
            {
                target = doctorStations[selectedDoctor].entryPoint;
            }
        }

        return target;
    }

    /**
     * Draws with a painter's order. A background grid comes first, then the sorted tiles. Before
     * each tile it draws the reception nurse, the nurse, doctors and patients whose feet lie above
     * that tile's depth, so tiles lower on screen cover them. After tutorial step 14 the camera x
     * is fixed.
     */
    public void paintMap( Graphics g, boolean shopMode )
    {
        if ( tutorialStep > 14 )
        {
            if ( HospitalCanvas.screenWidth > canvas.virtualWidth )
            {
                canvas.cameraX = -( HospitalCanvas.screenWidth - canvas.virtualWidth ) / 2;
            }
            else
            {
                canvas.cameraX = 0;
            }
        }

        this.canvas.fillBlack( g );
        int tileSize = canvas.tileBackground.getWidth();
        boolean receptionDrawn = false;
        boolean nurseDrawn = false;
        boolean[] doctorDrawn = new boolean[doctorStations.length];

        for ( int index = 0; index < doctorStations.length; ++index )
        {
            doctorDrawn[index] = false;
        }

        boolean[] patientDrawn = new boolean[patientCount];

        for ( int index = 0; index < patientCount; ++index )
        {
            patientDrawn[index] = false;
        }

        int[] patientYs = new int[patientCount];

        for ( int index = 0; index < patientCount; ++index )
        {
            patientDrawn[index] = false;
            patientYs[index] = patients[index].curY;
        }

        int[] sortedPatients = GameEngine.sortIndices( patientYs );

        // The grid covers the map plus one extra row and column: a 480-pixel map with 32-pixel
        // tiles gets 16 columns.
        for ( int column = 0; column < canvas.virtualWidth / tileSize + 1; ++column )
        {
            for ( int row = 0; row < canvas.virtualHeight / tileSize + 1; ++row )
            {
                g.drawImage( canvas.tileBackground, column * tileSize - canvas.cameraX, row * tileSize - canvas.cameraY, Graphics.TOP | Graphics.LEFT );
            }
        }

        // tiles are drawn back to front; people are drawn before the first tile below them
        for ( int index = 0; index < tiles.length; ++index )
        {
            int tileIndex = canvas.tileOrder[index];
            MapTile tile = tiles[tileIndex];
            int depth = tile.y;

            // Carpets get depth -10000, so nothing is drawn ahead of them.
            if ( index < carpetCount )
            {
                depth = -10000;
            }

            if ( !receptionDrawn && depth > receptionPosition.y )
            {
                receptionDrawn = true;
                g.drawImage( canvas.receptionNurse, receptionPosition.x - canvas.cameraX - canvas.receptionNurse.getWidth() / 2, receptionPosition.y - canvas.cameraY - canvas.receptionNurse.getHeight() + 2, Graphics.TOP | Graphics.LEFT );
            }

            boolean nurseVisible = false;

            // The shop shows the nurse at frame 0 too. In play, a frame above 0 is needed.
            if ( shopMode && nurseStation.frame > -1 || !shopMode && nurseStation.frame > 0 )
            {
                nurseVisible = true;
            }

            if ( nurseVisible && !nurseDrawn )
            {
                Dimension target = getCurrentTarget();

                if ( target != null && depth > target.y )
                {
                    nurseDrawn = true;
                    int nurseX = target.x - canvas.cameraX;
                    int nurseY = target.y - canvas.cameraY - canvas.nurseSprite.frameHeight + 2;
                    canvas.nurseSprite.drawFrame( g, nurseStation.frame, nurseX - canvas.nurseSprite.frameWidth / 2, nurseY, false );
                }
            }

            for ( int doctor = 0; doctor < doctorStations.length; ++doctor )
            {
                if ( !doctorDrawn[doctor] && depth > doctorStations[doctor].position.y )
                {
                    doctorDrawn[doctor] = true;
                    doctorStations[doctor].paint( g, canvas.cameraX, canvas.cameraY, false );
                }
            }

            // Patients are not drawn in the shop or behind the loading box.
            if ( !shopMode && gameState != 9 )
            {
                for ( int order = 0; order < patientCount; ++order )
                {
                    int patientIndex = sortedPatients[order];

                    if ( !patientDrawn[patientIndex] && depth > patients[patientIndex].curY )
                    {
                        patientDrawn[patientIndex] = true;
                        patients[patientIndex].paint( g, canvas.cameraX, canvas.cameraY );
                    }
                }
            }

            StationSprite station = tile.station;

            if ( station == null )
            {
                Image image = canvas.tileImages[tile.tileId];
                g.drawImage( image, tile.x - canvas.cameraX - image.getWidth() / 2, tile.y - canvas.cameraY - canvas.tileOffsets[tile.tileId], Graphics.TOP | Graphics.LEFT );
            }
            else
            {
                int stationFrame = station.frame;
                boolean stationVisible = false;

                // Shop mode draws stations with frame 0, so unbought stations can be shown and
                // marked.
                if ( shopMode )
                {
                    if ( stationFrame > -1 )
                    {
                        stationVisible = true;
                    }
                }
                else if ( stationFrame > 0 )
                {
                    stationVisible = true;
                }

                if ( stationVisible )
                {
                    SpriteSheet sheet = canvas.tileSprites[tile.tileId];
                    int spriteX = tile.x - canvas.cameraX;
                    int spriteY = tile.y - canvas.cameraY - canvas.tileOffsets[tile.tileId];
                    sheet.drawFrame( g, stationFrame, spriteX - sheet.frameWidth / 2, spriteY, false );
                }
            }
        }

        // In the shop, markers sit over each upgradable station, raised by half the station height
        // plus half the marker. The nurse gets one at frame 0, using a fixed height of 63.
        if ( shopMode )
        {
            for ( int index = 0; index < stations.length; ++index )
            {
                if ( shopMode && stations[index].canUpgrade() )
                {
                    Dimension size = stationSizes[stations[index].sizeIndex];
                    g.drawImage( upgradeShop.markerImage, stations[index].position.x - canvas.cameraX - upgradeShop.markerImage.getWidth() / 2, stations[index].position.y - canvas.cameraY - ( size.y + upgradeShop.markerImage.getHeight() ) / 2, 0 );
                }
            }

            if ( nurseStation.frame == 0 )
            {
                g.drawImage( upgradeShop.markerImage, nurseStation.position.x - canvas.cameraX - upgradeShop.markerImage.getWidth() / 2, nurseStation.position.y - canvas.cameraY - ( 63 + upgradeShop.markerImage.getHeight() ) / 2, 0 );
            }
        }
        else if ( gameState != 9 )
        {
            // Patients no tile passed are drawn last, still in y order, followed by the selection
            // and sprites.
            for ( int order = 0; order < patientCount; ++order )
            {
                int patientIndex = sortedPatients[order];

                if ( !patientDrawn[patientIndex] )
                {
                    patientDrawn[patientIndex] = true;
                    patients[patientIndex].paint( g, canvas.cameraX, canvas.cameraY );
                }
            }

            canvas.paintSelection( g );
            canvas.paintSprites( g );
        }
    }

    /**
     * randomInt(100) below 50 picks BloodTreatment, otherwise XRayTreatment, both at the given
     * station level.
     */
    void startRandomTreatment( int stationLevel )
    {
        boolean bloodChosen = this.canvas.randomInt( 100 ) < 50;

        if ( bloodChosen )
        {
            minigame = new BloodTreatment( this, stationLevel, 2 );
        }
        else
        {
            minigame = new XRayTreatment( this, stationLevel, 5 );
        }
    }

    /**
     * Patient types 1 and 5 to 9 use the random pick. The new minigame then gets the patient
     * index, load and reset, in that order.
     */
    void startSelectedTreatment()
    {
        Patient patient = patients[selectedPatient];
        // The patient's type picks the minigame. The station's frame sets its level.
        int treatment = patient.type;
        int stationLevel = stations[patient.stationIndex].frame;

        switch ( treatment )
        {
            case 0:
                minigame = new PillTreatment( this, stationLevel, 0 );
                break;
            case 1:
                startRandomTreatment( stationLevel );
                break;
            case 2:
                minigame = new InjectionTreatment( this, stationLevel, 3 );
                break;
            case 3:
                minigame = new WoundMinigame( this, stationLevel, 4 );
                break;
            case 4:
                minigame = new HeadMinigame( this, stationLevel, 1 );
                break;
            case 5:
                startRandomTreatment( stationLevel );
                break;
            case 6:
                startRandomTreatment( stationLevel );
                break;
            case 7:
                startRandomTreatment( stationLevel );
                break;
            case 8:
                startRandomTreatment( stationLevel );
                break;
            case 9:
                startRandomTreatment( stationLevel );
                break;
            default:
                break;
        }

        minigame.patientIndex = selectedPatient;
        minigame.load();
        minigame.reset();
    }

    /**
     * Clearing blocked lets updateStationOccupancy count the patient's destination again.
     */
    void curePatient( int patientIndex )
    {
        System.out.println( "CURED CURRENT PATIENT: " + patientIndex );
        patients[patientIndex].setCured( true );
        patients[patientIndex].blocked = false;
    }

    /**
     * Moves to the stats state and banks any gain over the level's best. With a best of 300 and
     * money of 450, 150 goes to cashBonus and cash and the best becomes 450. Progress is saved
     * even when no star is earned.
     */
    void completeLevel()
    {
        gameState = 1;
        previousMoney = canvas.levelBest[GameEngine.levelIndex];
        int gain = money - previousMoney;

        if ( gain > 0 )
        {
            canvas.cashBonus += gain;
            canvas.cash += gain;
            canvas.levelBest[GameEngine.levelIndex] = money;
        }

        System.out.println( "level complete" );
        // Stars need money strictly above each threshold: with thresholds 100, 200 and 400, money
        // 200 earns one star. Stored stars are only ever raised.
        if ( money > scoreThresholds[1] )
        {
            // Checked before the stars are stored, so it means the first clear. The first clear of
            // a hospital's fifth level sets newlyUnlocked, and at level 24 it also sets
            // finalLevelBeaten.
            if ( canvas.levelStars[GameEngine.levelIndex] == 0 )
            {
                if ( GameEngine.levelIndex % 5 == 4 )
                {
                    newlyUnlocked = true;

                    if ( GameEngine.levelIndex / 5 == 4 )
                    {
                        finalLevelBeaten = true;
                    }
                }
            }

            if ( money > scoreThresholds[3] )
            {
                starRating = 3;

                if ( canvas.levelStars[GameEngine.levelIndex] < 3 )
                {
                    canvas.levelStars[GameEngine.levelIndex] = 3;
                }
            }
            else if ( money > scoreThresholds[2] )
            {
                starRating = 2;

                if ( canvas.levelStars[GameEngine.levelIndex] < 2 )
                {
                    canvas.levelStars[GameEngine.levelIndex] = 2;
                }
            }
            else
            {
                starRating = 1;

                if ( canvas.levelStars[GameEngine.levelIndex] < 1 )
                {
                    canvas.levelStars[GameEngine.levelIndex] = 1;
                }
            }

            // Clearing the furthest unlocked level advances levelIndex, capped at 24, and
            // unlockedLevel follows it.
            if ( canvas.unlockedLevel <= GameEngine.levelIndex )
            {
                if ( GameEngine.levelIndex < 24 )
                {
                    ++GameEngine.levelIndex;
                }

                canvas.unlockedLevel = GameEngine.levelIndex;
            }
        }
        else
        {
            starRating = 0;
        }
        canvas.saveToRms();
        canvas.markLevelSaved();
    }

    /**
     * Forwards the key only while a minigame is active.
     */
    public void handleEventInput( int keyCode )
    {
        if ( minigame != null && minigame.active )
        {
            minigame.onPoints( keyCode );
        }
    }

    /**
     * Shifts all effects one place left, dropping index 0, and stores the new effect at index 9.
     */
    public void addEffect( int x, int y )
    {
        for ( int index = 1; index < effects.length; ++index )
        {
            effects[index - 1] = effects[index];
        }

        effects[effects.length - 1] = new Effect( this, x, y );
    }

    public void paintEffects( Graphics g )
    {
        for ( int index = 0; index < effects.length; ++index )
        {
            if ( effects[index] != null && effects[index].active )
            {
                effects[index].paint( g, canvas.cameraX, canvas.cameraY );
            }
        }
    }

    public void updateEffects()
    {
        for ( int index = 0; index < effects.length; ++index )
        {
            if ( effects[index] != null && effects[index].active )
            {
                effects[index].update();
            }
        }
    }

    /**
     * Indices 0 to 5 map to text ids 111, 105, 107, 109, 113 and 115 in turn; any other index
     * gives "".
     */
    public String getInstructionText( int index )
    {
        String label = "";

        if ( index == 1 )
        {
            label = canvas.getText( 105 );
        }
        else if ( index == 2 )
        {
            label = canvas.getText( 107 );
        }
        else if ( index == 3 )
        {
            label = canvas.getText( 109 );
        }
        else if ( index == 0 )
        {
            label = canvas.getText( 111 );
        }
        else if ( index == 4 )
        {
            label = canvas.getText( 113 );
        }
        else if ( index == 5 )
        {
            label = canvas.getText( 115 );
        }

        return label;
    }

    public void scrollMap()
    {
        // Scrolling applies only with no minigame open and the shop still running. The camera is
        // clamped to the map.
        if ( canvas.swipeDeltaX != 0 && ( gameState == 0 && minigame == null || gameState == 10 && minigame == null || gameState == 7 ) && ( upgradeShop == null || !upgradeShop.finished ) )
        {
            // cameraX is clamped to 0..virtualWidth-screenWidth: on a 480-pixel map with a
            // 240-pixel screen, 0 to 240. When the screen is wider, maxX is negative and the
            // camera ends there.
            canvas.cameraX += canvas.swipeDeltaX;

            if ( canvas.cameraX < 0 )
            {
                canvas.cameraX = 0;
            }

            int maxX = canvas.virtualWidth - HospitalCanvas.screenWidth;

            if ( canvas.cameraX > maxX )
            {
                canvas.cameraX = maxX;
            }
        }

        if ( canvas.swipeDeltaY != 0 && ( gameState == 0 && minigame == null || gameState == 10 && minigame == null || gameState == 7 ) && ( upgradeShop == null || !upgradeShop.finished ) )
        {
            // cameraY is clamped the same way against the map height.
            canvas.cameraY += canvas.swipeDeltaY;

            if ( canvas.cameraY < 0 )
            {
                canvas.cameraY = 0;
            }

            int maxY = canvas.virtualHeight - HospitalCanvas.screenHeight;

            if ( canvas.cameraY > maxY )
            {
                canvas.cameraY = maxY;
            }
        }
    }

    /**
     * In the shop, a tap on the nurse picks her as stations.length before stations are tested.
     * Every station under the pointer is processed with no break, so with overlaps the last one
     * wins.
     */
    public void handleMapClick()
    {
        if ( ( gameState == 0 || gameState == 7 ) && stations != null )
        {
            boolean handled = false;

            if ( gameState == 7 )
            {
                StationSprite nurse = nurseStation;
                int left = nurse.getLeft() - canvas.cameraX;
                int top = nurse.getTop() - canvas.cameraY;
                int right = left + nurse.getSpriteWidth();
                int bottom = top + nurse.getSpriteHeight();

                if ( canvas.hitTest( left, top, right, bottom, 1 ) )
                {
                    upgradeShop.pickedStation = stations.length;

                    // The nurse is selected again unless the shop is finished and at stage 1.
                    if ( !upgradeShop.finished || upgradeShop.stage != 1 )
                    {
                        upgradeShop.select();
                    }

                    handled = true;
                }
            }

            if ( !handled )
            {
                for ( int stationIndex = 0; stationIndex < stations.length; ++stationIndex )
                {
                    StationSprite station = stations[stationIndex];

                    if ( station != null )
                    {
                        int left = station.getLeft() - canvas.cameraX;
                        int top = station.getTop() - canvas.cameraY;
                        int right = left + station.getSpriteWidth();
                        int bottom = top + station.getSpriteHeight();

                        if ( canvas.hitTest( left, top, right, bottom, 1 ) )
                        {
                            System.out.println( "clicked station index " + stationIndex + ", type " + station.sizeIndex );

                            if ( gameState == 7 )
                            {
                                upgradeShop.pickedStation = stationIndex;
                                upgradeShop.select();
                            }
                            else if ( gameState == 0 )
                            {
                                // With the nurse selected, tapping a size-2 station assigns her to
                                // the doctor whose stationIndex matches, the last match if several
                                // do.
                                if ( selectionMode == 2 )
                                {
                                    if ( stations[stationIndex].sizeIndex == 2 )
                                    {
                                        doctorCursor = -1;

                                        for ( int doctor = 0; doctor < doctorStations.length; ++doctor )
                                        {
                                            if ( doctorStations[doctor].stationIndex == stationIndex )
                                            {
                                                doctorCursor = doctor;
                                            }
                                        }

                                        if ( doctorCursor > -1 )
                                        {
                                            selectedDoctor = doctorCursor;
                                        }
                                    }
                                }
                                else if ( selectedPatient > -1 )
                                {
                                    Patient patient = patients[selectedPatient];
                                    int[] validStations = patient.getValidStations();
                                    boolean allowed = false;

                                    // The valid list ends at the first -1. The station must appear
                                    // before it and the patient must be standing still.
                                    for ( int valid = 0; valid < validStations.length && validStations[valid] != -1; ++valid )
                                    {
                                        if ( validStations[valid] == stationIndex && !patient.moving )
                                        {
                                            allowed = true;
                                        }
                                    }

                                    if ( allowed )
                                    {
                                        patient.chosenStation = stationIndex;
                                        setPendingStation( stationIndex );
                                        finishSelection();
                                        System.out.println( "SENDING PATIENT " + selectedPatient + " TO STATION " + stationIndex );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stamps the tap so updateGame clears the highlight 250 ms later.
     */
    public void setPendingStation( int stationIndex )
    {
        pendingStation = stationIndex;
        hasPendingStation = true;
        lastTouchTime = GameEngine.currentTime();
    }

    /**
     * A hit also sets the selected patient's chosen station, so callers only need to send the
     * patient.
     */
    public boolean isStationPressed( int stationIndex )
    {
        boolean pressed = false;

        if ( canvas.hasPointerInput() && stations != null )
        {
            StationSprite station = stations[stationIndex];

            if ( station != null )
            {
                int left = station.getLeft() - canvas.cameraX;
                int top = station.getTop() - canvas.cameraY;
                int right = left + station.getSpriteWidth();
                int bottom = top + station.getSpriteHeight();

                if ( canvas.hitTest( left, top, right, bottom, 1 ) && selectedPatient > -1 )
                {
                    patients[selectedPatient].chosenStation = stationIndex;
                    pressed = true;
                }
            }
        }

        return pressed;
    }

    /**
     * Ignores taps on the side borders. A tap on the nurse selects her; otherwise each arrived,
     * unfailed patient under the pointer is selected, the last overlap winning, and a leaving one
     * starts its treatment.
     */
    public void handlePatientTap()
    {
        if ( canvas.pointerX > leftBorderWidth && canvas.pointerX < HospitalCanvas.screenWidth - leftBorderWidth && gameState == 0 && patients != null )
        {
            boolean handled = false;

            if ( nurseStation.frame > 0 )
            {
                int targetX = getCurrentTarget().x;
                int targetY = getCurrentTarget().y;
                // The nurse's hit box is 35 by 63 pixels above her foot point. With the target at
                // (200,300) and the camera at (50,100), it spans x 133 to 168 and y 137 to 200.
                int left = targetX - 17 - canvas.cameraX;
                int top = targetY - 63 - canvas.cameraY;

                if ( canvas.hitTest( left, top, left + 35, top + 63, 1 ) )
                {
                    handled = true;
                    selectionMode = 2;
                    selectedPatient = -1;
                    canvas.clearInput();
                }
            }

            if ( !handled )
            {
                for ( int index = 0; index < patients.length; ++index )
                {
                    Patient patient = patients[index];

                    if ( patient != null && patient.arrived && !patient.failed )
                    {
                        int left = patient.getLeft() - canvas.cameraX;
                        int top = patient.getTop() - canvas.cameraY;
                        int right = left + patient.getSpriteWidth();
                        int bottom = top + patient.getSpriteHeight();

                        if ( canvas.hitTest( left, top, right, bottom, 1 ) )
                        {
                            selectedPatient = index;
                            selectionMode = 0;

                            if ( patients[selectedPatient].leaving )
                            {
                                patients[selectedPatient].blocked = true;
                                startSelectedTreatment();
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean hasStationInput( int stationIndex )
    {
        boolean pressed = false;

        return pressed;
    }

    /**
     * Sends the selected patient to its chosen station, recentres on it and returns to patient
     * mode. selectedPatient must be 0 or more.
     */
    void finishSelection()
    {
        patients[selectedPatient].dropTarget();
        canvas.panCamera( patients[selectedPatient].curX, patients[selectedPatient].curY );
        patientSelected = true;
        selectionMode = 0;
    }
}
