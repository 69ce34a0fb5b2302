/*
 * Processing sketch that draws a six-octave piano keyboard and plays it through the Java Sound
 * synthesizer. It can also play a chosen MIDI file and record played notes into a sequence that
 * can be replayed and saved. MidiSynth.open fills the shared synthesizer, sequencer, sequence,
 * instruments and channel fields, and setup needs them before it builds the instrument list. Each
 * frame, draw resets playback state once the sequencer stops and follows the file's note events to
 * highlight keys. It then redraws the keyboard, applies any instrument change and pushes the tempo
 * to the sequencer. Mouse input reaches Touches.on/off through Pianobis, which sound the note on
 * channel cc and, while the record window is recording, append timestamped events to the current
 * track.
 */
import guicomponents.G4P;
import guicomponents.GButton;
import guicomponents.GCombo;
import guicomponents.GSlider;
import guicomponents.GVertSlider;
import guicomponents.GWSlider;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.sound.midi.Instrument;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.sound.midi.Transmitter;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import processing.core.PApplet;
import processing.core.PGraphics;

/**
 * The G4P widgets call back into handleSliderEvents and handleButtonEvents on this sketch. The
 * Swing record window and the mouse listeners share the fields declared further down.
 */
public class syntheCache extends PApplet {
	// variables pour les slider, listes, boutons

	GWSlider sdrVitesse; // le slider pour la vitesse
	GWSlider sdrReverb; // le slider pour la reverb
	GWSlider sdrBend; // le slider pour le bend
	GCombo list1; // la liste des instruments
	GCombo list2;
	GCombo list3;
	GVertSlider sdrBPM;// le slider du tempo

	// Choisissez le tempo souhaité en BPM
	float tempo = 60;

	Synthesizer synth;
	// pour choisir les fichiers
	String laPartition;
	Object currentSound;
	File file;

	// boutons sets de notes
	GButton glissan;
	boolean glissando;
	String glisse = "glissando  ";

	// boutons enregistrement
	GButton bRec;

	// gestion de la lecture

	GButton playMid;
	GButton looper;
	String lecture = "partition  ";
	boolean midiP = false;
	boolean loup = false;
	String loupe = "noLoop    ";
	boolean lectureencours = false;
	/**
	 * Time in milliseconds at which the last debounce window opened; timer compares millis()
	 * against it.
	 */
	int demarr;
	int delai = 3000; // on laisse 3 seconde de lecture

	/**
	 * True once the record window has built its buttons. Touches only writes events while it and
	 * record are both set.
	 */
	boolean fenetre = false;

	boolean usingHardwareSoundbank = true;
	/**
	 * Set by choisirMidi after a file is loaded and started. handleButtonEvents reads it to switch
	 * the play label to "stop", then clears it.
	 */
	boolean charge = false;

	/**
	 * Index of the next event that draw reads from each track of the playing file. It starts at 1
	 * and goes back to 1 at a track's last index.
	 */
	int ne = 1;
	int[] notesOn = new int[10];

