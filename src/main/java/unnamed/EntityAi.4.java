package unnamed;

public final class EntityAi implements Renderable {
	public static int action = 0;

	private static short[] tileLookup;
	private static short[] cellTiles;
	private static short[] cellIndex;
	private static int mapWidth;
	private static int actPixelW;
	private static int actPixelH;
	private static final int[][] pairTable = {{2621483, 2621483}, {3632, 3632}, {2181631, 2181631}};
	public static int pendingEvent;
	private static Frame[][] frames;
	private static int mode;
	private static int playerX;
	private static int playerY;
	private static int levelHeight;
	private static int levelWidthCells;
	private static int playerX2;
	private static int lastTurn;
	private static int cameraMinY;
	private static int accel;
	private static boolean paused;
	public static boolean jumping;
	public static boolean falling;
	private static int activeEntity;
	private static int maxSpeed;
	private static int maxAirSpeed;
	public static int lives;
	public static int rings;
	public static int score;
	private static int comboIndex;
	private static boolean busy;
	private static int blinkPhase;
	private static boolean canEscape;
	private static boolean helpShown;
	public static int level;
	private static final short[] slopeTable;
	private static byte[] tileIndex;
	private static byte[] cellOffset;
	private static byte[] objectData;
	private static short[][] tileRows;
	private static final int[] kinds;
	private static final int[] objectTypeToTile;
	private static final int[] objectSizes;
	private static int[] cellCodes;
	private static int[] actorData;
	private static int[] bulletData;
	private static int activeBullets;
	private static int bulletEnd;
	private static int countdown;
	private static boolean dirty;
	private static boolean hidden;
	public static int currentZone;
	public static int actId;
	private static boolean debug;
	private static short[] sinTable;

	/**
	 * Moves the grounded player by playerX2 one cell at a time, re-reading the height map per cell
	 * so the position follows the surface; hands over to processObject while standing on an
	 * object.
	 */
	private static void moveAlongTrack() {
		if (activeEntity >= 0) {
			processObject();
			return;
		}

		// Positions are fixed-point: 64 units per pixel (<< 6) and 2048 units per 32-pixel cell
		// (<< 11), so >> 11 gives the cell and the remainder the offset inside it.
		int cellX = playerX >> 11;
		int cellY = playerY >> 11;
		int inX = playerX - (cellX << 11);

		int dir = playerX2 > 0 ? 1 : -1;
		int dist = playerX2 * dir;
		// Distance to the cell edge in the direction of travel; moving right the last unit is
		// 2047, so the limit is 2048 - (inX + 1), not 2048 - inX.
		int limit = playerX2 < 0 ? inX : 2048 - (inX + 1);

		boolean looping = true;
		while (looping) {
			int tile;
			int cell = getCell(cellX, cellY);

			if ((tile = getTile(cell)) == -1) {
				// Exactly on the top edge of an empty cell means the surface is in the cell above;
				// otherwise the cell below is tried, and if that is empty too the player leaves
				// the ground.
				if (playerY - (cellY << 11) == 0) {
					cellY--;
				} else {
					cellY++;
					if (getTile(getCell(cellX, cellY)) == -1) {
						playerX += dir;
						// Ground speed carries over as horizontal air speed, and accel is set to
						// 224, the same gravity step added each airborne frame in
						// updateScrollOffset.
						lastTurn = playerX2;
						accel = 224;
						if (mode == 6) {
							setMode(8);
						} else {
							setMode(7);
						}
						return;
					}
				}
				continue;
			}

			int rowBase = cellY << 11;
			byte[] heights = Renderable.heightMaps[tile];
			int inX2;
			if ((inX2 = playerX - (cellX << 11)) >= 0 && inX2 < 2048) {
				// Height-map entries are per 64-unit column (inX2 >> 6) and in pixels, so the sum
				// with the cell's offset is shifted back up by 6 into fixed-point.
				playerY = rowBase + (heights[inX2 >> 6] + cellOffset[cell] << 6);
				int turn;
				if ((turn = slopeTable[tile]) != 0) {
					turn += 90;
					// On a slope the speed is scaled by the sine of the turned angle in one
					// facing, or changed by 24 in the other; getSin results are taken as
					// 1024-based, hence >> 10.
					if ((turn > 180 && cameraMinY == 1) || (turn < 180 && cameraMinY == -1)) {
						playerX2 = (getSin(turn) * playerX2) >> 10;
					} else if (turn > 180 && cameraMinY == -1) {
						playerX2 -= 24;
					} else if (turn < 180 && cameraMinY == 1) {
						playerX2 += 24;
					}
				}
			}

			if (dist == 0) {
				return;
			}
			if (dist > limit) {
				playerX += limit * dir;
				int inX3 = inX2 + limit * dir;
				dist -= limit;

				playerY = rowBase + (heights[inX3 >> 6] + cellOffset[cell] << 6);

				// Probe result: -1 means nothing ahead so the player falls, 0 means blocked so
				// speed drops to zero, anything else continues into the next cell with a full
				// 2048-unit step.
				switch (probe(playerX, playerY, dir, 0, true)) {
					case -1 -> {
						playerX += dir;
						lastTurn = playerX2;
						accel = 224;
						if (mode == 6) {
							setMode(8);
						} else {
							setMode(7);
						}
						looping = false;
						dist = 0;
					}
					case 0 -> {
						playerX2 = 0;
						dist = 0;
					}
					default -> {
						limit = 2048;
						cellX += dir;
					}
				}
			} else {
				playerX += dir * dist;
				dist = 0;
			}

			// The row is recomputed because following the surface can carry playerY into a
			// different cell.
			cellY = playerY >> 11;
		}
	}

