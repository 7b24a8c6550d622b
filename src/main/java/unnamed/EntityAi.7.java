package unnamed;
import java.util.Random;
import java.util.Vector;

public final class EntityAi implements GameConstants {

	public static int mode = 0;
	private static final int[][] spritePairs = {
		{ 2621483, 2621483 },
		{ 3632, 3632 },
		{ 2181631, 2181631 },
	};

	private static int cameraX;
	private static int cameraY;
	private static int frameCount;
	private static int bonusTimer;
	private static int scrollOffset;

	public static int viewRight;
	public static int viewBottom;
	public static int mapWidth;
	public static int animFrame;

	private static SpriteFrame[][] frameGrid;
	private static int levelId;

	private static int playerX;
	private static int playerY;
	private static int prevPlayerX;

	private static int prevPlayerY;

	private static int lastTurn;
	private static int accel;

	private static boolean paused;
	public static boolean ready;
	private static int activeEntity;

	public static int bonus2;
	public static int level;
	public static int bonus;

	private static boolean dirtyFlag;
	private static int comboIndex;

	public static long startTimeMs;
	public static long lastSwitchMs;
	public static boolean timedOut;

	private static boolean busy;
	private static int blinkPhase;

	private static boolean canEscape;
	private static int ringSpawnTimer;

	private static boolean helpShown;

	public static int bestLevel;
	public static int coins;

	private static int actionState;

	private static final short[] lookupShorts;

	private static byte[] actorFlags;

	private static final int[] kinds;

	private static int[] cellCodes;

	private static SpriteFrame[][] bossObjects;
	private static SpriteFrame[][] backgroundObjects;
	private static int[] actorData;

	private static int[] bulletData;
	private static int activeBullets;
	private static int bulletEnd;
	private static int countdown;

	private static int exitX;
	private static boolean dirty;
	private static boolean animating;

	public static int currentZone;
	public static int currentAct;
	public static boolean transitioning;

	private static boolean lockLevel;
	private static boolean bonusFlag;
	private static boolean debug;

	private static boolean needsSpriteRedraw;

	private static final Random random;

	private static final short[] speedTable;
	private static final short[] bonusTable;

	public static int lastBonus;

	private static long lastSecond;
	public static Vector keyHistory;
	public static int[] expectedKeys;
	private static long frameStartNs;

	private static short[] sinTable;

	private static int getObjectTileIndex(int actor) {
		short stride = backgroundObjects[1][0].width;
		return backgroundObjects[2][0].width
				+ (actorData[actor + 7] - 2) * stride;
	}

	private static int getObjectFlags(int actor) {
		// Because + binds tighter than <<, this computes (index + 0x40) << 6, not index + (0x40 <<
		// 6).
		return getObjectTileIndex(actor) + 0x40 << 6;
	}

	private static void setActorActive(int actor, boolean defeated) {
		if (defeated) {
			actorFlags[actorData[actor + 10] + 4] = 2;
			actorData[actor + 0] = 4;
			actorData[actor + 6] = 0;
			actorData[actor + 4] = 0;
			// A negative y velocity starts the defeated actor moving upward.
			actorData[actor + 5] = -1280;

			int dAnim = actorData[actor + 9];
			int dFrame = Animator.currentFrame[dAnim];
			SpriteFrame dObj = Animator.frames[dAnim][dFrame];
			int dW = dObj.width << 6;
			int dH = dObj.height << 6;
			// Half minus a quarter of the sprite size is a quarter, so the defeat animation is
			// moved by a quarter of the width and height in 1/64-pixel units; for a 32 px wide
			// frame dW = 2048 and x shifts by 512.
			actorData[actor + 2] += (dW >> 1) - (dW >> 2);
			actorData[actor + 3] += (dH >> 1) - (dH >> 2);
			Animator.start(dAnim, bossObjects[1]);
			// Each defeat in a row takes the next bonusTable entry; comboIndex is clamped to the
			// last entry so the index never runs past the end of the table.
			bonus += bonusTable[comboIndex++];
			dirtyFlag = true;
			if (comboIndex == bonusTable.length) {
				--comboIndex;
			}
		} else {
			// -1 marks the actor slot as free.
			actorData[actor + 0] = -1;
			Animator.stop(actorData[actor + 9]);
		}
	}

