package unnamed;

public interface Constants {


    // LANGUAGE FILES
    static final String[] LANG_FILES = { "lang_en.dat",
                                         "lang_fr.dat",
                                         "lang_it.dat",
                                         "lang_de.dat",
                                         "lang_es.dat",
                                         "lang_pt.dat" };

    /**
     * 0xFFFFFFFF equals -1 as an int; only index 1 holds a different value, 2.
     */
    static final int[] Z_VALUES = { 0xFFFFFFFF, 0x00000002, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
                                        0xFFFFFFFF, 0xFFFFFFFF };




    // ARGB COLOR SETS
    static final int[] BUTTON_COLORS = { 0xFFEEEEEE, 0xFF000000, 0xFF000000 };
    /**
     * This set differs from BUTTON_COLORS only in the third colour.
     */
    static final int[] BUTTON_COLORS_ALT = { 0xFFEEEEEE, 0xFF000000, 0xFFEEEEEE };

    static final int[] SOFTKEY_COLORS = { 0xFF005EB5, 0xFFEEEEEE, 0xFF3D3DC4 };

    /**
     * Colours are ARGB with a fully opaque alpha byte.
     */
    static final int[] LIST_COLORS = { 0xFF006700, 0xFF2D8818 };
    static final int[] HIGHLIGHT = { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF };
    static final int[] HIGHLIGHT_2 = { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF };

    /**
     * These are uppercase ASCII codes; a lowercase key code is 0x20 higher and does not match.
     */
    static final int[] KEY_CODES_A = { 0x004d, 0x0051, 0x0057 }; // M, Q, W
    static final int[] KEY_CODES_B = { 0x004f, 0x0054, 0x0058 }; // O, T, X
    static final int[] MARKERS = { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF };


}
