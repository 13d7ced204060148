package unnamed;

import TALVORIA.STH2P2_S40P1Midlet;

import javax.microedition.midlet.MIDlet;

public final class CheatSettings {

    public static boolean enabled = false;

    public static void load() {
        String prop = getAppProperty("Glu-Cheats-Enable");
        if (prop != null) {
            // Only the text true, in any case, enables cheats; a missing property leaves the
            // current value.
            enabled = prop.toLowerCase().equals("true");
        }
    }

    private static String getAppProperty(String key) {
        return ((MIDlet) STH2P2_S40P1Midlet.instance).getAppProperty(key);
    }

}
