/*
 * Runs a MIDP canvas whose own thread drives a fixed-rate loop. Each tick handles a pending pause,
 * advances the screen state held in the static state field, then repaints synchronously; paint
 * draws whichever screen that state selects. Start-up loads fonts and menu art and reads saved
 * settings from a record store. It then goes through language choice, an audio prompt, a timed run
 * of splash screens and a menu tree built from the loaded string table, and hands play to
 * GameBoard under state 100. Key events set bits in pressedKeys and heldKeys under the canvas
 * lock, and update code consumes heldKeys as one-shot presses. The class also holds string-table
 * text helpers, word wrap, outlined and shadowed text, PNG palette patching and sprite loading.
 */
package unnamed;

import TALVORIA.TALVORIA_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;


/**
 * Only one instance is expected: the constructor stores itself in instance, and the static helpers
 * reach the canvas, its lock and repaint through that field.
 */
public final class MainCanvas extends GameView implements Runnable, CommandListener
{

	/**
	 * Checked at the top of every loop tick, even while paused; handlePause clears it and switches
	 * to the pause screen.
	 */
	public static boolean	pausePending;
	public static boolean	running;
	/**
	 * While true the loop skips both updateState and repaintNow but keeps sleeping, so the thread
	 * stays alive.
	 */
	public static boolean	paused;
	/**
	 * Persisted with soundSetting in the global settings record; toggled from the settings menus.
	 */
	public static boolean	optionEnabled = true;
	/**
	 * Either 0 or 1 in the shown code; it selects the settings label stringTable[10 +
	 * soundSetting] and is saved in the settings record.
	 */
	public static int		soundSetting;

	public static Display	display;
	public static TALVORIA_2	midlet;
	public static MainCanvas	instance;
	public static Random random = new Random();
	/**
	 * Incremented at the end of each updateState that runs without an exception; its bit of value
	 * 4 makes the title prompt blink.
	 */
	public static int frameCounter;

	/**
	 * Milliseconds truncated to int when the last splash image was loaded; the next one loads once
	 * 2000 ms have passed.
	 */
	private int lastLoadTime;

	/**
	 * Stays -1 until run sets it to 0, so a paint before the loop starts draws nothing.
	 */
	public static int state = -1;
	/**
	 * The state that was active when the pause screen (state 4) was entered; any key restores it.
	 */
	public static int returnState;

	/**
	 * String-table indices per splash slot; drawSplash only renders these for slot 2, the slot
	 * with no image.
	 */
	private static final int[][] SPLASH_TEXT_IDS = new int[][] {
			new int[] { 1 }, new int[] { 2 }, new int[] { 3, 4 } };
	/**
	 * Equals 3; loadSplash treats menuIndex reaching SPLASH_COUNT + 1 as the end of the sequence.
	 */
	private static final int SPLASH_COUNT = SPLASH_TEXT_IDS.length;

	// Three ints per sparkle: animation step, x, y
	private final int[] sparkles = new int[48];
	/**
	 * Set while the in-game options menu is shown; handlePause then keeps startTime, so the time
	 * spent in that menu still counts when resumeGame adds it.
	 */
	public static boolean transitioning = false;
	private DeviceImage splashImage;
	/**
	 * Reused across screens: highlighted language row in state 1, splash counter in state 5, and a
	 * copy of the current menu's selection elsewhere.
	 */
	public int menuIndex;
	/**
	 * Set to +2 or -2 on each language move and stepped one unit toward 0 every tick by
	 * handleMenuNav.
	 */
	private int menuSlide;
	/**
	 * Index 0 to 5 into the hard-coded per-language arrays, LOADING_TEXTS and
	 * Constants.LANG_FILES.
	 */
	private static int selectedLanguage;
	/**
	 * Taken from the "ms-skPos" application property: "1" turns it on; an absent property leaves
	 * the default.
	 */
	public static boolean swapSoftkeys;
	/**
	 * Line height of font 1, set in buildMenus; list rows are itemHeight + 2 pixels apart.
	 */
	private static int itemHeight;

	private static DeviceImage titleImage;
	/**
	 * Grid from loadSpriteGrid; rows 0 and 1 are drawn beside a single-item menu, row 3 above a
	 * list that is scrolled down, row 2 below a list with more rows.
	 */
	private static DeviceImage[][] arrowSprites;
	/**
	 * Loaded once and kept across unloadMenus, unlike the title image and arrows.
	 */
	public static DeviceImage backIcon;

	/**
	 * Menu being shown and driven in state 10; menus are rebuilt whenever a language file is
	 * loaded.
	 */
	private static MenuItem currentMenu;
	private static MenuItem mainMenu;
	private static MenuItem optionsMenu;
	private static MenuItem gameSettingsMenu;
	private static MenuItem settingsMenu;
	private static MenuItem yesNoMenu;
	private static MenuItem exitGameMenu;
	private MenuItem playMenu;
	private MenuItem helpMenu;

	/**
	 * Number of rows shown at once: 1 for single-item menus, at most 3 for lists and text pages.
	 */
	private int visibleCount;
	/**
	 * Pixel height of the shown rows, used to centre them vertically in the 110-pixel body.
	 */
	private int listHeight;
	/**
	 * visibleStart and visibleEnd form a half-open row window [start, end) recomputed by
	 * updateMenuWindow.
	 */
	private int visibleStart;
	private int visibleEnd;

	/**
	 * Loaded from the settings record and incremented once per start-up in initGame.
	 */
	private static int loadCounter;

	/**
	 * Filled by loadStrings; activateItem compares menu texts with its entries by reference, so
	 * menus must hold these very String objects, not copies.
	 */
	public static String[] stringTable;

	/**
	 * Indexed by selectedLanguage so a loading message can be drawn before any string table is
	 * loaded.
	 */
	public final String[] LOADING_TEXTS = new String[] { "Loading...",
			"Chargement...", "Caricamento...", "Ladevorgang...", "Cargando...",
			"A carregar..." };

	/**
	 * Bits for keys currently down: keyPressed sets them and keyReleased clears them.
	 */
	public static int	pressedKeys;
	/**
	 * Bits latched by keyPressed and not cleared on release; they last until wasKeyPressed,
	 * consumeKeys, clearKey, resetInput or clearFlags removes them.
	 */
	private static int	heldKeys;
	/**
	 * Time in milliseconds when a menu or the pause screen was entered; resuming play passes the
	 * elapsed time to GameBoard.addTime.
	 */
	public static long startTime;

	
	/**
	 * Stores the static references and makes this canvas the current displayable before starting
	 * the loop thread, so run and every static helper can already rely on instance and display.
	 */
	public MainCanvas(TALVORIA_2 midlet)
	{
		MainCanvas.midlet = midlet;
		instance = this;
		display = Display.getDisplay(midlet);
		display.setCurrent(this);

		new Thread(this).start();
		
	}

