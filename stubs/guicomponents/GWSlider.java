// Stand-in for the G4P library (package guicomponents), which no registry serves: a horizontal
// slider 18 px high. The skin's images are not here, so a plain track and thumb stand in.
package guicomponents;

import processing.core.PApplet;

public class GWSlider extends GSlider {
	public GWSlider(PApplet app, String skin, int x, int y, int length) {
		super(app, x, y, length, 18, false);
	}
}