	/**
	 * Moves the player along the object in activeEntity instead of the tile map; objectData holds
	 * records where +2/+3 are low position bytes, +7/+8 high bytes and +5 an index into cellCodes
	 * or actorData.
	 */
	private static void processObject() {
		byte type = objectData[activeEntity + 0];
		
		// The low byte is doubled and masked back to 0..255 before the high byte is added; the
		// result is in pixels, then shifted to fixed-point.
		int startX = (((objectData[activeEntity + 2] * 200 / 100) & 0xFF) + (objectData[activeEntity + 7] << 8)) << 6;
		int startY = (((objectData[activeEntity + 3] * 200 / 100) & 0xFF) + (objectData[activeEntity + 8] << 8)) << 6;
		
		if (objectData[activeEntity + 0] == 74) {
			startX -= 8192;
			startY += 8192;
		} else {
			if (objectData[activeEntity + 0] == 75) {
				startX += 1024;
				startY += 8192;
			}
		}

		int width = 0;
		int finalW = -1;

		switch (type) {
			case 4, 15, 2 -> width = 8;
			case 5 -> width = 0;
			case 3 -> {
				width = 7;
				finalW = 3072;
			}
			case 10 -> {
				int idx = objectData[activeEntity + 5] * 12;
				width = actorData[idx + 7];
			}
			default -> {
				int idx = objectData[activeEntity + 5] * 7;
				width = cellCodes[idx + 0];
				startX += cellCodes[idx + 3];
				startY += cellCodes[idx + 4];
			}
			case 74,
				75 -> width = 23;
		}

		// finalW stays -1 unless the type sets an explicit width, so only then is it looked up in
		// objectSizes.
		if (finalW == -1) {
			finalW = objectSizes[width] << 6;
		}

		int dir = playerX2 > 0 ? 1 : -1;
		int remain = playerX2 * dir;
		
		while (remain > 0) {
			int cellX = playerX >> 11;
			int inX = playerX - (cellX << 11);
			int step = playerX2 < 0 ? inX : 2048 - (inX + 1);

			if (remain > step) {
				playerX += step * dir;
				remain -= step;

				switch (probe(playerX, playerY, dir, 0, true)) {
					case 0 -> {
						playerX2 = 0;
						remain = 0;
					}
					case 1 -> {
						playerX += 64 * dir;
						activeEntity = -1;
						snapToGround();
						setMode(5);
					}
					default -> {
						playerX += dir;
						remain--;
					}
				}
			} else {
				playerX += dir * remain;
				remain = 0;
			}
		}

		// Leaving the object's horizontal span drops the player into the air the same way as
		// running off a tile edge.
		if (playerX < startX || playerX > startX + finalW) {
			activeEntity = -1;
			lastTurn = playerX2;
			accel = 224;
			if (mode == 6) {
				setMode(8);
			} else {
				setMode(7);
			}
			return;
		}

		// Type 84 pins the player to a fixed 2048 units (one cell) past the object start.
		if (type == 84) {
			playerX = startX + 2048;
		}
		playerY = startY + getObjectHeight(width, playerX - startX);
	}