	/**
	 * Fixed-rate main loop; it ends only when quit clears running, and then shuts the application
	 * down.
	 */
	public final void run() {
		running = true;
		// State 0 makes the first update call initGame.
		state = 0;

		while (running) {
			long frameStart = System.currentTimeMillis();

			try
			{
				if (pausePending) {
					handlePause();
				}

				if (!paused) {
					updateState();
					repaintNow();
				}

				// Frames faster than 45 ms are padded to a 60 ms period: a 20 ms frame sleeps 40
				// ms. Slower frames still sleep 15 ms to give other threads time.
				long frameTime = System.currentTimeMillis() - frameStart;
				if (frameTime < 45) {
					Thread.sleep(60 - frameTime);
				} else {
					Thread.sleep(15);
				}
			} catch (Exception e) {
			}
		}

		// Reached after quit clears running; dispatch(1) is sent before the midlet is destroyed
		// and notified.
		GameView.dispatch(1);
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Runs one tick of whichever state is active; any exception from a handler is swallowed and
	 * skips the frameCounter increment.
	 */
	private void updateState() {
		try {
			// Called every tick before the state's handler runs.
			MidiPlayer.resume();

			switch (state) {
			case 0:
				initGame();
				break;
			case 1:
				handleMenuNav();
				break;
			case 2:
				handleTitleScreen();
				break;
			case 4:
				// Any key leaves the pause screen. Returning to play passes the milliseconds since
				// startTime to GameBoard.addTime.
				if (consumeKeys()) {
					state = returnState;

					GameView.dispatch(0);

					if (state == 100) {
						GameBoard.addTime(System.currentTimeMillis() - startTime);
					}
				}
				break;
			case 5:
				loadSplash(false);
				break;
			case 6:
				handleConfirm();
				// During the first demo confirm mode the text menu still scrolls, but passing
				// false means it cannot be entered or backed out of here.
				if (Menu.demoMode == 1)
					handleMenuInput(false);
				break;
			case 10:
				handleSubMenu();
				break;
			case 50:
				handleAudioPrompt();
				break;
			case 100:
				GameBoard.runStateMachine();
				break;
			// Completion screen: any key starts the splash sequence again; transitioning is
			// cleared on every tick of this state.
			case 150:
				handleSplashStart();
				transitioning = false;
				break;
			}

			frameCounter++;
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the screen for the current state; states without a case, such as 0, draw nothing, and
	 * drawing exceptions are swallowed.
	 */
	public final void paint(Graphics g) {
		try {
			switch (state) {
			case 1:
				drawLanguageMenu(g);
				break;
			case 2:
				drawTitleScreen(g);
				break;
			case 3:
			case 7:
				fillScreen(g, 0x000000);
				// Shift binds looser than subtraction, so this is (160 - FontManager.lineHeights[0]) >> 1.
				// Anchor 17 is TOP|HCENTER.
				FontManager.drawString(0, g, LOADING_TEXTS[selectedLanguage],
						64, 160 - FontManager.lineHeights[0] >> 1,
						17);
				break;
			case 4:
				fillScreen(g, 0x000000);
				FontManager.drawString(0, g, stringTable[21],
						64, 160 - FontManager.lineHeights[0] >> 1,
						17);
				break;
			case 5:
				drawSplash(g);
				break;
			case 6:
				// MIDP setColor ignores the top byte of the colour, so the alpha-like prefixes
				// used throughout act as plain RGB.
				fillScreen(g, 0xFF18007A);
				drawBar(g, 0, 0, 128, 25);
				drawBar(g, 0, 135, 128, 25);

				// Flag 0x40 adds the stringTable[44] label in demo mode 2; 0x04 shows
				// stringTable[9] once the demo is over, otherwise 0x80 shows stringTable[45].
				drawSoftkeys(g, (Menu.demoMode == 2 ? 0x40 : 0x00)
						| (Menu.demoOver ? 0x04 : 0x80));

				if (Menu.demoMode == 1) {
					drawMenuBody(g, false);
				} else {
					Menu.drawDemoMenu(g);
				}
				break;
			case 10:
				drawSubMenu(g);
				break;
			case 20:
				fillScreen(g, 0x000000);
				break;
			case 50:
				drawAudioScreen(g);
				break;
			case 100:
				GameBoard.draw(g);
				break;
			case 150: {
				fillScreen(g, 0xFF18007A);

				// The logo and one font line are centred together in the 110-pixel area: with a
				// line height of 12 and a 40-pixel logo, (110 - 12 - 40) >> 1 gives 29, and textY
				// becomes 29 + 64 = 93.
				int logoY = 110 - FontManager.lineHeights[0] - titleImage.height
						>> 1;
				titleImage.drawSimple(
						g, 128 - titleImage.width
								>> 1,
									logoY);

				int textY = logoY + (titleImage.height + 24);

				// Anchor 64 | 1 is BASELINE | HCENTER.
				drawLabel(g, stringTable[40], 64, textY,
						64 | 1);

				// Each of the 16 sparkles respawns when its step reaches 4 or its y is 0, which
				// holds for every slot on the first frame because the array starts zeroed. It gets
				// a step of 0 to 3, an x of 0 to 127 and a y within 15 pixels either side of
				// textY, because randomMod can be negative.
				for (int i = 0; i < 16; i++) {
					if (sparkles[i * 3 + 0] == 4
							|| sparkles[i * 3 + 2] == 0) {
						sparkles[i * 3 + 0] = randomInt(4);
						sparkles[i * 3 + 1] = randomInt(128);
						sparkles[i * 3 + 2] = textY
								- randomMod(16);
					} else {
						sparkles[i * 3 + 0] += 1;
					}

					// Steps 0 to 4 give levels 1, 2, 3, 2, 1, so a sparkle grows and fades; step 4
					// is drawn once at level 1 and then respawns.
					int level = 3 - Math.abs(sparkles[i * 3 + 0] - 2);
					drawSparkle(g, sparkles[i * 3 + 1],
							sparkles[i * 3 + 2], level);
				}

				// Anchor 1 | 32 is HCENTER | BOTTOM, placing the prompt just above the bottom
				// edge.
				drawTableText(g, 21, 64, 158,
						1 | 32);
				break;
			}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Higher levels draw a wider cross first and smaller shapes on top: level 3 is a five-pixel
	 * cross with a three-pixel cross and a centre pixel over it, level 1 is the single pixel.
	 */
	private static void drawSparkle(Graphics g, int x, int y, int level) {
		if (level >= 3) {
			g.setColor(0x4040a0);
			g.drawLine(x - 2, y, x + 2, y);
			g.drawLine(x, y - 2, x, y + 2);
		}

		if (level >= 2) {
			g.setColor(0x8080e0);
			g.drawLine(x - 1, y, x + 1, y);
			g.drawLine(x, y - 1, x, y + 1);
		}

		if (level >= 1) {
			g.setColor(0xe0e0e0);
			g.drawLine(x, y, x, y);
		}
	}
	
	/**
	 * Fonts must be loaded before showLoading, because the loading screen is painted at once with
	 * font 0.
	 */
	private void initGame() throws Exception {
		FontManager.load(0);
		FontManager.load(1);

		showLoading();
		loadMenusStatic();

		GameView.dispatch(0);

		// Only an exact "1" after trimming enables swapping; any other present value disables it.
		String posString = readAppProperty("ms-skPos");
		if (posString != null) {
			swapSoftkeys = posString.equals("1");
		}

		Menu.load();
		// The stored counter is read first, then incremented for this run; saving it is left to
		// saveRecord.
		loadRecord(RMS_RECORD_GLOBAL_SETTINGS);
		loadCounter++;

		enterLanguageMenu();
	}
	
	/**
	 * The loading screen is painted synchronously first, then menu art and the splash image are
	 * dropped and a collection requested before the level loads. A failing load is swallowed and
	 * state still becomes 100.
	 */
	private void startGame(int mode, int level) {
		GameView.dispatch(1);
		showGameLoading();
		unloadMenus();
		splashImage = null;
		System.gc();

		try {
			GameBoard.releaseCaches();
			GameBoard.loadLevel(mode, level);
			GameBoard.runStateMachine();
		} catch (Exception e) {
		}

		// Clears the latched press that chose the mode so it does not act inside the game.
		resetInput();
		state = 100;
	}
	
	/**
	 * Any failure is swallowed, leaving the fields that had not been assigned as they were.
	 */
	private static void loadMenusStatic() {
		try {
			titleImage = new DeviceImage(0, "title");
			if (backIcon == null)
				backIcon = new DeviceImage(1, "backicon");
			arrowSprites = loadSpriteGrid(5, 6, 7, -1);
		} catch (Exception e) {
		}
	}

	private static void unloadMenus() {
		titleImage = null;
		arrowSprites = null;
	}

	/**
	 * In game, the options menu is shown over the paused game. Otherwise the level is released and
	 * menu art reloaded before moving to the demo confirm screen, the completion screen or the
	 * main menu.
	 */
	public final void returnToMenu(boolean inGame, boolean showCompletion) {
		startTime = System.currentTimeMillis();

		resetInput();

		if (inGame) {
			setCurrentMenu(optionsMenu);
			transitioning = true;
		} else {
			GameBoard.releaseLevel(0);
			loadMenusStatic();
			if (Menu.demoMode > 0) {
				enterConfirmMenu();
			} else {
				if (showCompletion) {
					state = 150;
				} else {
					setCurrentMenu(mainMenu);
				}
				transitioning = false;
			}
		}
		

		// When showCompletion chose state 150 this resets the menu that was current before, since
		// no new menu was set.
		currentMenu.selected = 0;
		menuIndex = 0;

		playMenu.selected = 0;

		GameView.dispatch(1);
		if (!inGame && !transitioning && state != 6) {
			// Sent only when leaving play for the main menu or completion screen, not for the
			// in-game options menu or the demo confirm screen.
			GameView.dispatch(3, 0);
		}
	}
	
	/**
	 * Adds the milliseconds spent in the options menu, counted from startTime, to the game clock
	 * before play resumes.
	 */
	private void resumeGame() {
		unloadMenus();
		resetInput();
		// pressedKeys is cleared too so a key still held from the menu does not move anything in
		// the game.
		pressedKeys = 0;

		GameBoard.addTime(System.currentTimeMillis() - startTime);
		GameBoard.selectZoneTrack();
		state = 100;
		GameBoard.setDirtyFlags();

		transitioning = false;
	}


	/**
	 * menuIndex 0 together with force makes the first splash load at once instead of waiting 2000
	 * ms.
	 */
	private void startSplashState() {
		menuIndex = 0;
		resetInput();
		state = 5;
		loadSplash(true);
	}

	private void resetSplashState() {
		GameView.dispatch(3, 0);
		splashImage = null;
	}

	/**
	 * After each load menuIndex is one past the slot now shown, which is why drawSplash uses
	 * menuIndex - 1.
	 */
	private void loadSplash(boolean force) {
		boolean timeout = false;

		if ((int) System.currentTimeMillis() - lastLoadTime > 2000
				|| force)
		{
			try {
				splashImage = null;

				String[] splashImages = new String[] { "/sega_splash.png",
						"/rockpool_splash.png", "" };
				// A null result leaves splashImage null, and drawSplash then shows only the slot's
				// background colour.
				byte[] imageData = ResourceLoader.load(splashImages[menuIndex]);

				if (imageData != null) {
					splashImage = new DeviceImage(imageData, "brand");
				}
				menuIndex++;

				if (menuIndex == SPLASH_COUNT + 1) {
					timeout = true;
				}

				// When Menu.devCreditDisabled is set, the entry at index 2 is skipped.
				if (Menu.devCreditDisabled
						&& menuIndex == 2) {
					menuIndex++;
					if (menuIndex == SPLASH_COUNT + 1) {
						timeout = true;
					}
				}

				lastLoadTime = (int) System.currentTimeMillis();
			} catch (Exception e) {
				// Any exception during a load, not only the count check, ends the sequence and
				// opens the main menu.
				timeout = true;
			}
		}

		if (timeout) {
			resetInput();
			resetSplashState();
			setCurrentMenu(mainMenu);
		}
	}

	private void handleSplashStart() {
		if (consumeKeys()) {
			startSplashState();
		}
	}
	
	/**
	 * Slot 2 is drawn as outlined text lines centred around y 80; the others draw the loaded image
	 * centred on the slot's background colour.
	 */
	private void drawSplash(Graphics g) {
		int splashIndex = menuIndex - 1;
		fillScreen(g, 0x000000);

		g.setColor(Constants.SPLASH_BACKGROUND_COLORS[splashIndex]);
		g.fillRect(0, 0, 128, 160);

		if (splashIndex != 2) {
			if (splashImage != null) {
				splashImage.draw(g, 128 - splashImage.width >> 1,
						160 - splashImage.height >> 1);
				return;
			}
		} else {
			int[] layout = SPLASH_TEXT_IDS[splashIndex];
			// With two lines the block is FONT_HEIGHT + LINE_HEIGHT tall and starts half that
			// height above 80.
			int requiredHeight = GameView.FONT_HEIGHT
					+ (layout.length - 1) * GameView.LINE_HEIGHT;

			int y = 80 - (requiredHeight >> 1);
			for (int i = 0; i < layout.length; i++) {
				String text = stringTable[layout[i]];

				drawOutlined(g, text, 64, y, 17,
						Constants.SPLASH_TEXT_COLORS[splashIndex], Constants.SPLASH_OUTLINE_COLORS[splashIndex]);

				y += GameView.LINE_HEIGHT;
			}
		}
	}

	private static void fillScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, 128, 160);
	}


	/**
	 * Demo mode 1 shows a text page (title 47, body 55) whose back target is the main menu. state
	 * is set to 6 after setCurrentMenu, because setCurrentMenu itself sets state 10.
	 */
	private void enterConfirmMenu() {
		if (Menu.demoMode == 1) {
			setCurrentMenu(createMenu(stringTable[47],
					stringTable[55], null, mainMenu));
		}

		menuIndex = 0;
		state = 6;
		resetInput();
	}
	
	/**
	 * Key bit 64 in demo mode 2 opens Menu.demoUrl and ends the loop.
	 */
	private void handleConfirm() {
		if (wasKeyPressed(64)) {
			if (Menu.demoMode == 2) {
				Menu.openUrl(Menu.demoUrl);
				quit();
			}
		}

		// Reads bit 0x80 without consuming it; setCurrentMenu later clears heldKeys through
		// resetInput.
		if ((heldKeys & 0x80) != 0) {
			if (Menu.demoOver) {
				quit();
			} else {
				setCurrentMenu(mainMenu);
				GameView.dispatch(3, 0);
			}
		}
	}

	private static void showAudioPrompt() {
		state = 50;
	}

	
	private void handleTitleScreen() {
		if (consumeKeys()) {
			setCurrentMenu(mainMenu);
		}
	}
	
	/**
	 * The stringTable[21] prompt blinks four ticks on and four off, following bit value 4 of
	 * frameCounter, and sits two font lines above the bottom.
	 */
	private static void drawTitleScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, 160);
		FontManager.drawString(0, g, "PUT SPLASH HERE", 64, 0, 17);

		if ((frameCounter & 0x4) != 0) {
			FontManager.drawString(0, g, stringTable[21], 64,
					160 - (FontManager.lineHeights[0] << 1), 17);
		}
	}


	/**
	 * showLoading paints the loading text first, then state 1 shows the language list from the
	 * next tick.
	 */
	private void enterLanguageMenu() {
		showLoading();
		menuIndex = 0;
		state = 1;
	}
	
	/**
	 * Draws the audio question as a framed box with a two-tone icon, each shape drawn twice two
	 * pixels apart for a shadow, plus localized question and Yes/No labels.
	 */
	private static void drawAudioScreen(Graphics g) {

		String[] sPopupTxt = { "Enable Audio?", "Activer l'Audio?", "Attivare Audio?", "Erlauben Sie Ton?", "¿Permitir Sonido?", "Activar som?" };
		String[] sYes = { "Yes", "Oui", "Sì", "Ja", "Sí", "Sim" };
		String[] sNo = { "No", "Non", "No", "Nein", "No", "Não" };
		
		Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		int fontHeight = font.getHeight();
		
		g.setColor( 0xffffff );
		g.fillRect( 0, 0, 128, 160 );
		
		int iShadowColour = 0x505050;

		g.setColor( iShadowColour );
		g.fillRoundRect( 31, 31, 66, 66, 16, 16 );
		g.setColor( 0xffffff );
		g.fillRoundRect( 32, 32, 64, 64, 16, 16 );
		g.setColor( 0x58b4 );
		g.fillRoundRect( 34, 34, 60, 60, 16, 16 );

		g.setColor( iShadowColour );
		g.fillArc( 32+12, 64+6, 16, 16, 0, 360 );
		g.fillArc( 64+4, 64+2, 16, 16, 0, 360 );
		g.fillRect( 32+24, 46, 4, 34 );
		g.fillRect( 32+24, 46, 24, 4 );
		g.fillRect( 94-14, 46, 4, 26 );

		g.setColor( 0xffffff );
		g.fillArc( 32+10, 64+4, 16, 16, 0, 360 );
		g.fillArc( 64+2, 64, 16, 16, 0, 360 );
		g.fillRect( 32+22, 46-2, 4, 34 );
		g.fillRect( 32+22, 46-2, 24, 4 );
		g.fillRect( 94-16, 46-2, 4, 26 );


		g.setFont( font );
		g.setColor( 0 );

		int iX = (128-g.getFont().stringWidth( sPopupTxt[ selectedLanguage ] )) >> 1;
		int iY = 104;
		g.drawString(sPopupTxt[ selectedLanguage ], iX, iY, 0);

		iY = 160-fontHeight-3;

		g.setColor( 0 );

		// When Menu.skPos is 2 the labels swap sides, matching the swap of key codes -6 and -7 in
		// keyPressed.
		if( Menu.skPos == 2 )
		{
			iX = 4;
			g.drawString(sNo[ selectedLanguage ], iX, iY, 0);

			iX = 128 - g.getFont().stringWidth( sYes[ selectedLanguage ] ) - 4;
			g.drawString(sYes[ selectedLanguage ], iX, iY, 0);
		}
		else
		{
			iX = 4;
			g.drawString(sYes[ selectedLanguage ], iX, iY, 0);

			iX = 128 - g.getFont().stringWidth( sNo[ selectedLanguage ] ) - 4;
			g.drawString(sNo[ selectedLanguage ], iX, iY, 0);
		}

	}

	/**
	 * Lists the six languages from y 20, one row every fontHeight + 4 pixels; the highlighted row
	 * gets a layered rounded box and yellow text.
	 */
	private void drawLanguageMenu(Graphics g)
	{

		String[] sLanguages = { "ENGLISH", "FRANÇAIS", "ITALIANO", "DEUTSCH", "ESPAÑOL", "PORTUGUÊS" };
		String[] sSelect = { "Select", "Sélect.", "Seleziona", "Wählen", "Selec.", "Selec." };
		String[] sExit = { "Exit", "Quitter", "Esci", "Ende", "Salir", "Sair" };

		Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		int fontHeight = font.getHeight();

		g.setColor( 0xffffff );
		g.fillRect( 0, 0, 128, 160 );


		int i, iX, iY;

		iY = 20;

		g.setFont( font );

		for( i = 0; i <= 5; i++ )
		{
			String sText = sLanguages[i];

			iX = (128 - g.getFont().stringWidth( sText )) >> 1;

			if( menuIndex == i )
			{
				g.setColor( 0x000000 );

				int iBoxY = iY - 3;

				g.setColor( 0x58b4 );
				g.fillRoundRect( 10, iBoxY+2, 108, fontHeight, 16, 16 );
				g.setColor( 0x505050 );
				g.fillRoundRect( 8, iBoxY, 112, fontHeight+6, 16, 16 );
				g.setColor( 0xffffff );
				g.fillRoundRect( 9, iBoxY+1, 110, fontHeight+4, 16, 16 );
				g.setColor( 0x58b4 );
				g.fillRoundRect( 10, iBoxY+2, 108, fontHeight+2, 16, 16 );

				g.setColor( 0xffff00 );
			}
			else
			{
				g.setColor( 0 );
			}

			g.drawString(sText, iX, iY, 0);	
			iY += fontHeight + 4;
		}

		iY = 160-fontHeight-3;

		g.setColor( 0 );

		// Softkey labels use the highlighted language, so they change as the cursor moves.
		if( Menu.skPos == 2 )
		{
			iX = 4;
			g.drawString(sExit[ menuIndex ], iX, iY, 0);

			iX = 128 - g.getFont().stringWidth( sSelect[ menuIndex ] ) - 4;
			g.drawString(sSelect[ menuIndex ], iX, iY, 0);
		}
		else
		{
			iX = 4;
			g.drawString(sSelect[ menuIndex ], iX, iY, 0);

			iX = 128 - g.getFont().stringWidth( sExit[ menuIndex ] ) - 4;
			g.drawString(sExit[ menuIndex ], iX, iY, 0);
		}

	}

	
	/**
	 * Either of bits 16 and 64 turns sound on, but only raises soundSetting from 0; bit 128 turns
	 * it off. The settings menus are rebuilt because their single label depends on soundSetting.
	 */
	private void handleAudioPrompt() {
		if (wasKeyPressed(16) || wasKeyPressed(64)) {
			if (soundSetting == 0) {
				soundSetting = 1;
			}
			buildSettingsMenus();
			startSplashState();
		}

		// wasKeyPressed clears every latched bit on a hit, so after a yes this test fails in the
		// same tick.
		if (wasKeyPressed(128)) {
			soundSetting = 0;
			buildSettingsMenus();
			startSplashState();
		}
	}


	/**
	 * Moves through six languages with wraparound (0 up goes to 5, 5 down to 0); 128 quits and 16
	 * or 64 loads the chosen language and shows the audio prompt.
	 */
	private void handleMenuNav() {
		if (menuSlide > 0) {
			menuSlide--;
		} else if (menuSlide < 0) {
			menuSlide++;
		}

		if (wasKeyPressed(1)) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 5;
			}
			menuSlide = +2;
		} else if (wasKeyPressed(2)) {
			menuIndex++;
			if (menuIndex > 5) {
				menuIndex = 0;
			}
			menuSlide = -2;
		}

		if (wasKeyPressed(128)) {
			quit();
		} else if (wasKeyPressed(16)
				|| wasKeyPressed(64)) {
			selectedLanguage = menuIndex;
			loadLanguageFile(Constants.LANG_FILES[menuIndex]);
			showAudioPrompt();
		}
	}


