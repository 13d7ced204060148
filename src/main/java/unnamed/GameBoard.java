/*
 * Loads and releases level data in layers, all held in static fields. The layers are sprites
 * shared by every level, per-stage graphics and tables, the per-lap tile grid, and per-run entity
 * records. loadLevel compares the requested level and lap with levelId, currentAct and lastStage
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
   * The act's state, which runStateMachine switches on; releaseCaches resets it to zero.
   */
  public static int progress = 0; 
    
    private static DeviceImage[] sprites;
    private static byte[] tileData;
    private static short[] tileShorts;
    private static short[] tileGrid;
    private static int mapWidth, mapHeight;
    private static int cellColumns;
    private static int cellRows;

    private static final int[][] backgroundColors = {
            {2621483, 2621483},
            {3632, 3632},
            {2181631, 2181631}
    };
    private static int cameraX, cameraY;

    private static int lookOffset;

    private static int jumpStartRow;

    private static int cameraEaseY;
    public static int viewRight = 0;
    public static int viewBottom;

    /**
     * Set by loadMapData to 128 units per map cell minus 128, so a 20-cell-wide map gives
     * 20*128-128 = 2432.
     */
    public static int maxCameraX;
    public static int maxCameraY;

    /**
     * Loaded once per initialization in initSpritesOnce, with every frame prepared straight after
     * loading.
     */
    private static DeviceImage[][] playerSprites;

    private static int playerIndex;

    private static int distanceAccum;

    private static int playerMode;

    private static int hintCount;

    private static int playerX;
    private static int playerY;

    private static int lastWorldX;
    private static int lastWorldY;
    private static int groundSpeed;
    private static int airSpeedX;

    private static int airSpeedY;

    private static int direction;
    private static boolean overSpeed;

    private static int activeIndex;
    private static int activeEntityIndex;

    private static int sagOffsetY;

    private static final int[][] startPositions = {{4,34,4,44},{3,20,4,48,5,18},{1,10}};
    private static int walkStartSpeed = 12;

    private static int maxWalkSpeed = 3 * 512;

    private static int dashSpeed = 1792;
    private static int maxOverSpeed = 1792;

    private static int lives = 0;
    private static int rings;
    private static int score;
    private static boolean scoreDirty;
    private static int comboCount;
    private static long startMillis;
    private static long elapsedMillis;
    private static long timerMark = -1;
    private static long waitStart;
    private static boolean timedOut;
    private static long finishTime;
    private static boolean hurtInvulnerable;
    private static int hurtTimer;
    private static boolean invincible;
    private static int invincibleTimer;
    private static boolean hasShield;
    private static int timeBonus;
    private static int ringBonus;
    private static int checkpointRecord;
    private static boolean boardDirty;

    private static final short[] slopeAngles = {0, 0, 344, -1, 16, -1, 350, 350, 10, 10, 0, 338, 22};
    private static byte[] tileProfiles;
    private static byte[] tileHeights;

    private static DeviceImage[][] objectSprites;

    private static DeviceImage[][] zoneObjectSprites;
    private static DeviceImage[][] bossSprites;
    /**
     * For each map cell, the byte offset in cellData of that cell's first 9-byte entity record;
     * cellCounts holds how many records the cell has.
     */
    private static short[] cellOffsets;
    private static byte[] cellCounts;
    private static byte[] cellData;
    private static final int[] bounceOffsets = {0,2,4,6,4,2,0};
    private static int monitorHeight = 0;
    /**
     * Three entries per type-61 entity, each filled from MainCanvas.randomInt(6) when the entity tables
     * are built.
     */
    private static byte[] lookupBytes;

    private static DeviceImage spikeSprite;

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

    private static final int[] objectWidths = {128, 32, 32, 32, 32, 32, 32, -1, 16, 32, 32, 32, 48, 48, 48, 32, 16, 96, 128, 192, 24, 24, 32,
            64, 32, 32, 16, 32, 32, 32, 64};

    static {
        int[] sizes = {25, 24, 24};
        byte[] offsetsX = {0, 0, -14, -23, 14, 23, -14, 0, 14, 0, 0, -14, 14};
        byte[] offsetsY = {-32, -32, -28, -23, -28, -23, -28, -32, -28, -32, 0, -28, -28};
        // Scales every shared table entry to 100 percent
        for (int t = 0; t < GameConstants.slopeProfiles.length; t++) {
            byte[] table = GameConstants.slopeProfiles[t];
            for (int v = 0; v < table.length; v++) {
                // The product is computed in int, so no byte value overflows and each entry comes
                // back unchanged; for example -7 gives -700/100 = -7.
                GameConstants.slopeProfiles[t][v] = (byte) (100 * GameConstants.slopeProfiles[t][v] / 100);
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
    private static DeviceImage[][] animFrames;

    private static DeviceImage[][] enemySprites;

    /**
     * Twelve ints per type-10 entity; slot 0 of each group starts at -1.
     */
    private static int[] enemies;

    private static int ringAnimSlot;
    private static int monitorAnimSlot;

    private static final byte[] pieceMasks = {
            0, 1, 3, 4
    };
    private static final byte[] edgeCodes = {
            (1),(1 << 1),(1)+(1 << 1),(1)+(1 << 1),(1)+(1 << 1),(1)+(1 << 1),(1 << 1),(1)
    };
    private static final byte[] cellStates = new byte[8];
    private static int[] lostRings = new int[128];
    private static int lostRingCount;
    private static int lastLostRing;
    private static int lostRingTimer;
    private static int ringHeight;
    private static DeviceImage[] numberSprites;
    private static DeviceImage livesSprite;
    private static DeviceImage ringSprite;
    private static DeviceImage hudSprite;
    private static boolean needsRedraw;
    private static boolean initialized = false;
    /**
     * A value of -1 here, in currentAct or in lastStage means that layer is not loaded, which
     * makes loadLevel rebuild it.
     */
    private static int levelId = -1;
    private static int currentAct = -1;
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
    private static boolean ringsDirty;

    private static boolean livesDirty;

    private static boolean clockDirty;

    /**
     * Filled by loadAssets for types 74 and 75: the slot is the record's byte 1 and the value is
     * the record's offset in cellData, so byte 1 must lie in 0..9. A later record with the same
     * byte 1 overwrites an earlier one.
     */
    private static int[] linkedRecords = new int[10];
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

    private static int bossPhase = 14;
    private static int bossX = 0;
    private static int bossTargetX = 0;
    private static int bossY = 0;
    private static int bossTargetY = 0;
    private static int bossStepX = 0;
    private static int bossStepY = 0;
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
    private static final short[] comboScores = {100, 200, 500, 1000};

    private static int lastScore;

    private static long startTicks;
    private static long frameStamp;
    public static Vector cheatKeys = new Vector(6);

    /**
     * Each entry is 100 divided by 50 or 25, which gives 2 or 4.
     */
    public static int[] cheatSequence = {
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
        boolean lapChange = !(levelId == level && currentAct == lap);
        // Also true when lastStage is -1, so entity tables cleared by releaseCaches are rebuilt
        // even though the map is kept.
        boolean firstLoad = lapChange || lastStage == -1;

        // These must be set before the loaders run, because loadTileCodes reads levelId to choose
        // its resources.
        levelId = level;
        currentAct = lap;
        lastStage = lap;
        MainCanvas.repaintNow();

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
   * Loads the sprites that every level shares. spikeSprite, monitorHeight and ringHeight are read
   * from objectSprites, so sets 0, 1 and 6 must exist after the load.
   */
  private static void initSpritesOnce() throws Exception{
        livesSprite = new DeviceImage(2,"lives");
        ringSprite = new DeviceImage(3,"rings");
        // The numbers image is cut into 11 frames.
        numberSprites = new DeviceImage(4,"numbers").split(11);
        MainCanvas.repaintNow();

        hudSprite = new DeviceImage(64,25);
        // The HUD background is drawn once into the sprite's own graphics, so later frames can
        // copy it instead of redrawing it.
        drawStripes(hudSprite.getGraphics(),0,25);

        playerSprites = MainCanvas.loadSpriteGrid(8, 9, 40, -1);
        MainCanvas.repaintNow();
        for (int i = 0; i < playerSprites.length; i++) {
            for (int j = 0; j < playerSprites[i].length; j++) {
                playerSprites[i][j].applyTransform();
            }
        }

        objectSprites = MainCanvas.loadSpriteGrid(10, 11, 12, -1);
        MainCanvas.repaintNow();
        spikeSprite = objectSprites[0][0];
        monitorHeight = objectSprites[1][0].height;
        ringHeight = objectSprites[6][0].height;

        animFrames = MainCanvas.loadSpriteGrid(13, 14, 15, -1);
        MainCanvas.repaintNow();
    }

  /**
   * Rebuilds every per-stage table in a fixed order, with collection and a yield after each loader
   * so the previous stage's arrays can be reclaimed before the next allocation. loadTileCodes
   * takes no stage number and reads levelId, which loadLevel has already set.
   */
  private static void loadStage(int stage) throws Exception{
        MainCanvas.repaintNow();
        loadSprites(stage); System.gc(); Thread.yield();
        MainCanvas.repaintNow();
        System.gc(); Thread.yield();
        MainCanvas.repaintNow();
        loadTileBytes(stage); System.gc(); Thread.yield();
        MainCanvas.repaintNow();
        loadTileShorts(stage); System.gc(); Thread.yield();
        MainCanvas.repaintNow();
        loadTileProfiles(stage); System.gc(); Thread.yield();
        MainCanvas.repaintNow();
        loadTileHeights(stage); System.gc(); Thread.yield();
        MainCanvas.repaintNow();
        loadTileCodes(); System.gc(); Thread.yield();
        MainCanvas.repaintNow();
        loadEnemySprites(stage); System.gc(); Thread.yield();
        MainCanvas.repaintNow();
        loadObjectSprites(stage);
    }

  private static void loadSprites(int stage) throws Exception{
        // The resource ids shift with the stage: stage 0 reads 16, 19 and 41, and stage 1 reads
        // 17, 20 and 42.
        sprites = MainCanvas.loadSprites(16+stage, 19+stage, 41+stage,
                Constants.TILE_PIECE_BASE_IDS[stage],
                Constants.TILE_PALETTE_IDS[stage]);
        for(int i = 0 ; i < sprites.length ; i++)
            sprites[i].applyTransform();
    }

  private static void loadTileBytes(int stage) throws Exception{
        byte[] raw;
        // The first byte of the resource is skipped, so a resource of n bytes yields n-1 tile
        // bytes.
        tileData = new byte[(raw=ResourceLoader.load(65+stage)).length-1];
        System.arraycopy(raw,1,tileData,0,tileData.length);
    }

  private static void loadTileShorts(int stage) throws Exception {
        tileShorts = ResourceLoader.loadShorts(68+stage);
    }

  private static void loadTileProfiles(int stage) throws Exception{
        tileProfiles = ResourceLoader.load(71+stage);
    }

  private static void loadTileHeights(int stage) throws Exception{
        tileHeights = ResourceLoader.load(74+stage);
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
                DataInputStream dis = ResourceLoader.openStream(resource);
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

  private static void loadEnemySprites(int stage) throws Exception{
        // Stage 2 loads no animation sets and leaves enemySprites as it was.
        if (stage != 2) {
            enemySprites = MainCanvas.loadSpriteGrid(22+stage, 25+stage, 28+stage,
                    Constants.ANIMATION_PIECE_BASE_IDS[stage]);
        }
    }

  /**
   * Stage 0 loads four door sets, stage 2 loads two door sets plus the gate sets, and stage 1
   * loads neither.
   */
  private static void loadObjectSprites(int stage) throws Exception{
        if(stage==0) zoneObjectSprites = MainCanvas.loadSpriteGrid(31, 34, 37, -1);
        if(stage==2){
            zoneObjectSprites = MainCanvas.loadSpriteGrid(33, 36, 39, -1);
            bossSprites = MainCanvas.loadSpriteGrid(96, 97, 95, -1);
        }
    }

  /**
   * Resource layout: width, height, then width*height cell values in row order. A 20x15 map gives
   * a pixel size of 160x120 at 8 per cell, and a world size of 2432x1842.
   */
  private static void loadMapData(int mission, int stage) throws Exception{
        MainCanvas.repaintNow();
        short map[] = ResourceLoader.loadUnsignedBytes(Constants.MAP_RESOURCE_BASE[mission]+stage);
        MainCanvas.repaintNow();
        mapWidth = map[0];
        mapHeight = map[1];
        tileGrid = new short[mapWidth*mapHeight];
        System.arraycopy(map, 2, tileGrid, 0, tileGrid.length);
        cellColumns  = mapWidth  << 3;
        cellRows = mapHeight << 3;

        maxCameraX  = (mapWidth  << 7) - 128;
        maxCameraY = (mapHeight << 7) - 78;
    }

  /**
   * Rebuilds the per-run state. The animation slots are reset and three are allocated in a fixed
   * order. Then the entity stream is read: a short cell count, one count byte per cell, a short
   * total record count, and 4 bytes per record. Cell coordinates use mapWidth, so loadMapData must
   * already have run for this level and lap.
   */
  private static void loadAssets(int mission, int stage) throws Exception{
        AnimationPlayer.reset();
        MainCanvas.repaintNow();
        playerIndex = AnimationPlayer.allocate();
        monitorAnimSlot = AnimationPlayer.allocate();
        AnimationPlayer.setFrameCount(monitorAnimSlot ,2);
        MainCanvas.repaintNow();
        ringAnimSlot = AnimationPlayer.allocate();
        AnimationPlayer.setFrameCount(ringAnimSlot ,objectSprites[6].length);
        MainCanvas.repaintNow();

        DataInputStream dis;
        cellOffsets =new short[(dis=ResourceLoader.openStream(Constants.ENTITY_RESOURCE_BASE[mission]+stage)).readShort()];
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
        int enemyCount = 0;
        int movingObjectCount = 0;
        int type61Count = 0;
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
            // indexes animTable; type 10 counts into enemies and type 61 into lookupBytes.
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
                    eID = (byte)(movingObjectCount++);
                }break;
                case 88: eID = -32;break;
                case 10:{
                    eID = (byte) (enemyCount++);
                    break;
                }
                case 79:{
                    eID = (byte) (cellData[i + 1] < (0) ? 16 * (-cellData[i + 1]) * 2 : 0);
                }break;
                case 80:{
                    eID = 6;
                }break;
                case 61:{
                    eID= (byte) (type61Count++);
                }
            }
            // Byte 4 is cleared; byte 6 keeps the zero of the new array.
            cellData[i+4] = 0;
            cellData[i+5] = eID;
            i+=9;
            maxToFill--;
        }
        enemies = new int[enemyCount*12];
        for(int j = 0 ; j < enemies.length ; j+=12){
            enemies[j+0] = (-1);
        }
        animTable = new int[movingObjectCount*7];
        Vector blockRecords = new Vector();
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
                    linkedRecords[cellData[j+1]] = j;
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
                if(behaviorType[tile] == 2 || behaviorType[tile] == 3) blockRecords.addElement(new Integer(j));
                animTable[animTablePos+0] = tile;
            }
        }
        tileIndexList = new int[blockRecords.size()];
        for(int j = 0 ; j < blockRecords.size() ; j++) {
            tileIndexList[j] = ((Integer)blockRecords.elementAt(j)).intValue();
        }

        // One 3-byte group per type-61 entity, in the order their ids were handed out.
        lookupBytes = new byte[type61Count*3];
        for(int j = 0 ; j < lookupBytes.length; j++)
            lookupBytes[j] = (byte)(MainCanvas.randomInt(6));
    }



    /**
     * Target 0 frees everything, 1 frees the stage and map layers, and 2 frees only the map.
     * Resetting levelId and currentAct makes the next loadLevel reload the freed layers. A cleared
     * currentAct also makes it rebuild the entity tables.
     */
    public static void releaseLevel(int target) {

        if(target == 0) {
            livesSprite = null;
            ringSprite = null;
            numberSprites = null;
            hudSprite = null;
            playerSprites = null;
            objectSprites = null;
            spikeSprite = null;
            animFrames = null;
            initialized = false;
        }
        if(target <= 1) {
            sprites = null;
            tileData = null;
            tileShorts = null;
            tileProfiles = null;
            tileHeights = null;
            enemySprites = null;
            zoneObjectSprites = null;
            bossSprites = null;
            tileFrames = null;
            tileColumns = null;
            tileRows = null;
            levelId = -1;
        }
        if(target <= 2) {
            tileGrid = null;
            currentAct = -1;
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
        enemies = null;
        System.gc();
        animTable = null;
        System.gc();
        System.gc();System.gc();System.gc();
        progress = 0;
        lastStage = -1;
    }

    /**
     * When continuing, only the entity data is rebuilt for the current level and lap, and the
     * timer restarts while timedOut and checkpointRecord are kept. Otherwise those are reset
     * along with the mode and race state. An exception from loadAssets is caught, and loading
     * still returns to false.
     */
    private static void startLevel(boolean continuing) {
			playerMode = 0;
        if (continuing) {
            loading = true;
            try {
                loadAssets(levelId, currentAct);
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
            timedOut = false;
            checkpointRecord = 0;

            setMode(0);
            reset();
        }
        // Both branches reset the camera; the bossPhase reset matches the field's starting value
        // of 14.
        placePlayer();

        bossPhase = 14;
        cameraEaseY = 0;
        jumpStartRow = 0;
        lookOffset = 0;

        // The camera is recomputed after the position reset, and then every redraw flag is raised.
        // The zone's music track comes from levelId, so a level must be loaded.
        updateCamera();
        setDirtyFlags();
        GameView.dispatch(3, MidiPlayer.trackSet[levelId]);
    }

    /**
     * Makes the zone's track, the one startLevel plays, the track that MidiPlayer.resume restarts.
     */
    public static void selectZoneTrack() {
        MidiPlayer.currentTrack = MidiPlayer.trackSet[levelId];
    }

    /**
     * Raises every redraw flag plus scoreDirty, so the next frame repaints the board, map and HUD
     * in full.
     */
    public static void setDirtyFlags() {
        needsRedraw = true;
        livesDirty = true;
        ringsDirty = true;
        clockDirty = true;
        scoreDirty = true;
    }

/*
 * Renders one frame of a scrolling race level and places the player at a start point. Positions
 * use fixed point: playerX, playerY and the values in startPositions and animTable are shifted
 * right by 7 to get pixels, while cameraX and cameraY are already in pixels. draw() runs the
 * passes in a fixed order: background, tile layer (drawTiles), an entity pass (drawGrid with
 * boardDirty true), the player and its markers, a second grid pass for overlays, and then the HUD.
 * drawGrid walks map cells and hands each cell's run of 9-byte records in cellData to drawCell and
 * then drawEntity, which switches on the record's type byte. placePlayer seeds the player
 * position either from the per-level table or from a start entity's record.
 */
    /**
     * Clears state through reset() and then places the player. Without a start entity, the
     * position comes from the level/lap table. With one, it comes from that entity's cell and
     * in-cell offset, pushed down by the height of objectSprites[4][0] plus 2 pixels.
     */
    private static void placePlayer() 
    {
        reset();
        
        // Zero is the marker for having no start entity, so a record stored at cellData offset 0
        // can never be used as a start point.
        if (checkpointRecord == 0) 
        {
            // 기본 시작 위치
            playerX = startPositions[levelId][currentAct << 1];
            // Example: a table value of 3 becomes 3 << 11 = 6144, and 6144 >> 7 = 48 pixels.
            playerY = startPositions[levelId][(currentAct << 1) + 1];
            
            playerX = playerX << 11;             
            playerY = playerY << 11;
                 
            // Only the table branch calls tryLockTile after setMode(0); the entity branch does
            // not.
            setMode(0);
            tryLockTile();
        } 
        else 
        {
            // 엔터티로 지정된 시작 위치
            byte sMapX = cellData[checkpointRecord + 7];
            // The cell coordinates are signed bytes, so a map larger than 127 cells in either
            // direction cannot be addressed from here.
            byte sMapY = cellData[checkpointRecord + 8];
            // The in-cell offset is masked with 255 so that offsets of 128 to 255 pixels stay
            // positive. Cell * 128 + offset gives pixels, and the following << 7 converts that to
            // fixed point.
            playerX = (sMapX << 7) + (cellData[checkpointRecord + 2] & 255);
            playerX = playerX << 7;
            
            playerY = (sMapY << 7) + (cellData[checkpointRecord + 3] & 255);
            playerY = playerY << 7;        
            // The height is added in pixels and then shifted, which moves the player's y below the
            // start object's sprite.
            playerY += (objectSprites[4][0].height + 2) << 7; 
            
            lastWorldX = playerX;
            // The previous-position pair starts at the player, with y 16 pixels higher.
            lastWorldY = playerY - (16 << 7);
            
            setMode(0);
        }
    }

    
    /**
     * Moves the last clock sample on by the time spent away from play, so that time is left off
     * the race clock; acts only while progress is 2.
     */
    public static void addTime( long millis ) 
    {
        if (progress == 2) 
        {
            timerMark += millis;
            setDirtyFlags();
        }
    }
    
    public static void draw( Graphics g) 
    {
        try 
        {
            // When the menu is open or in state 6, the whole frame is delegated to
            // MainCanvas.drawModeSelect with a 1-based lap number, and nothing of the level is drawn.
            if ( loading || progress == 6) 
            {
                MainCanvas.drawModeSelect(g, levelId, currentAct + 1, false);
                return;
            }

            // The play area starts 25 pixels down and is 128x78. Every draw call that follows uses
            // coordinates relative to that area until the matching translate back before drawHud.
            g.translate(0, 25);
            g.setClip(0, 0, 128, 78);

            drawBackground(g);
            drawTiles(g);
            // These give the player's screen position in pixels. The sprite is drawn at 13 pixels
            // left and 24 pixels up from it, plus sagOffsetY.
            int offX = (playerX >> 7) - cameraX;
            int offY = (playerY >> 7) - cameraY;
            // The first drawGrid pass draws the entities behind the player. The second pass, after
            // boardDirty is cleared, draws only the creature overlays in front of it.
            boardDirty = true;
            drawGrid(g);
            drawEnemies(g);
            // currentFrames holds the current frame of each animation slot, and that value picks the
            // frame of the player sprite.
            int playerframe = AnimationPlayer.currentFrames[playerIndex];
            if (progress == 2) 
            {
                //  부스트 중에는 깜빡임
                if (!hurtInvulnerable || (hurtTimer & 1) == 0) 
                {
                    // While boost is active the player is hidden on odd hurtTimer values, which
                    // gives the blink.
                    AnimationPlayer.frames[playerIndex][playerframe].draw(g, offX - 13, offY + sagOffsetY - 24);
                }
                // The two markers exclude each other: invincible suppresses marker 22. Both use
                // MainCanvas.frameCounter & 1 to switch between two frames.
                if (hasShield && !invincible) 
                {
                    playerSprites[22][MainCanvas.frameCounter & 1].draw(g, offX - 13, offY + sagOffsetY - 24);
                }
                if (invincible) {
                    playerSprites[21][MainCanvas.frameCounter & 1].draw(g, offX - 13, offY + sagOffsetY - 24);
                }
            }
            
            if (lostRingCount > 0) 
            {
                drawLostRings(g);
            }
            boardDirty = false;
            drawGrid(g);

            if (progress == 4 || progress == 5) 
            {
                drawStatus(g);
            }

            // The translate is undone before the HUD so that drawHud draws in full-screen
            // coordinates.
            g.translate(0, -25);
            drawHud( g );
            needsRedraw = false;
        } catch (Exception e) 
        {
            // An exception stops the frame at the step where it was thrown; needsRedraw stays set
            // and the translate may still be in effect.
            e.printStackTrace();
        }
    }
            
    //  배경용
    private static void drawBackground( Graphics g) 
    {
        // Fills exactly the play area set up in draw, not the HUD strip.
        g.setColor(backgroundColors[levelId][0]);
        g.fillRect(0, 0, 128, 78);
    }

    // draw map blocks using tileGrid
    private static void drawTiles( Graphics g) 
    {
        // The tile range runs from the cell under the camera's left/top edge to the cell under its
        // right/bottom pixel. Example: cameraX 200 gives cells 1 to (200+127)>>7 = 2.
        int mX = cameraX >> 7;                //  PX to tile X
        int mY = cameraY >> 7;                //  PY to tile Y
        int px = cameraX >> 5;                //  Px / 32
        int py = cameraY >> 4;                //  Py / 16
        // offX and offY are the first code column and row inside the first tile. Example: cameraX
        // 200 gives 200>>5 = 6 and 6 % 4 = 2, so drawing starts at column 2.
        int offX = px % 4;                    //  타일 내부 시작 열
        int offY = py % 8;                    //  타일 내부 시작 행

        int maxTx = (cameraX + 128 - 1) >> 7;                //  마지막으로 그릴 타일 X
        int maxTy = (cameraY + 78 - 1) >> 7;                 //  마지막으로 그릴 타일 Y
        // These are the pixel widths and heights of the part of the first tile that is scrolled
        // off. They are used once to place the second tile and are then cleared to 0.
        int maxX = offX << 5;
        int maxY = offY << 4;

        int rowOff   = offY << 2;
        // A partly hidden code starts left of or above the play area. Example: cameraX 200 gives
        // -(200 % 32) = -8.
        int startX = -(cameraX % 32);
        int startY = -(cameraY % 16);

        int xMin;
        int rowMaxX;
        int drawX = startX;            // Graphic X
        int drawY = startY;            // Graphic Y

        short tile;                //  Tile index
        int ptr;                   //  tileShorts index

        // Only the first row of tiles starts at row offY, and only the first column of tiles
        // starts at column offX; after that, every tile is drawn from its row 0 and column 0.
        for (int cY =  mY; cY <= maxTy; cY++) 
        {
            xMin = offX;
            rowMaxX = maxX;
       
            byte tIdx1;
            byte tIdx2;
            int keep = cY * mapWidth;
            for (int cX = mX; cX <= maxTx; cX++) 
            {
                tile = tileGrid[keep + cX];
                // Points at the first visible code of this tile: tile*32, plus row offset*4, plus
                // first column.
                ptr  = (tile << 5) + rowOff + xMin;
                int inByx =  drawY;
                for (int row = offY; row < 8; row++) 
                {
                    int cellX = drawX;
                    for (int col = xMin; col < 4; col++) 
                    {                        
                        // ptr is advanced before the right-edge test, so the skip below adds one
                        // less than the number of columns left.
                        int sVal  = tileShorts[ptr++];
                        if (cellX >= 128) 
                        {
                            // The rest of this row is skipped once the screen's right edge is
                            // passed, so ptr lands at the end of the row.
                            ptr += 4 - col - 1;
                            break;
                        }
                        
                        // Codes whose pair would fall outside tileData are ignored; such a code
                        // does not move cellX on.
                        if ( (sVal = sVal << 1 ) < tileData.length && sVal + 1 < tileData.length ) 
                        {
                            // The two halves are placed 16 pixels apart in the 32-pixel-wide code
                            // area.
                            tIdx1 = tileData[ sVal ];
                            tIdx2 = tileData [ sVal + 1 ];
                            g.setColor(0xFF0000);                            
                            try 
                            {
                                if (tIdx1 != -1) 
                                {
                                    sprites[tIdx1].draw(g, cellX, inByx );
                                }
                                
                                if (tIdx2 != -1) 
                                {                
                                    sprites[tIdx2].draw( g ,cellX + 16, inByx );
                                }
                            } catch (Exception e) 
                            {
                            }
                            // Each code covers 32 pixels across and each code row covers 16 pixels
                            // down, so a full tile is 4*32 by 8*16, or 128x128.
                            cellX += 32;
                        }
                    }
                    inByx += 16;
                    // Stops at the bottom of the 78-pixel play area so rows below it are not
                    // walked.
                    if (inByx >= 78) 
                    {
                        break;
                    }                    
                    // After a row, ptr is at the start of the next row plus zero. Adding xMin
                    // moves it back to the first visible column.
                    ptr += xMin;
                    
                }
                // Example: with cameraX 200, the first tile draws columns 2 and 3 at x = -8 and
                // 24, and the next tile starts at -8 + 128 - 64 = 56, which is world x 256 - 200.
                drawX += 128 - rowMaxX;
                rowMaxX = 0;
                xMin = 0;
                
            }
            drawX = startX;
            // Moves drawY the same way as drawX, so the next tile row begins below the part of the
            // first row that was visible.
            drawY += 128 - maxY;
            rowOff = 0;
            offY = 0;
            maxY = 0;
        }
    }

    // 셀 단위로 엔터티들을 그린다
    private static void drawGrid(Graphics g) 
    {
        // viewRight and viewBottom are read as pixel bounds of the view, and shifting them by 7
        // gives the last visible cell.
        int mX = cameraX >> 7;
        int mY = cameraY >> 7;             
        int maxX = viewRight >> 7;
        int maxY = viewBottom >> 7;                         
        // Gives the screen position of the first cell's top-left corner, which is 0 or negative.
        int offX = -(cameraX % 128);
        int offY = -(cameraY % 128);        

        int startX;

        // The walk starts up to two cells left and one cell up, and ends one cell right and up to
        // three cells down, never past the map edge. This lets entities anchored in a nearby cell
        // but reaching into view still be drawn.
        if (mX > 1) {
            mX -= 2;
            offX -= 256;
        } else if (mX > 0) {
            mX -= 1;
            offX -= 128;
        }
        if (mY > 0) {
            mY -= 1;
            offY -= 128;
        }        
        if (maxX < mapWidth - 1) {
            maxX += 1;
        }        
        // 맵의 제일 끝 제한용 
        int blockMax = 0;
        // Example: mapHeight 10 with maxY 2 gives min(8,4) = 4, so maxY becomes 5. With maxY 8 it
        // gives 2, so maxY becomes 9, the last row.
        if ((blockMax = Math.min(mapHeight - maxY, 4)) > 1)
        {
            maxY += blockMax - 1;
        }        
        // Each cell row restarts at this x. Cells are drawn in rows, left to right, 128 pixels
        // apart.
        startX = offX;
        int mapIdx;
    
        for (int cY = mY; cY <= maxY; cY++) 
        {
            mapIdx = (cY * mapWidth + mX)  ;
            for (int cX = mX; cX <= maxX; cX++) 
            {
                drawCell(g, mapIdx, offX, offY);
                offX+= 128;
                mapIdx++;                                
            }                        
            offX = startX;
            offY+= 128;
        }
        
        /* draw active entity last */
        if (activeEntityIndex != -1) {
            // The active entity is skipped by drawCell and drawn here last, at its own cell from
            // bytes 7 and 8, so it appears on top of every other entity in the same pass.
            drawEntity(g, activeEntityIndex, (cellData[activeEntityIndex + 7] << 7) - cameraX, (cellData[activeEntityIndex + 8] << 7) - cameraY);
        }
    }   
        
    // 엔터티 그리기 
    private static void drawCell( Graphics g, int cellIndex, int offX, int offY) 
    {
        // Indexes past the table are ignored, which covers cells the widened walk in drawGrid can
        // reach.
        if (cellIndex >= cellOffsets.length) 
        {
            return;
        }
        
        byte count;
        int baseIdx;
        count = cellCounts[cellIndex];
        // All of a cell's entities are drawn relative to that cell's top-left screen corner.
        baseIdx = cellOffsets[cellIndex];                
       
        for (int i = 0; i < count; i++) 
        {
            // This avoids drawing the active entity twice, since drawGrid draws it separately at
            // the end.
            if (baseIdx != activeEntityIndex) {
                drawEntity(g, baseIdx, offX, offY);
            }
            baseIdx += 9;            // 엔터티 하나당 9 바이트
        }
    }
                        
    /**
     * Draws a 32x13 pixel bar split into three parts of widths (c+1)*4, 16 and (3-c)*4. Each part
     * has a fill, a top line from colorsB and a bottom line from bottomColors. Example:
     * colorIdx 1 gives 8, 16 and 8, so the 16-pixel middle band moves 4 pixels right for each
     * step. colorIdx must be 0 to 3 to keep the widths from going negative.
     */
    private static void drawPanel(Graphics g, int offX, int offY, int colorIdx   ) 
    {
        g.setColor(topColors[colorIdx][0] );
        g.fillRect(offX, offY, ((colorIdx + 1) * 4), 12);
        g.setColor(topColors[colorIdx][1] );
        g.fillRect(offX + ((colorIdx + 1) * 4), offY, 16, 12);
        g.setColor(topColors[colorIdx][2] );
        g.fillRect(offX + ((colorIdx + 1 + 4) * 4), offY, ((3 - colorIdx) * 4), 12);
        
        g.setColor(colorsB[colorIdx][0] );
        g.fillRect(offX, offY, ((colorIdx + 1) * 4), 1);
        g.setColor(colorsB[colorIdx][1] );
        g.fillRect(offX + ((colorIdx + 1) * 4), offY, 16, 1);
        g.setColor(colorsB[colorIdx][2] );
        g.fillRect(offX + ((colorIdx + 1 + 4) * 4), offY, ((3 - colorIdx) * 4), 1);

        g.setColor(bottomColors[colorIdx   ][0] );
        g.fillRect(offX, offY + 12, ((colorIdx + 1) * 4), 1);
        g.setColor(bottomColors[colorIdx   ][1] );
        g.fillRect(offX + ((colorIdx + 1) * 4), offY + 12, 16, 1);
        g.setColor(bottomColors[colorIdx   ][2] );
        g.fillRect(offX + ((colorIdx + 1 + 4) * 4), offY + 12, ((3 - colorIdx) * 4), 1);
        
    }            
    
    /**
     * Draws one 9-byte record at the given cell origin by its type byte. In the overlay pass it
     * ignores the record and draws only the creature overlays. Most cases return right after
     * drawing; the cases that break (2, 8, 7-group with variant 2, 80) also end the method.
     */
    private static void drawEntity( Graphics g, int entityPtr , int offX, int offY) 
    {        
        byte eType;
        // A negative type marks a record that is never drawn, in either pass.
        if ( (eType = cellData[entityPtr + 0]) < 0 ) 
        {
            return;
        }
                        
        byte eColor = cellData[entityPtr + 1];
        // The position bytes are signed, so they are masked below to give an offset of 0 to 255
        // pixels from the cell origin.
        byte eX = cellData[entityPtr + 2];  // PX
        byte eY = cellData[entityPtr + 3];  // PY         
        byte eVariant = cellData[entityPtr + 4];
        byte eDir = cellData[entityPtr + 5];        
        
        // Entity offset
        offX += (eX & 0xff);        
        offY += (eY & 0xff);

        // In the overlay pass, states 7 and 12 centre frame animPhase&1 of sprite set 11 on the
        // player, 15 pixels up. States 8 and 13 draw frame 0 at the bubble base, offset by half a
        // width and a full height of set 0.
        if (!boardDirty) 
        {
            if (bossPhase == 7 || bossPhase == 12) {
                offX = (playerX >> 7) - cameraX - (bossSprites[11][0].width / 2);
                offY = (playerY >> 7) - cameraY - 15 - (bossSprites[11][0].height / 2);
                bossSprites[11][animPhase & 1].draw(g, offX, offY);
            } else if (bossPhase == 8 || bossPhase == 13) {
                offX = bossTargetX - cameraX + (bossSprites[0][0].width >> 1);
                offY = bossTargetY - cameraY + bossSprites[0][0].height;
                bossSprites[11][0].draw(g, offX, offY);
            }
            return;
        }

        // Types are matched exactly. Any type without a case here, including those sent to
        // drawBlock, draws nothing in the base pass.
        switch (eType) 
        {
            // 가로 줄
            case 0:
            {
                // A colour of 0 means all three slots, 7 = binary 111.
                if (eColor == 0) 
                {
                    eColor = 7;
                }
            
                // All items share the animation frame of ringAnimSlot, so they flash together.
                int ringFrame = AnimationPlayer.currentFrames[ringAnimSlot];
                int cy = eColor;
                // Each bit, from the lowest, is one item slot 12 pixels to the right of the last.
                // Example: 5 = 101 draws at offX and offX + 24 and leaves the middle slot empty.
                while (cy > 0) 
                {
                    if ((cy & 1) > 0) 
                    {
                        objectSprites[6][ringFrame].draw(g, offX, offY);
                    }
                    cy >>= 1;
                    offX += 12;
                }
                return;
            }

            // 세로 줄
            case 1:            
            {
                // This is the vertical form of case 0: the same bitmask rule, with slots 12 pixels
                // apart going down.
                if (eColor == 0) 
                {
                    eColor = 7;
                }
            
                int ringFrame = AnimationPlayer.currentFrames[ringAnimSlot];
                int cy = eColor;
                while (cy > 0) 
                {
                    if ((cy & 1) > 0) 
                    {
                        objectSprites[6][ringFrame].draw(g, offX, offY);
                    }
                    cy >>= 1;
                    offY += 12;
                }
                return;
            }

            case 2:
                // Variants 0 and 1 draw the frame and then either the frame-0 face
                // (objectSprites[3]) or the colour face 1+eColor, depending on the sign animation.
                // Every other variant draws objectSprites[2] instead.
                if ( eVariant == 0 || eVariant == 1  ) 
                {
                    // Only variant 0 uses byte 5 here, as an index into bounceOffsets, to lift the
                    // sign by that many pixels.
                    if (eVariant == 0 && cellData[entityPtr + 5] > 0) 
                    {
                        offY -= bounceOffsets[(cellData[entityPtr + 5])];
                    }
                    objectSprites[1][0].draw(g, offX, offY);
                    if (AnimationPlayer.currentFrames[monitorAnimSlot] == 0) 
                    {
                        objectSprites[3][0].draw(g, offX, offY);
                    } 
                    else 
                    {
                        objectSprites[1][1 + eColor].draw(g, offX, offY);
                    }
                } 
                else 
                {
                    objectSprites[2][0].draw(g, offX, offY);
                }
                // Variant 3 lifts the colour face by the value of byte 5 and variant 4 lifts it by
                // a fixed 28 pixels, both on top of objectSprites[2].
                if (eVariant == 3) 
                {
                    objectSprites[1][1 + eColor].draw(g, offX, offY - eDir) ;
                    return;
                } 
                if (eVariant == 4) 
                {
                    objectSprites[1][1 + eColor].draw(g, offX, offY - 28);
                    return;
                }
                break;

            case 3:
                // Three spark frames 8 pixels apart are clipped to a 24x16 box. The clip is then
                // set back to the 128x78 play area that draw sets up.
                MainCanvas.clipRect(g , offX, offY, 24, 16);
                for (int i = 0; i < 3; i++) 
                {
                    spikeSprite.draw(g, offX, offY);
                    offX += 8;                    
                }
                g.setClip( 0 , 0 , 128 , 78);
                return;

            case 4:
                // The low two bits of the colour choose one of the sprite sets 16 to 19.
                objectSprites[16 + (eColor & 3)][0].draw(g, offX, offY);
                return;

            case 5:
                drawBlock( g, entityPtr, offX, offY);
                return;

            case 7:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 49:
            case 63:
            case 66:
            case 81:
            case 85:
            case 86:
            case 87:
                // For these types, variant 2 draws nothing; every other variant goes to
                // drawBlock.
                if (eVariant != 2) 
                {
                    drawBlock( g, entityPtr, offX, offY);
                    return;
                }
                break;

            case 8:
                // The base sprite is always drawn, and variant 1 adds objectSprites[5] over it at
                // the same point.
                objectSprites[4][0].draw(g, offX, offY);
                if (eVariant == 1) 
                {
                    objectSprites[5][0].draw(g, offX, offY);
                    return;
                }
                break;
            
            case 9:
                if (eVariant == 1) 
                {
                    objectSprites[8][0].draw(g, offX, offY);
                    return;
                } 
                objectSprites[7][0].draw(g, offX, offY);
                return;

            case 15:
                // The colour byte picks the sprite set, starting from 12, so eColor is used as an
                // offset and not as a frame.
                objectSprites[12 + eColor][0].draw(g, offX, offY);
                return;

            // 삼각형 배치
            case 50:
            {
                // A colour of 0 means all six slots, 63 = binary 111111, which fills rows of 1, 2
                // and 3 items.
                if (eColor == 0) 
                {
                    eColor = 63;
                }                
                
                // Row r holds r items, 12 pixels apart and 12 pixels below the row above. Each row
                // is shifted 6 pixels left so the triangle stays centred. Example with 63: row 1
                // at offX+12; row 2 at offX+6 and offX+18; row 3 at offX, offX+12 and offX+24.
                int replaceImagepoint = offX + 12;
                int ringFrame = AnimationPlayer.currentFrames[ringAnimSlot];
                int rCount = 1;                
                int cy = eColor;
                
                while ( cy > 0) 
                {                    
                    // Bits are taken lowest first across rows. Once the mask runs out, the current
                    // row finishes without drawing and the loop stops.
                    int offbkX = replaceImagepoint - (6 * (rCount - 1));
                    for (int i = 0; i < rCount; i++ ) 
                    {
                        if (  (cy & 1) != 0 ) 
                        {
                            objectSprites[6][ringFrame].draw(g, offbkX, offY);
                        }
                        cy >>= 1;
                        offbkX += 12;                            
                    }
                    rCount++;
                    offY += 12;
                }
                return;
            }

            case 56:
            case 57:
            {
                // Byte 5 picks the animTable slot. Entries 3 and 4 are the moving x and y offset
                // in fixed point, and the block is drawn as four 16-pixel pieces in a 2x2 square.
                int iPptr = cellData[entityPtr + 5] * 7;
                int pX = offX + (animTable[iPptr + 3] >> 7);
                int pY = offY + (animTable[iPptr + 4] >> 7);
                zoneObjectSprites[ 4 ][0].draw( g , pX, pY );
                zoneObjectSprites[ 4 ][1].draw( g , pX + 16, pY );
                zoneObjectSprites[ 4 ][2].draw( g , pX, pY + 16);
                zoneObjectSprites[ 4 ][3].draw( g , pX + 16, pY + 16);
                return;
            }

            // 회전하는 줄
            case 74:
            case 75:
            {
                // Byte 5 is the angle for getCos and getSin. The >> 10 below treats their results
                // as fixed point with 10 fractional bits.
                int cx = getCos( cellData[entityPtr + 5] );
                int cy = getSin( cellData[entityPtr + 5] );
                for (int k = 0; k < 8; k++) 
                {
                    int pX = 0;
                    // Eight points sit 8 pixels apart along a 64-pixel line, from pY 64 down to 8.
                    // They are rotated about the pivot (offX, offY+64), so at angle zero they run
                    // from offY up to offY+56.
                    int pY = 64 - k * 8;
                    zoneObjectSprites[ 0 ][0].draw( g ,offX + ((pX * cx - pY * cy) >> 10), offY + 64 - ((pX * cy + pY * cx) >> 10));
                }       
                return;
            }

            case 76:
            {
                // The three pieces are stacked top to bottom, each placed under the previous one
                // by that sprite's own frame height.
                zoneObjectSprites[1][0].draw(g, offX, offY);
                int iTemp = zoneObjectSprites[1][0].height;
                zoneObjectSprites[2][0].draw(g, offX, offY + iTemp);
                iTemp += zoneObjectSprites[2][0].height;
                zoneObjectSprites[3][0].draw(g, offX, offY + iTemp);
                return;
            }

            case 78:
            {
                // Entry 4 of the slot shifts the whole column vertically. The column is a top
                // piece (31), three middle pieces (32) and a bottom piece (33), 16 pixels apart
                // and 80 pixels in all.
                int iPptrWind = cellData[entityPtr + 5] * 7;
                int pYWind = animTable[iPptrWind + 4] >> 7;
                sprites[31].draw( g , offX, offY + pYWind);                                
                pYWind += 16;
                for ( int k = 0; k < 3; k++ ) 
                {
                    sprites[32].draw(g, offX, offY + pYWind);
                    pYWind += 16;                                
                }
                sprites[33].draw( g , offX, offY + pYWind);                                
                return;
            }

            case 79:
            {
                // Byte 5 is a signed y for the bottom piece. Pairs of pieces 2 and 1 are then
                // stacked upward every 16 pixels until cy reaches -32 or less. Example: 32 draws
                // piece 3 at 32, then 2 at 16, 1 at 0, 2 at -16 and 1 at -32.
                int cy = cellData[entityPtr + 5];
                zoneObjectSprites[3][0].draw(g, offX, offY + cy);
                cy -= 16;
                while ( cy > - 32) 
                {
                    zoneObjectSprites[2][0].draw( g ,offX, offY + cy);
                    cy -= 16;
                    zoneObjectSprites[1][0].draw(g, offX, offY + cy);
                    cy -= 16;
                }
                return;
            }

            case 80:
            {
                // State 3 clips the creature at 256 minus cameraY. The clip is replaced again at
                // the end of this case.
                if (bossPhase == 3 ) 
                {
                    g.setClip(0, 0, 128, 256 - cameraY );
                }
            
                // The creature is drawn from the shared anchor fields and not from the record's
                // cell position, so its record only has to be in a visited cell for it to appear.
                int baseX = bossX - cameraX;
                int baseY = bossY - cameraY;
            
                if ( bossPhase == 4 || bossPhase == 5) 
                {
                    baseY += bobOffset;
                }
            
                // An odd blinkPhase hides the whole creature for that frame, except when playerMode
                // is 11.
                if ((blinkPhase & 1) == 1 && playerMode != 11) 
                {
                    return;
                }
            
                // States 1, 8 and 13 skip the back part. States 3, 6, 11 and 15 draw an inner
                // sprite (6 or 14) first and then use body set 3 or 13; other states use 2 or 12.
                // anchorOffsets holds x,y pairs per frame.
                if (bossPhase != 1 && bossPhase != 8 && bossPhase != 13) 
                {
                    int bodyIdx;
                    if ( bossPhase != 6 && bossPhase != 11 && bossPhase != 3 && bossPhase != 15) 
                    {
                        bodyIdx = (facing == 0 ? 2 : 12);
                    }
                    else
                    {
                        int innerIdx = (facing == 0 ? 6 : 14);                            
                        int frame = (animPhase & 1);
                        bossSprites[innerIdx][frame].draw(g, baseX + anchorOffsets[innerIdx][2 * frame], baseY + anchorOffsets[innerIdx][2 * frame + 1]);
                        bodyIdx = (facing == 0 ? 3 : 13);
                    }
                    int frame = (animPhase & 1);
                    bossSprites[bodyIdx][frame].draw(g, baseX + anchorOffsets[bodyIdx][frame * 2], baseY + anchorOffsets[bodyIdx][frame * 2 + 1]);
                }

                if (bossPhase == 10) 
                {
                    // While decayTimer is 1 or 2, the two frames of set 5 alternate. Otherwise the
                    // set 4 sprite is shown at the bonusTimer, arcY offset.
                    if (decayTimer > 0 && decayTimer < 3) 
                    {
                        int frame = (decayTimer & 1);
                        bossSprites[5][1 - frame].draw(g, baseX + bonusTimer, baseY + arcY);
                    } 
                    else 
                    {
                        bossSprites[4][0].draw(g, baseX + bonusTimer, baseY + arcY);
                    }
                }
                        
                // 위아래 흔들림
                int bobLeft = 0;
                if (bossPhase == 4 || bossPhase == 5) 
                {
                    // This is a triangle wave with period 20 and range -5 to 5. Example: animPhase
                    // 3 gives |3 - 10| - 5 = 2. The two limbs below use +bobLeft and -bobLeft, so
                    // they move opposite to each other.
                    bobLeft = Math.abs((animPhase % 20) - 10) - 5;
                } 
                            
                // State 9 moves the second limb by bonusTimer and state 16 moves the first. Facing
                // 0 mirrors the movement to the left.
                int iPathX = 0;
                if (bossPhase == 9) 
                {
                    iPathX = bonusTimer;
                }
            
                int iPathY = 0;
                if (bossPhase == 16) 
                {
                    iPathY = bonusTimer;
                }

                if (facing == 0) 
                {
                    iPathX = -iPathX;
                    iPathY = -iPathY;
                }
            
                int tP1 = (facing == 0 ? 9 : 10);
                // The first limb is drawn before the body, so the body covers it.
                int outCapture = bossX + anchorOffsets[tP1][0] + bobLeft + iPathY;
                int outPathY = bossY + anchorOffsets[tP1][1] + bobOffset;
                // In state 16 the moved limb also shifts vertically by a quarter of its horizontal
                // move: up when hasBonus is set, down otherwise.
                if (bossPhase == 16) 
                {
                    outPathY += (hasBonus ? -Math.abs(iPathY / 4) : Math.abs(iPathY / 4));
                }
                bossSprites[tP1][0].draw(g, outCapture - cameraX, outPathY - cameraY);

                // 몸통
                int ctype = (facing == 0 ? 0 : 1);
                bossSprites[ctype][0].draw(g, baseX, baseY);

                tP1 = (facing == 0 ? 9 : 10);
                // The second limb is drawn after the body, with the opposite bob and its own path
                // offset, so it appears in front.
                outCapture = bossX + anchorOffsets[tP1][0] - bobLeft + iPathX;
                outPathY = bossY + anchorOffsets[tP1][1] + bobOffset;
                if (bossPhase == 9) 
                {
                    outPathY += (hasBonus ? -Math.abs(iPathX / 4) : Math.abs(iPathX / 4));
                }
                bossSprites[tP1][0].draw(g, outCapture - cameraX, outPathY - cameraY);
            
                // State 1 adds sprite 7 or 8. The first pair of set 5 markers appears once
                // fallTimer passes 0, and a second pair at the other arrowOffsets after 30.
                if (bossPhase == 1)
                {
                    tP1 = (facing == 0 ? 7 : 8);
                    bossSprites[tP1][0].draw(g, baseX + anchorOffsets[tP1][0], baseY + anchorOffsets[tP1][1]);
                    if (fallTimer > 0) 
                    {
                        bossSprites[5][0].draw(g, baseX + arrowOffsets[0], baseY + arrowOffsets[1]);
                        bossSprites[5][1].draw(g, baseX + arrowOffsets[2], baseY + arrowOffsets[3]);
                    }

                    if (fallTimer > 30) 
                    {
                        bossSprites[5][0].draw(g, baseX + arrowOffsets[4], baseY + arrowOffsets[5]);
                        bossSprites[5][1].draw(g, baseX + arrowOffsets[6], baseY + arrowOffsets[7]);
                    }
                }         
                if (bossPhase == 3 ) 
                {
                    g.setClip(0, 0, 128, 128 );
                }
                break;
            }

            // 5 단위로 나눈 값으로 패널 표시
            case 84:
            {
                // animTable entry 2 divided by 5 picks the panel stage, so values 0 to 19 map to
                // colorIdx 0 to 3. Entry 4 moves the panel vertically.
                int iPptr = cellData[entityPtr + 5] * 7;
                int colorIdx = animTable[iPptr + 2] / 5;
                drawPanel( g, offX, offY + (animTable[iPptr + 4] >> 7) , colorIdx  );                        
                return;
            }

            case 88:
                // The piece is clipped to a 32-pixel strip starting at the entity's top, and byte
                // 5 moves it down inside that strip. The clip is then reset to 128x128.
                g.setClip( 0 , offY, 128, 32) ;                
                zoneObjectSprites[0][0].draw(g, offX , offY + cellData[entityPtr + 5]);
                g.setClip( 0 , 0, 128 , 128);
                return;

            default:
                break;
        }
    }

/*
 * Draws and updates one side-scrolling level on a 128x128 screen, with all of its state held in
 * static fields. update() runs once per tick: it reads the keys and drives the player through a
 * numbered mode machine, adjusting speed, mode and facing. setMode() picks the animation for the
 * new mode and facing through AnimationPlayer and restarts hintCount. The draw methods turn world
 * positions, which carry 7 fraction bits, into screen pixels by shifting right 7 and subtracting
 * cameraX/cameraY. They draw entities, tile blocks, checkpoint markers, the four HUD panels and
 * the between-race status screen. reset() clears the per-run motion and flags so a run can start
 * again from the current position.
 */

	// entity records are 12 ints each; positions carry 7 fraction bits
	private static void drawEnemies(Graphics g) {
		for (int k = 0; k < enemies.length; k += 12) {
			int type;
			if ((type = enemies[k + 0]) != -1) {
				int x = (enemies[k + 2] >> 7) - cameraX;
				int y = (enemies[k + 3] >> 7) - cameraY;
				// Slot 9 is the entity's AnimationPlayer index; its current frame supplies the
				// sprite most types draw.
				int animSlot = enemies[k + 9];
				int frame = AnimationPlayer.currentFrames[animSlot];
				DeviceImage sprite = AnimationPlayer.frames[animSlot][frame];
				switch (type) {
				case 4:
					sprite.draw(g, x, y);
					break;

				case 11:
				{
					DeviceImage linkSprite = enemySprites[2][0];
					int anchorX = (enemies[k + 11] >> 7) - cameraX;
					int anchorY = (enemies[k + 1] >> 7) - cameraY;
					// Eight links are spaced 1/6 of the span apart, starting at the anchor in
					// slots 11 and 1, and are clamped so none passes the entity. Example: anchor x
					// 60, entity x 0 gives a step of 10, so links fall at 60, 50 ... 0, and link 7
					// would land at -10 but is clamped to 0.
					int stepX = (anchorX - x) / 6;
					int stepY = (anchorY - y) / 6;
					for (int link = 0; link < 8; link++) {
						int linkX = anchorX - (stepX * link);
						if (stepX < 0) {
							if (linkX > x)
								linkX = x;
						} else if (linkX < x)
							linkX = x;
						int linkY = anchorY - (stepY * link);
						if (stepY < 0) {
							if (linkY > y)
								linkY = y;
						} else if (linkY < y)
							linkY = y;
						linkSprite.draw(g, linkX, linkY);
					}

					sprite.draw(g, x, y);
					break;
				}

				case 12:
				{
					sprite.draw(g, x, y);
					// Flashes on every even value of slot 8 while slot 6 is 2; the circle grows by
					// 4 pixels per unit of slot 7 from a base of 10.
					if (enemies[k + 6] == 2 && enemies[k + 8] % 2 == 0) {
						g.setColor(0x00FFFF00);
						g.fillArc(x, y, 10 + (enemies[k + 7] << 2), 10 + (enemies[k + 7] << 2), 0, 360);
					}
					break;
				}

				case 13:
				{
					enemySprites[0][0].draw(g, x, y);
					short pieceWidth = enemySprites[1][0].width;
					for (int j = 0; j < enemies[k + 7]; j++) {
						// With j starting at 0, the first copy lands one sprite width right of x
						// and each next copy one width further left.
						enemySprites[1][0].draw(g, x - (j - 1) * pieceWidth, y);
					}

					enemySprites[2][0].draw(g, x - frameOffset(k), y);
					break;
				}

				case 14:
				{
					enemySprites[3][0].draw(g, x, y);
					if (enemies[k + 6] != 2) {
						int offsetX = enemies[k + 7];
						int offsetY = enemies[k + 8];
						int secondX = offsetX - enemySprites[4][0].width;
						// Both copies share a frame picked by |slot 8| mod 4. The second copy sits
						// one sprite width left of slot 7, at the same height.
						int partFrame = Math.abs(offsetY) % 4;
						enemySprites[4][partFrame].draw(g, x + offsetX, y + offsetY);
						enemySprites[4][partFrame].draw(g, x + secondX, y + offsetY);
					}
					break;
				}

				case 15:
				{
					enemySprites[5][0].draw(g, x, y);
					if (enemies[k + 6] != 2) {
						int offsetX = enemies[k + 7];
						int offsetY = enemies[k + 8];
						int secondX = offsetX - enemySprites[6][0].width;
						int partFrame = Math.abs(offsetY) % 4;
						enemySprites[6][partFrame].draw(g, x + offsetX, y + offsetY);
						enemySprites[6][partFrame].draw(g, x + secondX, y + offsetY);
					}
					break;
				}

				default:
					break;
				}
			}
		}
	}

	private static void drawBlock(Graphics g, int rec, int x, int y) {
		// rec indexes a cellData record: [4] is a flag and [5] selects the animTable record,
		// which is seven ints long, hence the multiply.
		int anim = cellData[rec + 5] * 7;
		int kind = animTable[anim + 0];
		int layout = commandSubtypes[kind];
		short codes[] = tileFrames[layout];
		byte cols = tileColumns[layout];
		byte rows = tileRows[layout];
		if (kind == 24 && cellData[rec + 4] == 1) {
			// tiles drop in from the right, each one lagging behind the previous
			int dropY = animTable[anim + 4] >> 7;
			for (int row = rows - 1; row >= 0; row--) {
				int tileX = x + cols * 32 - 16;
				int top = y + row * 16;
				int tileY = y + dropY + row * 16;
				int lag = 0;
				for (int col = cols - 1; col >= 0; col--) {
					int code = codes[row * cols + col] << 1;
					byte leftTile = tileData[code];
					byte rightTile = tileData[code + 1];
					sprites[rightTile].draw(g, tileX, tileY);
					lag++;
					int nextY;
					if ((nextY = tileY - 8 * lag) < top)
						nextY = top;
					tileX -= 16;
					sprites[leftTile].draw(g, tileX, nextY);
					lag++;
					if ((tileY = nextY - 8 * lag) < top)
						tileY = top;
					tileX -= 16;
				}
			}
			return;
		}

		if (kind == 25 && cellData[rec + 4] == 1) {
			// tiles drop in from the left
			int dropY = animTable[anim + 4] >> 7;
			for (int row = rows - 1; row >= 0; row--) {
				int tileX = x;
				int top = y + row * 16;
				int tileY = y + dropY + row * 16;
				int lag = 0;
				for (int col = 0; col < cols; col++) {
					int code = codes[row * cols + col] << 1;
					byte leftTile = tileData[code];
					byte rightTile = tileData[code + 1];
					sprites[leftTile].draw(g, tileX, tileY);
					lag++;
					int nextY;
					if ((nextY = tileY - 8 * lag) < top)
						nextY = top;
					tileX += 16;
					sprites[rightTile].draw(g, tileX, nextY);
					lag++;
					if ((tileY = nextY - 8 * lag) < top)
						tileY = top;
					tileX += 16;
				}
			}
			return;
		}

		// The block whose cellData offset equals activeIndex is drawn with cellStates applied
		// per half, ignoring its animTable offsets and the screen culling below.
		if (kind == 0 && rec == activeIndex) {
			int codeIndex = 0;
			int tileY = y;
			for (int row = rows; --row >= 0;) {
				int tileX = x;
				int sagIndex = 0;
				for (int col = cols; --col >= 0;) {
					int code = codes[codeIndex++] << 1;
					byte leftTile = tileData[code];
					byte rightTile = tileData[code + 1];
					sprites[leftTile].draw(g, tileX, tileY + cellStates[sagIndex]);
					sprites[rightTile].draw(g, tileX + 16, tileY + cellStates[sagIndex + 1]);
					tileX += 32;
					sagIndex += 2;
				}

				tileY += 16;
			}
			return;
		}

		if (kind == 30)
			g.setClip(x, y, 64, 16);
		int blockX = x + (animTable[anim + 3] >> 7);
		int blockY = y + (animTable[anim + 4] >> 7);
		// Culls against the 128-pixel-wide, 78-pixel-tall play area: rows wholly above are skipped
		// while their strip index still advances, drawing stops at the first row below, and cells
		// are drawn only when x lies strictly between -32 and 128.
		if (blockX <= 128 && blockY <= 78) {
			int codeIndex = 0;
			int tileY = blockY;
			for (int row = rows; --row >= 0;) {
				if (tileY > 78)
					return;
				if (tileY + 16 < 0) {
					codeIndex += cols;
				} else {
					int tileX = blockX;
					for (int col = cols; --col >= 0;) {
						if (tileX > -32 && tileX < 128) {
							int code = codes[codeIndex] << 1;
							byte leftTile = tileData[code];
							byte rightTile = tileData[code + 1];
							sprites[leftTile].draw(g, tileX, tileY);
							sprites[rightTile].draw(g, tileX + 16, tileY);
						}
						tileX += 32;
						codeIndex++;
					}
				}

				tileY += 16;
			}
		}
		if (kind == 30)
			g.setClip(0, 0, 128, 128);
	}

	private static void drawLostRings(Graphics g) {
		// The inclusive bound means lastLostRing is the offset of the last record, a multiple of
		// 4, not a count. All markers share one animation frame.
		for (int j = 0; j <= lastLostRing; j += 4) {
			int y;
			if ((y = lostRings[j + 1]) != 0) {
				int screenX = (lostRings[j + 0] >> 7) - cameraX;
				int screenY = (y >> 7) - cameraY;
				int frame = AnimationPlayer.currentFrames[ringAnimSlot];
				objectSprites[6][frame].draw(g, screenX, screenY);
			}
		}
	}

	/**
	 * Minutes are not capped. Example: 75500 gives 75 seconds, which prints as "1:15", and 65000
	 * prints as "1:05".
	 */
	public static String formatTime(int millis) {
		final int seconds = millis / 1000;
		final int minutes = seconds / 60,
						sec = seconds - minutes * 60;
		final StringBuffer buffer = new StringBuffer();

		buffer.append(minutes);
		buffer.append(':');

		if (sec < 10) {
			buffer.append(0);
		}

		buffer.append(sec);
		return buffer.toString();
	}

	private static void drawText(Graphics g, String string,  int x, int y, int anchor) {
		final char[] chars = string.toCharArray();
		if( (anchor&Graphics.RIGHT) != 0) {
			// For a RIGHT anchor, x moves so the last 6-pixel glyph ends at x.
			x -= chars.length*6 - 1;
		}
		for( int i = 0; i < chars.length; ++i ) {
			final char ch = chars[i];
			// Each char indexes numberSprites by its offset from '0', so only '0'-'9' and ':'
			// (offset 10, which follows '9') map to a glyph.
			numberSprites[ch-'0'].draw(g,x,y);
			x += 6;
		}
	}
	private static void drawStripes(Graphics g, int x, int t) {
        int c0 = Constants.STRIPE_COLORS[0],
        delta = Constants.STRIPE_COLORS[0]^Constants.STRIPE_COLORS[1];
      // Draws 25 one-pixel rows upward from t-1, toggling between the two gradient colours by XOR
      // with their difference.
      for( int y = t-1; y >= t-25; --y ) {
	g.setColor(c0);
	c0^=delta;
	g.fillRect( x, y, 64, 1 );
    }
	}
	private static void drawHud( final Graphics g )
	{
		g.setClip( 0, 0, 128 , 128 );
		hudSprite.draw( g, 64, 103 );
		// Bottom-right panel: the score is right-aligned 8 pixels left of the soft key, and
		// the soft key is hidden in state 5.
		drawText(g, score+"", 120  - MainCanvas.backIcon.width - 8, 113, Graphics.RIGHT );
		g.setClip( 0, 0, 128, 128 );
		if( progress != 5 )
			MainCanvas.backIcon.drawAt(g, 120, 120, Graphics.BOTTOM | Graphics.RIGHT );
		scoreDirty = false;

		g.setClip( 0, 0, 128, 128 );
		hudSprite.draw( g, 0, 0 );
		ringSprite.draw(g, 8, 8);
		drawText(g, String.valueOf(rings), 8 + ringSprite.width + 5, 8, Graphics.TOP | Graphics.LEFT);
		ringsDirty = false;

		g.setClip( 0, 0, 128, 128 );
		hudSprite.draw( g, 0, 103 );
		short iconWidth = livesSprite.width;
		livesSprite.draw(g, 8, 120 - livesSprite.height );
		// Lives are shown clamped at 0 so a negative count never prints a minus sign, which has no
		// digit glyph.
		drawText( g, Math.max( lives , 0 )+"", 8 + iconWidth + 8, 113, Graphics.LEFT );
		livesDirty = false;

		g.setClip( 0, 0, 128, 128 );
		hudSprite.draw( g, 64, 0 );
		String timeText;
		// The clock is capped at 1199000 ms, which formats as "19:59". In mode 12 it shows
		// finishTime instead of the running elapsedMillis.
		if( elapsedMillis >= 1199000L )
			timeText = formatTime( 1199000 );
		else if( playerMode == 12 )
			timeText = formatTime( (int)finishTime );
		else
			timeText = formatTime( (int)elapsedMillis );
		drawText(g, timeText, 120, 8, Graphics.RIGHT );
		clockDirty = false;
	}
	private static void drawStatus( final Graphics g )
	{
		g.setClip(0, 0, 128, 128);
		if( progress == 4 )
		{
			// State 4 shows one of two texts, chosen by whether the act timed out with lives left.
			if( timedOut && lives > 0 )
				MainCanvas.drawLabel(g, MainCanvas.stringTable[ 29 ], 64, 39, Graphics.HCENTER | Graphics.TOP );
			else
				MainCanvas.drawLabel(g, MainCanvas.stringTable[ 30 ], 64, 39, Graphics.HCENTER | Graphics.TOP );
		}
		else
		{
			// Subtraction binds tighter than the shift, so five font lines are centred in the
			// 78-pixel play area. Example: a 12-pixel font gives (78-60)>>1 = 9.
			int iy = 78 - GameView.FONT_BOLD.getHeight()*5 >> 1;
			int iyd = GameView.FONT_BOLD.getHeight();
			MainCanvas.drawLabel(g,  MainCanvas.stringTable[ 28 ], 64, iy, Graphics.HCENTER | Graphics.TOP );
			iy += iyd;
			MainCanvas.drawLabel(g,  MainCanvas.stringTable[ 35 ]
							+ " " + (currentAct + 1), 64, iy , Graphics.HCENTER | Graphics.TOP );
			iy += iyd;
			int it = iy;

			// Labels sit left-aligned at x 10 and their values right-aligned at x 118, so each value
			// lines up with its label row.
			MainCanvas.drawLabel( g, MainCanvas.stringTable[ 25 ], 10, iy, Graphics.TOP | Graphics.LEFT );
			iy += iyd;
			MainCanvas.drawLabel( g, MainCanvas.stringTable[ 26 ], 10, iy, Graphics.TOP | Graphics.LEFT );
			iy += iyd;
			MainCanvas.drawLabel( g, MainCanvas.stringTable[ 27 ], 10, iy, Graphics.TOP | Graphics.LEFT );

			iy = it;
			MainCanvas.drawLabel( g, score+"", 118, iy,
			                Graphics.TOP | Graphics.RIGHT );
			iy += iyd;
			MainCanvas.drawLabel( g, timeBonus+"", 118, iy,
			                Graphics.TOP | Graphics.RIGHT );
			iy += iyd;
			MainCanvas.drawLabel( g, ringBonus+"", 118, iy,
			                Graphics.TOP | Graphics.RIGHT );
		}
	}

	private static void setMode(int newMode) {
		if (playerMode == 12) {
			return;
		}
		// Right-facing modes use the lower playerSprites index and left-facing ones mostly the index
		// plus 10. Modes without a case, such as 5, keep the current animation and only change the
		// mode number.
		switch (newMode) {
		case 0:
			AnimationPlayer.setAnimation(playerIndex, playerSprites[(direction == 1 ? 4 : 14)], 1);
			break;

		case 1:
			AnimationPlayer.setAnimation(playerIndex, playerSprites[(direction == 1 ? 5 : 15)], 4);
			break;

		case 2:
			AnimationPlayer.setAnimation(playerIndex, playerSprites[(direction == 1 ? 1 : 11)], 1);
			break;

		case 3:
			AnimationPlayer.setAnimation(playerIndex, playerSprites[(direction == 1 ? 0 : 10)], 1);
			break;

		case 6:
			AnimationPlayer.setAnimation(playerIndex, playerSprites[(direction == 1 ? 9 : 19)], 1);
			break;
		case 7: {
			activeIndex = -1;
			AnimationPlayer.setAnimation(playerIndex, playerSprites[(direction == 1 ? 6 : 16)], 1);
			break;
		}
		case 8: {
			AnimationPlayer.setAnimation(playerIndex, playerSprites[(direction == 1 ? 9 : 19)], 1);
			break;
		}
		case 9:
			AnimationPlayer.setAnimation(playerIndex, playerSprites[(direction == 1 ? 3 : 13)], 1);
			break;
		case 10: {
			AnimationPlayer.setAnimation(playerIndex, playerSprites[(direction == 1 ? 2 : 12)], 1);
			break;
		}
		case 11: {
			AnimationPlayer.setAnimation(playerIndex, playerSprites[20], 1);
			break;
		}
		case 13: {
			AnimationPlayer.setAnimation(playerIndex, playerSprites[(direction == 1 ? 24 : 23)], 1);
			break;
		}
		case 15:
			// Mode 15 also zeroes speed and both fall values, so it starts from rest.
			AnimationPlayer.setAnimation(playerIndex, playerSprites[(direction == 1 ? 25 : 26)], 1);
			airSpeedX = 0;
			airSpeedY = 0;
			groundSpeed = 0;
			break;
		default:
			break;
		}

		playerMode = newMode;
		hintCount = 0;
	}

	private static void setDirection(int dir) {
		if (dir != direction) {
			direction = dir;
			// Re-applying the current mode swaps in the animation for the new facing; in mode 12
			// this does nothing because setMode returns early.
			setMode(playerMode);
		}
	}

	private static void update() {
		lastWorldX = playerX;
		lastWorldY = playerY;
		sagOffsetY = 0;
		hintCount++;

		boolean keyLeft = MainCanvas.isKeyDown(4);
		boolean keyRight = MainCanvas.isKeyDown(8);

		// Holding left and right together counts as neither, and modes 10 and 15 keep their facing
		// regardless of keys.
		if (keyLeft && keyRight) {
			keyRight = false;
			keyLeft = false;
		}
		if (playerMode != 10 && playerMode != 15) {
			if (keyLeft)
				setDirection(-1);

			if (keyRight)
				setDirection(1);
		}

		// In modes below 7 and in mode 15, a pressed 1, 0x100 or 0x200 key is handed to
		// jump and ends the tick.
		if (playerMode < 7 || playerMode == 15) {
			if (MainCanvas.wasKeyPressed(1))
			{
				jump(1);
				return;
			}
			if (MainCanvas.wasKeyPressed(0x100))
			{
				jump(0);
				return;
			}
			if (MainCanvas.wasKeyPressed(0x200))
			{
				jump(2);
				return;
			}
		}
		switch (playerMode) {
		case 0:
			if (handleSpecialInput()) return;
			// After 30 idle ticks, mode 0 becomes mode 1 and runs mode 1's checks in the same
			// tick.
			if (hintCount >= 30) {
				setMode(1);
			}
			// falls through
		case 1:
			if( handleSpecialInput() ) return;
			if (MainCanvas.isKeyDown(16)) {
				setMode(3);
				adjustTilt(0);
			} else if (MainCanvas.isKeyDown(2)) {
				setMode(2);
				adjustTilt(1);
			} else if (keyLeft) {
				// Starts walking at walkStartSpeed and re-runs update() so the walking branch acts in
				// this same tick. The nested call repeats the tick bookkeeping, so hintCount ends
				// at 1.
				groundSpeed = -walkStartSpeed;
				setMode(5);
				update();
				return;
			} else if (keyRight) {
				groundSpeed = walkStartSpeed;
				setMode(5);
				update();
				return;
			}
			break;

		case 2:
			if (MainCanvas.isKeyDown(16) && handleSpecialInput()) {
				return;
			}
			if (MainCanvas.isKeyDown(2))
				adjustTilt(1);
			else
				setMode(0);
			break;

		case 3:
			if (MainCanvas.isKeyDown(16))
				adjustTilt(0);
			else
				setMode(0);
			break;

		case 5:
		{
			if (MainCanvas.isKeyDown(2)) {
				setMode(6);
				update();
				return;
			}

			if (groundSpeed > 0 || (groundSpeed == 0 && direction > 0))
			{
				// Holding the travel direction accelerates by 48 per tick and the opposite key
				// brakes eight times harder (384), which can flip the sign of speed. Example:
				// speed 200 braked once gives -184, so the next tick runs the negative branch.
				if (keyRight)
					groundSpeed += 48;
				else if (keyLeft)
					groundSpeed -= 384;
				else
				{
					// With no direction held, the player coasts down by 48 per tick and returns to
					// mode 0 at zero.
					groundSpeed -= 48;
					if (groundSpeed <= 0)
					{
						groundSpeed = 0;
						setMode(0);
						return;
					}
				}

				// After a boost, the higher cap applies until speed falls below maxWalkSpeed, which
				// clears the flag.
				if (!overSpeed) {
					if (groundSpeed > maxWalkSpeed)
						groundSpeed = maxWalkSpeed;
				} else {
					if (groundSpeed > maxOverSpeed)
						groundSpeed = maxOverSpeed;

					if (groundSpeed < maxWalkSpeed)
						overSpeed = false;
				}
			} else if (groundSpeed < 0 || (groundSpeed == 0 && direction < 0)) {
				if (keyLeft)
					groundSpeed -= 48;
				else if (keyRight)
					groundSpeed += 384;
				else
				{
					groundSpeed += 48;
					if (groundSpeed >= 0)
					{
						groundSpeed = 0;
						setMode(0);
						return;
					}
				}

				if (!overSpeed) {
					if (groundSpeed < -maxWalkSpeed)
						groundSpeed = -maxWalkSpeed;
				} else {
					if (groundSpeed < -maxOverSpeed)
						groundSpeed = -maxOverSpeed;

					if (groundSpeed > -maxWalkSpeed)
						overSpeed = false;
				}
			}
			int spdUpAnimate = groundSpeed > 0 ? groundSpeed : -groundSpeed;
			if (spdUpAnimate >= maxWalkSpeed)
				AnimationPlayer.switchAnimation(playerIndex, playerSprites[(direction == 1 ? 8 : 18)], 1);
			else
				AnimationPlayer.switchAnimation(playerIndex, playerSprites[(direction == 1 ? 6 : 16)], 1);

			updateMovement();
			break;
		}

		case 6: // slow down to a stand
		{
			boolean flag = false;
			if (groundSpeed > 0 || (groundSpeed == 0 && direction > 0)) {
				groundSpeed -= 48;
				if (groundSpeed <= 0)
					flag = true;
			} else if (groundSpeed < 0 || (groundSpeed == 0 && direction < 0)) {
				groundSpeed += 48;
				if (groundSpeed >= 0)
					flag = true;
			}
			if (flag) {
				groundSpeed = 0;
				if (MainCanvas.isKeyDown(2))
					setMode(2);
				else
					setMode(0);
			}
			updateMovement();
			break;
		}

		case 9:
			// Mode 9 turns into mode 7 once airSpeedY goes positive, then moves in the same tick
			// as the other airborne modes.
			if (airSpeedY > 0) {
				setMode(7);
				AnimationPlayer.playModes[playerIndex] = 2;
			}
			// falls through
		case 7:
		case 8:
		case 10:
			clampAndMove();
			break;

		case 11: {
			// The ticks test uses the position from before this tick's move. With lives left
			// and no race end it goes to state 3, otherwise it records waitStart and goes to
			// state 4.
			if ((playerY >> 7) - 15 > viewBottom)
			{
				if (lives > 0 && !timedOut) {
					progress = 3;
				} else {
					waitStart = System.currentTimeMillis();
					progress = 4;
				}
			}
			playerY += airSpeedY;
			// Falling speed grows by 224 per tick, so the drop accelerates each tick.
			airSpeedY += 224;
			break;
		}
		case 12: {
			setDirection(1);
			// In mode 12 the speed grows with no cap; the fast animation takes over once it
			// reaches maxWalkSpeed.
			if (playerMode == 12)
				groundSpeed += 48;

			if (groundSpeed >= maxWalkSpeed) {
				AnimationPlayer.switchAnimation(playerIndex, playerSprites[8], 1);
			} else
				AnimationPlayer.switchAnimation(playerIndex, playerSprites[6], 1);
			updateMovement();

			// past the last column: level exit
			if (playerX > (cellColumns + 1) << 11)
			{
				waitStart = System.currentTimeMillis();
				progress = 5;
			}
			break;
		}

		case 13:
			// The mode holds while any of its keys stays down. On release the player launches at
			// dashSpeed in the facing direction and slows down through mode 6.
			if (!MainCanvas.isKeyDown(0x400) && !MainCanvas.isKeyDown(0x800) && !MainCanvas.isKeyDown(0x2)) {
				overSpeed = true;
				groundSpeed = dashSpeed * direction;
				setMode(6);
				return;
			}
			break;

		default:
			break;
		}

		if (playerMode != 5 && playerMode != 6)
		{
			AnimationPlayer.advance(playerIndex);
			return;
		}
		// walking frame follows the distance travelled
		int v = Math.max(groundSpeed, maxWalkSpeed >> 1);
		distanceAccum += Math.abs(v);
		distanceAccum %= maxWalkSpeed * 12;
		int frameNo = distanceAccum / maxWalkSpeed;
		AnimationPlayer.setFrame(playerIndex, frameNo);
	}

	private static boolean handleSpecialInput() {
		// Triggers on 0x400, 0x800, or 0x2 and 0x10 held together.
		if (!MainCanvas.isKeyDown( 0x400 )
		    && !MainCanvas.isKeyDown( 0x800 )
		    && ( !MainCanvas.isKeyDown( 0x2 )
		         || !MainCanvas.isKeyDown( 0x10 ) ) )
			return( false );
		
		// Direction is set directly, not through setDirection; 0x800 wins if both keys are held,
		// and setMode(13) then picks the animation for that facing.
		direction = MainCanvas.isKeyDown( 0x400 )? -1 : direction;
		direction = MainCanvas.isKeyDown( 0x800 )?  1 : direction;
		
		setMode( 13 );
		// The nested update() runs the mode 13 case at once, so a release in this tick is handled
		// without waiting.
		update();
		return( true );
	}

	private static void reset() {
		hasShield = false;
		hurtInvulnerable = false;
		invincible = false;
		lostRingCount = 0;
		comboCount = 0;
		setRings(0);
		overSpeed = false;
		activeIndex = -1;
		activeEntityIndex = -1;
		sagOffsetY = 0;
		// Matching lastWorldX/Y to the current position makes the first tick after reset see no
		// movement.
		lastWorldX = playerX;
		lastWorldY = playerY;
		airSpeedX = 0;
		airSpeedY = 0;
		groundSpeed = 0;
		// This re-applies the animation only if the player was facing left.
		setDirection(1);
	}

/*
 * Moves a player over a tile map kept entirely in static state. Ground movement follows per-tile
 * floor height profiles, riding an object follows that object's own profile, and airborne movement
 * steps the player cell by cell with collision probes. Positions are fixed-point: 2048 units to a
 * map cell, and 128 units to each of a cell's 16 height columns. updateMovement, stepSegment and
 * clampAndMove each move the player in one kind of state, while tryLockTile and setEntityType put it
 * onto a tile or an object. moveCheck and probeWall answer collision queries through tileAt and
 * tileRef, and every method shares playerX/playerY, groundSpeed, airSpeedX, airSpeedY and
 * activeIndex.
 */

    // Not the boss phase; used only by setEntityType (kind 18 width).
    private static int kindDifficulty;
    // Used only by probeWall (0: moving up onto a floor tile blocks in the air).
    private static int collisionMode;

    /**
     * Moves the player along the ground by its ground speed, following the floor heights of
     * the tiles it crosses; slopes change the speed, and with no ground below the player falls.
     */
    private static void updateMovement() {
        // While an object is being ridden, its profile replaces the tile scan below.
        if (activeIndex >= 0) {
            stepSegment();
            return;
        }

        int playerCellX = playerX >> 11;
        int cellY = playerY >> 11;
        int pixelInCellX = playerX - (playerCellX << 11);

        // When groundSpeed is 0, direction is -1 and stepsRemaining is 0, so the loop only snaps the
        // height once. Example: pixelInCellX 500 moving right gives 2048-501 = 1547 steps to the
        // cell's last unit; moving left gives 500 steps.
        int stepsDirection = groundSpeed > 0 ? 1 : -1;
        int stepsRemaining = groundSpeed * stepsDirection;
        int stepsInCell = groundSpeed < 0 ? pixelInCellX : 2048 - (pixelInCellX + 1);

        boolean keepScanning = true;
        while (keepScanning) {
            int currentTileCode = tileAt(playerCellX, cellY);
            int slopeCode = tileRef(currentTileCode);

            // No floor here: exactly on a cell top means look in the cell above; otherwise look
            // one cell down, and if that cell also has no floor, the player leaves the ground.
            if (slopeCode == -1) {
                // no heightmap under us - sub-cell y decides whether to step up or probe down
                int pixelYInTile = playerY - (cellY << 11);
                if (pixelYInTile == 0) {
                    cellY -= 1;
                } else {
                    cellY += 1;
                    if (tileRef(tileAt(playerCellX, cellY)) == -1) {
                        // Nudged one unit on, with the ground speed becoming the air speed and a
                        // starting downward speed of 224; continue then rescans with the new
                        // cellY.
                        playerX += stepsDirection;
                        airSpeedX = groundSpeed;
                        airSpeedY = 224;
                        if (playerMode == 6) {
                            setMode(8);
                        } else {
                            setMode(7);
                        }
                        keepScanning = false;
                    }
                }
                continue;
            }

            int cellBasePixelY = cellY << 11;
            byte[] floorColumns = GameConstants.slopeProfiles[slopeCode];

            int pixelXInCell = playerX - (playerCellX << 11);
            // Height is the profile value at the 128-unit column plus the tile's offset, scaled
            // back by 128 from the cell top; e.g. profile 5 and offset 2 put playerY 7*128 = 896
            // below the cell top.
            if (pixelXInCell >= 0 && pixelXInCell < 2048) {
                playerY = cellBasePixelY + ((floorColumns[pixelXInCell >> 7] + tileHeights[currentTileCode]) << 7);

                // A nonzero slope changes the speed. In one pair of angle and direction cases the
                // speed is scaled by getSin/1024; in the other pair it gains 24 in its own
                // direction.
                int slopeAngle = slopeAngles[slopeCode];
                if (slopeAngle != 0) {
                    slopeAngle += 90;
                    if ((slopeAngle > 180 && direction == 1) || (slopeAngle < 180 && direction == -1)) {
                        groundSpeed = (getSin(slopeAngle) * groundSpeed) >> 10;
                    } else if (slopeAngle > 180 && direction == -1) {
                        groundSpeed -= 24;
                    } else if (slopeAngle < 180 && direction == 1) {
                        groundSpeed += 24;
                    }
                }
            }

            // Checked only after the height update, so a zero speed still snaps the player onto
            // the floor.
            if (stepsRemaining == 0) {
                return;
            }

            // The move crosses the cell edge: advance to the cell's last unit, refresh the height,
            // then probe one unit beyond it.
            if (stepsRemaining > stepsInCell) {
                playerX += stepsInCell * stepsDirection;
                pixelXInCell += stepsInCell * stepsDirection;
                stepsRemaining -= stepsInCell;
                playerY = cellBasePixelY + ((floorColumns[pixelXInCell >> 7] + tileHeights[currentTileCode]) << 7);

                int moveResult = moveCheck(playerX, playerY, stepsDirection, 0, true);
                // With 0 the path is blocked and movement stops. With -1 there is no floor beyond,
                // so the player falls. Otherwise the next cell gives a full 2048 steps.
                switch (moveResult) {
                    case 0:
                        groundSpeed = 0;
                        stepsRemaining = 0;
                        break;
                    case -1:
                        playerX += stepsDirection;
                        airSpeedX = groundSpeed;
                        airSpeedY = 224;
                        if (playerMode == 6) {
                            setMode(8);
                        } else {
                            setMode(7);
                        }
                        keepScanning = false;
                        break;
                    default:
                        stepsInCell = 2048;
                        playerCellX += stepsDirection;
                        break;
                }
            } else {
                // The rest of the move fits inside this cell; playerY is refreshed on the next
                // pass before the return at stepsRemaining 0.
                playerX += stepsDirection * stepsRemaining;
                stepsRemaining = 0;
            }
            // The height update may have crossed into another row, so the cell row is recomputed
            // from playerY.
            cellY = playerY >> 11;
        }
    }

    /** Moves the player along the object it stands on; past either end of it the player falls. */
    private static void stepSegment() {
        byte segmentKind = cellData[activeIndex + 0];
        // Origin of the object: low byte taken unsigned plus high byte times 128, in columns, then
        // times 128. Example: bytes 10 and 1 give (10+128)*128 = 17664.
        int segStartX = ((cellData[activeIndex + 2] & 0xFF) + (cellData[activeIndex + 7] << 7)) << 7;
        int segStartY = ((cellData[activeIndex + 3] & 0xFF) + (cellData[activeIndex + 8] << 7)) << 7;
        // Kinds 74 and 75 move their origin by fixed amounts.
        if (cellData[activeIndex + 0] == 74) {
            segStartX -= 2048 * 4;
            segStartY += 2048 * 4;
        } else if (cellData[activeIndex + 0] == 75) {
            segStartX += 256 * 4;
            segStartY += 2048 * 4;
        }

        int segCmdKind = 0;
        int segCmdVal2 = 0;
        int segWeight = -1;
        // Chooses the profile kind and the width for this object kind; kind 3 alone has a fixed
        // width of 3072.
        switch (segmentKind) {
            case 2: case 4: case 15:
                segCmdKind = 8;
                break;
            case 3:
                segCmdKind = 7;
                segCmdVal2 = 0;
                segWeight = 4608 - 1536;
                break;
            case 5:
                segCmdKind = 0;
                break;
            case 10: {
                int altIdx = cellData[activeIndex + 5];
                altIdx *= 12;
                segCmdKind = enemies[altIdx + 7];
                break;
            }
            case 74: case 75:
                segCmdKind = 23;
                break;
            default: {
                int idx = cellData[activeIndex + 5];
                idx *= 7;
                segCmdKind = animTable[idx + 0];
                segStartX += animTable[idx + 3];
                segStartY += animTable[idx + 4];
                break;
            }
        }

        // Width from objectWidths, given in columns and converted to position units.
        if (segWeight == -1) {
            segWeight = objectWidths[segCmdKind];
            segWeight = segWeight << 7;
        }

        // Steps cell by cell like updateMovement, but tiles only block or catch the player; the
        // height comes from the object's profile at the end.
        int moveStepsDirection = groundSpeed > 0 ? 1 : -1;
        int moveAmount = groundSpeed * moveStepsDirection;

        while (moveAmount > 0) {
            int segCellX = playerX >> 11;
            int pixelInCell = playerX - (segCellX << 11);
            int stepsInCell = groundSpeed < 0 ? pixelInCell : 2048 - (pixelInCell + 1);

            if (moveAmount > stepsInCell) {
                playerX += stepsInCell * moveStepsDirection;
                moveAmount -= stepsInCell;

                // With 0 the player stops. With 1 a tile floor was found, so the player steps 128
                // on, leaves the object, snaps onto the tile and the step ends there. Any other
                // result nudges the player one unit past the cell boundary.
                switch (moveCheck(playerX, playerY, moveStepsDirection, 0, true)) {
                    case 0:
                        groundSpeed = 0;
                        moveAmount = 0;
                        break;
                    case 1:
                        playerX += 128 * moveStepsDirection;
                        activeIndex = -1;
                        tryLockTile();
                        setMode(5);
                        return;
                    default:
                        playerX += moveStepsDirection;
                        moveAmount -= 1;
                        break;
                }
            } else {
                playerX += moveStepsDirection * moveAmount;
                moveAmount = 0;
            }
        }

        // Outside the span [origin, origin + width], the player leaves the object and falls,
        // keeping its ground speed as air speed.
        if (playerX < segStartX || playerX > segStartX + segWeight) {
            activeIndex = -1;
            airSpeedX = groundSpeed;
            airSpeedY = 224;
            if (playerMode == 6) {
                setMode(8);
            } else {
                setMode(7);
            }
            return;
        }
        // Kind 84 holds the player one cell in from its origin.
        if (segmentKind == 84) {
            playerX = segStartX + 2048;
        }
        // Height is the object's profile height at the player's offset along it.
        playerY = segStartY + objectExtent(segCmdKind, playerX - segStartX);
    }

    /** Jumps off the current ground, along the slope the player stands on. */
    private static void jump(int powerLevel) {
        short slopeAngle;
        // On tiles, the slope comes from the tile under the player.
        if (activeIndex < 0 && playerMode != 15) {
            int tileX = playerX >> 11;
            int tileY = playerY >> 11;
            int tileCode = tileAt(tileX, tileY);
            int tileRefCode = tileRef(tileCode);
            if (tileRefCode == -1) {
                // on a height transition - inherit the slope of the tile below
                int belowCode = tileAt(tileX, tileY + 1);
                // Through tileRef: no tile below (-1) and outside the map (-2) come back as themselves,
                // and a tile below with no floor gives -1; those jump as from flat ground.
                tileRefCode = tileRef(belowCode);
            }
            slopeAngle = tileRefCode < 0 ? slopeAngles[0] : slopeAngles[tileRefCode];
        } else {
            // standing on an object or in mode 15: use the first slope entry
            slopeAngle = slopeAngles[0];
        }

        // Mode 15 lifts the player 1280 units (10 columns) before the jump.
        if (playerMode == 15) {
            playerY -= 1280;
        }
        launch(powerLevel, slopeAngle, 1664);
    }

    private static void launch(int powerLevel, int slopeAngle, int speed) {
        // Speed is split by the slope angle. Horizontal speed adds getSin*speed/1024 to the ground
        // speed, and vertical speed is -getCos*speed/1024. With getSin 0 and getCos 1024 this
        // gives airSpeedX = groundSpeed and airSpeedY = -1664.
        int sinAngle = getSin(slopeAngle);
        int cosAngle = getCos(slopeAngle);
        int scaled = (sinAngle * speed) >> 10;
        airSpeedX = groundSpeed + scaled;
        scaled = (cosAngle * speed) >> 10;
        airSpeedY = -scaled;

        // Power 0 takes 96 off the horizontal speed and power 2 adds 96; any other value leaves it
        // as is.
        if (powerLevel == 0) {
            airSpeedX -= 96;
        } else if (powerLevel == 2) {
            airSpeedX += 96;
        }

        // Leaves any ridden object and makes the first airborne step at once.
        activeIndex = -1;
        saveRowMark();
        setMode(8);
        clampAndMove();
    }

    /**
     * Airborne movement: below the last row ends the run, left/right input steers, the
     * horizontal speed is capped, then the player is moved cell by cell with collision checks.
     */
    private static void clampAndMove() {
        // Reaching the last map row ends the run through phase 4.
        if (playerY >= (cellRows - 1) << 11) {
            hurtPlayer(4);
            return;
        }

        boolean rotLeft = MainCanvas.isKeyDown(4);
        boolean rotRight = MainCanvas.isKeyDown(8);
        // Holding keys 4 and 8 together cancels both; keys 256 and 512 also steer and set the
        // facing.
        if (rotLeft && rotRight) {
            rotLeft = rotRight = false;
        }
        if (MainCanvas.isKeyDown(256) && !rotRight) {
            rotLeft = true;
            setDirection(-1);
        } else if (MainCanvas.isKeyDown(512) && !rotLeft) {
            rotRight = true;
            setDirection(1);
        }

        // Outside modes 9/10/11 and while not overSpeed: once vertical speed is at or above -896,
        // keys 1, 256 and 512 are released. While rising faster than that with none of them held,
        // rising speed is cut to -896.
        if (playerMode != 10 && playerMode != 11) {
            if (playerMode != 9 && !overSpeed) {
                if (-(7 * 128) <= airSpeedY) {
                    MainCanvas.clearKey(1);
                    MainCanvas.clearKey(256);
                    MainCanvas.clearKey(512);
                } else if (!MainCanvas.isKeyDown(1) && !MainCanvas.isKeyDown(256) && !MainCanvas.isKeyDown(512)) {
                    airSpeedY = -(7 * 128);
                }
            }

            // Steering adds or takes 96 per update, 192 from rest, and an extra 192 when
            // reversing. Example: 100 with left gives 100-96 = 4, still positive, so it becomes
            // -188.
            if (rotLeft) {
                if (airSpeedX == 0) {
                    airSpeedX -= 2 * 96;
                } else {
                    airSpeedX -= 96;
                    if (airSpeedX > 0) {
                        airSpeedX -= 2 * 96;
                    }
                }
            } else if (rotRight) {
                if (airSpeedX == 0) {
                    airSpeedX += 2 * 96;
                } else {
                    airSpeedX += 96;
                    if (airSpeedX < 0) {
                        airSpeedX += 2 * 96;
                    }
                }
            }
        }

        // cap horizontal speed, with a different limit while overSpeed
        if (airSpeedX > maxWalkSpeed && !overSpeed) {
            airSpeedX = maxWalkSpeed;
        } else if (airSpeedX > maxOverSpeed && overSpeed) {
            airSpeedX = maxOverSpeed;
        }
        if (airSpeedX < -maxWalkSpeed && !overSpeed) {
            airSpeedX = -maxWalkSpeed;
        } else if (airSpeedX < -maxOverSpeed && overSpeed) {
            airSpeedX = -maxOverSpeed;
        }

        int startPixelX = playerX;
        int startPixelY = playerY;
        // While rising, the trace starts 1920 units above the player.
        if (airSpeedY < 0) {
            startPixelY -= 1920;
        }
        int curTileX = startPixelX >> 11;
        int curTileY = startPixelY >> 11;
        int pixelInTileX = startPixelX - (curTileX << 11);
        int pixelInTileY = startPixelY - (curTileY << 11);

        // Distances to the next cell edge on each axis, in the direction of travel.
        int stepsLeftX = airSpeedX > 0 ? 2048 - (pixelInTileX + 1) : pixelInTileX;
        int stepsLeftY = airSpeedY > 0 ? 2048 - (pixelInTileY + 1) : pixelInTileY;
        int stepDirX = airSpeedX == 0 ? 0 : (airSpeedX < 0 ? -1 : 1);
        int stepDirY = airSpeedY == 0 ? 0 : (airSpeedY < 0 ? -1 : 1);

        int deltaX = airSpeedX < 0 ? -airSpeedX : airSpeedX;
        int deltaY = airSpeedY < 0 ? -airSpeedY : airSpeedY;

        int pendingMove = 0;
        // Already falling onto a floor at the start, so the player lands before any movement.
        if (airSpeedY > 0 && probeWall(playerX, playerY, 0, 1, false) == 1) {
            pendingMove = 1;
        }

        // The non-short-circuit | gives the same result as || here.
        while ((deltaX > 0) | (deltaY > 0)) {
            if (pendingMove != 0) {
                boolean locked = tryLockTile();
                setMode(5);
                if (locked) {
                    updateMovement();
                }
                updateScrollOffset();
                break;
            }

            // The rest of the move fits inside the current cell on both axes.
            if (deltaX <= stepsLeftX && deltaY <= stepsLeftY) {
                playerX += deltaX * stepDirX;
                playerY += deltaY * stepDirY;
                break;
            }

            // Comparing stepsLeftX/deltaX with stepsLeftY/deltaY by cross-multiplying picks which
            // cell edge comes first. Example: deltas 300/100 and edges 150/200 give 15000 < 60000,
            // so the x edge comes first, with stepY = 15000/300 = 50.
            int xProduct = stepsLeftX * deltaY;
            int yProduct = stepsLeftY * deltaX;

            if (xProduct < yProduct) {
                playerX += stepsLeftX * stepDirX;
                int stepY = deltaX == 0 ? 0 : (xProduct / deltaX);
                playerY += stepY * stepDirY;

                deltaX -= stepsLeftX;
                deltaY -= stepY;
                stepsLeftX = 2048;
                stepsLeftY -= stepY;

                // Horizontal probe: 0 is a wall that ends horizontal motion, and 1 is a floor to
                // land on.
                int moveResult = moveCheck(playerX, playerY, stepDirX, 0, false);
                if (moveResult == 0) {
                    deltaX = 0;
                    airSpeedX = 0;
                } else if (moveResult == 1) {
                    pendingMove = 1;
                    playerX += stepDirX;
                }
            } else {
                playerY += stepsLeftY * stepDirY;
                int stepX = deltaY == 0 ? 0 : (yProduct / deltaY);
                playerX += stepX * stepDirX;

                deltaX -= stepX;
                deltaY -= stepsLeftY;
                stepsLeftX -= stepX;
                stepsLeftY = 2048;

                // Vertical probe: 0 stops vertical motion. 1 lands the player, turns the
                // horizontal air speed into ground speed and continues along the ground.
                int moveResult = moveCheck(playerX, playerY, 0, stepDirY, false);
                if (moveResult == 0) {
                    deltaY = 0;
                    airSpeedY = 0;
                } else if (moveResult == 1) {
                    pendingMove = 1;
                    playerY += stepDirY;
                    groundSpeed = airSpeedX;
                    updateMovement();
                }
            }
        }

        // Gravity of 224 per update, applied only when no landing happened.
        if (pendingMove == 0) {
            airSpeedY += 7 * 32;
        }
    }

    /** Snaps the player onto the floor of the tile under it; false when that tile has no floor. */
    private static boolean tryLockTile() {
        int tileX = playerX >> 11;
        int tileY = playerY >> 11;
        int tileCode = tileAt(tileX, tileY);
        int slopeCode = tileRef(tileCode);

        // Only profiles 0 to 12 count as floors.
        if (slopeCode < 0 || slopeCode >= 13) {
            return false;
        }

        // Subtraction binds tighter than the shift, so both shifts are by 4: xOffset is the column
        // in the tile (0 to 15) and playerY becomes tileY*2048 + height*128.
        int xOffset = (playerX >> 7) - (tileX << 7 - 3);
        byte surfaceHeight = GameConstants.slopeProfiles[slopeCode][xOffset];
        playerY = (tileY << 7 - 3) + (tileHeights[tileCode] + surfaceHeight);
        playerY = playerY << 7;
        updateScrollOffset();
        comboCount = 0;
        return true;
    }

    private static void hurtPlayer(int phase) {
        // Higher phases clear more of the flags, and phase 4 also resets the distance.
        if (phase == 1) {
            hurtInvulnerable = false;
        }
        if (phase == 2) {
            hurtInvulnerable = false;
            invincible = false;
        }
        if (phase == 3 || phase == 4) {
            hurtInvulnerable = false;
            invincible = false;
            hasShield = false;
        }
        if (phase == 4) {
            setRings(0);
        }

        // While invincible or a boost is still active after the clearing above, nothing else
        // happens.
        if (invincible || hurtInvulnerable) {
            return;
        }

        // A pause is used once: the player is knocked back opposite its facing with upward speed
        // 1024, a 35-tick boost and mode 10.
        if (hasShield) {
            hasShield = false;
            airSpeedX = -512 * direction;
            airSpeedY = -1024;
            hurtInvulnerable = true;
            hurtTimer = 35;
            activeIndex = -1;
            setMode(10);
            update();
            return;
        }

        comboCount = 0;
        // With no rings, a life is taken and a reset and a redraw are flagged.
        if (rings == 0) {
            lives--;
            needsRedraw = true;
            livesDirty = true;
            hurtInvulnerable = false;
            airSpeedX = 0;
            airSpeedY = -(10 * 136);
            setMode(11);
        } else {
            // At most 32 entries; lastLostRing is the offset of the last 4-int record.
            int ringCount = rings;
            if (ringCount > 32) {
                ringCount = 32;
            }
            lostRingCount = ringCount;
            lastLostRing = 4 * (ringCount - 1);

            int idx = 0;
            for (int i = 0; i < ringCount; ++i) {
                int scale;
                int step;
                // Entries past 16 use half the scale and restart the step count, so i=17 uses step
                // 1.
                if (i > 16) {
                    scale = 512;
                    step = i - 16;
                } else {
                    scale = 1024;
                    step = i;
                }
                // Angles are in hundredths and pairs share one angle, mirrored for odd i. Example:
                // i=3 gives 2250+1125 = 3375, mirrored to 32625, index 326.
                int baseAngle = 2250 * (step >> 1) + 1125;
                if ((i & 1) == 1) {
                    baseAngle = 36000 - baseAngle;
                }
                int angleIndex = baseAngle / 100;

                int ringVX = (angleTable[angleIndex] * scale) >> 10;
                int ringVY = (getCos(angleIndex) * scale) >> 10;

                // Every entry starts just beside the player, with the table values as its
                // velocity.
                lostRings[idx + 0] = playerX - 128;
                lostRings[idx + 1] = playerY - 1920 - 512;
                lostRings[idx + 2] = ringVX;
                lostRings[idx + 3] = -ringVY;
                idx += 4;
            }
            lostRingTimer = 60;

            activeIndex = -1;
            setRings(0);
            hurtInvulnerable = true;
            hurtTimer = 35;
            airSpeedX = -512 * direction;
            airSpeedY = -1024;
            setDirection(direction * -1);
            setMode(10);
        }
        GameView.yieldIfEnabled();
    }

    /**
     * Tile id at a map cell: -2 outside the map, -1 for no tile. Columns past the map width
     * are looked up two columns further back.
     */
    private static int tileAt(int worldX, int worldY) {
        // Returns -2 for a negative column or a row outside the map.
        if (worldX < 0 || worldY < 0 || worldY >= cellRows) {
            return -2;
        }
        // Columns at or past cellColumns recurse two columns back until they fall below it.
        if (worldX >= cellColumns) {
            return tileAt(worldX - 2, worldY);
        }

        // Example: cell (13, 5) is in block column 1 at xOffset 5, which gives short (5>>1)+(5<<2)
        // = 22 of the block, second half.
        int blockX = worldX >> 3;
        int blockY = worldY >> 3;
        int blockNo = blockX + mapWidth * blockY;
        int blockOffset = tileGrid[blockNo] << 5;
        int xOffset = worldX - (blockX << 3);
        int yOffset = worldY - (blockY << 3);
        int tileHalfIdx = xOffset & 1;
        short tileVal = tileShorts[blockOffset + (xOffset >> 1) + (yOffset << 2)];

        int tileByteIndex = -1;
        if (tileVal >= 0) {
            // A pair index past the table, and entry value 127, both read as no tile; negative map
            // entries also give -1.
            if (tileVal * 2 + tileHalfIdx >= tileData.length) {
                return -1;
            }
            tileByteIndex = tileData[tileVal * 2 + tileHalfIdx];
            if (tileByteIndex == 255) {
                tileByteIndex = -1;
            }
            if (tileByteIndex == 127) {
                tileByteIndex = -1;
            }
        }
        return tileByteIndex;
    }

    /**
     * Ids past the table give -1, and negative ids (-1, -2) pass through, so callers still see -2
     * for outside the map.
     */
    private static int tileRef(int tileId) {
        if (tileId >= tileProfiles.length) {
            return -1;
        }
        if (tileId < 0) {
            return tileId;
        }
        return tileProfiles[tileId];
    }

    /** Probes the point one step away; 0 when blocked, else the result of the lower probe (-1 when not made). */
    private static int moveCheck(int worldX, int worldY, int innerCheck, int outerCheck, boolean checkCurrentTile) {
        // innerCheck and outerCheck are the x and y step. Moving down or not vertically runs the
        // lower probe (side 1); moving up or not vertically runs the upper probe (side 0). Either
        // probe returning 0 blocks the move.
        int targetX = worldX + innerCheck;
        int targetY = worldY + outerCheck;

        int primaryResult = -1;
        int alternatResult = 0;

        if (outerCheck >= 0) {
            primaryResult = probeWall(targetX, targetY, outerCheck, 1, checkCurrentTile);
            if (primaryResult == 0) {
                return 0;
            }
        }

        if (outerCheck <= 0) {
            alternatResult = probeWall(targetX, targetY, outerCheck, 0, checkCurrentTile);
            if (alternatResult == 0) {
                return 0;
            }
        }

        // For upward moves nothing sets this, so -1 comes back unless blocked.
        return primaryResult;
    }

    /** Checks one point against the floor of its tile: 0 blocked, 1 on the floor, -1 free. */
    private static int probeWall(int pointX, int pointY, int scale, int side, boolean checkCurrentTile) {
        // Converts to column units; the upper probe is taken 7 columns up when not moving
        // vertically, and 15 when moving.
        int worldX = pointX >> 7;
        int worldY = pointY >> 7;
        if (side == 0) {
            if (scale == 0) {
                worldY -= 7;
            } else {
                worldY -= 15;
            }
        }

        // Here block means one map cell of 16 columns; xOffset and yOffset are the columns inside
        // it.
        int blockX = worldX >> 4;
        int blockY = worldY >> 4;
        int xOffset = worldX - (blockX << 4);
        int yOffset = worldY - (blockY << 4);

        int tileId = tileAt(blockX, blockY);
        int tileRefVal = tileRef(tileId);

        int probeResult = -1;
        // Snapping to ground with no floor in this cell: at the cell's top row, the cell above is
        // tried if its offset is at or above 0, and otherwise the cell below if its offset is at
        // or below 0. yOffset is shifted by 16 into that cell's frame.
        if (checkCurrentTile && side == 1 && tileRefVal == -1) {
            if (yOffset == 0) {
                int ty = tileAt(blockX, blockY - 1);
                int tr = tileRef(ty);
                if (tr >= 0 && tr < 13 && tileHeights[ty] >= 0) {
                    tileId = ty;
                    tileRefVal = tr;
                    yOffset += 16;
                }
            } else {
                int ty = tileAt(blockX, blockY + 1);
                int tr = tileRef(ty);
                if (tr >= 0 && tr < 13 && tileHeights[ty] <= 0) {
                    tileId = ty;
                    tileRefVal = tr;
                    yOffset -= 16;
                }
            }
        }

        // Outside the map (-2) skips to the final 0, blocked.
        if (tileRefVal != -2) {
            if (tileRefVal == -1 || tileRefVal >= 13) {
                return -1;
            }
            // Surface height of this tile at this column, in columns.
            int surfaceY = tileHeights[tileId] + GameConstants.slopeProfiles[tileRefVal][xOffset];

            // On the ground, any tile above blocks. The lower probe counts as on the floor within
            // 6 columns below the surface. The upper probe is blocked only below the surface.
            if (checkCurrentTile) {
                int blockedResult = tileRef(tileAt(blockX, blockY - 1));
                if (blockedResult != -1) {
                    return 0;
                }
                if (side == 1) {
                    return yOffset <= surfaceY + 6 ? 1 : 0;
                }
                return yOffset > surfaceY ? 0 : -1;
            }

            int tileBelow = tileRef(tileAt(blockX, blockY + 1));
            int blockedResult = tileRef(tileAt(blockX, blockY - 1));
            if (blockedResult != -1) {
                return 0;
            }

            // In the air with collisionMode 0, moving up onto a floor tile blocks.
            if (collisionMode == 0 && scale < 0 && tileRefVal != -1) {
                probeResult = 0;
            }

            if (side != 1) {
                return probeResult;
            }
            // The lower probe lands only while falling, and only within 6 columns below the
            // surface.
            if (yOffset <= surfaceY + 6 && 0 < airSpeedY) {
                return 1;
            }
            // Not falling: the upper-style result is returned unless the tile below has profile 0,
            // which blocks.
            if (airSpeedY <= 0 && tileBelow != 0) {
                return probeResult;
            }
        }

        return 0;
    }

    /**
     * Lands the player on the object at objIdx if it crossed that object's surface; left and
     * height are its origin in columns.
     */
    private static void setEntityType(int objIdx, int type, int left, int height) {
        int width = 1;
        int baseX = left << 7;
        int baseY = height << 7;

        switch (type) {
            // Kind 7 width in cells of 8 columns: config -1 gives 17; a positive config uses its
            // low two bits; anything else gives 3. Example: config 6 gives 2, so 2*8*128 = 2048.
            case 7: {
                int b1 = 3;
                byte configByte = cellData[objIdx + 1];
                if (configByte == -1) {
                    b1 = 17;
                } else {
                    int first = configByte & 0x3;
                    if (configByte > 0) {
                        b1 = first;
                    }
                }
                width = b1 * 8;
                width = width << 7;
                break;
            }
            case 8:
                width = objectWidths[type];
                width = width << 7;
                break;
            case 18:
                width = objectWidths[type];
                width = width << 7;
                // On kindDifficulty 1, kind 18 is three times as wide.
                if (kindDifficulty == 1) {
                    width *= 3;
                }
                baseY += animTable[cellData[objIdx + 5] * 7 + 4];
                break;
            case 19:
                width = objectWidths[type];
                width = width << 7;
                break;
            case 23:
                width = objectWidths[type];
                width = width << 7;
                break;
            case 30: {
                int idx = cellData[objIdx + 5];
                idx *= 7;
                width = objectWidths[type];
                width = width << 7;
                // Kind 30 loses the size of its x offset from its width, and is shifted by that
                // offset only when config is 1.
                width = width - Math.abs(animTable[idx + 3]);
                if (cellData[objIdx + 1] == 1) {
                    baseX += animTable[idx + 3];
                }
                break;
            }
            default: {
                width = objectWidths[type];
                width = width << 7;
                int idx = cellData[objIdx + 5];
                idx *= 7;
                baseX += animTable[idx + 3];
                baseY += animTable[idx + 4];
                break;
            }
        }

        // No landing outside the object's horizontal span.
        if (playerX < baseX || playerX >= baseX + width) {
            return;
        }

        // The surface height at the previous x, if that x was on the object.
        int oldTileY = -1;
        if (lastWorldX >= baseX && lastWorldX < baseX + width) {
            oldTileY = objectExtent(type, lastWorldX - baseX);
            if (oldTileY >= 0) {
                oldTileY += baseY;
            }
        }

        int objTileY = objectExtent(type, playerX - baseX);
        objTileY += baseY;

        boolean closeEnough = false;
        boolean wasAbove = false;

        // Passes when the previous y was at or above the previous surface, or when there was no
        // previous height and the player is at most 1152 units below the surface.
        if (oldTileY < 0 && playerY <= objTileY + 1152 || lastWorldY <= oldTileY) {
            wasAbove = true;
        }

        // The player must also be no more than 1152 units (9 columns) above the surface.
        if (playerY >= objTileY - 1152) {
            closeEnough = true;
        }

        if (!wasAbove || !closeEnough) {
            return;
        }

        playerY = objTileY;
        // Except in modes 5 and 6, horizontal air speed carries over as ground speed along the
        // object.
        if (playerMode != 5 && playerMode != 6) {
            groundSpeed = airSpeedX;
        }
        activeIndex = objIdx;
        updateScrollOffset();
        comboCount = 0;
        int collType = behaviorType[type];
        // For behaviour kinds 1, 5 and 6, byte 4 of the record is set on the first landing.
        if ((collType == 1 || collType == 5 || collType == 6) && cellData[objIdx + 4] == 0) {
            cellData[objIdx + 4] = 1;
        }
        if (type == 20 || type == 21) {
            if (playerMode != 8) {
                setMode(8);
            }
        } else if (type == 16 || type == 9) {
            setMode(0);
        } else {
            setMode(5);
        }
    }

    private static int objectExtent(int type, int localX) {
        // Kinds with subtype -1 are flat at 256 units, except kind 7 at 0. Kind 18 uses tile 30's
        // offset, and kinds 4 and 6 are always 256.
        int weight = commandSubtypes[type];
        if (weight == -1) {
            if (type == 6 || type == 4 || type == 23 || type == 27) {
                return 256;
            }
            if (type == 7) {
                return 0;
            }
            return 256;
        }
        if (type == 18) {
            return tileHeights[30] << 7;
        }
        if (type == 6 || type == 4) {
            return 256;
        }

        int tile = objectTile(type, localX);
        if (tile == -1) {
            return 0;
        }
        int tileCode = tileRef(tile);
        // Column within its cell: column 20 (localX 2560) is rounded down to 16, giving offset 4.
        int pixelColumn = localX >> 7;
        int columnInTile = pixelColumn >> 4 << 4;
        int xOffset = pixelColumn - columnInTile;
        int heightValue = GameConstants.slopeProfiles[tileCode][xOffset];
        heightValue += tileHeights[tile];
        return heightValue << 7;
    }

    /**
     * Looks up the tile under localX in the object's tileFrames row: one entry per 32 columns (two
     * cells), with the cell's parity picking the half. Returns -1 when the tile has no floor
     * profile.
     */
    private static int objectTile(int type, int localX) {
        int weight = commandSubtypes[type];
        short[] heightmap = tileFrames[weight];

        int pixelColumn = localX >> 7;
        int blockX = pixelColumn >> 4;
        int xOffset = blockX & 1;

        byte tileVal = tileData[(heightmap[pixelColumn >> 5] << 1) + xOffset];
        int tileRefVal = tileRef(tileVal);

        if (tileRefVal < 0 || tileRefVal >= 13) {
            return -1;
        }
        return tileVal;
    }

    /**
     * Scales all four arguments from columns to position units before calling collisionSide.
     */
    private static int probeWallScaled(int worldX, int worldY, int innerCheck, int outerCheck) {
        return collisionSide(worldX << 7, worldY << 7, innerCheck << 7, outerCheck << 7);
    }

/*
 * Keeps the board as static state: a cell grid whose cells index runs of entries in cellData, a
 * camera window, and the player's position, previous position and speed-like values. collisionSide
 * uses the movement since lastWorldX/lastWorldY to find which side of a rectangle the player
 * crossed, and setWorldPosition snaps the player to that side of a 128-unit cell.
 * refreshVisibleTiles passes every entry near the camera to updateEntity.
 */

	/**
	 * Returns the side of the given box the player collided with (0..3),
	 * -1 when there is no overlap and -2 when the side cannot be determined.
	 */
	private static int collisionSide(int tx, int ty, int w, int h) {
		int result = -1;
		int x1 = tx;
		int y1 = ty;
		int x2 = tx + w;
		int y2 = ty + h;
		
		// Interval overlap of the player's box, playerX-1152..playerX+768 by
		// playerY-1920..playerY-128, with the rectangle.
		boolean inX = (playerX + 768) >= tx && (playerX - 1152) < x2;
		boolean inY = (playerY - (8 << 4)) >= ty && (playerY - (120 << 4)) < y2;
		
		if (inX && inY) {
			int dx = -1;
			int dy = playerX - lastWorldX;
			int dy2 = playerY - lastWorldY;

			// dx is this frame's move minus the penetration, so dx >= 0 means the edge was crossed
			// this frame: tx=1000, right edge 1010 and move 20 give dx=10.
			if (dy > 0)
				dx = x1 + dy - (playerX + 768);
			else if (dy < 0)
				dx = (playerX - 1152) - (dy + x2);

			int dy3 = -1;
			if (dy2 > 0)
				dy3 = y1 + dy2 - (playerY - (8 << 4));
			else if (dy2 < 0)
				dy3 = (playerY - (120 << 4)) - (dy2 + y2);

			if (dx >= 0 && dy3 >= 0) {
				// When both edges were crossed, the ratios dx/|dy| and dy3/|dy2| are compared by
				// cross-multiplying, which avoids division. Only one axis is kept.
				if (dx * (dy2 > 0 ? dy2 : -dy2) > dy3 * (dy > 0 ? dy : -dy))
					dx = -1;
				else
					dy3 = -1;
			}

			// Positive y movement gives 0 and negative gives 2. Horizontal hits give 3 for
			// positive movement and 1 for negative. -2 means overlap with neither edge crossed
			// this frame.
			if (dy3 >= 0)
				result = dy2 > 0 ? 0 : 2;
			else if (dx >= 0)
				result = dy > 0 ? 3 : 1;
			else
				result = -2;
		}

		return result;
	}

	/**
		* Moves the player against the given side of a cell box.
		*/
	private static void setWorldPosition(int kind, int col, int row, int offsetCol, int offsetRow, boolean reset) {
		final int baseX = col << 7; // col * 128
		final int baseY = row << 7; // row * 128
		final int offX = offsetCol << 7;
		final int offY = offsetRow << 7;

		switch (kind) {
			case 0:
				playerY = baseY;
				if (reset) {
						airSpeedY = 0;
						return;
				}
				break;
			case 1:
				// The left edge sits 1152 behind playerX, so this puts that edge at baseX+offX.
				playerX = baseX + offX + 1152;
				if (reset) {
						airSpeedX = 0;
						groundSpeed = 0;
						return;
				}
				break;
			case 2:
				playerY = baseY + offY + 1920;
				if (reset) {
						// Keeps three quarters and flips the sign: 400 becomes -300.
						airSpeedY = -(airSpeedY - (airSpeedY >> 2));
						return;
				}
				break;
			case 3:
				playerX = baseX - 896;
				if (reset) {
						airSpeedX = 0;
						groundSpeed = 0;
				}
				break;
			default:
				break;
		}
	}

	private static void landOrFall(boolean landFlag) {
		// Both branches set airSpeedY to -1664 and call setMode(8) and then clampAndMove. Only
		// airSpeedX differs: ±832 by facing, or clamped to ±416.
		if (landFlag) {
			if (facing == 0) {
				airSpeedX = -832;
			} else if (facing == 1) {
				airSpeedX = 832;
			}
			airSpeedY = -1664;
			setMode(8);
			clampAndMove();
		} else {
			// limit the horizontal speed
			if (airSpeedX < 0)
				airSpeedX = Math.max(airSpeedX, -0x1A0);
			else if (airSpeedX > 0)
				airSpeedX = Math.min(airSpeedX, +0x1A0);
			airSpeedY = -1664;
			setMode(8);
			clampAndMove();
		}
	}

	private static void refreshVisibleTiles() {
		int left = cameraX >> 7;
		int top = cameraY >> 7;
		int right = viewRight >> 7;
		int bottom = viewBottom >> 7;

		final int margin = 4;
		// Widens the camera's cell range by four cells on each side. Clamping then keeps the loops
		// inside the grid.
		left -= margin;
		top -= margin;
		right += margin;
		bottom += margin;

		// clamp to bounds
		if (left < 0) left = 0;
		if (top < 0) top = 0;
		if (right >= mapWidth) right = mapWidth - 1;
		if (bottom >= mapHeight) bottom = mapHeight - 1;

		// iterate cells
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				refreshCell(x, y);
			}
		}

		// update runtime tiles/entities
		for (int i = 0; i < tileIndexList.length; i++) {
			final int id = tileIndexList[i];
			final byte entryId = cellData[id + 1];
			// Byte id+5 picks a 7-int record in animTable.
			final int idx = cellData[id + 5] * 7;

			// flag at a fixed offset, cleared after the check
			if (animTable[idx + 2] == 0)
				stepObject(id, entryId, 0, 0);

			animTable[idx + 2] = 0;
		}

		if (activeEntityIndex != -1) {
			// refreshCell skips the active entry, so it is added here at cells from bytes 7 and 8,
			// unless byte 4 is 2.
			if (cellData[activeEntityIndex + 4] == 2)
				activeEntityIndex = -1;
			else
				updateEntity(activeEntityIndex, cellData[activeEntityIndex + 7] << 7, cellData[activeEntityIndex + 8] << 7);
		}
		AnimationPlayer.advance(ringAnimSlot);
		AnimationPlayer.advance(monitorAnimSlot);
	}

