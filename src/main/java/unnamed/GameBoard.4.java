/*
 * Moves a player over a tile map kept entirely in static state. Ground movement follows per-tile
 * floor height profiles, riding an object follows that object's own profile, and airborne movement
 * steps the player cell by cell with collision probes. Positions are fixed-point: 2048 units to a
 * map cell, and 128 units to each of a cell's 16 height columns. updateMovement, stepSegment and
 * clampAndMove each move the player in one kind of state, while tryLockTile and spawnObject put it
 * onto a tile or an object. moveCheck and probeWall answer collision queries through tileAt and
 * tileRef, and every method shares playerX/playerY, gridTop, fallCounter, highScore and
 * activeIndex.
 */
package unnamed;

/**
 * Play field: tile map, player movement and collision against tiles and objects.
 */
public final class GameBoard implements GameConstants {
    public static int status = 0;
    /**
     * Tile ids in pairs: tileAt and objectTile read index entry*2 plus the column parity, so one
     * map entry names two side-by-side cells.
     */
    private static byte[] tileCodes;
    /**
     * Map entries in blocks of 32 shorts, each block covering 8x8 cells with 4 shorts per row and
     * 2 cells per short; blockIndex picks the block for each 8x8 region.
     */
    private static short[] tileMap;
    private static short[] blockIndex;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Column limit: tileAt looks up columns at or past it two columns further back.
     */
    private static int baseLevel;
    /**
     * Number of map rows: tileAt returns -2 at or past it, and clampAndMove ends the run on the
     * last row.
     */
    private static int tileRowCount;
    private static final int[][] colorPairs = {{2621483, 2621483}, {3632, 3632}, {2181631, 2181631}};
    private static int cameraX;
    private static int cameraY;
    private static int scrollX;
    public static int missed;
    public static int scrollY;
    private static MapCell[][] cellGrid;
    private static int distanceAccum;
    private static int bonus2;
    /**
     * Player position in fixed-point units; >>11 gives the map cell and >>7 gives the height
     * column.
     */
    private static int playerX;
    private static int playerY;
    /**
     * Previous position, used by spawnObject to tell whether the player was above an object's
     * surface before this move.
     */
    private static int lastWorldX;
    private static int lastWorldY;
    /**
     * Signed ground speed in position units per update; its sign gives the direction of ground and
     * object movement.
     */
    private static int gridTop;
    /**
     * Horizontal air speed, filled from gridTop when the player leaves the ground.
     */
    private static int fallCounter;
    /**
     * Vertical air speed, positive downward: clampAndMove adds 224 per airborne update and launch
     * makes it negative.
     */
    private static int highScore;
    // -1 = left, 1 = right
    private static int direction;
    private static boolean mirrored;
    /**
     * Offset of the ridden object's record in objectData, or -1 while the player is on tiles.
     */
    private static int activeIndex;
    /**
     * Horizontal air speed cap while not mirrored; layerB is the cap while mirrored.
     */
    private static int cycleLength;
    private static int layerB;
    private static int currentLap;
    private static int ammo;
    private static int idleTicks;
    private static long keyStateA;
    private static long keyStateB;
    private static long prevKeys;
    private static boolean boostActive;
    private static int boostTimer;
    private static boolean recording;
    private static boolean paused;
    private static final short[] tileTurns;
    /**
     * Per tile id, the index into slopeProfiles and tileTurns, or -1 for no floor; the probes
     * treat 13 and above as no floor too.
     */
    private static byte[] tileRefs;
    /**
     * Per tile id, an offset in height columns added to the profile height.
     */
    private static byte[] tileHeights;
    /**
     * Object records: byte 0 is the kind, bytes 2/3 and 7/8 are the low and high parts of x/y,
     * byte 5 is an animTable index, byte 1 is config and byte 4 is a flag set on landing.
     */
    private static byte[] objectData;
    private static short[][] tileGroups;
    private static final int[] behaviorType;
    /**
     * Per object kind, an index into tileGroups, or -1 for a flat object.
     */
    private static final int[] commandSubtypes;
    /**
     * Per object kind, its width in height columns; callers shift it by 7 to get position units.
     */
    private static final int[] commandWeights;
    /**
     * Seven ints per entry: +0 is a profile kind and +3/+4 are x/y offsets added to an object's
     * origin.
     */
    private static int[] animTable;
    private static int[] altFrameTable;
    /**
     * Four ints per entry, filled by setPhase: start x, start y, x speed and y speed.
     */
    private static int[] checkpointData;
    private static int checkpointCount;
    private static int checkpointStep;
    private static int effectTimer;
    private static boolean needsReset;
    private static int collisionMode;
    private static int difficulty;
    private static boolean needsRedraw;
    private static short[] angleTable;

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

