/*
 * Reads demo, upsell, softkey, cheat and developer-credit settings from the application properties
 * into static fields, and uses them to pick the main menu labels and the demo screen text. load
 * must run before getMenuItems or drawDemoMenu, since both read upSellMode and demoMode; until
 * then both stay 0 and the plain four-item menu is used. All labels come from
 * MainCanvas.stringTable and are drawn centred on x 64 through MainCanvas text helpers.
 */
package unnamed;

import TALVORIA.TALVORIA_2;

import javax.microedition.lcdui.Graphics;

/**
Menu helpers — demo and upsell settings read from the application properties.
*/
public final class Menu {

    public static int upSellMode = 0;


    public static int demoMode = 0;
    public static String upSellUrl;
    public static String demoUrl;
    public static int skPos = 0;
    public static boolean demoOver = false;
    public static boolean cheatsEnabled = false;
    public static boolean devCreditDisabled = false;

    /*
    Load menu properties.
    */
    public static void load() {

        // DEV CREDITS
        String devCredits = getProperty("DevCreditDisable");
        // Only "true", in any letter case, disables the credits; a missing property leaves the
        // field as it was.
        if (devCredits != null) {
            devCreditDisabled = devCredits.toLowerCase().equals("true");
        }

        // UPSELL
        String upSell = getProperty("ms-upSell");
        if (upSell != null) {
            try {
                upSellMode = Integer.parseInt(upSell);
            } catch (NumberFormatException e) {
                upSellMode = 0;
            }

            // Only values above 2 are reset; a negative number such as -1 parses and is kept, and
            // getMenuItems then treats it like 0.
            if (upSellMode > 2) {
                upSellMode = 0;
            }
        }

        upSellUrl = getProperty("ms-upSellURL");
        // A missing URL clears the mode even when ms-upSell parsed to 1 or 2, so the upsell menu
        // item never appears without a URL.
        if (upSellUrl == null) {
            upSellMode = 0;
        }

        // DEMO
        String demo = getProperty("ms-demoMode");
        if (demo != null) {
            try {
                demoMode = Integer.parseInt(demo);
            } catch (NumberFormatException e) {
                demoMode = 0;
            }

            if (demoMode > 2) {
                demoMode = 0;
            }
        }

        demoUrl = getProperty("ms-demoURL");
        // Same rule as for upsell: demo mode 2 needs ms-demoURL to take effect.
        if (demoUrl == null) {
            demoMode = 0;
        }

        // Other
        String sk = getProperty("ms-skPos");

        if (sk != null) {
            try {
                skPos = Integer.parseInt(sk);
            } catch (NumberFormatException e) {
                skPos = 0;
            }
        }

        String cheats = getProperty("Glu-Cheats-Enable");
        if (cheats != null)
            cheatsEnabled = cheats.toLowerCase().equals("true");
    }



    private static String getProperty(String name) {
        return TALVORIA_2.instance.getAppProperty(name);
    }

    public static boolean openUrl(String url) {
        try {
            return TALVORIA_2.instance.platformRequest(url);
        }
        catch(Exception e)
        {
            // A failed request also reports true, so the caller cannot tell it from a
            // platformRequest that returned true.
            return true;
        }
    }

    public static final String[] getMenuItems () {
        // Upsell takes priority: with upSellMode 1 and demoMode 2 the five-item upsell list is
        // returned. Demo mode 2 puts entry 41 before the usual four items.
        if (upSellMode > 0) {
            return new String[] {
                MainCanvas.stringTable[5],
                MainCanvas.stringTable[54],
                MainCanvas.stringTable[6],
                MainCanvas.stringTable[7],
                MainCanvas.stringTable[8]
            };
        }
        else if (demoMode == 2) {
            return new String[] {
                MainCanvas.stringTable[41],
                MainCanvas.stringTable[42],
                MainCanvas.stringTable[6],
                MainCanvas.stringTable[7],
                MainCanvas.stringTable[8]
            };
        }
        else {
            return new String[] {
                MainCanvas.stringTable[42],
                MainCanvas.stringTable[6],
                MainCanvas.stringTable[7],
                MainCanvas.stringTable[8]
            };
        }
    }

    public static final void setDemoQuitLabel () {
        // Changes entry 24 in place, so every later read of that entry returns entry 53's text.
        MainCanvas.stringTable[24] = MainCanvas.stringTable[53];
    }

    // Draws three centered text lines
    public static void drawMenu(Graphics graphics) {
        // Anchor 17 is horizontal centre plus top, and the lines are two font heights apart; with
        // a 12 px font their tops are at 31, 55 and 79.
        MainCanvas.drawShadowed(graphics, MainCanvas.stringTable[46], 64, 55 - (GameView.FONT_HEIGHT << 1), 17, -1118482, -15378944);
        MainCanvas.drawShadowed(graphics, MainCanvas.stringTable[50], 64, 55, 17, -1118482, -15378944);
        MainCanvas.drawShadowed(graphics, MainCanvas.stringTable[51], 64, 55 + (GameView.FONT_HEIGHT << 1), 17, -1118482, -15378944);
    }

    // Draws the demo screen text; demo mode 2 adds two more lines
    public static void drawDemoMenu(final Graphics graphics) {
        // With a 12 px font, line2Y = 31, the extra lines start at 60 and 84. Demo mode 0 also
        // draws only the first two lines.
        final int line2Y = 55 - (GameView.FONT_HEIGHT << 1);
        MainCanvas.drawFontText(GameView.FONT_BOLD, graphics, MainCanvas.stringTable[46], 64, 2, 17, -1118482, -15378944);
        MainCanvas.drawFontText(GameView.FONT_BOLD, graphics, MainCanvas.stringTable[47], 64, line2Y, 17, -1118482, -15378944);
        // Demo mode 1 stops after the title and the first line.
        if (Menu.demoMode == 1) {
            return;
        }
        if (Menu.demoMode == 2) {
            int extraLinesY = line2Y + ((GameView.FONT_HEIGHT << 1) + 5);
            MainCanvas.drawFontText(GameView.FONT_PLAIN, graphics, MainCanvas.stringTable[48], 64, extraLinesY, 17, -1118482, -15378944);
            MainCanvas.drawFontText(GameView.FONT_PLAIN, graphics, MainCanvas.stringTable[49], 64, extraLinesY + (GameView.FONT_HEIGHT << 1), 17, -1118482, -15378944);
        }
    }
}
