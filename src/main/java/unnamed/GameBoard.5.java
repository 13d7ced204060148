/*
 * Keeps the board as static state: a cell grid whose cells index runs of entries in commands, a
 * camera window, and the player's position, previous position and speed-like values. collisionSide
 * uses the movement since lastWorldX/lastWorldY to find which side of a rectangle the player
 * crossed, and setWorldPosition snaps the player to that side of a 128-unit cell.
 * refreshVisibleTiles passes every entry near the camera to addEntity.
 */
package unnamed;

public final class GameBoard implements GameConstants {
	public static int code = 0;
	private static short[] tiles;
	private static int mapWidth;
	private static int blockLimit;
	private static int cameraOffsetY;
	private static int cameraX;
	private static int cameraY;
	private static int cameraOffsetX;
	public static int boundRight;
	public static int boundBottom;
	private static int bonus2;
	private static int playerX;
	private static int playerY;
	private static int lastWorldX;
	private static int lastWorldY;
	private static int lapCount;
	private static int fallCounter;
	private static int highScore;
	private static int activeEntityIndex;
	private static int[][] entityTable;
	private static boolean dirty;
	private static short[] cellEntities;
	private static byte[] cellCounts;
	private static byte[] commands;
	private static int[] animTable;
	public static int[] entityIndices;
	private static int frameIndex;
	private static int altFrameIndex;
	private static int facing;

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
				playerY = baseY - 0;
				if (reset) {
						highScore = 0;
						return;
				}
				break;
			case 1:
				// The left edge sits 1152 behind playerX, so this puts that edge at baseX+offX.
				playerX = baseX + offX - -1152;
				if (reset) {
						fallCounter = 0;
						lapCount = 0;
						return;
				}
				break;
			case 2:
				playerY = baseY + offY - -1920;
				playerY = lastWorldY;
				if (reset) {
						// Keeps three quarters and flips the sign: 400 becomes -300.
						highScore = -(highScore - (highScore >> 2));
						return;
				}
				break;
			case 3:
				playerX = baseX - 896;
				if (reset) {
						fallCounter = 0;
						lapCount = 0;
				}
				break;
			default:
				break;
		}
	}

	private static void landOrFall(boolean landFlag) {
		// Both branches set highScore to -1664 and call setMode(8) and then clampAndMove. Only
		// fallCounter differs: ±832 by facing, or clamped to ±416.
		if (landFlag) {
			if (facing == 0) {
				fallCounter = -832;
			} else if (facing == 1) {
				fallCounter = 832;
			}
			highScore = -1664;
			setMode(8);
			clampAndMove();
		} else {
			// limit the horizontal speed
			if (fallCounter < 0)
				fallCounter = Math.max(fallCounter, -0x1A0);
			else if (fallCounter > 0)
				fallCounter = Math.min(fallCounter, +0x1A0);
			highScore = -1664;
			setMode(8);
			clampAndMove();
		}
	}

	private static void refreshVisibleTiles() {
		int left = cameraX >> 7;
		int top = cameraY >> 7;
		int right = boundRight >> 7;
		int bottom = boundBottom >> 7;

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
		if (bottom >= blockLimit) bottom = blockLimit - 1;

		// iterate cells
		for (int y = top; y <= bottom; y++) {
			for (int x = left; x <= right; x++) {
				refreshCell(x, y);
			}
		}

		// update runtime tiles/entities
		for (int i = 0; i < entityIndices.length; i++) {
			final int id = entityIndices[i];
			final byte entryId = commands[id + 1];
			// Byte id+5 picks a 7-int record in animTable.
			final int idx = commands[id + 5] * 7;

			// flag at a fixed offset, cleared after the check
			if (animTable[idx + 2] == 0)
				runTiles(id, entryId, 0, 0);

			animTable[idx + 2] = 0;
		}

		if (activeEntityIndex != -1) {
			// refreshCell skips the active entry, so it is added here at cells from bytes 7 and 8,
			// unless byte 4 is 2.
			if (commands[activeEntityIndex + 4] == 2)
				activeEntityIndex = -1;
			else
				addEntity(activeEntityIndex, commands[activeEntityIndex + 7] << 7, commands[activeEntityIndex + 8] << 7);
		}
		Animations.update(frameIndex);
		Animations.update(altFrameIndex);
	}

private static void refreshCell(int cellX, int cellY) {
		int cellIndex = cellX + cellY * mapWidth;
		// Only the upper end is checked; the caller clamps indices to zero.
		if (cellIndex >= cellCounts.length)
			return;

		byte offset = cellCounts[cellIndex];
		int id = cellEntities[cellIndex];

			final int baseX = cellX << 7; // cellX * 128
			final int baseY = cellY << 7;

		// iterate entries, 9 values each
		for (int i = 0; i < offset; i++, id += 9) {
			if (id != activeEntityIndex) {
				addEntity(id, baseX, baseY);
			}
		}
	}
}
