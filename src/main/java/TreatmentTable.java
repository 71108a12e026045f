/**
 * Timing of treatments and the drain on a patient's patience.
 */
public class TreatmentTable {
	/**
	 * Patience lost per millisecond: index 0 while standing or walking, then by the frame (bought
	 * level) of the chair the patient sits on; better chairs drain less.
	 */
	static final int[] patienceLoss = { 12, 9, 7, 5, 4, 3 };

	/**
	 * Milliseconds each treatment stage takes, by stage: 1 reception, 2 doctor, 3 couch, 4 after
	 * the minigame, 5 ward, 6 cashier.
	 */
	static final int[] stageDuration = { 0, 3000, 5000, 5000, 2000, 6000, 2500, 0 };

	/**
	 * Percent of the stage time by the frame (bought level) of the station; upgraded stations
	 * treat faster.
	 */
	static final int[] stationFactor = { 100, 100, 80, 65, 50, 40 };

	/**
	 * Percent of the time with a doctor: index 2 is used for the doctor's own stage and for the
	 * couch stage while the nurse assists that doctor.
	 */
	static final int[] doctorBonus = { 100, 75, 50 };
}
