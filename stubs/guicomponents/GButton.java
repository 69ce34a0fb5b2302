// Stand-in for the G4P library (package guicomponents), which no registry serves: a button.
// It reports to the sketch's handleButtonEvents(GButton): PRESSED and RELEASED when
// fireAllEvents is on, CLICKED when pressed and released on it. It widens to fit its text.
package guicomponents;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class GButton extends GComponent {
	public static final int CLICKED = 769, PRESSED = 770, RELEASED = 771;
	public String tag;
	public int eventType;
	String text;
	boolean fireAll, appuye;

	public GButton(PApplet app, String text, int x, int y, int width, int height) {
		super(app, x, y, width, height);
		tag = text;
		this.text = text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void fireAllEvents(boolean all) {
		fireAll = all;
	}

	public void mouseEvent(MouseEvent e) {
		boolean dessus = isOver(e.getX(), e.getY());
		if (e.getAction() == MouseEvent.PRESS && dessus) {
			appuye = true;
			if (fireAll)
				evenement(PRESSED);
		} else if (e.getAction() == MouseEvent.RELEASE && appuye) {
			appuye = false;
			if (fireAll)
				evenement(RELEASED);
			if (dessus)
				evenement(CLICKED);
		}
	}

	void evenement(int type) {
		eventType = type;
		fire("handleButtonEvents", GButton.class);
	}

	public void draw() {
		style();
		width = Math.max(width, (int) app.textWidth(text) + 6);
		app.fill(fond());
		app.rect(x, y, width, height);
		app.fill(couleurs[1]);
		app.textAlign(PApplet.CENTER, PApplet.CENTER);
		app.text(text, x + width / 2f, y + height / 2f);
		app.popStyle();
	}
}
