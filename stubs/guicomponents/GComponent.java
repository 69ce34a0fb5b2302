// Stand-in for the G4P library (package guicomponents), which no registry serves: what its
// controls share. Written from syntheCache's calls; each control draws itself with Processing
// after the sketch's draw() and tells the sketch of its events as G4P does.
package guicomponents;

import processing.core.PApplet;
import processing.core.PFont;
import processing.event.MouseEvent;

abstract class GComponent {
	final PApplet app;
	int x, y, width, height;
	final int[] couleurs; // fond, trait et texte, survol
	final PFont font;

	GComponent(PApplet app, int x, int y, int width, int height) {
		this.app = app;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		couleurs = G4P.SCHEMES[G4P.scheme];
		font = G4P.font;
		app.registerMethod("draw", this);
		app.registerMethod("mouseEvent", this);
	}

	public abstract void draw();

	public abstract void mouseEvent(MouseEvent e);

	boolean isOver(int mx, int my) {
		return mx >= x && mx < x + width && my >= y && my < y + height;
	}

	// Le fond, en couleur de survol quand la souris est dessus et que G4P le permet.
	int fond() {
		return G4P.mouseOver && isOver(app.mouseX, app.mouseY) ? couleurs[2] : couleurs[0];
	}

	void style() {
		app.pushStyle();
		if (font != null)
			app.textFont(font);
		app.stroke(couleurs[1]);
	}

	// Calls the sketch's handler (handleButtonEvents, handleSliderEvents) when it has one.
	void fire(String handler, Class<?> type) {
		try {
			app.getClass().getMethod(handler, type).invoke(app, this);
		} catch (NoSuchMethodException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
