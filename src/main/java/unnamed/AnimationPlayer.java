package unnamed;

/**
 * Animation slots of the game board: the player, the ring and item-box counters and one per live
 * enemy. A slot plays a frame array, or only counts frames when it has none.
 */
public final class AnimationPlayer {

    /** Current frame of each slot. */
    public static int[] currentFrames = new int[0];

    /** Frames of each slot; null for a slot that only counts. */
    public static DeviceImage[][] frames = new DeviceImage[0][];

    /** 0 loops the frames; 2 stops on the last frame. */
    public static int[] playModes = new int[0];

    private static int[] frameCounts = new int[0];
    private static int[] delays = new int[0];
    private static int[] waits = new int[0];
    private static boolean[] used = new boolean[0];

    public static void reset() {
        used = new boolean[used.length];
    }

    /** Takes the first free slot, adding one when all are in use. */
    public static int allocate() {
        int slot = 0;
        while (slot < used.length && used[slot]) {
            slot++;
        }
        if (slot == used.length) {
            currentFrames = grow(currentFrames);
            playModes = grow(playModes);
            frameCounts = grow(frameCounts);
            delays = grow(delays);
            waits = grow(waits);
            boolean[] moreUsed = new boolean[slot + 1];
            System.arraycopy(used, 0, moreUsed, 0, slot);
            used = moreUsed;
            DeviceImage[][] moreFrames = new DeviceImage[slot + 1][];
            System.arraycopy(frames, 0, moreFrames, 0, slot);
            frames = moreFrames;
        }
        used[slot] = true;
        setFrameCount(slot, 1);
        return slot;
    }

    private static int[] grow(int[] table) {
        int[] bigger = new int[table.length + 1];
        System.arraycopy(table, 0, bigger, 0, table.length);
        return bigger;
    }

    public static void setFrameCount(int slot, int count) {
        frames[slot] = null;
        start(slot, count, 1);
    }

    public static void setAnimation(int slot, DeviceImage[] sprites, int delay) {
        frames[slot] = sprites;
        start(slot, sprites.length, delay);
    }

    /** Called every tick: the animation restarts only when the frames change. */
    public static void switchAnimation(int slot, DeviceImage[] sprites, int delay) {
        if (frames[slot] != sprites) {
            setAnimation(slot, sprites, delay);
        }
    }

    public static void play(int slot, DeviceImage[] sprites) {
        setAnimation(slot, sprites, 1);
    }

    private static void start(int slot, int count, int delay) {
        frameCounts[slot] = count;
        delays[slot] = delay;
        waits[slot] = 0;
        currentFrames[slot] = 0;
        playModes[slot] = 0;
    }

    /** One tick: every delay ticks the slot moves on one frame. */
    public static void advance(int slot) {
        if (++waits[slot] < delays[slot]) {
            return;
        }
        waits[slot] = 0;
        int next = currentFrames[slot] + 1;
        if (next >= frameCounts[slot]) {
            next = playModes[slot] == 2 ? frameCounts[slot] - 1 : 0;
        }
        currentFrames[slot] = next;
    }

    /** Frame numbers past the end wrap round. */
    public static void setFrame(int slot, int frame) {
        currentFrames[slot] = frame % frameCounts[slot];
    }

    public static void remove(int slot) {
        used[slot] = false;
        frames[slot] = null;
    }

    private AnimationPlayer() {
    }
}
