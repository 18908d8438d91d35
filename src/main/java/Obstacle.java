/**
 * A moving platform: count tiles of image 12 that travel from their base to base + (dx, dy) and
 * back. x values are pixels, rows are pixel rows.
 */
public class Obstacle
{
    public int baseX;
    public int baseY;
    public int dx;
    public int dy;
    /** Chain length in tiles while the editor builds it. */
    public int count;
    /** Width in pixels. */
    public int span;
    /** Level byte column of the last tile-12 marker. */
    public int endIndex;
    public boolean active;
    public int offsetX;
    public int centerY;
    /** Horizontal step of the last move. */
    public int carryX;
    
    private int travel;
    private int direction;
    
    /**
     * Puts the platform back at its base, moving out towards base + (dx, dy).
     */
    public void commit()
    {
        travel = 0;
        direction = 1;
        offsetX = 0;
        carryX = 0;
        centerY = baseY;
    }
    
    private int length()
    {
        return Math.max(Math.abs(dx), Math.abs(dy));
    }
    
    public void move(int step)
    {
        int length = length();
        int oldX = offsetX;
        
        if(length != 0)
        {
            travel += direction * step;
            
            if(travel >= length)
            {
                travel = length;
                direction = -1;
            }
            else if(travel <= 0)
            {
                travel = 0;
                direction = 1;
            }
            
            offsetX = dx * travel / length;
            centerY = baseY + dy * travel / length;
        }
        
        carryX = offsetX - oldX;
    }
    
    public int screenX()
    {
        return baseX + offsetX;
    }
    
    public int screenEnd()
    {
        return screenX() + span;
    }
    
    /**
     * Riders get on and off only while the platform is within 4 pixels of either end of its
     * travel.
     */
    public boolean canLand()
    {
        return travel <= 4 || travel >= length() - 4;
    }
}