	/**
	 * The loading screen is painted before parsing; buildMenus must come after loadStrings because
	 * every menu label comes from stringTable.
	 */
	private void loadLanguageFile(String filename) {
		showLoading();

		loadStrings("/" + filename);
		buildMenus();
	}

	
	/**
	 * Maps flag bits to labels at y 158: 0x01 table 22, 0x02 table 19, 0x04 table 9, 0x08 table
	 * 17, 0x10 table 18, and 0x20, 0x40, 0x80 to stringTable 43, 44, 45.
	 */
	private static void drawSoftkeys(Graphics g, int flags) {
		int leftPos;
		int rightPos;
		int leftAnchor;
		int rightAnchor;

		// When Menu.skPos is 2 the two positions are mirrored; swapSoftkeys then decides which
		// side each label takes.
		if (Menu.skPos == 2) {
			// Anchors 32 | 8 and 32 | 4 are BOTTOM | RIGHT and BOTTOM | LEFT, so x 126 is a right
			// edge and x 2 a left edge.
			leftPos = 126;
			rightPos = 2;
			leftAnchor = 32 | 8;
			rightAnchor = 32 | 4;
		} else {
			leftPos = 2;
			rightPos = 126;
			leftAnchor = 32 | 4;
			rightAnchor = 32 | 8;
		}

		if (swapSoftkeys) {
			if ((flags & 0x01) != 0) {
				drawTableText(g, 22, leftPos, 158, leftAnchor);
			}
			if ((flags & 0x04) != 0) {
				drawTableText(g, 9, leftPos, 158, leftAnchor);
			}
			if ((flags & 0x02) != 0) {
				drawTableText(g, 19, rightPos, 158, rightAnchor);
			}
			if ((flags & 0x08) != 0) {
				drawTableText(g, 17, rightPos, 158, rightAnchor);
			}

			if ((flags & 0x10) != 0) {
				drawTableText(g, 18, leftPos, 158, leftAnchor);
			}
			if ((flags & 0x20) != 0) {
				drawLabel(g, stringTable[43], rightPos,
						158, rightAnchor);
			}
			if ((flags & 0x40) != 0) {
				drawLabel(g, stringTable[44], rightPos,
						158, rightAnchor);
			}
			if ((flags & 0x80) != 0) {
				drawLabel(g, stringTable[45], leftPos,
						158, leftAnchor);
			}
		} else {
			if ((flags & 0x01) != 0) {
				drawTableText(g, 22, rightPos, 158, rightAnchor);
			}
			if ((flags & 0x04) != 0) {
				drawTableText(g, 9, rightPos, 158, rightAnchor);
			}
			if ((flags & 0x02) != 0) {
				drawTableText(g, 19, leftPos, 158, leftAnchor);
			}
			if ((flags & 0x08) != 0) {
				drawTableText(g, 17, leftPos, 158, leftAnchor);
			}

			if ((flags & 0x10) != 0) {
				drawTableText(g, 18, rightPos, 158, rightAnchor);
			}
			if ((flags & 0x20) != 0) {
				drawLabel(g, stringTable[43], leftPos, 158,
						leftAnchor);
			}
			if ((flags & 0x40) != 0) {
				drawLabel(g, stringTable[44], leftPos, 158,
						leftAnchor);
			}
			if ((flags & 0x80) != 0) {
				drawLabel(g, stringTable[45], rightPos, 158,
						rightAnchor);
			}
		}
	}

