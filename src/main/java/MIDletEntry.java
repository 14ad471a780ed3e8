/*
 * Application entry class built on MidletBase. setup computes size properties from the screen,
 * places the menu for a low or high memory configuration and restores saved settings. createScreen
 * maps screen ids to screens, and changes to the unlock flag are written back through
 * saveSettings. The settings record holds an int unlock flag followed by the sound boolean, read
 * by setup in the same order saveSettings writes it. animateTransition draws view changes as a
 * grid of black squares whose size follows offset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import app.ui.core.MidletBase;
import app.ui.core.Screen;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MIDletEntry extends MidletBase {

	/**
	 * Current square size in the transition, grown or shrunk by a fifth of a grid cell per frame.
	 */
	private int offset = 0;
	/**
	 * Columns of the transition grid; the cell size is screenWidth / steps.
	 */
	private int steps = 8;

	/**
	 * Runs the superclass loader for the name, but returns the large bold proportional system font
	 * whatever name is given.
	 */
	protected final Font loadFont(String fontName) {
		super.loadFont(fontName);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
		return font;
	}

	/**
	 * Starting a left softkey action in state 11 sets octo.unlocked to 1 and refreshes; every
	 * action then goes to the superclass.
	 */
	protected final void onAction(boolean begin, int type) {
		if (begin) {
			if ((type == KEY_LEFT_SOFT)
					&& (getState() == 11)) {
				this.setProperty("octo.unlocked", "1", false);
				refresh();
			}
		}
		super.onAction(begin, type);
	}

	// Creates the screens of this application from their screen id strings.
	public final Screen createScreen(String screenId) {
		// Ids must match exactly; any id not listed here goes to the superclass.
		Screen s = null;
		if (screenId.compareTo("octo.game") == 0)
			s = new ScreenController();
		else if (screenId.compareTo("octo.menu") == 0)
			s = new MenuScreen();
		else if (screenId.compareTo("pharo.ex.ad") == 0)
			s = new AdBanner();
		else
			s = super.createScreen(screenId);
		return s;
	}

	public final void setup() {

		super.setup();

		this.loadProperties("/build.prop");

		int w = screenWidth;
		int h = canvasHeight;

		// szw-10 to szw-100 and szh-10 to szh-100 hold 10% steps of the width and canvas height,
		// e.g. width 240 gives szw-50 = 120 and szw-30 = 72.
		for (int i = 10; i <= 100; i += 10) {
			this.setProperty("szw-" + i, "" + (w * i / 100), false);
		}

		for (int i = 10; i <= 100; i += 10) {
			this.setProperty("szh-" + i, "" + (h * i / 100), false);
		}

		Image menuImage = MidletBase.loadImage("/stdmenu_on.png",
				true);
		String memoryConf = this.getProperty("octo.memory");
		// Low memory centers the menu image horizontally at 30% of the height (y 8 on screens 116
		// or less high); otherwise it is right-aligned at 40%. In both, sz-menulow-y is menu y
		// plus image height plus 3, e.g. y 96 with a 40-pixel image gives 139.
		if ((memoryConf != null) && (memoryConf.indexOf("low") != -1)) {
			System.out.println("LOW MEMORY CONFIGURATION!");
			this.setProperty("sz-menu-x", "" + ((screenWidth / 2) - (menuImage.getWidth() / 2)), false);
			this.setProperty("sz-menu-w", "" + menuImage.getWidth(), false);
			this.setProperty("sz-menu-y", this.getProperty("szh-30"), false);
			if (screenHeight <= 116) {
				this.setProperty("sz-menu-y", "8", false);
			}
			this.setProperty("sz-menu-h", "" + (menuImage.getHeight() + 1), false);
			this.setProperty("sz-menulow-y",
					"" + (this.getIntProperty("sz-menu-y", 0) + menuImage.getHeight() + 3),
					false);
		} else {
			System.out.println("HIGH MEMORY CONFIGURATION!");
			this.setProperty("sz-menu-x", "" + (screenWidth - menuImage.getWidth()), false);
			this.setProperty("sz-menu-w", "" + menuImage.getWidth(), false);
			this.setProperty("sz-menu-y", this.getProperty("szh-40"), false);
			this.setProperty("sz-menu-h", "" + (menuImage.getHeight() + 1), false);
			this.setProperty("sz-menulow-y",
					"" + (this.getIntProperty("sz-menu-y", 0) + menuImage.getHeight() + 3),
					false);
		}

		// The record is read as int then boolean, matching saveSettings; if a read throws, the
		// rest of the record is skipped.
		byte[] settingsData = MidletBase.loadRecord("octo_settings", 1);
		if (settingsData == null) {
			// no saved settings yet
			this.setProperty("octo.unlocked", "" + 1, false);
		} else {
			DataInputStream dis;
			dis = new DataInputStream(new ByteArrayInputStream(settingsData));
			try {
				int unlocked = dis.readInt();
				this.setProperty("octo.unlocked", "" + unlocked, false);
				OctoGame.soundEnabled = dis.readBoolean();
			} catch (Exception e) {}
			dis = null;
		}

		this.setProperty("octo.fullscreen", "true", true);
		this.setProperty("octo.fullscreen", "false", true);

		this.loadProperties("/strings_en_touch.prop");

		ScreenController.ensureWidget(
				screenWidth,
				screenHeight);

		this.setProperty("octoid", MidletBase.appId, true);

	}

	/**
	 * A new unlock value is stored and written to the record at once; sys.sound maps "on" to
	 * sound.item-select 1 and anything else to 2. The superclass sees every change.
	 */
	protected final void onSettingChanged(String key, String value) {
		if (key.compareTo("octo.unlocked") == 0) {
			this.setProperty(key, value, false);
			saveSettings();
		} else if (key.compareTo("sys.sound") == 0) {
			if (value.compareTo("on") == 0) {
				this.setProperty("sound.item-select", "1", false);
			} else {
				this.setProperty("sound.item-select", "2", false);
			}
		}
		super.onSettingChanged(key, value);
	}

	/**
	 * Writes the int and then the boolean in the order setup reads them; an unset octo.unlocked is
	 * saved as 1, and write errors are swallowed.
	 */
	public static void saveSettings() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeInt(getIntProperty("octo.unlocked", 1));
			dos.writeBoolean(OctoGame.soundEnabled);
			MidletBase.saveRecord("octo_settings", baos
					.toByteArray());
		} catch (Exception e) {
		} finally {
			dos = null;
			baos = null;
		}
	}

	// Covers (or uncovers) the screen with a grid of growing black squares.
	protected final boolean animateTransition(Graphics g, boolean isNext, int view) {
		g.setColor(0x000000);
		// Called once per frame: every cell of a grid reaching one row and one column past the
		// screen gets a square of min(offset, sq). With width 240, sq is 30 and offset moves by 6
		// per frame.
		int sq = screenWidth / steps;
		for (int j = 0; j < (screenHeight / sq) + 1; j++) {
			for (int i = 0; i < steps + 1; i++) {
				int of = this.offset;
				if (of > sq) {
					of = sq;
				}
				g.fillRect((i * sq), (j * sq), of, of);
			}
		}
		if (isNext) {
			// going forward
			if (offset >= (screenWidth / steps)) {
				switchTo(view);
			}
			offset += (screenWidth / steps) / 5;
		} else {
			// going backward
			if (offset <= 0) {
				offset = 0;
				return true;
			}
			offset -= (screenWidth / steps) / 5;
		}
		return false;
	}

	protected final void paint(Graphics g) {
		// Nothing is painted while hidden.
		if (!isHidden()) {
			super.paint(g);
		}
	}
}
