/*
 * Advances one level entity per call, choosing its behaviour by the type byte of its record: item
 * rows, a falling block, push zones, extending platforms, rotating barriers, moving platforms and
 * a multi-phase enemy. Each entity is a run of bytes in entityData found by its offset, with
 * positions taken relative to the caller's origin. The method reads those bytes, tests boxes with
 * checkCollision and answers through applyCollision, setMode, setPhase or setEntityType, then
 * writes state back into the same record. All other state is static and shared: the player
 * position, the velocity-like fields gridTop, fallCounter and highScore, the camera rectangle, the
 * engaged entity in activeIndex, and the enemy phase fields.
 */
package unnamed;

public final class GameBoard implements GameConstants {

  public static int tickCount = 0;
  private static Sprite[] sprites;
  private static short[] tileData;
  private static short[] pathData;
  private static int tileCount;
  private static final int[][] PLATFORM_PATTERNS = { { 2621483, 2621483 }, { 3632, 3632 }, { 2181631, 2181631 } };
  private static int cameraX;
  private static int cameraY;
  private static int mapWidth;
  private static int mapHeight;
  /**
   * With cameraX and cameraY these form the visible rectangle in pixels that cases 10, 21, 22 and
   * 84 test positions against.
   */
  public static int boundRight;
  public static int boundBottom;
  public static int spawnCount;
  private static Sprite[][] tileSprites;
  private static int bonus;
  /**
   * Fixed point with 7 fraction bits: >> 7 gives pixels and >> 11 gives the 16-pixel cell, so 1920
   * is 15 pixels and 128 is one pixel.
   */
  private static int playerX;
  private static int playerY;
  private static int gridTop;
  private static int fallCounter;
  private static int highScore;
  private static int direction;
  private static boolean horizontalPush;
  /**
   * Offset of the record the player is engaged with, or -1 for none; many cases offer a type to
   * setEntityType only while this is -1 and then test whether it changed.
   */
  private static int activeIndex;
  private static int activeEntityIndex;
  private static int colorIndex;
  private static final int[][] spawnOffsets;
  private static int ammo;
  private static long lastEventTime;
  private static long stopwatchStart;
  private static long eventStart;
  private static boolean boostActive;
  private static boolean flagA;
  private static int entityDataOffset;
  private static Sprite[][] frameSprites;
  private static Sprite[][] pathSprites;
  /**
   * Record layout: +0 type (negative means removed and skipped), +1 parameter, +2 and +3 pixel
   * offsets from the origin, +4 state, +5 counter or animTable record number, +7 and +8 block
   * coordinates multiplied by 128 when a map position is rebuilt.
   */
  private static byte[] entityData;
  /**
   * Only its length is read here, as the countdown a falling block loads into +5 when it is hit
   * with code 2.
   */
  private static final int[] frameLengths;
  private static int baseOffset;
  private static byte[] levelData;
  private static final int[] commandWeights;
  /**
   * Records of 7 ints chosen by entityData[+5] * 7; slot 0 holds a type for setEntityType and
   * slots 3 and 4 fixed-point x and y offsets added to the entity position.
   */
  private static int[] animTable;
  /**
   * Records of 12 ints chosen by entityData[+5] * 12; a first slot of -1 lets case 10 call
   * respawnEntity.
   */
  private static int[] spawnSlots;
  private static final byte[] colorTable;
  private static final byte[] edgeCodes;
  /**
   * Eight values rewritten by case 5 from colorTable according to each column's distance from the
   * player.
   */
  private static final byte[] cellStates;
  /**
   * Maps a parameter byte to another record offset, so cases 74, 75 and 76 share state through
   * that record's +4 and +5 bytes.
   */
  private static int[] patternsIndex;
  /**
   * Two pairs of random positions inside the enemy sprite; in phase 1 each pair is shifted into
   * the slots before it and then redrawn.
   */
  private static final int[] arrowOffsets;
  /**
   * Per sprite, x and y pairs for each animation frame at 2 * frame and 2 * frame + 1, added to
   * anchorX and anchorX2.
   */
  private static final int[][] anchorOffsets;
  /**
   * Current phase of the case 80 enemy (1 and 3 to 16); the fields after it are that phase's
   * timers, targets and swing values.
   */
  private static int difficulty;
  /**
   * anchorX and anchorX2 are the enemy position in pixels; bubbleBaseX and bubbleBaseY are the
   * target it is stepped toward by shakeTimer and hopTimer each tick, and reaching the target ends
   * most phases.
   */
  private static int anchorX;
  private static int bubbleBaseX;
  private static int anchorX2;
  private static int bubbleBaseY;
  private static int shakeTimer;
  private static int hopTimer;
  private static int animPhase;
  private static int facing;
  private static int powerupTimer;
  private static int decayTimer;
  private static boolean hasBonus;
  private static int bonusTimer;
  private static int arcY;
  private static int swingStep;
  private static int arcVelocity;
  private static int arcAccel;
  private static int idleTimer;
  private static int bobOffset;
  private static int menuTimer;
  private static int blinkPhase;
  private static int fallTimer;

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
    if ((entityType = entityData[index + 0]) < 0)
      return;
    byte entityProp1 = entityData[index + 1];
    // The offsets are masked with 0xff so they read as 0 to 255 rather than as signed bytes.
    int entityX = originX + (entityData[index + 2] & 0xff);
    int entityY = originY + (entityData[index + 3] & 0xff);
    final byte entityProp2 = entityData[index + 4];