	public final String[] NOTE_NAMES = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };

	public final static int NOTE_ON = 0x90;
	public final static int NOTE_OFF = 0x80;

	/**
	 * Created at field initialisation but opened only in setup, which fills synthesizer,
	 * sequencer, sequence, instruments and channels.
	 */
	final MidiSynth synthx = new MidiSynth();
	Touches touches;

	MetaMessage eventx = new MetaMessage();
	String[] instruNoms;
	int linstru;
	/**
	 * Last instrument index that was applied; guetteChange compares linstru against it.
	 */
	int precInstru;
	/**
	 * Offscreen buffer that affiche draws the keyboard into before copying it to the screen.
	 */
	PGraphics pg;

	/**
	 * Builds the widgets, opens MIDI and starts the button debounce clock. The instrument combo
	 * depends on synthx.open having run first.
	 */
	public void setup() {
		size(1177, 768);
		background(0);

		try {
			System.setProperty("apple.laf.useScreenMenuBar", "true");
		} catch (Exception e) {
			System.setProperty("com.apple.macos.useScreenMenuBar", "true");
		}

		sdrVitesse = new GWSlider(this, "blue18px", 50, 30, 145);
		sdrVitesse.setValueType(GSlider.INTEGER);
		sdrVitesse.setLimits(64, 0, 127);
		sdrVitesse.setPrecision(3);
		sdrVitesse.setRenderValueLabel(true);

		sdrReverb = new GWSlider(this, "blue18px", 260, 30, 145);
		sdrReverb.setValueType(GSlider.INTEGER);
		sdrReverb.setLimits(64, 0, 127);
		sdrReverb.setPrecision(3);
		sdrReverb.setRenderValueLabel(true);

		sdrBend = new GWSlider(this, "blue18px", 785, 30, 145);
		sdrBend.setValueType(GSlider.INTEGER);
		sdrBend.setLimits(60, 0, 120);
		sdrBend.setPrecision(3);
		sdrBend.setRenderValueLabel(true);

		sdrBPM = new GVertSlider(this, 1120, 10, 10, 50);
		sdrBPM.setLimits(tempo, 10, 240);
		sdrBPM.setInertia(15);

		pg = createGraphics(1177, 768, JAVA2D);

		// Instruments

		synthx.open();

		// Reads instruments filled by synthx.open above; one combo entry per soundbank instrument,
		// in soundbank order.
		instruNoms = new String[instruments.length];
		for (int i = 0; i < instruNoms.length; i++) {
			instruNoms[i] = instruments[i].getName();
		}

		// The selected index is taken as both current and previous instrument, so the first frame
		// sees no change.
		list1 = new GCombo(this, instruNoms, 366, 970, 25, 100);
		linstru = list1.selectedIndex();
		precInstru = linstru;

		G4P.setColorScheme(this, 0);
		G4P.setFont(this, "Verdana", 10);

		bRec = new GButton(this, "enregistrer ", 445, 26, 54, 14);
		bRec.fireAllEvents(true);

		glissan = new GButton(this, "glissando ", 530, 26, 24, 14);
		glissan.fireAllEvents(true);

		G4P.setColorScheme(this, 4);

		playMid = new GButton(this, lecture, 608, 26, 38, 14);
		playMid.fireAllEvents(true);

		looper = new GButton(this, loupe, 684, 26, 26, 14);
		looper.fireAllEvents(true);

		G4P.setMouseOverEnabled(true);

		// Starts the first debounce window, so buttons guarded by timer ignore clicks in the first
		// 3 s after setup.
		demarr = millis();
	}

	/**
	 * Called once per frame by Processing.
	 */
	public void draw() {
		background(255);
		fill(0, 0, 255, 200);
		text("volume", 80, 20);
		text("reverb", 280, 20);
		text("bend", 800, 20);
		text("tempo=    " + tempo, 1117, 20);

		// When the sequencer stops, whether the file ended or was stopped, the play button returns
		// to its idle label and the event index restarts.
		if (isRunning() == false) {
			lectureencours = false;
			lecture = "partition  ";
			playMid.setText(lecture);

			ne = 1;
			notesOn = new int[10];
		}

		if (lectureencours == true) {

			// At most one event is read per track per frame, at the shared index ne. A note-on
			// stores its pitch in noteJoueOn and a note-off in noteJoueOff, and affiche uses both
			// to colour the matching key.
			Track trackx[] = sequence.getTracks();

			for (int i = 0; i < trackx.length; i++) {

				if (ne < trackx[i].size() - 1) {
					MidiMessage message = trackx[i].get(ne).getMessage();

					if (message != null) {
						ne++;
					}

					if (message instanceof ShortMessage) {
						ShortMessage sm = (ShortMessage) message;

						if (sm.getCommand() == NOTE_ON) {
							noteJoueOn = sm.getData1();

							append(notesOn, noteJoueOn);
						} else if (sm.getCommand() == NOTE_OFF) {

							noteJoueOff = sm.getData1();

							for (int j = 0; j < notesOn.length; j++) {

								if (notesOn[j] == noteJoueOff) {
									subset(notesOn, j);
								}

							}

						} else {
							System.out.println("Command:" + sm.getCommand() + "  data1=" + sm.getData1() + " data2=  " + sm.getData2());
						}
					}
					println("ne=  " + ne);
					// Reaching a track's last index sends ne back to 1, so index 0 is never read.
					if (ne == trackx[i].size() - 1) {
						ne = 1;
					}
				}
			}
		}

		affiche();

		// The first call compares last frame's linstru and its result is dropped. Example: the
		// combo moves from 0 to 5; this call sees 0 == 0, linstru becomes 5, and the call below
		// sees 5 != 0, stores 5 and returns true.
		guetteChange();
		linstru = list1.selectedIndex();

		if (guetteChange() == true) {
			changeInstru(list1.selectedIndex());

		}
		// Applied every frame, so a tempo slider change reaches the sequencer on the next draw.
		sequencer.setTempoInBPM(tempo);
	}

	/**
	 * Appends one channel message to the track being recorded. The tick is the elapsed time scaled
	 * to the sequence resolution at 500 ms per quarter note. Example with resolution 10: 1500 ms
	 * after recording starts gives 1500 * 10 / 500 = 30 ticks.
	 */
	public void createShortEvent(int type, int data) {
		ShortMessage message = new ShortMessage();
		try {

			// Récupérer le temps actuel pour synchroniser to the music

			long time_stamp = ((System.currentTimeMillis() - startTime) * sequence.getResolution()) / 500;
			// The command plus cc.num puts the event on the current channel, e.g. 0x90 + 0 = 0x90
			// for a note-on on channel 0. The second data byte is the current volume, used as
			// velocity.
			message.setMessage(type + cc.num, data, cc.volume);
			MidiEvent e = new MidiEvent(message, time_stamp);
			track.add(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * G4P callback; one slider is matched per call by identity.
	 */
	public void handleSliderEvents(GSlider slider) {

		// on gère le slider de vitesse
		if (slider == sdrVitesse) {
			// While no file plays, the value only becomes the velocity of the next played or
			// recorded notes. During playback it is sent as channel volume, followed by a 300 ms
			// pause.
			if (lectureencours == false) {
				cc.volume = (int) slider.getValue();
			} else {
				setVolume(sdrVitesse.getValue());
				try {
					Thread.sleep(300);
				} catch (Exception e) {
				}
			}
		}
		// Reverb
		if (slider == sdrReverb) {
			// Controller 0x5B (91) is sent on the current channel with the slider value, 0 to 127.
			cc.reverb = (int) slider.getValue();
			cc.channel.controlChange(REVERB, cc.reverb);

		}
		if (slider == sdrBend) {
			// The 0–120 slider covers the 14-bit bend range: 60 gives 8192, no bend.
			cc.bend = round(slider.getValue() * 16383 / 120);
			cc.channel.setPitchBend(cc.bend);

		}

		// on gère le slider de tempo
		if (slider == sdrBPM) {
			// Only the field changes here; draw sends it to the sequencer.
			tempo = slider.getValue();

		}

	}

	// changer les sons
	public void changeInstru(int value) {

		// The instrument is loaded when a soundbank was found. The program change then selects it
		// on the current channel by its combo index, and while recording it is also written to the
		// track.
		if (instruments != null) {
			synthesizer.loadInstrument(instruments[value]);
		}

		cc.channel.programChange(value);
		if (record) {
			createShortEvent(PROGRAM, value);
		}
	}

	/**
	 * Returns true once per change of linstru and records the new value, so a later call returns
	 * false until linstru moves again.
	 */
	public boolean guetteChange() { // Guetteur de changement d'instrument

		if (linstru != precInstru) {
			precInstru = linstru;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * G4P callback. Only CLICKED triggers actions; the other event types are just logged.
	 */
	public void handleButtonEvents(GButton button) {

		System.out.print(button.tag + "\t\t");

		switch (button.eventType) {
		case GButton.CLICKED:
			System.out.println("CLICKED");

			// STOP PLAY
			if (button == playMid) {
				// The label, the playing flag and the debounce must all agree before a file is
				// chosen. If loading succeeds, charge switches the label to "stop".
				if (lecture.equals("partition  ") && lectureencours == false && timer()) {
					midiP = true;
					choisirMidi();

					if (charge) {
						lecture = "stop";
						charge = false;
					}

					playMid.setText(lecture);
				}

				// Reached in the same click right after a file starts. timer() has just reopened
				// its window, so it returns false and playback is not stopped at once. A later
				// click stops the sequencer and resets the label, loop mode and tempo to 60.
				if (lecture.equals("stop") && lectureencours == true && timer()) {
					midiP = false;

					if (isRunning()) {
						sequencer.stop();
						ne = 0;
					}

					lecture = "partition  ";
					playMid.setText(lecture);
					loupe = "noLoop";
					looper.setText(loupe);
					loup = false;
					sequencer.setLoopCount(0);

					lectureencours = false;
					tempo = 60;
				}
			}

			// GLISSANDO OU TOCCANDO
			if (button == glissan) {

				// over gates Pianobis.mouseMoved. When true, keys sound just by moving the pointer
				// over them.
				over = !over;

				if (over == true) {
					glisse = "glissando  ";
				} else {
					glisse = "toccando  ";
				}

				glissan.setText(glisse);

			}

			// LOOP MODE
			if (button == looper) {
				// Loop mode only changes while no file plays. choisirMidi reads it when the next
				// file starts.
				if (lectureencours == false && timer()) {
					loup = !loup;

					if (loup == true) {
						loupe = "loop";
					} else {
						loupe = "noLoop";
					}
					looper.setText(loupe);
				}
			}

			// RECORD MIDI
			if (button == bRec) {
				// Only one record window exists at a time; closing it clears recordFrame.
				if (recordFrame != null) {
					recordFrame.toFront();
				} else {
					recordFrame = new RecordFrame();
				}
			}

			break;

		case GButton.PRESSED:
			System.out.println("PRESSED");
			break;
		case GButton.RELEASED:
			System.out.println("RELEASED");
			break;
		default:
			System.out.println("Unknown mouse event");
		}

	}

	// anti-rebond boutons toutes les 3s
	public boolean timer() {
		// Returns true at most once per delai ms, and each true restarts the window. Example:
		// demarr 10000, a click at 12000 returns false, a click at 13000 returns true and sets
		// demarr to 13000.
		if (millis() >= demarr + delai) {
			demarr = millis();
			return true;

		}
		return false;
	}

	// gestion du volume
	public void setVolume(double value) {
		try {
			if (usingHardwareSoundbank) {

				ShortMessage changeVolumeMessage = new ShortMessage();

				// Controller 7 (channel volume) is sent to channels 0 to 14 through the system
				// receiver.
				for (int i = 0; i < 15; i++) {
					changeVolumeMessage.setMessage(ShortMessage.CONTROL_CHANGE, i, 7, (int) value);
					receiver.send(changeVolumeMessage, -1);

				}
			}

			else {

				MidiChannel chan[] = synth.getChannels();
				for (int i = 0; i < chan.length; i++) {
					if (chan[i] != null) {
						chan[i].controlChange(7, (int) value);

					}
				}

			}

			// Reassigns the current sequence to the sequencer after the volume messages.
			sequencer.setSequence(sequence);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Processing calls dispose when the sketch ends.
	public void dispose() {
		synthx.close();
		super.dispose();
	}

	/**
	 * Reports the sequencer's own state; draw calls it every frame.
	 */
	public boolean isRunning() {
		if (sequencer.isRunning() == true) {
			return true;
		} else
			return false;
	}

	/**
	 * Overrides the sketch stop hook and halts the sequencer if it is open.
	 */
	public void stop() {
		if (sequencer.isOpen()) {

			sequencer.stop();

		}
	}

	/**
	 * Per-channel settings for one synthesizer channel. num is the channel index, added to command
	 * bytes in createShortEvent, and volume, reverb and bend hold the last slider values. All four
	 * level fields start at 64.
	 */
	class ChannelData {
		MidiChannel channel;
		boolean solo;
		boolean mono;
		boolean mute;
		boolean sustain;

		int volume;
		int pressure;
		int bend;
		int reverb;
		int row;
		int col;
		int num;

		public ChannelData(MidiChannel mcx, int numx) {
			channel = mcx;
			num = numx;

			reverb = 64;
			bend = 64;
			pressure = 64;
			volume = 64;
		}
	}

	/**
	 * Status bytes for program change, note on and note off, and controller numbers for sustain
	 * (0x40) and reverb (0x5B).
	 */
	final int PROGRAM = 0xC0;
	final int NOTEON = 0x90;
	final int NOTEOFF = 0x80;
	final int SUSTAIN = 0x40;
	final int REVERB = 0x5B;

	/**
	 * The values of Touches.noteState.
	 */
	final int ON = 0;
	final int OFF = 1;

	/**
	 * Glissando mode flag, toggled by the glissan button and starting true.
	 */
	boolean over = true;
	/**
	 * Set by the record window's button; while true, key presses and instrument changes are
	 * written into track.
	 */
	boolean record = false;
	Track track;
	/**
	 * Wall-clock start of the current recording; createShortEvent measures event times from it.
	 */
	long startTime;
	Synthesizer synthesizer;
	Sequencer sequencer;
	Receiver receiver;
	Transmitter transmitter;
	/**
	 * Shared by file playback, draw and recording. choisirMidi and RecordFrame each replace it.
	 */
	Sequence sequence;
	Instrument[] instruments;
	ChannelData channels[];
	/**
	 * The channel every played note and controller change goes to. MidiSynth.open sets it to
	 * channel 0.
	 */
	ChannelData cc;

	JTable table;
	RecordFrame recordFrame;

	// fenêtre d'enregistrement/lecture
	class RecordFrame extends JFrame implements
			ActionListener, MetaEventListener {
		public JButton recordB, playB, saveB;

		/**
		 * Holds one TrackData per finished recording, in recording order, and backs the table
		 * rows.
		 */
		Vector tracks;
		DefaultListModel listModel;
		TableModel dataModel;
		JTable table;

		public RecordFrame() {
			super("Midi Capture");

			tracks = new Vector();
			listModel = new DefaultListModel();

			// Closing the window clears recordFrame, so the record button builds a new one. It
			// also clears fenetre, so key presses stop being recorded, and releases the window and
			// its sequencer listener.
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent ev) {
					recordFrame = null;
					fenetre = false;
					sequencer.removeMetaEventListener(RecordFrame.this);
					dispose();

				}
			});

			// Registered so meta() can reset the buttons when playback ends. The closing handler
			// removes it.
			sequencer.addMetaEventListener(this);

			try {
				// Replaces the shared sequence with an empty one at 10 ticks per quarter, so
				// recordings never mix with a previously loaded file.
				sequence = new Sequence(Sequence.PPQ, 10);
			} catch (Exception e) {
				e.printStackTrace();
			}

			JPanel p1 = new JPanel(new BorderLayout());

			JPanel p3 = new JPanel();
			p3.setBorder(new EmptyBorder(5, 5, 5, 5));
			p3.setLayout(new BoxLayout(p3, BoxLayout.X_AXIS));
			recordB = createButton("Enregistrer", p3, true);
			playB = createButton("Jouer", p3, false);
			saveB = createButton("Sauver...", p3, false);

			getContentPane().add("North", p3);
			// Track List
			final String names[] = new String[] { "Channel #", "Instrument" };
			// Read-only view of tracks: column 0 is the 1-based channel number, column 1 the
			// instrument name.
			dataModel = new AbstractTableModel() {
				public int getColumnCount() {
					return names.length;
				}

				public int getRowCount() {
					return tracks.size();
				}

				public Object getValueAt(int row, int col) {
					if (col == 0)
						return ((TrackData) tracks.get(row)).chanNum;

					else if (col == 1) {
						println(((TrackData) tracks.get(row)).name);

						return ((TrackData) tracks.get(row)).name;
					}
					return null;
				}

				public String getColumnName(int column) {
					return names[column];
				}

				public Class getColumnClass(int col) {
					return getValueAt(0, col).getClass();
				}

				public boolean isCellEditable(int row, int col) {
					return false;
				}

				public void setValueAt(Object aValue, int row, int col) {
					if (col == 0) {
						((TrackData) tracks.get(row)).chanNum = (Integer) aValue;
					} else if (col == 1) {
						((TrackData) tracks.get(row)).name = (String) aValue;
					}
				}
			};
			table = new JTable(dataModel);
			table.getColumn("Channel #").setMaxWidth(65);
			table.sizeColumnsToFit(0);

			JScrollPane sp1 = new JScrollPane(table);

			EmptyBorder eb1 = new EmptyBorder(0, 5, 5, 5);
			sp1.setBorder(new CompoundBorder(eb1, new EtchedBorder()));
			getContentPane().add("Center", sp1);

			pack();
			int w = 210;
			int h = 160;
			int x = 600;
			int y = 600;
			setLocation(x, y);
			setSize(w, h);
			setVisible(true);
		}

		/**
		 * Each call also sets fenetre, which allows Touches to record once the window exists.
		 */
		public JButton createButton(String name, JPanel p, boolean state) {
			JButton b = new JButton(name);
			b.setFont(new Font("serif", Font.PLAIN, 10));
			b.setEnabled(state);
			b.addActionListener(this);
			p.add(b);
			fenetre = true;
			return b;
		}

		public void actionPerformed(ActionEvent e) {
			JButton button = (JButton) e.getSource();

			// The button label acts as the state: "Enregistrer" starts a recording and "Stop" ends
			// it.
			if (button.equals(recordB)) {
				// record is toggled
				record = (recordB.getText()).startsWith("Enregistrer");
				if (record) {
					// create a new track
					track = sequence.createTrack();
					// save start time
					startTime = System.currentTimeMillis();
					// add program change event
					createShortEvent(PROGRAM, linstru);

					recordB.setText("Stop");
					playB.setEnabled(false);
					saveB.setEnabled(false);
				} else {
					// The track is kept under the current instrument name, or under col * 8 + row
					// when no soundbank loaded. The table is told to redraw with the new row.
					String name = null;
					if (instruments != null)
						name = instruNoms[linstru];
					else
						name = Integer.toString(cc.col * 8 + cc.row);

					// Channel numbers are shown from 1, so channel 0 appears as 1.
					tracks.add(new TrackData(cc.num + 1, name, track));
					table.tableChanged(new TableModelEvent(dataModel));

					recordB.setText("Enregistrer");
					playB.setEnabled(true);
					saveB.setEnabled(true);
				}

			} else if (button.equals(playB)) {
				// play is toggled
				if ((playB.getText()).startsWith("Jouer")) {
					// Opens the sequencer and loads the recorded sequence before starting it.
					// Recording stays disabled until Stop or the end-of-track meta event.
					try {
						sequencer.open();
						sequencer.setSequence(sequence);
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					sequencer.start();
					playB.setText("Stop");
					recordB.setEnabled(false);
				} else {
					sequencer.stop();
					playB.setText("Jouer");
					recordB.setEnabled(true);
				}
			} else if (button.equals(saveB)) {
				// Lets the user pick a target in the working directory, then writes the whole
				// sequence there through saveMidiFile.
				try {
					// open a dialog, let user choose file
					File mf = new File(System.getProperty("user.dir"));
					JFileChooser fc = new JFileChooser(mf);

					FileFilter filter = new FileFilter() {
						public boolean accept(File f) {

							if (f.isDirectory()) {

								return true;
							}

							return false;

						}

						public String getDescription() {
							return "Save as .mid file.";
						}
					};

					fc.setFileFilter(filter);
					int i = fc.showSaveDialog(null);

					if (i == JFileChooser.APPROVE_OPTION) {
						// save midi sequence to file
						saveMidiFile(fc.getSelectedFile());
					}
				} catch (SecurityException ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// fin de piste (meta 47) : la lecture est terminée
		public void meta(MetaMessage meta) {
			// Re-enables recording once playback reaches the end of the sequence.
			if (meta.getType() == 47) {
				playB.setText("Jouer");
				recordB.setEnabled(true);
			}
		}

		// sauver midi
		public void saveMidiFile(File mf) {
			// Writes with the first MIDI file type the system supports for this sequence. A -1
			// result is turned into an IOException, which the catch below prints.
			try {
				int[] fileTypes = MidiSystem.getMidiFileTypes(sequence);
				if (fileTypes.length == 0)
					System.out.println("Impossible de sauver");
				else if (MidiSystem.write(sequence, fileTypes[0], mf) == -1) {
					throw new IOException("Problemes d'ecriture du fichier");
				}
			} catch (SecurityException ex) {
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * One row of the record table: channel number, instrument name and the recorded Track.
	 */
	class TrackData {
		Integer chanNum;
		String name;
		Track track;

		public TrackData(int number, String n, Track t) {
			chanNum = number;
			name = n;
			track = t;
		}
	}

	public interface ControlContext {
		public void open();

		public void close();
	}

	/**
	 * open must run before any note, slider or file action, since it fills synthesizer, receiver,
	 * sequencer, sequence, instruments, channels and cc. close releases them and nulls the fields.
	 */
	public class MidiSynth extends JPanel implements ControlContext {

		public void open() {

			try {
				// An existing synthesizer is reused. If none can be obtained, open returns and
				// leaves the other fields unset.
				if ((synthesizer == null) && ((synthesizer = MidiSystem.getSynthesizer()) == null)) {
					System.out
							.println("échec à trouver synthé");
					return;
				}

				receiver = MidiSystem.getReceiver();
				synthesizer.open();

				// The sequencer is requested without a default connection, and its transmitter is
				// wired to the system receiver instead.
				sequencer = MidiSystem.getSequencer(false);

				sequencer.getTransmitter().setReceiver(receiver);
				sequence = new Sequence(Sequence.PPQ, 10);

			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// Instruments stay null when there is no default soundbank; changeInstru and the
			// record window check for that.
			if (synthesizer.getDefaultSoundbank() != null) {
				instruments = synthesizer.getDefaultSoundbank().getInstruments();
				synthesizer.loadInstrument(instruments[0]);

			}

			// One ChannelData per synthesizer channel, indexed like the channels themselves.
			MidiChannel mc[] = synthesizer.getChannels();
			channels = new ChannelData[mc.length];
			for (int i = 0; i < channels.length; i++) {
				channels[i] = new ChannelData(mc[i],i);
			}
			cc = channels[0];
		}

		/**
		 * Also disposes any open record window, since it uses the sequencer being closed.
		 */
		public void close() {
			if (synthesizer != null)
				synthesizer.close();
			if (sequencer != null)
				sequencer.close();
			sequencer = null;
			synthesizer = null;
			instruments = null;
			channels = null;

			if (recordFrame != null) {
				recordFrame.dispose();
				recordFrame = null;
			}
		}
	}

	// Pianola premier chargement
	Pianobis pianola = new Pianobis();
	/**
	 * Pitches of the last note-on and note-off that draw read from the playing file.
	 */
	int noteJoueOn;
	int noteJoueOff;

	/**
	 * Draws each key into pg and copies the buffer to the screen. Later fills override earlier
	 * ones: base colour, then last note-on, then last note-off, then a pressed key while neither
	 * recording nor playing.
	 */
	public void affiche() {

		pg.beginDraw();
		pg.noStroke();
		for (int i = 0; i < pianola.blanches.size(); i++) {

			Touches touches = (Touches) pianola.blanches.get(i);
			pg.stroke(0);
			pg.fill(200);

			for (int j = 0; j < notesOn.length; j++) {
				if (touches.kNum == noteJoueOn && lectureencours == true) {

					pg.fill(255, 0, 0, 150);

				}
			}

			if (touches.kNum == noteJoueOff && lectureencours == true) {
				noStroke();

				pg.fill(252, 213, 5, 100);

			}

			
			// Lavender marks a key held with the mouse, shown only outside recording and file
			// playback.
			if (touches.isNoteOn() && !record && !lectureencours) {
				pg.fill(204f, 204f, 255f);
			}

			pg.strokeWeight(1);
			pg.rect(touches.x, touches.y, touches.width, touches.height);
		}

		// Black keys are drawn after white ones so they cover the white keys they overlap.
		for (int i = 0; i < pianola.noires.size(); i++) {
			noStroke();
			pg.fill(0);

			Touches touches2 = (Touches) pianola.noires.get(i);

			for (int j = 0; j < notesOn.length; j++) {
				if (touches2.kNum == noteJoueOn && lectureencours == true) {

					pg.fill(0, 0, 255, 150);

				}
			}

			if (touches2.kNum == noteJoueOff && lectureencours == true) {
				noStroke();

				pg.fill(137, 134, 255, 100);

			}

			if (touches2.isNoteOn() && !record && !lectureencours) {
				pg.fill(204f, 204f, 255f);
			}

			pg.rect(touches2.x, touches2.y, touches2.width, touches2.height);

		}

		// The whole keyboard is composited at the sketch origin.
		pg.endDraw();
		image(pg, 0, 0);

	}

	/**
	 * A key's screen rectangle plus its MIDI note number. noteState holds ON or OFF and selects
	 * the highlight colour in affiche.
	 */
	public class Touches extends Rectangle {

		int kNum;

		int noteState = OFF;

		public Touches(int x, int y, int w, int h, int keyNum) {
			kNum = keyNum;

			this.x = x;
			this.y = y;
			this.width = w;
			this.height = h;
		}

		public boolean isNoteOn() {

			if (noteState == ON) {
				return true;
			} else {
				return false;
			}

		}

		/**
		 * Marks the key pressed and sounds it at cc.volume unless a file is playing. While
		 * recording in the open window, it also writes a note-on event.
		 */
		public void on() {
			setNoteState(ON);

			if (!lectureencours) {
				cc.channel.noteOn(kNum, cc.volume);

			}

			if (record && fenetre) {

				createShortEvent(NOTEON, kNum);

			}

		}

		/**
		 * Mirror of on(): releases the key, stops the note and records a note-off under the same
		 * conditions.
		 */
		public void off() {
			setNoteState(OFF);
			if (!lectureencours) {
				cc.channel.noteOff(kNum, cc.volume);

			}
			if (record && fenetre) {
				createShortEvent(NOTEOFF, kNum);

			}
		}

		public void setNoteState(int state) {
			noteState = state;
		}

	}

	/**
	 * Builds the key rectangles and turns mouse events on the sketch into Touches.on/off calls.
	 * precedente is the key currently sounding and enfonce tells whether the last lookup hit a
	 * key.
	 */
	class Pianobis implements MouseListener {

		Vector touch = new Vector();
		Vector blanches = new Vector();
		Vector noires = new Vector();

		Touches precedente;

		//tailles des dessins pour les touches
		final int kw = 28; 
		final int kh = 700;

		boolean enfonce = false;

		public Pianobis() {
			final int firstOct = 24; //premier Do Grave
			final int noteOrder[] = { 0, 2, 4, 5, 7, 9, 11 };

			// 6 octaves of 7 white keys, 28 px wide, from note 24. That gives 42 keys spanning
			// 1176 px and notes 24 to 95; e.g. octave 1, key 0 sits at x = 196 with note 36.
			int xTouche = 0;
			//on dessine les blanches do, re, mi... octave par octave
			for (int z = 0; z < 6; z++) {
				for (int i = 0; i < 7; i++) {
					blanches.add(new Touches(xTouche, 68, kw, kh,
							firstOct + (z * 12) + noteOrder[i]));
					xTouche += kw;
				}
			}

			// Black keys are placed 4 px left of the white-key boundary they sit on. Example,
			// octave 0: C# (25) at x = 24, D# (27) at 52, F# (30) at 108, G# (32) at 136, A# (34)
			// at 164. The E-F and B-C gaps get no black key.
			xTouche = 0;
			//on dessine les noires avec leur bon positionnement.
			for (int z = 0; z < 6; z++) {
				int firstNoteNum = firstOct + (z * 12);
				xTouche += kw;
				noires.add(new Touches(xTouche - 4, 68, 14, 350,
						firstNoteNum + 1));
				xTouche += kw;
				noires.add(new Touches(xTouche - 4, 68, 14, 350,
						firstNoteNum + 3));
				xTouche += kw;
				xTouche += kw;
				noires.add(new Touches(xTouche - 4, 68, 14, 350,
						firstNoteNum + 6));
				xTouche += kw;
				noires.add(new Touches(xTouche - 4, 68, 14, 350,
						firstNoteNum + 8));
				xTouche += kw;
				noires.add(new Touches(xTouche - 4, 68, 14, 350,
						firstNoteNum + 10));
				xTouche += kw;
			}
			// Black keys come first in touch, so trouveTouche picks them where they overlap white
			// keys.
			touch.addAll(noires);
			touch.addAll(blanches);

			println(touch.size());

			// mouseMoved fires only while no button is held, so this handles glissando by
			// hovering.
			addMouseMotionListener(new MouseMotionAdapter() {

				public void mouseMoved(MouseEvent event) {

					// Moving to another key releases the previous one; moving off all keys leaves
					// currentkey null and enfonce false.
					if (over && !lectureencours) {

						Touches currentkey = trouveTouche(event.getPoint());

						if (precedente != null && precedente != currentkey)
							precedente.off();

						if (enfonce && precedente != currentkey) {
							currentkey.on();

						}

						precedente = currentkey;
						repaint();
					}
				}
			});

			addMouseListener(this);

		}

		/**
		 * Works in both modes: the key under the pointer sounds until release.
		 */
		public void mousePressed(MouseEvent event) {

			precedente = trouveTouche(event.getPoint());
			if (precedente != null) {

				precedente.on();

				repaint();
			}
		}

		public void mouseReleased(MouseEvent event) {
			if (precedente != null) {
				precedente.off();

				repaint();
			}
		}

		/**
		 * Releases the key only if the last lookup found one, then forgets it, and that a key
		 * was found, so the next move or exit does not release it again.
		 */
		public void mouseExited(MouseEvent event) {
			if (enfonce == true) {
				precedente.off();
				repaint();

				precedente = null;
				enfonce = false;
			}
		}

		public void mouseClicked(MouseEvent event) {
		}

		public void mouseEntered(MouseEvent event) {
		}

		//retourne la touche qui contient le point p
		public Touches trouveTouche(Point p) {
			// Returns the first key containing p and sets enfonce. It returns null and clears
			// enfonce when no key matches.
			for (int i = 0; i < touch.size(); i++) {
				if (((Touches) touch.get(i)).contains(p)) {

					enfonce = true;
					return (Touches) touch.get(i);

				}
			}
			enfonce = false;
			return null;
		}

	}

	// ouvrir le fichier mid
	public void choisirMidi() {

		// Only runs the chooser when the play button requested it and nothing is playing.
		// Cancelling leaves charge false, so the button keeps its idle label.
		if (midiP == true) {
			if (lectureencours == false) { // on choisit le midi

				try {

					File mf = new File(System.getProperty("user.dir"));
					JFileChooser fc = new JFileChooser(mf);
					FileFilter filter = new FileFilter() {
						public boolean accept(File f) {

							if (f.isDirectory()) {

								return true;
							}
							if (f.getName().endsWith(".mid")) {
								return true;
							}

							return false;

						}

						public String getDescription() {
							return "choisir un fichier midi";
						}
					};

					fc.setFileFilter(filter);
					int result = fc.showOpenDialog(null);

					if (result == JFileChooser.APPROVE_OPTION) {
						laPartition = fc.getSelectedFile().getName();
						sequence = MidiSystem.getSequence(fc.getSelectedFile());

						// The sequencer and synthesizer are opened here before the loaded sequence
						// is set and started.
						sequencer.open();
						synthesizer.open();

						sequencer.setSequence(sequence);

						sequencer.setTempoInBPM(tempo);

						// Tells handleButtonEvents that loading succeeded and playback started.
						charge = true;
						sequencer.start();
						if (loup == true) {
							loop(-1);
						}
						lectureencours = true;
						// Restarts the debounce window, so the play click that started the file
						// cannot also stop it.
						timer();

					}
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// After a successful load, prints each track's event count to the console.
		if (lectureencours == true) {

			int count = 0;

			Track[] tracks = sequence.getTracks();

			for (Track track : tracks) {
				count++;

				System.out.println("Track " + count + ": size = "
						+ track.size());

				System.out.println();
				System.out.println();
			}
		}
	}

	/**
	 * Loops the whole sequence: start 0 and an end that the overload below clamps to the full
	 * length.
	 */
	public void loop(int count) {
		loop(count, 0, -1);
	}

	/**
	 * Example: loop(-1) on a 4800-tick sequence sets start 0, end 4800 and loops continuously. A
	 * start of 500 with end 300 becomes 299.
	 */
	public void loop(int count, long startTick, long endTick) {
		if (startTick < 0) {// check arguments
			startTick = 0;
		}

		// An end past the sequence or not positive, such as -1, becomes the full tick length.
		if (endTick > sequencer.getSequence().getTickLength() || endTick <= 0) {
			endTick = sequencer.getSequence().getTickLength();
		}

		if (startTick >= endTick && endTick != -1) { // if start >= end, move
														// the start just
														// before the end
			startTick = endTick - 1;
		}

		sequencer.setLoopStartPoint(startTick);
		sequencer.setLoopEndPoint(endTick); // set the loop start and end
											// points
		if (count == -1) {

			// -1 is the sequencer's value for looping without end.
			sequencer.setLoopCount(-1); // loop continuously
		} else
			sequencer.setLoopCount(count); // play the section count times

	}

	/**
	 * Launches the sketch full screen in present mode, with a grey background and a light stop
	 * button.
	 */
	public static void main(String _args[]) {

		PApplet.main(new String[] { "--present", "--bgcolor=#666666",
				"--stop-color=#cccccc", "syntheCache" });
	}

}