	private static void moveByVelocity(int facing) {
		short val;

		// On an object, or in mode 15, the slope of tile 0 is used instead of the ground under the
		// player.
		if (activeEntity >= 0 || mode == 15) {
			val = slopeTable[0];
		} else {
			int cellX = playerX >> 11;
			int cellY = playerY >> 11;
			int tile;
			
			// On an empty cell the slope is taken from the cell below
			if ((tile = getTile(getCell(cellX, cellY))) == -1) {
				int below = getCell(cellX, cellY + 1);
				tile = tileIndex[below];
			}
			
			val = slopeTable[tile];
		}
		
		if (mode == 15) playerY -= 640;

		launch(facing, val, 1664);
	}

	/**
	 * Splits power into horizontal and vertical parts by the surface angle and adds the current
	 * ground speed; facing 0 or 2 adds a further 96 sideways.
	 */
	private static void launch(int facing, int angle, int power) {
		lastTurn = ((getSin(angle) * power >> 10) + playerX2);
		accel = -(getCos(angle) * power >> 10);
		
		if (mode == 15) {
			// Mode 15 jumps 1/16 higher: with power 1664 the vertical power becomes 1664 + 104 =
			// 1768.
			accel = -(getCos(angle) * (power + (power >> 4)) >> 10);
		}

		if (facing == 0) {
			lastTurn -= 96;
		} else {
			if (facing == 2) {
				lastTurn += 96;
			}
		}

		activeEntity = -1;
		saveScrollBase();
		setMode(8);
		updateScrollOffset();
	}

