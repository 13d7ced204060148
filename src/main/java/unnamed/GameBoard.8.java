/*
 * Runs one game session as static state. runStateMachine is called once per tick, and while
 * playing (state 2) updateFrame moves the player, advances timers and sprites, checks the tile
 * under the player, moves particles and places the camera, in that order. Positions are fixed
 * point with 7 fraction bits, so >>7 gives pixels and >>11 gives 16-pixel tiles. Play starts in
 * state 3 and runs in state 2; states 4 and 5 wait at least 3 seconds; state 6 is a 2-second pause
 * before play resumes. The dirty flags are only ever set to true in this file.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;

public final class GameBoard implements GameConstants {
  /**
   * States used by runStateMachine: 0 resets counters, 1 only pauses, 2 plays, 3 starts, 4 and 5
   * wait for time or a key, 6 is the pause.
   */
  public static int state = 0;
  private static short[] collisionTiles;
  private static int rowTimer;
  private static int stage;
  private static final int[][] colorPairs = {{2621483, 2621483}, {3632, 3632}, {2181631, 2181631}};
  private static int cameraX;
  private static int cameraY;
  /**
   * Vertical camera tilt in pixels, moved in steps of 3 by adjustTilt and eased back to 0 by
   * updateCamera.
   */
  private static int lapCount;
  /**
   * Player pixel row saved by saveRowMark; 0 means no mark.
   */
  private static int frameIndex2;
  /**
   * Extra camera offset in pixels that updateCamera eases back toward 0 by 10 each frame.
   */
  private static int lastAction;
  public static int viewRight;
  public static int viewBottom;
  public static int mapWidth;
  public static int mapHeight;
  private static int distanceAccum;
  private static int bonus2;
  private static int playerX;
  private static int playerY;
  private static int lastWorldX;
  private static int lastWorldY;
  private static int fallCounter;
  private static int highScore;
  private static boolean flagB;
  private static int activeIndex;
  private static int bestTime;
  private static int ammo;
  private static int lives;
  private static boolean moved;
  private static int idleTicks;
  /**
   * Play time, built only from gaps shorter than one second between frames.
   */
  private static long elapsedMillis;
  /**
   * -1 means no start sample has been taken yet.
   */
  private static long segmentStart;
  private static long stateStart;
  private static boolean timedOut;
  private static long bestRaceTime;
  private static boolean boostActive;
  private static int boostTimer;
  private static boolean flagA;
  private static int attempts;
  private static boolean finishing;
  private static int bonus;
  private static int penaltyB;
  private static int entityDataOffset;
  private static byte[] commands;
  private static byte[] lookupBytes;
  private static final int[] behaviorType;
  private static int[] animTable;
  private static SpriteFrame[][] animFrames;
  private static SpriteFrame[][] animations;
  private static int[] altFrameTable;
  /**
   * Particles as groups of 4 ints (x, y, vx, vy); y == 0 marks a free slot.
   */
  private static int[] checkpointData;
  private static int checkpointCount;
  /**
   * Last index that updateParticles visits, inclusive.
   */
  private static int checkpointStep;
  private static int effectTimer;
  private static int particleScroll;
  private static boolean needsRedraw;
  private static int levelId;
  private static int currentLap;
  public static boolean resetPending;
  private static boolean hudDirty;
  private static boolean hudDirty2;
  private static boolean boardDirty;
  private static final Random random;
  private static final short[] bonusTable;
  private static final short[] speedTable;
  private static int lastTimerSample;
  private static long lastTickSlot;
  private static long pauseStart;
  public static Vector keyHistory;
  public static int[] keySequence;
  private static short[] angleTable;

  /**
   * Walks the entity record at entityIdx: slot 7 picks the column. With frame widths 16 and 24 and
   * slot value 5, the result is 24 + 3 * 16 = 72.
   */
  private static int frameOffset(final int entityIdx) {
    final int v1 = animations[1][0].width;
    final int v2 = animations[2][0].width;
    final int v3 = altFrameTable[entityIdx + 7] - 2;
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
  private static void activateEntity(final int entityIdx, final boolean active) {
    if (active) {
      commands[4 + altFrameTable[entityIdx + 10]] = 2;
      altFrameTable[entityIdx + 0] = 4;
      altFrameTable[entityIdx + 6] = 0;
      altFrameTable[entityIdx + 4] = 0;
      // Sets an upward speed of 1280 >> 7 = 10 pixels per frame.
      altFrameTable[entityIdx + 5] = -1280;
      final int cmdIdx = altFrameTable[entityIdx + 9];
      final int frameIdx = SpriteManager.frameIndex[cmdIdx];
      final SpriteFrame cell = SpriteManager.frames[cmdIdx][frameIdx];
      final int w = cell.width << 7;
      final int h = cell.height << 7;
      // Moves the entity by a quarter of the frame size; a 16-pixel frame gives 1024 - 512 = 512,
      // which is 4 pixels.
      altFrameTable[entityIdx + 2] += (w >> 1) - (w >> 2);
      altFrameTable[entityIdx + 3] += (h >> 1) - (h >> 2);
      SpriteManager.setFrames(cmdIdx, animFrames[1]);
      // Each activation adds the next speedTable entry. Past the end, the index is held on the
      // last entry, so later activations keep adding that value.
      lives += speedTable[idleTicks++];
      moved = true;
      if (idleTicks == speedTable.length) {
        --idleTicks;
      }
    } else {
      altFrameTable[entityIdx + 0] = -1;
      SpriteManager.remove(altFrameTable[entityIdx + 9]);
    }
  }

  private static void checkLanding() {
    // Only runs on level 1 while no boost is active and the player is not riding a platform.
    if ((bonus2 >= 7 && bonus2 != 13) || levelId != 1 || boostActive || activeIndex != -1) {
      return;
    }
    final int tile = tileAt(playerX >> 11, playerY >> 11);
    if (tile == 30 || tile == 31) {
      setPhase(0);
    }
  }

  private static void updateParticles() {
    // When the effect timer runs out, the whole set is dropped by setting the count to zero; the
    // slot data is left as it is.
    if (--effectTimer == 0) {
      checkpointCount = 0;
      return;
    }
    final int scroll = particleScroll << 7;
    for (int i = 0; i <= checkpointStep; i += 4) {
      int px = checkpointData[i];
      final int py = checkpointData[i + 1];
      if (py == 0) {
        continue;
      }
      int vx = checkpointData[i + 2];
      // Gravity adds 112, a little under one pixel per frame, to the fall speed every frame.
      int vy = checkpointData[i + 3] + 112;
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
      if ((cls = tileClass(tileAt(txNew, tyNew))) >= 0 && cls < 13) {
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
      // While effectTimer is above 45 the particles can't be picked up, so new particles fly clear
      // of the player before they can be collected.
      final int n = (effectTimer > 45) ? 1 : 0;
      if (die) {
        checkpointData[i + 1] = 0;
        --checkpointCount;
      } else if (n == 0 && nx > cxMin && nx < cxMax && ny > cyMin && ny < cyMax) {
        setDistance(ammo + 1);
        checkpointData[i + 1] = 0;
        --checkpointCount;
      } else {
        checkpointData[i] = nx;
        checkpointData[i + 1] = ny;
        checkpointData[i + 2] = vx;
        checkpointData[i + 3] = vy;
      }
    }
  }

  private static void setDistance(final int newScore) {
    if (newScore > ammo) {
      // Adds one bestTime for each multiple of 100 crossed; ammo going from 95 to 105 gives 1 - 0
      // = 1. Lowering the value never takes any back.
      bestTime += newScore / 100 - ammo / 100;
      hudDirty2 = true;
    }
    ammo = newScore;
    hudDirty = true;
    needsRedraw = true;
  }

  private static void triggerEvent(final int event) {
    // Event 1 sets flagA for 175 frames, counted down in updateTimers. Unknown event numbers do
    // nothing.
    switch (event) {
      case 0 -> setDistance(ammo + 10);
      case 1 -> {
        flagA = true;
        attempts = 175;
      }
      case 2 -> finishing = true;
      case 3 -> {
        bestTime++;
        hudDirty2 = true;
        needsRedraw = true;
      }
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
    // Each direction steps only while lapCount has not crossed to the other side. The steps stop
    // at -21 (from -18) and at 30 (from 27).
    if (dir == 0) {
      if (lapCount <= 0 && lapCount > -19) {
        lapCount -= 3;
      }
    } else if (lapCount >= 0 && lapCount < 28) {
      lapCount += 3;
    }
  }

  private static void saveRowMark() {
    frameIndex2 = playerY >> 7;
  }

  private static void updateScrollOffset() {
    if (frameIndex2 == 0) {
      return;
    }
    // Camera Y without tilt, rise or offset, matching the formula in updateCamera.
    int stored = (playerY >> 7) - 39 - 16;
    if (levelId == 2) {
      stored = (playerY >> 7) - 58 - 16;
    }
    // Keeps the current camera position as an offset, so dropping the mark does not make the
    // camera jump; updateCamera then eases it away.
    lastAction = cameraY - stored;
    frameIndex2 = 0;
  }

  private static void updateCamera() {
    // While key 2 or key 16 is held, its tilt stays in place; otherwise it returns to 0 by 3 per
    // frame.
    if (lapCount > 0 && !AppHolder.isKeyDown(2)) {
      lapCount -= 3;
      if (lapCount < 0) {
        lapCount = 0;
      }
    } else if (lapCount < 0 && !AppHolder.isKeyDown(16)) {
      lapCount += 3;
      if (lapCount > 0) {
        lapCount = 0;
      }
    }
    if (lastAction > 0) {
      lastAction -= 10;
      if (lastAction < 0) {
        lastAction = 0;
      }
    } else if (lastAction < 0) {
      lastAction += 10;
      if (lastAction > 0) {
        lastAction = 0;
      }
    }
    int extra = 0;
    if (frameIndex2 != 0) {
      final int rowNow = playerY >> 7;
      // Rows the player has risen since the mark, capped at 19. Falling below the mark clears the
      // mark.
      extra = frameIndex2 - rowNow;
      if (extra > 19) {
        extra = 19;
      } else if (extra < 0) {
        extra = 0;
        frameIndex2 = 0;
      }
    }
    // Centers the player in the 128-pixel view; vertically the player sits 55 pixels from the top,
    // or 74 on level 2.
    cameraX = (playerX >> 7) - 64;
    if (levelId == 2) {
      cameraY = (playerY >> 7) - 58 - 16 + lapCount + extra + lastAction;
    } else {
      cameraY = (playerY >> 7) - 39 - 16 + lapCount + extra + lastAction;
    }
    // Only the top-left corner is kept inside the map.
    if (cameraX < 0) {
      cameraX = 0;
    } else if (cameraX >= mapWidth) {
      cameraX = mapWidth - 1;
    }
    if (cameraY < 0) {
      cameraY = 0;
    } else if (cameraY >= mapHeight) {
      cameraY = mapHeight - 1;
    }
    viewRight = cameraX + 128 - 1;
    viewBottom = cameraY + 78 - 1;
  }

  private static void updateTimers() {
    if (state == 5) {
      // When a stage is cleared, it scores ammo * 100 and takes the bonus from the first (seconds,
      // bonus) pair whose time has not yet been reached. With 45000 ms and a pair (60, 5), the
      // bonus is 5000. If no pair matches, bonus keeps its old value.
      penaltyB = ammo * 100;
      final long t = elapsedMillis;
      for (int i = 0; i < bonusTable.length; i += 2) {
        if (t < bonusTable[i] * 1000) {
          bonus = bonusTable[i + 1] * 1000;
          return;
        }
      }
      return;
    }
    if (boostActive && --boostTimer == 0) {
      boostActive = false;
    }
    if (flagA && --attempts == 0) {
      flagA = false;
    }
    // After 1,200,000 ms (20 minutes) the session times out once, unless bonus2 is 12.
    if (elapsedMillis > 1200000L && !timedOut && bonus2 != 12) {
      timedOut = true;
      setPhase(4);
      boardDirty = true;
      needsRedraw = true;
    } else {
      if (segmentStart == -1L) {
        segmentStart = System.currentTimeMillis();
      }
      final long delta;
      // A gap of one second or more between frames, such as a pause, is not counted as play time.
      if ((delta = System.currentTimeMillis() - segmentStart) < 1000L) {
        elapsedMillis += delta;
      } else {
        segmentStart = -1L;
      }
      segmentStart = System.currentTimeMillis();
    }
    final long slot;
    // Requests a redraw each time a new 900 ms slot starts, until the session times out.
    if ((slot = System.currentTimeMillis() / 900L) != lastTickSlot && !timedOut) {
      boardDirty = true;
      needsRedraw = true;
      lastTickSlot = slot;
    }
    if (moved) {
      // The remainder drops only when lives has passed a multiple of 50000. Going from 49900 to
      // 50100 gives 49900 > 100, so one bestTime is added.
      if (lastTimerSample % 50000 > lives % 50000) {
        bestTime++;
        hudDirty2 = true;
        needsRedraw = true;
      }
      lastTimerSample = lives;
    }
  }

  private static void updateFrame() {
    lastWorldX = playerX;
    lastWorldY = playerY;
    // The position is saved before update() so the previous frame's position is still known
    // afterwards.
    update();
    updateTimers();
    // With bonus2 at 11, only movement and timers run; tiles, sprites, particles and camera stay
    // frozen.
    if (bonus2 == 11) {
      return;
    }
    refreshVisibleTiles();
    updateSprites();
    checkLanding();
    if (checkpointCount > 0) {
      updateParticles();
    }
    updateCamera();
  }

  public static void runStateMachine() {
    switch (state) {
      // Cases 0 and 1 leave the switch and fall into the pause at the end, which moves to state 6.
      case 0 -> {
        bestTime = 3;
        lives = 0;
        lastTimerSample = 0;
        entityDataOffset = 0;
      }
      case 1 -> {
      }
      case 2 -> {
        if (CheatSettings.enabled) {
          // Keys 50 and 52 add 2 or 4. Any entry that does not match keySequence clears the
          // history, and six matching entries jump straight to the stage-clear state.
          if (AppHolder.isKeyPressed(50)) {
            keyHistory.addElement(new Integer(2));
          } else if (AppHolder.isKeyPressed(52)) {
            keyHistory.addElement(new Integer(4));
          }
          for (int i = 0; i < keyHistory.size(); ++i) {
            final Integer key;
            if ((key = (Integer) keyHistory.elementAt(i)).intValue() != keySequence[i]) {
              keyHistory.removeAllElements();
            }
          }
          if (keyHistory.size() == 6) {
            stateStart = System.currentTimeMillis();
            state = 5;
            keyHistory.removeAllElements();
          }
        }
        if (AppHolder.isKeyPressed(128)) {
          AppHolder.instance.showMenu(true, false);
          return;
        }
        updateFrame();
        return;
      }
      // Starts play; from here the tick runs frames in state 2.
      case 3 -> {
        setRunning(true);
        state = 2;
        return;
      }
      case 4 -> {
        // Waits at least 3 seconds, unless key 16 or key 32 ends the wait early.
        if (System.currentTimeMillis() - stateStart <= 3000L && !AppHolder.isKeyPressed(16) && !AppHolder.isKeyPressed(32)) {
          return;
        }
        // After a timeout with bestTime left, play starts again; otherwise the menu is shown.
        if (timedOut && bestTime > 0) {
          timedOut = false;
          state = 3;
          return;
        }
        state = 0;
        AppHolder.instance.showMenu(false, false);
        return;
      }
      case 5 -> {
        if (System.currentTimeMillis() - stateStart <= 3000L && !AppHolder.isKeyPressed(16) && !AppHolder.isKeyPressed(32)) {
          return;
        }
        GameCanvas.playSound(1);
        entityDataOffset = 0;
        // The last stage of level 2 ends the game in the menu instead of loading a stage.
        if (levelId == 2 && currentLap == GameConstants.stagesPerLevel[levelId] - 1) {
          AppHolder.instance.showMenu(false, true);
          return;
        }
        lives += penaltyB + bonus;
        try {
          boolean landed = false;
          // The last stage of a level moves on to stage 0 of the next level; any other stage moves
          // to the next stage of the same level.
          if (currentLap == GameConstants.stagesPerLevel[levelId] - 1) {
            final int l = levelId + 1;
            setTrack(1);
            landed = stepTo(l, 0);
          } else {
            final int c = currentLap + 1;
            setTrack(2);
            landed = stepTo(levelId, c);
          }
          // On success the state is set to 1 and the method calls itself. Case 1 then falls into
          // the pause, so the new stage starts in state 6.
          if (landed) {
            state = 1;
            runStateMachine();
          }
          return;
        } catch (Exception ex) {
          return;
        }
      }
      case 6 -> {
        // After 2 seconds play resumes. Keys are cleared first, so presses made during the pause
        // have no effect.
        if (System.currentTimeMillis() - pauseStart > 2000L) {
          state = 2;
          AppHolder.clearKeys();
          resetPending = false;
        }
        return;
      }
      default -> {
        return;
      }
    }
    setRunning(false);
    pauseStart = System.currentTimeMillis();
    state = 6;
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
  private static boolean moveSprite(final int baseX, final int baseY, final int axis, final int slot, final int accel, final int limit, final int slack) {
    final int off = commands[5 + slot] * 7;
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
        playerY = ((playerX & 0xFFFFFF80) | (cur & 0x7F));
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
            if (behavior == 6 && commands[1 + slot] > 0) {
              commands[4 + slot] = 0;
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
          // flag when commands[1 + slot] is negative.
          if (behavior == 6 && activeIndex != slot) {
            if (behavior == 6 && commands[1 + slot] < 0) {
              commands[4 + slot] = 0;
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
    if (behavior == 2 || behavior == 6 || behavior == 26) {
      animTable[off + 4] = newPos;
      animTable[off + 6] = newSpd;
      if (activeIndex == slot) {
        // A rider on a vertical platform is placed at the platform height plus offsetFor at the
        // player's distance along the platform.
        playerY = (baseY << 7) + newPos + offsetFor(kind, playerX - (baseX << 7));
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
        if ((res = checkCollision(nx, playerY, dir, 0, true)) == 0 || res == 1) {
          activeIndex = -1;
          if (bonus2 == 6) {
            setMode(8);
          } else {
            setMode(7);
          }
          highScore = 0;
          fallCounter = 0;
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