private static void refreshCell(int cellX, int cellY) {
		int cellIndex = cellX + cellY * mapWidth;
		// Only the upper end is checked; the caller clamps indices to zero.
		if (cellIndex >= cellCounts.length)
			return;

		byte offset = cellCounts[cellIndex];
		int id = cellOffsets[cellIndex];

			final int baseX = cellX << 7; // cellX * 128
			final int baseY = cellY << 7;

		// iterate entries, 9 values each
		for (int i = 0; i < offset; i++, id += 9) {
			if (id != activeEntityIndex) {
				updateEntity(id, baseX, baseY);
			}
		}
	}

/*
 * Advances one level entity per call, choosing its behaviour by the type byte of its record: item
 * rows, a falling block, push zones, extending platforms, rotating barriers, moving platforms and
 * a multi-phase enemy. Each entity is a run of bytes in cellData found by its offset, with
 * positions taken relative to the caller's origin. The method reads those bytes, tests boxes with
 * probeWallScaled and answers through setWorldPosition, setMode, hurtPlayer or setEntityType, then
 * writes state back into the same record. All other state is static and shared: the player
 * position, the velocity-like fields groundSpeed, airSpeedX and airSpeedY, the camera rectangle, the
 * engaged entity in activeIndex, and the enemy phase fields.
 */

  /**
   * Runs one tick for the record at index, adding originX and originY to its offsets. Every path
   * ends either with return or by leaving the switch; nothing follows the switch, so break update
   * and return have the same effect.
   */
  private static void updateEntity(final int index, final int originX, final int originY) {
    // Player pixel position moved 1 left and 8 up; the item cases compare it with item centres.
    final int playerCenterX = (playerX >> 7) - 1;
    final int playerCenterY = (playerY >> 7) - 8;
    final int entityType;
    if ((entityType = cellData[index + 0]) < 0)
      return;
    byte param = cellData[index + 1];
    // The offsets are masked with 0xff so they read as 0 to 255 rather than as signed bytes.
    int entityX = originX + (cellData[index + 2] & 0xff);
    int entityY = originY + (cellData[index + 3] & 0xff);
    final byte recordState = cellData[index + 4];

    update: switch (entityType) {
      // Horizontal row of items, one bit of param per item
      case 0: {
        // In mode 10 nothing can be collected.
        if (playerMode == 10)
          return;
        int x = entityX + 4;
        final int y = entityY + 4;
        // A parameter of 0 means three items, bits 0 to 2. Example: 5 (binary 101) has items at
        // entityX + 4 and entityX + 28, the middle one already taken.
        if (param == 0)
          param = 7;
        int mask = param;
        int shift = 1;
        while (mask > 0) {
          // mask walks the remaining bits while shift tracks the bit under test; an item within 14
          // of the player by approxDistance is taken, and rings + 1 is passed to setRings.
          if ((mask & 1) > 0 && approxDistance(playerCenterX - x, playerCenterY - y) < 14) {
            // Clearing the last bit marks the record removed, so later calls return at the type
            // check.
            if ((param &= ~shift) == 0) {
              cellData[index + 0] = -1;
            }
            setRings(rings + 1);
          }
          mask >>= 1;
          shift <<= 1;
          x += 12;
        }
        // The cleared bits are stored back so taken items stay gone on later ticks.
        cellData[index + 1] = param;
        return;
      }
      // Vertical row of items, one bit of param per item
      case 1: {
        if (playerMode == 10)
          return;
        final int x = entityX + 4;
        int y = entityY + 4;
        // Same scheme as case 0, with the items 12 pixels apart downward.
        if (param == 0)
          param = 7;
        int mask = param;
        int shift = 1;
        while (mask > 0) {
          if ((mask & 1) > 0 && approxDistance(playerCenterX - x, playerCenterY - y) < 14) {
            if ((param &= ~shift) == 0) {
              cellData[index + 0] = -1;
            }
            setRings(rings + 1);
          }
          mask >>= 1;
          shift <<= 1;
          y += 12;
        }
        cellData[index + 1] = param;
        return;
      }
      case 2: {
        // Does nothing while this record is itself the engaged one.
        if (activeIndex == index)
          return;
        // State 0 waits for contact; cellData[+5] then serves as a countdown.
        if (recordState == 0) {
          int hitSide;
          if ((hitSide = probeWallScaled(entityX, entityY, 16, 16)) != -1) {
            boolean doAction = false;
            // In modes 10 and 7, or while another entity is engaged, type 8 is offered to
            // setEntityType; if that leaves an entity engaged the tick ends.
            if (playerMode == 10 || playerMode == 7 || activeIndex != -1) {
              setEntityType(index, 8, entityX, entityY);
              if (activeIndex != -1)
                return;
            }
            // Codes 0 and -2 always trigger, after landOrFall(false). Codes 1 and 3 trigger in mode
            // 6, or when the absolute airSpeedX exceeds 256, which also halves airSpeedX and
            // sets airSpeedY to -1664; mode 5 zeroes groundSpeed instead.
            if (hitSide != 0 && hitSide != -2) {
              if (hitSide != 3 && hitSide != 1) {
                if (hitSide == 2) {
                  // Code 2 loads the countdown with bounceOffsets.length - 1, which the check below
                  // spends one tick at a time.
                  cellData[index + 5] = (byte) (bounceOffsets.length - 1);
                }
              } else if (playerMode == 5) {
                groundSpeed = 0;
              } else if (playerMode == 6) {
                doAction = true;
              } else if (Math.abs(airSpeedX) > 256) {
                doAction = true;
                airSpeedX >>= 1;
                airSpeedY = -1664;
              }
            } else {
              landOrFall(false);
              doAction = true;
            }

            // A trigger enters state 3 with a zeroed counter and passes the parameter to
            // triggerEvent.
            if (doAction) {
              cellData[index + 4] = 3;
              cellData[index + 5] = 0;
              triggerEvent(param);
            } else {
              if (hitSide == -2) {
                // Pick the side from the dominant velocity axis
                final int absX = Math.abs(airSpeedX);
                final int absY = Math.abs(airSpeedY);
                if (absX >= absY) {
                  hitSide = airSpeedX < 0 ? 1 : 3;
                } else {
                  hitSide = airSpeedY < 0 ? 2 : 0;
                }
              }
              setWorldPosition(hitSide, entityX, entityY, 16, 16, false);
            }
          }
          // While the countdown runs, the tick ends here.
          if (cellData[index + 5] > 0) {
            cellData[index + 5]--;
            return;
          }
          break;
        }
        // State 1 drops the block by the step in +5 each tick.
        if (recordState == 1) {
          final byte step = cellData[index + 5];

          cellData[index + 3] += step;

          // A map pixel coordinate is rebuilt as block * 128 + offset, then >> 4 gives its
          // 16-pixel cell.
          int mapX = cellData[index + 7];
          int mapY = cellData[index + 8];

          mapX <<= 7;
          mapY <<= 7;

          mapX += (cellData[index + 2] & 0xff);
          mapY += (cellData[index + 3] & 0xff);

          mapX >>= 4;
          mapY >>= 4;

          int cell;

          // Reaching a cell whose code is 0 to 12 snaps the y offset to that cell's top and
          // returns to state 0 with no step.
          if ((cell = tileRef(tileAt(mapX, mapY))) >= 0 && cell < 13) {
            cellData[index + 3] = (byte) ((mapY << 4) - originY - monitorHeight);

            cellData[index + 4] = 0;
            cellData[index + 5] = 0;
            break;
          }
          // The step doubles while it is 8 or less, so 2 becomes 4, 8, 16 and then stays 16,
          // within the byte's range.
          if (step <= 8) {
            cellData[index + 5] <<= 1;
          }
          return;
        }
        // State 3 counts +5 up by 2; past 28, after 15 ticks, it moves to state 4.
        if (recordState == 3) {
          cellData[index + 5] += 2;
          if (cellData[index + 5] > 28) {
            cellData[index + 5] = 0;
            cellData[index + 4] = 4;
            return;
          }
          break;
        }
        // State 4 counts 21 ticks, then parks in state 2, where this case takes no action.
        if (recordState == 4 && ++cellData[index + 5] > 20) {
          cellData[index + 4] = 2;
          return;
        }
        break;
      }
      case 3: {
        // With invincible or hurtInvulnerable set and nothing engaged, type 7 is offered to setEntityType.
        if ((invincible || hurtInvulnerable) && activeIndex == -1)
          setEntityType(index, 7, entityX, entityY);
        // Losing both flags while engaged with this record calls hurtPlayer(0) and ends the tick.
        if (!invincible && !hurtInvulnerable && activeIndex == index) {
          hurtPlayer(0);
          return;
        }
        final int height = 20;
        final int width = 16;
        int hitSide;
        // Contact is ignored in mode 11; codes 0 and -2 without boost call hurtPlayer(0), and every
        // other code goes to setWorldPosition.
        if ((hitSide = probeWallScaled(entityX, entityY, height, width)) != -1 && playerMode != 11) {
          final boolean doAction = (hitSide == 0 || hitSide == -2) && !hurtInvulnerable;
          if (doAction && playerMode != 11) {
            hurtPlayer(0);
            break;
          }
          setWorldPosition(hitSide, entityX, entityY, height, width, true);
          return;
        }
        break;
      }
      case 4: {
        int hitSide;
        // The >= 0 test ignores both -1 and -2.
        if ((hitSide = probeWallScaled(entityX, entityY, 16, 16)) >= 0) {
          // Bit 1 of the parameter blocks the launch; bits 0 and 2 are summed to pick its
          // strength. Example: parameter 5 gives field1 0 and field2 2, so airSpeedY becomes -3300
          // before setMode(9).
          final int field1 = (param >> 1) & 0x01;
          final int field2 = (param & 0x01) + ((param >> 2) & 0x01);
          setWorldPosition(hitSide, entityX, entityY, 16, 16, true);
          if (hitSide == 0 && field1 == 0) {
            if (field2 == 0) {
              airSpeedY = -2200;
            } else if (field2 == 1) {
              airSpeedY = -2750;
            } else {
              airSpeedY = -3300;
            }
            setMode(9);
          }
          return;
        }
        break;
      }
      case 5: {
        if (activeIndex == -1)
          setEntityType(index, 0, entityX, entityY);
        if (activeIndex == index) {
          // The player's 16-pixel column relative to the entity; shift binds looser than minus, so
          // the subtraction runs first.
          final int column = (playerX >> 7) - entityX >> 4;
          for (int i = 7; i >= 0; i--) {
            int distance;
            if ((distance = i - column) < 0)
              distance = -distance;

            // The value is 3 minus the distance, floored at 0 and otherwise capped by edgeCodes of
            // the player's column or else of column i; only the first cap that applies is used.
            // Example: column 3 and i 5 give distance 2 and value 1, unless edgeCodes[3] is below
            // 1.
            int distanceMod;
            if ((distanceMod = 3 - distance) < 0)
              distanceMod = 0;
            else if (distanceMod > edgeCodes[column])
              distanceMod = edgeCodes[column];
            else if (distanceMod > edgeCodes[i])
              distanceMod = edgeCodes[i];
            cellStates[i] = pieceMasks[distanceMod];

            // The player's own column also sets sagOffsetY.
            if (i == column)
              sagOffsetY = pieceMasks[distanceMod];
          }
          return;
        }
        break;
      }
      case 7:
      case 49:
      case 59:
      case 66: {
        // Types 7 and 66 offer type 1, 49 offers 11 and 59 offers 16.
        int type = 1;
        if (activeIndex == -1) {
          if (entityType == 49)
            type = 11;
          else if (entityType == 59)
            type = 16;
          setEntityType(index, type, entityX, entityY);
        }
        // In state 1, types 49 and 59 become activeEntityIndex and keep moving each tick, while
        // types 7 and 66 jump to state 3.
        if (cellData[index + 4] == 1) {
          if (entityType != 7 && entityType != 66) {
            if (activeEntityIndex != index && (activeIndex == -1 || activeIndex != activeEntityIndex)) {
              activeEntityIndex = index;
            }
          } else {
            cellData[index + 4] = 3;
          }
          stepObject(index, param * 16, entityX, entityY);
        }
        if (cellData[index + 4] == 8) {
          stepObject(index, param * 16, entityX, entityY);
          return;
        }
        // States from 3 count up one per tick. For types 7 and 66 the state-1 tick already reaches
        // 4, so four more ticks bring it to 8; after that the state stays 8 and the record moves
        // every tick.
        if (cellData[index + 4] >= 3) {
          cellData[index + 4]++;
          return;
        }
        break;
      }
      case 8: {
        if (playerMode != 10) {
          if (playerMode == 11)
            return;
          // Contact outside state 1 stores this record in checkpointRecord and latches state 1;
          // modes 10 and 11 skip the check.
          if (recordState != 1 && probeWallScaled(entityX, entityY, 8, 26) != -1) {
            checkpointRecord = index;
            cellData[index + 4] = 1;
            return;
          }
        }
        break;
      }
      case 9: {
        int distY;
        if ((distY = (playerY >> 7) - entityY) < 0)
          distY = -distY;
        // The player passing to the right within 70 pixels vertically latches state 1; while the
        // mode is below 7, a latched record starts mode 12 on every tick.
        if (playerX >> 7 > entityX && distY < 70) {
          cellData[index + 4] = 1;
        }
        if (playerMode < 7 && cellData[index + 4] == 1) {
          setMode(12);
          direction = 1;
          finishTime = elapsedMillis;
          return;
        }
        break;
      }
      case 10: {
        if (recordState == 2)
          return;
        // +5 picks a 12-int spawn slot; respawnEntity receives the position in fixed point.
        final int slot = cellData[index + 5] * 12;
        // Respawn only while the entity is outside the visible area
        if (enemies[slot + 0] == -1
            && (entityX + 16 < cameraX || entityX > viewRight || entityY + 16 < cameraY || entityY > viewBottom)) {
          respawnEntity(entityX << 7, entityY << 7, slot, index);
          return;
        }
        break;
      }
      case 15: {
        if (activeIndex == -1)
          setEntityType(index, 8, entityX, entityY);
        // Bit 1 picks the push side, 0 left and 1 right, and bit 0 doubles the speed. Example:
        // parameter 3 pushes right with groundSpeed 5632.
        final int side = (param >> 1) & 1;
        final int speed = (param & 1) == 0 ? 2816 : 5632;
        int hitSide;
        // On the entity's own box, code 3 starts a left push and code 1 a right push, only while
        // nothing is engaged.
        if (activeIndex == -1) {
          if ((hitSide = probeWallScaled(entityX, entityY, 8, 16)) == 3 && side == 0) {
            groundSpeed = -speed;
            overSpeed = true;
            setDirection(-1);
          } else if (hitSide == 1 && side == 1) {
            groundSpeed = speed;
            overSpeed = true;
            setDirection(1);
          }
        }
        // On the neighbouring 16 pixels of the push side, code 0 pushes, as does -2 while this
        // record is the engaged one.
        if (side == 0) {
          if ((hitSide = probeWallScaled(entityX - 16, entityY, 8, 16)) != 0
              && (activeIndex != index || hitSide != -2)) {
            break;
          }
          groundSpeed = -speed;
          overSpeed = true;
          setDirection(-1);
          return;
        }
        if (side == 1 && ((hitSide = probeWallScaled(entityX + 16, entityY, 8, 16)) == 0
            || activeIndex == index && hitSide == -2)) {
          groundSpeed = speed;
          overSpeed = true;
          setDirection(1);
          return;
        }
        break;
      }
      case 21:
      case 22: {
        // State 2 returns to state 0 once the map position leaves the camera rectangle widened by
        // 64 pixels, with no margin below.
        if (recordState == 2) {
          final int posX = (cellData[index + 7] << 7) + cellData[index + 2];
          final int posY = (cellData[index + 8] << 7) + cellData[index + 3];
          final boolean outside = !(posX >= cameraX - 64 && posX <= viewRight + 64
              && posY >= cameraY - 64 && posY <= viewBottom);
          if (outside) {
            cellData[index + 4] = 0;
            return;
          }
          break;
        }
        if (activeIndex == -1) {
          // playerMode is saved because the call may change it. If the player's cell has code 1 to 12
          // the engagement is undone by restoring playerMode and clearing activeIndex; otherwise state
          // 1 starts.
          final int savedMode = playerMode;
          setEntityType(index, entityType == 21 ? 24 : 25, entityX, entityY);
          if (activeIndex != -1) {
            int code;
            if ((code = tileRef(tileAt(playerX >> 11, playerY >> 11))) >= 1 && code < 13) {
              playerMode = savedMode;
              activeIndex = -1;
            } else {
              cellData[index + 4] = 1;
            }
          }
        }
        // State 1 moves by the unscaled parameter, where other cases multiply it by 16.
        if (recordState == 1) {
          stepObject(index, param, entityX, entityY);
          return;
        }
        break;
      }
      case 23:
      case 85: {
        // +5 picks a 7-int animTable record whose slot 0 is the type offered both before and after
        // stepObject, while nothing is engaged.
        final int animBase = cellData[index + 5] * 7;
        final int objKind = animTable[animBase + 0];
        if (activeIndex == -1)
          setEntityType(index, objKind, entityX, entityY);
        stepObject(index, param, entityX, entityY);
        if (activeIndex == -1) {
          setEntityType(index, objKind, entityX, entityY);
          return;
        }
        break;
      }
      case 24:
      case 53:
      case 86: {
        // Offers its type only while nothing is engaged, then moves on every tick.
        if (activeIndex == -1) {
          final int animBase = cellData[index + 5] * 7;
          setEntityType(index, animTable[animBase + 0], entityX, entityY);
        }
        stepObject(index, param, entityX, entityY);
        return;
      }
      case 25: {
        final int animBase = cellData[index + 5] * 7;
        final int objKind = animTable[animBase + 0];
        // objectWidths gives the box width for the type; the box is 80 tall and shifted by the
        // record's fixed-point slots 3 and 4.
        final int width = objectWidths[objKind];
        if (activeIndex == -1)
          setEntityType(index, objKind, entityX, entityY);
        stepObject(index, param, entityX, entityY);
        if (activeIndex == -1)
          setEntityType(index, objKind, entityX, entityY);
        if (activeIndex == -1) {
          final int callX = entityX + (animTable[animBase + 3] >> 7);
          final int callY = entityY + (animTable[animBase + 4] >> 7);
          final int hitSide = probeWallScaled(callX, callY, width, 80);
          int velocity;
          // The velocity is groundSpeed below mode 7 and airSpeedX from mode 7 up; a velocity of 0
          // gets no response.
          if ((velocity = playerMode < 7 ? groundSpeed : airSpeedX) > 0) {
            if (hitSide == 3) {
              setWorldPosition(hitSide, callX, callY, width, 16, true);
              return;
            }
            if (hitSide == -2) {
              // (callX << 7) + (width << 6) is the box centre in fixed point. Example: width 32
              // gives callX * 128 + 2048, so code -2 counts as side 3 only while the player is
              // left of centre.
              if (playerX < (callX << 7) + (width << 6)) {
                setWorldPosition(3, callX, callY, width, 16, true);
              }
              break;
            }
          } else if (velocity < 0) {
            if (hitSide == 1) {
              setWorldPosition(hitSide, callX, callY, width, 16, true);
              return;
            }
            // Mirror for negative velocity: code 1, or -2 with the player right of centre.
            if (hitSide == -2 && playerX > (callX << 7) + (width << 6)) {
              setWorldPosition(1, callX, callY, width, 16, true);
            }
          }
          return;
        }
        break;
      }
      // Triangle of items: row n holds n items, one bit of param each
      case 50: {
        if (playerMode == 10)
          return;
        if (param == 0)
          param = 0x3f;
        final int newX = entityX + 4 + 12;
        int y = entityY + 4;
        int rowLength = 1;
        int shift = 1;
        int mask = param;
        while (mask > 0) {
          int x = newX - 6 * (rowLength - 1);
          int column = 0;
          while (column < rowLength) {
            if ((mask & 1) != 0 && approxDistance(playerCenterX - x, playerCenterY - y) < 14) {
              if ((param &= ~shift) == 0) {
                cellData[index + 0] = -1;
              }
              setRings(rings + 1);
            }
            shift <<= 1;
            mask >>= 1;
            column++;
            x += 12;
          }
          rowLength++;
          y += 12;
        }
        cellData[index + 1] = param;
        return;
      }
      case 56: {
        if (activeIndex == -1) {
          setEntityType(index, 6, entityX, entityY);
        }
        stepObject(index, param * 16, entityX, entityY);
        if (activeIndex == -1)
          setEntityType(index, 6, entityX, entityY);
        if (activeIndex != index) {
          final int animBase = cellData[index + 5] * 7;
          final int height = 32;
          final int width = 19;
          // The box is 19 wide and 32 tall; its y is shifted by animTable slot 4 plus objectExtent(6,
          // 0), both in fixed point.
          final int callY = entityY + (animTable[animBase + 4] + objectExtent(6, 0) >> 7);
          final int callX = entityX + 5;
          int hitSide;
          switch (hitSide = probeWallScaled(callX, callY, width, height)) {
            case -2:
              // For -2 with the player above the box bottom the tick ends with no response; +
              // binds tighter than <<, so callY + height is shifted as a whole.
              if (playerY < callY + height << 7)
                break update;
              break;
            case 1:
            case 3:
              setWorldPosition(hitSide, callX, callY, width, height, true);
              // falls through
            default:
              return;
            case 2:
              break;
          }
          // Code 2, or -2 with the player below: from mode 7 the player is placed 16 pixels under
          // the box bottom (15 pixels plus 128 units) with airSpeedY 224; below mode 7 hurtPlayer(4)
          // is called.
          if (playerMode >= 7) {
            airSpeedY = 224;
            playerY = (callY + height + 15 << 7) + 128;
            break;
          }
          hurtPlayer(4);
        }
        break;
      }
      case 57: {
        if (activeIndex == -1) {
          setEntityType(index, 4, entityX, entityY);
        }
        stepObject(index, param * 16, entityX, entityY);
        if (activeIndex != index) {
          final int animBase = cellData[index + 5] * 7;
          final int width = 32;
          final int height = 19;
          final int callX = entityX + (animTable[animBase + 3] >> 7);
          final int callY = entityY + (objectExtent(4, 0) >> 7);
          final int hitX = callX + 5;
          int hitSide;
          // Code -2 resolves to 3 when the player is left of hitX + 9 pixels and to 1 otherwise;
          // code 2 is answered with a square box and ends the tick; 0 and -1 end it unanswered.
          switch (hitSide = probeWallScaled(hitX, callY, height, width)) {
            case -2:
              if (playerX < hitX + 9 << 7) {
                hitSide = 3;
                break;
              }
              hitSide = 1;
              break;
            case 2:
              setWorldPosition(2, hitX, callY, height, height, true);
              return;
            case 1:
            case 3:
              break;
            default:
              return;
          }
          setWorldPosition(hitSide, hitX, callY, height, width, true);
          activeIndex = -1;
          // 1920 units are 15 pixels, so this reads the cell 15 pixels above the player; any cell
          // there below mode 10 calls hurtPlayer(4).
          if (playerMode < 10 && tileRef(tileAt(playerX >> 11, (playerY - 1920) >> 11)) != -1) {
            hurtPlayer(4);
            break;
          }
          // Outside modes 7 and 8, a free cell one row lower starts a fall: airSpeedX takes
          // groundSpeed, airSpeedY becomes 224, and the mode becomes 7, or 8 when it was 6.
          if (playerMode != 8 && playerMode != 7) {
            if (tileRef(tileAt(playerX >> 11, ((playerY - 1920) >> 11) + 1)) != -1)
              break;
            airSpeedX = groundSpeed;
            airSpeedY = 224;
            if (playerMode != 6) {
              setMode(7);
              break;
            }
            setMode(8);
          }
          return;
        }
        break;
      }
      case 63:
      case 81: {
        if (activeIndex == -1) {
          setEntityType(index, 19, entityX, entityY);
        }
        if (activeIndex == index) {
          // While engaged, the player drifts 200 units per tick to the side chosen by the
          // parameter and groundSpeed moves 24 the same way; the drift applies only when moveCheck
          // returns non-zero.
          int probeX = playerX;
          if (param == 0) {
            probeX -= 200;
            groundSpeed -= 24;
          } else {
            probeX += 200;
            groundSpeed += 24;
          }
          if (moveCheck(probeX, playerY, -1, 0, true) != 0) {
            if (param == 0)
              playerX -= 200;
            else
              playerX += 200;
          }
          // stepSegment runs on each engaged tick except in mode 5.
          if (playerMode != 5)
            stepSegment();
        }
        int hitSide;
        // While nothing is engaged, a 192 by 14 box two pixels down answers any contact with
        // setWorldPosition.
        if (activeIndex == -1 && (hitSide = probeWallScaled(entityX, entityY + 2, 192, 14)) != -1) {
          setWorldPosition(hitSide, entityX, entityY + 2, 192, 14, true);
          return;
        }
        break;
      }
      case 74: {
        // Reads the record linked by linkedRecords. Once its state is 1, set by case 76, its +5
        // swings by 8 toward 90 and is capped, so 0 reaches 90 in 12 ticks; at 90, type 23 is
        // offered 64 pixels left and 64 below.
        if (cellData[linkedRecords[param] + 4] == 1) {
          if (cellData[linkedRecords[param] + 5] < 90) {
            cellData[linkedRecords[param] + 5] += 8;
            if (cellData[linkedRecords[param] + 5] > 90)
              cellData[linkedRecords[param] + 5] = 90;
          } else if (activeIndex == -1) {
            setEntityType(index, 23, entityX - 64, entityY + 64);
          }
        }
        // Until 90 is reached the 8 by 64 box blocks: code 0 is answered as code 1 and other codes
        // as they are.
        if (cellData[linkedRecords[param] + 5] < 90) {
          int hitSide;
          if ((hitSide = probeWallScaled(entityX, entityY, 8, 64)) != -1) {
            if (hitSide == 0) {
              if (airSpeedX > 0) {
              }
              setWorldPosition(1, entityX, entityY, 8, 64, true);
              break;
            }
            setWorldPosition(hitSide, entityX, entityY, 8, 64, true);
          }
          return;
        }
        break;
      }
      case 75: {
        // Mirror of case 74: swings toward -90 and offers type 23 8 pixels right and 64 below.
        if (cellData[linkedRecords[param] + 4] == 1) {
          if (cellData[linkedRecords[param] + 5] > -90) {
            cellData[linkedRecords[param] + 5] -= 8;
            if (cellData[linkedRecords[param] + 5] < -90)
              cellData[linkedRecords[param] + 5] = -90;
          } else if (activeIndex == -1) {
            setEntityType(index, 23, entityX + 8, entityY + 64);
          }
        }
        if (cellData[linkedRecords[param] + 5] > -90) {
          int hitSide;
          if ((hitSide = probeWallScaled(entityX, entityY, 8, 64)) != -1) {
            if (hitSide == 0) {
              if (airSpeedX > 0) {
              }
              setWorldPosition(1, entityX, entityY, 8, 64, true);
              break;
            }
            setWorldPosition(hitSide, entityX, entityY, 8, 64, true);
          }
          return;
        }
        break;
      }
      case 76: {
        // The box sits at the bottom of three stacked frame sprites: the heights of frames 1 and
        // 2, then frame 3, less 8.
        final int stackHeight = zoneObjectSprites[1][0].height + zoneObjectSprites[2][0].height;
        final short pieceHeight = zoneObjectSprites[3][0].height;
        final short pieceWidth = zoneObjectSprites[3][0].width;
        int hitSide;
        // Any contact other than -2 sets the linked record's state to 1, which cases 74 and 75
        // watch, enters mode 15 and puts the player at the centre of frame 3, 15 pixels below it.
        if ((hitSide = probeWallScaled(entityX, entityY + stackHeight + pieceHeight - 8, pieceWidth, 8)) != -1
            && hitSide != -2) {
          cellData[linkedRecords[param] + 4] = 1;
          setMode(15);

          playerX = entityX + (pieceWidth >> 1) << 7;
          playerY = entityY + (stackHeight + pieceHeight + 15) << 7;
          return;
        }
        break;
      }
      case 78: {
        // A parameter byte of 0 gives -80, any other value 80.
        movePlatform(entityX, entityY, cellData[index + 1] == 0 ? -80 : 80, index, 32, 288, 9);

        final int animBase = cellData[index + 5] * 7;
        final int index1 = animTable[animBase + 4] >> 7;
        int hitSide;
        // The 8 by 80 box follows animTable slot 4. Code 2, or -2 with the player below the box
        // bottom, gives airSpeedY 224 from mode 7 up except 13, else hurtPlayer(4); codes 0, 1 and 3
        // go to setWorldPosition with width 16.
        switch (hitSide = probeWallScaled(entityX + 4, entityY + index1, 8, 80)) {
          case -2:
            if (playerY > entityY + 80 + index1 << 7) {
              if (playerMode >= 7 && playerMode != 13) {
                airSpeedY = 224;
                break update;
              }
              hurtPlayer(4);
              break update;
            }
            break;
          case 0:
          case 1:
          case 3:
            setWorldPosition(hitSide, entityX, entityY + index1, 16, 80, true);
            break;
          case 2:
            if (playerMode >= 7 && playerMode != 13) {
              airSpeedY = 224;
              break update;
            }
            hurtPlayer(4);
            break update;
          default:
            break;
        }
        return;
      }
      case 79: {
        final short pieceHeight = zoneObjectSprites[3][0].height;
        final short pieceWidth = zoneObjectSprites[3][0].width;
        int hitSide;
        // A contact other than -2 latches state 1 and mode 15; no contact (-1) clears the state,
        // and -2 leaves it as it is.
        if ((hitSide = probeWallScaled(entityX, entityY + cellData[index + 5] + pieceHeight - 4, pieceWidth, 8)) != -1
            && hitSide != -2) {
          cellData[index + 4] = 1;
          setMode(15);
        } else if (hitSide != -2) {
          cellData[index + 4] = 0;
        }
        // +5 is the extension in pixels, changed 4 per tick. While engaged, a negative parameter
        // retracts it to 32 and a non-negative one extends it to parameter * 16 + 32 (example 2:
        // from 32 to 64 in 8 ticks), and the player is carried at the platform centre.
        if (cellData[index + 4] == 1) {
          if (param < 0) {
            if (cellData[index + 5] <= 32)
              cellData[index + 5] = 32;
            else
              cellData[index + 5] -= 4;
          } else if (cellData[index + 5] >= param * 16 + 32)
            cellData[index + 5] = (byte) (param * 16 + 32);
          else {
            cellData[index + 5] += 4;
          }
          playerX = entityX + (pieceWidth >> 1) << 7;
          playerY = entityY + (cellData[index + 5] + pieceHeight + 15) << 7;
          return;
        }
        // When released the motion reverses: a negative parameter extends to -parameter * 32 and a
        // non-negative one retracts to 32. The targets are stored in a byte, so they hold only
        // while they stay within 127.
        if (param < 0) {
          if (cellData[index + 5] >= -param * 32)
            cellData[index + 5] = (byte) (-param * 32);
          else
            cellData[index + 5] += 4;
        } else {
          if (cellData[index + 5] <= 32) {
            cellData[index + 5] = 32;
          } else {
            cellData[index + 5] -= 4;
          }
        }
        return;
      }
      // Multi-phase entity; bossPhase holds its current phase
      case 80: {
        // Counts ticks for the enemy; bit 0 picks the part animation frame and the value drives
        // the wobble.
        animPhase++;
        switch (bossPhase) {
          case 1: {
            // Phase 1 lasts the 120 ticks set when the hit counter reaches 0; in its last 90,
            // bossY grows by one while bossY plus the sprite height is below 256, and at 0
            // the stopwatch starts and the results screen is shown.
            fallTimer--;
            if (fallTimer < 90 && bossY + bossSprites[0][0].height < 256)
              bossY++;
            if (fallTimer == 0) {
              waitStart = System.currentTimeMillis();
              MainCanvas.instance.returnToMenu(false, true);
              break;
            }
            // The first pair of random positions is redrawn every tick, the second only while more
            // than 15 ticks remain.
            if (fallTimer > 0) {
              arrowOffsets[0] = arrowOffsets[2];
              arrowOffsets[1] = arrowOffsets[3];
              arrowOffsets[2] = randomInt(bossSprites[0][0].width - bossSprites[5][0].width);
              arrowOffsets[3] = randomInt(bossSprites[0][0].height - bossSprites[5][0].height);
            }
            if (fallTimer > 15) {
              arrowOffsets[4] = arrowOffsets[6];
              arrowOffsets[5] = arrowOffsets[7];
              arrowOffsets[6] = randomInt(bossSprites[0][0].width - bossSprites[5][0].width);
              arrowOffsets[7] = randomInt(bossSprites[0][0].height - bossSprites[5][0].height);
            }
            break;
          }
          case 3:
          case 15: {
            // Phases 3 and 15 wait for arrival, then phase 4 moves 64 pixels toward the facing
            // side, one pixel per tick.
            if (bossX == bossTargetX && bossY == bossTargetY) {
              bossPhase = 4;
              bossStepY = 0;
              bossStepX = facing == 0 ? -1 : 1;
              bossTargetX = bossX + (facing == 0 ? -1 : 1) * 4 * 16;
              bossTargetY = bossY;
              animPhase = 5;
            }
            break;
          }
          case 4: {
            idleTimer += 15;
            bobOffset = 4 * getSin(idleTimer) >> 10;
            // Phase 4 then moves 16 pixels back the other way in phase 5.
            if (bossX == bossTargetX && bossY == bossTargetY) {
              bossPhase = 5;
              bossStepY = 0;
              bossStepX = facing == 0 ? 1 : -1;
              bossTargetX = bossX + (facing == 0 ? 1 : -1) * 16;
              bossTargetY = bossY;
            }
            break;
          }
          case 5: {
            idleTimer += 15;
            bobOffset = 4 * getSin(idleTimer) >> 10;
            // Phase 5 ends by rising 96 pixels with bossStepY -1; arrival there starts the 30-tick
            // wait of phase 7.
            if (bossX == bossTargetX && bossY == bossTargetY) {
              bossPhase = 6;
              bossStepY = -1;
              bossStepX = 0;
              bossTargetX = bossX;
              bossTargetY = bossY - 96;
              bobOffset = 0;
            }
            break;
          }
          case 6: {
            if (bossX == bossTargetX && bossY == bossTargetY) {
              bossPhase = 7;
              bossStepX = 0;
              bossStepY = 0;
              menuTimer = 30;
            }
            break;
          }
          case 7: {
            // After the wait the enemy lines up over the player, faces 0 when bossX is past 576,
            // and descends 4 per tick to 15 pixels above 256 minus its height.
            menuTimer--;
            if (menuTimer == 0) {
              bossPhase = 8;
              bossX = (playerX >> 7) - (bossSprites[0][0].width >> 1);
              bossTargetX = bossX;
              facing = bossX > 576 ? 0 : 1;
              bossTargetY = 256 - bossSprites[0][0].height - 15;
              bossStepY = 4;
            }
            break;
          }
          case 8: {
            // On landing, a player behind the facing side starts phase 10; otherwise phase 9, with
            // hasBonus recording whether the player is above the reference point of
            // anchorOffsets[9] or [10].
            if (bossY >= bossTargetY) {
              if ((playerX >> 7 > bossX) && (facing == 0)
                  || (playerX >> 7 < bossX) && (facing == 1)) {
                bossPhase = 10;
                bonusTimer = facing == 0 ? 42 : 2;
                arcY = 14;
                swingStep = (facing == 0 ? 2 : -2);
                arcVelocity = -16;
                bossStepX = 0;
                bossStepY = 0;
                arcAccel = 4;
                animPhase = 0;
                break;
              }
              bossPhase = 9;
              bonusTimer = 0;
              arcY = 24;
              swingStep = (facing == 0 ? -8 : 8);
              arcVelocity = 0;
              bossStepX = 0;
              bossStepY = 0;
              final int spriteReference = (facing == 0 ? 9 : 10);
              final int finalNumericY = bossY + anchorOffsets[spriteReference][1] + bobOffset;
              if ((playerY >> 7) < finalNumericY) {
                hasBonus = true;
                break;
              }
              hasBonus = false;
            }
            break;
          }
          case 9: {
            powerupTimer += 8;
            // A triangle wave of powerupTimer: steps of 8 give 8, 16 up to 64 and back to 0 after
            // 16 ticks, which ends the phase.
            bonusTimer = 64 - Math.abs(powerupTimer % 128 - 64);
            if (bonusTimer == 0) {
              bossPhase = 16;
              final int spriteReference = (facing == 0 ? 9 : 10);
              final int finalNumericY = bossY + anchorOffsets[spriteReference][1] + bobOffset;
              if ((playerY >> 7) < finalNumericY) {
                hasBonus = true;
                break;
              }
              hasBonus = false;
            }
            break;
          }
          case 10: {
            // Phase 10 throws a part along an arc; after it lands, decayTimer waits 10 ticks
            // before phase 11 rises 96 pixels.
            if (decayTimer > 0) {
              decayTimer--;
              if (decayTimer == 0) {
                bossPhase = 11;
                bossStepY = -1;
                bossStepX = 0;
                bossTargetX = bossX;
                bossTargetY = bossY - 96;
              }
              break;
            }
            // Gravity of 4 is added to the vertical speed each tick, so from -16 and 14 the offset
            // runs 2, -6, -10, -10, -6 and then falls.
            arcVelocity += arcAccel;
            bonusTimer += swingStep;
            arcY += arcVelocity;

            if (probeWallScaled(bossX + bonusTimer, bossY + arcY, bossSprites[4][0].width,
                bossSprites[4][0].height) != -1) {
              hurtPlayer(0);
            }
            // Reaching the floor at 256 stops all motion and moves arcY back by the overshoot.
            if (bossY + arcY + bossSprites[4][0].height > 256) {
              swingStep = 0;
              arcVelocity = 0;
              arcAccel = 0;
              arcY -= bossY + arcY + bossSprites[4][0].height - 256;
              decayTimer = 10;
              break;
            }
            // Horizontal motion stops once the part leaves the 448 to 704 band.
            if (bossX + bonusTimer >= 448 && bossX + bonusTimer + bossSprites[4][0].width <= 704) {
              break;
            }
            swingStep = 0;
            break;
          }
          case 11: {
            // Phase 11 ends on arrival with a 30-tick wait in phase 12, lined up over the player.
            if (bossX == bossTargetX && bossY == bossTargetY) {
              bossPhase = 12;
              bossStepX = 0;
              bossStepY = 0;
              bossX = bossTargetX = (playerX >> 7) - (bossSprites[0][0].width >> 1);
              facing = bossX > 576 ? 0 : 1;
              menuTimer = 30;
            }
            break;
          }
          case 12: {
            // Phase 12 repeats phase 7's descent set-up but leads to phase 13.
            menuTimer--;
            if (menuTimer == 0) {
              bossPhase = 13;
              bossX = (playerX >> 7) - (bossSprites[0][0].width >> 1);
              bossTargetX = bossX;
              facing = bossX > 576 ? 0 : 1;
              bossTargetY = 256 - bossSprites[0][0].height - 15;
              bossStepY = 4;
            }
            break;
          }
          case 13: {
            // Phase 13 on landing rises 16 pixels into phase 15, which leads back to phase 4.
            if (bossY >= bossTargetY) {
              bossPhase = 15;
              bossStepY = -1;
              bossTargetX = bossX;
              bossTargetY = bossY - 16;
            }
            break;
          }
          case 14: {
            // Phase 14 sets the enemy up from its record's map position and starts phase 3 once
            // the player is less than 64 pixels left of bossX.
            bossX = (cellData[index + 7] << 7) + cellData[index + 2];
            bossTargetX = bossX;
            bossStepX = 0;
            bossY = (cellData[index + 8] << 7) + cellData[index + 3];
            bossTargetX = bossY;
            bossStepY = 0;
            facing = 0;
            bobOffset = 0;
            blinkPhase = 0;
            fallTimer = 0;
            animPhase = 0;
            powerupTimer = 0;
            decayTimer = 0;
            activeEntityIndex = index;
            if ((playerX >> 7) + 64 > bossX) {
              bossPhase = 3;
              bossStepY = -1;
              bossTargetX = bossX;
              bossTargetY = bossY - (bossSprites[0][0].height + 48);
            }
            break;
          }
          case 16: {
            powerupTimer += 8;
            bonusTimer = 64 - Math.abs(powerupTimer % 128 - 64);
            if (bonusTimer == 0) {
              bossPhase = 11;
              bossStepY = -1;
              bossStepX = 0;
              bossTargetX = bossX;
              bossTargetY = bossY - 96;
            }
            break;
          }
          default:
            break;
        }
        // Except in phase 1, the enemy's parts are tested each tick and any contact calls
        // hurtPlayer(0).
        if (bossPhase != 1) {
          if (bossPhase != 3) {
            if (probeWallScaled(bossX + 41, bossY + bobOffset + 12, 12, 22) != -1) {
              hurtPlayer(0);
            } else {
              int partHit = -1;
              // Phases 6, 11 and 15 test sprite 3 or 13; phases other than those and 8 and 13 test
              // sprite 2 or 12; the frame is animPhase & 1.
              if (bossPhase != 3 && bossPhase != 6 && bossPhase != 11 && bossPhase != 15) {
                if (bossPhase != 1 && bossPhase != 8 && bossPhase != 13) {
                  final int spriteNumerator = facing == 0 ? 2 : 12;
                  final int colorWord = animPhase & 1;
                  partHit = probeWallScaled(bossX + anchorOffsets[spriteNumerator][2 * colorWord],
                      bossY + anchorOffsets[spriteNumerator][2 * colorWord + 1] + bobOffset,
                      bossSprites[spriteNumerator][colorWord].width, bossSprites[spriteNumerator][colorWord].height);
                }
              } else {
                final int spriteNumerator = facing == 0 ? 3 : 13;
                final int colorWord = animPhase & 1;
                partHit = probeWallScaled(bossX + anchorOffsets[spriteNumerator][2 * colorWord],
                    bossY + anchorOffsets[spriteNumerator][2 * colorWord + 1] + bobOffset,
                    bossSprites[spriteNumerator][colorWord].width, bossSprites[spriteNumerator][colorWord].height);
              }
              if (partHit != -1) {
                hurtPlayer(0);
              } else {
                // wobble is a 20-tick triangle from 5 down to -5 and back, used only in phases 4
                // and 5.
                int wobble = 0;
                if (bossPhase == 4 || bossPhase == 5) {
                  wobble = Math.abs(animPhase % 20 - 10) - 5;
                }
                int swingA = 0;
                if (bossPhase == 9) {
                  swingA = bonusTimer;
                }
                int swingB = 0;
                if (bossPhase == 16) {
                  swingB = bonusTimer;
                }
                // The swing offsets apply in phases 9 and 16, mirrored for facing 0; each limb box
                // also moves a quarter of its swing up when hasBonus is set and down otherwise.
                if (facing == 0) {
                  swingA = -swingA;
                  swingB = -swingB;
                }
                final int spriteReference = facing == 0 ? 9 : 10;
                final int firstX = bossX + anchorOffsets[spriteReference][0] + wobble + swingB;
                final int firstBaseY = bossY + anchorOffsets[spriteReference][1];
                int firstY;
                if (hasBonus) {
                  firstY = firstBaseY - Math.abs(swingB / 4);
                } else {
                  firstY = firstBaseY + Math.abs(swingB / 4);
                }
                final int secondX = bossX + anchorOffsets[spriteReference][0] - wobble + swingA;
                final int secondBaseY = bossY + anchorOffsets[spriteReference][1];
                int secondY;
                if (hasBonus) {
                  secondY = secondBaseY - Math.abs(swingA / 4);
                } else {
                  secondY = secondBaseY + Math.abs(swingA / 4);
                }
                if (probeWallScaled(firstX, firstY, 32, 12) != -1) {
                  hurtPlayer(0);
                } else if (probeWallScaled(secondX, secondY, 32, 12) != -1) {
                  hurtPlayer(0);
                }
              }
            }
          }
          if (playerMode != 11) {
            // The 41 by 45 body box: contact without boost outside phase 3 lowers the hit counter
            // in +5 at most once per 20-tick blinkPhase window and calls landOrFall(true); at zero
            // phase 1 begins.
            final int hitSide = probeWallScaled(bossX, bossY + bobOffset, 41, 45);
            if (!hurtInvulnerable && bossPhase != 3 && hitSide != -1 && hitSide != -2) {
              if (blinkPhase == 0) {
                cellData[index + 5]--;
                blinkPhase = 20;
              }
              landOrFall(true);
              if (cellData[index + 5] == 0) {
                bossPhase = 1;
                fallTimer = 120;
                bossStepX = 0;
                bossStepY = 0;
                return;
              }
              break;
            }
            if (bossPhase != 3 && hitSide == -2) {
              hurtPlayer(0);
              return;
            }
            if (blinkPhase > 0)
              blinkPhase--;
            // The enemy steps toward its target only on ticks that reach here, so body contact,
            // mode 11 and phase 1 skip the move.
            bossX += bossStepX;
            bossY += bossStepY;
            return;
          }
        }
        break;
      }
      case 82: {
        int side;
        if ((side = probeWallScaled(entityX, entityY, 4, 64)) != 1 && side != 0 && side != -2)
          break;
        // Codes 1, 0 or -2 launch the player right with airSpeedY -1650 and airSpeedX 1408 in
        // mode 9.
        airSpeedY = -1650;
        airSpeedX = 1408;
        direction = 1;
        setMode(9);
        break;
      }
      case 83: {
        int side;
        if ((side = probeWallScaled(entityX + 12, entityY, 4, 64)) != 3 && side != 0 && side != -2)
          break;
        // Mirror of case 82 with code 3 and a box 12 pixels right, launching left.
        airSpeedY = -1650;
        airSpeedX = -1408;
        direction = -1;
        setMode(9);
        return;
      }
      case 84: {
        final int animBase = cellData[index + 5] * 7;
        final int objKind = animTable[animBase + 0];
        if (activeIndex == -1)
          setEntityType(index, objKind, entityX, entityY);
        stepObject(index, param, entityX, entityY);
        if (activeIndex == -1)
          setEntityType(index, objKind, entityX, entityY);
        if (activeIndex != index) {
          // When both the base and the moved position lie outside the camera rectangle with 32 and
          // 12 pixel margins, animTable slots 4 and 2 are reset to 0.
          final boolean baseOffscreen = !(entityX >= cameraX - 32 && entityX <= viewRight + 32
              && entityY >= cameraY - 12 && entityY <= viewBottom + 12);
          final int movedY = entityY + (animTable[animBase + 4] >> 7);
          final boolean movedOffscreen = !(entityX >= cameraX - 32 && entityX <= viewRight + 32
              && movedY >= cameraY - 12 && movedY <= viewBottom + 12);
          if (baseOffscreen && movedOffscreen) {
            animTable[animBase + 4] = 0;
            animTable[animBase + 2] = 0;
          }
          int hitSide;
          switch (hitSide = probeWallScaled(entityX + (animTable[animBase + 3] >> 7),
              entityY + (animTable[animBase + 4] >> 7), 32, 12)) {
            // Code -2 resolves to 3 with the player left of entityX and to 1 otherwise; code 2
            // from mode 7 places the player 16 pixels below the moved box with airSpeedY 224.
            case -2:
              if (playerX < entityX << 7) {
                setWorldPosition(3, entityX, entityY, 32, 12, false);
                break update;
              }
              setWorldPosition(1, entityX, entityY, 32, 12, false);
              break;
            case 1:
            case 3:
              setWorldPosition(hitSide, entityX, entityY, 32, 12, false);
              break update;
            case 2:
              if (playerMode >= 7) {
                airSpeedY = 224;
                playerY = (entityY + (animTable[animBase + 4] >> 7) + 12 + 15 << 7) + 128;
                break update;
              }
              break;
            default:
              break;
          }
          return;
        }
        break;
      }
      case 87: {
        final int animBase = cellData[index + 5] * 7;
        final int objKind = animTable[animBase + 0];

        if (activeIndex == -1)
          setEntityType(index, objKind, entityX, entityY);
        // On first engagement the record enters state 1 and animTable slot 5 gets -256 or 256 by
        // the parameter.
        if (cellData[index + 4] != 1 && activeIndex == index) {
          cellData[index + 4] = 1;
          animTable[animBase + 5] = param == 0 ? -256 : 256;
        }
        stepObject(index, param, entityX, entityY);
        if (activeIndex == index) {
          boolean onSpan = true;
          if (param == 0 && (playerX < entityX << 7
              || playerX > (entityX + objectWidths[objKind] - 1 << 7) + animTable[animBase + 3]))
            onSpan = false;
          else if (param == 1 && (playerX < (entityX - 1 << 7) + animTable[animBase + 3]
              || playerX > entityX + objectWidths[objKind] << 7))
            onSpan = false;
          // Leaving the span while engaged copies groundSpeed into airSpeedX, zeroes airSpeedY and
          // enters mode 7.
          if (!onSpan) {
            airSpeedX = groundSpeed;
            airSpeedY = 0;
            setMode(7);
          }
          return;
        }
        break;
      }
      case 88: {
        // Passing 16 pixels right of the entity latches state 1; then the offset in +5 climbs by 2
        // until it is no longer negative, and the 8 by 32 box at that offset goes to
        // setWorldPosition with whatever probeWallScaled returned, -1 included.
        if (playerX >> 7 > entityX + 16) {
          cellData[index + 4] = 1;
        }
        if (cellData[index + 4] == 1) {
          if (cellData[index + 5] < 0)
            cellData[index + 5] += 2;
          final int hitSide = probeWallScaled(entityX, entityY + cellData[index + 5], 8, 32);
          setWorldPosition(hitSide, entityX, entityY + cellData[index + 5], 8, 32, true);
          return;
        }
        break;
      }
      default:
        break;
    }
  }

