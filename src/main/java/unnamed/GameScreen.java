/*
 * A full-screen canvas with an empty paint that mostly hosts static helpers: numbered commands
 * forwarded to b, vibration, and a key-code-to-bit-mask table, while hideNotify and showNotify set
 * and clear pause flags in g.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements c {

	public static final Font boldFont = Font.getFont(0, 1, 8);
	public static final Font plainFont = Font.getFont(0, 0, 8);
	public static final int fontHeight = plainFont.getHeight();
	public static final int lineSpacing = fontHeight + 4;
	public static int[] defaultValues = { 1, 1 };
	public static final Font[] fonts = { Font.getFont(0, 1, 8), Font.getFont(0, 0, 0) };
	public static final int[] keyTable = { 9, 3, 2, 0, 12, 3, 2, 0 };
	public static final int[] sentinels = { 1, 16777215, 1, -1 };
	public static final int[] emptyArray = new int[0];
	public static final int[] indexes = { 0, -1 };

	static {
		String[] digits = { "2", "8", "4", "6", "1", "3", "7", "9" };
	}

	public GameScreen() {
		super(false);
		setFullScreenMode(true);
	}
	public static int command(int code) {
		return command(code, 0);
	}
	/**
	 * Only codes 0, 1 and 3 act, and only 3 uses value; the result is always 0.
	 */
	public static int command(int command, int value) {
		switch (command) {
			case 0:
				b.Code();
				break;
			case 1:
				b.StackMap();
				break;
			case 3:
				b.Code(value);
				break;
		}
		return 0;
	}
	// Vibrates the device for the given duration when g.V is set.
	public static void vibrate(int duration) {		
		if (g.V) {
			g.Code_5.vibrate(duration);
			Thread.yield();
		}
	}
	public void hideNotify() {
		// Also true when d.Code_3 is 5 with d.Code set; b.StackMap() runs either way.
		if (d.V_6 || d.Code_3 == 6 || d.Code_3 == 0 || (d.Code_3 == 5 && d.Code)) {
			g.StackMap = true;
		} else
			g.StackMap = false;
		
		b.StackMap();
		
		if (g.V_2 != 3)
			g.Code = true;
		// Cleared again by showNotify.
		g.InnerClasses = true;
	}
	public void showNotify() {
		g.InnerClasses = false;
		serviceRepaints();
		Thread.yield();
	}
	/**
	 * A digit's character code and its negative and positive small codes share one bit, e.g. 52,
	 * -3 and 3 give 4; g.Z_2 swaps the soft-key bits, and unmatched codes give 8192.
	 */
	public static int keyMask(int code) {
		switch (code) {
			case 53, -5, 5:
				return 16;
			case -6, 6:
				return g.Z_2 ? 128 : 64;
			case -7, 7:
				return g.Z_2 ? 64 : 128;
			case 50, -1, 1:
				return 1;
			case 56, -2, 2:
				return 2;
			case 52, -3, 3:
				return 4;
			case 54, -4, 4:
				return 8;
			case 49:
				return 256;
			case 51:
				return 512;
			case 55:
				return 1024;
			case 57:
				return 2048;
			case 42:
				// * and # give bit 1 only while g.V_2 is 100.
				return g.V_2 == 100 ? 1 : 8192;
			case 35:
				return g.V_2 == 100 ? 1 : 8192;
		}
		return 8192;
	}

	public void paint(Graphics g) {
	}
}