	private static void checkDropTrigger() {
		int tile;
		if ((levelId < 7 || levelId == 13) && currentZone == 1
				&& !busy) {
			if (activeEntity != -1) {
				return;
			}
			tile = tileAt(playerX >> 11, playerY >> 11);
			if (tile == 80 || tile == 81) {
				updateState(0);
			}
		}
	}

	private static void updateBullets() {
		// When the shared countdown reaches zero all bullets expire at once, whatever their state.
		if (--countdown == 0) {
			activeBullets = 0;
			return;
		}

		int exitShift = exitX << 6;
		int last = bulletEnd;
		// Bullets are 4-int records (x, y, dx, dy); a y of 0 marks a free slot, so a bullet
		// sitting exactly at y = 0 is skipped.
		for (int idx = 0; idx <= last; idx += 4) {
			int bx = bulletData[idx + 0];
			int by;
			if ((by = bulletData[idx + 1]) == 0) {
				continue;
			}
			int bdx = bulletData[idx + 2];
			// Gravity adds 112 to dy every tick before the move.
			int bdy = bulletData[idx + 3] + 7 * 16;
			int nx = bx + bdx;
			int ny = by + bdy;

			int cellX0;
			int cellX1;
			if (bdx > 0) {
				cellX0 = (bx + exitShift) >> 11;
				cellX1 = (nx + exitShift) >> 11;
			} else {
				cellX0 = bx >> 11;
				cellX1 = nx >> 11;
			}
			int cellY0 = (by + exitShift) >> 11;
			int cellY1 = (ny + exitShift) >> 11;

			boolean hit = false;
			int code;
			if ((code = tileCode(tileAt(cellX1, cellY1))) >= 0 && code < 19) {
				if (cellY1 > cellY0) {
					// On landing, dy becomes -3/4 of itself; once the bounce speed drops to
					// between -128 and 0 the bullet counts as settled and is removed.
					bdy = -((bdy >> 1) + (bdy >> 2));
					ny = (cellY1 << 11) - exitShift;
					if (bdy < 0 && bdy > -128) {
						hit = true;
					}
				} else if (cellX1 > cellX0 && cellY1 == cellY0) {
					bdx = -bdx;
					nx = bx;
				} else if (cellX1 < cellX0) {
					bdx = -bdx;
					nx = bx;
				}
			}

			int left = playerX - 18 * 64 - exitShift;
			int right = playerX + 13 * 64;
			int top = playerY - 30 * 64 - exitShift;
			int bottom = playerY - 1 * 64;
			// For the first ticks after spawning (countdown above 45) bullets cannot be collected.
			boolean late = countdown > 45;
			if (hit) {
				bulletData[idx + 1] = 0;
				--activeBullets;
			} else if (!late && nx > left && nx < right && ny > top && ny < bottom) {
				addScore(level + 1);
				bulletData[idx + 1] = 0;
				--activeBullets;
			} else {
				bulletData[idx + 0] = nx;
				bulletData[idx + 1] = ny;
				bulletData[idx + 2] = bdx;
				bulletData[idx + 3] = bdy;
			}
		}

	}

	private static void addScore(int value) {
		if (value > level) {
			// Every time level crosses a multiple of 100, bonus2 goes up by one; for 95 -> 105
			// that is 1 - 0 = 1.
			bonus2 += value / 100 - level / 100;
			debug = true;
		}

		level = value;
		bonusFlag = true;
		dirty = true;
		// With lockLevel set, level is forced back to 1 after the bonus check.
		if (lockLevel) {
			level = 1;
		}

	}

