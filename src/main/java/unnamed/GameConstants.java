package unnamed;

/**
 * Tables shared by the game board and the canvas.
 */
public interface GameConstants {

    /**
     * One row per slope profile (a tile type), one floor height per 1-pixel column of a 16-pixel
     * cell, in pixels below the cell top. Profile 0 is the flat full block; the others follow the
     * slope angles of GameBoard.slopeAngles: 344, 350 and 338 degrees rise to the right, 16, 10 and
     * 22 fall to the right, and the pairs 6-7 and 8-9 span two cells. Profiles 3 and 5 (angle -1)
     * are the 45-degree rise and fall.
     */
    byte[][] slopeProfiles = {
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 },
        { 15, 15, 14, 14, 14, 14, 13, 13, 13, 12, 12, 12, 12, 11, 11, 11 },
        { 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 },
        { 11, 11, 11, 12, 12, 12, 12, 13, 13, 13, 14, 14, 14, 14, 15, 15 },
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 },
        { 15, 15, 15, 14, 14, 14, 14, 14, 14, 13, 13, 13, 13, 13, 13, 12 },
        { 12, 12, 12, 12, 11, 11, 11, 11, 11, 11, 10, 10, 10, 10, 10, 10 },
        { 10, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 11, 12, 12, 12, 12 },
        { 12, 13, 13, 13, 13, 13, 13, 14, 14, 14, 14, 14, 14, 15, 15, 15 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 15, 15, 14, 14, 13, 13, 13, 12, 12, 11, 11, 11, 10, 10, 9, 9 },
        { 9, 9, 10, 10, 11, 11, 11, 12, 12, 13, 13, 13, 14, 14, 15, 15 }
    };

    /** Acts in each of the three zones. */
    int[] stagesPerLevel = { 2, 3, 1 };
}
