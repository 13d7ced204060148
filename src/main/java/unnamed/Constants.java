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
    static final int[] SPLASH_BACKGROUND_COLORS = { 0xFFEEEEEE, 0xFF000000, 0xFF000000 };
    /**
     * This set differs from SPLASH_BACKGROUND_COLORS only in the third colour.
     */
    static final int[] SPLASH_TEXT_COLORS = { 0xFFEEEEEE, 0xFF000000, 0xFFEEEEEE };

    static final int[] SPLASH_OUTLINE_COLORS = { 0xFF005EB5, 0xFFEEEEEE, 0xFF3D3DC4 };

    /**
     * Colours are ARGB with a fully opaque alpha byte.
     */
    static final int[] STRIPE_COLORS = { 0xFF006700, 0xFF2D8818 };
    // PER-ZONE RESOURCES (-1: none)
    static final int[] TILE_PIECE_BASE_IDS = { -1, -1, -1 };
    static final int[] TILE_PALETTE_IDS = { -1, -1, -1 };

    /**
     * First resource id of each zone's act maps and of its object lists; the act number is added.
     */
    static final int[] MAP_RESOURCE_BASE = { 77, 81, 87 };
    static final int[] ENTITY_RESOURCE_BASE = { 79, 84, 88 };
    static final int[] ANIMATION_PIECE_BASE_IDS = { -1, -1, -1 };


}
