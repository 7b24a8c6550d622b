package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EntityAi implements Renderable
{	
	public static int state;
	private static Sprite[] tileFrames;
	private static short[] tileIndex;
	private static short[] tileMap;
	private static short[] tileCodes;
	private static int mapWidth;
	private static int mapHeight;
	private static final int[][] bgColors = { { 2621483, 2621483 }, { 3632, 3632 }, { 2181631, 2181631 } };
	private static int cameraX;
	private static int cameraY;
	public static int targetX;
	public static int targetY;
	public static int scrollFlag;
	public static int animFrame;
	private static Sprite[][] spriteFrames;

	private static int cameraX2;
	
	private static int levelId;
	private static int playerX;
	private static int playerY;
	private static int levelHeight;
	private static int levelWidthCells;
	private static boolean paused;
	private static int bonusCount;
	private static int bobOffset;
	private static final int[][] startPositions;
	public static int bonus2;
	public static int level;
	public static int bonus;
	public static long elapsed;
	private static boolean busy;
	private static int blinkPhase;
	private static boolean canEscape;
	private static boolean helpShown;
	public static int coins;
	private static int actionState;
	private static boolean isJumping;
	private static final short[] shortTable;

	private static Sprite[][] uiFrames;
	private static Sprite[][] actorFrames;
	private static Sprite[][] objectFrames;
	private static short[] cellSprites;
	private static byte[] columnCounts;
	private static byte[] levelData;
	private static final int[] stepTable;

	private static Sprite bubbleSprite;
	private static int[] cellCodes;
	private static int rowIndex;
	private static int keyIndex;

	private static int activeBullets;

	private static boolean dirty;
	public static int currentZone;
	public static int currentAct;
	public static boolean hidden;
	private static final int[][] panelColors;
	private static final int[][] panelEdgeColors;
	private static final int[][] cloudColors;
	private static boolean debug;
	private static final int[] bubbleOffsets;
	private static final int[][] routeOffsets;
	private static int actionType;
	private static int anchorX;
	private static int bossTargetX;
	private static int anchorY;
	private static int bossTargetY;
	private static int animTick;
	private static int facing;
	private static int jumpTimer;
	private static boolean bossFlipped;
	private static int gravityTimer;
	private static int runTimer;
	private static int bobOffset2;
	private static int frameFlag;
	private static int bounceTimer;
	
	/**
	 * Picks the spawn point: with no pending action the start comes from startPositions for the
	 * current zone and act, otherwise from the level record at offset actionState.
	 */
	private static void loadStage()
	{
		resetState();
		if(actionState == 0)
		{
			playerX = startPositions[currentZone][currentAct << 1];
			playerY = startPositions[currentZone][(currentAct << 1) + 1];
			playerX <<= 1035;
			playerY <<= 11;
			setMode(0);
			checkEscape();
		}
		else
		{
			// Bytes 7 and 8 of a record are its cell column and row; cells are 256 pixels, so the
			// cell index shifted by 8 plus the in-cell offset gives a pixel position.
			int i = levelData[actionState + 7];
			int j = levelData[actionState + 8];
			// The in-cell offset is stored at half scale, so it is doubled and masked to stay
			// inside the 0..255 cell, e.g. a stored 70 becomes 140.
			playerX = (i << 8) + (levelData[actionState + 2] * 200 / 100 & 255);
			playerY = (j << 8) + (levelData[actionState + 3] * 200 / 100 & 255);
			// Positions are kept in fixed point with 6 fraction bits; render shifts them back by 6
			// to get pixels.
			playerX <<= 6;
			playerY <<= 6;
			// Moves the spawn down by the height of that frame plus 2 pixels, in the same 6-bit
			// fixed point.
			playerY += ((uiFrames[4][0].height + 2) << 6);
			levelHeight = playerX;
			levelWidthCells = playerY - 2048;
			setMode(0);
		}
	}
	
	/**
	 * Time only accumulates and the track only advances while state is 2; other states ignore the
	 * delta.
	 */
	public static void addElapsed(long l)
	{
		if(state == 2)
		{
			elapsed += l;
			moveAlongTrack();
		}
		
	}
				
	/**
	 * In state 6 or while hidden only the backdrop is drawn, and the dirty flag is left as it was.
	 */
	public static void render(Graphics g)
	{
		if(hidden || state == 6)
		{
			Rng.drawBackdrop(g, currentZone, currentAct + 1, false);
		}
		else
		{
			// The play area starts 25 pixels down; every draw below uses play-area coordinates
			// until the translate is undone.
			g.translate(0, 25);//0,25 is topleft
			g.setClip(0, 0, 240, 250);
			drawBackground(g);
			drawTiles(g);
			int i = (playerX >> 6) - cameraX;
			int j = (playerY >> 6) - cameraY;
			// The object layer is drawn twice: with isJumping set it draws the level entities
			// behind the player, then cleared it draws only the boss overlay in front.
			isJumping = true;
			drawObjectsLayer(g);
			drawObjects(g);
			// cameraX2 selects the player's animation row in Sprites, so it must stay a valid row
			// index.
			int k = Sprites.frameIndex[cameraX2];
			if(state == 2)
			{
				if(!busy || (blinkPhase & 1) == 0)
					Sprites.frames[cameraX2][k].draw(g, i - 26, (j + bobOffset) - 48);
				if(helpShown && !canEscape)
					spriteFrames[22][Rng.phase & 1].draw(g, i - 26, (j + bobOffset) - 48);
				if(canEscape)
					spriteFrames[21][Rng.phase & 1].draw(g, i - 26, (j + bobOffset) - 48);
			}
			if(activeBullets > 0)
				drawItems(g);
			isJumping = false;
			drawObjectsLayer(g);
			if(state == 4 || state == 5)
				drawMenu(g);
			g.translate(0, -25);
			drawGame(g);
			
			dirty = false;

			return;
		}
		
	}
	
	private static void drawBackground(Graphics g)
	{
		g.setColor(bgColors[currentZone][0]);
		g.fillRect(0, 0, 240, 250);
	}
	
	/**
	 * Each map block is 256x256 pixels, split into 4 columns by 8 rows of 64x32 chunks; each chunk
	 * is two 32-pixel tile frames side by side.
	 */
	private static void drawTiles(Graphics g)
	{
		int tx0 = cameraX >> 8;
		int ty0 = cameraY >> 8;
		int cx0 = cameraX >> 6;//chunks
		int cy0 = cameraY >> 5;
		int cx1 = cx0 % 4;//chunks
		int cy1 = cy0 % 8;
		int tx1 = cameraX + (240 - 1); //pixels
		int ty1 = cameraY + (250 - 1);
		int bx = tx1 >> 8;//blocks
		int by = ty1 >> 8;
		int cx0Draw = cx1 << 6;
		int cy0Draw = cy1 << 5;
		int cy0Draw2 = cy1 << 2;
		int my = -(cameraX % 64);
		int dy = -(cameraY % 32);
		int ly0 = my;
		int ly1 = dy;

		for(int ty = ty0; ty <= by; ty++)
		{
			int cx = cx1;
			int cx0Draw2 = cx0Draw;
			int tx = ty * mapWidth;
			for(int x = tx0; x <= bx; x++)
			{
				short map = tileCodes[tx + x];
				// A block owns 32 chunk entries (4x8), so the block code times 32 plus the first
				// visible row times 4 plus the first column points at the first chunk to draw.
				int tindex = (map << 5) + cy0Draw2 + cx;
				int dy2 = ly1;
				for(int cy = cy1; cy < 8; cy++)
				{
					int dx = ly0;
					for(int cx2 = cx; cx2 < 4; cx2++)
					{
						short id = tileMap[tindex++];
						// Once a chunk starts past the 240-pixel right edge, the rest of the row
						// is skipped and tindex jumps to the end of that row.
						if(dx >= 240)
						{
							tindex += (4 - cx2) - 1;
							break;
						}
						int index = id << 1;
						// Chunk ids whose pair would fall outside tileIndex are skipped without
						// advancing dx.
						if(index < tileIndex.length && index + 1 < tileIndex.length)
						{
							short next = tileIndex[index];
							short next2 = tileIndex[index + 1];
							g.setColor(0xff0000);
							try
							{
								// A frame index of -1 marks an empty half of the chunk.
								if(next != -1)
									tileFrames[next].draw(g, dx, dy2);
								if(next2 != -1)
									tileFrames[next2].draw(g, dx + 32, dy2);
							}
							catch(Exception e)
							{
								// A failed draw is swallowed so one bad tile does not stop the
								// frame.
								StringBuffer sb = new StringBuffer();
								sb.append("error drawing tile ").append(tileFrames.length).append(" ").append(next).append(" ").append(next2);
							}
							dx += 64;
						}
					}
		
					dy2 += 32;
					if(dy2 >= 250)
						break;
					// The next row starts at the same first column, so the columns skipped on the
					// left are added back.
					tindex += cx;
				}
	
				// After the first block, later blocks start at chunk column and row 0; only the
				// first column and row are cut by the camera offset.
				ly0 += 256 - cx0Draw2;
				cx0Draw2 = 0;
				cx = 0;
			}
	
			ly0 = my;
			ly1 += 256 - cy0Draw;
			cy1 = 0;
			cy0Draw2 = 0;
			cy0Draw = 0;
		}
	
	}
	
	/**
	 * Here dy holds the screen x and dx the screen y. The range widens by up to two blocks left,
	 * one up, one right and three down so entities rooted off screen but reaching into view are
	 * still drawn.
	 */
	private static void drawObjectsLayer(Graphics g)
	{
		int bx0 = cameraX >> 8;
		int by0 = cameraY >> 8;
		int bx1 = targetX >> 8;
		int by1 = targetY >> 8;
		int dy = -(cameraX % 256);
		int dx = -(cameraY % 256);
		if(bx0 > 1)
		{
			bx0 -= 2;
			dy -= 512;
		} else
		if(bx0 > 0)
		{
			bx0 -= 1;
			dy -= 256;
		}
	
		if(by0 > 0)
		{
			by0 -= 1;
			dx -= 256;
		}
		if(bx1 < mapWidth - 1)
			bx1 += 1;
		int ym = mapHeight - by1;
		int ym1 = Math.min(ym, 4);
		if(ym1 > 1)
			by1 += ym1 - 1;
		int ld0 = dy;
		for(int by = by0; by <= by1; by++)
		{
			int index = by * mapWidth + bx0;
			for(int bx = bx0; bx <= bx1; bx++)
			{
				drawCell(g, index, dy, dx);
				dy += 256;
				index++;
			}
	
			dy = ld0;
			dx += 256;
		}
	
		// The record at bonusCount is skipped by drawCell and drawn last so it appears above the
		// other entities.
		if(bonusCount != -1)
			drawEntity(g, bonusCount, levelData[bonusCount + 7] * 256 - cameraX, levelData[bonusCount + 8] * 256 - cameraY);
	}
	
	private static void drawCell(Graphics g, int i, int dy, int dx)
	{
		if(i >= cellSprites.length)
			return;
		// columnCounts gives how many 9-byte records belong to cell i, starting at offset
		// cellSprites[i] in levelData.
		byte size = columnCounts[i];
		int start = cellSprites[i];
		// entity records are 9 bytes apart
		for(int j = 0; j < size;)
		{
			if(start != bonusCount)
				drawEntity(g, start, dy, dx);
			j++;
			start += 9;
		}
	}
	
	/**
	 * The three segments are (k+1)*8, 32 and (3-k)*8 wide, always 64 in total; k must be 0..3 to
	 * keep widths non-negative and the color rows in range.
	 */
	private static void drawPanel(Graphics g, int i, int j, int k)
	{
		g.setColor(panelColors[k][0]);
		g.fillRect(i, j, (k + 1) * 8, 24);
		g.setColor(panelColors[k][1]);
		g.fillRect(i + (k + 1) * 8, j, 32, 24);
		g.setColor(panelColors[k][2]);
		g.fillRect(i + (k + 1 + 4) * 8, j, (3 - k) * 8, 24);
	
		g.setColor(panelEdgeColors[k][0]);
		g.fillRect(i, j, (k + 1) * 8, 1);
		g.setColor(panelEdgeColors[k][1]);
		g.fillRect(i + (k + 1) * 8, j, 32, 1);
		g.setColor(panelEdgeColors[k][2]);
		g.fillRect(i + (k + 1 + 4) * 8, j, (3 - k) * 8, 1);
	
		g.setColor(cloudColors[k][0]);
		g.fillRect(i, j + 24, (k + 1) * 8, 1);
		g.setColor(cloudColors[k][1]);
		g.fillRect(i + (k + 1) * 8, j + 24, 32, 1);
		g.setColor(cloudColors[k][2]);
		g.fillRect(i + (k + 1 + 4) * 8, j + 24, (3 - k) * 8, 1);
	
	}
	
	/**
	 * A negative type byte marks a record that is not drawn.
	 */
	private static void drawEntity(Graphics g, int i, int dx, int dy)
	{
		int sway;
		byte type;
		// record layout: type, id, x in cell, y in cell, state, parameter, ..., cell x, cell y
		if((type = levelData[i + 0]) < 0)
			return;
		int type_id = levelData[i + 1];
		int state = levelData[i + 4];
		int param = levelData[i + 5];
		int moveMask = levelData[i + 2];
		int dy2 = levelData[i + 3];
		// The in-cell offsets are stored at half scale; doubling and masking keeps them within
		// 0..255.
		dx += (moveMask * 200 / 100) & 255;
		dy += (dy2 * 200 / 100) & 255;
		// On the second pass only the boss overlay frame is drawn, and only for action types 7, 8,
		// 12 and 13.
		if(!isJumping)
		{
			if(actionType == 7 || actionType == 12)
			{
				int w = (playerX >> 6) - cameraX - (objectFrames[11][0].width / 2);
				int h = ((playerY >> 6) - cameraY - 30) - (objectFrames[11][0].height / 2);
				objectFrames[11][animTick & 1].draw(g, w, h);
			} else 
			if(actionType == 8 || actionType == 13)
			{
				int w = bossTargetX - cameraX + (objectFrames[0][0].width >> 1);
				int h = (bossTargetY - cameraY) + objectFrames[0][0].height;
				objectFrames[11][0].draw(g, w, h);
			}
			return;
		}
		int index;
		switch(type)
		{
		// Type_id is a bit mask: each set bit draws one item, 24 pixels apart horizontally; 0
		// means 7, i.e. three items.
		case 0: // '\0'
			if(type_id == 0)
				type_id = 7;
			index = Sprites.frameIndex[rowIndex];
			for(int bits = type_id; bits > 0; dx += 24)
			{
				if((bits & 1) > 0)
					uiFrames[6][index].draw(g, dx, dy);
				bits >>= 1;
			}
	
			break;
	
		case 1: // '\001'
			if(type_id == 0)
				type_id = 7;
			index = Sprites.frameIndex[rowIndex];
			for(int bits = type_id; bits > 0; dy += 24)
			{
				if((bits & 1) > 0)
					uiFrames[6][index].draw(g, dx, dy);
				bits >>= 1;
			}
	
			break;
	
		case 15: // '\017'
			uiFrames[12 + type_id][0].draw(g, dx, dy);
			break;
	
		case 9: // '\t'
			if(state == 1)
				uiFrames[8][0].draw(g, dx, dy);
			else
				uiFrames[7][0].draw(g, dx, dy);
			break;
	
		case 7: // '\007'
		case 21: // '\025'
		case 22: // '\026'
		case 23: // '\027'
		case 24: // '\030'
		case 25: // '\031'
		case 49: // '1'
		case 63: // '?'
		case 66: // 'B'
		case 81: // 'Q'
		case 85:
		case 86:
		case 87:
			if(state != 2)
				drawSprite(g, i, dx, dy);
			break;
	
		case 5: // '\005'
			drawSprite(g, i, dx, dy);
			break;
	
		// Parameter byte 5 selects a 7-int record in cellCodes; entries 3 and 4 are a fixed-point
		// offset shifted by 6 to pixels.
		case 56: // '8'
		case 57: // '9'
			state = levelData[i + 5] * 7;
			int x = dx + (cellCodes[state + 3] >> 6);
			int y = dy + (cellCodes[state + 4] >> 6) - 2;
			actorFrames[4][0].draw(g, x, y);
			actorFrames[4][1].draw(g, x + 32, y);
			actorFrames[4][2].draw(g, x, y + 32);
			actorFrames[4][3].draw(g, x + 32, y + 32);
			break;
	
		case 8: // '\b'
			uiFrames[4][0].draw(g, dx, dy);
			if(state == 1)
				uiFrames[5][0].draw(g, dx, dy);
			break;
	
		// Items form a triangle: row n holds n slots centred under the first; the mask is read a
		// bit per slot, so 63 fills rows of 1, 2 and 3.
		case 50: // '2'
			if(type_id == 0)
				type_id = 63;
			int right = dx + 24;
			index = Sprites.frameIndex[rowIndex];
			int count = 1;
			for(int l = type_id; l > 0; dy += 24)
			{
				int middle = right - 12 * (count - 1);
				for(int col = 0; col < count; col++)
				{
					if((l & 1) != 0)
						uiFrames[6][index].draw(g, middle, dy);
					l >>= 1;
					middle += 24;
				}
	
				count++;
			}
	
			break;
	
		case 74: // 'J'
		case 75: // 'K'
			int m = levelData[i + 5];
			// The sine and cosine values carry 10 fraction bits, hence the shift by 10; eight
			// links are drawn 16 pixels apart, from 128 down to 16 pixels from the pivot.
			int r = getCos(m);
			int n = getSin(m);
			for(int l = 0; l < 8; l++)
			{
				int radius = 128;
				int dist = radius - l * 16;
				int rx = 0 * r - dist * n;
				int ry = dist * r + 0 * n;
				actorFrames[0][0].draw(g, dx + (rx >> 10), dy + 128 - (ry >> 10));
			}
	
			break;
	
		case 76: // 'L'
			int h = 0;
			actorFrames[1][0].draw(g, dx, dy);
			h += actorFrames[1][0].height;
			actorFrames[2][0].draw(g, dx, dy + h);
			h += actorFrames[2][0].height;
			actorFrames[3][0].draw(g, dx, dy + h);
			break;
	
		case 88: // 'X'
			// Clipping limits the moving frame to a 64-pixel tall window at the entity's top.
			g.setClip(0, dy, 240, 64);
			actorFrames[0][0].draw(g, dx, dy + levelData[i + 5]);
			g.setClip(0, 0, 240, 300);
			break;
	
		case 78: // 'N'
			int slot = levelData[i + 5];
			int base = slot * 7;
			int dh = cellCodes[base + 4] >> 6;
			tileFrames[70].draw(g, dx, dy + dh);
			int lineY = dh + 32;
			for(int j = 0; j < 3; j++)
			{
				tileFrames[53].draw(g, dx, dy + lineY);
				lineY += 32;
			}
	
			tileFrames[73].draw(g, dx, dy + lineY);
			break;
	
		case 79: // 'O'
			int offset = levelData[i + 5] * 2;
			actorFrames[3][0].draw(g, dx, dy + offset);
			offset -= 32;
			// Upper and middle frames repeat upward in 64-pixel pairs until the offset reaches
			// -64.
			for(h = 0; offset > -64; h++)
			{
				actorFrames[2][0].draw(g, dx, dy + offset);
				offset -= 32;
				actorFrames[1][0].draw(g, dx, dy + offset);
				offset -= 32;
			}
	
			break;
	
		case 84: // 'T'
			int type2 = levelData[i + 5] * 7;
			int colorIndex = cellCodes[type2 + 2] / 5;
			int panelY = cellCodes[type2 + 4] >> 6;
			drawPanel(g, dx, dy + panelY, colorIndex);
			break;
	
		case 3: // '\003'
			int shiftX = 0;
			int shiftY = 0;
			int tile = 0;
			Rng.setClip(g, dx, dy, 48, 32);
			for(int l5 = 0; l5 < 3; l5++)
			{
				bubbleSprite.draw(g, dx, dy);
				dx += 16;
			}
	
			g.setClip(0, 0, 240, 250);
			break;
	
		case 2: // '\002'
			// States 0 and 1 draw the closed form; state 0 lifts it by stepTable[step] when the
			// step byte is positive.
			if(state != 0 && state != 1)
				uiFrames[2][0].draw(g, dx, dy);
			else
			{
				if(state == 0)
				{
					int step = levelData[i + 5];
					if(step > 0)
						dy -= stepTable[step];
				}
				uiFrames[1][0].draw(g, dx, dy);
				if(Sprites.frameIndex[keyIndex] == 0)
					uiFrames[3][0].draw(g, dx, dy);
				else
					uiFrames[1][1 + type_id].draw(g, dx, dy);
			}
			// States 3 and 4 draw the content rising out, by param pixels or at a fixed 56.
			if(state == 3)
				uiFrames[1][1 + type_id].draw(g, dx, dy - param);
			else
			if(state == 4)
				uiFrames[1][1 + type_id].draw(g, dx, dy - 56);
			break;
	
		case 4: // '\004'
			uiFrames[16 + (type_id & 3)][0].draw(g, dx, dy);
			break;
		case 80:
			if(actionType == 3 || actionType == 14)
				g.setClip(0, 0, 240, 512 - cameraY);

			dx = anchorX - cameraX;
			dy = anchorY - cameraY;
			int index1 = 0;
			sway = actionType != 4 && actionType != 5 ? 0 : Math.abs((animTick % 20) - 10) - 5;
			if(actionType == 4 || actionType == 5)
			{
				dy += bobOffset2;
				index1 = 0;
			}
	
			// On odd frameFlag values the boss is skipped to blink, except in level 11.
			if((frameFlag & 1) == 1 && levelId != 11)
			{
				return;
			}
	
			if(actionType != 1 && actionType != 8 && actionType != 13)
			{
				if(actionType == 6 || actionType == 11 || actionType == 3 || actionType == 15)
				{
					index1 = facing != 0 ? 14 : 6;
					int extraFrame = (animTick & 1) * 2;
					objectFrames[index1][extraFrame / 2].draw(g, dx + routeOffsets[index1][extraFrame], dy + routeOffsets[index1][extraFrame + 1]);
					index1 = facing != 0 ? 13 : 3;
				}
				else
				{
					index1 = facing != 0 ? 12 : 2;
				}
				int frame = (animTick & 1) * 2;
				objectFrames[index1][frame / 2].draw(g, dx + routeOffsets[index1][frame], dy + routeOffsets[index1][frame + 1]);
			}
	
			if(actionType == 10)
			{
				if(jumpTimer > 0 && jumpTimer < 3)
				{
					int blink = jumpTimer & 1;
					objectFrames[5][1 - blink].draw(g, dx + gravityTimer, dy + runTimer);
				}
				else
				{
					objectFrames[4][0].draw(g, dx + gravityTimer, dy + runTimer);
				}
			}
	
			// Types 9 and 16 swing one side's part by gravityTimer; the sign follows facing.
			int x1 = 0;
			int y1 = 0;
			if(actionType == 9)
				x1 = gravityTimer;
			if(actionType == 16)
				y1 = gravityTimer;
			if(facing == 0)
			{
				x1 = -x1;
				y1 = -y1;
			}
	
			index1 = facing != 0 ? 10 : 9;
			int wpx = anchorX + routeOffsets[index1][0] + sway + y1;
			int wpy = anchorY + routeOffsets[index1][1] + bobOffset2;
			if(actionType == 16)
				wpy += !bossFlipped ? Math.abs(y1 / 4) : -Math.abs(y1 / 4);
			objectFrames[index1][0].draw(g, wpx - cameraX, wpy - cameraY);
	
			index1 = facing != 0 ? 1 : 0;
			objectFrames[index1][0].draw(g, dx, dy);
	
			index1 = facing != 0 ? 10 : 9;
			wpx = anchorX + routeOffsets[index1][0] - sway + x1;
			wpy = anchorY + routeOffsets[index1][1] + bobOffset2;
			if(actionType == 9)
				wpy += !bossFlipped ? Math.abs(x1 / 4) : -Math.abs(x1 / 4);
			objectFrames[index1][0].draw(g, wpx - cameraX, wpy - cameraY);
			if(actionType == 1)
			{
				index1 = facing != 0 ? 8 : 7;
				objectFrames[index1][0].draw(g, dx + routeOffsets[index1][0], dy + routeOffsets[index1][1]);
	
				if(bounceTimer > 0)
				{
					objectFrames[5][0].draw(g, dx + bubbleOffsets[0], dy + bubbleOffsets[1]);
					objectFrames[5][1].draw(g, dx + bubbleOffsets[2], dy + bubbleOffsets[3]);
				}
				if(bounceTimer > 30)
				{
					objectFrames[5][0].draw(g, dx + bubbleOffsets[4], dy + bubbleOffsets[5]);
					objectFrames[5][1].draw(g, dx + bubbleOffsets[6], dy + bubbleOffsets[7]);
				}
			}
			if(actionType == 3)
				g.setClip(0, 0, 240, 300);
			break;
	
		default:
			break;
		}
	}
}
