/**
 * One wheel of a bike. x and y are world units (pixels << 8), y grows downward and row 300 is
 * the floor below the track. Each (type, param) pair of a level row covers 8 pixels.
 */
public class Wheel {

    /** The x (<< 8) a lap wraps back to. */
    public static int wrapOffset;

    public int x;
    public int y;
    /** Level row the wheel stands on, -1 for none. */
    public int segment;
    /** Ground row under the wheel in pixels, 300 when there is none. */
    public int baseRow;
    /** Tile type under the wheel. */
    public int action;
    /** The platform the wheel is on, or null. */
    public Obstacle obstacle;
    public int image;
    /** Horizontal and vertical speed of a loose wheel. */
    public int pull;
    public int bounce;
    /** True while riding; false once a loose wheel has come to rest. */
    public boolean seeking;
    public int anchorX;
    public int anchorY;

    public Wheel(Bike bike) {
        clear();
    }

    /**
     * Surface row of a tile at sub-pixel 0..7. Pieces 1..13 are the editor's pieces, offset by
     * their offset and rising by their rise over the 8 pixels; the loop parts are flat at param,
     * but the two lower sides of the loop (15 and 20) stand 3 rows above the ground they carry.
     */
    public static int trackHeight(int type, int param, int subPx) {
        int height = param;
        if (type < ControlMenu.pieceOffsets.length) {
            height += ControlMenu.pieceOffsets[type];
        }
        if (type < ControlMenu.riseTable.length) {
            height += ControlMenu.riseTable[type] * subPx / 8;
        }
        if (type == 15 || type == 20) {
            height += 3;
        }
        return height;
    }

    public void reset(int x, int y, int segment) {
        this.x = x;
        this.y = y;
        this.segment = segment;
        clear();
    }

    public void clear() {
        seeking = true;
        image = 0;
        pull = 0;
        bounce = 0;
        action = 0;
        obstacle = null;
        baseRow = 300;
        anchorX = x;
        anchorY = y;
    }

    public void step(byte[][] grid, Obstacle[] obstacles) {
        segment = probe(x, y, grid, obstacles);
        action = checkTile(grid);
    }

    /**
     * Finds the ground nearest to row y at pixel x among the level rows and the active platforms.
     * Leaves the ground row in baseRow and the platform in obstacle; returns the level row, or -1.
     */
    public int probe(int x, int y, byte[][] grid, Obstacle[] obstacles) {
        int px = x >> 8;
        int row = y >> 8;
        int col = px >> 2 & 0xFFFE;
        int best = 300 - row;
        int found = -1;
        baseRow = 300;
        obstacle = null;
        for (int i = grid.length; i-- != 0;) {
            if (col >= 0 && col + 1 < grid[i].length) {
                int type = grid[i][col];
                if (type != 0 && type != 12) {
                    int height = trackHeight(type, grid[i][col + 1] & 0xFF, px & 7);
                    if (Math.abs(height - row) < best) {
                        best = Math.abs(height - row);
                        baseRow = height;
                        found = i;
                    }
                }
            }
        }
        for (int i = obstacles.length; i-- != 0;) {
            Obstacle o = obstacles[i];
            if (o.active && px >= o.screenX() && px < o.screenEnd() && Math.abs(o.centerY - row) < best) {
                best = Math.abs(o.centerY - row);
                baseRow = o.centerY;
                obstacle = o;
            }
        }
        return found;
    }

    /**
     * Tile type under the wheel in its segment, 0 for none.
     */
    public int checkTile(byte[][] grid) {
        int col = (x >> 10) & 0xFFFE;
        if (segment < 0 || col < 0 || col >= grid[segment].length) {
            return 0;
        }
        return grid[segment][col];
    }

    public void snapToRow(int row) {
        y = row;
    }

    /**
     * Pixel x where the wheel's tile starts.
     */
    public int imageOffset() {
        return (x >> 8) & ~7;
    }

    public void applyBrake() {
        image = image == 1 ? 2 : 1;
    }

    /**
     * One frame of a loose wheel: it rolls by pull, falls by bounce with gravity 100 and bounces
     * off its ground row, losing half its speed each time. True once it lies still.
     */
    public boolean atTarget() {
        x += pull;
        y += bounce;
        bounce += 100;
        if (baseRow < 300 && y >= baseRow << 8) {
            y = baseRow << 8;
            pull >>= 1;
            bounce = -(bounce >> 1);
            if (bounce > -200) {
                bounce = 0;
                pull = 0;
                return true;
            }
        }
        return false;
    }
}
