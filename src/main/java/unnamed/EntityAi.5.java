package unnamed;

public final class EntityAi implements Renderable{


	public static int status = 0;
	
	
	
	private static short[] offsets;

	private static int mapWidth;
	private static int mapHeight;
	private static int cameraX;

	private static int cameraY;
	public static int viewRight;

	public static int viewBottom;

	
	private static int playerX;

	private static int playerY;
	
	private static int levelHeight;

	private static int levelWidthCells;
	private static int playerX2;

	
	private static int lastTurn;





	private static int accel;

	
	
	private static int bonusCount;


	private static final int[][] offsetTable;


	public static int coins;



	private static short[] cellSprites ;
	private static byte[] cellCounts;
	
	private static byte[] cellData;

	private static int[] cellCodes;
	
	public static int[] dirtyCells;
	
	
	private static int prevKeyIndex;
	private static int keyIndex;



	
	private static boolean animating;
	private static boolean debug;




	private static int facing;

	
	
	

	// Returns the side (0-3) through which the player meets the given rectangle,
	// -1 if there is no overlap and -2 if no side can be chosen.
	private static int findExit(int x,int y,int w,int h) {
		int exit=-1;
		int ex=x+w;
		int ey=y+h;
		// The player's box is taken as reaching 832 right and 1152 left of playerX, and 1920 up to
		// 64 up from playerY, so these offsets must match the values setSpawn uses.
		boolean inx = (playerX + 832 >= x && playerX - 1152 < ex);
		boolean iny = (playerY - 64 >= y && playerY - 1920 < ey);
		if(inx && iny){
			int dx=-1;
			int dy=-1;
			
			// The sign of left and top gives the direction of travel since the stored position;
			// zero means no motion on that axis.
			int left=playerX-levelHeight;
			int top=playerY-levelWidthCells;
			if(left > 0)
				dx = (x+left)-(playerX+832);
			else if(left < 0)
				dx = (playerX-1152)-((left+ex));
			if(top > 0)
				dy = (y+top)-(playerY-64);
			else if(top < 0)
				dy = (playerY-1920)-((top+ey));
			if(dx >= 0 && dy >= 0){
				// When both axes are clear, the cross-multiplied distances pick the side whose gap
				// is smaller relative to movement, avoiding a division.
				if(dx*(top>0?top:-top) > dy*(left>0?left:-left))
					dx=-1;
				else
					dy=-1;	
			}
			if(dy >= 0)
				exit = top>0?0:2;
			else if (dx >= 0)
				exit = left>0?3:1;
			else
				exit	= -2;
		}
		return exit;
	}	
	private static void setSpawn(int status,int i,int j,int width,int property,boolean resetVelocity){
		// Cell coordinates are shifted by 6, so one cell spans 64 units; cell (3,2) starts at
		// (192,128).
		int x=i<<6;
		int y=j<<6;
		int w=width<<6;
		int h=property<<6;
		switch(status) {
		case 0:
			playerY=y-0;
			if(resetVelocity)
				accel=0;
			break;
		case 1:
			playerX=x+w- -1152;
			if(resetVelocity)
				playerX2=lastTurn=0;
			break;
		case 2:
			playerY=y+h- -1920;
			playerY=levelWidthCells;
			if(resetVelocity)
				accel=-(accel-(accel>>2));
			break;
		case 3:
			playerX=x-896;
			if(resetVelocity)
				playerX2=lastTurn=0;
			break;
		}		
	}
	private static void resetMotion(boolean fromFacing) {
		if(fromFacing){
			if(facing==0)
				lastTurn=-832;
			else if(facing==1)
				lastTurn=832;
				accel=-1664;
		}else{
			if(lastTurn<0)
				lastTurn=Math.max(lastTurn,-416);
			else if(lastTurn>0)
				lastTurn=Math.min(lastTurn,416);
				accel=-1664;
		}
		setMode(8);
		moveByVelocity();


	}	
	private static void redrawVisible(){
		// Shifting by 8 maps 256 camera units to one cell; the range is padded by 4 cells and then
		// clamped to the map.
		int left=cameraX>>8;
		int top=cameraY >> 8;
		int right=viewRight >> 8;
		int bottom=viewBottom >> 8;
		left-=4;
		top-=4;
		right+=4;
		bottom+=4;
		if(left<0)
			left=0;
		if(top<0)
			top=0;
		if(right>=mapWidth)
			right=mapWidth-1;
		if(bottom>=mapHeight)
			bottom=mapHeight-1;
		int j=top;
		while(j<=bottom){
			int i=left;
			while(i<=right){
				redrawCell(i,j);
				i++;
			}
			j++;
		}
		for(int i=0;i<dirtyCells.length;i++){
			int index=dirtyCells[i];
			int	count=cellData[index+1];
			int code=cellData[index+5]*7;
			if(cellCodes[code+2]==0)
				drawTile(index, count, 0, 0);
			// Clearing the flag means a dirty cell is drawn again on the next pass unless it is
			// marked once more.
			cellCodes[code+2]=0;
		}
		if(bonusCount!=-1){
			if(cellData[bonusCount+4]==2)
				bonusCount=-1;
			else{
				drawEntity(bonusCount,cellData[bonusCount+7]<<8,cellData[bonusCount+8]<<8);	
			}
		}
		Layers.draw(prevKeyIndex);
		Layers.draw(keyIndex);
	}
	private static void redrawCell(int i,int j) {
		int index=0;
		if(
		(index=i+j*mapWidth) < cellCounts.length){	
			int count=cellCounts[index];
			int spriteDataIndex=cellSprites[index];				
			int x=i<<8;
			int y=j<<8;
			// Each sprite record is 9 entries long; the bonus entity is skipped here because it is
			// drawn after the rest.
			for(int k=0;k<count;k++,spriteDataIndex+=9)
				if(spriteDataIndex!=bonusCount)
					drawEntity(spriteDataIndex, x, y);	
		}
	}
}
