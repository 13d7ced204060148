/*
 * Runs the per-frame behavior of a level's moving objects, all kept in flat static tables rather
 * than objects. stepObject advances one entry of animTable, chosen through its byte record in
 * commands, and carries the player along when that entry is the one at activeIndex, detaching the
 * player through setMode(7) when needed. spawnObject fills a 12-int record in altFrameTable and
 * starts its animation, then calls updateSprites. updateSprites walks those records, hit-tests
 * each nearby one against the player, and then advances its per-kind phase machine. Positions are
 * fixed point with 7 fractional bits and tiles are 16 pixels, and the camera rectangle decides
 * which objects are active.
 */
package unnamed;

public final class GameBoard implements GameConstants {
    public static int stage = 0;
    private static Sprite[] sprites;
    private static byte[] tileData;
    private static short[] tileMap;
    private static short[] shortTable;
    private static int blockLimit;
    private static int cameraOffsetY;
    private static final int[][] ranges = {{2621483, 2621483}, {3632, 3632}, {2181631, 2181631}};
    /**
     * Left edge of the view in pixels; with cameraY, viewRight and viewBottom it forms the
     * rectangle that objects are tested against before they are updated or hit-tested.
     */
    private static int cameraX;
    private static int cameraY;
    private static int lapCount;
    public static int viewRight;
    public static int viewBottom;
    private static Sprite[][] spriteTable;
    /**
     * Current game state: 11 stops updateSprites outright, 10 disables contact checks, and 6, 8
     * and 13 make a touched object get removed rather than hurt the player.
     */
    private static int state;
    /**
     * Player position in fixed point with 7 fractional bits: >>7 gives pixels, >>11 a 16-pixel
     * tile column or row, and >>14 a block of 128 pixels.
     */
    private static int playerX;
    private static int playerY;
    /**
     * Drives the sliding behavior of type 10 in stepObject, and is copied into savedTop whenever
     * the player is detached.
     */
    private static int gridTop;
    private static int savedTop;
    /**
     * Set to the fall speed when a ridden object drops too fast; updateSprites only clears boost
     * in state 8 while it is non-negative.
     */
    private static int highScore;
    private static boolean crashed;
    /**
     * Offset in commands of the object the player rides; only that object's behavior moves the
     * player or triggers a detach.
     */
    private static int activeIndex;
    private static final int[][] ratios;
    private static long timerA;
    private static long timerB;
    private static long bestRaceTime;
    private static boolean boostActive;
    private static boolean flagA;
    /**
     * Per tile code, the pixel row inside a tile at which the surface starts; kind 4 objects are
     * pushed up above it.
     */
    private static byte[] edgeLimits;
    /**
     * Byte records addressed by a base index: +1 is a kind or direction, +4 a state, and +5 the
     * animTable entry; +2, +3, +7 and +8 build a reference point for type 11.
     */
    private static byte[] commands;
    /**
     * behaviorType maps an entry's kind to a branch of stepObject; commandWeights gives, per kind,
     * how far left of cameraX a falling entry still counts as inside the view.
     */
    private static final int[] behaviorType;
    private static final int[] commandWeights;
    /**
     * Entry layout as used by stepObject: +0 kind, +1 phase, +2 counter, +3 horizontal offset, +4
     * vertical offset, +5 swing speed, +6 vertical speed.
     */
    private static int[] animTable;
    /**
     * Frame sets that the object kinds play or measure; animFrames[2] is played when a kind 4
     * object lands.
     */
    private static Sprite[][] animFrames;
    private static Sprite[][] animations;
    /**
     * Record layout: +0 kind or -1 for free, +1 home y, +11 home x, +2/+3 position, +4/+5
     * velocity, +6 phase, +7/+8 counters, +9 animation handle, +10 commands index.
     */
    private static int[] altFrameTable;

