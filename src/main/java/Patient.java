/*
 * Moves one hospital patient along the ward's node graph from station to station, times each
 * treatment stage, drains and restores patience, and paints the patient with a mood strip and a
 * stage bubble. update() calls moveAlongPath() on each frame; that call starts walks, steps along
 * the path, and hands off to arriveAtStation() and updateTreatment(). Stations are reserved by
 * writing patientId into the shared HospitalLevel station and waiting-slot arrays, which other
 * patients read through canUseStation(). A player-chosen station flows from
 * nextStation()/previousStation() into chosenStation, then through dropTarget() into destination,
 * which moveAlongPath() acts on.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Patient {

	boolean arrived = false;
	//animation stuff
	int arrivalTime = 0;
	boolean cured = false;
	SpriteSheet bodySprite;
	SpriteSheet faceSprite;
	SpriteSheet curedHeadSprite;
	/**
	 * Indexed by animState, the same index as frameSequences: the head frame paint() draws with
	 * each row.
	 */
	static final int[] headFrames = { 2, 3, 1, 0, 5, 4, 0 };

	/**
	 * Rows are animState values: 0 to 3 are walking cycles with each body frame held for two
	 * updates, and rows 4 to 6 hold one still frame each.
	 */
	static final int[][] frameSequences = { { 6, 6, 7, 7, 8, 8 }, // right
	{ 9, 9, 10, 10, 11, 11 }, // left
			{ 3, 3, 4, 4, 5, 5 }, // up
			{ 0, 0, 1, 1, 2, 2 }, // down
			{ 13 },
			{ 12 },
			{ 4 } };

	/**
	 * Row into frameSequences and headFrames; setFrame() is the only writer.
	 */
	int animState = 0;
	int frameIndex = 0;
	int frameId = 0;
	int headFrameId = 0;

	/**
	 * Indexed by type, so it needs an entry for every body/head sprite index a patient can be
	 * built with.
	 */
	static final boolean[] maleBody = { false, true, false, true, true, true,
			true, false, false, true };

	/**
	 * Row is type, column is treatment stage; nextStage() skips any stage marked false here,
	 * and column 7 must stay true so the loop always ends.
	 */
	static final boolean[][] stageAllowed = {
			{ true, true, true, false, true, false, true, true },
			{ true, true, true, false, true, true, true, true },
			{ true, true, true, false, true, false, true, true },
			{ true, true, true, false, true, false, true, true },
			{ true, true, true, false, true, true, true, true },
			{ true, true, true, false, true, false, true, true },
			{ true, true, true, true, true, true, true, true },
			{ true, true, true, false, true, true, true, true },
			{ true, true, true, true, true, true, true, true },
			{ true, true, true, true, true, false, true, true },

	};

	/* Drawing Info */
	HospitalLevel ward;

	/**
	 * Position at the end of the last update(); update() compares it with curX/curY to choose the
	 * walking direction.
	 */
	int lastX = 0;
	int lastY = 0;
	/* Path Info */
	Vector path = null;

	int curX;
	int curY;
	int targetX;
	int targetY;
	/**
	 * Pay collected from doctor visits, added to the star bonus on discharge.
	 */
	int accruedPay;

	/**
	 * Station currently highlighted by station cycling; -1 when none, and dropTarget() clears it
	 * on every path except its two early returns.
	 */
	int chosenStation;

	/* Treatment Info */
	int treatmentStage;
	/**
	 * The stage that just finished, written only when a treatment ends.
	 */
	int prevStage;

	/* States */
	boolean visible;
	boolean active;
	int destination;
	int stationIndex;
	long treatmentStartTime;
	long treatmentEndTime;
	boolean inTreatment;
	boolean leaving;
	boolean blocked;
	boolean wantsStation;
	boolean failed;
	/**
	 * Ranges from below 0 up to 1000000; addPatience() clamps the top, and a value under 0 fails
	 * the patient.
	 */
	int patience;
	/**
	 * Treatment progress in eighths, from 0 to 7, used to select the pie frame.
	 */
	int progressTicks;
	boolean moving;
	int doctorIndex;
	int couchIndex;
	int type;
	int currentStation;
	/**
	 * The node that path searches start from: the first node after reset, then the node the
	 * patient was heading to when a walk was replaced.
	 */
	int pathTargetIndex;
	int patientId;

	/* Constructor */
	public Patient(HospitalLevel level, int type, int patientId, int arrivalTime) {
		this.arrivalTime = arrivalTime;
		ward = level;
		this.type = type;
		this.patientId = patientId;
		// Body and head sprites are looked up by type, so type must be a valid index into both
		// canvas arrays and into maleBody and stageAllowed.
		bodySprite = ward.canvas.bodies[type];
		faceSprite = ward.canvas.heads[type];

		if (maleBody[type])
			curedHeadSprite = ward.canvas.curedMaleHead;
		else
			curedHeadSprite = ward.canvas.curedFemaleHead;

		// reset() reads ward.nodeCoords and ward.exitNode, so ward must be set before this call.
		reset();
	}

	/* Reset patient state */
	public void reset() {
		arrived = false;
		treatmentStage = 1;
		prevStage = -1;
		inTreatment = false;

		// New patients start on the exit node, hidden until made visible.
		curX = ward.nodeCoords[ward.exitNode].x;
		curY = ward.nodeCoords[ward.exitNode].y;

		targetX = curX;
		targetY = curY;

		leaving = false;
		wantsStation = true;

		visible = false;
		active = true;
		failed = false;
		blocked = false;
		cured = false;
		// Full patience; stars and mood frames are computed as fractions of 1000000.
		patience = 1000000;
		pathTargetIndex = ward.firstNode;

		currentStation = -1;
		stationIndex = -1;
		destination = -1;
		path = null;

		accruedPay = 0;
		chosenStation = -1;
		moving = false;
		progressTicks = 0;

		doctorIndex = 0;
		couchIndex = -1;
	}

	/* Drop patient at the highlighted station */
	public void dropTarget() {
		// A drop is accepted only when the patient is not walking and is not parked in a waiting
		// slot numbered 1 or higher.
		if (chosenStation > -1 && currentStation < 1 && !moving) {
			// The station is already reserved for this patient, so nothing changes.
			if (ward.stations[chosenStation].targetIndex == patientId) {
				return;
			} else if ((chosenStation > 2)
					&& (chosenStation < (3 + ward.chairCount))) {
				// Stations 3 to 2+chairCount are refused outright while another patient holds
				// them.
				if (ward.stations[chosenStation].targetIndex > -1) {
					return;
				}
			} else {
				// Other stations above 2 that are taken are still accepted, but wantsStation makes
				// moveAlongPath() retry startMoving() until canUseStation() passes.
				if ((ward.stations[chosenStation].targetIndex > -1)
						&& chosenStation > 2) {
					wantsStation = true;
				}
			}

			destination = chosenStation;

		}
		chosenStation = -1;
	}

	/* Update Function */
	public void update() {

		try {
			if (!active)
				return;

			// Reaching the exit node inside moveAlongPath() sets active to false, so the check is
			// repeated before animating.
			moveAlongPath();

			if (!active)
				return;

			if (leaving) {
				setFrame(6, true);
			} else {
				if (((targetX != curX) || (targetY != curY)) && !inTreatment
						&& !wantsStation) {
					// Horizontal movement picks row 0 or 1, then any vertical movement overrides
					// it with row 3 or 2, so diagonal steps show the up or down cycle.
					if (curX > lastX)

						setFrame(0, false);
					else if (curX < lastX) {
						setFrame(1, false);
					}

					if (curY > lastY) {
						setFrame(3, false);
					} else if (curY < lastY) {
						setFrame(2, false);
					}
				} else {
					// Standing with no destination and no waiting slot leaves the current row
					// unchanged.
					if ((destination == -1) && (currentStation <= -1)) {

					} else {
						int target;
						// While waiting or being treated the pose comes from the station the
						// patient stands on; otherwise it comes from the waiting slot or the
						// destination.
						if (wantsStation || inTreatment) {
							target = stationIndex;
						} else {
							if (currentStation > -1) {
								target = currentStation;
							} else {
								target = destination;
							}
						}
						// A station's pose is the animation row used there, so stations drive
						// the patient's animation.
						setFrame(ward.stations[target].pose, true);
					}
				}

				// Advances every update, so walking rows play their frames in pairs at the update
				// rate.
				advanceFrame();
			}

			lastX = curX;
			lastY = curY;
		} catch (Exception e) {
			System.out.println("exception in update patient,id=" + patientId
					+ ":" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Adjusts patience only while the patient is idle, not failed or blocked, and not yet at stage
	 * 7. The failure check and the top clamp run on every call, so a patience already below 0
	 * fails even when the adjustment itself is skipped.
	 */
	public void addPatience(int patienceAdjust) {
		if (!inTreatment && !failed && !blocked && treatmentStage < 7) {
			patience += patienceAdjust;
		}

		if (patience < 0 && !failed) {
			failTreatment();
		} else {
			if (patience > 1000000) {
				patience = 1000000;
			}
		}
	}

	/* Keep moving between nodes */
	public void moveAlongPath() {

		// A new destination set by dropTarget() starts the walk here unless the patient is already
		// moving or is waiting for a station.
		if (destination > -1 && (destination != stationIndex) && !wantsStation
				&& !moving) {
			startMoving();
		}

		// Patience drains at the base rate from patienceLoss[0]. A patient standing still at a
		// station from 3 to 2+chairCount drains at the rate indexed by that station's frame.
		int loss = TreatmentTable.patienceLoss[0];

		if (!moving && ((stationIndex > 2)
				&& (stationIndex < (3 + ward.chairCount)))) {
			loss = TreatmentTable.patienceLoss[ward.stations[stationIndex].frame];
		}

		if (inTreatment) {
			updateTreatment();
		}

		// Drain is the frame time in ms multiplied by the rate, for example 40 ms at rate 10
		// removes 400. It is skipped for frames of 1000 ms or longer.
		if (!ward.paused && GameEngine.timeEnabled
				&& ward.canvas.lastFrameDuration < 1000)
			addPatience((int) -ward.canvas.lastFrameDuration * loss);

		if (!inTreatment && !leaving) {
			// Retries the reservation on each update until startMoving() gets the station.
			if (wantsStation && currentStation < 1) {
				startMoving();
			}

			int xDiff = targetX - curX;
			int yDiff = targetY - curY;

			int nextNode = -1;
			int nextX = 0;
			int nextY = 0;
			int travelX = xDiff;
			int travelY = yDiff;

			// Steering aims at the head node of the path. With no path the patient jumps straight
			// to the target in one update.
			if ((path != null) && (path.size() > 0)) {
				nextNode = ((Integer) path.elementAt(0)).intValue();
				nextX = ward.nodeCoords[nextNode].x;
				nextY = ward.nodeCoords[nextNode].y;
				travelX = nextX - curX;
				travelY = nextY - curY;

				stationIndex = -1;
			} else {
				if (xDiff != 0 || yDiff != 0) {
					curX = targetX;
					curY = targetY;
				}
			}

			// Steps 2 pixels per axis per update and snaps onto the node once less than 3 pixels
			// remain before the step. For example, travelX 5 moves +2, then travelX 3 moves +2,
			// then travelX 1 moves +2 and snaps to nextX.
			if (nextNode > -1) {
				if (travelX > 0) {
					curX += 2;
				} else if (travelX < 0) {
					curX -= 2;
				}

				if (Math.abs(travelX) < 3) {
					curX = nextX;
				}

				if (travelY > 0) {
					curY += 2;
				} else if (travelY < 0) {
					curY -= 2;
				}

				if (Math.abs(travelY) < 3) {
					curY = nextY;
				}
				// A node counts as reached within 2 pixels on both axes. It is then popped from
				// the path, unless it is the exit node, which retires the patient.
				if (Math.abs(nextX - curX) <= 2
						&& Math.abs(nextY - curY) <= 2) {
					pathTargetIndex = ((Integer) path.elementAt(0)).intValue();

					if (pathTargetIndex == ward.exitNode) {
						active = false;

						if (ward.isLevelComplete()) {
							return;
						}

						// If the retiring patient is selected, selection passes to the next
						// patient and selectionMode goes back to 0.
						if (ward.selectedPatient > -1 && ward.patients[ward.selectedPatient] == this) {
								ward.selectNextPatient();
								ward.selectionMode = 0;
						}

						return;
					} else {
						path.removeElementAt(0);
					}
				}

				// The path has been consumed and the target is within 2 pixels, so the patient has
				// arrived.
				if (Math.abs(targetX - curX) <= 2
						&& Math.abs(targetY - curY) <= 2
						&& !wantsStation) {
					if (path.size() == 0) {
						arriveAtStation();
					}
				}
			}
		}

		if (moving) {
			if (targetX - curX == 0 && targetY - curY == 0) {
				arriveAtStation();
			}
		}
	}

	/**
	 * Reserves the destination and builds a path to it. It returns false only when no waiting slot
	 * is free. When the destination is in use by someone else, it sets wantsStation so the caller
	 * keeps retrying.
	 */
	private boolean startMoving() {

		if (destination > -1 && canUseStation(destination)) {
			moving = true;
			System.out.println("start moving");
			wantsStation = false;
			// Leaving waiting slot 0 for a real station frees that slot for the next arrival.
			if ((currentStation == 0) && (destination != 0)) {
				System.out
						.println("patient " + patientId + "going to "
								+ destination);
				ward.waitingSlots[currentStation] = -1;
				currentStation = -1;
			}

			// Destination 0 means the reception queue. addPatientToSlot() returns the slot index,
			// which then serves as both destination and currentStation and as a node index for the
			// coordinates.
			if (destination == 0) {
				destination = ward.addPatientToSlot(patientId);
				currentStation = destination;

				if (currentStation == -1) {
					return false;
				}
			} else {
				currentStation = -1;
				if (destination < ward.stations.length) {
					ward.stations[destination].targetIndex = patientId;
				}
			}
			targetX = ward.nodeCoords[destination].x;
			targetY = ward.nodeCoords[destination].y;

			// Any walk in progress is abandoned, and its next node becomes the start of the new
			// search.
			if (path != null && path.size() > 0) {
				pathTargetIndex = ((Integer) path.elementAt(0)).intValue();
				path = null;
			}

			if (!inTreatment) {
				stationIndex = -1;
			}

			setPathTo(destination);
		} else {
			wantsStation = true;
		}
		return true;
	}

	/**
	 * Handles reaching a target. Which branch runs depends on the kind of target and on
	 * treatmentStage, and that branch either starts treatment, starts leaving, or just parks the
	 * patient.
	 */
	private void arriveAtStation() {
		// The first arrival of patient 0 selects it when nothing is selected yet.
		if(!arrived && patientId == 0 && ward.selectedPatient == -1){
			ward.selectedPatient = 0;
		}
		
		arrived = true;
		moving = false;
		System.out.println("patient " + patientId + " arrived");
		curX = targetX;
		curY = targetY;

		if (currentStation > -1) {
			stationIndex = currentStation;
		} else {
			stationIndex = destination;
		}

		// Stations from 3 to 2+chairCount start nothing here; the patient just waits there,
		// draining patience at that station's rate.
		if (destination < 3 || (destination > (2 + ward.chairCount))) {

			if (destination == 0) {
				// Only the patient in waiting slot 0 is treated at reception; the others wait in
				// line.
				if (currentStation == 0) {
					beginTreatment();
				}
			} else if (treatmentStage == 2) {
				// Finds the doctor station the patient stands on and records its linked station,
				// which getValidStations() later offers as the only stage-3 choice.
				for (int i = 0; i < ward.doctorStations.length; i++) {
					if (stationIndex == ward.doctorStations[i].stationIndex) {
						doctorIndex = i;
						couchIndex = ward.doctorStations[i].linkedStation;
						System.out
								.println("****************setting doctor no "
										+ doctorIndex + " for patient "
										+ patientId);
						break;
					} else {
						if (doctorIndex == -1) {
							System.out
									.println("****************panic doctor no "
											+ doctorIndex + " for patient "
											+ patientId);
						}
					}
				}

				if (doctorIndex > -1) {
					accruedPay += ward.doctorStations[doctorIndex]
							.payFor(type);
				} else {
					System.out.println("PANIC!!!! cant find doctor");
				}

				beginTreatment();
			} else {
				// At stage 4 the patient is marked leaving, which paint() shows as the minigame
				// icon instead of the body.
				if (treatmentStage == 4) {
					leaving = true;
				} else if (currentStation < 1) {
					beginTreatment();
				}
			}
		}

		if (!leaving) {
			if (patientId == ward.selectedPatient
					&& ward.selectionMode == 1) {
				ward.selectionMode = 0;
			}
		}
	}

	/**
	 * Called on each update during treatment. When the end time has passed it advances the stage
	 * and restores 300000 patience. Before that it turns elapsed time into progressTicks, for
	 * example 1500 ms of a 4000 ms treatment gives 8*1500/4000 = 3.
	 */
	private void updateTreatment() {
		if (GameEngine.currentTime() > treatmentEndTime) {
			inTreatment = false;
			prevStage = treatmentStage;
			treatmentStage = nextStage(treatmentStage);

			addPatience(300000);

			// Stage 7 means discharge: the patient walks to the exit and the ward is paid.
			if (treatmentStage == 7) {
				System.out.println("successfull treatment");
				destination = ward.exitNode;
				targetX = ward.nodeCoords[ward.exitNode].x;
				targetY = ward.nodeCoords[ward.exitNode].y;

				if (path != null) {
					if (path.size() > 0) {
						pathTargetIndex = ((Integer) path.elementAt(0))
								.intValue();
						path = null;
					}
				}

				setPathTo(destination);

				// Stars run from 0 to 4. For example, patience 650000 gives 3250000/1000000 = 3,
				// and full patience would give 5, which is capped to 4.
				int stars = (patience * 5) / 1000000;
				if (stars > 4) {
					stars = 4;
				}

				int payment = accruedPay + BonusTable.bonuses[stars];

				ward.money += payment;

				if (currentStation > -1) {
					ward.waitingSlots[currentStation] = -1;
					currentStation = -1;
				}

				ward.curedCount++;
			}

			System.out.println("Treatment Stage = " + treatmentStage);
		} else {
			progressTicks = (int) (8 * (GameEngine.currentTime() - treatmentStartTime) / (treatmentEndTime - treatmentStartTime));
		}
	}

	/**
	 * Always moves at least one stage forward. It skips stages this type does not allow and stages
	 * the ward has no stations for, and it relies on some later stage passing both tests.
	 */
	private int nextStage(int pNextTreatmentStage) {
		do {
			pNextTreatmentStage++;
		} while (!stageAllowed[type][pNextTreatmentStage]
				|| ward.treatmentStages[pNextTreatmentStage] == null);

		System.out.println("end treatment stage " + pNextTreatmentStage);

		return pNextTreatmentStage;
	}

	public int selectNextStation() {
		chosenStation = -1;

		return nextStation();
	}

	/**
	 * Cycles forward through the -1-terminated list, wrapping from the last entry to the first; an
	 * unknown or unset choice starts at the first. For example, with [5, 7, 9, -1] and chosen 9,
	 * the choice wraps to 5. An empty list returns -1 and leaves chosenStation unchanged.
	 */
	public int nextStation() {
		int[] validStations = getValidStations();

		int currentIndex = -1;
		int lastIndex = -1;

		for (int i = 0; i < validStations.length; i++) {
			if (validStations[i] == -1) {
				lastIndex = i - 1;
				break;
			} else {
				if (chosenStation > -1 && chosenStation == validStations[i]) {
					currentIndex = i;
				}
			}
		}

		if (lastIndex == -1) {
			return -1;
		}

		if (currentIndex == -1 || currentIndex == lastIndex) {
			chosenStation = validStations[0];
		} else {
			chosenStation = validStations[currentIndex + 1];
		}

		return chosenStation;
	}

	/**
	 * Mirror of nextStation(): steps backward and wraps from the first entry, or from an unset
	 * choice, to the last.
	 */
	public int previousStation() {
		int[] validStations = getValidStations();

		int currentIndex = -1;
		int lastIndex = -1;

		for (int i = 0; i < validStations.length; i++) {
			if (validStations[i] == -1) {
				lastIndex = i - 1;
				break;
			} else {
				if (chosenStation > -1 && chosenStation == validStations[i]) {
					currentIndex = i;
				}
			}
		}

		if (lastIndex == -1) {
			return -1;
		}

		if (currentIndex == -1 || currentIndex == 0) {
			chosenStation = validStations[lastIndex];
		} else {
			chosenStation = validStations[currentIndex - 1];
		}

		return chosenStation;
	}

	/**
	 * Station 0, the queue, is refused only when waiting slot 2 is taken. The exit node is always
	 * usable. Any other station is usable when unreserved or reserved by this patient.
	 */
	public boolean canUseStation(int station) {
		if (station == 0) {
			if (ward.waitingSlots[2] > -1) {
				return false;
			} else {
				return true;
			}
		} else {
			if (station != ward.exitNode
					&& ward.stations[station].targetIndex >= 0
					&& ward.stations[station].targetIndex != patientId) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Builds a list of at most 30 station indices, ended by -1. A leaving patient gets the empty
	 * list.
	 */
	public int[] getValidStations() {
		System.out.println("get valid list");
		int[] validStations = new int[30];

		validStations[0] = -1;

		int validIndex = 0;

		int stage = treatmentStage;

		if (leaving) {
			return validStations;
		}

		// During treatment the list previews the stage that follows the current one.
		if (inTreatment) {
			stage = nextStage(treatmentStage);
		}

		if (stage == 3 && couchIndex > -1) {
			System.out.println("Couch detected");
			validStations[validIndex++] = couchIndex;
			validStations[validIndex] = -1;
			return validStations;
		}

		boolean fullyOccupied = false;

		int[] stageStations = ward.treatmentStages[stage];
		int sIndex = 0;

		// A patient already at, or heading to, a station from 3 to 2+chairCount is not offered
		// ward.freeStationIndex again.
		if (((destination > 2) && (destination < (3 + ward.chairCount)))
				|| (((stationIndex > 2) && (stationIndex < (3 + ward.chairCount))))) {
			fullyOccupied = true;
		}

		// Offers the stage's stations whose frame is above 0, leaving out the exit node and the
		// current destination.
		for (sIndex = 0; sIndex < stageStations.length; sIndex++) {
			if (stageStations[sIndex] != ward.exitNode && (ward.stations[stageStations[sIndex]].frame > 0)
					&& stageStations[sIndex] != destination) {
				validStations[validIndex++] = stageStations[sIndex];
			}
		}
		if (!fullyOccupied && stageStations[0] != ward.exitNode && ward.freeStationIndex > -1) {
			validStations[validIndex++] = ward.freeStationIndex;
		}
		validStations[validIndex] = -1;
		return validStations;
	}

	/**
	 * Reports -1 for failed or inactive patients, so only live routes are exposed.
	 */
	int getDestination() {
		int dest = -1;

		if (destination >= 0 && !failed && active) {
			dest = destination;
		}

		return dest;

	}

	void beginTreatment() {
		inTreatment = true;
		treatmentStartTime = GameEngine.currentTime();
		int station = stationIndex;

		// Waiting slots and stations 0 to 2 time the treatment with the frame of station 0.
		if (currentStation > -1 || station < 3) {
			station = 0;
		}

		System.out.println("station index=" + station);

		int frame = ward.stations[station].frame;
		// Duration is stage time scaled by a percentage, for example 10000 * 80 / 100 = 8000 ms.
		// Stage 2 always applies doctorBonus[2], and stage 3 applies it only when doctorIndex
		// matches the selected doctor.
		int duration = (TreatmentTable.stageDuration[treatmentStage] * TreatmentTable.stationFactor[frame]) / 100;
		if (treatmentStage == 2
				|| (treatmentStage == 3 && doctorIndex == ward.selectedDoctor)) {
			duration = (duration * TreatmentTable.doctorBonus[2]) / 100;
		}
		treatmentEndTime = treatmentStartTime + duration;
	}

	void setPathTo(int dest) {
		System.out.println("Patient " + patientId + " SETTING PATH TO "
				+ dest);
		// If the search fails the path stays null, and moveAlongPath() then jumps the patient
		// straight to targetX/targetY.
		path = null;
		int[] freePath = findPath(pathTargetIndex, dest, ward.nodeLinks);

		if (freePath != null && freePath.length > 0) {
			path = new Vector();
			for (int i = 0; i < freePath.length; i++) {
				path.addElement(new Integer(freePath[i]));

			}
		}
	}

	int[] findPath(int start, int dest, int[][] junctionLinks) {
		PathFinder finder = new PathFinder(junctionLinks);
		// The finder receives the destination first and the start second.
		int[] finalPath = finder.find(dest, start);
		if (finalPath == null) {
			System.out.println("PATH IS NULL");
		}
		return finalPath;
	}

	/**
	 * Restarts the row only when it changes or when reset is forced. update() forces it for
	 * leaving and station poses on each frame.
	 */
	public void setFrame(int state, boolean reset) {
		if (reset || animState != state) {
			animState = state;
			frameIndex = 0;
			frameId = frameSequences[animState][frameIndex];
			headFrameId = headFrames[animState];
		}
	}

	void advanceFrame() {
		if (animState > -1) {
			frameIndex++;
			if (frameIndex >= frameSequences[animState].length) {
				frameIndex = 0;
			}
			frameId = frameSequences[animState][frameIndex];
		}
	}

	/**
	 * Abandons treatment: it frees any waiting slot and walks the patient to the exit. The patient
	 * cannot return, because failed blocks further patience changes and hides the mood and bubble.
	 */
	void failTreatment() {
		wantsStation = false;
		failed = true;
		inTreatment = false;
		leaving = false;

		if (currentStation > -1) {
			ward.waitingSlots[currentStation] = -1;
			currentStation = -1;
		}

		moving = true;
		targetX = ward.nodeCoords[ward.exitNode].x;
		targetY = ward.nodeCoords[ward.exitNode].y;

		if (path != null && path.size() > 0) {
			pathTargetIndex = ((Integer) path.elementAt(0)).intValue();
			path = null;
		}

		setPathTo(ward.exitNode);
		if (ward.selectedPatient > -1 && ward.patients[ward.selectedPatient] == this && !ward.paused) {
			ward.selectNextPatient();
			ward.selectionMode = 0;
		}

		System.out.println("failed treatment");
	}

	void paint(Graphics g, int scrollX, int scrollY) {
		if (!active || !visible) {
			return;
		}

		int bodyFrame = frameId;
		// The head frame comes from headFrameId, the headFrames entry of the current row.
		int headFrame = headFrameId;

		// Anchors the sprite at bottom-centre: curX is the horizontal middle and curY sits 2
		// pixels above the frame's bottom edge.
		int x = curX - scrollX - bodySprite.frameWidth / 2;
		int y;

		y = curY - scrollY - bodySprite.frameHeight + 2;

		// The single-frame rows 4 and 5 show frames 13 and 12, which are drawn 10 pixels to the
		// side and 2 pixels higher.
		if (frameId == 12) {
			x += 10;
			y -= 2;
		}

		if (frameId == 13) {
			x -= 10;
			y -= 2;
		}

		boolean draw = true;

		if (leaving) {
			g.drawImage(ward.canvas.minigameIcon, x
					+ bodySprite.frameWidth / 2, y, 0);
			draw = false;
		}

		if ((inTreatment && (treatmentStage == 4))) {
			draw = false;
		}

		// Stations with sizeIndex 4 hide the patient's body.
		if (stationIndex > -1) {
			if (ward.stations[stationIndex].sizeIndex == 4) {
				draw = false;
			}
		}

		if (draw) {
			bodySprite.drawFrame(g, bodyFrame, x, y, false);

			if (cured) {
				curedHeadSprite.drawFrame(g, headFrame, x, y, false);
			} else {
				faceSprite.drawFrame(g, headFrame, x, y, false);
			}
		}

		if (!failed) {
			Image moodImage = ward.canvas.moodImage;

			// Picks one of 5 mood frames. For example, patience 1000000 gives 4999995/1000000 = 4,
			// and 200000 gives 0.
			int moodFrame = ((patience - 1) * 5) / 1000000;
			int moodWidth = moodImage.getWidth() / 5;

			HospitalCanvas.drawClipped(g, moodImage, x
					+ (bodySprite.frameWidth - moodWidth) / 2, y
					+ bodySprite.frameHeight * 3 / 4, moodFrame * moodWidth, 0,
					((moodFrame + 1) * moodWidth), moodImage.getHeight());

			Image treatmentBubble = ward.canvas.bubbleImage;
			Image pie = ward.canvas.pieImage;
			Image registrationIcon = ward.canvas.receptionImage;
			Image doctorIcon = ward.canvas.doctorImage;
			Image docBedIcon = ward.canvas.docBedImage;
			Image xrayIcon = ward.canvas.xrayImage;
			Image wardIcon = ward.canvas.wardImage;
			Image cashBoxIcon = ward.canvas.cashImage;

			int xOffset = x + bodySprite.frameWidth / 2
					+ bodySprite.frameWidth / 10;
			int yOffset = y - treatmentBubble.getHeight() + 3;

			int centerOffset = treatmentBubble.getHeight() * 2 / 3 / 2;

			if (inTreatment) {

				// The pie image is a strip of 8 frames, and progressTicks selects which one is
				// drawn.
				int pieLeft = progressTicks * pie.getWidth() / 8;

				HospitalCanvas.drawClipped(g, pie, xOffset
						- treatmentBubble.getWidth() / 2, yOffset, pieLeft, 0,
						pieLeft + pie.getWidth() / 8, pie.getHeight());
			} else if (!leaving && arrived) {

				// The bubble shows the icon of the stage the patient is waiting for; nothing is
				// drawn from stage 7 on.
				if (treatmentStage < 7) {
					g
							.drawImage(treatmentBubble, xOffset, yOffset,
									Graphics.HCENTER | Graphics.TOP);
				}

				switch (treatmentStage) {
				case 1:// 1 checkin
					g.drawImage(registrationIcon, xOffset, yOffset
							+ centerOffset, Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 2:// 2 doctor
					g.drawImage(doctorIcon, xOffset, yOffset + centerOffset,
							Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 3:// 3 doc wait
					g.drawImage(docBedIcon, xOffset, yOffset + centerOffset,
							Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 4:// 4 xray
					g.drawImage(xrayIcon, xOffset, yOffset + centerOffset,
							Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 5:// 5 ward
					g.drawImage(wardIcon, xOffset, yOffset + centerOffset,
							Graphics.HCENTER | Graphics.VCENTER);
					break;
				case 6:// 6 pay
					g.drawImage(cashBoxIcon, xOffset, yOffset + centerOffset,
							Graphics.HCENTER | Graphics.VCENTER);
					break;
				}
			}
		}
	}

	/**
	 * Sends the patient to a waiting slot: it makes the slot both currentStation and destination
	 * and paths there without checking any reservation.
	 */
	void moveTo(int slot) {
		currentStation = slot;

		destination = currentStation;

		targetX = ward.nodeCoords[destination].x;

		targetY = ward.nodeCoords[destination].y;

		moving = true;
		if (path != null && path.size() > 0) {
			pathTargetIndex = ((Integer) path.elementAt(0)).intValue();
			path = null;
		}

		if (!inTreatment) {
			stationIndex = -1;
		}

		setPathTo( destination);
	}

	public void setCured(boolean c) {
		cured = c;
	}

	/**
	 * Fixed hit box size, independent of the sprite sheet frames.
	 */
	public int getSpriteWidth() {
		return 35;
	}

	public int getSpriteHeight() {
		return 63;
	}

	/**
	 * Hit box is anchored at bottom-centre like paint(): curX is the middle and curY the bottom.
	 */
	public int getLeft() {
		return curX - getSpriteWidth() / 2;
	}

	public int getTop() {
		return curY - getSpriteHeight();
	}
}
