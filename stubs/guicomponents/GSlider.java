// Stand-in for the G4P library (package guicomponents), which no registry serves: a slider.
// Pressing on the track or dragging sets the value; the thumb eases there over `inertia`
// frames, and each step is reported to the sketch's handleSliderEvents(GSlider).
package guicomponents;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class GSlider extends GComponent {
	public static final int INTEGER = 0;
	final boolean vertical; // maximum en haut
	float value, cible, min, max = 100;
	int valueType = 1, precision = 2, inertia = 1, pas;
	boolean renderValueLabel, glisse;

	GSlider(PApplet app, int x, int y, int width, int height, boolean vertical) {
		super(app, x, y, width, height);
		this.vertical = vertical;
	}

	public void setLimits(float init, float min, float max) {
		this.min = min;
		this.max = max;
		value = cible = init;
	}

	public float getValue() {
		return valueType == INTEGER ? Math.round(value) : value;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public void setRenderValueLabel(boolean render) {
		renderValueLabel = render;
	}

	public void setInertia(int inertia) {
		this.inertia = inertia;
	}

	public void mouseEvent(MouseEvent e) {
		if (e.getAction() == MouseEvent.PRESS)
			glisse = isOver(e.getX(), e.getY());
		else if (e.getAction() == MouseEvent.RELEASE)
			glisse = false;
		if (glisse && (e.getAction() == MouseEvent.PRESS || e.getAction() == MouseEvent.DRAG)) {
			float v = vertical ? PApplet.map(e.getY(), y + height, y, min, max) : PApplet.map(e.getX(), x, x + width, min, max);
			cible = PApplet.constrain(v, min, max);
			pas = inertia;
		}
	}

	public void draw() {
		if (pas > 0) {
			value += (cible - value) / pas--;
			fire("handleSliderEvents", GSlider.class);
		}
		style();
		app.fill(fond());
		app.rect(x, y, width, height);
		float p = PApplet.norm(value, min, max);
		float tx = vertical ? x + width / 2f : x + p * width;
		float ty = vertical ? y + (1 - p) * height : y + height / 2f;
		app.fill(couleurs[1]);
		app.rect(vertical ? x : tx - 5, vertical ? ty - 5 : y, vertical ? width : 10, vertical ? 10 : height);
		if (renderValueLabel) {
			app.textAlign(PApplet.CENTER, PApplet.TOP);
			app.text(valueType == INTEGER ? "" + (int) getValue() : PApplet.nf(getValue(), 0, precision), tx, y + height + 2);
		}
		app.popStyle();
	}
}
