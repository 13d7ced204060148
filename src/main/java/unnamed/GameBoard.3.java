/*
 * Draws and updates one side-scrolling level on a 128x128 screen, with all of its state held in
 * static fields. update() runs once per tick: it reads the keys and drives the player through a
 * numbered mode machine, adjusting speed, mode and facing. setMode() picks the animation for the
 * new mode and facing through AnimationPlayer and restarts modeTicks. The draw methods turn world
 * positions, which carry 7 fraction bits, into screen pixels by shifting right 7 and subtracting
 * cameraX/cameraY. They draw entities, tile blocks, checkpoint markers, the four HUD panels and
 * the between-race status screen. reset() clears the per-run motion and flags so a run can start
 * again from the current position.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameBoard implements GameConstants {
	/**
	 * Outer flow value; update() sets 3 or 4 when the player falls past finishLine and 5 at the
	 * level exit. The HUD and status screen branch on it.
	 */
	public static int state = 0;
	private static Sprite[] tileSprites;
	/**
	 * Two bytes per strip entry, read as a pair of tile sprite indices for the left and right
	 * 16-pixel halves of a 32-pixel cell.
	 */
	private static byte[] cellCodes;
	private static short[] cellShorts;
	private static int mapColumns;
	private static int mapRows;
	private static int baseLevel;
	private static int mapLayers;
	private static int cameraX;
	private static int cameraY;
	public static int finishLine;
	public static int trackLength;
	public static int trackWidth;
	private static Sprite[][] modeSprites;
	private static int playerIndex;
	private static int distanceAccum;
	/**
	 * Player mode driven by update(). Once it is 12, setMode() ignores every further change.
	 */
	private static int mode;
	private static int modeTicks;
	private static int playerX;
	private static int playerY;
	private static int lastWorldX;
	private static int lastWorldY;
	private static int speed;
	private static int fallCounter;
	private static int fallSpeed;
	private static int direction;
	/**
	 * Set when a mode 13 boost is released; while set, walking speed is capped by maxBoostSpeed
	 * instead of maxSpeed.
	 */
	private static boolean reversing;
	private static int activeIndex;
	private static int activeEntityIndex;
	private static int colorIndex;
	private static int startSpeed;
	private static int maxSpeed;
	private static int boostSpeed;
	private static int maxBoostSpeed;
	private static int lives;
	private static int ammo;
	private static int bonusCount;
	private static boolean bottomRightDirty;
	private static int idleTicks;
	private static long raceTime;
	private static long startMillis;
	private static boolean raceOver;
	private static long finishTime;
	private static boolean boostActive;
	private static boolean pausedFlag;
	private static boolean finishing;
	private static int killCount;
	private static int deathCount;
	private static Sprite[][] markerSprites;
	private static byte[] objectData;
	private static short[][] tileStrips;
	/**
	 * Per block index: blockWidths counts 32-pixel cells in a row and blockHeights counts 16-pixel
	 * rows of the tileStrips entry.
	 */
	private static byte[] blockWidths;
	private static byte[] blockHeights;
	private static final int[] blockIndexByType;
	/**
	 * Seven ints per block record: [0] is the block type, and [3] and [4] are x and y offsets with
	 * 7 fraction bits.
	 */
	private static int[] blockData;
	private static Sprite[][] objectSprites;
	private static int[] entities;
	private static int markerAnimIndex;
	/**
	 * Per-half vertical offsets for the block being stood on, read two per cell, so it needs at
	 * least two entries per cell of a row.
	 */
	private static final byte[] pairOffsets;
	/**
	 * Four ints per checkpoint: [0] is x and [1] is y, and a y of 0 means nothing is drawn.
	 */
	private static int[] checkpointData;
	private static int checkpointCount;
	private static int lastCheckpoint;
	private static Sprite[] digitSprites;
	private static Sprite livesIcon;
	private static Sprite ammoIcon;
	private static Sprite panelSprite;
	private static int levelIndex;
	private static boolean topLeftDirty;
	private static boolean bottomLeftDirty;
	private static boolean topRightDirty;
	public static Vector messages;

	// entity records are 12 ints each; positions carry 7 fraction bits
	private static void drawObjects(Graphics g) {
		for (int k = 0; k < entities.length; k += 12) {
			int type;
			if ((type = entities[k + 0]) != -1) {
				int i1 = (entities[k + 2] >> 7) - cameraX;
				int j1 = (entities[k + 3] >> 7) - cameraY;
				// Slot 9 is the entity's AnimationPlayer index; its current frame supplies the
				// sprite most types draw.
				int k1 = entities[k + 9];
				int l1 = AnimationPlayer.currentFrames[k1];
				Sprite sprite = AnimationPlayer.frameSprites[k1][l1];
				switch (type) {
				case 4:
					sprite.draw(g, i1, j1);
					break;

				case 11:
				{
					Sprite sprite1 = objectSprites[2][0];
					int i2 = (entities[k + 11] >> 7) - cameraX;
					int j2 = (entities[k + 1] >> 7) - cameraY;
					// Eight links are spaced 1/6 of the span apart, starting at the anchor in
					// slots 11 and 1, and are clamped so none passes the entity. Example: anchor x
					// 60, entity x 0 gives a step of 10, so links fall at 60, 50 ... 0, and link 7
					// would land at -10 but is clamped to 0.
					int k2 = (i2 - i1) / 6;
					int l2 = (j2 - j1) / 6;
					for (int j3 = 0; j3 < 8; j3++) {
						int m3 = i2 - (k2 * j3);
						if (k2 < 0) {
							if (m3 > i1)
								m3 = i1;
						} else if (m3 < i1)
							m3 = i1;
						int k3 = j2 - (l2 * j3);
						if (l2 < 0) {
							if (k3 > j1)
								k3 = j1;
						} else if (k3 < j1)
							k3 = j1;
						sprite1.draw(g, m3, k3);
					}

					sprite.draw(g, i1, j1);
					break;
				}

				case 12:
				{
					sprite.draw(g, i1, j1);
					// Flashes on every even value of slot 8 while slot 6 is 2; the circle grows by
					// 4 pixels per unit of slot 7 from a base of 10.
					if (entities[k + 6] == 2 && entities[k + 8] % 2 == 0) {
						g.setColor(0x00FFFF00);
						g.fillArc(i1, j1, 10 + (entities[k + 7] << 2), 10 + (entities[k + 7] << 2), 0, 360);
					}
					break;
				}

				case 13:
				{
					objectSprites[0][0].draw(g, i1, j1);
					short i = objectSprites[1][0].width;
					for (int j = 0; j < entities[k + 7]; j++) {
						// With j starting at 0, the first copy lands one sprite width right of i1
						// and each next copy one width further left.
						objectSprites[1][0].draw(g, i1 - (j - 1) * i, j1);
					}

					objectSprites[2][0].draw(g, i1 - chainOffset(k), j1);
					break;
				}

				case 14:
				{
					objectSprites[3][0].draw(g, i1, j1);
					if (entities[k + 6] != 2) {
						int i3 = entities[k + 7];
						int l3 = entities[k + 8];
						int i4 = i3 - objectSprites[4][0].width;
						int j4 = l3;
						// Both copies share a frame picked by |slot 8| mod 4. The second copy sits
						// one sprite width left of slot 7, at the same height.
						int k4 = Math.abs(l3) % 4;
						objectSprites[4][k4].draw(g, i1 + i3, j1 + l3);
						objectSprites[4][k4].draw(g, i1 + i4, j1 + j4);
					}
					break;
				}

				case 15:
				{
					objectSprites[5][0].draw(g, i1, j1);
					if (entities[k + 6] != 2) {
						int j3 = entities[k + 7];
						int i4 = entities[k + 8];
						int j4 = j3 - objectSprites[6][0].width;
						int k4 = i4;
						int l4 = Math.abs(i4) % 4;
						objectSprites[6][l4].draw(g, i1 + j3, j1 + i4);
						objectSprites[6][l4].draw(g, i1 + j4, j1 + k4);
					}
					break;
				}

				default:
					break;
				}
			}
		}
	}

	private static void drawBlock(Graphics g, int k, int i1, int j1) {
		// k indexes an objectData record: [4] is a flag and [5] selects the blockData record,
		// which is seven ints long, hence the multiply.
		int l1 = objectData[k + 5] * 7;
		int i2 = blockData[l1 + 0];
		int j2 = blockIndexByType[i2];
		short aword1[] = tileStrips[j2];
		byte byte0 = blockWidths[j2];
		byte byte2 = blockHeights[j2];
		if (i2 == 24 && objectData[k + 4] == 1) {
			// tiles drop in from the right, each one lagging behind the previous
			int k2 = blockData[l1 + 4] >> 7;
			for (int i4 = byte2 - 1; i4 >= 0; i4--) {
				int j4 = i1 + byte0 * 32 - 16;
				int top = j1 + i4 * 16;
				int l4 = j1 + k2 + i4 * 16;
				int i5 = 0;
				for (int j5 = byte0 - 1; j5 >= 0; j5--) {
					int k5 = aword1[i4 * byte0 + j5] << 1;
					byte l5 = cellCodes[k5];
					byte i6 = cellCodes[k5 + 1];
					tileSprites[i6].draw(g, j4, l4);
					i5++;
					int k4;
					if ((k4 = l4 - 8 * i5) < top)
						k4 = top;
					j4 -= 16;
					tileSprites[l5].draw(g, j4, k4);
					i5++;
					if ((l4 = k4 - 8 * i5) < top)
						l4 = top;
					j4 -= 16;
				}
			}
			return;
		}

		if (i2 == 25 && objectData[k + 4] == 1) {
			// tiles drop in from the left
			int l2 = blockData[l1 + 4] >> 7;
			for (int j4 = byte2 - 1; j4 >= 0; j4--) {
				int k4 = i1;
				int top = j1 + j4 * 16;
				int l5 = j1 + l2 + j4 * 16;
				int i6 = 0;
				for (int j6 = 0; j6 < byte0; j6++) {
					int k6 = aword1[j4 * byte0 + j6] << 1;
					byte l6 = cellCodes[k6];
					byte i7 = cellCodes[k6 + 1];
					tileSprites[l6].draw(g, k4, l5);
					i6++;
					int i5;
					if ((i5 = l5 - 8 * i6) < top)
						i5 = top;
					k4 += 16;
					tileSprites[i7].draw(g, k4, i5);
					i6++;
					if ((l5 = i5 - 8 * i6) < top)
						l5 = top;
					k4 += 16;
				}
			}
			return;
		}

		// The block whose objectData offset equals activeIndex is drawn with pairOffsets applied
		// per half, ignoring its blockData offsets and the screen culling below.
		if (i2 == 0 && k == activeIndex) {
			int l2 = 0;
			int i3 = j1;
			for (int k3 = byte2; --k3 >= 0;) {
				int i4 = i1;
				int j4 = 0;
				for (int k4 = byte0; --k4 >= 0;) {
					int l4 = aword1[l2++] << 1;
					byte i5 = cellCodes[l4];
					byte j5 = cellCodes[l4 + 1];
					tileSprites[i5].draw(g, i4, i3 + pairOffsets[j4]);
					tileSprites[j5].draw(g, i4 + 16, i3 + pairOffsets[j4 + 1]);
					i4 += 32;
					j4 += 2;
				}

				i3 += 16;
			}
			return;
		}

		if (i2 == 30)
			g.setClip(i1, j1, 64, 16);
		int l3 = i1 + (blockData[l1 + 3] >> 7);
		int k2 = j1 + (blockData[l1 + 4] >> 7);
		// Culls against the 128-pixel-wide, 78-pixel-tall play area: rows wholly above are skipped
		// while their strip index still advances, drawing stops at the first row below, and cells
		// are drawn only when x lies strictly between -32 and 128.
		if (l3 <= 128 && k2 <= 78) {
			int j2_1 = 0;
			int dy_ = k2;
			for (int i3_ = byte2; --i3_ >= 0;) {
				if (dy_ > 78)
					return;
				if (dy_ + 16 < 0) {
					j2_1 += byte0;
				} else {
					int l3_ = l3;
					for (int j4_ = byte0; --j4_ >= 0;) {
						if (l3_ > -32 && l3_ < 128) {
							int l5_ = aword1[j2_1] << 1;
							byte k6_ = cellCodes[l5_];
							byte j7 = cellCodes[l5_ + 1];
							tileSprites[k6_].draw(g, l3_, dy_);
							tileSprites[j7].draw(g, l3_ + 16, dy_);
						}
						l3_ += 32;
						j2_1++;
					}
				}

				dy_ += 16;
			}
		}
		if (i2 == 30)
			g.setClip(0, 0, 128, 128);
	}

	private static void drawMarkers(Graphics g) {
		// The inclusive bound means lastCheckpoint is the offset of the last record, a multiple of
		// 4, not a count. All markers share one animation frame.
		for (int j = 0; j <= lastCheckpoint; j += 4) {
			int y;
			if ((y = checkpointData[j + 1]) != 0) {
				int i1 = (checkpointData[j + 0] >> 7) - cameraX;
				int j1 = (y >> 7) - cameraY;
				int l1 = AnimationPlayer.currentFrames[markerAnimIndex];
				markerSprites[6][l1].draw(g, i1, j1);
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
			// Each char indexes digitSprites by its offset from '0', so only '0'-'9' and ':'
			// (offset 10, which follows '9') map to a glyph.
			digitSprites[ch-'0'].draw(g,x,y);
			x += 6;
		}
	}
	private static void drawStripes(Graphics g, int x, int t) {
        int c0 = GameConstants2.gradientColors[0],
        delta = GameConstants2.gradientColors[0]^GameConstants2.gradientColors[1];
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
		panelSprite.drawPanel( g, 64, 103 );
		// Bottom-right panel: the bonus count is right-aligned 8 pixels left of the soft key, and
		// the soft key is hidden in state 5.
		drawText(g, bonusCount+"", 120  - AppHolder.softKeySprite.width - 8, 113, Graphics.RIGHT );
		g.setClip( 0, 0, 128, 128 );
		if( state != 5 )
			AppHolder.softKeySprite.drawAnchored(g, 120, 120, 40 );
		bottomRightDirty = false;

		g.setClip( 0, 0, 128, 128 );
		panelSprite.drawPanel( g, 0, 0 );
		ammoIcon.draw(g, 8, 8);
		drawText(g, String.valueOf(ammo), 8 + ammoIcon.width + 5, 8, Graphics.TOP | Graphics.LEFT);
		topLeftDirty = false;

		g.setClip( 0, 0, 128, 128 );
		panelSprite.drawPanel( g, 0, 103 );
		int ofs = 0;
		short iconWidth = livesIcon.width;
		livesIcon.draw(g, 8, 120 - livesIcon.height );
		// Lives are shown clamped at 0 so a negative count never prints a minus sign, which has no
		// digit glyph.
		drawText( g, Math.max( lives , 0 )+"", 8 + iconWidth + 8, 113, Graphics.LEFT );
		bottomLeftDirty = false;

		g.setClip( 0, 0, 128, 128 );
		panelSprite.drawPanel( g, 64, 0 );
		String timeText;
		// The clock is capped at 1199000 ms, which formats as "19:59". In mode 12 it shows
		// finishTime instead of the running raceTime.
		if( raceTime >= 1199000L )
			timeText = formatTime( 1199000 );
		else if( mode == 12 )
			timeText = formatTime( (int)finishTime );
		else
			timeText = formatTime( (int)raceTime );
		drawText(g, timeText, 120, 8, Graphics.RIGHT );
		topRightDirty = false;
	}
	private static void drawStatus( final Graphics g )
	{
		g.setClip(0, 0, 128, 128);
		if( state == 4 )
		{
			int ofs = 0;
			// State 4 shows one of two texts, chosen by whether the race ended with lives left.
			if( raceOver && lives > 0 )
				AppHolder.drawString(g, AppHolder.texts[ 29 ], 64, 39, 0x11 );
			else
				AppHolder.drawString(g, AppHolder.texts[ 30 ], 64, 39, 0x11 );
		}
		else
		{
			// Subtraction binds tighter than the shift, so five font lines are centred in the
			// 78-pixel play area. Example: a 12-pixel font gives (78-60)>>1 = 9.
			int iy = 78 - GameCanvas.font.getHeight()*5 >> 1;
			int iyd = GameCanvas.font.getHeight();
			AppHolder.drawString(g,  AppHolder.texts[ 28 ], 64, iy, 0x11 );
			iy += iyd;
			AppHolder.drawString(g,  AppHolder.texts[ 35 ]
							+ " " + (levelIndex + 1), 64, iy , 0x11 );
			iy += iyd;
			int it = iy;

			// Labels sit at x 10 with anchor 0x14 and their values at x 118 with 0x18, which equal
			// Graphics TOP|LEFT and TOP|RIGHT, so each value lines up with its label row.
			AppHolder.drawString( g, AppHolder.texts[ 25 ], 10, iy, 0x14 );
			iy += iyd;
			AppHolder.drawString( g, AppHolder.texts[ 26 ], 10, iy, 0x14 );
			iy += iyd;
			AppHolder.drawString( g, AppHolder.texts[ 27 ], 10, iy, 0x14 );

			iy = it;
			AppHolder.drawString( g, bonusCount+"", 118, iy,
			                0x18 );
			iy += iyd;
			AppHolder.drawString( g, killCount+"", 118, iy,
			                0x18 );
			iy += iyd;
			AppHolder.drawString( g, deathCount+"", 118, iy,
			                0x18 );
		}
	}

	private static void setMode(int newMode) {
		if (mode == 12) {
			return;
		}
		// Right-facing modes use the lower modeSprites index and left-facing ones mostly the index
		// plus 10. Modes without a case, such as 5, keep the current animation and only change the
		// mode number.
		switch (newMode) {
		case 0:
			AnimationPlayer.setAnimation(playerIndex, modeSprites[(direction == 1 ? 4 : 14)], 1);
			break;

		case 1:
			AnimationPlayer.setAnimation(playerIndex, modeSprites[(direction == 1 ? 5 : 15)], 4);
			break;

		case 2:
			AnimationPlayer.setAnimation(playerIndex, modeSprites[(direction == 1 ? 1 : 11)], 1);
			break;

		case 3:
			AnimationPlayer.setAnimation(playerIndex, modeSprites[(direction == 1 ? 0 : 10)], 1);
			break;

		case 6:
			AnimationPlayer.setAnimation(playerIndex, modeSprites[(direction == 1 ? 9 : 19)], 1);
			break;
		case 7: {
			activeIndex = -1;
			AnimationPlayer.setAnimation(playerIndex, modeSprites[(direction == 1 ? 6 : 16)], 1);
			break;
		}
		case 8: {
			AnimationPlayer.setAnimation(playerIndex, modeSprites[(direction == 1 ? 9 : 19)], 1);
			break;
		}
		case 9:
			AnimationPlayer.setAnimation(playerIndex, modeSprites[(direction == 1 ? 3 : 13)], 1);
			break;
		case 10: {
			AnimationPlayer.setAnimation(playerIndex, modeSprites[(direction == 1 ? 2 : 12)], 1);
			break;
		}
		case 11: {
			AnimationPlayer.setAnimation(playerIndex, modeSprites[20], 1);
			break;
		}
		case 13: {
			AnimationPlayer.setAnimation(playerIndex, modeSprites[(direction == 1 ? 24 : 23)], 1);
			break;
		}
		case 15:
			// Mode 15 also zeroes speed and both fall values, so it starts from rest.
			AnimationPlayer.setAnimation(playerIndex, modeSprites[(direction == 1 ? 25 : 26)], 1);
			fallCounter = 0;
			fallSpeed = 0;
			speed = 0;
			break;
		default:
			break;
		}

		mode = newMode;
		modeTicks = 0;
	}

	private static void setDirection(int dir) {
		if (dir != direction) {
			direction = dir;
			// Re-applying the current mode swaps in the animation for the new facing; in mode 12
			// this does nothing because setMode returns early.
			setMode(mode);
		}
	}

	private static void update() {
		lastWorldX = playerX;
		lastWorldY = playerY;
		colorIndex = 0;
		modeTicks++;

		boolean keyLeft = AppHolder.isKeyDown(4);
		boolean keyRight = AppHolder.isKeyDown(8);

		// Holding left and right together counts as neither, and modes 10 and 15 keep their facing
		// regardless of keys.
		if (keyLeft && keyRight) {
			keyRight = false;
			keyLeft = false;
		}
		if (mode != 10 && mode != 15) {
			if (keyLeft)
				setDirection(-1);

			if (keyRight)
				setDirection(1);
		}

		// In modes below 7 and in mode 15, a pressed 1, 0x100 or 0x200 key is handed to
		// applyThrottle and ends the tick.
		if (mode < 7 || mode == 15) {
			if (AppHolder.wasKeyPressed(1))
			{
				applyThrottle(1);
				return;
			}
			if (AppHolder.wasKeyPressed(0x100))
			{
				applyThrottle(0);
				return;
			}
			if (AppHolder.wasKeyPressed(0x200))
			{
				applyThrottle(2);
				return;
			}
		}
		switch (mode) {
		case 0:
			if (handleSpecialInput()) return;
			// After 30 idle ticks, mode 0 becomes mode 1 and runs mode 1's checks in the same
			// tick.
			if (modeTicks >= 30) {
				setMode(1);
			}
			// falls through
		case 1:
			if( handleSpecialInput() ) return;
			if (AppHolder.isKeyDown(16)) {
				setMode(3);
				adjustTilt(0);
			} else if (AppHolder.isKeyDown(2)) {
				setMode(2);
				adjustTilt(1);
			} else if (keyLeft) {
				// Starts walking at startSpeed and re-runs update() so the walking branch acts in
				// this same tick. The nested call repeats the tick bookkeeping, so modeTicks ends
				// at 1.
				speed = -startSpeed;
				setMode(5);
				update();
				return;
			} else if (keyRight) {
				speed = startSpeed;
				setMode(5);
				update();
				return;
			}
			break;

		case 2:
			if (AppHolder.isKeyDown(16) && handleSpecialInput()) {
				return;
			}
			if (AppHolder.isKeyDown(2))
				adjustTilt(1);
			else
				setMode(0);
			break;

		case 3:
			if (AppHolder.isKeyDown(16))
				adjustTilt(0);
			else
				setMode(0);
			break;

		case 5:
		{
			if (AppHolder.isKeyDown(2)) {
				setMode(6);
				update();
				return;
			}

			if (speed > 0 || (speed == 0 && direction > 0))
			{
				// Holding the travel direction accelerates by 48 per tick and the opposite key
				// brakes eight times harder (384), which can flip the sign of speed. Example:
				// speed 200 braked once gives -184, so the next tick runs the negative branch.
				if (keyRight)
					speed += 48;
				else if (keyLeft)
					speed -= 384;
				else
				{
					// With no direction held, the player coasts down by 48 per tick and returns to
					// mode 0 at zero.
					speed -= 48;
					if (speed <= 0)
					{
						speed = 0;
						setMode(0);
						return;
					}
				}

				// After a boost, the higher cap applies until speed falls below maxSpeed, which
				// clears the flag.
				if (!reversing) {
					if (speed > maxSpeed)
						speed = maxSpeed;
				} else {
					if (speed > maxBoostSpeed)
						speed = maxBoostSpeed;

					if (speed < maxSpeed)
						reversing = false;
				}
			} else if (speed < 0 || (speed == 0 && direction < 0)) {
				if (keyLeft)
					speed -= 48;
				else if (keyRight)
					speed += 384;
				else
				{
					speed += 48;
					if (speed >= 0)
					{
						speed = 0;
						setMode(0);
						return;
					}
				}

				if (!reversing) {
					if (speed < -maxSpeed)
						speed = -maxSpeed;
				} else {
					if (speed < -maxBoostSpeed)
						speed = -maxBoostSpeed;

					if (speed > -maxSpeed)
						reversing = false;
				}
			}
			int spdUpAnimate = speed > 0 ? speed : -speed;
			if (spdUpAnimate >= maxSpeed)
				AnimationPlayer.switchAnimation(playerIndex, modeSprites[(direction == 1 ? 8 : 18)], 1);
			else
				AnimationPlayer.switchAnimation(playerIndex, modeSprites[(direction == 1 ? 6 : 16)], 1);

			updateMovement();
			break;
		}

		case 6: // slow down to a stand
		{
			boolean flag = false;
			if (speed > 0 || (speed == 0 && direction > 0)) {
				speed -= 48;
				if (speed <= 0)
					flag = true;
			} else if (speed < 0 || (speed == 0 && direction < 0)) {
				speed += 48;
				if (speed >= 0)
					flag = true;
			}
			if (flag) {
				speed = 0;
				if (AppHolder.isKeyDown(2))
					setMode(2);
				else
					setMode(0);
			}
			updateMovement();
			break;
		}

		case 9:
			// Mode 9 turns into mode 7 once fallSpeed goes positive, then moves in the same tick
			// as the other airborne modes.
			if (fallSpeed > 0) {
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
			// The finishLine test uses the position from before this tick's move. With lives left
			// and no race end it goes to state 3, otherwise it records startMillis and goes to
			// state 4.
			if ((playerY >> 7) - 15 > finishLine)
			{
				if (lives > 0 && !raceOver) {
					state = 3;
				} else {
					startMillis = System.currentTimeMillis();
					state = 4;
				}
			}
			playerY += fallSpeed;
			// Falling speed grows by 224 per tick, so the drop accelerates each tick.
			fallSpeed += 224;
			break;
		}
		case 12: {
			setDirection(1);
			// In mode 12 the speed grows with no cap; the fast animation takes over once it
			// reaches maxSpeed.
			if (mode == 12)
				speed += 48;

			if (speed >= maxSpeed) {
				AnimationPlayer.switchAnimation(playerIndex, modeSprites[8], 1);
			} else
				AnimationPlayer.switchAnimation(playerIndex, modeSprites[6], 1);
			updateMovement();

			// past the last column: level exit
			if (playerX > (baseLevel + 1) << 11)
			{
				startMillis = System.currentTimeMillis();
				state = 5;
			}
			break;
		}

		case 13:
			// The mode holds while any of its keys stays down. On release the player launches at
			// boostSpeed in the facing direction and slows down through mode 6.
			if (!AppHolder.isKeyDown(0x400) && !AppHolder.isKeyDown(0x800) && !AppHolder.isKeyDown(0x2)) {
				reversing = true;
				speed = boostSpeed * direction;
				setMode(6);
				return;
			}
			break;

		default:
			break;
		}

		if (mode != 5 && mode != 6)
		{
			AnimationPlayer.advance(playerIndex);
			return;
		}
		// walking frame follows the distance travelled
		int v = Math.max(speed, maxSpeed >> 1);
		distanceAccum += Math.abs(v);
		distanceAccum %= maxSpeed * 12;
		int frameNo = distanceAccum / maxSpeed;
		AnimationPlayer.setFrame(playerIndex, frameNo);
	}

	private static boolean handleSpecialInput() {
		// Triggers on 0x400, 0x800, or 0x2 and 0x10 held together.
		if (!AppHolder.isKeyDown( 0x400 )
		    && !AppHolder.isKeyDown( 0x800 )
		    && ( !AppHolder.isKeyDown( 0x2 )
		         || !AppHolder.isKeyDown( 0x10 ) ) )
			return( false );
		
		// Direction is set directly, not through setDirection; 0x800 wins if both keys are held,
		// and setMode(13) then picks the animation for that facing.
		direction = AppHolder.isKeyDown( 0x400 )? -1 : direction;
		direction = AppHolder.isKeyDown( 0x800 )?  1 : direction;
		
		setMode( 13 );
		// The nested update() runs the mode 13 case at once, so a release in this tick is handled
		// without waiting.
		update();
		return( true );
	}

	private static void reset() {
		finishing = false;
		boostActive = false;
		pausedFlag = false;
		checkpointCount = 0;
		idleTicks = 0;
		setDistance(0);
		reversing = false;
		activeIndex = -1;
		activeEntityIndex = -1;
		colorIndex = 0;
		// Matching lastWorldX/Y to the current position makes the first tick after reset see no
		// movement.
		lastWorldX = playerX;
		lastWorldY = playerY;
		fallCounter = 0;
		fallSpeed = 0;
		speed = 0;
		// This re-applies the animation only if the player was facing left.
		setDirection(1);
	}

}