	/**
	 * Airborne step: reads input, clamps speed, then moves along X and Y together, stopping at
	 * each cell boundary to probe for walls, ceilings and ground.
	 */
	private static void updateScrollOffset() {
		// Falling below the last row of the act is handled as state 4.
		if (playerY >= ((actPixelH - 1) << 11)) {
			updateState(4);
			return;
		}

		boolean left = Rng.falling(4);
		boolean right = Rng.falling(8);

		// Holding both directions cancels both.
		if (left && right) {
			right = false;
			left = false;
		}

		if (Rng.falling(256) && !right) {
			left = true;
			setDirection(-1);
		} else {
			if (Rng.falling(512) && !left) {
				right = true;
				setDirection(1);
			}
		}

		if (mode != 10 && mode != 11) {
			if (mode != 9 && !paused) {
				if (-896 > accel) {
					// Releasing all jump keys cuts the upward speed
					if (!Rng.falling(1) && !Rng.falling(256) && !Rng.falling(512)) {
						accel = -896;
					}
				} else {
					Rng.jumping(1);
					Rng.jumping(256);
					Rng.jumping(512);
				}
			}
			if (left) {
				if (lastTurn == 0) {
					lastTurn -= 192;
				} else {
					lastTurn -= 96;
					if (lastTurn > 0) {
						lastTurn -= 192;
					}
				}
			} else if (right) {
				if (lastTurn == 0) {
					lastTurn += 192;
				} else {
					lastTurn += 96;
					if (lastTurn < 0) {
						lastTurn += 192;
					}
				}
			}
		}

		// maxAirSpeed applies while paused is set, maxSpeed otherwise.
		if (lastTurn > maxSpeed && !paused) {
			lastTurn = maxSpeed;
		} else {
			if (lastTurn > maxAirSpeed && paused) {
				lastTurn = maxAirSpeed;
			}
		}

		if ((lastTurn < -maxSpeed) && (!paused)) {
			lastTurn = -maxSpeed;
		} else {
			if ((lastTurn < -maxAirSpeed) && (paused)) {
				lastTurn = -maxAirSpeed;
			}
		}

		int baseX = playerX;
		int baseY = playerY;

		if (accel < 0) {
			// When moving up the test point is raised 30 pixels, to the head instead of the feet.
			baseY -= 30 << 6;
		}

		int cellX = baseX >> 11;
		int cellY = baseY >> 11;
		int inX = baseX - (cellX << 11);
		int inY = baseY - (cellY << 11);

		int stepX = lastTurn <= 0 ? inX : 2048 - (inX + 1);
		int stepY = accel <= 0 ? inY : 2048 - (inY + 1);

		int dirX = lastTurn == 0 ? 0 : lastTurn < 0 ? -1 : 1;
		int dirY = accel == 0 ? 0 : accel < 0 ? -1 : 1;

		int remX = lastTurn;
		int remY = accel;

		if (remX < 0) remX = -remX;
		if (remY < 0) remY = -remY;

		boolean landed = false;

		if (accel > 0 && scanCollision(playerX, playerY, 0, 1, false) == 1) {
			landed = true;
		}

		while (remX > 0 || remY > 0) {
			if (landed) {
				boolean snapped = snapToGround();

				setMode(5);

				if (snapped) {
					moveAlongTrack();
				}
				updateMovementScroll();
				break;
			}

			if (remX <= stepX && remY <= stepY) {
				playerX += remX * dirX;
				playerY += remY * dirY;
				break;
			}

			// Compares stepX/remX with stepY/remY by cross-multiplying, so no division decides
			// which cell edge is crossed first; the other axis then moves proportionally.
			int tx = stepX * remY;
			int ty = stepY * remX;

			if (tx < ty) {
				playerX += stepX * dirX;
				int moveY = remX == 0 ? 0 : tx / remX;

				playerY += moveY * dirY;
				remX -= stepX;
				remY -= moveY;

				stepX = 2048;
				stepY -= moveY;

				int hitX;
				if ((hitX = probe(playerX, playerY, dirX, 0, false)) == 0) {
					remX = 0;
					lastTurn = 0;
				} else if (hitX == 1) {
					playerX += dirX;
					landed = true;
				}
			} else {
				playerY += stepY * dirY;
				int moveX = remY == 0 ? 0 : ty / remY;
				playerX += moveX * dirX;

				remX -= moveX;
				remY -= stepY;

				stepX -= moveX;
				stepY = 2048;

				int hitY;
				if ((hitY = probe(playerX, playerY, 0, dirY, false)) == 0) {
					remY = 0;
					accel = 0;
				} else if (hitY == 1) {
					playerY += dirY;
					landed = true;

					playerX2 = lastTurn;
					moveAlongTrack();
				}
			}
		}

		// Gravity of 224 is added only on frames that did not end on the ground.
		if (!landed) {
			accel += 224;
		}
	}

