// Stand-in for the G4P library (package guicomponents), which no registry serves: the colour
// scheme, font and mouse-over settings of the controls created after each call.
package guicomponents;

import processing.core.PApplet;
import processing.core.PFont;

public class G4P {
	// fond, trait et texte, survol: bleu, vert, rouge, violet, jaune, cyan, orange, gris
	static final int[][] SCHEMES = { { 0xFFB4C8F0, 0xFF1E3C78, 0xFF6E96E6 }, { 0xFFB4E6B4, 0xFF1E641E, 0xFF64C864 },
			{ 0xFFF0B4B4, 0xFF781E1E, 0xFFE66E6E }, { 0xFFD2B4F0, 0xFF461E78, 0xFFA06EE6 }, { 0xFFF0E6A0, 0xFF645A14, 0xFFE6C83C },
			{ 0xFFB4F0F0, 0xFF1E6464, 0xFF50D2D2 }, { 0xFFF0D2B4, 0xFF783C14, 0xFFF0A050 }, { 0xFFDCDCDC, 0xFF323232, 0xFFAAAAAA } };
	static int scheme;
	static PFont font;
	static boolean mouseOver;

	public static void setColorScheme(PApplet app, int scheme) {
		G4P.scheme = scheme;
	}

	public static void setFont(PApplet app, String name, int size) {
		font = app.createFont(name, size);
	}

	public static void setMouseOverEnabled(boolean enabled) {
		mouseOver = enabled;
	}
}