    update: switch (entityType) {
      // Horizontal row of items, one bit of entityProp1 per item
      case 0: {
        // In mode 10 nothing can be collected.
        if (bonus == 10)
          return;
        int x = entityX + 4;
        final int y = entityY + 4;
        // A parameter of 0 means three items, bits 0 to 2. Example: 5 (binary 101) has items at
        // entityX + 4 and entityX + 28, the middle one already taken.
        if (entityProp1 == 0)
          entityProp1 = 7;
        int mask = entityProp1;
        int shift = 1;
        while (mask > 0) {
          // mask walks the remaining bits while shift tracks the bit under test; an item within 14
          // of the player by nearestDistance is taken, and ammo + 1 is passed to setDistance.
          if ((mask & 1) > 0 && nearestDistance(playerCenterX - x, playerCenterY - y) < 14) {
            // Clearing the last bit marks the record removed, so later calls return at the type
            // check.
            if ((entityProp1 &= ~shift) == 0) {
              entityData[index + 0] = -1;
            }
            setDistance(ammo + 1);
          }
          mask >>= 1;
          shift <<= 1;
          x += 12;
        }
        // The cleared bits are stored back so taken items stay gone on later ticks.
        entityData[index + 1] = entityProp1;
        return;
      }
      // Vertical row of items, one bit of entityProp1 per item
      case 1: {
        if (bonus == 10)
          return;
        final int x = entityX + 4;
        int y = entityY + 4;
        // Same scheme as case 0, with the items 12 pixels apart downward.
        if (entityProp1 == 0)
          entityProp1 = 7;
        int mask = entityProp1;
        int shift = 1;
        while (mask > 0) {
          if ((mask & 1) > 0 && nearestDistance(playerCenterX - x, playerCenterY - y) < 14) {
            if ((entityProp1 &= ~shift) == 0) {
              entityData[index + 0] = -1;
            }
            setDistance(ammo + 1);
          }
          mask >>= 1;
          shift <<= 1;
          y += 12;
        }
        entityData[index + 1] = entityProp1;
        return;
      }
      case 2: {
        // Does nothing while this record is itself the engaged one.
        if (activeIndex == index)
          return;
        // State 0 waits for contact; entityData[+5] then serves as a countdown.
        if (entityProp2 == 0) {
          int collisionEntity;
          if ((collisionEntity = checkCollision(entityX, entityY, 16, 16)) != -1) {
            boolean doAction = false;
            // In modes 10 and 7, or while another entity is engaged, type 8 is offered to
            // setEntityType; if that leaves an entity engaged the tick ends.
            if (bonus == 10 || bonus == 7 || activeIndex != -1) {
              setEntityType(index, 8, entityX, entityY);
              if (activeIndex != -1)
                return;
            }
            // Codes 0 and -2 always trigger, after setAlive(false). Codes 1 and 3 trigger in mode
            // 6, or when the absolute fallCounter exceeds 256, which also halves fallCounter and
            // sets highScore to -1664; mode 5 zeroes gridTop instead.
            if (collisionEntity != 0 && collisionEntity != -2) {
              if (collisionEntity != 3 && collisionEntity != 1) {
                if (collisionEntity == 2) {
                  // Code 2 loads the countdown with frameLengths.length - 1, which the check below
                  // spends one tick at a time.
                  entityData[index + 5] = (byte) (frameLengths.length - 1);
                }
              } else if (bonus == 5) {
                gridTop = 0;
              } else if (bonus == 6) {
                doAction = true;
              } else if (Math.abs(fallCounter) > 256) {
                doAction = true;
                fallCounter >>= 1;
                highScore = -1664;
              }
            } else {
              setAlive(false);
              doAction = true;
            }

            // A trigger enters state 3 with a zeroed counter and passes the parameter to
            // triggerEvent.
            if (doAction) {
              entityData[index + 4] = 3;
              entityData[index + 5] = 0;
              triggerEvent(entityProp1);
            } else {
              if (collisionEntity == -2) {
                // Pick the side from the dominant velocity axis
                final int absX = Math.abs(fallCounter);
                final int absY = Math.abs(highScore);
                if (absX >= absY) {
                  collisionEntity = fallCounter < 0 ? 1 : 3;
                } else {
                  collisionEntity = highScore < 0 ? 2 : 0;
                }
              }
              applyCollision(collisionEntity, entityX, entityY, 16, 16, false);
            }
          }
          // While the countdown runs, the tick ends here.
          if (entityData[index + 5] > 0) {
            entityData[index + 5]--;
            return;
          }
          break;
        }
        // State 1 drops the block by the step in +5 each tick.
        if (entityProp2 == 1) {
          final byte step = entityData[index + 5];

          entityData[index + 3] += step;

          // A map pixel coordinate is rebuilt as block * 128 + offset, then >> 4 gives its
          // 16-pixel cell.
          int mapX = entityData[index + 7];
          int mapY = entityData[index + 8];

          mapX <<= 7;
          mapY <<= 7;

          mapX += (entityData[index + 2] & 0xff);
          mapY += (entityData[index + 3] & 0xff);

          mapX >>= 4;
          mapY >>= 4;

          int cell;

          // Reaching a cell whose code is 0 to 12 snaps the y offset to that cell's top and
          // returns to state 0 with no step.
          if ((cell = cellCode(cellIndex(mapX, mapY))) >= 0 && cell < 13) {
            entityData[index + 3] = (byte) ((mapY << 4) - originY - baseOffset);

            entityData[index + 4] = 0;
            entityData[index + 5] = 0;
            break;
          }
          // The step doubles while it is 8 or less, so 2 becomes 4, 8, 16 and then stays 16,
          // within the byte's range.
          if (step <= 8) {
            entityData[index + 5] <<= 1;
          }
          return;
        }
        // State 3 counts +5 up by 2; past 28, after 15 ticks, it moves to state 4.
        if (entityProp2 == 3) {
          entityData[index + 5] += 2;
          if (entityData[index + 5] > 28) {
            entityData[index + 5] = 0;
            entityData[index + 4] = 4;
            return;
          }
          break;
        }
        // State 4 counts 21 ticks, then parks in state 2, where this case takes no action.
        if (entityProp2 == 4 && ++entityData[index + 5] > 20) {
          entityData[index + 4] = 2;
          return;
        }
        break;
      }
      case 3: {
        // With flagA or boostActive set and nothing engaged, type 7 is offered to setEntityType.
        if ((flagA || boostActive) && activeIndex == -1)
          setEntityType(index, 7, entityX, entityY);
        // Losing both flags while engaged with this record calls setPhase(0) and ends the tick.
        if (!flagA && !boostActive && activeIndex == index) {
          setPhase(0);
          return;
        }
        final int height = 20;
        final int width = 16;
        int collisionEntity;
        // Contact is ignored in mode 11; codes 0 and -2 without boost call setPhase(0), and every
        // other code goes to applyCollision.
        if ((collisionEntity = checkCollision(entityX, entityY, height, width)) != -1 && bonus != 11) {
          final boolean doAction = (collisionEntity == 0 || collisionEntity == -2) && !boostActive;
          if (doAction && bonus != 11) {
            setPhase(0);
            break;
          }
          applyCollision(collisionEntity, entityX, entityY, height, width, true);
          return;
        }
        break;
      }
      case 4: {
        int collisionEntity;
        // The >= 0 test ignores both -1 and -2.
        if ((collisionEntity = checkCollision(entityX, entityY, 16, 16)) >= 0) {
          // Bit 1 of the parameter blocks the launch; bits 0 and 2 are summed to pick its
          // strength. Example: parameter 5 gives field1 0 and field2 2, so highScore becomes -3300
          // before setMode(9).
          final int field1 = (entityProp1 >> 1) & 0x01;
          final int field2 = (entityProp1 & 0x01) + ((entityProp1 >> 2) & 0x01);
          applyCollision(collisionEntity, entityX, entityY, 16, 16, true);
          if (collisionEntity == 0 && field1 == 0) {
            if (field2 == 0) {
              highScore = -2200;
            } else if (field2 == 1) {
              highScore = -2750;
            } else {
              highScore = -3300;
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
            cellStates[i] = colorTable[distanceMod];

            // The player's own column also sets colorIndex.
            if (i == column)
              colorIndex = colorTable[distanceMod];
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
        if (entityData[index + 4] == 1) {
          if (entityType != 7 && entityType != 66) {
            if (activeEntityIndex != index && (activeIndex == -1 || activeIndex != activeEntityIndex)) {
              activeEntityIndex = index;
            }
          } else {
            entityData[index + 4] = 3;
          }
          moveEntity(index, entityProp1 * 16, entityX, entityY);
        }
        if (entityData[index + 4] == 8) {
          moveEntity(index, entityProp1 * 16, entityX, entityY);
          return;
        }
        // States from 3 count up one per tick. For types 7 and 66 the state-1 tick already reaches
        // 4, so four more ticks bring it to 8; after that the state stays 8 and the record moves
        // every tick.
        if (entityData[index + 4] >= 3) {
          entityData[index + 4]++;
          return;
        }
        break;
      }
      case 8: {
        if (bonus != 10) {
          if (bonus == 11)
            return;
          // Contact outside state 1 stores this record in entityDataOffset and latches state 1;
          // modes 10 and 11 skip the check.
          if (entityProp2 != 1 && checkCollision(entityX, entityY, 8, 26) != -1) {
            entityDataOffset = index;
            entityData[index + 4] = 1;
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
          entityData[index + 4] = 1;
        }
        if (bonus < 7 && entityData[index + 4] == 1) {
          setMode(12);
          direction = 1;
          eventStart = lastEventTime;
          return;
        }
        break;
      }
      case 10: {
        if (entityProp2 == 2)
          return;
        // +5 picks a 12-int spawn slot; respawnEntity receives the position in fixed point.
        final int slot = entityData[index + 5] * 12;
        // Respawn only while the entity is outside the visible area
        if (spawnSlots[slot + 0] == -1
            && (entityX + 16 < cameraX || entityX > boundRight || entityY + 16 < cameraY || entityY > boundBottom)) {
          respawnEntity(entityX << 7, entityY << 7, slot, index);
          return;
        }
        break;
      }
      case 15: {
        if (activeIndex == -1)
          setEntityType(index, 8, entityX, entityY);
        // Bit 1 picks the push side, 0 left and 1 right, and bit 0 doubles the speed. Example:
        // parameter 3 pushes right with gridTop 5632.
        final int side = (entityProp1 >> 1) & 1;
        final int speed = (entityProp1 & 1) == 0 ? 2816 : 5632;
        int collisionEntity;
        // On the entity's own box, code 3 starts a left push and code 1 a right push, only while
        // nothing is engaged.
        if (activeIndex == -1) {
          if ((collisionEntity = checkCollision(entityX, entityY, 8, 16)) == 3 && side == 0) {
            gridTop = -speed;
            horizontalPush = true;
            pushPlayer(-1);
          } else if (collisionEntity == 1 && side == 1) {
            gridTop = speed;
            horizontalPush = true;
            pushPlayer(1);
          }
        }
        // On the neighbouring 16 pixels of the push side, code 0 pushes, as does -2 while this
        // record is the engaged one.
        if (side == 0) {
          if ((collisionEntity = checkCollision(entityX - 16, entityY, 8, 16)) != 0
              && (activeIndex != index || collisionEntity != -2)) {
            break;
          }
          gridTop = -speed;
          horizontalPush = true;
          pushPlayer(-1);
          return;
        }
        if (side == 1 && ((collisionEntity = checkCollision(entityX + 16, entityY, 8, 16)) == 0
            || activeIndex == index && collisionEntity == -2)) {
          gridTop = speed;
          horizontalPush = true;
          pushPlayer(1);
          return;
        }
        break;
      }
      case 21:
      case 22: {
        // State 2 returns to state 0 once the map position leaves the camera rectangle widened by
        // 64 pixels, with no margin below.
        if (entityProp2 == 2) {
          final int posX = (entityData[index + 7] << 7) + entityData[index + 2];
          final int posY = (entityData[index + 8] << 7) + entityData[index + 3];
          final boolean outside = !(posX >= cameraX - 64 && posX <= boundRight + 64
              && posY >= cameraY - 64 && posY <= boundBottom);
          if (outside) {
            entityData[index + 4] = 0;
            return;
          }
          break;
        }
        if (activeIndex == -1) {
          // bonus is saved because the call may change it. If the player's cell has code 1 to 12
          // the engagement is undone by restoring bonus and clearing activeIndex; otherwise state
          // 1 starts.
          final int savedMode = bonus;
          setEntityType(index, entityType == 21 ? 24 : 25, entityX, entityY);
          if (activeIndex != -1) {
            int code;
            if ((code = cellCode(cellIndex(playerX >> 11, playerY >> 11))) >= 1 && code < 13) {
              bonus = savedMode;
              activeIndex = -1;
            } else {
              entityData[index + 4] = 1;
            }
          }
        }
        // State 1 moves by the unscaled parameter, where other cases multiply it by 16.
        if (entityProp2 == 1) {
          moveEntity(index, entityProp1, entityX, entityY);
          return;
        }
        break;
      }
      case 23:
      case 85: {
        // +5 picks a 7-int animTable record whose slot 0 is the type offered both before and after
        // moveEntity, while nothing is engaged.
        final int index0 = entityData[index + 5] * 7;
        final int index5 = animTable[index0 + 0];
        if (activeIndex == -1)
          setEntityType(index, index5, entityX, entityY);
        moveEntity(index, entityProp1, entityX, entityY);
        if (activeIndex == -1) {
          setEntityType(index, index5, entityX, entityY);
          return;
        }
        break;
      }
      case 24:
      case 53:
      case 86: {
        // Offers its type only while nothing is engaged, then moves on every tick.
        if (activeIndex == -1) {
          final int index0 = entityData[index + 5] * 7;
          setEntityType(index, animTable[index0 + 0], entityX, entityY);
        }
        moveEntity(index, entityProp1, entityX, entityY);
        return;
      }
      case 25: {
        final int index0 = entityData[index + 5] * 7;
        final int index5 = animTable[index0 + 0];
        // commandWeights gives the box width for the type; the box is 80 tall and shifted by the
        // record's fixed-point slots 3 and 4.
        final int width = commandWeights[index5];
        if (activeIndex == -1)
          setEntityType(index, index5, entityX, entityY);
        moveEntity(index, entityProp1, entityX, entityY);
        if (activeIndex == -1)
          setEntityType(index, index5, entityX, entityY);
        if (activeIndex == -1) {
          final int callX = entityX + (animTable[index0 + 3] >> 7);
          final int callY = entityY + (animTable[index0 + 4] >> 7);
          final int collisionEntity = checkCollision(callX, callY, width, 80);
          int velocity;
          // The velocity is gridTop below mode 7 and fallCounter from mode 7 up; a velocity of 0
          // gets no response.
          if ((velocity = bonus < 7 ? gridTop : fallCounter) > 0) {
            if (collisionEntity == 3) {
              applyCollision(collisionEntity, callX, callY, width, 16, true);
              return;
            }
            if (collisionEntity == -2) {
              // (callX << 7) + (width << 6) is the box centre in fixed point. Example: width 32
              // gives callX * 128 + 2048, so code -2 counts as side 3 only while the player is
              // left of centre.
              if (playerX < (callX << 7) + (width << 6)) {
                applyCollision(3, callX, callY, width, 16, true);
              }
              break;
            }
          } else if (velocity < 0) {
            if (collisionEntity == 1) {
              applyCollision(collisionEntity, callX, callY, width, 16, true);
              return;
            }
            // Mirror for negative velocity: code 1, or -2 with the player right of centre.
            if (collisionEntity == -2 && playerX > (callX << 7) + (width << 6)) {
              applyCollision(1, callX, callY, width, 16, true);
            }
          }
          return;
        }
        break;
      }
      // Triangle of items: row n holds n items, one bit of entityProp1 each
      case 50: {
        if (bonus == 10)
          return;
        if (entityProp1 == 0)
          entityProp1 = 0x3f;
        final int newX = entityX + 4 + 12;
        int y = entityY + 4;
        int rowLength = 1;
        int shift = 1;
        int mask = entityProp1;
        while (mask > 0) {
          int x = newX - 6 * (rowLength - 1);
          int column = 0;
          while (column < rowLength) {
            if ((mask & 1) != 0 && nearestDistance(playerCenterX - x, playerCenterY - y) < 14) {
              if ((entityProp1 &= ~shift) == 0) {
                entityData[index + 0] = -1;
              }
              setDistance(ammo + 1);
            }
            shift <<= 1;
            mask >>= 1;
            column++;
            x += 12;
          }
          rowLength++;
          y += 12;
        }
        entityData[index + 1] = entityProp1;
        return;
      }
      case 56: {
        if (activeIndex == -1) {
          setEntityType(index, 6, entityX, entityY);
        }
        moveEntity(index, entityProp1 * 16, entityX, entityY);
        if (activeIndex == -1)
          setEntityType(index, 6, entityX, entityY);
        if (activeIndex != index) {
          final int index0 = entityData[index + 5] * 7;
          final int height = 32;
          final int width = 19;
          // The box is 19 wide and 32 tall; its y is shifted by animTable slot 4 plus getOffset(6,
          // 0), both in fixed point.
          final int callY = entityY + (animTable[index0 + 4] + getOffset(6, 0) >> 7);
          final int callX = entityX + 5;
          int collisionEntity;
          switch (collisionEntity = checkCollision(callX, callY, width, height)) {
            case -2:
              // For -2 with the player above the box bottom the tick ends with no response; +
              // binds tighter than <<, so callY + height is shifted as a whole.
              if (playerY < callY + height << 7)
                break update;
              break;
            case 1:
            case 3:
              applyCollision(collisionEntity, callX, callY, width, height, true);
              // falls through
            default:
              return;
            case 2:
              break;
          }
          // Code 2, or -2 with the player below: from mode 7 the player is placed 16 pixels under
          // the box bottom (15 pixels plus 128 units) with highScore 224; below mode 7 setPhase(4)
          // is called.
          if (bonus >= 7) {
            highScore = 224;
            playerY = (callY + height + 15 << 7) + 128;
            break;
          }
          setPhase(4);
        }
        break;
      }
      case 57: {
        if (activeIndex == -1) {
          setEntityType(index, 4, entityX, entityY);
        }
        moveEntity(index, entityProp1 * 16, entityX, entityY);
        if (activeIndex != index) {
          final int index0 = entityData[index + 5] * 7;
          final int width = 32;
          final int height = 19;
          final int callX = entityX + (animTable[index0 + 3] >> 7);
          final int callY = entityY + (getOffset(4, 0) >> 7);
          final int hitX = callX + 5;
          int collisionEntity;
          // Code -2 resolves to 3 when the player is left of hitX + 9 pixels and to 1 otherwise;
          // code 2 is answered with a square box and ends the tick; 0 and -1 end it unanswered.
          switch (collisionEntity = checkCollision(hitX, callY, height, width)) {
            case -2:
              if (playerX < hitX + 9 << 7) {
                collisionEntity = 3;
                break;
              }
              collisionEntity = 1;
              break;
            case 2:
              applyCollision(2, hitX, callY, height, height, true);
              return;
            case 3:
              break;
            default:
              return;
          }
          applyCollision(collisionEntity, hitX, callY, height, width, true);
          activeIndex = -1;
          // 1920 units are 15 pixels, so this reads the cell 15 pixels above the player; any cell
          // there below mode 10 calls setPhase(4).
          if (bonus < 10 && cellCode(cellIndex(playerX >> 11, (playerY - 1920) >> 11)) != -1) {
            setPhase(4);
            break;
          }
          // Outside modes 7 and 8, a free cell one row lower starts a fall: fallCounter takes
          // gridTop, highScore becomes 224, and the mode becomes 7, or 8 when it was 6.
          if (bonus != 8 && bonus != 7) {
            if (cellCode(cellIndex(playerX >> 11, ((playerY - 1920) >> 11) + 1)) != -1)
              break;
            fallCounter = gridTop;
            highScore = 224;
            if (bonus != 6) {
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
          // parameter and gridTop moves 24 the same way; the drift applies only when tryMove
          // returns non-zero, and subtracting -200 adds 200.
          int p1 = playerX;
          if (entityProp1 == 0) {
            p1 -= 200;
            gridTop -= 24;
          } else {
            p1 += 200;
            gridTop += 24;
          }
          if (tryMove(p1, playerY, -1, 0, true) != 0) {
            if (entityProp1 == 0)
              playerX -= 200;
            else
              playerX -= -200;
          }
          // stepSegment runs on each engaged tick except in mode 5.
          if (bonus != 5)
            stepSegment();
        }
        int collisionEntity;
        // While nothing is engaged, a 192 by 14 box two pixels down answers any contact with
        // applyCollision.
        if (activeIndex == -1 && (collisionEntity = checkCollision(entityX, entityY + 2, 192, 14)) != -1) {
          applyCollision(collisionEntity, entityX, entityY + 2, 192, 14, true);
          return;
        }
        break;
      }
      case 74: {
        // Reads the record linked by patternsIndex. Once its state is 1, set by case 76, its +5
        // swings by 8 toward 90 and is capped, so 0 reaches 90 in 12 ticks; at 90, type 23 is
        // offered 64 pixels left and 64 below.
        if (entityData[patternsIndex[entityProp1] + 4] == 1) {
          if (entityData[patternsIndex[entityProp1] + 5] < 90) {
            entityData[patternsIndex[entityProp1] + 5] += 8;
            if (entityData[patternsIndex[entityProp1] + 5] > 90)
              entityData[patternsIndex[entityProp1] + 5] = 90;
          } else if (activeIndex == -1) {
            setEntityType(index, 23, entityX - 64, entityY + 64);
          }
        }
        // Until 90 is reached the 8 by 64 box blocks: code 0 is answered as code 1 and other codes
        // as they are.
        if (entityData[patternsIndex[entityProp1] + 5] < 90) {
          int collisionEntity;
          if ((collisionEntity = checkCollision(entityX, entityY, 8, 64)) != -1) {
            if (collisionEntity == 0) {
              if (fallCounter > 0) {
              }
              applyCollision(1, entityX, entityY, 8, 64, true);
              break;
            }
            applyCollision(collisionEntity, entityX, entityY, 8, 64, true);
          }
          return;
        }
        break;
      }
      case 75: {
        // Mirror of case 74: swings toward -90 and offers type 23 8 pixels right and 64 below.
        if (entityData[patternsIndex[entityProp1] + 4] == 1) {
          if (entityData[patternsIndex[entityProp1] + 5] > -90) {
            entityData[patternsIndex[entityProp1] + 5] -= 8;
            if (entityData[patternsIndex[entityProp1] + 5] < -90)
              entityData[patternsIndex[entityProp1] + 5] = -90;
          } else if (activeIndex == -1) {
            setEntityType(index, 23, entityX + 8, entityY + 64);
          }
        }
        if (entityData[patternsIndex[entityProp1] + 5] > -90) {
          int collisionEntity;
          if ((collisionEntity = checkCollision(entityX, entityY, 8, 64)) != -1) {
            if (collisionEntity == 0) {
              if (fallCounter > 0) {
              }
              applyCollision(1, entityX, entityY, 8, 64, true);
              break;
            }
            applyCollision(collisionEntity, entityX, entityY, 8, 64, true);
          }
          return;
        }
        break;
      }
      case 76: {
        // The box sits at the bottom of three stacked frame sprites: the heights of frames 1 and
        // 2, then frame 3, less 8.
        final int stackHeight = frameSprites[1][0].height + frameSprites[2][0].height;
        final short p3 = frameSprites[3][0].height;
        final short p4 = frameSprites[3][0].width;
        int collisionEntity;
        // Any contact other than -2 sets the linked record's state to 1, which cases 74 and 75
        // watch, enters mode 15 and puts the player at the centre of frame 3, 15 pixels below it.
        if ((collisionEntity = checkCollision(entityX, entityY + stackHeight + p3 - 8, p4, 8)) != -1
            && collisionEntity != -2) {
          entityData[patternsIndex[entityProp1] + 4] = 1;
          setMode(15);

          playerX = entityX + (p4 >> 1) << 7;
          playerY = entityY + (stackHeight + p3 + 15) << 7;
          return;
        }
        break;
      }
      case 78: {
        // A parameter byte of 0 gives -80, any other value 80.
        launchProjectile(entityX, entityY, entityData[index + 1] == 0 ? -80 : 80, index, 32, 288, 9);

        final int index0 = entityData[index + 5] * 7;
        final int index1 = animTable[index0 + 4] >> 7;
        int collisionEntity;
        // The 8 by 80 box follows animTable slot 4. Code 2, or -2 with the player below the box
        // bottom, gives highScore 224 from mode 7 up except 13, else setPhase(4); codes 0, 1 and 3
        // go to applyCollision with width 16.
        switch (collisionEntity = checkCollision(entityX + 4, entityY + index1, 8, 80)) {
          case -2:
            if (playerY > entityY + 80 + index1 << 7) {
              if (bonus >= 7 && bonus != 13) {
                highScore = 224;
                break update;
              }
              setPhase(4);
              break update;
            }
            break;
          case 0:
          case 1:
          case 3:
            applyCollision(collisionEntity, entityX, entityY + index1, 16, 80, true);
            break;
          case 2:
            if (bonus >= 7 && bonus != 13) {
              highScore = 224;
              break update;
            }
            setPhase(4);
            break update;
          default:
            break;
        }
        return;
      }
      case 79: {
        final short p3 = frameSprites[3][0].height;
        final short p4 = frameSprites[3][0].width;
        int collisionEntity;
        // A contact other than -2 latches state 1 and mode 15; no contact (-1) clears the state,
        // and -2 leaves it as it is.
        if ((collisionEntity = checkCollision(entityX, entityY + entityData[index + 5] + p3 - 4, p4, 8)) != -1
            && collisionEntity != -2) {
          entityData[index + 4] = 1;
          setMode(15);
        } else if (collisionEntity != -2) {
          entityData[index + 4] = 0;
        }
        // +5 is the extension in pixels, changed 4 per tick. While engaged, a negative parameter
        // retracts it to 32 and a non-negative one extends it to parameter * 16 + 32 (example 2:
        // from 32 to 64 in 8 ticks), and the player is carried at the platform centre.
        if (entityData[index + 4] == 1) {
          if (entityProp1 < 0) {
            if (entityData[index + 5] <= 32)
              entityData[index + 5] = 32;
            else
              entityData[index + 5] -= 4;
          } else if (entityData[index + 5] >= entityProp1 * 16 + 32)
            entityData[index + 5] = (byte) (entityProp1 * 16 + 32);
          else {
            entityData[index + 5] += 4;
          }
          playerX = entityX + (p4 >> 1) << 7;
          playerY = entityY + (entityData[index + 5] + p3 + 15) << 7;
          return;
        }
        // When released the motion reverses: a negative parameter extends to -parameter * 32 and a
        // non-negative one retracts to 32. The targets are stored in a byte, so they hold only
        // while they stay within 127.
        if (entityProp1 < 0) {
          if (entityData[index + 5] >= -entityProp1 * 32)
            entityData[index + 5] = (byte) (-entityProp1 * 32);
          else
            entityData[index + 5] += 4;
        } else {
          if (entityData[index + 5] <= 32) {
            entityData[index + 5] = 32;
          } else {
            entityData[index + 5] -= 4;
          }
        }
        return;
      }
      // Multi-phase entity; difficulty holds its current phase
      case 80: {
        // Counts ticks for the enemy; bit 0 picks the part animation frame and the value drives
        // the wobble.
        animPhase++;
        switch (difficulty) {
          case 1: {
            // Phase 1 lasts the 120 ticks set when the hit counter reaches 0; in its last 90,
            // anchorX2 grows by one while anchorX2 plus the sprite height is below 256, and at 0
            // the stopwatch starts and the results screen is shown.
            fallTimer--;
            if (fallTimer < 90 && anchorX2 + pathSprites[0][0].height < 256)
              anchorX2++;
            if (fallTimer == 0) {
              stopwatchStart = System.currentTimeMillis();
              AppHolder.resultsScreen.showResults(false, true);
              break;
            }
            // The first pair of random positions is redrawn every tick, the second only while more
            // than 15 ticks remain.
            if (fallTimer > 0) {
              arrowOffsets[0] = arrowOffsets[2];
              arrowOffsets[1] = arrowOffsets[3];
              arrowOffsets[2] = randomInt(pathSprites[0][0].width - pathSprites[5][0].width);
              arrowOffsets[3] = randomInt(pathSprites[0][0].height - pathSprites[5][0].height);
            }
            if (fallTimer > 15) {
              arrowOffsets[4] = arrowOffsets[6];
              arrowOffsets[5] = arrowOffsets[7];
              arrowOffsets[6] = randomInt(pathSprites[0][0].width - pathSprites[5][0].width);
              arrowOffsets[7] = randomInt(pathSprites[0][0].height - pathSprites[5][0].height);
            }
            break;
          }
          case 3:
          case 15: {
            // Phases 3 and 15 wait for arrival, then phase 4 moves 64 pixels toward the facing
            // side, one pixel per tick.
            if (anchorX == bubbleBaseX && anchorX2 == bubbleBaseY) {
              difficulty = 4;
              hopTimer = 0;
              shakeTimer = (facing == 0 ? -1 : 1) * 1;
              bubbleBaseX = anchorX + (facing == 0 ? -1 : 1) * 4 * 16;
              bubbleBaseY = anchorX2;
              animPhase = 5;
            }
            break;
          }
          case 4: {
            idleTimer += 15;
            bobOffset = 4 * sineValue(idleTimer) >> 10;
            // Phase 4 then moves 16 pixels back the other way in phase 5.
            if (anchorX == bubbleBaseX && anchorX2 == bubbleBaseY) {
              difficulty = 5;
              hopTimer = 0;
              shakeTimer = (facing == 0 ? 1 : -1) * 1;
              bubbleBaseX = anchorX + (facing == 0 ? 1 : -1) * 16;
              bubbleBaseY = anchorX2;
            }
            break;
          }
          case 5: {
            idleTimer += 15;
            bobOffset = 4 * sineValue(idleTimer) >> 10;
            // Phase 5 ends by rising 96 pixels with hopTimer -1; arrival there starts the 30-tick
            // wait of phase 7.
            if (anchorX == bubbleBaseX && anchorX2 == bubbleBaseY) {
              difficulty = 6;
              hopTimer = -1;
              shakeTimer = 0;
              bubbleBaseX = anchorX;
              bubbleBaseY = anchorX2 - 96;
              bobOffset = 0;
            }
            break;
          }
          case 6: {
            if (anchorX == bubbleBaseX && anchorX2 == bubbleBaseY) {
              difficulty = 7;
              shakeTimer = 0;
              hopTimer = 0;
              menuTimer = 30;
            }
            break;
          }
          case 7: {
            // After the wait the enemy lines up over the player, faces 0 when anchorX is past 576,
            // and descends 4 per tick to 15 pixels above 256 minus its height.
            menuTimer--;
            if (menuTimer == 0) {
              difficulty = 8;
              anchorX = (playerX >> 7) - (pathSprites[0][0].width >> 1);
              bubbleBaseX = anchorX;
              facing = anchorX > 576 ? 0 : 1;
              bubbleBaseY = 256 - pathSprites[0][0].height - 15;
              hopTimer = 4;
            }
            break;
          }
          case 8: {
            // On landing, a player behind the facing side starts phase 10; otherwise phase 9, with
            // hasBonus recording whether the player is above the reference point of
            // anchorOffsets[9] or [10].
            if (anchorX2 >= bubbleBaseY) {
              if ((playerX >> 7 > anchorX) && (facing == 0)
                  || (playerX >> 7 < anchorX) && (facing == 1)) {
                difficulty = 10;
                bonusTimer = facing == 0 ? 42 : 2;
                arcY = 14;
                swingStep = (facing == 0 ? 2 : -2);
                arcVelocity = -16;
                shakeTimer = 0;
                hopTimer = 0;
                arcAccel = 4;
                animPhase = 0;
                break;
              }
              difficulty = 9;
              bonusTimer = 0;
              arcY = 24;
              swingStep = (facing == 0 ? -8 : 8);
              arcVelocity = 0;
              shakeTimer = 0;
              hopTimer = 0;
              final int spriteReference = (facing == 0 ? 9 : 10);
              final int finalNumericY = anchorX2 + anchorOffsets[spriteReference][1] + bobOffset;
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
              difficulty = 16;
              final int spriteReference = (facing == 0 ? 9 : 10);
              final int finalNumericY = anchorX2 + anchorOffsets[spriteReference][1] + bobOffset;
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
                difficulty = 11;
                hopTimer = -1;
                shakeTimer = 0;
                bubbleBaseX = anchorX;
                bubbleBaseY = anchorX2 - 96;
              }
              break;
            }
            // Gravity of 4 is added to the vertical speed each tick, so from -16 and 14 the offset
            // runs 2, -6, -10, -10, -6 and then falls.
            arcVelocity += arcAccel;
            bonusTimer += swingStep;
            arcY += arcVelocity;

            if (checkCollision(anchorX + bonusTimer, anchorX2 + arcY, pathSprites[4][0].width,
                pathSprites[4][0].height) != -1) {
              setPhase(0);
            }
            // Reaching the floor at 256 stops all motion and moves arcY back by the overshoot.
            if (anchorX2 + arcY + pathSprites[4][0].height > 256) {
              swingStep = 0;
              arcVelocity = 0;
              arcAccel = 0;
              arcY -= anchorX2 + arcY + pathSprites[4][0].height - 256;
              decayTimer = 10;
              break;
            }
            // Horizontal motion stops once the part leaves the 448 to 704 band.
            if (anchorX + bonusTimer >= 448 && anchorX + bonusTimer + pathSprites[4][0].width <= 704) {
              break;
            }
            swingStep = 0;
            break;
          }
          case 11: {
            // Phase 11 ends on arrival with a 30-tick wait in phase 12, lined up over the player.
            if (anchorX == bubbleBaseX && anchorX2 == bubbleBaseY) {
              difficulty = 12;
              shakeTimer = 0;
              hopTimer = 0;
              anchorX = bubbleBaseX = (playerX >> 7) - (pathSprites[0][0].width >> 1);
              facing = anchorX > 576 ? 0 : 1;
              menuTimer = 30;
            }
            break;
          }
          case 12: {
            // Phase 12 repeats phase 7's descent set-up but leads to phase 13.
            menuTimer--;
            if (menuTimer == 0) {
              difficulty = 13;
              anchorX = (playerX >> 7) - (pathSprites[0][0].width >> 1);
              bubbleBaseX = anchorX;
              facing = anchorX > 576 ? 0 : 1;
              bubbleBaseY = 256 - pathSprites[0][0].height - 15;
              hopTimer = 4;
            }
            break;
          }
          case 13: {
            // Phase 13 on landing rises 16 pixels into phase 15, which leads back to phase 4.
            if (anchorX2 >= bubbleBaseY) {
              difficulty = 15;
              hopTimer = -1;
              bubbleBaseX = anchorX;
              bubbleBaseY = anchorX2 - 16;
            }
            break;
          }
          case 14: {
            // Phase 14 sets the enemy up from its record's map position and starts phase 3 once
            // the player is less than 64 pixels left of anchorX.
            anchorX = (entityData[index + 7] << 7) + entityData[index + 2];
            bubbleBaseX = anchorX;
            shakeTimer = 0;
            anchorX2 = (entityData[index + 8] << 7) + entityData[index + 3];
            bubbleBaseX = anchorX2;
            hopTimer = 0;
            facing = 0;
            bobOffset = 0;
            blinkPhase = 0;
            fallTimer = 0;
            animPhase = 0;
            powerupTimer = 0;
            decayTimer = 0;
            activeEntityIndex = index;
            if ((playerX >> 7) + 64 > anchorX) {
              difficulty = 3;
              hopTimer = -1;
              bubbleBaseX = anchorX;
              bubbleBaseY = anchorX2 - (pathSprites[0][0].height + 48);
            }
            break;
          }
          case 16: {
            powerupTimer += 8;
            bonusTimer = 64 - Math.abs(powerupTimer % 128 - 64);
            if (bonusTimer == 0) {
              difficulty = 11;
              hopTimer = -1;
              shakeTimer = 0;
              bubbleBaseX = anchorX;
              bubbleBaseY = anchorX2 - 96;
            }
            break;
          }
          default:
            break;
        }
        // Except in phase 1, the enemy's parts are tested each tick and any contact calls
        // setPhase(0).
        if (difficulty != 1) {
          if (difficulty != 3) {
            if (checkCollision(anchorX + 41, anchorX2 + bobOffset + 12, 12, 22) != -1) {
              setPhase(0);
            } else {
              int partHit = -1;
              // Phases 6, 11 and 15 test sprite 3 or 13; phases other than those and 8 and 13 test
              // sprite 2 or 12; the frame is animPhase & 1.
              if (difficulty != 3 && difficulty != 6 && difficulty != 11 && difficulty != 15) {
                if (difficulty != 1 && difficulty != 8 && difficulty != 13) {
                  final int spriteNumerator = facing == 0 ? 2 : 12;
                  final int colorWord = animPhase & 1;
                  partHit = checkCollision(anchorX + anchorOffsets[spriteNumerator][2 * colorWord],
                      anchorX2 + anchorOffsets[spriteNumerator][2 * colorWord + 1] + bobOffset,
                      pathSprites[spriteNumerator][colorWord].width, pathSprites[spriteNumerator][colorWord].height);
                }
              } else {
                final int spriteNumerator = facing == 0 ? 3 : 13;
                final int colorWord = animPhase & 1;
                partHit = checkCollision(anchorX + anchorOffsets[spriteNumerator][2 * colorWord],
                    anchorX2 + anchorOffsets[spriteNumerator][2 * colorWord + 1] + bobOffset,
                    pathSprites[spriteNumerator][colorWord].width, pathSprites[spriteNumerator][colorWord].height);
              }
              if (partHit != -1) {
                setPhase(0);
              } else {
                // wobble is a 20-tick triangle from 5 down to -5 and back, used only in phases 4
                // and 5.
                int wobble = 0;
                if (difficulty == 4 || difficulty == 5) {
                  wobble = Math.abs(animPhase % 20 - 10) - 5;
                }
                int swingA = 0;
                if (difficulty == 9) {
                  swingA = bonusTimer;
                }
                int swingB = 0;
                if (difficulty == 16) {
                  swingB = bonusTimer;
                }
                // The swing offsets apply in phases 9 and 16, mirrored for facing 0; each limb box
                // also moves a quarter of its swing up when hasBonus is set and down otherwise.
                if (facing == 0) {
                  swingA = -swingA;
                  swingB = -swingB;
                }
                final int spriteReference = facing == 0 ? 9 : 10;
                final int firstX = anchorX + anchorOffsets[spriteReference][0] + wobble + swingB;
                final int firstBaseY = anchorX2 + anchorOffsets[spriteReference][1];
                int firstY;
                if (hasBonus) {
                  firstY = firstBaseY - Math.abs(swingB / 4);
                } else {
                  firstY = firstBaseY + Math.abs(swingB / 4);
                }
                final int secondX = anchorX + anchorOffsets[spriteReference][0] - wobble + swingA;
                final int secondBaseY = anchorX2 + anchorOffsets[spriteReference][1];
                int secondY;
                if (hasBonus) {
                  secondY = secondBaseY - Math.abs(swingA / 4);
                } else {
                  secondY = secondBaseY + Math.abs(swingA / 4);
                }
                if (checkCollision(firstX, firstY, 32, 12) != -1) {
                  setPhase(0);
                } else if (checkCollision(secondX, secondY, 32, 12) != -1) {
                  setPhase(0);
                }
              }
            }
          }
          if (bonus != 11) {
            // The 41 by 45 body box: contact without boost outside phase 3 lowers the hit counter
            // in +5 at most once per 20-tick blinkPhase window and calls setAlive(true); at zero
            // phase 1 begins.
            final int collisionEntity = checkCollision(anchorX, anchorX2 + bobOffset, 41, 45);
            if (!boostActive && difficulty != 3 && collisionEntity != -1 && collisionEntity != -2) {
              if (blinkPhase == 0) {
                entityData[index + 5]--;
                blinkPhase = 20;
              }
              setAlive(true);
              if (entityData[index + 5] == 0) {
                difficulty = 1;
                fallTimer = 120;
                shakeTimer = 0;
                hopTimer = 0;
                return;
              }
              break;
            }
            if (difficulty != 3 && collisionEntity == -2) {
              setPhase(0);
              return;
            }
            if (blinkPhase > 0)
              blinkPhase--;
            // The enemy steps toward its target only on ticks that reach here, so body contact,
            // mode 11 and phase 1 skip the move.
            anchorX += shakeTimer;
            anchorX2 += hopTimer;
            return;
          }
        }
        break;
      }
      case 82: {
        int p3;
        if ((p3 = checkCollision(entityX, entityY, 4, 64)) != 1 && p3 != 0 && p3 != -2)
          break;
        // Codes 1, 0 or -2 launch the player right with highScore -1650 and fallCounter 1408 in
        // mode 9.
        highScore = -1650;
        fallCounter = 1408;
        direction = 1;
        setMode(9);
        break;
      }
      case 83: {
        int p3;
        if ((p3 = checkCollision(entityX + 12, entityY, 4, 64)) != 3 && p3 != 0 && p3 != -2)
          break;
        // Mirror of case 82 with code 3 and a box 12 pixels right, launching left.
        highScore = -1650;
        fallCounter = -1408;
        direction = -1;
        setMode(9);
        return;
      }
      case 84: {
        final int index0 = entityData[index + 5] * 7;
        final int index5 = animTable[index0 + 0];
        if (activeIndex == -1)
          setEntityType(index, index5, entityX, entityY);
        moveEntity(index, entityProp1, entityX, entityY);
        if (activeIndex == -1)
          setEntityType(index, index5, entityX, entityY);
        if (activeIndex != index) {
          // When both the base and the moved position lie outside the camera rectangle with 32 and
          // 12 pixel margins, animTable slots 4 and 2 are reset to 0.
          final boolean p1 = !(entityX >= cameraX - 32 && entityX <= boundRight + 32
              && entityY >= cameraY - 12 && entityY <= boundBottom + 12);
          final int movedY = entityY + (animTable[index0 + 4] >> 7);
          final boolean p2 = !(entityX >= cameraX - 32 && entityX <= boundRight + 32
              && movedY >= cameraY - 12 && movedY <= boundBottom + 12);
          if (p1 && p2) {
            animTable[index0 + 4] = 0;
            animTable[index0 + 2] = 0;
          }
          int collisionEntity;
          switch (collisionEntity = checkCollision(entityX + (animTable[index0 + 3] >> 7),
              entityY + (animTable[index0 + 4] >> 7), 32, 12)) {
            // Code -2 resolves to 3 with the player left of entityX and to 1 otherwise; code 2
            // from mode 7 places the player 16 pixels below the moved box with highScore 224.
            case -2:
              if (playerX < entityX << 7) {
                applyCollision(3, entityX, entityY, 32, 12, false);
                break update;
              }
              applyCollision(1, entityX, entityY, 32, 12, false);
              break;
            case 1:
            case 3:
              applyCollision(collisionEntity, entityX, entityY, 32, 12, false);
              break update;
            case 2:
              if (bonus >= 7) {
                highScore = 224;
                playerY = (entityY + (animTable[index0 + 4] >> 7) + 12 + 15 << 7) + 128;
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
        final int index0 = entityData[index + 5] * 7;
        final int index5 = animTable[index0 + 0];

        if (activeIndex == -1)
          setEntityType(index, index5, entityX, entityY);
        // On first engagement the record enters state 1 and animTable slot 5 gets -256 or 256 by
        // the parameter.
        if (entityData[index + 4] != 1 && activeIndex == index) {
          entityData[index + 4] = 1;
          animTable[index0 + 5] = entityProp1 == 0 ? -256 : 256;
        }
        moveEntity(index, entityProp1, entityX, entityY);
        if (activeIndex == index) {
          boolean p1 = true;
          if (entityProp1 == 0 && (playerX < entityX
              || playerX > (entityX + commandWeights[index5] - 1 << 7) + animTable[index0 + 3]))
            p1 = false;
          else if (entityProp1 == 1 && (playerX < (entityX - 1 << 7) + animTable[index0 + 3]
              || playerX > entityX + commandWeights[index5] << 7))
            p1 = false;
          // Leaving the span while engaged copies gridTop into fallCounter, zeroes highScore and
          // enters mode 7.
          if (!p1) {
            fallCounter = gridTop;
            highScore = 0;
            setMode(7);
          }
          return;
        }
        break;
      }
      case 88: {
        // Passing 16 pixels right of the entity latches state 1; then the offset in +5 climbs by 2
        // until it is no longer negative, and the 8 by 32 box at that offset goes to
        // applyCollision with whatever checkCollision returned, -1 included.
        if (playerX >> 7 > entityX + 16) {
          entityData[index + 4] = 1;
        }
        if (entityData[index + 4] == 1) {
          if (entityData[index + 5] < 0)
            entityData[index + 5] += 2;
          final int collisionEntity = checkCollision(entityX, entityY + entityData[index + 5], 8, 32);
          applyCollision(collisionEntity, entityX, entityY + entityData[index + 5], 8, 32, true);
          return;
        }
        break;
      }
      default:
        break;
    }
  }
}