	private static void handleEvent(int event) {
		switch (event) {
			case 1: {
				canEscape = true;
				ringSpawnTimer = 350;
				break;
			}
			case 0: {
				addScore(level + 10);
				break;
			}
			case 2: {
				helpShown = true;
				break;
			}
			case 3: {
				++bonus2;
				debug = true;
				// There is no break here; being the last case, it needs none.
				dirty = true;
			}
		}
	}

	// Octagonal approximation of the vector length.
	private static int approxDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		if (dy < dx) {
			int tmp = dx;
			dx = dy;
			dy = tmp;
		}
		// Returns max + 5/16 of min; for dx = 3, dy = 4 this gives 4 + (15 >> 4) = 4 + 0 = 4, and
		// for dx = dy = 160 it gives 160 + 50 = 210.
		return dy + (5 * dx >> 4);
	}

	private static void adjustTilt(int direction) {
		if (direction == 0) {
			// Tilt moves in steps of 6 and is bounded to about -66..98, and only while it is not
			// already leaning the other way.
			if (frameCount <= 0 && frameCount > -62) {
				frameCount -= 6;
			}
		} else if (frameCount >= 0 && frameCount < 93) {
			frameCount += 6;
		}
	}

	private static void saveScrollBase() {
		bonusTimer = playerY >> 6;

	}

	private static void updateScrollOffset() {
		if (bonusTimer != 0) {
			int baseY = (playerY >> 6) - (62 * 2 + 1) - 32;
			if (currentZone == 2) {
				baseY = (playerY >> 6) - 187 - 32;
			}
			scrollOffset = cameraY - baseY;
			bonusTimer = 0;
		}

	}

	private static void updateCamera() {
		if ((frameCount > 0) && !GameCanvas.isKeyDown(2)) {
			if ((frameCount -= 6) < 0) {
				frameCount = 0;
			}
		} else if ((frameCount < 0) && !GameCanvas.isKeyDown(16)) {
			if ((frameCount += 6) > 0) {
				frameCount = 0;
			}
		}
		if (scrollOffset > 0) {
			if ((scrollOffset -= 20) < 0) {
				scrollOffset = 0;
			}
		} else if (scrollOffset < 0) {
			if ((scrollOffset += 20) > 0) {
				scrollOffset = 0;
			}
		}
		int lift = 0;
		if (bonusTimer != 0) {
			int currentY;
			// lift follows how far the player has risen above the saved base, capped at 62 px;
			// once the player drops below the base, the base is cleared.
			if ((lift = bonusTimer - (currentY = playerY >> 6)) > 62) {
				lift = 62;
			} else if (lift < 0) {
				bonusTimer = lift = 0;
			}
		}

		cameraX = (playerX >> 6) - 120;

		if (currentZone == 2) {
			cameraY = ((playerY >> 6) - 187 - 32) + frameCount + lift
					+ scrollOffset;
		} else {
			cameraY = ((playerY >> 6) - 125 - 32) + frameCount + lift
					+ scrollOffset;
		}

		// x and y are clamped separately to [0, mapWidth) and [0, animFrame); the view rectangle
		// is then a fixed 240 x 250 from that corner.
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX >= mapWidth) {
			cameraX = mapWidth - 1;
		}

		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY >= animFrame) {
			cameraY = animFrame - 1;
		}
		viewRight = cameraX + 240 - 1;
		viewBottom = cameraY + 250 - 1;

	}

	private static void updateTimers() {
		if (mode == 5) {
			coins = level * 100;

			long tOffset = System.currentTimeMillis() - startTimeMs;
			for (int i = 0; i < speedTable.length; i += 2) {
				// speedTable holds (seconds limit, bonus) pairs checked in order; the first limit
				// that is not yet reached gives bestLevel, and past all limits bestLevel keeps its
				// earlier value.
				if (tOffset < speedTable[i] * 1000) {
					bestLevel = speedTable[i + 1] * 1000;
					break;
				}
			}
		} else {
			if (busy && --blinkPhase == 0) {
				busy = false;
			}
			if (canEscape && --ringSpawnTimer == 0) {
				canEscape = false;
			}

			if ((System.currentTimeMillis() - startTimeMs > 10 * 60 * 1000)
					&& !timedOut && levelId != 12) {
				timedOut = true;
				updateState(4);
				needsSpriteRedraw = true;
				dirty = true;
			}
			long nowSeconds;
			// Uses 900 ms buckets, so the display refresh fires a little more often than once per
			// second.
			nowSeconds = System.currentTimeMillis() / 900;
			if ((nowSeconds != lastSecond) && !timedOut) {
				needsSpriteRedraw = true;
				dirty = true;
				lastSecond = nowSeconds;
			}

			if (dirtyFlag) {
				int prevBonusStep;
				int bonusStep;
				prevBonusStep = lastBonus / 50000;
				// One bonus2 is awarded for each 50000 boundary crossed since the last check, at
				// most one per tick.
				if ((bonusStep = bonus / 50000) > prevBonusStep) {
					++bonus2;
					debug = true;
					dirty = true;
				}
				lastBonus = bonus;
			}

		}
	}

	private static void updateFrame() {
		prevPlayerX = playerX;
		prevPlayerY = playerY;
		updateMovement();
		updateTimers();
		if (levelId == 11) {
			return;
		}

		refresh();

		updateActors();

		checkDropTrigger();

		if (activeBullets > 0) {
			updateBullets();
		}

		updateCamera();
	}

	public static void tick() {
		long nowNanos;
		switch (mode) {
			case 1:
				break;
			case 2: {
				if (Settings.cheatsEnabled) {
					if (GameCanvas.wasKeyPressed(50)) {
						keyHistory.addElement(new Integer(2));
					} else if (GameCanvas.wasKeyPressed(52)) {
						keyHistory.addElement(new Integer(4));
					}

					int idx = 0;
					for (; idx < keyHistory.size(); ++idx) {
						Integer rec = (Integer) keyHistory.elementAt(idx);
						// A mismatch clears the history, but the loop goes on with idx above the
						// new size, so it ends at once.
						if (rec.intValue() != expectedKeys[idx]) {
							keyHistory.removeAllElements();
						}
					}

					// Six matching keys in a row switch to mode 5.
					if (keyHistory.size() == 6) {
						lastSwitchMs = System.currentTimeMillis();
						mode = 5;
						keyHistory.removeAllElements();
					}
				}

				{
					GameCanvas.lastPlayTickMs = System.currentTimeMillis();
					if (System.currentTimeMillis()
							- startTimeMs <= 0) {
						startTimeMs = System.currentTimeMillis();
					}
					if (GameCanvas.wasKeyPressed(128)) {
						GameCanvas.app.showMenu(true, false);
						return;
					}
				}

				updateFrame();
				return;
			}
			case 4: {
				if ((System.currentTimeMillis() - lastSwitchMs > 3000 || GameCanvas
						.wasKeyPressed(16) || GameCanvas
								.wasKeyPressed(32))) {
					if (!timedOut || bonus2 <= 0) {
						mode = 0;
						GameCanvas.app.showMenu(false, false);
					} else {
						mode = 3;
						timedOut = false;
					}
				}
				return;
			}
			case 5: {
				if (System.currentTimeMillis() - lastSwitchMs > 3000
						|| GameCanvas.wasKeyPressed(16)
						|| GameCanvas.wasKeyPressed(32)) {
					Sound.play(1);
					actionState = 0;

					if (currentZone == 2
							&& currentAct == GameConstants.actsPerZone[currentZone] - 1
							|| Settings.restrictedMode > 0) {
						GameCanvas.app.showMenu(false, true);
					} else {
						bonus += coins;
						bonus += bestLevel;

						try {
							int nextZone;
							int result = 0;
							frameStartNs = System.currentTimeMillis();
							if (currentAct == GameConstants.actsPerZone[currentZone] - 1) {
								nextZone = currentZone + 1;
								prepareZone(1);
								result = (enterLevel(nextZone, 0)) ? 1 : 0;
							} else {
								nextZone = currentAct + 1;
								prepareZone(2);
								result = (enterLevel(currentZone, nextZone)) ? 1 : 0;
							}
							if (result != 0) {
								mode = 1;
								tick();
							}
						} catch (Exception ex) {
							Exception error;
							(error = ex).toString();
						}
					}
				}

				return;
			}
			case 0: {
				bonus2 = 3;
				bonus = 0;
				lastBonus = 0;
				actionState = 0;
				frameStartNs = 0;
				break;
			}
			case 3: {
				resetLevel(true);
				mode = 2; // MODE_PLAYING
				return;
			}
			case 6: {
				nowNanos = System.currentTimeMillis();
				// frameStartNs actually holds milliseconds, so this waits 2 seconds.
				if (nowNanos - frameStartNs > 2000) {
					mode = 2; // MODE_PLAYING
					transitioning = false;
					startTimeMs = System.currentTimeMillis();
				}
				return;
			}
			default:
				return;
		}
		resetLevel(false);
		GameCanvas.levelLoadedMs = System.currentTimeMillis();
		// A zero frameStartNs, set by mode 0, skips the 2-second mode 6 hold and starts play at
		// once.
		if (frameStartNs == 0) {
			transitioning = false;
			mode = 2; // MODE_PLAYING
			return;
		}
		mode = 6;
	}

	private static int getSin(int angle) {
		// Normalises any angle into 0..359 before the table lookup; for -370, % gives -10 and +360
		// gives 350.
		if (angle >= 360) {
			angle %= 360;
		} else if (angle < 0) {
			if (angle < -360) {
				angle %= 360;
			}
			angle += 360;
		}
		return sinTable[angle];
	}

	private static int getCos(int angle) {
		// Cosine is the sine shifted by 90 degrees.
		angle += 90;
		if (angle >= 360) {
			angle %= 360;
		} else if (angle < 0) {
			if (angle < -360) {
				angle %= 360;
			}
			angle += 360;
		}
		return sinTable[angle];
	}

	private static boolean moveEntity(int tileX, int tileY, int range, int entity, int accelStep, int maxSpeed, int brakeDistance) {
		// Each platform record in cellCodes is 7 ints: kind index, direction flag (0 outbound, 1
		// returning), a moved-this-tick flag, x offset, y offset, x velocity, y velocity.
		int base = 7 * actorFlags[entity + 5];
		int kindIdx = cellCodes[base + 0];
		int kind = kinds[kindIdx];
		boolean outside = false;

		int lowerLimit = range << 6;
		int pos;
		int vel;
		// These kinds move on the y axis and read the y slots; every other kind moves on the x
		// axis.
		if (kind == 2 || kind == 6 || kind == 7 || kind == 8 || kind == 26) {
			pos = cellCodes[base + 4];
			vel = cellCodes[base + 6];
		} else {
			pos = cellCodes[base + 3];
			vel = cellCodes[base + 5];
		}

		if (activeEntity == entity) {
			if (kind == 3) {
				playerX = (playerX & 0xffffff80) | (pos & 0x7f);
			} else {
				playerY = (playerX & 0xffffff80) | (pos & 0x7f);
			}
		}

		int newPos;
		if (lowerLimit > 0) {
			if (cellCodes[base + 1] == 0) {
				if (pos > lowerLimit - brakeDistance) {
					if ((vel -= accelStep) <= 0) {
						vel = 0;
						cellCodes[base + 1] = 1;
					}
				} else if (vel < maxSpeed && (vel += accelStep) > maxSpeed) {
					vel = maxSpeed;
				}
			} else if (pos <= brakeDistance) {
				if ((vel += accelStep) > 0) {
					vel = 0;
					// A kind 6 platform that is not carrying the player stops at home and its
					// actor flag is cleared instead of being turned around.
					if (kind == 6 && activeEntity != entity) {
						if (kind == 6 && actorFlags[entity + 1] > 0) {
							actorFlags[entity + 4] = 0;
						}
					} else {
						cellCodes[base + 1] = 0;
					}
				}
			} else if (kindIdx == 26) {
				if (vel > -4 * maxSpeed && (vel -= 4 * accelStep) < -4 * maxSpeed) {
					vel = -4 * maxSpeed;
				}
			} else if (vel > -maxSpeed && (vel -= accelStep) < -maxSpeed) {
				vel = -maxSpeed;
			}
			// Clamps newPos into [0, lowerLimit] and folds the overshoot back into vel, so vel
			// then equals the distance actually travelled this tick.
			if ((newPos = pos + vel) > lowerLimit) {
				vel -= newPos - lowerLimit;
				newPos = lowerLimit;
			}
			if (newPos < 0) {
				vel -= newPos;
				newPos = 0;
			}
		} else {
			if (cellCodes[base + 1] == 0) {
				if (pos < lowerLimit + brakeDistance) {
					if ((vel += accelStep) >= 0) {
						vel = 0;
						cellCodes[base + 1] = 1;
					}
				} else if (vel > -maxSpeed && (vel -= accelStep) < -maxSpeed) {
					vel = -maxSpeed;
				}
			} else if (pos >= -brakeDistance) {
				if ((vel -= accelStep) < 0) {
					vel = 0;
					if (kind == 6 && activeEntity != entity) {
						if (kind == 6 && actorFlags[entity + 1] < 0) {
							actorFlags[entity + 4] = 0;
						}
					} else {
						cellCodes[base + 1] = 0;
					}
				}
			} else if (kindIdx == 26) {
				if (vel < 4 * maxSpeed && (vel += 4 * accelStep) > 4 * maxSpeed) {
					vel = 4 * maxSpeed;
				}
			} else if (vel < maxSpeed && (vel += accelStep) > maxSpeed) {
				vel = maxSpeed;
			}
			// Mirror of the positive branch: with a negative range the travel runs from 0 down to
			// lowerLimit, so the clamp bounds are swapped.
			if ((newPos = pos + vel) < lowerLimit) {
				vel -= newPos - lowerLimit;
				newPos = lowerLimit;
			}
			if (newPos > 0) {
				vel -= newPos;
				newPos = 0;
			}
		}

		if (kind == 2 || kind == 6 || kind == 26) {
			cellCodes[base + 4] = newPos;
			cellCodes[base + 6] = vel;
			if (activeEntity == entity) {
				playerY = (tileY << 6) + newPos
						+ pixelOffset(kindIdx, playerX - (tileX << 6));
			}
			outside = cellCodes[base + 0] == 6 || cellCodes[base + 0] == 26;
		} else {
			cellCodes[base + 3] = newPos;
			cellCodes[base + 5] = vel;

			if (activeEntity == entity) {
				int nextX = playerX + vel;
				int dirSign = vel > 0 ? 1 : -1;
				int result;
				// The rider is carried along only when checkCollision returns neither 0 nor 1 for
				// the new x.
				if ((result = checkCollision(nextX, playerY, dirSign, 0, true)) != 0 && result != 1) {
					playerX = nextX;
				} else {
					// The rider is pushed off the platform.
					activeEntity = -1;
					if (levelId == 6) {
						setMode(8);
					} else {
						setMode(7);
					}
					accel = 0;
					lastTurn = 0;
					moveByVelocity();
					// The moved flag is set on this early-exit path as well, so the platform
					// counts as updated even when the rider is dropped.
					cellCodes[base + 2] = 1;
					return false;
				}
			}
		}

		cellCodes[base + 2] = 1;
		return outside;
	}

	// Uniform value in [0, maxExclusive), rejecting the biased tail.
	private static int randomInt(int maxExclusive) {
		if (maxExclusive <= 0) {
			throw new IllegalArgumentException("n must be positive");
		}
		int value;
		int result;
		do {
			result = (value = random.nextInt() >>> 1) % maxExclusive;
		} while (value - result + (maxExclusive - 1) < 0);
		return result;
	}
}