    // Each entry of animTable spans 7 ints, starting at commands[index + 5] * 7.
    private static void stepObject(int index, int speed, int x, int y) {
        // Runs one tick of the object whose command record starts at index; x and y are its base
        // position in pixels. hit and switchMode collect outcomes that are applied after the
        // switch, and only when this object is the one the player rides.
        int scaled = 100 * speed / 100;
        int switchMode = 0;
        boolean hit = false;
        int base = commands[index + 5] * 7;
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
                int val = commandWeights[kind];
                // Inside the view, widened to the left by commandWeights[kind] and upward by 16
                // pixels, a rider is carried down by the speed until the speed passes 1344. That
                // happens on the seventh tick (7 * 224 = 1568), and the player is then detached.
                if (x >= cameraX - val && x <= viewRight && y >= cameraY - 16
                        && y <= viewBottom) {
                    if (activeIndex == index) {
                        if (animTable[base + 6] > 1344) {
                            highScore = 1344;
                            switchMode = 1;
                        } else {
                            playerY += animTable[base + 6];
                        }
                    }
                } else {
                    // Outside the view the entry is reset once its dropped position, in 128-pixel
                    // blocks, passes blockLimit; command state +4 becomes 0 for type 1 or 2 for
                    // type 5. The player is detached in either case.
                    int next;
                    if ((next = (y << 7) + animTable[base + 4]) >> 14 > blockLimit) {
                        animTable[base + 4] = 0;
                        animTable[base + 6] = 0;
                        commands[index + 4] = (byte) (type == 1 ? 0 : 2);
                    }
                    switchMode = 1;
                }
                break;
            }

            // Types 2, 3, 6 and 7 use the same hitsSolid parameters, while type 8 uses a smaller
            // set.
            case 2:
            case 3:
            case 6:
                hit = hitsSolid(x, y, scaled, index, 32, 288, 9);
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
                hit = hitsSolid(x, y, scaled, index, 32, 288, 9);
                break;

            case 8:
                hit = hitsSolid(x, y, scaled, index, 8, 48, 6);
                break;