        // When gridTop is 0, direction is -1 and stepsRemaining is 0, so the loop only snaps the
        // height once. Example: pixelInCellX 500 moving right gives 2048-501 = 1547 steps to the
        // cell's last unit; moving left gives 500 steps.
        int stepsDirection = gridTop > 0 ? 1 : -1;
        int stepsRemaining = gridTop * stepsDirection;
        int stepsInCell = gridTop < 0 ? pixelInCellX : 2048 - (pixelInCellX + 1);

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
                        fallCounter = gridTop;
                        highScore = 224;
                        if (bonus2 == 6) {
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
                int slopeAngle = tileTurns[slopeCode];
                if (slopeAngle != 0) {
                    slopeAngle += 90;
                    if ((slopeAngle > 180 && direction == 1) || (slopeAngle < 180 && direction == -1)) {
                        gridTop = (getSin(slopeAngle) * gridTop) >> 10;
                    } else if (slopeAngle > 180 && direction == -1) {
                        gridTop -= 24;
                    } else if (slopeAngle < 180 && direction == 1) {
                        gridTop += 24;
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
                        gridTop = 0;
                        stepsRemaining = 0;
                        break;
                    case -1:
                        playerX += stepsDirection;
                        fallCounter = gridTop;
                        highScore = 224;
                        if (bonus2 == 6) {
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
        byte segmentKind = objectData[activeIndex + 0];
        // Origin of the object: low byte taken unsigned plus high byte times 128, in columns, then
        // times 128. Example: bytes 10 and 1 give (10+128)*128 = 17664.
        int segStartX = ((objectData[activeIndex + 2] & 0xFF) + (objectData[activeIndex + 7] << 7)) << 7;
        int segStartY = ((objectData[activeIndex + 3] & 0xFF) + (objectData[activeIndex + 8] << 7)) << 7;
        // Kinds 74 and 75 move their origin by fixed amounts.
        if (objectData[activeIndex + 0] == 74) {
            segStartX -= 2048 * 4;
            segStartY += 2048 * 4;
        } else if (objectData[activeIndex + 0] == 75) {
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
                int altIdx = objectData[activeIndex + 5];
                altIdx *= 12;
                segCmdKind = altFrameTable[altIdx + 7];
                break;
            }
            case 74: case 75:
                segCmdKind = 23;
                break;
            default: {
                int idx = objectData[activeIndex + 5];
                idx *= 7;
                segCmdKind = animTable[idx + 0];
                segStartX += animTable[idx + 3];
                segStartY += animTable[idx + 4];
                break;
            }
        }

        // Width from commandWeights, given in columns and converted to position units.
        if (segWeight == -1) {
            segWeight = commandWeights[segCmdKind];
            segWeight = segWeight << 7;
        }

        // Steps cell by cell like updateMovement, but tiles only block or catch the player; the
        // height comes from the object's profile at the end.
        int moveStepsDirection = gridTop > 0 ? 1 : -1;
        int moveAmount = gridTop * moveStepsDirection;

        while (moveAmount > 0) {
            int segCellX = playerX >> 11;
            int pixelInCell = playerX - (segCellX << 11);
            int stepsInCell = gridTop < 0 ? pixelInCell : 2048 - (pixelInCell + 1);

            if (moveAmount > stepsInCell) {
                playerX += stepsInCell * moveStepsDirection;
                moveAmount -= stepsInCell;

                // With 0 the player stops. With 1 a tile floor was found, so the player steps 128
                // on, leaves the object and snaps onto the tile. Any other result nudges the
                // player one unit past the cell boundary.
                switch (moveCheck(playerX, playerY, moveStepsDirection, 0, true)) {
                    case 0:
                        gridTop = 0;
                        moveAmount = 0;
                        break;
                    case 1:
                        playerX += 128 * moveStepsDirection;
                        activeIndex = -1;
                        tryLockTile();
                        setMode(5);
                        break;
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
            fallCounter = gridTop;
            highScore = 224;
            if (bonus2 == 6) {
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
    private static void applyThrottle(int powerLevel) {
        short slopeAngle;
        // On tiles, the slope comes from the tile under the player.
        if (activeIndex < 0 && bonus2 != 15) {
            int tileX = playerX >> 11;
            int tileY = playerY >> 11;
            int tileCode = tileAt(tileX, tileY);
            int tileRefCode = tileRef(tileCode);
            if (tileRefCode == -1) {
                // on a height transition - inherit the slope of the tile below
                int belowCode = tileAt(tileX, tileY + 1);
                // Read straight from tileRefs, so a tile with no floor below yields -1 here too.
                tileRefCode = tileRefs[belowCode];
            }
            slopeAngle = tileTurns[tileRefCode];
        } else {
            // standing on an object or in mode 15: use the first slope entry
            slopeAngle = tileTurns[0];
        }

        // Mode 15 lifts the player 1280 units (10 columns) before the jump.
        if (bonus2 == 15) {
            playerY -= 1280;
        }
        launch(powerLevel, slopeAngle, 1664);
    }

    private static void launch(int powerLevel, int slopeAngle, int speed) {
        // Speed is split by the slope angle. Horizontal speed adds getSin*speed/1024 to the ground
        // speed, and vertical speed is -getCos*speed/1024. With getSin 0 and getCos 1024 this
        // gives fallCounter = gridTop and highScore = -1664.
        int sinAngle = getSin(slopeAngle);
        int cosAngle = getCos(slopeAngle);
        int scaled = (sinAngle * speed) >> 10;
        fallCounter = gridTop + scaled;
        scaled = (cosAngle * speed) >> 10;
        highScore = -scaled;

        // Power 0 takes 96 off the horizontal speed and power 2 adds 96; any other value leaves it
        // as is.
        if (powerLevel == 0) {
            fallCounter -= 96;
        } else if (powerLevel == 2) {
            fallCounter += 96;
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
        if (playerY >= (tileRowCount - 1) << 11) {
            setPhase(4);
            return;
        }

        boolean rotLeft = AppHolder.isKeyDown(4);
        boolean rotRight = AppHolder.isKeyDown(8);
        // Holding keys 4 and 8 together cancels both; keys 256 and 512 also steer and set the
        // facing.
        if (rotLeft && rotRight) {
            rotLeft = rotRight = false;
        }
        if (AppHolder.isKeyDown(256) && !rotRight) {
            rotLeft = true;
            setDirection(-1);
        } else if (AppHolder.isKeyDown(512) && !rotLeft) {
            rotRight = true;
            setDirection(1);
        }

        // Outside modes 9/10/11 and while not mirrored: once vertical speed is at or above -896,
        // keys 1, 256 and 512 are released. While rising faster than that with none of them held,
        // rising speed is cut to -896.
        if (bonus2 != 10 && bonus2 != 11) {
            if (bonus2 != 9 && !mirrored) {
                if (-(7 * 128) <= highScore) {
                    AppHolder.releaseKey(1);
                    AppHolder.releaseKey(256);
                    AppHolder.releaseKey(512);
                } else if (!AppHolder.isKeyDown(1) && !AppHolder.isKeyDown(256) && !AppHolder.isKeyDown(512)) {
                    highScore = -(7 * 128);
                }
            }

            // Steering adds or takes 96 per update, 192 from rest, and an extra 192 when
            // reversing. Example: 100 with left gives 100-96 = 4, still positive, so it becomes
            // -188.
            if (rotLeft) {
                if (fallCounter == 0) {
                    fallCounter -= 2 * 96;
                } else {
                    fallCounter -= 96;
                    if (fallCounter > 0) {
                        fallCounter -= 2 * 96;
                    }
                }
            } else if (rotRight) {
                if (fallCounter == 0) {
                    fallCounter += 2 * 96;
                } else {
                    fallCounter += 96;
                    if (fallCounter < 0) {
                        fallCounter += 2 * 96;
                    }
                }
            }
        }

        // cap horizontal speed, with a different limit while mirrored
        if (fallCounter > cycleLength && !mirrored) {
            fallCounter = cycleLength;
        } else if (fallCounter > layerB && mirrored) {
            fallCounter = layerB;
        }
        if (fallCounter < -cycleLength && !mirrored) {
            fallCounter = -cycleLength;
        } else if (fallCounter < -layerB && mirrored) {
            fallCounter = -layerB;
        }

        int startPixelX = playerX;
        int startPixelY = playerY;
        // While rising, the trace starts 1920 units above the player.
        if (highScore < 0) {
            startPixelY -= 1920;
        }
        int curTileX = startPixelX >> 11;
        int curTileY = startPixelY >> 11;
        int pixelInTileX = startPixelX - (curTileX << 11);
        int pixelInTileY = startPixelY - (curTileY << 11);

        // Distances to the next cell edge on each axis, in the direction of travel.
        int stepsLeftX = fallCounter > 0 ? 2048 - (pixelInTileX + 1) : pixelInTileX;
        int stepsLeftY = highScore > 0 ? 2048 - (pixelInTileY + 1) : pixelInTileY;
        int stepDirX = fallCounter == 0 ? 0 : (fallCounter < 0 ? -1 : 1);
        int stepDirY = highScore == 0 ? 0 : (highScore < 0 ? -1 : 1);

        int deltaX = fallCounter < 0 ? -fallCounter : fallCounter;
        int deltaY = highScore < 0 ? -highScore : highScore;

        int pendingMove = 0;
        // Already falling onto a floor at the start, so the player lands before any movement.
        if (highScore > 0 && probeWall(playerX, playerY, 0, 1, false) == 1) {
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
                    fallCounter = 0;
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
                    highScore = 0;
                } else if (moveResult == 1) {
                    pendingMove = 1;
                    playerY += stepDirY;
                    gridTop = fallCounter;
                    updateMovement();
                }
            }
        }

        // Gravity of 224 per update, applied only when no landing happened.
        if (pendingMove == 0) {
            highScore += 7 * 32;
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
        idleTicks = 0;
        return true;
    }

    private static void setPhase(int phase) {
        // Higher phases clear more of the flags, and phase 4 also resets the distance.
        if (phase == 1) {
            boostActive = false;
        }
        if (phase == 2) {
            boostActive = false;
            recording = false;
        }
        if (phase == 3 || phase == 4) {
            boostActive = false;
            recording = false;
            paused = false;
        }
        if (phase == 4) {
            setDistance(0);
        }

        // While recording or a boost is still active after the clearing above, nothing else
        // happens.
        if (recording || boostActive) {
            return;
        }

        // A pause is used once: the player is knocked back opposite its facing with upward speed
        // 1024, a 35-tick boost and mode 10.
        if (paused) {
            paused = false;
            fallCounter = -512 * direction;
            highScore = -(1024);
            boostActive = true;
            boostTimer = 35;
            activeIndex = -1;
            setMode(10);
            update();
            return;
        }

        idleTicks = 0;
        // With no ammo, a lap is taken and a reset and a redraw are flagged.
        if (ammo == 0) {
            currentLap--;
            needsRedraw = true;
            needsReset = true;
            boostActive = false;
            fallCounter = 0;
            highScore = -(10 * 136);
            setMode(11);
        } else {
            // At most 32 entries; checkpointStep is the offset of the last 4-int record.
            int carCount = ammo;
            if (carCount > 32) {
                carCount = 32;
            }
            checkpointCount = carCount;
            checkpointStep = 4 * (carCount - 1);

            int idx = 0;
            for (int i = 0; i < carCount; ++i) {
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

                int carX = (angleTable[angleIndex] * scale) >> 10;
                int carY = (getCos(angleIndex) * scale) >> 10;

                // Every entry starts just beside the player, with the table values as its
                // velocity.
                checkpointData[idx + 0] = playerX - 128;
                checkpointData[idx + 1] = playerY - 1920 - 512;
                checkpointData[idx + 2] = carX;
                checkpointData[idx + 3] = -carY;
                idx += 4;
            }
            effectTimer = 60;

            activeIndex = -1;
            setDistance(0);
            boostActive = true;
            boostTimer = 35;
            fallCounter = -512 * direction;
            highScore = -1024;
            setDirection(direction * -1);
            setMode(10);
        }
        Effects.trigger();
    }

    /**
     * Tile id at a map cell: -2 outside the map, -1 for no tile. Columns past the map width
     * are looked up two columns further back.
     */
    private static int tileAt(int worldX, int worldY) {
        // Returns -2 for a negative column or a row outside the map.
        if (worldX < 0 || worldY < 0 || worldY >= tileRowCount) {
            return -2;
        }
        // Columns at or past baseLevel recurse two columns back until they fall below it.
        if (worldX >= baseLevel) {
            return tileAt(worldX - 2, worldY);
        }

        // Example: cell (13, 5) is in block column 1 at xOffset 5, which gives short (5>>1)+(5<<2)
        // = 22 of the block, second half.
        int blockX = worldX >> 3;
        int blockY = worldY >> 3;
        int blockNo = blockX + mapWidth * blockY;
        int blockOffset = blockIndex[blockNo] << 5;
        int xOffset = worldX - (blockX << 3);
        int yOffset = worldY - (blockY << 3);
        int tileHalfIdx = xOffset & 1;
        short tileVal = tileMap[blockOffset + (xOffset >> 1) + (yOffset << 2)];

        int tileByteIndex = -1;
        if (tileVal >= 0) {
            // A pair index past the table, and entry value 127, both read as no tile; negative map
            // entries also give -1.
            if (tileVal * 2 + tileHalfIdx >= tileCodes.length) {
                return -1;
            }
            tileByteIndex = tileCodes[tileVal * 2 + tileHalfIdx];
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
        if (tileId >= tileRefs.length) {
            return -1;
        }
        if (tileId < 0) {
            return tileId;
        }
        return tileRefs[tileId];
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
        int curBlockX = blockX;
        int curBlockY = blockY;
        int xOffset = worldX - (blockX << 4);
        int yOffset = worldY - (blockY << 4);

        int tileId = tileAt(curBlockX, curBlockY);
        int tileRefVal = tileRef(tileId);

        int probeResult = -1;
        // Snapping to ground with no floor in this cell: at the cell's top row, the cell above is
        // tried if its offset is at or above 0, and otherwise the cell below if its offset is at
        // or below 0. yOffset is shifted by 16 into that cell's frame.
        if (checkCurrentTile && side == 1 && tileRefVal == -1) {
            if (yOffset == 0) {
                int ty = tileAt(curBlockX, curBlockY - 1);
                int tr = tileRef(ty);
                if (tr >= 0 && tr < 13 && tileHeights[ty] >= 0) {
                    tileId = ty;
                    tileRefVal = tr;
                    yOffset += 16;
                }
            } else {
                int ty = tileAt(curBlockX, curBlockY + 1);
                int tr = tileRef(ty);
                if (tr >= 0 && tr < 13 && tileHeights[ty] <= 0) {
                    tileId = ty;
                    tileRefVal = tr;
                    yOffset -= 16;
                }
            }
        }
        int tileRef = tileRefVal;

        // Outside the map (-2) skips to the final 0, blocked.
        if (tileRef != -2) {
            if (tileRef == -1 || tileRef >= 13) {
                return -1;
            }
            // Surface height of this tile at this column, in columns.
            int surfaceY = tileHeights[tileId] + GameConstants.slopeProfiles[tileRef][xOffset];

            // On the ground, any tile above blocks. The lower probe counts as on the floor within
            // 6 columns below the surface. The upper probe is blocked only below the surface.
            if (checkCurrentTile) {
                int blockedResult = tileRef(tileAt(curBlockX, curBlockY - 1));
                if (blockedResult != -1) {
                    return 0;
                }
                if (side == 1) {
                    return yOffset <= surfaceY + 6 ? 1 : 0;
                }
                return yOffset > surfaceY ? 0 : -1;
            }

            int tileBelow = tileRef(tileAt(curBlockX, curBlockY + 1));
            int blockedResult = tileRef(tileAt(curBlockX, curBlockY - 1));
            if (blockedResult != -1) {
                return 0;
            }

            // In the air with collisionMode 0, moving up onto a floor tile blocks.
            if (collisionMode == 0 && scale < 0 && tileRef != -1) {
                probeResult = 0;
            }

            if (side != 1) {
                return probeResult;
            }
            // The lower probe lands only while falling, and only within 6 columns below the
            // surface.
            if (yOffset <= surfaceY + 6 && 0 < highScore) {
                return 1;
            }
            // Not falling: the upper-style result is returned unless the tile below has profile 0,
            // which blocks.
            if (highScore <= 0 && tileBelow != 0) {
                return probeResult;
            }
        }

        return 0;
    }

    /**
     * Lands the player on the object at objIdx if it crossed that object's surface; left and
     * height are its origin in columns.
     */
    private static void spawnObject(int objIdx, int type, int left, int height) {
        int widthAndSuch = 1;
        int baseX = left << 7;
        int baseY = height << 7;

        switch (type) {
            // Kind 7 width in cells of 8 columns: config -1 gives 17; a positive config uses its
            // low two bits; anything else gives 3. Example: config 6 gives 2, so 2*8*128 = 2048.
            case 7: {
                int b1 = 3;
                byte configByte = objectData[objIdx + 1];
                if (configByte == -1) {
                    b1 = 17;
                } else {
                    int first = configByte & 0x3;
                    if (configByte > 0) {
                        b1 = first;
                    }
                }
                widthAndSuch = b1 * 8;
                widthAndSuch = widthAndSuch << 7;
                break;
            }
            case 8:
                widthAndSuch = commandWeights[type];
                widthAndSuch = widthAndSuch << 7;
                break;
            case 18:
                widthAndSuch = commandWeights[type];
                widthAndSuch = widthAndSuch << 7;
                // On difficulty 1, kind 18 is three times as wide.
                if (difficulty == 1) {
                    widthAndSuch *= 3;
                }
                baseY += animTable[objectData[objIdx + 5] * 7 + 4];
                break;
            case 19:
                widthAndSuch = commandWeights[type];
                widthAndSuch = widthAndSuch << 7;
                break;
            case 23:
                widthAndSuch = commandWeights[type];
                widthAndSuch = widthAndSuch << 7;
                break;
            case 30: {
                int idx = objectData[objIdx + 5];
                idx *= 7;
                widthAndSuch = commandWeights[type];
                widthAndSuch = widthAndSuch << 7;
                // Kind 30 loses the size of its x offset from its width, and is shifted by that
                // offset only when config is 1.
                widthAndSuch = widthAndSuch - Math.abs(animTable[idx + 3]);
                if (objectData[objIdx + 1] == 1) {
                    baseX += animTable[idx + 3];
                }
                break;
            }
            default: {
                widthAndSuch = commandWeights[type];
                widthAndSuch = widthAndSuch << 7;
                int idx = objectData[objIdx + 5];
                idx *= 7;
                baseX += animTable[idx + 3];
                baseY += animTable[idx + 4];
                break;
            }
        }

        // No landing outside the object's horizontal span.
        if (playerX < baseX || playerX >= baseX + widthAndSuch) {
            return;
        }

        // The surface height at the previous x, if that x was on the object.
        int oldTileY = -1;
        if (lastWorldX >= baseX && lastWorldX < baseX + widthAndSuch) {
            oldTileY = objectExtent(type, lastWorldX - baseX);
            if (oldTileY >= 0) {
                oldTileY += baseY;
            }
        }

        int objTileY = objectExtent(type, playerX - baseX);
        objTileY += baseY;

        boolean coincidePrev = false;
        boolean matchesLastWorld = false;

        // Passes when the previous y was at or above the previous surface, or when there was no
        // previous height and the player is at most 1152 units below the surface.
        if (oldTileY < 0 && playerY <= objTileY + 1152 || lastWorldY <= oldTileY) {
            matchesLastWorld = true;
        }

        // The player must also be no more than 1152 units (9 columns) above the surface.
        if (playerY >= objTileY - 1152) {
            coincidePrev = true;
        }

        if (!matchesLastWorld || !coincidePrev) {
            return;
        }

        playerY = objTileY;
        // Except in modes 5 and 6, horizontal air speed carries over as ground speed along the
        // object.
        if (bonus2 != 5 && bonus2 != 6) {
            gridTop = fallCounter;
        }
        activeIndex = objIdx;
        updateScrollOffset();
        idleTicks = 0;
        int collType = behaviorType[type];
        // For behaviour kinds 1, 5 and 6, byte 4 of the record is set on the first landing.
        if ((collType == 1 || collType == 5 || collType == 6) && objectData[objIdx + 4] == 0) {
            objectData[objIdx + 4] = 1;
        }
        if (type == 20 || type == 21) {
            if (bonus2 != 8) {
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
     * Looks up the tile under localX in the object's tileGroups row: one entry per 32 columns (two
     * cells), with the cell's parity picking the half. Returns -1 when the tile has no floor
     * profile.
     */
    private static int objectTile(int type, int localX) {
        int weight = commandSubtypes[type];
        short[] heightmap = tileGroups[weight];

        int pixelColumn = localX >> 7;
        int blockX = pixelColumn >> 4;
        int xOffset = blockX & 1;

        byte tileVal = tileCodes[(heightmap[pixelColumn >> 5] << 1) + xOffset];
        int tileInt = tileVal;
        int tileRefVal = tileRef(tileVal);

        if (tileRefVal < 0 || tileRefVal >= 13) {
            return -1;
        }
        return tileInt;
    }

    /**
     * Scales all four arguments from columns to position units before calling testRegion.
     */
    private static int probeWallScaled(int worldX, int worldY, int innerCheck, int outerCheck) {
        return testRegion(worldX << 7, worldY << 7, innerCheck << 7, outerCheck << 7);
    }
}
