// Stand-in for the G4P library (package guicomponents), which no registry serves: a drop-down
// list. A click on the box opens the list below it (at most maxRows rows, no more than fit in
// the window, scrolled with the mouse wheel); a click on a row selects it, any click closes it.
package guicomponents;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class GCombo extends GComponent {
	static final int LIGNE = 16;
	final String[] options;
	final int maxRows;
	int choix, premier; // la ligne choisie, la première ligne montrée
	boolean ouvert;

	public GCombo(PApplet app, String[] options, int maxRows, int x, int y, int width) {
		super(app, x, y, width, LIGNE);
		this.options = options;
		this.maxRows = maxRows;
	}

	public int selectedIndex() {
		return choix;
	}

	int lignes() {
		return Math.min(Math.min(maxRows, options.length), (app.height - y - height) / LIGNE);
	}

	public void mouseEvent(MouseEvent e) {
		int mx = e.getX(), my = e.getY();
		if (e.getAction() == MouseEvent.PRESS) {
			if (ouvert && mx >= x && mx < x + width && my >= y + height && my < y + height + lignes() * LIGNE)
				choix = premier + (my - y - height) / LIGNE;
			ouvert = !ouvert && isOver(mx, my);
		} else if (e.getAction() == MouseEvent.WHEEL && ouvert) {
			premier = PApplet.constrain(premier + e.getCount(), 0, options.length - lignes());
		}
	}

	public void draw() {
		style();
		app.fill(fond());
		app.rect(x, y, width, height);
		app.fill(couleurs[1]);
		app.text(options[choix], x + 3, y, width - 3, LIGNE);
		for (int i = 0; ouvert && i < lignes(); i++) {
			int ly = y + height + i * LIGNE;
			app.fill(premier + i == choix ? couleurs[2] : couleurs[0]);
			app.rect(x, ly, width, LIGNE);
			app.fill(couleurs[1]);
			app.text(options[premier + i], x + 3, ly, width - 3, LIGNE);
		}
		app.popStyle();
	}
}