	/**
	 * repaintNow blocks until the paint is done, so the loading text stays visible during the
	 * synchronous work that follows.
	 */
	private static void showLoading() {
		state = 3;
		repaintNow();
	}

	private static void showGameLoading() {
		state = 7;
		repaintNow();
	}


	/**
	 * Menu types as used by the drawing and input code: 0 shows one item with side arrows, 1 is a
	 * wrapping list, 2 is a scrolling text page, 3 is the mode select.
	 */
	private void buildMenus() {
		itemHeight = FontManager.lineHeights[1];

		final String[] yesNo = { stringTable[17],
				stringTable[18] };
		// Puts stringTable[18] first, so the default selection 0 of the quit and exit-game menus
		// is the option that does not confirm.
		final String[] noYes = { stringTable[18],
				stringTable[17] };

		String[] mainMenuText;
		// Demo and upsell builds take their main menu items from Menu instead of strings 5 to 8.
		if ( Menu.demoMode > 0 || Menu.upSellMode > 0) {
			mainMenuText = Menu.getMenuItems();
		} else {
				mainMenuText = new String[] {
				stringTable[5], stringTable[6],
				stringTable[7], stringTable[8] };

		}

		if (Menu.demoMode > 0) {
			Menu.setDemoQuitLabel();
		}

		String[] optionsMenuText = new String[] {
				stringTable[23], stringTable[7],
				stringTable[24] };

		mainMenu = new MenuItem(null, mainMenuText,
				0);
		yesNoMenu = new MenuItem(stringTable[38], noYes,
				1);
		playMenu = new MenuItem(stringTable[5], null,
				3);
		optionsMenu = new MenuItem(null, optionsMenuText,
				1);
		exitGameMenu = new MenuItem(stringTable[39],
				noYes, 1);

		helpMenu = createMenu(stringTable[6], stringTable[36],
				mainMenu, null);
		buildSettingsMenus();
	}

	/**
	 * With soundSetting 0 the label is stringTable[10], with 1 it is stringTable[11].
	 */
	private static void buildSettingsMenus() {
		String[] singleOption = new String[] { stringTable[10
				+ soundSetting] };

		settingsMenu = new MenuItem(stringTable[7], singleOption,
				1);
		gameSettingsMenu = new MenuItem(stringTable[7], singleOption,
				1);
	}

	/**
	 * Shows a menu in state 10, restoring its own stored selection and recomputing the row window;
	 * a null menu is ignored.
	 */
	private void setCurrentMenu(MenuItem menu) {
		if (menu == null) {
			return;
		}

		if (menu.type != 0) {
			// Records the menu being left as the parent, except when moving back to the current
			// menu's parent, which would otherwise link the two menus to each other.
			if (currentMenu != null && menu != currentMenu.parent) {
				menu.parent = currentMenu;
			}
		}

		currentMenu = menu;

		if (menu.type != 2
				&& menu.type != 1) {
			// Single-item and mode menus show one row: listHeight is itemHeight + 2 - 2 =
			// itemHeight.
			visibleCount = Math.min(currentMenu.size(), 1);
			listHeight = visibleCount * (itemHeight + 2)
					- 2;
		} else {
			visibleCount = Math.min(currentMenu.size(), 3);

			// When label is set, one row fewer is counted in listHeight.
			int visibleDifference = currentMenu.label == null
					? 0
					: 1;
			// Example with three rows, a label and a line height of 12: (3 - 1) * 14 - 2 = 26
			// pixels.
			listHeight = (visibleCount - visibleDifference)
					* (FontManager.lineHeights[1] + 2) - 2;
		}
		// Each menu keeps its own selection in selected, so it is restored on return.
		menuIndex = currentMenu.selected;
		updateMenuWindow();

		resetInput();

		// Callers that need a different state, such as enterConfirmMenu, must set it after this
		// call.
		state = 10;
	}

