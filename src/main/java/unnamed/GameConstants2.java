/*
 * Constant tables shared by implementing classes; each array field is built once when the
 * interface is initialized.
 */
package unnamed;

/**
 * Shared constant tables.
 */
public interface GameConstants2 {

    /** Language file names. */
    String[] languageFiles = {
        "lang_en.dat", "lang_fr.dat", "lang_it.dat",
        "lang_de.dat", "lang_es.dat", "lang_pt.dat"
    };

    /**
     * Filled during interface initialization by calling buildShadowColors, which yields three
     * entries.
     */
    int[] shadowColors = buildShadowColors();

    int[] splashTextColors = {-1118482, -16777216, -1118482};

    int[] splashOutlineColors = {-16752971, -1118482, -12763708};

    int[] stripeColors = {-16750848, -13793256};

    int[] tilePieceBaseIds = {-1, -1, -1};
    int[] tilePaletteIds   = {-1, -1, -1};

    int[] mapResourceBase    = {77, 81, 87};
    int[] entityResourceBase = {79, 84, 88};
    int[] animationPieceBaseIds = {-1, -1, -1};

    /**
     * Returns a freshly allocated three-element array on each call; interface methods are
     * implicitly public.
     */
    static int[] buildShadowColors() {
        int[] unusedTable = {-1, 2, -1, 4, -1, -1, -1};
        return new int[]{-16777216, -16777216, -16777216};
    }
}
