import javax.microedition.lcdui.Graphics;

public class InjectionTreatment extends MinigameBase {
	public InjectionTreatment(HospitalLevel g, int stationLevel, int index) {
		super(g, stationLevel, index);
	}

	public void paint(Graphics g) {
	}

	public void update() {
	}

	public void tick() {
	}

	public void reset() {
	}

	public void load() {
	}
}
