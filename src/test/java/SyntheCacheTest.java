/*
 * Drives the syntheCache sketch end to end through one shared instance that is started once for
 * all tests. Helpers post AWT mouse events to it on the event thread, answer its file choosers,
 * and poll with attendre. Results are read from the synthesizer's active voices, from pixels of
 * the pg image and from the sketch's fields. Tests that press the play, loop or record buttons
 * first wait out the sketch's click window with attendreTimer. A second sketch, whose exit does
 * not end the JVM, checks that closing releases both MIDI devices.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiDeviceReceiver;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.sound.midi.VoiceStatus;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

// Each job of the sketch, driven as a user does: mouse events on the piano and the controls,
// the Midi Capture buttons, the file choosers answered. Needs a display and the sound-card stand-in.
public class SyntheCacheTest {
	static syntheCache sketch;
	static File partition; // 5 s at 60 BPM: do (60) puis do# (61)

	@BeforeClass
	public static void demarrer() throws Exception {
		// At 10 ticks per quarter note, the last Note Off at tick 50 ends the piece after 5
		// quarters. Each row holds a status, a note number and a tick, and every note uses
		// velocity 64.
		Sequence s = new Sequence(Sequence.PPQ, 10);
		Track t = s.createTrack();
		int[][] notes = { { 0x90, 60, 0 }, { 0x80, 60, 20 }, { 0x90, 61, 20 }, { 0x80, 61, 50 } };
		for (int[] n : notes)
			t.add(new MidiEvent(new ShortMessage(n[0], n[1], 64), n[2]));
		partition = File.createTempFile("partition", ".mid");
		MidiSystem.write(s, 1, partition);
		sketch = new syntheCache();
		PApplet.runSketch(new String[] { "syntheCache" }, sketch);
		// Two frames mean setup and at least one draw have run, so the piano and the controls
		// exist before any test clicks.
		attendre(() -> sketch.frameCount > 1);
	}

	@Test
	public void toucheJoueEtSAllume() throws Exception {
		syntheCache.Touches t = touche(60);
		// The press lands 3 px inside the key's left edge at y 700. The test needs both a sounding
		// voice and the pg pixel at that point turning to the lit colour.
		souris(MouseEvent.MOUSE_PRESSED, t.x + 3, 700);
		attendre(() -> sonne(sketch.synthesizer, 60) && sketch.pg.get(t.x + 3, 700) == 0xFFCCCCFF);
		souris(MouseEvent.MOUSE_RELEASED, t.x + 3, 700);
		attendre(() -> !sonne(sketch.synthesizer, 60) && !t.isNoteOn());
		// Leaving the window, coming back without touching a key and leaving again is only checked
		// to go through the sketch's handlers.
		for (int id : new int[] { MouseEvent.MOUSE_EXITED, MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_EXITED })
			souris(id, 1200, 700); // sort, revient sans toucher de touche, ressort
	}

	@Test
	public void glissandoJoueAuSurvolEtToccandoNon() throws Exception {
		// The first click turns glissando off, so hovering over key 64 for 300 ms must give no
		// voice. The second click restores glissando for the other tests.
		clic(535, 33);
		attendre(() -> !sketch.over && sketch.glisse.equals("toccando  "));
		souris(MouseEvent.MOUSE_MOVED, touche(64).x + 3, 700);
		Thread.sleep(300);
		assertFalse(sonne(sketch.synthesizer, 64));
		clic(535, 33);
		attendre(() -> sketch.over && sketch.glisse.equals("glissando  "));
		souris(MouseEvent.MOUSE_MOVED, touche(64).x + 3, 700);
		attendre(() -> sonne(sketch.synthesizer, 64));
		souris(MouseEvent.MOUSE_MOVED, touche(65).x + 3, 700);
		// Moving to the next key must both start 65 and stop 64, and moving off the piano stops
		// 65.
		attendre(() -> sonne(sketch.synthesizer, 65) && !sonne(sketch.synthesizer, 64));
		souris(MouseEvent.MOUSE_MOVED, 600, 40);
		attendre(() -> !sonne(sketch.synthesizer, 65));
	}

	@Test
	public void instrumentChoisiDansLaListe() throws Exception {
		instrument(40);
		attendre(() -> sketch.cc.channel.getProgram() == 40);
	}

	@Test
	public void volumeDonneLaVelociteArreteEtLeVolumePendantLaLecture() throws Exception {
		clic(50, 39); // 0
		attendre(() -> sketch.cc.volume == 0);
		souris(MouseEvent.MOUSE_PRESSED, touche(67).x + 3, 700);
		Thread.sleep(300);
		// At volume 0 a pressed key gives no voice.
		assertFalse(sonne(sketch.synthesizer, 67));
		souris(MouseEvent.MOUSE_RELEASED, touche(67).x + 3, 700);
		clic(164, 39); // 100
		attendre(() -> sketch.cc.volume == 100);
		jouer();
		clic(122, 39); // 63
		Synthesizer recepteur = (Synthesizer) ((MidiDeviceReceiver) sketch.receiver).getMidiDevice();
		// A volume change made during playback goes to controller 7 on the receiving synthesizer's
		// channel 0, while cc.volume keeps 100. The final wait lets the 5 s piece end before the
		// next test.
		attendre(() -> recepteur.getChannels()[0].getController(7) == 63);
		assertEquals(100, sketch.cc.volume);
		attendre(() -> !sketch.isRunning());
	}

	@Test
	public void reverbSurLeCanal0() throws Exception {
		clic(300, 39);
		attendre(() -> sketch.cc.channel.getController(91) == 35);
	}

	@Test
	public void bendAuCentreNePlieRien() throws Exception {
		souris(MouseEvent.MOUSE_PRESSED, 929, 39);
		souris(MouseEvent.MOUSE_DRAGGED, 1000, 39);
		souris(MouseEvent.MOUSE_RELEASED, 1000, 39);
		// Pressing and dragging to the right pushes the bend to the top of its 14-bit range,
		// 16383. A click at 857 then brings the channel back to within 1 of the MIDI centre, 8192.
		attendre(() -> sketch.cc.bend == 16383); // the channel keeps no finer than 16256 there
		clic(857, 39); // 60
		attendre(() -> Math.abs(sketch.cc.channel.getPitchBend() - 8192) <= 1);
	}

	@Test
	public void tempoDuSequenceur() throws Exception {
		clic(1125, 11);
		// Tempos are compared within 0.1 BPM rather than exactly.
		attendre(() -> Math.abs(sketch.sequencer.getTempoInBPM() - 235.4f) < 0.1f);
		clic(1125, 49);
		attendre(() -> Math.abs(sketch.sequencer.getTempoInBPM() - 60.6f) < 0.1f);
	}

	@Test
	public void partitionJoueEtAllumeSesTouches() throws Exception {
		jouer();
		assertEquals("stop", sketch.lecture);
		syntheCache.Touches dod = touche(61);
		// The alpha channel is masked off, so only the RGB of each key's pixel must move away from
		// the given colour.
		attendre(() -> (sketch.pg.get(touche(60).x + 3, 700) & 0xFFFFFF) != 0xC8C8C8
				&& (sketch.pg.get(dod.x + 7, 300) & 0xFFFFFF) != 0);
		arreter();
		attendre(() -> sketch.lecture.equals("partition  ")); // set just after the sequencer stops
	}

	@Test
	public void loopBoucleEtApresStopNoLoopJoueUneFois() throws Exception {
		// The button's window is waited out first because a click inside it is ignored, so these
		// two clicks turn loop mode on just once.
		attendreTimer();
		clic(690, 33);
		clic(690, 33); // dans les 3 s: ignoré
		int image = sketch.frameCount;
		attendre(() -> sketch.frameCount > image + 2);
		assertTrue(sketch.loup);
		assertEquals("loop", sketch.loupe);
		jouer();
		// In loop mode the sequencer repeats without end (-1) over the whole piece. Stopping turns
		// loop mode off, so the last playback runs once and ends.
		assertEquals(-1, sketch.sequencer.getLoopCount());
		assertEquals(sketch.sequencer.getTickLength(), sketch.sequencer.getLoopEndPoint());
		arreter();
		assertFalse(sketch.loup);
		assertEquals("noLoop", sketch.loupe);
		jouer();
		attendre(() -> !sketch.isRunning());
	}

	@Test
	public void enregistrerUnePriseParInstrument() throws Exception {
		syntheCache.RecordFrame rf = capture();
		assertEquals("Midi Capture", rf.getTitle());
		int ligne = rf.table.getRowCount();
		String premier = sketch.instruNoms[sketch.linstru];
		// The second instrument is chosen to differ from the current one, so its Program Change
		// can be told apart.
		int autre = sketch.linstru == 3 ? 4 : 3;
		prise(60);
		// This click starts the second take, and both the instrument switch and note 62 fall
		// inside it, before the closing click.
		EventQueue.invokeAndWait(rf.recordB::doClick);
		instrument(autre);
		attendre(() -> sketch.linstru == autre);
		appuyer(62);
		EventQueue.invokeAndWait(rf.recordB::doClick);
		Track t = sketch.track;
		// Each take gets a Program Change, but only the second uses the other instrument. Table
		// rows ligne and ligne+1 are the two new takes.
		assertEquals(2, compte(t, ShortMessage.PROGRAM_CHANGE, -1));
		assertEquals(1, compte(t, ShortMessage.PROGRAM_CHANGE, autre));
		assertEquals(1, compte(t, ShortMessage.NOTE_ON, 62));
		assertEquals(1, compte(t, ShortMessage.NOTE_OFF, 62));
		assertEquals(1, rf.table.getValueAt(ligne + 1, 0));
		assertEquals(premier, rf.table.getValueAt(ligne, 1));
		assertEquals(sketch.instruNoms[autre], rf.table.getValueAt(ligne + 1, 1));
	}

	@Test
	public void jouerLesPrises() throws Exception {
		syntheCache.RecordFrame rf = capture();
		prise(64);
		// Play runs the takes' own sequence, not the partition, and its label returns to "Jouer"
		// once playback ends.
		EventQueue.invokeAndWait(rf.playB::doClick);
		assertTrue(sketch.isRunning());
		assertSame(sketch.sequence, sketch.sequencer.getSequence());
		Synthesizer recepteur = (Synthesizer) ((MidiDeviceReceiver) sketch.receiver).getMidiDevice();
		attendre(() -> sonne(recepteur, 64));
		attendre(() -> rf.playB.getText().equals("Jouer") && !sketch.isRunning());
	}

	@Test
	public void sauverLesPrises() throws Exception {
		syntheCache.RecordFrame rf = capture();
		prise(65);
		File f = new File(partition.getParent(), "prises" + System.nanoTime() + ".mid");
		f.deleteOnExit();
		// invokeLater is used because the save click opens a modal chooser. invokeAndWait would
		// hold this thread until the chooser closed, so repondre could never answer it.
		EventQueue.invokeLater(rf.saveB::doClick);
		repondre(f);
		// An empty task on the event thread makes the test wait for the save that follows the
		// approval before the file is read back.
		EventQueue.invokeAndWait(() -> {
		});
		int notes = 0;
		// Notes are summed over every track, so the count does not depend on which track holds the
		// take.
		for (Track t : MidiSystem.getSequence(f).getTracks())
			notes += compte(t, ShortMessage.NOTE_ON, 65);
		assertEquals(1, notes);
	}

	@Test
	public void laFinFermeLeSynthetiseur() throws Exception {
		// A separate sketch is used, so closing it leaves the shared one running for the other
		// tests.
		syntheCache s = new syntheCache() {
			protected void exitActual() { // pas de System.exit dans les tests
			}
		};
		PApplet.runSketch(new String[] { "fin" }, s);
		attendre(() -> s.frameCount > 1);
		Synthesizer synth = s.synthesizer;
		Sequencer seq = s.sequencer;
		s.exit();
		attendre(() -> !synth.isOpen() && !seq.isOpen());
		s.frame.dispose();
	}

	// --- aides ---

	static void attendre(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times at 50 ms, about 15 s, then asserts once more, so a condition that
		// never holds fails the test.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	static void souris(int id, int x, int y) throws Exception {
		// Only MOUSE_MOVED carries no button. Every other event has button 1 down, as presses and
		// drags need, and invokeAndWait returns after the sketch has handled the event.
		int boutons = id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
		EventQueue.invokeAndWait(() -> sketch.dispatchEvent(new MouseEvent(sketch, id, System.currentTimeMillis(),
				boutons, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	static void clic(int x, int y) throws Exception {
		souris(MouseEvent.MOUSE_PRESSED, x, y);
		souris(MouseEvent.MOUSE_RELEASED, x, y);
	}

	/**
	 * A linear search over the piano's keys by note number, which gives null when no key has that
	 * number.
	 */
	static syntheCache.Touches touche(int note) {
		for (Object o : sketch.pianola.touch)
			if (((syntheCache.Touches) o).kNum == note)
				return (syntheCache.Touches) o;
		return null;
	}

	static void appuyer(int note) throws Exception {
		souris(MouseEvent.MOUSE_PRESSED, touche(note).x + 3, 700);
		Thread.sleep(300);
		souris(MouseEvent.MOUSE_RELEASED, touche(note).x + 3, 700);
	}

	static boolean sonne(Synthesizer synth, int note) {
		for (VoiceStatus v : synth.getVoiceStatus())
			if (v.active && v.channel == 0 && v.note == note)
				return true;
		return false;
	}

	// Opens the list (970, 25, 16 px rows) and clicks its row.
	static void instrument(int ligne) throws Exception {
		clic(975, 30);
		// Rows begin below the 16 px box. With the list scrolled to its top, row 40 is clicked at
		// y = 25 + 16 + 640 + 8 = 689, the middle of that row.
		clic(975, 25 + 16 + 16 * ligne + 8);
	}

	static void attendreTimer() throws InterruptedException {
		// Waits until millis() passes demarr + delai, the end of the window in which the sketch
		// ignores a repeated click.
		while (sketch.millis() < sketch.demarr + sketch.delai)
			Thread.sleep(50);
	}

	static void jouer() throws Exception {
		attendreTimer();
		// The same button opens the file chooser to play and, once playing, stops.
		clic(612, 33);
		repondre(partition);
		attendre(() -> sketch.lectureencours && sketch.isRunning());
	}

	static void arreter() throws Exception {
		attendreTimer();
		clic(612, 33);
		attendre(() -> !sketch.isRunning());
	}

	// Answers the open file chooser as a user does: picks the file and approves.
	static void repondre(File f) throws Exception {
		// Polls up to 100 times at 100 ms for a showing dialog whose content pane holds a
		// JFileChooser directly. The file is then selected and approved on the event thread.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog)
					for (Object c : ((JDialog) w).getContentPane().getComponents())
						if (c instanceof JFileChooser) {
							JFileChooser fc = (JFileChooser) c;
							EventQueue.invokeAndWait(() -> {
								fc.setSelectedFile(f);
								fc.approveSelection();
							});
							return;
						}
			Thread.sleep(100);
		}
		fail("pas de sélecteur de fichier");
	}

	// Opens a new Midi Capture window, so its takes go into a new sequence.
	static syntheCache.RecordFrame capture() throws Exception {
		// An open window is first closed with a WINDOW_CLOSING event, as a user's close would do.
		if (sketch.recordFrame != null)
			sketch.recordFrame.dispatchEvent(new WindowEvent(sketch.recordFrame, WindowEvent.WINDOW_CLOSING));
		clic(450, 33);
		attendre(() -> sketch.recordFrame != null && sketch.recordFrame.isShowing());
		return sketch.recordFrame;
	}

	// Records one take of the note.
	static void prise(int note) throws Exception {
		// The first click starts recording and the second stops it, around a 300 ms press of the
		// note.
		EventQueue.invokeAndWait(sketch.recordFrame.recordB::doClick);
		appuyer(note);
		EventQueue.invokeAndWait(sketch.recordFrame.recordB::doClick);
	}

	static int compte(Track t, int commande, int data1) {
		// A negative data1 counts every message with that command; otherwise data1, the note or
		// program number, must match.
		int n = 0;
		for (int i = 0; i < t.size(); i++) {
			MidiMessage m = t.get(i).getMessage();
			if (m instanceof ShortMessage && ((ShortMessage) m).getCommand() == commande
					&& (data1 < 0 || ((ShortMessage) m).getData1() == data1))
				n++;
		}
		return n;
	}
}