/*
 * Runs the per-frame behavior of a level's moving objects, all kept in flat static tables rather
 * than objects. stepObject advances one entry of animTable, chosen through its byte record in
 * cellData, and carries the player along when that entry is the one at activeIndex, detaching the
 * player through setMode(7) when needed. respawnEntity fills a 12-int record in enemies and
 * starts its animation, then calls updateEnemies. updateEnemies walks those records, hit-tests
 * each nearby one against the player, and then advances its per-kind phase machine. Positions are
 * fixed point with 7 fractional bits and tiles are 16 pixels, and the camera rectangle decides
 * which objects are active.
 */

    // Each entry of animTable spans 7 ints, starting at cellData[index + 5] * 7.
    private static void stepObject(int index, int speed, int x, int y) {
        // Runs one tick of the object whose command record starts at index; x and y are its base
        // position in pixels. hit and switchMode collect outcomes that are applied after the
        // switch, and only when this object is the one the player rides.
        int scaled = 100 * speed / 100;
        int switchMode = 0;
        boolean hit = false;
        int base = cellData[index + 5] * 7;
        int kind = animTable[base + 0];
        // type picks the branch below; type 5 falls through into type 1 once it has reached its
        // target speed.
        int type = behaviorType[kind];
        switch (type) {
            case 5: {
                // Case 5 eases the horizontal offset in +3 toward speed<<7 by 288 per tick and
                // clamps at the target, e.g. from 0 toward 640 it goes 288, 576, 640. The vertical
                // offset in +4 is kept at half the horizontal magnitude.
                scaled <<= 7;
                int val = animTable[base + 3];
                if (val != scaled) {
                    int step = scaled > 0 ? 288 : -288;
                    int next = val + step;
                    if ((step > 0 && next > scaled) || (step < 0 && next < scaled)) {
                        next = scaled;
                    }
                    // A rider is shifted by exactly the change in both offsets, and the low 7
                    // fractional bits of playerX are replaced by those of the new offset.
                    if (activeIndex == index) {
                        playerX += next - animTable[base + 3];
                        playerY += Math.abs(next / 2) - animTable[base + 4];
                        playerX = playerX & 0xFFFFFF80 | next & 0x0000007F;
                    }
                    animTable[base + 3] = next;
                    animTable[base + 4] = Math.abs(next / 2);
                    // Until the target is reached the case stops here; after that it adds the
                    // offsets, in pixels, to x and y and falls into the falling logic of case 1.
                    break;
                }

                x += animTable[base + 3] >> 7;
                y += animTable[base + 4] >> 7;
            }
            case 1: {
                // Case 1 adds gravity of 224 per tick to the speed in +6, and adds that speed to
                // the drop in +4.
                animTable[base + 6] += 224;
                animTable[base + 4] += animTable[base + 6];
                int val = objectWidths[kind];
                // Inside the view, widened to the left by objectWidths[kind] and upward by 16
                // pixels, a rider is carried down by the speed until the speed passes 1344. That
                // happens on the seventh tick (7 * 224 = 1568), and the player is then detached.
                if (x >= cameraX - val && x <= viewRight && y >= cameraY - 16
                        && y <= viewBottom) {
                    if (activeIndex == index) {
                        if (animTable[base + 6] > 1344) {
                            airSpeedY = 1344;
                            switchMode = 1;
                        } else {
                            playerY += animTable[base + 6];
                        }
                    }
                } else {
                    // Outside the view the entry is reset once its dropped position, in 128-pixel
                    // blocks, passes mapHeight; command state +4 becomes 0 for type 1 or 2 for
                    // type 5. The player is detached in either case.
                    int next;
                    if ((next = (y << 7) + animTable[base + 4]) >> 14 > mapHeight) {
                        animTable[base + 4] = 0;
                        animTable[base + 6] = 0;
                        cellData[index + 4] = (byte) (type == 1 ? 0 : 2);
                    }
                    switchMode = 1;
                }
                break;
            }

            // Types 2, 3, 6 and 7 use the same movePlatform parameters, while type 8 uses a smaller
            // set.
            case 2:
            case 3:
            case 6:
                hit = movePlatform(x, y, scaled, index, 32, 288, 9);
                break;

            case 4: {
                // Case 4 cycles through four phases in +1: drop with a speed growing by 128 per
                // tick, hold 20 ticks, rise the same way back to 0, hold 20 ticks. The offset runs
                // 128, 384, 768, 1280, 1920, 2688 and is clamped to 2048 on the sixth tick.
                int val = animTable[base + 4];
                int next = animTable[base + 6];
                switch (animTable[base + 1]) {
                    case 0:
                        next += 128;
                        if ((val += next) > 2048) {
                            val = 2048;
                            animTable[base + 2] = 20;
                            animTable[base + 1] = 1;
                        }
                        break;
                    case 1:
                        // The speed stays in next while holding and is cleared only when the
                        // countdown hits zero, so the next move starts from rest.
                        if (--animTable[base + 2] == 0) {
                            next = 0;
                            animTable[base + 1] = 2;
                        }
                        break;
                    case 2:
                        next += 128;
                        if ((val -= next) <= 0) {
                            val = 0;
                            animTable[base + 2] = 20;
                            animTable[base + 1] = 3;
                        }
                        break;
                    case 3:
                        if (--animTable[base + 2] == 0) {
                            next = 0;
                            animTable[base + 1] = 0;
                        }
                        break;
                }
                animTable[base + 4] = val;
                animTable[base + 6] = next;
            }
            break;

            case 7:
                hit = movePlatform(x, y, scaled, index, 32, 288, 9);
                break;

            case 8:
                hit = movePlatform(x, y, scaled, index, 8, 48, 6);
                break;

            case 9: {
                int val;
                // Case 9 waits in phase 0, arms a 5-tick countdown in phase 1, then falls in phase
                // 2 with gravity of 168 per tick.
                if ((val = animTable[base + 1]) == 2) {
                    animTable[base + 6] += 168;
                    animTable[base + 4] += animTable[base + 6];
                    int next;
                    // Past mapHeight the fall ends: offset, speed and phase are cleared and
                    // command state +4 is set to 2.
                    if ((next = (y << 7) + animTable[base + 4]) >> 14 > mapHeight) {
                        animTable[base + 4] = 0;
                        animTable[base + 6] = 0;
                        cellData[index + 4] = 2;
                        animTable[base + 1] = 0;
                    }

                    if (activeIndex == index) {
                        // A rider is detached once the speed exceeds 448, on the third tick (168,
                        // 336, 504), and airSpeedY receives that speed.
                        if (animTable[base + 6] > 448) {
                            airSpeedY = animTable[base + 6];
                            switchMode = 1;
                            break;
                        }
                        playerY += animTable[base + 6];
                    }
                }
                // val still holds the phase read at the top, so a reset to 0 made during the fall
                // takes effect on the next tick.
                if (val == 0) {
                    animTable[base + 1] = 1;
                    animTable[base + 2] = 5;
                    break;
                }
                // The short-circuit means the countdown is decremented only while in phase 1.
                if (val == 1 && --animTable[base + 2] == 0) {
                    animTable[base + 1] = 2;
                }
                break;
            }

            case 10:
                if (activeIndex == index) {
                    // Case 10 moves only while ridden. delta has the opposite sign to groundSpeed and
                    // a magnitude of groundSpeed/256 plus 2, e.g. groundSpeed 512 gives -4.
                    int delta = -(groundSpeed / 256);
                    if (groundSpeed != 0) {
                        delta += groundSpeed > 0 ? -2 : 2;
                    }
                    // A move of delta/2 pixels is applied only while the offset stays at or below
                    // cellData[index+1]*16 pixels, and a move past that detaches the player
                    // instead. For delta above -20 the counter in +2 wraps within 0 to 19.
                    if ((animTable[base + 4] + ((delta / 2) << 7)) <= (cellData[index + 1] * 16) << 7) {
                        animTable[base + 2] = (animTable[base + 2] + 20 + delta) % 20;
                        animTable[base + 4] += (delta / 2) << 7;
                    } else {
                        switchMode = 1;
                    }
                    // The player's height follows the object, plus objectExtent for the player's
                    // horizontal position relative to x. Setting hit forces the overhead tile
                    // check below.
                    playerY = (y << 7) + animTable[base + 4] + objectExtent(kind, playerX - (x << 7));
                    hit = true;
                }
                break;

            case 11: {
                // Case 11 builds a reference point from two command bytes per axis. It counts as
                // away when more than 64 pixels beyond either side of the view, more than 16 above
                // it, or below ticks.
                int tx = (cellData[index + 7] << 7) + cellData[index + 2];
                int ty = (cellData[index + 8] << 7) + cellData[index + 3];
                int away = tx < cameraX - 64 || tx > viewRight + 64 || ty < cameraY - 16 ||
                           ty > viewBottom ? 1 : 0;
                // While command state +4 is 1, the offset in +3 moves by +5 per tick toward -8192
                // for direction 0 or toward 8192 for direction 1. At the limit, offset and state
                // are cleared only once the reference point is away.
                if (cellData[index + 4] == 1) {
                    if (cellData[index + 1] == 0 && animTable[base + 3] > -8192) {
                        animTable[base + 3] += animTable[base + 5];
                        break;
                    }
                    if (cellData[index + 1] == 1 && animTable[base + 3] < 8192) {
                        animTable[base + 3] += animTable[base + 5];
                        break;
                    }
                    if (away != 0) {
                        animTable[base + 3] = 0;
                        cellData[index + 4] = 0;
                    }
                }
                break;
            }
        }

        if (activeIndex == index) {
            if (hit && playerMode != 10) {
                // up is set for a positive speed, and down for phases 1 and 2. When they agree, or
                // the kind is 27, a tile 15 pixels (1920 >> 7) above the player whose flag is not
                // -1 sends the game to phase 4 and skips the detach step.
                int up = scaled > 0 ? 1 : 0;
                int down = (animTable[base + 1] == 1 || animTable[base + 1] == 2) ? 1 : 0;
                if (((up != 0 && down != 0) || (up == 0 && down == 0) || animTable[base + 0] == 27 ) &&
                    tileRef(tileAt(playerX >> 11, (playerY - 1920) >> 11)) != -1) {
                    hurtPlayer(4);
                    return;
                }
            }

            if (switchMode != 0) {
                // Detaching stores groundSpeed in airSpeedX, clears airSpeedY and switches to mode 7;
                // type 10 also calls clampAndMove.
                airSpeedX = groundSpeed;
                airSpeedY = 0;
                setMode(7);
                if (type == 10) {
                    clampAndMove();
                }
            }
        }
    }

    /**
     * Fills the 12-int record at slot for the command at index. Home (+11, +1) and position (+2,
     * +3) both start at x, y; the kind comes from cellData[index+1], the phase is 0, and +10 keeps
     * index. A new AnimationPlayer handle goes to +9, and updateEnemies runs at once.
     */
    private static void respawnEntity(int x, int y, int slot, int index) {
        enemies[slot + 1] = y;
        enemies[slot + 11] = x;
        enemies[slot + 2] = x;
        enemies[slot + 3] = y;
        byte kindByte = cellData[index + 1];
        enemies[slot + 0] = kindByte;
        enemies[slot + 6] = 0;
        enemies[slot + 10] = index;
        int frame = AnimationPlayer.allocate();
        // Each kind picks its starting animation and its counter +7. Kind 12 starts at 20, the
        // value its phase 2 restores, and kind 13 also gets a horizontal speed of 176. Other kinds
        // leave +4, +5 and +8 as the slot held them.
        switch (kindByte) {
            case 11:
                AnimationPlayer.play(frame, enemySprites[0]);
                enemies[slot + 7] = 0;
                break;
            case 12:
                enemies[slot + 7] = 20;
                AnimationPlayer.play(frame, enemySprites[4]);
                break;
            case 13:
                enemies[slot + 4] = 176;
                enemies[slot + 7] = 1;
                AnimationPlayer.play(frame, enemySprites[0]);
                break;
            case 14:
                AnimationPlayer.play(frame, enemySprites[3]);
                break;
            case 15:
                AnimationPlayer.play(frame, enemySprites[5]);
                break;
        }
        enemies[slot + 9] = frame;
        updateEnemies();
    }

    // Each object occupies 12 consecutive ints in enemies.
    private static void updateEnemies() {
        if (playerMode == 11) {
            return;
        }
        for (int idx = 0; idx < enemies.length; idx += 12) {
            int kind;
            if ((kind = enemies[idx + 0]) != -1) {
                int ox = enemies[idx + 2];
                int oy = enemies[idx + 3];
                // tx, ty and px, py are positions in 128-pixel blocks, while sx and sy are in
                // pixels.
                int tx = ox >> 14;
                int ty = oy >> 14;
                int sx = ox >> 7;
                int sy = oy >> 7;
                int px = playerX >> 14;
                int py = playerY >> 14;
                // A record is processed when it lies within 8 blocks of the player on both axes,
                // or when its 16-pixel box overlaps the view.
                if ((Math.abs(tx - px) <= 8 && Math.abs(ty - py) <= 8) ||
                    (sx + 16 >= cameraX && sx <= viewRight &&
                     sy + 16 >= cameraY && sy <= viewBottom)) {
                    int frameIdx = enemies[idx + 9];
                    int frameNo = AnimationPlayer.currentFrames[frameIdx];
                    DeviceImage sprite = AnimationPlayer.frames[frameIdx][frameNo];
                    // headOff is the sprite height in fixed point, used to find the bottom edge of
                    // kind 4.
                    int headOff = sprite.height << 7;
                    int hitIdx;
                    if (kind != 4 && playerMode != 10 &&
                        (hitIdx = probeWallScaled(sx, sy, sprite.width, sprite.height)) != -1) {
                        // In states 8, 6 and 13 a touched object is removed. The exception is a
                        // kind 12 in phase 2 while neither hurtInvulnerable nor invincible is set, which
                        // calls hurtPlayer(0) instead. In state 8 with non-negative airSpeedY, boost
                        // is cleared before the removal.
                        if (playerMode == 8 || playerMode == 6 || playerMode == 13) {
                            if (!(kind == 12 && enemies[idx + 6] == 2) ||
                                hurtInvulnerable ||
                                invincible) {
                                if (playerMode == 8 && airSpeedY >= 0) {
                                    landOrFall(false);
                                }
                                defeatEnemy(idx + 0, true);
                            } else {
                                hurtPlayer(0);
                            }
                        } else {
                            // In other states invincible removes the object. Without invincible or boost,
                            // contact calls hurtPlayer(0) and ends the loop, so later records are
                            // not processed this frame; with boost alone nothing happens.
                            if (invincible) {
                                defeatEnemy(idx + 0, true);
                            } else {
                                if (!hurtInvulnerable) {
                                    hurtPlayer(0);
                                    return;
                                }
                            }
                        }
                    }

                    switch (enemies[idx + 0]) {
                        case 4: {
                            // Kind 4 moves ballistically with gravity of 224 per tick on +5. While
                            // it is rising (speed at or below 0), continue skips the tile check.
                            AnimationPlayer.advance(frameIdx);
                            enemies[idx + 5] += 224;
                            enemies[idx + 2] += enemies[idx + 4];
                            enemies[idx + 3] += enemies[idx + 5];
                            int nx = enemies[idx + 2];
                            int ny = enemies[idx + 3];
                            if (enemies[idx + 5] <= 0) {
                                continue;
                            }
                            // The bottom edge is mapped to a tile and to a pixel row within that
                            // tile, from 0 to 15.
                            int ny2 = ny + headOff;
                            int bx = nx >> 11;
                            int by = ny2 >> 11;
                            int tileCode;
                            int tileVal = tileRef(tileCode = tileAt(bx, by));
                            int rowOff;
                            int within = (rowOff = (ny2 >> 7)) - (by << 4);
                            // For tile flags 0 to 12, reaching that tile's tileHeights row lifts
                            // the object just above the edge, e.g. row 12 with a limit of 9 lifts
                            // it 4 pixels. It then bounces with speeds -592 and -1280.
                            if (tileVal >= 0 && tileVal < 13 && within >= tileHeights[tileCode]) {
                                enemies[idx + 3] -= ((within - tileHeights[tileCode]) + 1) << 7;
                                enemies[idx + 4] = -592;
                                enemies[idx + 5] = -1280;
                                if (enemies[idx + 6] == 0) {
                                    AnimationPlayer.play(frameIdx, animFrames[2]);
                                }
                            }
                            break;
                        }

                        case 11: {
                            AnimationPlayer.advance(frameIdx);

                            int homeY = enemies[idx + 1];
                            int homeX = enemies[idx + 11];
                            switch (enemies[idx + 6]) {
                                case 0:
                                    // Kind 11 phase 0 waits until the counter +7 passes 10. From
                                    // then on it measures, each tick, the pixel distance from home
                                    // to the player, and launches only when both axes are within
                                    // 58 pixels.
                                    if (enemies[idx + 7]++ > 10) {
                                        int dx = (playerX - homeX) >> 7;
                                        int dy = (playerY - homeY) >> 7;
                                        int ax = dx;
                                        int ay = dy;
                                        if (ax < 0) {
                                            ax = -ax;
                                        }
                                        if (ay < 0) {
                                            ay = -ay;
                                        }
                                        enemies[idx + 4] = 0;
                                        enemies[idx + 5] = 0;
                                        // Horizontal speed is 1024 when more than 29 pixels away
                                        // and 512 otherwise, signed toward the player. Vertically
                                        // the same holds, except that in the near band it heads
                                        // down only when the player is more than 8 pixels below.
                                        if (ay < 59 && ax < 59) {
                                            if (ax > 29) {
                                                if (dx > 0) {
                                                    enemies[idx + 4] = 1024;
                                                } else {
                                                    enemies[idx + 4] = -1024;
                                                }
                                            } else if (dx > 0) {
                                                enemies[idx + 4] = 512;
                                            } else {
                                                enemies[idx + 4] = -512;
                                            }
                                            if (ay > 29) {
                                                if (dy > 0) {
                                                    enemies[idx + 5] = 1024;
                                                } else {
                                                    enemies[idx + 5] = -1024;
                                                }
                                            } else if (dy - 8 > 0) {
                                                enemies[idx + 5] = 512;
                                            } else {
                                                enemies[idx + 5] = -512;
                                            }
                                            enemies[idx + 6]++;
                                            if (dx > 0) {
                                                AnimationPlayer.play(frameIdx, enemySprites[1]);
                                            } else {
                                                AnimationPlayer.play(frameIdx, enemySprites[0]);
                                            }
                                        }
                                    }
                                    break;

                                case 1:
                                    // Phase 1 moves, then measures the pre-move position ox, oy
                                    // from home. Beyond 30 pixels on either axis it resets the
                                    // counter and pauses in phase 2.
                                    enemies[idx + 2] += enemies[idx + 4];
                                    enemies[idx + 3] += enemies[idx + 5];
                                    int dx = (homeX - ox) >> 7;
                                    int dy;
                                    if ((dy = (homeY - oy) >> 7) < 0) {
                                        dy = -dy;
                                    }
                                    if (dx < 0) {
                                        dx = -dx;
                                    }
                                    if (dy > 30 || dx > 30) {
                                        enemies[idx + 7] = 0;
                                        enemies[idx + 6]++;
                                    }
                                    break;

                                case 2:
                                    // Phase 2 waits until the counter passes 20, which takes 22
                                    // ticks, then reverses both speeds so the object heads home.
                                    if (enemies[idx + 7]++ > 20) {
                                        enemies[idx + 5] = -enemies[idx + 5];
                                        enemies[idx + 4] = -enemies[idx + 4];
                                        enemies[idx + 6]++;
                                    }
                                    break;

                                case 3:
                                    enemies[idx + 2] += enemies[idx + 4];
                                    enemies[idx + 3] += enemies[idx + 5];
                                    int dxx = (homeX - ox) >> 7;
                                    int dyy;
                                    if ((dyy = (homeY - oy) >> 7) < 0) {
                                        dyy = -dyy;
                                    }
                                    if (dxx < 0) {
                                        dxx = -dxx;
                                    }
                                    // dxx and dyy are absolute, so this holds only when both
                                    // shifted differences are 0, i.e. home lies 0 to 127 units
                                    // past the pre-move position. The object then snaps to home
                                    // and restarts phase 0.
                                    if (dyy <= 0 && dxx <= 0) {
                                        enemies[idx + 3] = homeY;
                                        enemies[idx + 2] = enemies[idx + 11];
                                        enemies[idx + 7] = 0;
                                        enemies[idx + 6] = 0;
                                    }
                                    break;
                            }
                            break;
                        }

                        case 12:
                            AnimationPlayer.advance(frameIdx);
                            // Kind 12 phase 0 aims horizontally at 208 toward the player, but
                            // turns back once it is more than 64 pixels (8192) from home on that
                            // side, and plays the matching animation. Vertical speed is 17 shifted
                            // by MainCanvas.randomInt(4), signed toward the player.
                            switch (enemies[idx + 6]) {
                                case 0: {
                                    int dx;
                                    if ((dx = (playerX - ox) >> 7) < 0) {
                                        if (ox >= enemies[idx + 11] - 8192) {
                                            enemies[idx + 4] = -208;
                                            AnimationPlayer.play(frameIdx, enemySprites[4]);
                                        } else {
                                            enemies[idx + 4] = 208;
                                            AnimationPlayer.play(frameIdx, enemySprites[5]);
                                        }
                                    } else if (ox > enemies[idx + 11] + 8192) {
                                        enemies[idx + 4] = -208;
                                        AnimationPlayer.play(frameIdx, enemySprites[4]);
                                    } else {
                                        enemies[idx + 4] = 208;
                                        AnimationPlayer.play(frameIdx, enemySprites[5]);
                                    }
                                    int dy;
                                    if ((dy = (playerY - oy) >> 7) < 0) {
                                        enemies[idx + 5] = -17 << MainCanvas.randomInt(4);
                                    } else {
                                        enemies[idx + 5] = 17 << MainCanvas.randomInt(4);
                                    }
                                    enemies[idx + 6]++;
                                    break;
                                }

                                case 1: {
                                    // Phase 1 moves. While the object is more than 40 pixels from
                                    // the player horizontally, +7 drops each tick, and below 0 it
                                    // enters phase 2 with +8 at 10. Beyond 60 pixels it goes
                                    // straight back to phase 0 to re-aim, overriding phase 2.
                                    enemies[idx + 2] += enemies[idx + 4];
                                    enemies[idx + 3] += enemies[idx + 5];
                                    int dx;
                                    if ((dx = (playerX - ox) >> 7) < 0) {
                                        dx = -dx;
                                    }
                                    if (dx > 40) {
                                        enemies[idx + 7]--;
                                        if (enemies[idx + 7] < 0) {
                                            enemies[idx + 7] = 0;
                                            enemies[idx + 8] = 10;
                                            enemies[idx + 6] = 2;
                                        }
                                        if (dx > 60) {
                                            enemies[idx + 6] = 0;
                                        }
                                    }
                                    break;
                                }

                                case 2:
                                    // Phase 2 counts +8 down from 10 and bumps +7 each time +8
                                    // goes below 0. After three rounds (33 ticks) +7 exceeds 2,
                                    // the object returns to phase 0, and +7 is reset to 20.
                                    enemies[idx + 8]--;
                                    if (enemies[idx + 8] < 0) {
                                        enemies[idx + 8] = 10;
                                        enemies[idx + 7]++;
                                        if (enemies[idx + 7] > 2) {
                                            enemies[idx + 6] = 0;
                                            enemies[idx + 7] = 20;
                                        }
                                    }
                                    break;
                            }
                            break;

                        case 13:
                            switch (enemies[idx + 6]) {
                                case 0:
                                    // Kind 13 phase 0 patrols horizontally. edge is the tile
                                    // column of the leading side, and the tested tile lies 8
                                    // pixels (1024) below the sprite's bottom.
                                    int w = sprite.width << 7;
                                    int h = sprite.height << 7;
                                    enemies[idx + 2] += enemies[idx + 4];
                                    int nx = enemies[idx + 2];
                                    int edge;
                                    if (enemies[idx + 4] < 0) {
                                        edge = nx >> 11;
                                    } else {
                                        edge = (nx + w - 1) >> 11;
                                    }
                                    int tileCode;
                                    int tileVal;
                                    int changed;
                                    // Any flag other than 1 there stops the step and reverses the
                                    // speed. Moving left, the object is placed at the right side
                                    // of that column; moving right, its right side is placed at
                                    // the column's left side.
                                    if ((changed = ((tileVal = tileRef(tileCode = tileAt(edge, oy + h + 1024 >> 11))) != 1 ? 1 : 0)) != 0) {
                                        if (enemies[idx + 4] < 0) {
                                            enemies[idx + 2] = (edge + 1) << 11;
                                        } else {
                                            enemies[idx + 2] = ((edge << 4) - sprite.width) << 7;
                                        }
                                        enemies[idx + 4] = -enemies[idx + 4];
                                    }
                                    // A player within frameOffsetPx to the left of the new position
                                    // starts phase 1.
                                    if (playerX > nx - frameOffsetPx(idx) && playerX < nx) {
                                        enemies[idx + 6] = 1;
                                    }
                                    break;

                                case 1:
                                    // Phase 1 counts +7 up to 8 and phase 2 counts it back down to
                                    // 2. It then repeats phase 1 while the player is still in
                                    // range of the pre-move ox, or returns to patrol.
                                    if (enemies[idx + 7] < 8) {
                                        enemies[idx + 7]++;
                                        break;
                                    }
                                    enemies[idx + 6] = 2;
                                    break;

                                case 2:
                                    if (enemies[idx + 7] > 2) {
                                        enemies[idx + 7]--;
                                        break;
                                    }
                                    if (playerX > ox - frameOffsetPx(idx) && playerX < ox) {
                                        enemies[idx + 6] = 1;
                                    } else {
                                        enemies[idx + 6] = 0;
                                    }
                                    break;
                            }

                            // In every phase outside state 10, a box of width frameOffset to the
                            // left of the sprite is hit-tested. invincible removes the object;
                            // otherwise, without boost, it calls hurtPlayer(0).
                            if (playerMode != 10) {
                                int look = frameOffset(idx);
                                int hitCheck;
                                if ((hitCheck = probeWallScaled(sx - look, sy, look, sprite.height)) != -1) {
                                    if (invincible) {
                                        defeatEnemy(idx + 0, true);
                                        break;
                                    }
                                    if (!hurtInvulnerable) {
                                        hurtPlayer(0);
                                    }
                                }
                            }
                            break;

                        case 14:
                            switch (enemies[idx + 6]) {
                                case 0:
                                    // Kind 14 idles with offsets 0 and 8 until the player is
                                    // within 48 pixels to its left, and between 16 pixels above
                                    // and 32 pixels below its position.
                                    enemies[idx + 7] = 0;
                                    enemies[idx + 8] = 8;
                                    if (playerX > ox - 6144 &&
                                        playerX < ox &&
                                        playerY > oy - 2048 &&
                                        playerY < oy + 4096) {
                                        enemies[idx + 6] = 1;
                                        enemies[idx + 7] = 0;
                                        enemies[idx + 8] = 0;
                                    }
                                    break;

                                case 1: {
                                    // Phase 1 moves the offset 4 pixels left per tick and adds (4
                                    // * getCos(offset * 4)) >> 10 to the vertical offset. A box
                                    // twice the width of enemySprites[4][0] calls hurtPlayer(0) on
                                    // contact when neither boost nor invincible is set.
                                    enemies[idx + 7] -= 4;
                                    enemies[idx + 8] += 4 * getCos(enemies[idx + 7] * 4) >> 10;
                                    int hitOther;
                                    if ((hitOther = probeWallScaled(sx + enemies[idx + 7], sy + enemies[idx + 8], 2 * enemySprites[4][0].width, enemySprites[4][0].height)) != -1 &&
                                        !hurtInvulnerable &&
                                        !invincible) {
                                        hurtPlayer(0);
                                    }
                                    int rx = sx + enemies[idx + 7] - cameraX;
                                    int ry = sy + enemies[idx + 8] - cameraY;
                                    // Leaving the 128-pixel square measured from the camera origin
                                    // sets phase 2, which has no case, so the switch does nothing
                                    // further for this object.
                                    if (rx < 0 || rx > 128 || ry < 0 || ry > 128) {
                                        enemies[idx + 6] = 2;
                                    }
                                    break;
                                }
                            }
                            break;

                        case 15:
                            switch (enemies[idx + 6]) {
                                case 0:
                                    // Kind 15 mirrors kind 14 to the right. Its offset starts at
                                    // the width of enemySprites[3][0], it triggers for a player
                                    // within 48 pixels to its right, and its box is sized from
                                    // enemySprites[6][0].
                                    enemies[idx + 7] = enemySprites[3][0].width;
                                    enemies[idx + 8] = 8;
                                    if (playerX < ox + 6144 &&
                                        playerX > ox &&
                                        playerY > oy - 2048 &&
                                        playerY < oy + 4096) {
                                        enemies[idx + 6] = 1;
                                        enemies[idx + 7] = enemySprites[3][0].width;
                                        enemies[idx + 8] = 0;
                                    }
                                    break;

                                case 1: {
                                    enemies[idx + 7] += 4;
                                    enemies[idx + 8] += 4 * getCos(enemies[idx + 7] * 4) >> 10;
                                    int hitOther;
                                    if ((hitOther = probeWallScaled(sx + enemies[idx + 7], sy + enemies[idx + 8], 2 * enemySprites[6][0].width, enemySprites[6][0].height)) != -1 &&
                                        !hurtInvulnerable &&
                                        !invincible) {
                                        hurtPlayer(0);
                                    }
                                    int rx = sx + enemies[idx + 7] - cameraX;
                                    int ry = sy + enemies[idx + 8] - cameraY;
                                    if (rx < 0 || rx > 128 || ry < 0 || ry > 128) {
                                        enemies[idx + 6] = 2;
                                    }
                                    break;
                                }
                            }
                            break;
                    }
                } else {
                    // Records far from the player and outside the view are passed to defeatEnemy
                    // with false.
                    defeatEnemy(idx, false);
                }
            }
        }
    }