	private void drawSubMenu(Graphics g) {
		drawMenuBody(g, true);
	}
	
	/**
	 * Maps the six play selections to a mode; selection 3 gives mode 1, and levelFromSelection
	 * gives level 1, as activateItem does for that index. A selection past 5 throws.
	 */
	private static int modeFromSelection() {
		return new int[] { 0, 0, 1, 1, 1, 2 }[currentMenu.selected];
	}

	private static int levelFromSelection() {
		return new int[] { 0, 1, 0, 1, 2, 0 }[currentMenu.selected];
	}
	
	/**
	 * drawHeaders adds the striped bars and softkeys; the body is drawn translated 25 pixels down
	 * and clipped to the 110-pixel band between the bars.
	 */
	private void drawMenuBody(Graphics g, boolean drawHeaders) {
		if (drawHeaders) {
			fillScreen(g, 0xFF18007A);
			drawBar(g, 0, 0, 128, 25);
			drawBar(g, 0, 135, 128, 25);

			if (Menu.demoMode > 0
					&& currentMenu == playMenu) {
				drawSoftkeys(g, 0x20 | 0x01);
			} else {
				// 0x01 when there is a parent to go back to, 0x02 when the menu can be entered or
				// is not a text page, 0x04 on the main menu.
				int softkeys = 0;
				if (currentMenu.parent != null) {
					softkeys = 0x01;
				}

				if (currentMenu.child != null
						|| currentMenu.type != 2) {
					softkeys |= 0x02;
				}

				if (currentMenu == mainMenu) {
					softkeys |= 0x04;

					if (Menu.demoMode > 0) {
						drawLabel(g, stringTable[46],
								64, 2, 17);
					}
				}

				drawSoftkeys(g, softkeys);
			}
		}

		g.translate(0, 25);
		g.setClip(0, 0, 128, 110);

		int sy;

		if (currentMenu.type == 0) {
			titleImage.drawSimple(g, 128 - titleImage.width
					>> 1,
					110
							- FontManager.lineHeights[0]
							- titleImage.height >> 1);

			// A single-item menu shows only its selected item, one font line above the body's
			// bottom, with the arrow sprites on both sides.
			sy = 110 - FontManager.lineHeights[0];

			// The stringTable[54] item is matched by reference and drawn in its own text and
			// outline colours.
			if (currentMenu.items[currentMenu.selected] == stringTable[54]) {
				drawOutlined(g,
						currentMenu.items[currentMenu.selected],
						64, sy - (GameView.FONT_HEIGHT >> 2), 17,
						0xFF9C6B, 0xFF120154);
			} else {
				drawLabel(g,
						currentMenu.items[currentMenu.selected],
						64, sy - (GameView.FONT_HEIGHT >> 2), 17);
			}

			arrowSprites[0][0].draw(g, 3, sy - 1);
			arrowSprites[1][0].draw(g, 118
					- arrowSprites[1][0].width + 7,
					sy - 1);
		} else if (currentMenu.type == 3) {
			if (Menu.demoMode > 0) {
				Menu.drawMenu(g);
			} else {
				drawModeSelect(g, modeFromSelection(),
						levelFromSelection() + 1, true);
			}

		} else if (currentMenu.type == 1
				|| currentMenu.type == 2) {
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 110);

			if (currentMenu.label != null) {
				drawShadowed(g, currentMenu.label,
						64, 0 + 5, 17, 0xFFEEEEEE, 0xFF155600);

			}

			// Rows are centred: with listHeight 26 the first row starts at (110 - 26) >> 1 = 42.
			sy = 110 - listHeight >> 1;

			if (visibleStart > 0) {
				arrowSprites[3][0].drawWithAnchor(g, 64,
						sy - 4
								- arrowSprites[3][0].height);
			}

			for (int row = visibleStart; row < visibleEnd; row++) {
				// Text pages draw every line white; lists draw only the selected row white and the
				// rest grey.
				if (currentMenu.type == 2
						|| row == currentMenu.selected) {
					g.setColor(0x00FFFFFF);
				} else {
					g.setColor(0x005a5a5a);
				}
				FontManager.drawString(1, g,
						currentMenu.items[row],
						64, sy, 17);
				sy += itemHeight + 2;
			}
			if (visibleEnd < currentMenu.size()) {
				arrowSprites[2][0].drawWithAnchor(g, 64, sy);
			}
		}

