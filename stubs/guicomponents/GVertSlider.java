// Stand-in for the G4P library (package guicomponents), which no registry serves: a vertical
// slider, maximum at the top.
package guicomponents;

import processing.core.PApplet;

public class GVertSlider extends GSlider {
	public GVertSlider(PApplet app, int x, int y, int width, int height) {
		super(app, x, y, width, height, true);
	}
}
