/*
 * Loads and releases level data in layers, all held in static fields. The layers are sprites
 * shared by every level, per-stage graphics and tables, the per-lap tile grid, and per-run entity
 * records. loadLevel compares the requested level and lap with levelId, currentLap and lastStage
 * to decide which layers to rebuild, so a repeat call for the same level and lap loads nothing.
 * releaseLevel drops layers from the widest scope down, and releaseCaches drops only the entity
 * tables. startLevel restarts timers and race state and then forces a full redraw, so it needs a
 * completed loadLevel first.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameBoard implements GameConstants {

  /**
   * Only releaseCaches writes this, resetting it to zero.
   */
  public static int progress = 0; 
    
    private static Sprite[] sprites;
    private static byte[] tileData;
    private static short[] tileShorts;
    private static short[] tileGrid;
    private static int mapWidth, mapHeight;
    private static int pixelWidth;
    private static int pixelHeight;

    private static final int[][] constantTable = {
            {2621483, 2621483},
            {3632, 3632},
            {2181631, 2181631}
    };
    private static int cameraX, cameraY;

    private static int lapCount;

    private static int frameIndex2;

    private static int lastAction;
    public static int stepCount = 0;
    public static int ticks;

    /**
     * Set by loadMapData to 128 units per map cell minus 128, so a 20-cell-wide map gives
     * 20*128-128 = 2432.
     */
    public static int worldWidth;
    public static int worldHeight;

    /**
     * Loaded once per initialization in initSpritesOnce, with every frame prepared straight after
     * loading.
     */
    private static Sprite[][] cellSprites;

    private static int playerIndex;

    private static int distanceAccum;

    private static int bonus2;

    private static int hintCount;

    private static int playerX;
    private static int playerY;

    private static int lastWorldX;
    private static int lastWorldY;
    private static int gridTop;
    private static int fallCounter;

    private static int highScore;

    private static int direction;
    private static boolean resetPending;

    private static int activeIndex;
    private static int activeEntityIndex;

    private static int colorIndex;

    private static final int[][] bonusLayout = {{4,34,4,44},{3,20,4,48,5,18},{1,10}};
    private static int delay = 12;

    private static int cycleLength = 3 * 512;

    private static int layerA = 1792;
    private static int layerB = 1792;

    private static int bestTime = 0;
    private static int ammo;
    private static int lives;
    private static boolean needsSetup;
    private static int idleTicks;
    private static long startMillis;
    private static long elapsedMillis;
    private static long timerMark = -1;
    private static long frameMark;
    private static boolean finishedFlag;
    private static long bestRaceTime;
    private static boolean boostActive;
    private static int boostTimer;
    private static boolean flagA;
    private static int attempts;
    private static boolean finishing;
    private static int bonus;
    private static int penaltyB;
    private static int entityDataOffset;
    private static boolean boardDirty;

    private static final short[] bonusPoints = {0, 0, 344, -1, 16, -1, 350, 350, 10, 10, 0, 338, 22};
    private static byte[] entityData;
    private static byte[] layerBytes;

    private static Sprite[][] tileSprites;

    private static Sprite[][] doorSprites;
    private static Sprite[][] gateSprites;
    /**
     * For each map cell, the byte offset in cellData of that cell's first 9-byte entity record;
     * cellCounts holds how many records the cell has.
     */
    private static short[] cellOffsets;
    private static byte[] cellCounts;
    private static byte[] cellData;
    private static final int[] bounceOffsets = {0,2,4,6,4,2,0};
    private static int baseOffset = 0;
    /**
     * Three entries per type-61 entity, each filled from Utils.randomInt(6) when the entity tables
     * are built.
     */
    private static byte[] lookupBytes;

    private static Sprite playerSprite;

    /**
     * For each levelId, the positions in resourceIds whose tile-code streams loadTileCodes reads;
     * levelId 0 reads positions 1, 9 and 10, which are resources 47, 45 and 46.
     */
    private static final int[][] levelIndexTable = {{1,9,10},{1,7,11,12},{1}};

    private static final int[] resourceIds = {44,47,50,59,62,63,64,51,61,45,46,52,53};
    private static final int resourceCount = resourceIds.length;

    /**
     * Indexed like resourceIds. Only the positions listed for the current level are filled; every
     * other entry stays null, with zero columns and rows.
     */
    private static short[][] tileFrames;
    private static byte[] tileColumns;
    private static byte[] tileRows;

    /**
     * Indexed by the tile number that loadAssets gives an entity; tiles whose value is 2 or 3 put
     * the entity's record offset into tileIndexList.
     */
    private static final int[] behaviorType = {0,1,2,3,3,0,2,4,0,3,2,5,-1,-1,-1,2,6,7,8,-1,-1,-1,1,-1,9,9,2,10,2,3,11};
    private static final int[] commandSubtypes = {0,1,1,1,2,-1,-1,-1,-1,3,3,3,-1,-1,-1,4,5,6,8,7,-1,-1,3,-1,9,10,-1,-1,11,11,12};

    /**
     * Sentinel marking an entity type that gets no tile number, so its record writes nothing into
     * animTable.
     */
    private static final int DONT_GET_MAP_TILE = -1;

    private static final int[] commandWeights = {128, 32, 32, 32, 32, 32, 32, -1, 16, 32, 32, 32, 48, 48, 48, 32, 16, 96, 128, 192, 24, 24, 32,
            64, 32, 32, 16, 32, 32, 32, 64};

    static {
        int[] sizes = {25, 24, 24};
        byte[] offsetsX = {0, 0, -14, -23, 14, 23, -14, 0, 14, 0, 0, -14, 14};
        byte[] offsetsY = {-32, -32, -28, -23, -28, -23, -28, -32, -28, -32, 0, -28, -28};
        // Scales every shared table entry to 100 percent
        for (int t = 0; t < GameConstants.VALUE_TABLES.length; t++) {
            byte[] table = GameConstants.VALUE_TABLES[t];
            for (int v = 0; v < table.length; v++) {
                // The product is computed in int, so no byte value overflows and each entry comes
                // back unchanged; for example -7 gives -700/100 = -7.
                GameConstants.VALUE_TABLES[t][v] = (byte) (100 * GameConstants.VALUE_TABLES[t][v] / 100);
            }
        }
        int[] layoutCounts = {3, 4, 4, 3};
        int[] rowCounts = {3, 3, 3, 3};
    }

    /**
     * Seven ints per entity that got a sequential id in loadAssets; slot 0 holds its tile number.
     */
    private static int[] animTable;
    /**
     * Offsets into cellData of the records whose tile has behavior 2 or 3, in record order.
     */
    public static int[] tileIndexList;
    private static Sprite[][] animFrames;

    private static Sprite[][] animations;

    /**
     * Twelve ints per type-10 entity; slot 0 of each group starts at -1.
     */
    private static int[] altFrameTable;

    private static int frameIndex;
    private static int altFrameIndex;

    private static final byte[] pieceMasks = {
            0, 1, 3, 4
    };
    private static final byte[] edgeCodes = {
            (1),(1 << 1),(1)+(1 << 1),(1)+(1 << 1),(1)+(1 << 1),(1)+(1 << 1),(1 << 1),(1)
    };
    private static final byte[] cellStates = new byte[8];
    private static int[] checkpointData = new int[128];
    private static int checkpointCount;
    private static int checkpointStep;
    private static int effectTimer;
    private static int rowMarkIndex;
    private static Sprite[] numberSprites;
    private static Sprite livesSprite;
    private static Sprite ringSprite;
    private static Sprite hudSprite;
    private static boolean needsRedraw;
    private static boolean initialized = false;
    /**
     * A value of -1 here, in currentLap or in lastStage means that layer is not loaded, which
     * makes loadLevel rebuild it.
     */
    private static int levelId = -1;
    private static int currentLap = -1;
    private static int lastStage = -1;

    /**
     * True while loadLevel, or the reload inside startLevel, is running.
     */
    public static boolean loading;

    public static int currentMode = -1;
    private static final int[][] topColors = {{4210752, 8421504, 10526880}, {4210752, 10526880, 8421504},
            {8421504, 12632256, 6316128}, {6316128, 12632256, 12632256}};
    private static final int[][] colorsB = {{6316128, 10526880, 12632256}, {6316128, 12632256, 10526880},
            {10526880, 14737632, 8421504}, {8421504, 14737632, 14737632}};
    private static final int[][] bottomColors = {{3158064, 6316128, 8421504}, {2105376, 8421504, 6316128},
            {6316128, 10526880, 4210752}, {4210752, 10526880, 10526880}};
    private static boolean hudDirty;

    private static boolean hudDirty2;

    private static boolean mapDirty;

    /**
     * Filled by loadAssets for types 74 and 75: the slot is the record's byte 1 and the value is
     * the record's offset in cellData, so byte 1 must lie in 0..9. A later record with the same
     * byte 1 overwrites an earlier one.
     */
    private static int[] queue = new int[10];
    private static final Random random = new Random();

    private static final int[] arrowOffsets = new int[8];

    private static final int[][] anchorOffsets = {
            {0, 0},
            {0, 0},
            {16, 45, 15, 45},
            {15, 45, 14, 45},
            {0, 0},
            {0, 0, 0, 0},
            {41, 36, 43, 36},
            {4, 0},
            {16, 0},
            {0, 20},
            {21, 20},
            {0, 0, 0, 0},
            {25, 45, 24, 45},
            {24, 45, 23, 45},
            {0, 37, 2, 37}
    };

    private static int difficulty = 14;
    private static int anchorX = 0;
    private static int bubbleBaseX = 0;
    private static int anchorX2 = 0;
    private static int bubbleBaseY = 0;
    private static int shakeTimer = 0;
    private static int hopTimer = 0;
    private static int animPhase = 0;
    private static int facing;
    private static int powerupTimer = 0;
    private static int decayTimer = 0;
    private static boolean hasBonus;
    private static int bonusTimer;
    private static int arcY;
    private static int swingStep;
    private static int arcVelocity;
    private static int arcAccel;
    private static int idleTimer = 0;
    private static int bobOffset = 0;
    private static int menuTimer = 0;
    private static int blinkPhase = 0;
    private static int fallTimer = 0;

    private static final short[] bonusTable = {60, 50, 85, 10, 90, 5, 120, 4, 180, 3, 240, 2, 32767, 1};
    private static final short[] speedTable = {100, 200, 500, 1000};

    private static int lastTimerSample;

    private static long startTicks;
    private static long frameStamp;
    public static Vector eventQueue = new Vector(6);

    /**
     * Each entry is 100 divided by 50 or 25, which gives 2 or 4.
     */
    public static int[] frameDelays = {
            (100) / (50),
            (100) / (50),
            (100) / (25),
            (100) / (50),
            (100) / (25),
            (100) / (25),
    };

    /**
     * One entry per degree, 360 in all.
     */
    private static short[] angleTable = new short[(180 << 1)];
    static {
        // Integer sine table over 360 degrees, built by stepping a rotation; 57 is about one radian in degrees
        final int DEG_PER_RAD = 57;
        int sin = 1024 * DEG_PER_RAD;
        int cos = 0;
        for (int i = 0; i <= 90; i++) {
            // The stored value gets about 1024 times the sine of each degree. Tracing it: step 0
            // stores 0 and raises cos to 58368/57 = 1024, step 1 stores 1024/57 = 17 and step 2
            // stores 2047/57 = 35.
            angleTable[i] = (short)(cos / DEG_PER_RAD);
            sin -= angleTable[i];
            cos += sin / DEG_PER_RAD;
        }
        // Mirrors the first quadrant, since sin(180-x) equals sin x; index 180 receives index 0,
        // which is 0.
        for (int i = 1; i <= 90; i++) {
            angleTable[90 + i] = angleTable[90 - i];
        }
        // Fills 181..359 with the negatives of 1..179, since sin(180+x) equals -sin x.
        for (int i = 1; i < 180; i++) {
            angleTable[180 + i] = (short)(-angleTable[i]);
        }
        int[] sinDeci = {0,175,349,523,698,872,1045,1219,1392,1564,1736,1908,2079,2249,2419,2588,2756,2924,
            3090,3256,3420,3584,3746,3907,4067,4226,4384,4540,4695,4848,5000,5150,5299,5446,5592,5736,5878,
                6018,6156,6293,6428,6560,6691,6820,6946,7071,7193,7313,7431,7547,7660,7771,7880,7986,
                8090,8191,8290,8387,8480,8572,8660,8746,8829,8910,8988,9063,9135,9205,9272,
                9336,9397,9455,9510,9563,9613,9659,9703,9744,9781,9816,9848,9877,9903,9925,9945,
                9962,9976,9986,9994,9998,10000};
    }

  /**
   * A call with the same level and lap as before, with entity data still present, rebuilds
   * nothing. A lap change reloads the grid and the entities. A level change also reloads the
   * stage. After releaseCaches, lastStage is -1, so only loadAssets runs again. Always returns
   * true; loader failures propagate as exceptions.
   */
  public static boolean loadLevel(int level, int lap) throws Exception{
        loading = true;
        boolean levelChange = levelId != level;
        // True when the level or the lap differs, because the grid belongs to one lap of one
        // level.
        boolean lapChange = (levelId == level && currentLap == lap) ? false : true;
        // Also true when lastStage is -1, so entity tables cleared by releaseCaches are rebuilt
        // even though the map is kept.
        boolean firstLoad = (!lapChange && lastStage != -1) ? false : true;

        // These must be set before the loaders run, because loadTileCodes reads levelId to choose
        // its resources.
        levelId = level;
        currentLap = lap;
        lastStage = lap;
        Utils.loadingStep();

        // releaseLevel(0) clears this flag, so the shared sprites load again only after a full
        // release.
        if (!initialized) {
            initSpritesOnce();
            initialized = true;
        }

        if (levelChange) {
            loadStage(level);
        }

        if (lapChange) {
            loadMapData(level, lap);
        }

        if (firstLoad) {
            loadAssets(level, lap);
        }
        loading = false;
        return true;
    }
  /**
   * Loads the sprites that every level shares. playerSprite, baseOffset and rowMarkIndex are read
   * from tileSprites, so sets 0, 1 and 6 must exist after the load.
   */
  private static void initSpritesOnce() throws Exception{
        livesSprite = new Sprite(2,"lives");
        ringSprite = new Sprite(3,"rings");
        // The numbers image is cut into 11 frames.
        numberSprites = new Sprite(4,"numbers").split(11);
        Utils.loadingStep();

        hudSprite = new Sprite(64,25);
        Graphics g;
        // The HUD background is drawn once into the sprite's own graphics, so later frames can
        // copy it instead of redrawing it.
        drawHudBackground(g = hudSprite.getGraphics(),0,25);

        cellSprites = Utils.loadFrameSets(8, 9, 40, -1, new int[]{0, 2});
        Utils.loadingStep();
        for (int i = 0; i < cellSprites.length; i++) {
            for (int j = 0; j < cellSprites[i].length; j++) {
                cellSprites[i][j].prepare();
            }
        }

        tileSprites = Utils.loadFrameSets(10, 11, 12, -1, new int[]{0, 1, 2, 3, 5, 6});
        Utils.loadingStep();
        playerSprite = tileSprites[0][0];
        baseOffset = tileSprites[1][0].height;
        rowMarkIndex = tileSprites[6][0].height;

        animFrames = Utils.loadFrameSets(13, 14, 15, -1, new int[]{0, 2});
        Utils.loadingStep();
    }

  /**
   * Rebuilds every per-stage table in a fixed order, with collection and a yield after each loader
   * so the previous stage's arrays can be reclaimed before the next allocation. loadTileCodes
   * takes no stage number and reads levelId, which loadLevel has already set.
   */
  private static void loadStage(int stage) throws Exception{
        Utils.loadingStep();
        loadSprites(stage); System.gc(); Thread.yield();
        Utils.loadingStep();
        System.gc(); Thread.yield();
        Utils.loadingStep();
        loadTileBytes(stage); System.gc(); Thread.yield();
        Utils.loadingStep();
        loadTileShorts(stage); System.gc(); Thread.yield();
        Utils.loadingStep();
        loadEntityData(stage); System.gc(); Thread.yield();
        Utils.loadingStep();
        loadLayers(stage); System.gc(); Thread.yield();
        Utils.loadingStep();
        loadTileCodes(); System.gc(); Thread.yield();
        Utils.loadingStep();
        loadDoors(stage); System.gc(); Thread.yield();
        Utils.loadingStep();
        loadBorders(stage);
    }

  private static void loadSprites(int stage) throws Exception{
        // The resource ids shift with the stage: stage 0 reads 16, 19 and 41, and stage 1 reads
        // 17, 20 and 42.
        sprites = Utils.loadFrames(16+stage, 19+stage, 41+stage,
                LevelData.spritePalettes[stage],
                LevelData.spriteVariants[stage],
                new int[]{0, 1, 2, 6, 4, 3}
        );
        for(int i = 0 ; i < sprites.length ; i++)
            sprites[i].prepare();
    }

  private static void loadTileBytes(int stage) throws Exception{
        byte[] raw;
        // The first byte of the resource is skipped, so a resource of n bytes yields n-1 tile
        // bytes.
        tileData = new byte[(raw=Resources.readBytes(65+stage)).length-1];
        System.arraycopy(raw,1,tileData,0,tileData.length);
    }

  private static void loadTileShorts(int stage) throws Exception {
        tileShorts = Resources.readShorts(68+stage);
    }

  private static void loadEntityData(int stage) throws Exception{
        entityData = Resources.readBytes(71+stage);
    }

  private static void loadLayers(int stage) throws Exception{
        layerBytes = Resources.readBytes(74+stage);
    }

  private static void loadTileCodes() throws Exception{
        tileFrames = new short[resourceCount][];
        tileColumns = new byte[resourceCount];
        tileRows = new byte[resourceCount];

        // levelId must be 0, 1 or 2, the rows of levelIndexTable.
        int[] indexes = levelIndexTable[levelId];
        for(int i = 0 ; i < indexes.length ; i++){
            int resource;
            int index = indexes[i];
            if ((resource = resourceIds[index])!= (-1) ){
                DataInputStream dis = Resources.openStream(resource);
                byte cols,rows;
                // Stream layout: a column byte, a row byte, then cols*rows unsigned bytes, row by
                // row.
                tileColumns[index] = cols = dis.readByte();
                tileRows[index] = rows = dis.readByte();
                tileFrames[index] = new short[cols*rows];
                for (int j = 0 ; j < cols*rows ; j++){
                    tileFrames[index][j] = (short)(dis.readUnsignedByte());
                }
            }
        }
    }

  private static void loadDoors(int stage) throws Exception{
        // Stage 2 loads no animation sets and leaves animations as it was.
        if (stage != 2) {
            animations = Utils.loadFrameSets(22+stage, 25+stage, 28+stage,
                    LevelData.animationPalettes[stage],
                    new int[]{0, 2}
            );
        }
    }

  /**
   * Stage 0 loads four door sets, stage 2 loads two door sets plus the gate sets, and stage 1
   * loads neither.
   */
  private static void loadBorders(int stage) throws Exception{
        if(stage==0) doorSprites = Utils.loadFrameSets(31, 34, 37, -1, new int[]{0, 2, 1, 3});
        if(stage==2){
            doorSprites = Utils.loadFrameSets(33, 36, 39, -1, new int[]{0, 2});
            gateSprites = Utils.loadFrameSets(96, 97, 95, -1, new int[]{0, 2});
        }
    }

  /**
   * Resource layout: width, height, then width*height cell values in row order. A 20x15 map gives
   * a pixel size of 160x120 at 8 per cell, and a world size of 2432x1842.
   */
  private static void loadMapData(int mission, int stage) throws Exception{
        Utils.loadingStep();
        short map[] = Resources.readMap(LevelData.mapResourceBase[mission]+stage);
        Utils.loadingStep();
        mapWidth = map[0];
        mapHeight = map[1];
        tileGrid = new short[mapWidth*mapHeight];
        System.arraycopy(map, 2, tileGrid, 0, tileGrid.length);
        pixelWidth  = mapWidth  << 3;
        pixelHeight = mapHeight << 3;

        worldWidth  = (mapWidth  << 7) - 128;
        worldHeight = (mapHeight << 7) - 78;
    }

  /**
   * Rebuilds the per-run state. The animation slots are reset and three are allocated in a fixed
   * order. Then the entity stream is read: a short cell count, one count byte per cell, a short
   * total record count, and 4 bytes per record. Cell coordinates use mapWidth, so loadMapData must
   * already have run for this level and lap.
   */
  private static void loadAssets(int mission, int stage) throws Exception{
        AnimationSlots.reset();
        Utils.loadingStep();
        playerIndex = AnimationSlots.allocate();
        altFrameIndex = AnimationSlots.allocate();
        AnimationSlots.setFrameCount(altFrameIndex ,2);
        Utils.loadingStep();
        frameIndex = AnimationSlots.allocate();
        AnimationSlots.setFrameCount(frameIndex ,tileSprites[6].length);
        Utils.loadingStep();

        DataInputStream dis;
        cellOffsets =new short[(dis=Resources.openStream(LevelData.entityResourceBase[mission]+stage)).readShort()];
        cellCounts= new byte[cellOffsets.length];
        int entityEnd = 0;
        for(int i = 0 ; i < cellOffsets.length ; i++) {
            int count = dis.read();
            cellOffsets[i] = (short)entityEnd;
            cellCounts[i] = (byte)count;
            // Offsets are in bytes, 9 per record; counts of 2, 0 and 1 give offsets 0, 18 and 18.
            entityEnd+= count*9;
        }
        // entityEnd now holds the record count from the stream, which is expected to equal the sum
        // of the per-cell counts.
        cellData = new byte[(entityEnd=dis.readShort())*9];

        // Each entity record is 9 bytes: bytes 0-3 come from the stream, 5 holds the slot id, 7 and 8 the cell position
        int i = 0;
        int index = 0;
        int mapIndex = 0;
        // maxToFill counts the records left for the current cell; the loop skips cells whose count
        // is 0. With counts 2, 0 and 1, records 0 and 1 go to cell 0 and record 2 goes to cell 2.
        int maxToFill = cellCounts[0];
        int zombieCount = 0;
        int bypCount = 0;
        int magicCount = 0;
        for(int j = 0 ; j < entityEnd ; j++){
            while (maxToFill == 0) {
                maxToFill =cellCounts[++mapIndex];
                index++;
            }
            dis.read(cellData,i,4);
            // The cell index is split in row order, so index 45 on a 20-wide map gives X=5 and
            // Y=2.
            int X = index % mapWidth;
            int Y = index / mapWidth;
            cellData[i+7] = (byte)(X);
            cellData[i+8] = (byte)(Y);
            byte eID = 0;
            // Byte 5 gets a per-type id. The listed types share one running counter, which later
            // indexes animTable; type 10 counts into altFrameTable and type 61 into lookupBytes.
            // Type 79 derives its id from a negative byte 1, so -2 gives 64.
            switch (cellData[i+0]){
                case 3:
                case 5:
                case 7:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 49:
                case 53:
                case 56:
                case 57:
                case 59:
                case 63:
                case 66:
                case 78:
                case 81:
                case 84:
                case 85:
                case 86:
                case 87:{
                    eID = (byte)(bypCount++);
                }break;
                case 88: eID = -32;break;
                case 10:{
                    eID = (byte) (zombieCount++);
                    break;
                }
                case 79:{
                    eID = (byte) (cellData[i + 1] < (0) ? 16 * (-cellData[i + 1]) * 2 : 0);
                }break;
                case 80:{
                    eID = 6;
                }break;
                case 61:{
                    eID= (byte) (magicCount++);
                }
            }
            // Byte 4 is cleared; byte 6 keeps the zero of the new array.
            cellData[i+4] = 0;
            cellData[i+5] = eID;
            i+=9;
            maxToFill--;
        }
        altFrameTable = new int[zombieCount*12];
        for(int j = 0 ; j < altFrameTable.length ; j+=12){
            altFrameTable[j+0] = (-1);
        }
        animTable = new int[bypCount*7];
        Vector bypBoy = new Vector();
        for(int j = 0 ; j < cellData.length ; j+=9){
            // byte 5 is a valid animTable id only for the counter-numbered types, and every case
            // below that sets a tile is one of them.
            int animTablePos = cellData[j+5]*7;
            int tile = DONT_GET_MAP_TILE;
            switch (cellData[j+0]){
                case 3 : {
                    tile = 7;
                }break;
                case 5: {
                    tile = 0;
                }break;
                case 7: {
                    tile = 1;
                }break;
                case 21:
                    tile = 24;
                    break;
                case 22:
                    tile = 25;
                    break;
                case 23: {
                    tile = 2;
                }break;
                case 24:{
                    tile = 3;
                }break;
                case 25:{
                    tile = 5;
                }break;
                case 49:{
                    tile = 11;
                }break;
                case 56:{
                    tile = 6;
                }break;
                case 57: {
                    tile = 4;
                }break;
                case 59:{
                    tile = 16;
                }break;
                case 63:
                case 81:{
                    tile = 19;
                }break;
                case 66:{
                    tile = 22;
                }break;
                case 74:
                case 75:
                    queue[cellData[j+1]] = j;
                    break;
                case 78:
                    tile = 26;
                    break;
                case 84:
                    tile = 27;
                    break;
                case 85:
                    tile = 28;
                    break;
                case 86:
                    tile = 29;
                    break;
                case 87:
                    tile = 30;
                    break;
            }
            if(tile!=DONT_GET_MAP_TILE) {
                // Type 23 maps to tile 2, whose behavior is 2, so it is listed; type 3 maps to
                // tile 7, whose behavior is 4, so it is not.
                if(behaviorType[tile] == 2 || behaviorType[tile] == 3) bypBoy.addElement(new Integer(j));
                animTable[animTablePos+0] = tile;
            }
        }
        tileIndexList = new int[bypBoy.size()];
        for(int j = 0 ; j < bypBoy.size() ; j++) {
            tileIndexList[j] = ((Integer)bypBoy.elementAt(j)).intValue();
        }

        // One 3-byte group per type-61 entity, in the order their ids were handed out.
        lookupBytes = new byte[magicCount*3];
        for(int j = 0 ; j < lookupBytes.length; j++)
            lookupBytes[j] = (byte)(Utils.randomInt(6));
    }



    /**
     * Target 0 frees everything, 1 frees the stage and map layers, and 2 frees only the map.
     * Resetting levelId and currentLap makes the next loadLevel reload the freed layers. A cleared
     * currentLap also makes it rebuild the entity tables.
     */
    public static void releaseLevel(int target) {

        if(target == 0) {
            livesSprite = null;
            ringSprite = null;
            numberSprites = null;
            hudSprite = null;
            cellSprites = null;
            tileSprites = null;
            playerSprite = null;
            animFrames = null;
            initialized = false;
        }
        if(target <= 1) {
            sprites = null;
            tileData = null;
            tileShorts = null;
            entityData = null;
            layerBytes = null;
            animations = null;
            doorSprites = null;
            gateSprites = null;
            tileFrames = null;
            tileColumns = null;
            tileRows = null;
            levelId = -1;
        }
        if(target <= 2) {
            tileGrid = null;
            currentLap = -1;
        }


        System.gc();
    }

       /**
        * Drops the entity tables. Setting lastStage to -1 makes the next loadLevel call loadAssets
        * again, even for the same level and lap.
        */
       public static void releaseCaches() {
         cellOffsets = null;
         System.gc();
         cellCounts = null;
         System.gc();
          cellData = null;
        System.gc();
        altFrameTable = null;
        System.gc();
        animTable = null;
        System.gc();
        System.gc();System.gc();System.gc();
        progress = 0;
        lastStage = -1;
    }

    /**
     * When continuing, only the entity data is rebuilt for the current level and lap, and the
     * timer restarts while finishedFlag and entityDataOffset are kept. Otherwise those are reset
     * along with the mode and race state. An exception from loadAssets is caught, and loading
     * still returns to false.
     */
    private static void startLevel(boolean continuing) {
			bonus2 = 0;
        if (continuing) {
            loading = true;
            try {
                loadAssets(levelId, currentLap);
            } catch (Exception e) {
            }
            loading = false;
            startMillis = System.currentTimeMillis();
            elapsedMillis = 0;
            timerMark = -1;
        } else {
            startMillis = System.currentTimeMillis();
            elapsedMillis = 0;
            timerMark = -1;
            finishedFlag = false;
            entityDataOffset = 0;

            setMode(0);
            resetRaceState();
        }
        // Both branches reset the camera; the difficulty reset matches the field's starting value
        // of 14.
        resetCameraPosition();

        difficulty = 14;
        lastAction = 0;
        frameIndex2 = 0;
        lapCount = 0;

        // The camera is recomputed after the position reset, and then every redraw flag is raised.
        // The palette lookup uses levelId, so a level must be loaded.
        updateCamera();
        setDirtyFlags();
        Palette.setColor(3, GameCanvas.levelColors[levelId]);
    }

    /**
     * Uses the same levelColors entry that startLevel puts into palette slot 3.
     */
    public static void selectColors() {
        GameCanvas.currentColor = GameCanvas.levelColors[levelId];
    }

    /**
     * Raises every redraw flag plus needsSetup, so the next frame repaints the board, map and HUD
     * in full.
     */
    public static void setDirtyFlags() {
        needsRedraw = true;
        hudDirty2 = true;
        hudDirty = true;
        mapDirty = true;
        needsSetup = true;
    }

}