		g.translate(0, -25);
	}

	
	/**
	 * inMenu limits the black fill to the 110-pixel menu body and adds the side arrows; otherwise
	 * the whole 128x160 area is cleared.
	 */
	public static void drawModeSelect(Graphics g, int mode, int level, boolean inMenu) {
		if (inMenu) {
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 110);
		} else {
			g.setColor(0x000000);
			g.fillRect(0, 0, 128, 160);
		}

		int sx;
		if (inMenu) {
			// Title x is 10 + arrow width + 5, so it starts just right of the left arrow; the
			// level label mirrors it at 128 - sx, anchored TOP | RIGHT.
			sx = 10 + arrowSprites[0][0].width + 10
					- 5;
		} else {
			sx = 20;
		}

		drawShadowed(g, stringTable[31 + mode],
				sx, 55
						- (GameView.FONT_HEIGHT << 1),
				20, 0xFFEEEEEE, 0xFF155600);

		drawShadowed(g, stringTable[34], 64, 55, 17,
				0xFFEEEEEE, 0xFF155600);

		if (inMenu) {
			arrowSprites[0][0].draw(g, 10, 55);
			arrowSprites[1][0].draw(g, 118
					- arrowSprites[1][0].width, 55);
		}

		int sy = 55 + (GameView.FONT_HEIGHT << 1);

		// Mode 2 shows no level number.
		if (mode != 2) {
			drawShadowed(g, stringTable[35] + " " + level, 128 - sx,
					sy, 24, 0xFFEEEEEE,
					0xFF155600);
		}

		// Both pressedKeys and heldKeys are cleared every time this screen is painted.
		clearFlags();
	}


	// Fills the area with horizontal lines alternating between two colours
	private static void drawBar(Graphics g, int sx, int sy, int w, int height) {
		int i, j;

		i = 0;

		// Rows are filled from the bottom up, starting with Constants.STRIPE_COLORS[0]. With an odd height such as 25,
		// both the top and bottom rows use Constants.STRIPE_COLORS[0].
		for (j = height; --j >= 0;) {
			g.setColor(Constants.STRIPE_COLORS[i]);
			g.fillRect(sx, sy + j, w, 1);

			i = 1 - i;
		}
	}


	private void handleSubMenu() {
		handleMenuInput(true);
	}

	/**
	 * Type 0 menus, and type 3 outside demo mode, move with bits 4 and 8; lists use one-shot
	 * presses of bits 1 and 2. Text pages use isKeyDown, so a held key scrolls one line every
	 * tick.
	 */
	private void handleMenuInput(boolean enterAllowed) {
		boolean menuChanged = false;
		boolean up = false;
		boolean down = false;

		if (currentMenu.type != 0
				&& (currentMenu.type != 3
						|| Menu.demoMode != 0)) {
			if (currentMenu.type == 1) {
				if (wasKeyPressed(1)) {
					up = true;
				}
			} else if (currentMenu.type == 2) {
				if (isKeyDown(1)) {
					up = true;
				}
			}
		} else if (wasKeyPressed(4)) {
			up = true;
		}

		if (currentMenu.type != 0
				&& (currentMenu.type != 3
						|| Menu.demoMode != 0)) {
			if (currentMenu.type == 1) {
				if (wasKeyPressed(2)) {
					down = true;
				}
			} else if (currentMenu.type == 2 && isKeyDown(2)) {
				down = true;
			}
		} else if (wasKeyPressed(8)) {
			down = true;
		}

		if (up) {
			currentMenu.selected--;
			if (currentMenu.selected < 0) {
				if (currentMenu.type == 2) {
					currentMenu.selected = 0;
				} else {
					clearKey(1);
					currentMenu.selected = currentMenu.size() - 1;
					menuChanged = true;
				}
			} else {
				menuChanged = true;
			}
		}

		if (down) {
			int itemCount = currentMenu.size();

			if (currentMenu.type == 2) {
				// Stopping at size() - 3 keeps a full three-line page. With 5 lines the top row
				// stops at 2, showing lines 2..4.
				itemCount -= 2;
				// Lists wrap from the last item to 0; text pages stop at size() - 3 so a full page
				// stays in view.
				currentMenu.selected++;
				if (currentMenu.selected >= itemCount) {
					currentMenu.selected = itemCount - 1;
				} else {
					menuChanged = true;
				}
			} else {
				clearKey(2);
				currentMenu.selected++;
				if (currentMenu.selected >= itemCount) {
					currentMenu.selected = 0;
				}
				menuChanged = true;
			}
		} else if (wasKeyPressed(16)
				|| wasKeyPressed(64)) {

			// With enterAllowed false (demo confirm screen) select and back are read but do
			// nothing.
			if (enterAllowed) {
				if (currentMenu.child != null) {
					currentMenu.child.selected = 0;
					setCurrentMenu(currentMenu.child);
				} else {
					activateItem(currentMenu, currentMenu.selected);
				}
			}
		}

		else if (wasKeyPressed(128)) {
			if (enterAllowed) {
				// Back on the main menu asks to quit; back on the in-game options menu resumes
				// play directly.
				if (currentMenu == mainMenu) {
					setCurrentMenu(yesNoMenu);
					return;
				}
				else if (currentMenu == optionsMenu) {
					resumeGame();
					return;
				}
				else if (currentMenu.parent != null) {
					currentMenu.selected = 0;
					setCurrentMenu(currentMenu.parent);
				}
			}
		}

		if (menuChanged) {
			updateMenuWindow();
		}
	}

	/**
	 * Text pages put the selected line at the top of a three-line window. Other menus centre the
	 * window on the selection and pull it back at the end: 5 items, 3 visible, selected 4 gives 3
	 * to 6, clamped to rows 2 to 4.
	 */
	private void updateMenuWindow() {
		if (currentMenu.type == 2) {
			visibleStart = currentMenu.selected;
			visibleEnd = Math.min(visibleStart + 3,
					currentMenu.size());
		} else {
			visibleStart = Math.max(0, currentMenu.selected
					- (visibleCount >> 1));
			visibleEnd = visibleStart + visibleCount;
			if (visibleEnd >= currentMenu.size()) {
				visibleEnd = currentMenu.size();
				visibleStart = Math.max(0, visibleEnd - visibleCount);
			}
		}
	}


	/**
	 * Decides the action by comparing the chosen item's text with stringTable entries using ==, so
	 * only the very String objects put into the menus match.
	 */
	private void activateItem(MenuItem menu, int item) {
		String text = null;

		// Mode-select menus have no item texts, so text stays null and only the playMenu branch
		// acts.
		if (menu.type != 3) {
			text = menu.items[item];
		}

		if (menu == mainMenu) {
			if (text == stringTable[5]) {
				setCurrentMenu(playMenu);
			} else if (text == stringTable[42]) {
				setCurrentMenu(playMenu);
			} else if (text == stringTable[41]) {
				Menu.openUrl(Menu.demoUrl);
				quit();
			} else if (text == stringTable[54]) {
				if (Menu.upSellMode == 2) {
					Menu.openUrl(Menu.upSellUrl);
					quit();
				} else {
					setCurrentMenu(createMenu(stringTable[54],
							stringTable[56], currentMenu,
							null));
				}
			} else if (text == stringTable[6]) {
				setCurrentMenu(helpMenu);
			} else if (text == stringTable[7]) {
				setCurrentMenu(settingsMenu);
			} else if (text == stringTable[8]) {
				// Name and version come from application properties, trimmed, with "?" when
				// absent; formatString puts them into the first two %U of string 37.
				String version = readAppProperty("MIDlet-Version");
				if (version == null) {
					version = "?";
				}

				String title = readAppProperty("MIDlet-Name");
				if (title == null) {
					title = "?";
				}

				setCurrentMenu(createMenu(stringTable[8],
						formatString(37, new String[] {
								title, version }), menu, null));
			}
		}

		else if (menu == playMenu) {
			int index = currentMenu.selected;

			// Demo builds always start selection 0 and clear the demo-over flag.
			if (Menu.demoMode > 0) {
				index = 0;
				Menu.demoOver = false;
			}

			// Indices 0 and 1 give mode 0 levels 0 and 1, indices 2 to 4 give mode 1 levels 0 to
			// 2, index 5 gives mode 2.
			switch (index) {
			case 0:
			case 1:
				startGame(0, index);
				break;

			case 2:
			case 3:
			case 4:
				startGame(1,
						index - 2);
				break;

			case 5:
				startGame(2, 0);
				break;
			}
		} 

		else if (menu == settingsMenu || menu == optionsMenu
				|| menu == gameSettingsMenu) {
			// Toggles 0 to 1 (dispatch(3, 0)) and 1 to 0 (dispatch(1)), then relabels the item so
			// the next activation matches the new text.
			if (text == stringTable[10 + soundSetting]) {
				soundSetting++;
				if (soundSetting > 1) {
					soundSetting = 0;

					GameView.dispatch(1);
				} else {
					GameView.dispatch(3, 0);
				}

				MidiPlayer.updateVolume();
				menu.setItem(
						stringTable[10 + soundSetting]);

			} else if (text == stringTable[15]) {
				// The two labels swap: choosing stringTable[15] sets the flag and shows
				// stringTable[14], and the reverse clears it.
				optionEnabled = true;
				menu.setItem(stringTable[14]);
				GameView.yieldIfEnabled();
			} else if (text == stringTable[14]) {
				optionEnabled = false;
				menu.setItem(stringTable[15]);
			} else if (text == stringTable[24]) {

				setCurrentMenu(exitGameMenu);

				// Forces the first row, the non-confirming stringTable[18], as the default.
				menuIndex = currentMenu.selected = 0;

			} else if (text == stringTable[7]) {
				setCurrentMenu(gameSettingsMenu);
			} else if (text == stringTable[23]) {
				resumeGame();
			}
		} else if (menu == exitGameMenu) {
			// Confirming releases the game and reloads menu art. In demo builds stringTable[9],
			// the label drawn for softkey flag 0x04, becomes stringTable[52] before the confirm
			// screen opens.
			if (text == stringTable[17]) {
				GameBoard.releaseCaches();
				GameBoard.releaseLevel(0);
				loadMenusStatic();
				if (Menu.demoMode > 0) {
					Menu.demoOver = true;
					stringTable[9] = stringTable[52];
					enterConfirmMenu();
				} else {
					setCurrentMenu(mainMenu);
					GameView.dispatch(3, 0);
				}
				transitioning = false;
			} else {
				setCurrentMenu(optionsMenu);
			}
		} else if (menu == yesNoMenu) {
			if (text == stringTable[17]) {
				quit();
			} else if (text == stringTable[18]) {
				setCurrentMenu(mainMenu);
			}
		}
	}


	/**
	 * Wraps body into lines of at most 124 pixels in font 1 as a text page; parent is the back
	 * target and next the menu opened on select.
	 */
	private static MenuItem createMenu(String title, String body,
			MenuItem parent, MenuItem next) {
		MenuItem menu = new MenuItem(title, splitText(body, 124, 1),
				2);
		menu.parent = parent;
		menu.child = next;
		return menu;
	}


	public final void commandAction(Command command, Displayable displayable) {
	}


	private static final String	RMS_RECORD_STORE			= "SONIC";
	/**
	 * Index 0 is stored as RMS record ID 1, because record store IDs start at 1.
	 */
	private static final int	RMS_RECORD_GLOBAL_SETTINGS	= 0;

	/**
	 * Reads the settings as int loadCounter, int soundSetting, boolean optionEnabled; with no
	 * record, or on any exception, the defaults stay.
	 */
	private static void loadRecord(int recordIndex) {
		try {
			RecordStore rs = RecordStore.openRecordStore(
					RMS_RECORD_STORE, true);

			if (rs.getNumRecords() > recordIndex) {
				byte[] data = rs.getRecord(recordIndex + 1);

				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);

				if (recordIndex == RMS_RECORD_GLOBAL_SETTINGS) {
					loadCounter = dis.readInt();
					soundSetting = dis.readInt();
					optionEnabled = dis.readBoolean();
				}

				dis.close();
				bais.close();
			}

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	
	/**
	 * Writes the same layout loadRecord reads, appending when the store has too few records and
	 * overwriting ID index + 1 otherwise; returns false on any exception.
	 */
	public static boolean saveRecord(int recordIndex) {
		try {
			RecordStore rs = RecordStore.openRecordStore(
					RMS_RECORD_STORE, true);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);

			if (recordIndex == RMS_RECORD_GLOBAL_SETTINGS) {
				dos.writeInt(loadCounter);
				dos.writeInt(soundSetting);
				dos.writeBoolean(optionEnabled);
			}

			byte[] record = out.toByteArray();
			dos.close();
			out.close();

			// In a new store the first added record receives ID 1, which is the ID index 0 reads
			// back.
			if (rs.getNumRecords() <= recordIndex) {
				rs.addRecord(record, 0, record.length);
			} else {
				rs.setRecord(recordIndex + 1, record, 0,
						record.length);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
			return false;
		}

		return true;
	}


	/**
	 * Resource layout: an int count followed by that many modified-UTF-8 strings; a failure
	 * partway is swallowed and leaves the remaining entries null.
	 */
	private static void loadStrings(String filename)
	{
		try {
			DataInputStream dataStream = new DataInputStream(instance.getClass().getResourceAsStream(filename));

			stringTable = new String[dataStream.readInt()];

			for (int i = 0; i < stringTable.length; i++) {
				stringTable[i] = dataStream.readUTF();
			}
			dataStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * An index past the end yields "No text: " plus the index; a negative index still throws.
	 */
	private static String textAt(int index) {
		if (index < stringTable.length) {
			return stringTable[index];
		}

		return "No text: " + index;
	}

	/**
	 * Each value replaces the next "%U" in order: "%U v%U" with {"Game", "1.0"} gives "Game v1.0".
	 * Extra values with no %U left change nothing.
	 */
	private static String formatString(int index, String[] values) {
		String text = new String(textAt(index));

		if (values.length == 1) {
			text = replaceFirst(text, "%U", values[0]);
		} else {
			for (int i = 0; i < values.length; i++) {
				text = replaceFirst(text, "%U", values[i]);
			}
		}

		return text;
	}

	/**
	 * Literal search, not a regular expression; only the first occurrence is replaced.
	 */
	private static String replaceFirst(String original, String find,
			String replacement) {
		String newString;
		int index = original.indexOf(find);

		if (index != -1) {
			newString = original.substring(0, index) + replacement
					+ original.substring(index + find.length());
		} else {
			newString = original;
		}

		return newString;
	}

	// Breaks text into lines no wider than maxWidth; '|' forces a line break
	private static String[] splitText(String text, int maxWidth,
			int font) {
		// Each outer pass emits one line; the inner loop widens it break by break until the next
		// chunk would exceed maxWidth. A '|' ends the line and is dropped: "A|B" yields "A" and
		// "B". A first chunk that alone is too wide is cut to its longest prefix that fits.
		Vector parts = new Vector();
		int pos = 0;
		int textLength = text.length();
		String part = null;
		int end;

		do {
			end = pos;
			int barPos = text.indexOf('|', end);

			do {
				int oldEnd = end;
				String oldPart = part;
				end = nextBreak(text, end);

				if (barPos > -1 && barPos < end) {
					end = barPos;
				}

				part = text.substring(pos, end).trim();
				if (FontManager.stringWidth(font, part) > maxWidth) {
					if (oldEnd == pos) {
						int prefixLength = part.length() - 1;

						while (prefixLength > 0) {
							String test = part.substring(0, prefixLength);
							if (FontManager.stringWidth(font, test) <= maxWidth) {
								end = oldEnd + prefixLength;
								part = test;
								break;
							}
							prefixLength--;
						}

						break;
					}

					end = oldEnd;
					part = oldPart;
					break;
				}

				if (end == barPos) {
					end++;
					break;
				}

			} while (end < textLength);

			parts.addElement(part);
			pos = end;
		} while (end < textLength);

		String[] result = new String[parts.size()];
		parts.copyInto(result);

		return result;
	}


	/**
	 * Returns the index just past the next space (the space stays in the chunk and trim removes
	 * it), or the text end. It stops earlier at a wide character, and a wide character at pos is a
	 * chunk by itself.
	 */
	private static int nextBreak(String text, int pos) {
		if (isWideChar(text.charAt(pos))) {
			return pos + 1;
		}

		int spacePos;

		while ((spacePos = text.indexOf(' ', pos)) == 0) {
			pos++;
		}

		if (spacePos == -1) {
			spacePos = text.length();
		} else {
			spacePos++;
		}

		for (int w = pos + 1; w < spacePos; w++) {
			if (isWideChar(text.charAt(w))) {
				return w;
			}
		}

		return spacePos;
	}


	// CJK and full-width characters may break a line anywhere
	private static boolean isWideChar(int character) {
		return (character >= 0x2E80 && character < 0xAC00)
				|| (character >= 0xf900 && character < 0xFB00)
				|| (character >= 0xFF00 && character < 0xFFE0);
	}


	/**
	 * Values are trimmed; an absent property gives null.
	 */
	private static String readAppProperty(String key) {
		String value = midlet.getAppProperty(key);
		if (value != null) {
			return value.trim();
		}

		return null;
	}


	
	/**
	 * Java % keeps the sign of nextInt, so the result ranges from -(range - 1) to range - 1.
	 */
	private static int randomMod(int range) {
		return random.nextInt() % range;
	}

	/**
	 * Ranges 0 to range - 1; even Integer.MIN_VALUE % range is smaller than range in magnitude, so
	 * abs never overflows.
	 */
	public static int randomInt(int range) {
		return Math.abs(random.nextInt() % range);
	}

	
	/**
	 * defaultFont selects GameView.FONT_BOLD first; false keeps the font already set on g.
	 */
	private static void drawText(Graphics g, String string, int x, int y,
			int anchor, int colour, boolean defaultFont)
	{
		if (defaultFont)
		{
			g.setFont( GameView.FONT_BOLD );
		}

		g.setColor(colour);
		g.drawString(string, x, y, anchor);
	}
	
	private static void drawText(Graphics g, String string, int x, int y,
			int anchor, int color)
	{
		drawText(g, string, x, y, anchor, color, true);
	}

	private static void drawTableText(Graphics g, int textIndex, int x, int y,
			int anchor)
	{
		drawOutlined(g, stringTable[textIndex], x, y, anchor, 0xFFEEEEEE,
						0xFF120154);
	}

	public static void drawLabel(Graphics g, String string, int x, int y,
			int anchor)
	{
		drawOutlined(g, string, x, y, anchor, 0xFFEEEEEE,
						0xFF120154);
	}

	private static void drawOutlined(Graphics g, String string, int x, int y,
			int anchor, int color, int outlineColour)
	{
		// Four one-pixel offset copies in the outline colour form the border, and the main colour
		// is drawn last on top.
		drawText(g, string, x - 1, y, anchor, outlineColour);
		drawText(g, string, x + 1, y, anchor, outlineColour);
		drawText(g, string, x, y - 1, anchor, outlineColour);
		drawText(g, string, x, y + 1, anchor, outlineColour);
		drawText(g, string, x, y, anchor, color);
	}
	
	/**
	 * Draws a shadow 2 pixels down-right, a black copy 1 pixel down-right and the text, then
	 * leaves GameView.FONT_BOLD set.
	 */
	public static void drawFontText(Font font, Graphics g, String string,
			int x, int y, int anchor, int color, int shadowColour)
	{
		g.setFont(font);

		drawText(g, string, x + 2, y + 2,
				anchor, shadowColour, false);
		drawText(g, string, x + 1, y + 1,
				anchor, 0xFF000000, false);
		drawText(g, string, x, y, anchor, color, false);
		
		g.setFont( GameView.FONT_BOLD );
	}

	public static void drawShadowed(Graphics g, String string, int x, int y,
			int anchor, int color, int shadowColour)
	{
		// Language index 4 on the exit-game menu draws with GameView.FONT_PLAIN, and GameView.FONT_BOLD is restored
		// afterwards.
		if (selectedLanguage == 0x4
				&& currentMenu == exitGameMenu)
		{
			g.setFont( GameView.FONT_PLAIN );
			
			drawText(g, string, x + 2, y + 2,
					anchor, shadowColour, false);
			drawText(g, string, x + 1, y + 1,
					anchor, 0xFF000000, false);
			drawText(g, string, x, y, anchor, color, false);
			
			g.setFont( GameView.FONT_BOLD );
		}
		else
		{
			drawText(g, string, x + 2, y + 2,
					anchor, shadowColour);
			drawText(g, string, x + 1, y + 1,
					anchor, 0xFF000000);
			drawText(g, string, x, y, anchor, color);
		}
	}


	// Narrows the current clip to its intersection with the given rectangle
	public static void clipRect(Graphics g, int x, int y, int width, int height) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// Example: clip (0, 0, 128, 160) and rectangle (10, 150, 20, 20) give (10, 150, 20, 10).
		// Without overlap the width or height comes out zero or negative.
		int newX = Math.max(x, clipX);
		int newY = Math.max(y, clipY);

		width = Math.min(x + width, clipX + clipWidth) - newX;
		height = Math.min(y + height, clipY + clipHeight) - newY;

		g.setClip(newX, newY, width, height);
	}


	private static void clearFlags() {
		heldKeys = 0;
		pressedKeys = 0;
	}


	/**
	 * Reports whether the key is down now, unlike wasKeyPressed, which reports a latched press.
	 */
	public static boolean isKeyDown(int key) {
		if ((pressedKeys & key) != 0) {
			return true;
		}

		return false;
	}


	public static boolean wasKeyPressed(int key) {
		// keyPressed and keyReleased hold the canvas's lock, so a press cannot land between the
		// test and the clear.
		synchronized (instance) {
			// A hit clears every latched bit, not only key, so a single press satisfies at most
			// one test in a tick.
			if ((heldKeys & key) != 0) {
				heldKeys = 0;
				return true;
			}
		}

		return false;
	}

	public static void clearKey(int key) {
		synchronized (instance) {
			heldKeys &= ~key;
		}
	}

	/**
	 * True once for any latched key, clearing them all; used where any key continues.
	 */
	private static boolean consumeKeys() {
		if (heldKeys != 0) {
			heldKeys = 0;
			return true;
		}
		return false;
	}

	public static void resetInput() {
		heldKeys = 0;
	}


	/**
	 * With Menu.skPos 2 key codes -6 and -7 are exchanged so the rest of the code sees mirrored
	 * softkeys. GameView.keyFlag turns the code into a bit; a code it rejects is ignored.
	 */
	public final synchronized void keyPressed(int key) {
		if (Menu.skPos == 2) {
			if (key == -6) {
				key = -7;
			} else if (key == -7) {
				key = -6;
			}
		}

		try {
			int mapping = GameView.keyFlag(key);
			pressedKeys |= mapping;
			heldKeys |= mapping;
		} catch (Exception e) {
		}
	}


	/**
	 * Release clears only pressedKeys; a latched press in heldKeys survives until consumed.
	 */
	public final synchronized void keyReleased(int key) {
		if (Menu.skPos == 2) {
			if (key == -6) {
				key = -7;
			} else if (key == -7) {
				key = -6;
			}
		}

		try {
			pressedKeys &= ~GameView.keyFlag(key);
		} catch (Exception e) {
		}
	}

	
	/**
	 * serviceRepaints blocks until paint has run, so the loop paints exactly once per tick.
	 */
	public static void repaintNow() {
		instance.repaint();
		instance.serviceRepaints();
	}

	/**
	 * Clears input and, unless the in-game options menu keeps its own start time, restarts
	 * startTime.
	 */
	private static void handlePause() {
		pausePending = false;
		resetInput();
		pressedKeys = 0;

		if (!transitioning) {
			startTime = System.currentTimeMillis();
		}

		if ( state != 4) {
			GameView.dispatch(1);

			// The pause screen draws stringTable[21], so it is entered only after a language has
			// been loaded; returnState remembers what to resume.
			if (stringTable != null) {
				returnState = state;
				state = 4;
			}
		}
	}
	
	// Replaces the PLTE chunk of a PNG file with the given chunk bytes
	public static byte[] patchBytes(byte[] png, byte[] palette)
	{
		
		// If no "PLTE" type is found, position 37 is used as the type offset.
		int chunkPos = 37;
		
		for ( int i = 0; i < png.length - 4; i++ )
		{
			if ( png[i] == 'P' && png[i+1] == 'L' && png[i+2] == 'T' && png[i+3] == 'E' )
			{
				chunkPos = i;
				break;
			}
		}
		
		// The 4-byte big-endian length field sits just before the type.
		chunkPos -= 4;
		
		int chunkSize = ( png[chunkPos+0] & 0xFF ) << 24;
		chunkSize |= ( png[chunkPos+1] & 0xFF ) << 16;
		chunkSize |= ( png[chunkPos+2] & 0xFF ) << 8;
		chunkSize |= ( png[chunkPos+3] & 0xFF );
			

		// length, type and CRC fields
		int chunkOverhead = 4+8;
		// Example: a 48-byte palette body removes 60 bytes, so palette must be a complete chunk
		// with its own length, type and CRC.
		chunkSize += chunkOverhead;
		
		
		byte[] patched = new byte[ png.length - chunkSize + palette.length ];
		
		System.arraycopy( png, 0, patched, 0, chunkPos );
		System.arraycopy( palette, 0, patched, chunkPos, palette.length );
		System.arraycopy( png, chunkPos+chunkSize, patched, chunkPos+palette.length, png.length - ( chunkPos + chunkSize ) );
		
		return patched;
	}
	

	/**
	 * One image per frame; a failure inside loadSpriteData comes back as null rather than an
	 * exception.
	 */
	public static DeviceImage[] loadSprites(int spriteId,
			int framesId, 
			int imageId,
			int pieceBaseId, 
			int imageFlags
			) throws Exception {
		return (DeviceImage[]) loadSpriteData( spriteId, framesId, imageId, pieceBaseId, imageFlags, false );
	}

	/**
	 * Each frame is an array of pieces; returns null on failure.
	 */
	public static DeviceImage[][] loadSpriteGrid(int spriteId,
			int framesId, 
			int imageId, 
			int pieceBaseId) throws Exception {

		return (DeviceImage[][]) loadSpriteData( spriteId, framesId, imageId, pieceBaseId, true );
	}
	
	private static Object loadSpriteData(int spriteId, int framesId, int imageId, 
				int pieceBaseId, boolean multipleFrames )	
			throws Exception {
		return loadSpriteData( spriteId, framesId, imageId, 
				pieceBaseId, -1, multipleFrames );
	}
	
	private static Object loadSpriteData(int spriteId, int framesId, int imageId, 
				int pieceBaseId, int imageFlags, boolean multipleFrames )
			throws Exception {
		
		Object out = null;
		
		try {
			byte[] fileBuffer = ResourceLoader.load(spriteId), fileBufferFrames =
					ResourceLoader.load(framesId);

			int readPos = 0;

			// Header: an unsigned piece count, then signed container width and height bytes.
			int pieceCount = fileBuffer[readPos++] & 0xFF;
			byte containerWidth = fileBuffer[readPos++];
			byte containerHeight = fileBuffer[readPos++];

			DeviceImage[] pieces = new DeviceImage[pieceCount];

			if (imageId != -1) {
				// Pieces are cut out of one shared image
				DeviceImage wholeImage = new DeviceImage(imageId, imageFlags, "unsplit image for SpriteID "
								+ spriteId);

				// Six bytes per piece: unsigned x, y, width and height within the shared image,
				// then signed draw offsets.
				for (int n = 0; n < pieceCount; n++) {
					int pieceX = fileBuffer[readPos++] & 0xFF;
					int pieceY = fileBuffer[readPos++] & 0xFF;
					int pieceWidth = fileBuffer[readPos++] & 0xFF;
					int pieceHeight = fileBuffer[readPos++] & 0xFF;
					byte offsetX = fileBuffer[readPos++];
					byte offsetY = fileBuffer[readPos++];

					DeviceImage pieceSprite = new DeviceImage(wholeImage, pieceX,
							pieceY, pieceWidth, pieceHeight);

					pieceSprite.offsetX = offsetX;
					pieceSprite.offsetY = offsetY;
					pieceSprite.containerWidth = containerWidth;
					pieceSprite.containerHeight = containerHeight;
					
					pieces[n] = pieceSprite;
				}
			} else {
				// Every piece is a separate image resource
				for (int n = 0; n < pieceCount; n++) {
					// Without a shared image the four rectangle bytes are skipped and piece n
					// loads from resource pieceBaseId + n.
					readPos += 4;

					byte offsetX = fileBuffer[readPos++];
					byte offsetY = fileBuffer[readPos++];

					pieces[n] = new DeviceImage(pieceBaseId + n, imageFlags, "split image " + n
									+ " for SpriteID " + spriteId);
					pieces[n].offsetX = offsetX;
					pieces[n].offsetY = offsetY;
					pieces[n].containerWidth = containerWidth;
					pieces[n].containerHeight = containerHeight;
				}
			}

			readPos = 0;

			// Frames are stored in the slot named by frameSlot, not in read order, so frameSlot must
			// be below frameCount.
			int frameCount = fileBufferFrames[readPos++];

			// Frames file: a count byte, then per frame a slot byte, a piece count byte and that
			// many (piece index, transform) byte pairs.
			byte[][] framePieces = new byte[frameCount][];

			for (int frame = 0; frame < frameCount; frame++) {
				byte frameSlot = fileBufferFrames[readPos++];
				byte framePieceCount = fileBufferFrames[readPos++];

				// Single-image loading needs exactly one piece per frame.
				if (framePieceCount != 1 && !multipleFrames) {
						throw new Exception(
								"\"frameCount != 1 && !multipleFrames\" in Engine.loadSprite frames file ("
										+ framesId + ")");
				}

				framePieces[frameSlot] = new byte[framePieceCount << 1];

				for (int piece = 0; piece < framePieceCount; piece++) {
					framePieces[frameSlot][piece << 1] = fileBufferFrames[readPos++];
					framePieces[frameSlot][(piece << 1) + 1] = fileBufferFrames[readPos++];
				}
			}

			if (multipleFrames) {
				DeviceImage[][] spritesGrid = new DeviceImage[frameCount][];

				for (int frame = 0; frame < frameCount; frame++) {
					int count = framePieces[frame].length >> 1;
					spritesGrid[frame] = new DeviceImage[count];
					int t = 0;

					for (int piece = 0; piece < count; piece++) {
						byte pieceIndex = framePieces[frame][t++];
						byte transform = framePieces[frame][t++];

						// Transform 0 shares the piece object itself; any other value builds a new
						// DeviceImage from it.
						if (transform == 0) {
							spritesGrid[frame][piece] = pieces[pieceIndex];
						} else {
							spritesGrid[frame][piece] = new DeviceImage(pieces[pieceIndex], transform);
						}
					}
				}

				out = spritesGrid;
			} else {
				DeviceImage[] frames = new DeviceImage[frameCount];

				for (int frame = 0; frame < frameCount; frame++) {
					byte pieceIndex = framePieces[frame][0];
					byte transform = framePieces[frame][1];

					if (transform == 0) {
						frames[frame] = pieces[pieceIndex];
					} else {
						frames[frame] = new DeviceImage(pieces[pieceIndex], transform);
					}
				}

				out = frames;
			}

		} catch (Exception e) {

			out = null;
		}

		return out;
	}
	
	/**
	 * The loop ends after the current tick, and run then tears the application down.
	 */
	private static void quit() {
		running = false;
	}
}
