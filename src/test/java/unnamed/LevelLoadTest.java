/*
 * Loads every act of every zone in turn and checks that the tile under each act's start cell lies
 * between 0 and 18. startPositions holds two ints per act in each zone's row, x then y.
 * unloadLevel(1) runs once per zone and unloadLevel(2) before each load.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelLoadTest {
    @Test
    public void everyActLoadsWithItsStartCellOnGround() throws Exception {
        Emulator.start();
        int[][] starts = (int[][]) Emulator.get("startPositions");
        for (int zone = 0; zone < Renderable.actsPerZone.length; zone++) {
            EntityAi.unloadLevel(1);
            for (int act = 0; act < Renderable.actsPerZone[zone]; act++) {
                EntityAi.unloadLevel(2);
                assertTrue(EntityAi.loadLevel(zone, act));
                int cell = (Integer) Emulator.call("getCell", starts[zone][act * 2], starts[zone][act * 2 + 1]);
                int tile = (Integer) Emulator.call("getTile", cell);
                assertTrue("zone " + zone + " act " + act + " starts on ground", tile >= 0 && tile < 19);
            }
        }
    }
}