            case 9: {
                int val;
                // Case 9 waits in phase 0, arms a 5-tick countdown in phase 1, then falls in phase
                // 2 with gravity of 168 per tick.
                if ((val = animTable[base + 1]) == 2) {
                    animTable[base + 6] += 168;
                    animTable[base + 4] += animTable[base + 6];
                    int next;
                    // Past blockLimit the fall ends: offset, speed and phase are cleared and
                    // command state +4 is set to 2.
                    if ((next = (y << 7) + animTable[base + 4]) >> 14 > blockLimit) {
                        animTable[base + 4] = 0;
                        animTable[base + 6] = 0;
                        commands[index + 4] = 2;
                        animTable[base + 1] = 0;
                    }

                    if (activeIndex == index) {
                        // A rider is detached once the speed exceeds 448, on the third tick (168,
                        // 336, 504), and highScore receives that speed.
                        if (animTable[base + 6] > 448) {
                            highScore = animTable[base + 6];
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
                    // Case 10 moves only while ridden. delta has the opposite sign to gridTop and
                    // a magnitude of gridTop/256 plus 2, e.g. gridTop 512 gives -4.
                    int delta = -(gridTop / 256);
                    if (gridTop != 0) {
                        delta += gridTop > 0 ? -2 : 2;
                    }
                    // A move of delta/2 pixels is applied only while the offset stays at or below
                    // commands[index+1]*16 pixels, and a move past that detaches the player
                    // instead. For delta above -20 the counter in +2 wraps within 0 to 19.
                    if ((animTable[base + 4] + ((delta / 2) << 7)) <= (commands[index + 1] * 16) << 7) {
                        animTable[base + 2] = (animTable[base + 2] + 20 + delta) % 20;
                        animTable[base + 4] += (delta / 2) << 7;
                    } else {
                        switchMode = 1;
                    }
                    // The player's height follows the object, plus slideOffset for the player's
                    // horizontal position relative to x. Setting hit forces the overhead tile
                    // check below.
                    playerY = (y << 7) + animTable[base + 4] + slideOffset(kind, playerX - (x << 7));
                    hit = true;
                }
                break;

            case 11: {
                // Case 11 builds a reference point from two command bytes per axis. It counts as
                // away when more than 64 pixels beyond either side of the view, more than 16 above
                // it, or below viewBottom.
                int tx = (commands[index + 7] << 7) + commands[index + 2];
                int ty = (commands[index + 8] << 7) + commands[index + 3];
                int away = tx < cameraX - 64 || tx > viewRight + 64 || ty < cameraY - 16 ||
                           ty > viewBottom ? 1 : 0;
                // While command state +4 is 1, the offset in +3 moves by +5 per tick toward -8192
                // for direction 0 or toward 8192 for direction 1. At the limit, offset and state
                // are cleared only once the reference point is away.
                if (commands[index + 4] == 1) {
                    if (commands[index + 1] == 0 && animTable[base + 3] > -8192) {
                        animTable[base + 3] += animTable[base + 5];
                        break;
                    }
                    if (commands[index + 1] == 1 && animTable[base + 3] < 8192) {
                        animTable[base + 3] += animTable[base + 5];
                        break;
                    }
                    if (away != 0) {
                        animTable[base + 3] = 0;
                        commands[index + 4] = 0;
                    }
                }
                break;
            }
        }

        if (activeIndex == index) {
            if (hit && state != 10) {
                // up is set for a positive speed, and down for phases 1 and 2. When they agree, or
                // the kind is 27, a tile 15 pixels (1920 >> 7) above the player whose flag is not
                // -1 sends the game to phase 4 and skips the detach step.
                int up = scaled > 0 ? 1 : 0;
                int down = (animTable[base + 1] == 1 || animTable[base + 1] == 2) ? 1 : 0;
                if (((up != 0 && down != 0) || (up == 0 && down == 0) || animTable[base + 0] == 27 ) &&
                    tileFlag(tileIndex(playerX >> 11, (playerY - 1920) >> 11)) != -1) {
                    setPhase(4);
                    return;
                }
            }

            if (switchMode != 0) {
                // Detaching stores gridTop in savedTop, clears highScore and switches to mode 7;
                // type 10 also calls clampAndMove.
                savedTop = gridTop;
                highScore = 0;
                setMode(7);
                if (type == 10) {
                    clampAndMove();
                }
            }
        }
    }

    /**
     * Fills the 12-int record at slot for the command at index. Home (+11, +1) and position (+2,
     * +3) both start at x, y; the kind comes from commands[index+1], the phase is 0, and +10 keeps
     * index. A new AnimationPlayer handle goes to +9, and updateSprites runs at once.
     */
    private static void spawnObject(int x, int y, int slot, int index) {
        altFrameTable[slot + 1] = y;
        altFrameTable[slot + 11] = x;
        altFrameTable[slot + 2] = x;
        altFrameTable[slot + 3] = y;
        byte kindByte = commands[index + 1];
        altFrameTable[slot + 0] = kindByte;
        altFrameTable[slot + 6] = 0;
        altFrameTable[slot + 10] = index;
        int frame = AnimationPlayer.create();
        // Each kind picks its starting animation and its counter +7. Kind 12 starts at 20, the
        // value its phase 2 restores, and kind 13 also gets a horizontal speed of 176. Other kinds
        // leave +4, +5 and +8 as the slot held them.
        switch (kindByte) {
            case 11:
                AnimationPlayer.play(frame, animations[0]);
                altFrameTable[slot + 7] = 0;
                break;
            case 12:
                altFrameTable[slot + 7] = 20;
                AnimationPlayer.play(frame, animations[4]);
                break;
            case 13:
                altFrameTable[slot + 4] = 176;
                altFrameTable[slot + 7] = 1;
                AnimationPlayer.play(frame, animations[0]);
                break;
            case 14:
                AnimationPlayer.play(frame, animations[3]);
                break;
            case 15:
                AnimationPlayer.play(frame, animations[5]);
                break;
        }
        altFrameTable[slot + 9] = frame;
        updateSprites();
    }

    // Each object occupies 12 consecutive ints in altFrameTable.
    private static void updateSprites() {
        if (state == 11) {
            return;
        }
        for (int idx = 0; idx < altFrameTable.length; idx += 12) {
            int kind;
            if ((kind = altFrameTable[idx + 0]) != -1) {
                int ox = altFrameTable[idx + 2];
                int oy = altFrameTable[idx + 3];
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
                    int frameIdx = altFrameTable[idx + 9];
                    Object frames = null;
                    int frameNo = AnimationPlayer.currentFrame[frameIdx];
                    Sprite sprite = AnimationPlayer.frameSets[frameIdx][frameNo];
                    int extra = 0;
                    // headOff is the sprite height in fixed point, used to find the bottom edge of
                    // kind 4.
                    int headOff = sprite.height << 7;
                    int hitIdx;
                    if (kind != 4 && state != 10 &&
                        (hitIdx = spriteHit(sx, sy, sprite.width, sprite.height)) != -1) {
                        // In states 8, 6 and 13 a touched object is removed. The exception is a
                        // kind 12 in phase 2 while neither boostActive nor flagA is set, which
                        // calls setPhase(0) instead. In state 8 with non-negative highScore, boost
                        // is cleared before the removal.
                        if (state == 8 || state == 6 || state == 13) {
                            if (!(kind == 12 && altFrameTable[idx + 6] == 2) ||
                                boostActive ||
                                flagA) {
                                if (state == 8 && highScore >= 0) {
                                    setBoost(false);
                                }
                                resetSprite(idx + 0, true);
                            } else {
                                setPhase(0);
                            }
                        } else {
                            // In other states flagA removes the object. Without flagA or boost,
                            // contact calls setPhase(0) and ends the loop, so later records are
                            // not processed this frame; with boost alone nothing happens.
                            if (flagA) {
                                resetSprite(idx + 0, true);
                            } else {
                                if (!boostActive) {
                                    setPhase(0);
                                    return;
                                }
                            }
                        }
                    }

                    switch (altFrameTable[idx + 0]) {
                        case 4: {
                            // Kind 4 moves ballistically with gravity of 224 per tick on +5. While
                            // it is rising (speed at or below 0), continue skips the tile check.
                            AnimationPlayer.tick(frameIdx);
                            altFrameTable[idx + 5] += 224;
                            altFrameTable[idx + 2] += altFrameTable[idx + 4];
                            altFrameTable[idx + 3] += altFrameTable[idx + 5];
                            int nx = altFrameTable[idx + 2];
                            int ny = altFrameTable[idx + 3];
                            if (altFrameTable[idx + 5] <= 0) {
                                continue;
                            }
                            // The bottom edge is mapped to a tile and to a pixel row within that
                            // tile, from 0 to 15.
                            int ny2 = ny + headOff;
                            int bx = nx >> 11;
                            int by = ny2 >> 11;
                            int tileCode;
                            int tileVal = tileFlag(tileCode = tileIndex(bx, by));
                            int rowOff;
                            int within = (rowOff = (ny2 >> 7)) - (by << 4);
                            // For tile flags 0 to 12, reaching that tile's edgeLimits row lifts
                            // the object just above the edge, e.g. row 12 with a limit of 9 lifts
                            // it 4 pixels. It then bounces with speeds -592 and -1280.
                            if (tileVal >= 0 && tileVal < 13 && within >= edgeLimits[tileCode]) {
                                altFrameTable[idx + 3] -= ((within - edgeLimits[tileCode]) + 1) << 7;
                                altFrameTable[idx + 4] = -592;
                                altFrameTable[idx + 5] = -1280;
                                if (altFrameTable[idx + 6] == 0) {
                                    AnimationPlayer.play(frameIdx, animFrames[2]);
                                }
                            }
                            break;
                        }

                        case 11: {
                            AnimationPlayer.tick(frameIdx);

                            int homeY = altFrameTable[idx + 1];
                            int homeX = altFrameTable[idx + 11];
                            switch (altFrameTable[idx + 6]) {
                                case 0:
                                    // Kind 11 phase 0 waits until the counter +7 passes 10. From
                                    // then on it measures, each tick, the pixel distance from home
                                    // to the player, and launches only when both axes are within
                                    // 58 pixels.
                                    if (altFrameTable[idx + 7]++ > 10) {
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
                                        altFrameTable[idx + 4] = 0;
                                        altFrameTable[idx + 5] = 0;
                                        // Horizontal speed is 1024 when more than 29 pixels away
                                        // and 512 otherwise, signed toward the player. Vertically
                                        // the same holds, except that in the near band it heads
                                        // down only when the player is more than 8 pixels below.
                                        if (ay < 59 && ax < 59) {
                                            if (ax > 29) {
                                                if (dx > 0) {
                                                    altFrameTable[idx + 4] = 1024;
                                                } else {
                                                    altFrameTable[idx + 4] = -1024;
                                                }
                                            } else if (dx > 0) {
                                                altFrameTable[idx + 4] = 512;
                                            } else {
                                                altFrameTable[idx + 4] = -512;
                                            }
                                            if (ay > 29) {
                                                if (dy > 0) {
                                                    altFrameTable[idx + 5] = 1024;
                                                } else {
                                                    altFrameTable[idx + 5] = -1024;
                                                }
                                            } else if (dy - 8 > 0) {
                                                altFrameTable[idx + 5] = 512;
                                            } else {
                                                altFrameTable[idx + 5] = -512;
                                            }
                                            altFrameTable[idx + 6]++;
                                            if (dx > 0) {
                                                AnimationPlayer.play(frameIdx, animations[1]);
                                            } else {
                                                AnimationPlayer.play(frameIdx, animations[0]);
                                            }
                                        }
                                    }
                                    break;

                                case 1:
                                    // Phase 1 moves, then measures the pre-move position ox, oy
                                    // from home. Beyond 30 pixels on either axis it resets the
                                    // counter and pauses in phase 2.
                                    altFrameTable[idx + 2] += altFrameTable[idx + 4];
                                    altFrameTable[idx + 3] += altFrameTable[idx + 5];
                                    int dx = (homeX - ox) >> 7;
                                    int dy;
                                    if ((dy = (homeY - oy) >> 7) < 0) {
                                        dy = -dy;
                                    }
                                    if (dx < 0) {
                                        dx = -dx;
                                    }
                                    if (dy > 30 || dx > 30) {
                                        altFrameTable[idx + 7] = 0;
                                        altFrameTable[idx + 6]++;
                                    }
                                    break;

                                case 2:
                                    // Phase 2 waits until the counter passes 20, which takes 22
                                    // ticks, then reverses both speeds so the object heads home.
                                    if (altFrameTable[idx + 7]++ > 20) {
                                        altFrameTable[idx + 5] = -altFrameTable[idx + 5];
                                        altFrameTable[idx + 4] = -altFrameTable[idx + 4];
                                        altFrameTable[idx + 6]++;
                                    }
                                    break;

                                case 3:
                                    altFrameTable[idx + 2] += altFrameTable[idx + 4];
                                    altFrameTable[idx + 3] += altFrameTable[idx + 5];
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
                                        altFrameTable[idx + 3] = homeY;
                                        altFrameTable[idx + 2] = altFrameTable[idx + 11];
                                        altFrameTable[idx + 7] = 0;
                                        altFrameTable[idx + 6] = 0;
                                    }
                                    break;
                            }
                            break;
                        }

                        case 12:
                            AnimationPlayer.tick(frameIdx);
                            // Kind 12 phase 0 aims horizontally at 208 toward the player, but
                            // turns back once it is more than 64 pixels (8192) from home on that
                            // side, and plays the matching animation. Vertical speed is 17 shifted
                            // by AppHolder.randomShift(4), signed toward the player.
                            switch (altFrameTable[idx + 6]) {
                                case 0: {
                                    int dx;
                                    if ((dx = (playerX - ox) >> 7) < 0) {
                                        if (ox >= altFrameTable[idx + 11] - 8192) {
                                            altFrameTable[idx + 4] = -208;
                                            AnimationPlayer.play(frameIdx, animations[4]);
                                        } else {
                                            altFrameTable[idx + 4] = 208;
                                            AnimationPlayer.play(frameIdx, animations[5]);
                                        }
                                    } else if (ox > altFrameTable[idx + 11] + 8192) {
                                        altFrameTable[idx + 4] = -208;
                                        AnimationPlayer.play(frameIdx, animations[4]);
                                    } else {
                                        altFrameTable[idx + 4] = 208;
                                        AnimationPlayer.play(frameIdx, animations[5]);
                                    }
                                    int dy;
                                    if ((dy = (playerY - oy) >> 7) < 0) {
                                        altFrameTable[idx + 5] = -17 << AppHolder.randomShift(4);
                                    } else {
                                        altFrameTable[idx + 5] = 17 << AppHolder.randomShift(4);
                                    }
                                    altFrameTable[idx + 6]++;
                                    break;
                                }

                                case 1: {
                                    // Phase 1 moves. While the object is more than 40 pixels from
                                    // the player horizontally, +7 drops each tick, and below 0 it
                                    // enters phase 2 with +8 at 10. Beyond 60 pixels it goes
                                    // straight back to phase 0 to re-aim, overriding phase 2.
                                    altFrameTable[idx + 2] += altFrameTable[idx + 4];
                                    altFrameTable[idx + 3] += altFrameTable[idx + 5];
                                    int dx;
                                    if ((dx = (playerX - ox) >> 7) < 0) {
                                        dx = -dx;
                                    }
                                    if (dx > 40) {
                                        altFrameTable[idx + 7]--;
                                        if (altFrameTable[idx + 7] < 0) {
                                            altFrameTable[idx + 7] = 0;
                                            altFrameTable[idx + 8] = 10;
                                            altFrameTable[idx + 6] = 2;
                                        }
                                        if (dx > 60) {
                                            altFrameTable[idx + 6] = 0;
                                        }
                                    }
                                    break;
                                }

                                case 2:
                                    // Phase 2 counts +8 down from 10 and bumps +7 each time +8
                                    // goes below 0. After three rounds (33 ticks) +7 exceeds 2,
                                    // the object returns to phase 0, and +7 is reset to 20.
                                    altFrameTable[idx + 8]--;
                                    if (altFrameTable[idx + 8] < 0) {
                                        altFrameTable[idx + 8] = 10;
                                        altFrameTable[idx + 7]++;
                                        if (altFrameTable[idx + 7] > 2) {
                                            altFrameTable[idx + 6] = 0;
                                            altFrameTable[idx + 7] = 20;
                                        }
                                    }
                                    break;
                            }
                            break;

                        case 13:
                            switch (altFrameTable[idx + 6]) {
                                case 0:
                                    // Kind 13 phase 0 patrols horizontally. edge is the tile
                                    // column of the leading side, and the tested tile lies 8
                                    // pixels (1024) below the sprite's bottom.
                                    int w = sprite.width << 7;
                                    int h = sprite.height << 7;
                                    altFrameTable[idx + 2] += altFrameTable[idx + 4];
                                    int nx = altFrameTable[idx + 2];
                                    int edge;
                                    if (altFrameTable[idx + 4] < 0) {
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
                                    if ((changed = ((tileVal = tileFlag(tileCode = tileIndex(edge, oy + h + 1024 >> 11))) != 1 ? 1 : 0)) != 0) {
                                        if (altFrameTable[idx + 4] < 0) {
                                            altFrameTable[idx + 2] = (edge + 1) << 11;
                                        } else {
                                            altFrameTable[idx + 2] = ((edge << 4) - sprite.width) << 7;
                                        }
                                        altFrameTable[idx + 4] = -altFrameTable[idx + 4];
                                    }
                                    // A player within edgeDistance to the left of the new position
                                    // starts phase 1.
                                    if (playerX > nx - edgeDistance(idx) && playerX < nx) {
                                        altFrameTable[idx + 6] = 1;
                                    }
                                    break;

                                case 1:
                                    // Phase 1 counts +7 up to 8 and phase 2 counts it back down to
                                    // 2. It then repeats phase 1 while the player is still in
                                    // range of the pre-move ox, or returns to patrol.
                                    if (altFrameTable[idx + 7] < 8) {
                                        altFrameTable[idx + 7]++;
                                        break;
                                    }
                                    altFrameTable[idx + 6] = 2;
                                    break;

                                case 2:
                                    if (altFrameTable[idx + 7] > 2) {
                                        altFrameTable[idx + 7]--;
                                        break;
                                    }
                                    if (playerX > ox - edgeDistance(idx) && playerX < ox) {
                                        altFrameTable[idx + 6] = 1;
                                    } else {
                                        altFrameTable[idx + 6] = 0;
                                    }
                                    break;
                            }

                            // In every phase outside state 10, a box of width lookAhead to the
                            // left of the sprite is hit-tested. flagA removes the object;
                            // otherwise, without boost, it calls setPhase(0).
                            if (state != 10) {
                                int look = lookAhead(idx);
                                int hitCheck;
                                if ((hitCheck = spriteHit(sx - look, sy, look, sprite.height)) != -1) {
                                    if (flagA) {
                                        resetSprite(idx + 0, true);
                                        break;
                                    }
                                    if (!boostActive) {
                                        setPhase(0);
                                    }
                                }
                            }
                            break;

                        case 14:
                            switch (altFrameTable[idx + 6]) {
                                case 0:
                                    // Kind 14 idles with offsets 0 and 8 until the player is
                                    // within 48 pixels to its left, and between 16 pixels above
                                    // and 32 pixels below its position.
                                    altFrameTable[idx + 7] = 0;
                                    altFrameTable[idx + 8] = 8;
                                    if (playerX > ox - 6144 &&
                                        playerX < ox &&
                                        playerY > oy - 2048 &&
                                        playerY < oy + 4096) {
                                        altFrameTable[idx + 6] = 1;
                                        altFrameTable[idx + 7] = 0;
                                        altFrameTable[idx + 8] = 0;
                                    }
                                    break;

                                case 1: {
                                    // Phase 1 moves the offset 4 pixels left per tick and adds (4
                                    // * getCos(offset * 4)) >> 10 to the vertical offset. A box
                                    // twice the width of animations[4][0] calls setPhase(0) on
                                    // contact when neither boost nor flagA is set.
                                    altFrameTable[idx + 7] -= 4;
                                    altFrameTable[idx + 8] += 4 * getCos(altFrameTable[idx + 7] * 4) >> 10;
                                    int hitOther;
                                    if ((hitOther = spriteHit(sx + altFrameTable[idx + 7], sy + altFrameTable[idx + 8], 2 * animations[4][0].width, animations[4][0].height)) != -1 &&
                                        !boostActive &&
                                        !flagA) {
                                        setPhase(0);
                                    }
                                    int rx = sx + altFrameTable[idx + 7] - cameraX;
                                    int ry = sy + altFrameTable[idx + 8] - cameraY;
                                    // Leaving the 128-pixel square measured from the camera origin
                                    // sets phase 2, which has no case, so the switch does nothing
                                    // further for this object.
                                    if (rx < 0 || rx > 128 || ry < 0 || ry > 128) {
                                        altFrameTable[idx + 6] = 2;
                                    }
                                    break;
                                }
                            }
                            break;

                        case 15:
                            switch (altFrameTable[idx + 6]) {
                                case 0:
                                    // Kind 15 mirrors kind 14 to the right. Its offset starts at
                                    // the width of animations[3][0], it triggers for a player
                                    // within 48 pixels to its right, and its box is sized from
                                    // animations[6][0].
                                    altFrameTable[idx + 7] = animations[3][0].width;
                                    altFrameTable[idx + 8] = 8;
                                    if (playerX < ox + 6144 &&
                                        playerX > ox &&
                                        playerY > oy - 2048 &&
                                        playerY < oy + 4096) {
                                        altFrameTable[idx + 6] = 1;
                                        altFrameTable[idx + 7] = animations[3][0].width;
                                        altFrameTable[idx + 8] = 0;
                                    }
                                    break;

                                case 1: {
                                    altFrameTable[idx + 7] += 4;
                                    altFrameTable[idx + 8] += 4 * getCos(altFrameTable[idx + 7] * 4) >> 10;
                                    int hitOther;
                                    if ((hitOther = spriteHit(sx + altFrameTable[idx + 7], sy + altFrameTable[idx + 8], 2 * animations[6][0].width, animations[6][0].height)) != -1 &&
                                        !boostActive &&
                                        !flagA) {
                                        setPhase(0);
                                    }
                                    int rx = sx + altFrameTable[idx + 7] - cameraX;
                                    int ry = sy + altFrameTable[idx + 8] - cameraY;
                                    if (rx < 0 || rx > 128 || ry < 0 || ry > 128) {
                                        altFrameTable[idx + 6] = 2;
                                    }
                                    break;
                                }
                            }
                            break;
                    }
                } else {
                    // Records far from the player and outside the view are passed to resetSprite
                    // with false.
                    resetSprite(idx, false);
                }
            }
        }
    }
}