	private static boolean snapToGround() {
		int cellX = playerX >> 11;
		int cellY = playerY >> 11;

		int tile;
		int cell;

		// Only tiles 0..18 have height maps used here; higher tile numbers are not snapped onto.
		if (!((tile = getTile(cell = getCell(cellX, cellY))) < 0 || tile >= 19)) {
			int inX = (playerX >> 6) - (cellX << 5);
			playerY = ((cellY << 5) + (cellOffset[cell] + Renderable.heightMaps[tile][inX])) << 6;
			updateMovementScroll();
			comboIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Handles a hit or death: a state can clear busy, canEscape and helpShown first; if busy or
	 * canEscape is still set nothing else happens.
	 */
	private static void updateState(int state) {
		if (state == 1) {
			busy = false;
		}
		if (state == 2) {
			busy = false;
			canEscape = false;
		}
		if (state == 3 || state == 4) {
			busy = false;
			canEscape = false;
			helpShown = false;
		}
		if (state == 4) {
			addScore(0);
		}
		if (canEscape || busy)
			return;
		if (helpShown) {
			helpShown = false;
			lastTurn = (cameraMinY * -512);
			accel = -1024;
			busy = true;
			blinkPhase = 70;
			activeEntity = -1;
			setMode(10);
			updateMovement();
			return;
		}

		comboIndex = 0;

		// With no rings a life is lost; otherwise up to 32 rings are scattered and the player
		// bounces back.
		if (rings == 0) {
			lives--;
			debug = true;
			dirty = true;

			busy = false;
			lastTurn = 0;
			accel = -1360;
			setMode(11);
		} else {
			int count;
			if ((count = rings) > 32) {
				count = 32;
			}

			int bi = 0;
			activeBullets = count;
			bulletEnd = (count - 1) * 4;

			// Scatter up to 32 pieces in two rings, alternating left and right
			int k = 0;
			for (; k < count; k++) {
				int radius;
				int slot;

				// The first 17 pieces (k 0..16) use radius 1024, the rest 512 with slot restarting
				// at 1; angles are in hundredths of a degree, e.g. slot 2 gives 1*2250+1125 =
				// 3375, i.e. 33 degrees, mirrored to 326 for odd k.
				if (k > 16) {
					radius = 512;
					slot = k - 16;
				} else {
					radius = 1024;
					slot = k;
				}

				int ang = (slot >> 1) * 2250 + 1125;
				if ((k & 1) == 1) {
					ang = 36000 - ang;
				}

				int deg = (ang / 100);

				int sx = sinTable[deg] * radius >> 10;
				int sy = getCos(deg) * radius >> 10;

				bulletData[bi + 0] = playerX - 128;
				bulletData[bi + 1] = playerY - (30 << 6) - 256;
				bulletData[bi + 2] = sx;
				bulletData[bi + 3] = -sy;
				bi += 4;
			}

			countdown = 60;
			activeEntity = -1;
			addScore(0);

			busy = true;
			blinkPhase = 70;

			lastTurn = cameraMinY * -512;
			accel = -1024;
			setDirection(cameraMinY * -1);
			setMode(10);
		}

		Effects.play();
	}

	// Returns -2 outside the map, -1 for an empty cell
	private static int getCell(int cellX, int cellY) {
		if (cellX < 0 || cellY < 0) return -2;
		if (cellY >= actPixelH) return -2;
		
		// Columns past the act width wrap back two columns, recursively, until inside.
		if (cellX >= actPixelW) {
			return getCell(cellX - 2, cellY);
		}

		// The map is made of 8x8-cell blocks; each cellTiles entry covers two horizontally
		// adjacent cells, chosen by the low bit of subX.
		int tx = cellX >> 3;
		int ty = cellY >> 3;
        
		int blockIdx = tx + (ty * mapWidth);
		int base = cellIndex[blockIdx] << 5;

		int subX = cellX - (tx << 3);
		int subY = cellY - (ty << 3);

		int nibble = subX & 1;
		short glyph = cellTiles[base + (subX >> 1) + (subY << 2)];
		short cell = -1;

		if (glyph >= 0) {
			if (((glyph << 1) + nibble) >= tileLookup.length) return -1; // Check bounds
			// Lookup values 255 and 127 both mean an empty cell.
			if ((cell = tileLookup[(glyph << 1) + nibble]) == 255) cell = -1;
			if (cell == 127) cell = -1;
		}

		return cell;
	}

	/**
	 * Negative cell codes pass through, so -2 (outside) and -1 (empty) reach the caller unchanged.
	 */
	private static int getTile(int cell) {
		int tile = cell;
		if(cell >= tileIndex.length) return -1;
		if (cell >= 0) {
			tile = tileIndex[cell];
		}
		return tile;
	}

	private static int probe(int x, int y, int dx, int dy, boolean checkOnly) {
		int nx = x + dx;
		int ny = y + dy;
		int hit = -1;

		// Downward or level moves check the feet, upward or level moves the head; either one
		// blocking returns 0.
		if (dy >= 0 && (hit = scanCollision(nx, ny, dy, 1, checkOnly)) == 0) {
			return 0;
		}

		if (dy <= 0 && scanCollision(nx, ny, dy, 0, checkOnly) == 0) {
			return 0;
		}

		return hit;
	}

	private static int scanCollision(int x, int y, int dx, int dy, boolean checkOnly) {
		int cx = x >> 6;
		int cy = y >> 6;

		// With dy 0 the head is tested: 15 pixels up when not moving sideways, 30 when moving.
		if (dy == 0) {
			if (dx == 0) {
				cy -= 15;
			} else {
				cy -= 30;
			}
		}

		int tileX = cx >> 5;
		int tileY = cy >> 5;
		int inX = cx - (tileX << 5);
		int inY = cy - (tileY << 5);

        int cell;
		int tile = getTile(cell = getCell(tileX, tileY));
		int out = -1;

		// On a cell boundary the neighbouring slope cell is checked instead
		if (checkOnly && dy == 1 && tile == -1) {
			if (inY == 0) {
				int upCell;
				int upTile;
				if ((upTile = getTile(upCell = getCell(tileX, tileY - 1))) >= 0 && upTile < 19 && cellOffset[upCell] >= 0) {
					cell = upCell;
					tile = upTile;
					inY += 32;
				}
			} else {
				int downCell;
				int downTile;
				if ((downTile = getTile(downCell = getCell(tileX, tileY + 1))) >= 0 && downTile < 19 && cellOffset[downCell] <= 0) {
					cell = downCell;
					tile = downTile;
					inY -= 32;
				}
			}
		}

		if (tile != -2) {
			if (tile == -1 || tile >= 19) return out;
            
			int surface = Renderable.heightMaps[tile][inX] + cellOffset[cell];
			
			if (checkOnly) {
				if (getTile(getCell(tileX, tileY - 1)) != -1) return 0;

				if (dy == 1) {
					// The surface counts as ground up to 12 pixels below it, so small steps down
					// are still landed on.
					if (inY <= surface + 12) return 1;
					return 0;
				} 
				if (inY > surface) {
					out = 0;
				}
				return out;
			}
			
			int belowTile = getTile(getCell(tileX, tileY + 1));
			if (getTile(getCell(tileX, tileY - 1)) != -1) return 0;

			if (tile == 15 || tile == 18) return 1;
			if (currentZone == 0 && dx < 0) {
				if(tile != -1) out = 0;
			}

			if (dy != 1) return out;

			if (inY <= surface + 12 && accel > 0) return 1;
			if (accel <= 0 && belowTile != 0) return out;
		}
		return 0;
	}

	private static void spawnActor(int objIndex, int type, int tx, int ty) {
		int baseX = tx << 6;
		int baseY = ty << 6;
		int w;

		switch (type) {
			default -> {
				w = objectSizes[type] << 6;

				int idx = objectData[objIndex + 5] * 7;
				baseX += cellCodes[idx + 3];
				baseY += cellCodes[idx + 4];
			}
			case 8, 19, 23 -> w = objectSizes[type] << 6;
			case 30 -> {
				int idx = objectData[objIndex + 5] * 7;
				w = (objectSizes[type] << 6) - Math.abs(cellCodes[idx + 3]);
				if (objectData[objIndex + 1] == 1) {
					baseX += cellCodes[idx + 3];
				}
			}
			case 7 -> {
				w = 3;
				byte b;
				if ((b = objectData[objIndex + 1]) == -1) {
					w = 17;
				} else {
					int low = b & 3;
					if (b > 0) {
						w = low;
					}
				}
				w *= 16 << 6;
			}
			case 18 -> {
				w = objectSizes[type] << 6;
				if (actId == 1) w *= 3;

				baseY += cellCodes[(objectData[objIndex + 5] * 7) + 4];
			}
		}

		// Nothing happens unless the player is inside the object's horizontal span.
		if (playerX < baseX || playerX >= (baseX + w)) {
			return;
		}

        int topY = -1;
		if (levelHeight >= baseX && levelHeight < (baseX + w) && (topY = getObjectHeight(type, levelHeight - baseX)) >= 0) {
			topY += baseY;
		}

		int floorY = getObjectHeight(type, playerX - baseX) + baseY;
		// The player must be within 1152 units (18 pixels) of the object's surface in both
		// directions to land on it.
		boolean aboveFloor = (topY < 0) && (playerY <= (floorY + 1152)) || levelWidthCells <= topY;
		boolean belowFloor = playerY >= (floorY - 1152);

		if (!aboveFloor || !belowFloor) {
			return;
		}

		if (type != 24 && type != 25) {
			playerY = floorY;
		} else if (objectData[objIndex + 4] != 1) {
			playerY = floorY;
		}
		
		if (mode != 5 && mode != 6) {
			playerX2 = lastTurn;
		}
		
		activeEntity = objIndex;
		updateMovementScroll();
		comboIndex = 0;

        int kind;
		// Kinds 1, 5 and 6 are flagged in byte +4 on first contact; types 24 and 25 skip the snap
		// once it is set.
		if (((kind = kinds[type]) == 1 || kind == 5 || kind == 6) && objectData[objIndex + 4] == 0) {
			objectData[objIndex + 4] = 1;
		}

		if (type == 20 || type == 21) {
			if (mode != 8) {
				setMode(8);
				return;
			}
		} else {
			if (type == 16 || type == 9) {
				setMode(0);
				return;
			}
			setMode(5);
		}
	}

	private static int getObjectHeight(int type, int offset) {
		if (objectTypeToTile[type] == -1) {
			if (type != 6 &&
					type != 4 &&
					type != 23 &&
					type != 27) {
				if (type == 7) {
					return 0;
				}
				return 128;
			}
			return 128;
		}

		if (type == 18) {
			return cellOffset[80] << 6;
		} else {
			if (type != 6 && type != 4) {
                int cell;
				if ((cell = getTileAt(type, offset)) == -1) {
					return 0;
				}

				int tile = getTile(cell);
                int col;
                // Clears the low five bits of the column, so col - colBase is the column inside
                // its 32-pixel cell, 0..31.
                int colBase = (col = offset >> 6) >> 5 << 5;
				return (cellOffset[cell] + Renderable.heightMaps[tile][col - colBase]) << 6;
			} else {
				return 128;
			}
		}
	}

	private static int getTileAt(int type, int offset) {
		int shape = objectTypeToTile[type];
		short[] rows = tileRows[shape];
        int col;
        // rows holds one entry per 64 pixels, i.e. two cells; half selects which of the two
        // tileLookup codes applies.
        int half = ((col = offset >> 6) >> 5) & 1;

        short cellRef;
		int tile;
		if ((tile = getTile(cellRef = tileLookup[(rows[col >> 6] << 1) + half])) >= 0 && tile < 19) {
			return cellRef;
		}

		return -1;
	}

	private static int scanCell(int x, int y, int dx, int dy) {
		return collides(x << 6, y << 6, dx << 6, dy << 6);
	}

}