/*
 * Runs one game session as static state. runStateMachine is called once per tick, and while
 * playing (state 2) updateFrame moves the player, advances timers and sprites, checks the tile
 * under the player, moves particles and places the camera, in that order. Positions are fixed
 * point with 7 fraction bits, so >>7 gives pixels and >>11 gives 16-pixel tiles. Play starts in
 * state 3 and runs in state 2; states 4 and 5 wait at least 3 seconds; state 6 is a 2-second pause
 * before play resumes. The dirty flags are only ever set to true in this file.
 */

  /**
   * Walks the entity record at entityIdx: slot 7 picks the column. With frame widths 16 and 24 and
   * slot value 5, the result is 24 + 3 * 16 = 72.
   */
  private static int frameOffset(final int entityIdx) {
    final int v1 = enemySprites[1][0].width;
    final int v2 = enemySprites[2][0].width;
    final int v3 = enemies[entityIdx + 7] - 2;
    return v2 + v3 * v1;
  }

  private static int frameOffsetPx(final int entityIdx) {
    // Addition binds tighter than the shift, so this is (32 + offset) << 7, a pixel count turned
    // into fixed point; 72 gives 104 << 7 = 13312.
    return 32 + frameOffset(entityIdx) << 7;
  }

  /**
   * The record at entityIdx keeps its state in slot 0 (4 active, -1 removed), position in 2 and 3,
   * velocity in 4 and 5, sprite index in 9 and command slot in 10.
   */
  private static void defeatEnemy(final int entityIdx, final boolean active) {
    if (active) {
      cellData[4 + enemies[entityIdx + 10]] = 2;
      enemies[entityIdx + 0] = 4;
      enemies[entityIdx + 6] = 0;
      enemies[entityIdx + 4] = 0;
      // Sets an upward speed of 1280 >> 7 = 10 pixels per frame.
      enemies[entityIdx + 5] = -1280;
      final int cmdIdx = enemies[entityIdx + 9];
      final int frameIdx = AnimationPlayer.currentFrames[cmdIdx];
      final DeviceImage cell = AnimationPlayer.frames[cmdIdx][frameIdx];
      final int w = cell.width << 7;
      final int h = cell.height << 7;
      // Moves the entity by a quarter of the frame size; a 16-pixel frame gives 1024 - 512 = 512,
      // which is 4 pixels.
      enemies[entityIdx + 2] += (w >> 1) - (w >> 2);
      enemies[entityIdx + 3] += (h >> 1) - (h >> 2);
      AnimationPlayer.play(cmdIdx, animFrames[1]);
      // Each activation adds the next comboScores entry. Past the end, the index is held on the
      // last entry, so later activations keep adding that value.
      score += comboScores[comboCount++];
      scoreDirty = true;
      if (comboCount == comboScores.length) {
        --comboCount;
      }
    } else {
      enemies[entityIdx + 0] = -1;
      AnimationPlayer.remove(enemies[entityIdx + 9]);
    }
  }

  private static void checkHazardTiles() {
    // Only runs on level 1 while no boost is active and the player is not riding a platform.
    if ((playerMode >= 7 && playerMode != 13) || levelId != 1 || hurtInvulnerable || activeIndex != -1) {
      return;
    }
    final int tile = tileAt(playerX >> 11, playerY >> 11);
    if (tile == 30 || tile == 31) {
      hurtPlayer(0);
    }
  }

  private static void updateParticles() {
    // When the effect timer runs out, the whole set is dropped by setting the count to zero; the
    // slot data is left as it is.
    if (--lostRingTimer == 0) {
      lostRingCount = 0;
      return;
    }
    final int scroll = ringHeight << 7;
    for (int i = 0; i <= lastLostRing; i += 4) {
      int px = lostRings[i];
      final int py = lostRings[i + 1];
      if (py == 0) {
        continue;
      }
      int vx = lostRings[i + 2];
      // Gravity adds 112, a little under one pixel per frame, to the fall speed every frame.
      int vy = lostRings[i + 3] + 112;
      int nx = px + vx;
      int ny = py + vy;
      int txOld;
      int txNew;
      if (vx > 0) {
        // The scroll offset is added to the column only when moving right.
        txOld = px + scroll >> 11;
        txNew = nx + scroll >> 11;
      } else {
        txOld = px >> 11;
        txNew = nx >> 11;
      }
      final int tyOld = py + scroll >> 11;
      final int tyNew = ny + scroll >> 11;
      boolean die = false;
      int cls;
      // Tile classes 0 to 12 count as solid.
      if ((cls = tileRef(tileAt(txNew, tyNew))) >= 0 && cls < 13) {
        if (tyNew > tyOld) {
          // The particle bounces back with 3/4 of its speed; vy 400 becomes -(200 + 100) = -300. A
          // rebound between -127 and -1 (for example vy 160 gives -120) removes the particle
          // instead.
          vy = -((vy >> 1) + (vy >> 2));
          ny = (tyNew << 11) - scroll;
          if (vy < 0 && vy > -128) {
            die = true;
          }
        } else if (txNew > txOld && tyNew == tyOld) {
          vx = -vx;
          nx = px;
        } else if (txNew < txOld) {
          vx = -vx;
          nx = px;
        }
      }
      final int cxMin = playerX - 1152 - scroll;
      final int cxMax = playerX + 768;
      final int cyMin = playerY - 1920 - scroll;
      final int cyMax = playerY - 128;
      // While lostRingTimer is above 45 the particles can't be picked up, so new particles fly clear
      // of the player before they can be collected.
      final int n = (lostRingTimer > 45) ? 1 : 0;
      if (die) {
        lostRings[i + 1] = 0;
        --lostRingCount;
      } else if (n == 0 && nx > cxMin && nx < cxMax && ny > cyMin && ny < cyMax) {
        setRings(rings + 1);
        lostRings[i + 1] = 0;
        --lostRingCount;
      } else {
        lostRings[i] = nx;
        lostRings[i + 1] = ny;
        lostRings[i + 2] = vx;
        lostRings[i + 3] = vy;
      }
    }
  }

  private static void setRings(final int newScore) {
    if (newScore > rings) {
      // Adds one life for each multiple of 100 crossed; rings going from 95 to 105 gives 1 - 0
      // = 1. Lowering the value never takes any back.
      lives += newScore / 100 - rings / 100;
      livesDirty = true;
    }
    rings = newScore;
    ringsDirty = true;
    needsRedraw = true;
  }

  private static void triggerEvent(final int event) {
    // Event 1 sets invincible for 175 frames, counted down in updateTimers. Unknown event numbers do
    // nothing.
    switch (event) {
      case 0:
        setRings(rings + 10);
        break;
      case 1:
        invincible = true;
        invincibleTimer = 175;
        break;
      case 2:
        hasShield = true;
        break;
      case 3:
        lives++;
        livesDirty = true;
        needsRedraw = true;
        break;
    }
  }

  // Approximates sqrt(dx * dx + dy * dy) as max + 5/16 * min.
  private static int approxDistance(int dx, int dy) {
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    if (dy < dx) {
      final int tmp = dx;
      dx = dy;
      dy = tmp;
    }
    // For dx 30 and dy 40 this gives 40 + (150 >> 4) = 49, against the true 50.
    return dy + (5 * dx >> 4);
  }

  private static void adjustTilt(final int dir) {
    // Each direction steps only while lookOffset has not crossed to the other side. The steps stop
    // at -21 (from -18) and at 30 (from 27).
    if (dir == 0) {
      if (lookOffset <= 0 && lookOffset > -19) {
        lookOffset -= 3;
      }
    } else if (lookOffset >= 0 && lookOffset < 28) {
      lookOffset += 3;
    }
  }

  private static void saveRowMark() {
    jumpStartRow = playerY >> 7;
  }

  private static void updateScrollOffset() {
    if (jumpStartRow == 0) {
      return;
    }
    // Camera Y without tilt, rise or offset, matching the formula in updateCamera.
    int stored = (playerY >> 7) - 39 - 16;
    if (levelId == 2) {
      stored = (playerY >> 7) - 58 - 16;
    }
    // Keeps the current camera position as an offset, so dropping the mark does not make the
    // camera jump; updateCamera then eases it away.
    cameraEaseY = cameraY - stored;
    jumpStartRow = 0;
  }

  private static void updateCamera() {
    // While key 2 or key 16 is held, its tilt stays in place; otherwise it returns to 0 by 3 per
    // frame.
    if (lookOffset > 0 && !MainCanvas.isKeyDown(2)) {
      lookOffset -= 3;
      if (lookOffset < 0) {
        lookOffset = 0;
      }
    } else if (lookOffset < 0 && !MainCanvas.isKeyDown(16)) {
      lookOffset += 3;
      if (lookOffset > 0) {
        lookOffset = 0;
      }
    }
    if (cameraEaseY > 0) {
      cameraEaseY -= 10;
      if (cameraEaseY < 0) {
        cameraEaseY = 0;
      }
    } else if (cameraEaseY < 0) {
      cameraEaseY += 10;
      if (cameraEaseY > 0) {
        cameraEaseY = 0;
      }
    }
    int extra = 0;
    if (jumpStartRow != 0) {
      final int rowNow = playerY >> 7;
      // Rows the player has risen since the mark, capped at 19. Falling below the mark clears the
      // mark.
      extra = jumpStartRow - rowNow;
      if (extra > 19) {
        extra = 19;
      } else if (extra < 0) {
        extra = 0;
        jumpStartRow = 0;
      }
    }
    // Centers the player in the 128-pixel view; vertically the player sits 55 pixels from the top,
    // or 74 on level 2.
    cameraX = (playerX >> 7) - 64;
    if (levelId == 2) {
      cameraY = (playerY >> 7) - 58 - 16 + lookOffset + extra + cameraEaseY;
    } else {
      cameraY = (playerY >> 7) - 39 - 16 + lookOffset + extra + cameraEaseY;
    }
    // Only the top-left corner is kept inside the map.
    if (cameraX < 0) {
      cameraX = 0;
    } else if (cameraX >= maxCameraX) {
      cameraX = maxCameraX - 1;
    }
    if (cameraY < 0) {
      cameraY = 0;
    } else if (cameraY >= maxCameraY) {
      cameraY = maxCameraY - 1;
    }
    viewRight = cameraX + 128 - 1;
    viewBottom = cameraY + 78 - 1;
  }

  private static void updateTimers() {
    if (progress == 5) {
      // When a stage is cleared, it scores rings * 100 and takes timeBonus from the first (seconds,
      // bonus) pair whose time has not yet been reached. With 45000 ms and a pair (60, 5),
      // timeBonus is 5000. If no pair matches, timeBonus keeps its old value.
      ringBonus = rings * 100;
      final long t = elapsedMillis;
      for (int i = 0; i < bonusTable.length; i += 2) {
        if (t < bonusTable[i] * 1000) {
          timeBonus = bonusTable[i + 1] * 1000;
          return;
        }
      }
      return;
    }
    if (hurtInvulnerable && --hurtTimer == 0) {
      hurtInvulnerable = false;
    }
    if (invincible && --invincibleTimer == 0) {
      invincible = false;
    }
    // After 1,200,000 ms (20 minutes) the session times out once, unless playerMode is 12.
    if (elapsedMillis > 1200000L && !timedOut && playerMode != 12) {
      timedOut = true;
      hurtPlayer(4);
      clockDirty = true;
      needsRedraw = true;
    } else {
      if (timerMark == -1L) {
        timerMark = System.currentTimeMillis();
      }
      final long delta;
      // A gap of one second or more between frames, such as a pause, is not counted as play time.
      if ((delta = System.currentTimeMillis() - timerMark) < 1000L) {
        elapsedMillis += delta;
      } else {
        timerMark = -1L;
      }
      timerMark = System.currentTimeMillis();
    }
    final long slot;
    // Requests a redraw each time a new 900 ms slot starts, until the session times out.
    if ((slot = System.currentTimeMillis() / 900L) != startTicks && !timedOut) {
      clockDirty = true;
      needsRedraw = true;
      startTicks = slot;
    }
    if (scoreDirty) {
      // The remainder drops only when score has passed a multiple of 50000. Going from 49900 to
      // 50100 gives 49900 > 100, so one life is added.
      if (lastScore % 50000 > score % 50000) {
        lives++;
        livesDirty = true;
        needsRedraw = true;
      }
      lastScore = score;
    }
  }

  private static void updateFrame() {
    lastWorldX = playerX;
    lastWorldY = playerY;
    // The position is saved before update() so the previous frame's position is still known
    // afterwards.
    update();
    updateTimers();
    // With playerMode at 11, only movement and timers run; tiles, sprites, particles and camera stay
    // frozen.
    if (playerMode == 11) {
      return;
    }
    refreshVisibleTiles();
    updateEnemies();
    checkHazardTiles();
    if (lostRingCount > 0) {
      updateParticles();
    }
    updateCamera();
  }

  public static void runStateMachine() {
    switch (progress) {
      // Cases 0 and 1 leave the switch and fall into the pause at the end, which moves to state 6.
      case 0:
        lives = 3;
        score = 0;
        lastScore = 0;
        checkpointRecord = 0;
        break;
      case 1:
        break;
      case 2:
        if (Menu.cheatsEnabled) {
          // Keys 50 and 52 add 2 or 4. Any entry that does not match cheatSequence clears the
          // history, and six matching entries jump straight to the stage-clear state.
          if (MainCanvas.wasKeyPressed(1)) {
            cheatKeys.addElement(new Integer(2));
          } else if (MainCanvas.wasKeyPressed(4)) {
            cheatKeys.addElement(new Integer(4));
          }
          for (int i = 0; i < cheatKeys.size(); ++i) {
            if (((Integer) cheatKeys.elementAt(i)).intValue() != cheatSequence[i]) {
              cheatKeys.removeAllElements();
            }
          }
          if (cheatKeys.size() == 6) {
            waitStart = System.currentTimeMillis();
            progress = 5;
            cheatKeys.removeAllElements();
          }
        }
        if (MainCanvas.wasKeyPressed(128)) {
          MainCanvas.instance.returnToMenu(true, false);
          return;
        }
        updateFrame();
        return;
      // Starts play; from here the tick runs frames in state 2.
      case 3:
        startLevel(true);
        progress = 2;
        return;
      case 4:
        // Waits at least 3 seconds, unless key 16 or key 32 ends the wait early.
        if (System.currentTimeMillis() - waitStart <= 3000L && !MainCanvas.wasKeyPressed(16) && !MainCanvas.wasKeyPressed(32)) {
          return;
        }
        // After a timeout with lives left, play starts again; otherwise the menu is shown.
        if (timedOut && lives > 0) {
          timedOut = false;
          progress = 3;
          return;
        }
        progress = 0;
        MainCanvas.instance.returnToMenu(false, false);
        return;
      case 5:
        if (System.currentTimeMillis() - waitStart <= 3000L && !MainCanvas.wasKeyPressed(16) && !MainCanvas.wasKeyPressed(32)) {
          return;
        }
        GameView.dispatch(1);
        checkpointRecord = 0;
        // The last stage of level 2 ends the game in the menu instead of loading a stage.
        if (levelId == 2 && currentAct == GameConstants.stagesPerLevel[levelId] - 1) {
          MainCanvas.instance.returnToMenu(false, true);
          return;
        }
        score += ringBonus + timeBonus;
        try {
          boolean landed = false;
          // The last stage of a level moves on to stage 0 of the next level; any other stage moves
          // to the next stage of the same level.
          if (currentAct == GameConstants.stagesPerLevel[levelId] - 1) {
            final int l = levelId + 1;
            releaseLevel(1);
            landed = loadLevel(l, 0);
          } else {
            final int c = currentAct + 1;
            releaseLevel(2);
            landed = loadLevel(levelId, c);
          }
          // On success the state is set to 1 and the method calls itself. Case 1 then falls into
          // the pause, so the new stage starts in state 6.
          if (landed) {
            progress = 1;
            runStateMachine();
          }
          return;
        } catch (Exception ex) {
          return;
        }
      case 6:
        // After 2 seconds play resumes. Keys are cleared first, so presses made during the pause
        // have no effect.
        if (System.currentTimeMillis() - frameStamp > 2000L) {
          progress = 2;
          MainCanvas.resetInput();
          loading = false;
        }
        return;
      default:
        return;
    }
    startLevel(false);
    frameStamp = System.currentTimeMillis();
    progress = 6;
  }

  private static int getSin(int angle) {
    // Brings the angle into 0 to 359. -370 becomes -10 and then 350; -360 is not below -360 and
    // becomes 0.
    if (angle >= 360) {
      angle %= 360;
    } else if (angle < 0) {
      if (angle < -360) {
        angle %= 360;
      }
      angle += 360;
    }
    return angleTable[angle];
  }

  private static int getCos(int angle) {
    // Cosine is the sine table shifted by 90 degrees.
    angle += 90;
    if (angle >= 360) {
      angle %= 360;
    } else if (angle < 0) {
      if (angle < -360) {
        angle %= 360;
      }
      angle += 360;
    }
    return angleTable[angle];
  }

  /**
   * Moves one platform through its 7-int record in animTable (kind, phase, moved flag, X and Y
   * offset, X and Y speed). In phase 0 it speeds up toward axis pixels, up to limit, and brakes
   * once it is within slack of the target. When its speed reaches 0 it switches to phase 1 and
   * travels back toward 0. A player riding it is carried along.
   */
  private static boolean movePlatform(final int baseX, final int baseY, final int axis, final int slot, final int accel, final int limit, final int slack) {
    final int off = cellData[5 + slot] * 7;
    final int kind = animTable[off];
    final int behavior = behaviorType[kind];
    boolean landed = false;
    // Turns the pixel distance into fixed point; a negative axis makes the platform travel the
    // other way.
    final int target = axis << 7;
    final int cur;
    final int speed;
    // These behaviors read the vertical offset and speed.
    if (behavior == 2 || behavior == 6 || behavior == 7 || behavior == 8|| behavior == 26) {
      cur = animTable[off + 4];
      speed = animTable[off + 6];
    } else {
      cur = animTable[off + 3];
      speed = animTable[off + 5];
    }
    if (activeIndex == slot) {
      if (behavior == 3) {
        playerX = ((playerX & 0xFFFFFF80) | (cur & 0x7F));
      } else {
        playerY = ((playerY & 0xFFFFFF80) | (cur & 0x7F));
      }
    }
    int newPos = 0;
    int newSpd = 0;
    if (target > 0) {
      int spd = speed;
      if (animTable[off + 1] == 0) {
        if (cur > target - slack) {
          if ((spd -= accel) <= 0) {
            spd = 0;
            animTable[off + 1] = 1;
          }
        } else if (spd < limit && (spd += accel) > limit) {
          spd = limit;
        }
      } else if (cur <= slack) {
        if ((spd += accel) > 0) {
          spd = 0;
          if (behavior == 6 && activeIndex != slot) {
            if (behavior == 6 && cellData[1 + slot] > 0) {
              cellData[4 + slot] = 0;
            }
          } else {
            animTable[off + 1] = 0;
          }
        }
      } else if (kind == 26) {
        if (spd > -4 * limit && (spd -= 4 * accel) < -4 * limit) {
          spd = -4 * limit;
        }
      } else if (spd > -limit && (spd -= accel) < -limit) {
        spd = -limit;
      }
      // Keeps the offset between 0 and target and takes the overshoot off the speed, so the next
      // frame starts from the edge.
      if ((newPos = cur + spd) > target) {
        spd -= newPos - target;
        newPos = target;
      }
      if (newPos < 0) {
        spd -= newPos;
        newPos = 0;
      }
      newSpd = spd;
    } else {
      int spd2 = speed;
      if (animTable[off + 1] == 0) {
        if (cur < target + slack) {
          if ((spd2 += accel) >= 0) {
            spd2 = 0;
            animTable[off + 1] = 1;
          }
        } else if (spd2 > -limit && (spd2 -= accel) < -limit) {
          spd2 = -limit;
        }
      } else if (cur >= -slack) {
        if ((spd2 -= accel) < 0) {
          spd2 = 0;
          // A behavior 6 platform with no rider stays in phase 1 at rest and clears its command
          // flag when cellData[1 + slot] is negative.
          if (behavior == 6 && activeIndex != slot) {
            if (behavior == 6 && cellData[1 + slot] < 0) {
              cellData[4 + slot] = 0;
            }
          } else {
            animTable[off + 1] = 0;
          }
        }
      } else if (kind == 26) {
        if (spd2 < 4 * limit && (spd2 += 4 * accel) > 4 * limit) {
          spd2 = 4 * limit;
        }
      } else if (spd2 < limit && (spd2 += accel) > limit) {
        spd2 = limit;
      }
      if ((newPos = cur + spd2) < target) {
        spd2 -= newPos - target;
        newPos = target;
      }
      if (newPos > 0) {
        spd2 -= newPos;
        newPos = 0;
      }
      newSpd = spd2;
    }
    if (behavior == 2 || behavior == 6 || behavior == 7 || behavior == 8 || behavior == 26) {
      animTable[off + 4] = newPos;
      animTable[off + 6] = newSpd;
      if (activeIndex == slot) {
        // A rider on a vertical platform is placed at the platform height plus objectExtent at the
        // player's distance along the platform.
        playerY = (baseY << 7) + newPos + objectExtent(kind, playerX - (baseX << 7));
      }
      if (animTable[off + 0] == 6 || animTable[off + 0] == 26) {
        landed = true;
      }
    } else {
      animTable[off + 3] = newPos;
      animTable[off + 5] = newSpd;
      if (activeIndex == slot) {
        final int nx = playerX + newSpd;
        final int dir = (newSpd > 0) ? 1 : -1;
        final int res;
        // If the carried player would hit something (result 0 or 1), the player is released into
        // mode 7 or 8 and the method returns false before moving them.
        if ((res = moveCheck(nx, playerY, dir, 0, true)) == 0 || res == 1) {
          activeIndex = -1;
          if (playerMode == 6) {
            setMode(8);
          } else {
            setMode(7);
          }
          airSpeedY = 0;
          airSpeedX = 0;
          clampAndMove();
          animTable[off + 2] = 1;
          return false;
        }
        playerX = nx;
      }
    }
    animTable[off + 2] = 1;
    return landed;
  }

  // Draws again while nextInt() lands in the range that would overflow the modulo.
  private static int randomInt(final int bound) {
    int raw;
    int result;
    do {
      result = ((raw = random.nextInt()) % bound);
    } while (raw - result + (bound - 1) < 0);
    return result;
  }
}
