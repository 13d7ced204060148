/*
 * Holds a global flag that load sets from an application property; it stays false unless the
 * property is "true" in any letter case.
 */
package unnamed;

import TALVORIA.TALVORIA_2;


public final class CheatSettings {

    public static boolean enabled = false;

    public static void load() {
        String prop = getAppProperty("Glu-Cheats-Enable");
        if (prop != null) {
            enabled = prop.toLowerCase().equals("true");
        }
    }

    private static String getAppProperty(String key) {
        return TALVORIA_2.instance.getAppProperty(key);
    }

}
