/*
 * Keeps one race's state in static fields: the level grid, the player and two CPU bikes, the tile
 * images and the moving obstacles. Call loadAssets once, then loadLevel to parse a level's bytes,
 * then startLevel to place the bikes at the spawn entry and measure the distance to the finish.
 * After that, update advances everything each frame, updateTimer runs the start countdown, and
 * render draws obstacles and tiles around the scroll position. When the player's round ends,
 * update picks the next screen state from the score for the slot selected in HighScores and the
 * hard-mode flag.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game
{
    /**
     * Each row holds pairs of bytes: a tile id, then its height read as unsigned. Id 10 marks the
     * spawn, 11 the finish, and 12 an obstacle whose index is the second byte.
     */
    public static byte levelData[][];
    public static byte loopPath[];
    public static byte loopPhases[];
    public static byte loopExitPath[];
    
    public static Bike player;
    public static final Bike cpus[] = new Bike[2];
    public static Image images[];
    public static Obstacle actors[];
    
    /**
     * Set by computeScale and used by columnOf to fit a bike's progress into about 32 columns.
     */
    private static int scaleShift;
    private static int scaleFactor;
    private static int spawnColumn;

    public static int level;
    /**
     * Length of the longest row, used by render to wrap columns once the end of the grid is
     * passed.
     */
    private static int maxColumns;
    private static long startTime;
    public static int tick;
    /**
     * Counts down 3, 2, 1, 0 from updateTimer; startLevel sets it to 3.
     */
    public static long countdown;
    public static boolean hardMode;
    
    /**
     * Number of update calls in which the CPU bikes stand still at the start; startLevel sets it
     * to 6.
     */
    public static int delayFrames;
    
    public static void loadAssets()
    {
        loadData();
        loadImages();

        Image playerFrames[] = new Image[12];
        Image cpuFrames[] = new Image[12];
        Image wheelsA[] = new Image[6];
        Image wheelsB[] = new Image[6];
        
        // For each of the three source frames, the four orientations go to slots n, n+3, n+6 and
        // n+9, so index / 3 selects the rotation.
        for(int n = 0; n < 3; n++)
        {
            byte data[] = MainCanvas.readBytes();
            
            playerFrames[n] = Image.createImage(data, 0, data.length);
            playerFrames[n + 3] = PngCodec.loadRotatedLeft(data);
            playerFrames[n + 6] = PngCodec.loadUpsideDown(data);
            playerFrames[n + 9] = PngCodec.loadRotatedRight(data);
            
            // recolour the same image data for the CPU riders
            PngCodec.setPaletteColor(data, 3, 12809472);
            PngCodec.setPaletteColor(data, 4, 15514368);
            PngCodec.setPaletteColor(data, 5, 16770816);
            
            cpuFrames[n] = Image.createImage(data, 0, data.length);
            cpuFrames[n + 3] = PngCodec.loadRotatedLeft(data);
            cpuFrames[n + 6] = PngCodec.loadUpsideDown(data);
            cpuFrames[n + 9] = PngCodec.loadRotatedRight(data);
        }
        
        for(int n = 0; n < wheelsA.length; n++)
            wheelsA[n] = GameThread.view.readImage();
        
        for(int n = 0; n < wheelsB.length; n++)
            wheelsB[n] = GameThread.view.readImage();
        
        player = new Bike("PL 1 ");
        player.setImages(playerFrames, wheelsA, wheelsB);
        
        // Counts down, so cpus[1] is built before cpus[0]; the CPUs share the recoloured frames
        // and get no second wheel set.
        for(int n = 2; n-- != 0;)
        {
            cpus[n] = new Bike("CPU " + (n + 1));
            cpus[n].setImages(cpuFrames, wheelsA, null);
        }
        
        cpus[0].setFollowMode(800, 4);
        cpus[1].setFollowMode(900, 5);
        
        Bike.loadAssets();
        // Runs after every resource read in this method.
        GameThread.closeResource();
    }
    
    
    public static void startLevel(int levelIndex)
    {
        MainCanvas.pauseMenu.setEnabled(Strings.texts[53], true);
        MainCanvas.statusText = "1";
        // Level index 0 still plays as level 1, but startLevel looks for its finish only from
        // column 50 on.
        level = levelIndex != 0 ? levelIndex : 1;
        tick = 0;
        
        // Needs loadLevel first, and expects both the spawn and the finish entry to be present in
        // levelData.
        int spawn[] = findEntry(10, 0);
        int finish[];
        if(levelIndex == 0)
            finish = findEntry(11, 50);
        else
            finish = findEntry(11, 0);
        
        int spawnRow = spawn[0];
        // Example: a finish found at column 100 gives lapWidth (100 << 10) + 1792 = 104192.
        int spawnX = spawn[1] << 2;
        int spawnY = spawn[2] + 8;
        int lapWidth = (finish[1] << 10) + 1792;
        int finishHeight = finish[2];
        
        player.startRun(spawnX, spawnY, spawnRow, lapWidth, finishHeight, level);
        
        for(int n = 2; n-- != 0;)
            cpus[n].startRun(spawnX, spawnY, spawnRow, lapWidth, finishHeight, level);
        
        resetTracks();
        // A zero startTime makes the next updateTimer call start the countdown again.
        startTime = 0;
        countdown = 3;
        delayFrames = 6;
        // Needs level to be set first, because computeScale multiplies the span by it.
        computeScale(spawn[1], finish[1]);
        
        maxColumns = 0;
        for(int n = levelData.length; n-- != 0;)
            if(levelData[n].length > maxColumns)
                maxColumns = levelData[n].length;
        
        GameThread.view.resetAnimation();
    }
    
    
    public static void resetStates()
    {
        player.reserve = 0;
        HighScores.continueSlot = 0;
        HighScores.slotIndex = 0;
        
        for(int n = 2; n-- != 0;)
            cpus[n].reserve = 0;
    }
    
    
    private static void loadData()
    {
        loopExitPath = GameThread.readResourceBytes(44);
        loopPath = GameThread.readResourceBytes(138);
        loopPhases = GameThread.readResourceBytes(69);
    }
    
    
    private static void loadImages()
    {
        // Index 0 stays empty, since render skips tile 0. The reads follow the resource order, so
        // slots 9 down to 6 are filled in reverse, and the first image is shared by slots 1, 24
        // and 26 to 29.
        images = new Image[30];

        Image marker = GameThread.view.readImage();
        
        images[1] = marker;
        images[2] = GameThread.view.readImage();
        images[3] = GameThread.view.readImage();
        images[4] = GameThread.view.readImage();
        images[5] = GameThread.view.readImage();
        images[9] = GameThread.view.readImage();
        images[8] = GameThread.view.readImage();
        images[7] = GameThread.view.readImage();
        images[6] = GameThread.view.readImage();
        images[10] = GameThread.view.readImage();
        images[11] = GameThread.view.readImage();
        images[12] = GameThread.view.readImage();
        images[13] = GameThread.view.readImage();
        images[14] = GameThread.view.readImage();
        images[15] = GameThread.view.readImage();
        images[16] = GameThread.view.readImage();
        images[17] = GameThread.view.readImage();
        images[18] = GameThread.view.readImage();
        images[19] = GameThread.view.readImage();
        images[20] = GameThread.view.readImage();
        images[21] = GameThread.view.readImage();
        images[22] = GameThread.view.readImage();
        images[23] = GameThread.view.readImage();
        
        images[24] = marker;
        images[25] = GameThread.view.readImage();
        images[26] = marker;
        images[27] = marker;
        images[28] = marker;
        images[29] = marker;
    }
    
    
    /**
     * Halves the span from spawnColumn to finishColumn, the spawn and finish that startLevel found,
     * until it fits in 32, then stores an 8.8 fixed-point stretch factor. Example: span 100 at level 1
     * halves to 50, then 25 (shift 2); factor = (7 << 8) / 25 = 71.
     */
    private static void computeScale(int spawnColumn, int finishColumn)
    {
        scaleShift = 0;
        Game.spawnColumn = spawnColumn;
        int columns = (finishColumn - spawnColumn + 1) * level;
        
        // If columns starts above 32, it ends between 17 and 32, which keeps scaleFactor between 0
        // (at 32) and 3840 / 17 = 225 (at 17).
        while(columns > 32)
        {
            columns >>= 1;
            scaleShift++;
        }
        
        scaleFactor = (32 - columns) << 8;
        scaleFactor /= columns;
    }
    
    
    public static int columnOf(Bike bike)
    {
        // Clearing bit 0 lines the position up with the even byte that starts each pair. Example
        // with spawnColumn 0, shift 2 and factor 71: a worldX of 51200 gives 50, then 12, then 12
        // + (12 * 71 >> 8) = 15.
        int col = (((bike.worldX() >> 10) & 65534) - spawnColumn);
        col >>= scaleShift;
        col += (col * scaleFactor) >> 8;
        return col;
    }
    
    
    /**
     * Builds each obstacle's extent from the tile-12 markers in the grid. The active flag marks an
     * obstacle already seen during the scan, and all flags are cleared at the end, so obstacles
     * start hidden until update wakes them.
     */
    private static void resetTracks()
    {
        if(actors == null)
            return;
        
        int n;
        for(n = actors.length; n-- != 0;)
            actors[n].commit();
        
        for(n = levelData.length; n-- != 0;)
            for(int c = 0; c < levelData[n].length; c += 2)
                if(levelData[n][c] == 12)
                {
                    int id = levelData[n][c + 1] & 255;
                    
                    if(!actors[id].active)
                    {
                        // Example: markers for one obstacle at columns 10 and 18 give baseX 40,
                        // then span (72 - 40) + 8 = 40, which render draws as five pieces. Since
                        // columns are even, span is always a multiple of 8.
                        actors[id].baseX = c << 2;
                        actors[id].endIndex = c;
                        actors[id].active = true;
                        actors[id].span = 8;
                    }
                    else if(actors[id].endIndex < c)
                    {
                        actors[id].endIndex = c;
                        actors[id].span = (c << 2) - actors[id].baseX + 8;
                    }
                }
        
        for(n = actors.length; n-- != 0;)
            actors[n].active = false;
    }
    
    
    public static void update()
    {
        // The rear wheel x shifted down by 8, in the same units as the obstacle screenX and
        // screenEnd values it is compared with.
        int rearPixel = player.rearWheel.x >> 8;
        
        for(int n = actors.length; n-- != 0;)
            if(actors[n].active)
            {
                actors[n].move(1);
                
                // An obstacle switches off once its end is more than 10 behind the rear wheel, and
                // switches on when its start is between 1 and 175 ahead, the same 176 width that
                // render covers.
                if(actors[n].screenEnd() - rearPixel < -10)
                    actors[n].active = false;
            }
            else
            {
                int distance = actors[n].screenX() - rearPixel;
                
                if(distance < 176 && distance > 0)
                    actors[n].active = true;
            }
        
        player.updateState(levelData, actors);
        
        if(delayFrames != 0)
            delayFrames--;
        else if(GameThread.state == 16)
        {
            for(int n = cpus.length; n-- != 0;)
            {
                cpus[n].accelerate();
                cpus[n].updateState(levelData, actors);
            }
        }
        else
        {
            int playerX = player.worldX();
            
            for(int n = cpus.length; n-- != 0;)
                cpus[n].update(levelData, actors, playerX);
        }
        
        // Runs once the player's round is over, outside state 16.
        if(player.isRoundOver() && GameThread.state != 16)
        {
            String msg = Strings.texts[89] + player.round + "\n"
                       + Strings.texts[99] + player.bonus + "\n";
            
            if(player.round == 1)
                InputSoundCanvas.playSound(3, 1);
            else
                InputSoundCanvas.playSound(7, 1);
            
            GameThread.delay = 10;
            
            // finish the CPU riders still on the track, the one furthest ahead first
            for(int pass = cpus.length; pass-- != 0;)
            {
                // leaderX starts at 0 and the test is strict, so a CPU whose worldX is not above 0
                // is never picked.
                int leaderX = 0;
                Bike leader = null;
                
                for(int n = cpus.length; n-- != 0;)
                    if(!cpus[n].isRoundOver() && cpus[n].worldX() > leaderX)
                    {
                        leader = cpus[n];
                        leaderX = cpus[n].worldX();
                    }
                
                if(leader != null)
                    leader.finishRound();
            }
            
            int nextState;
            
            // The result is compared with the stored score of the slot selected in HighScores. In
            // hard mode a first-round win at or above that score goes to state 7, after setName
            // loads the player's title for editing; otherwise it goes to 14 with the scroll reset.
            // Outside hard mode a first-round win stores the score and goes to 10, and every other
            // case goes to 10.
            if(!ControlMenu.loaded)
            {
                if(player.bonus >= HighScores.currentScore())
                {
                    if(player.round == 1)
                    {
                        msg += Strings.texts[105] + "\n"
                             + Strings.texts[106] + "\n"
                             + Strings.texts[100] + HighScores.currentScore();
                        
                        if(hardMode)
                        {
                            HighScores.setName(player.title);
                            nextState = 7;
                        }
                        else
                        {
                            HighScores.setScore(player.title, player.bonus);
                            nextState = 10;
                        }
                        
                        MainCanvas.resetScroll = true;
                    }
                    else
                    {
                        msg += Strings.texts[101];
                        
                        if(hardMode)
                        {
                            nextState = 14;
                            MainCanvas.resetScroll = true;
                            MainCanvas.scrollX = 0;
                        }
                        else
                            nextState = 10;
                    }
                }
                else
                {
                    msg += Strings.texts[102] + HighScores.currentScore();
                    
                    if(hardMode)
                    {
                        nextState = 14;
                        MainCanvas.resetScroll = true;
                        MainCanvas.scrollX = 0;
                    }
                    else
                        nextState = 10;
                }
            }
            else
            {
                // Greys out the menu entry that startLevel switches back on, and sends the player
                // to the pause menu with entry 1 selected.
                MainCanvas.pauseMenu.setEnabled(Strings.texts[53], false);
                GameThread.currentScreen = MainCanvas.pauseMenu;
                MainCanvas.pauseMenu.selected = 1;
                nextState = 2;
            }
            
            MainCanvas.showMessage(msg, nextState);
        }
    }
    
    
    public static void updateTimer()
    {
        if(startTime == 0)
        {
            Bike.drawEnabled = true;
            startTime = System.currentTimeMillis();
        }
        
        // Example: 2500 ms after the first call this gives 3 - 2 = 1. The value drops below 0
        // after 4 seconds, and at that point the state becomes 0.
        countdown = 3 - ((System.currentTimeMillis() - startTime) / 1000);
        
        if(countdown < 0)
        {
            countdown = 0;
            startTime = 0;
            GameThread.state = 0;
        }
    }
    
    
    public static char rankChar()
    {
        // A finished player shows the round digit.
        if(player.isRoundOver())
            return (char) (player.round + '0');
        
        // Counts only CPUs strictly ahead, so a tie keeps the better rank. Example: one CPU ahead
        // gives '2'.
        char ch = '1';
        int rank = player.worldX();
        
        for(int n = cpus.length; n-- != 0;)
            if(cpus[n].worldX() > rank)
                ch++;
        
        return ch;
    }
    
    
    public static void render(Graphics g, int scrollX, int scrollY)
    {
        // Example: scrollX 100 gives firstCol 24 - 6 = 18 and offset 4, so anchor is -(4 << 1) -
        // 24 = -32. Each step of 16 pixels moves forward by one pair of bytes.
        int firstCol = (scrollX >> 2) & 65534;
        firstCol -= 6;
        
        int offset = scrollX & 7;
        int anchor = -offset;
        anchor <<= 1;
        anchor -= 24;
        
        for(int n = actors.length; n-- != 0;)
            if(actors[n].active)
            {
                // Because baseX >> 2 is the marker column, this puts the obstacle on the same
                // 16-pixel grid as the tiles: the pair index times 8, minus the sub-step offset
                // and 12, then doubled, matches the anchor sum.
                int mapped = ((((actors[n].baseX >> 2) - firstCol) >> 1) << 3) + actors[n].offsetX;
                mapped -= (scrollX & 7);
                mapped -= 12;
                int fill = mapped << 1;
                int y = actors[n].centerY << 1;
                
                // Draws span / 8 copies of image 12, side by side; this needs span to stay a
                // multiple of 8.
                for(int width = actors[n].span; width != 0; width -= 8)
                {
                    g.drawImage(images[12], fill, y - scrollY + 104, Graphics.TOP | Graphics.LEFT);
                    fill += 16;
                }
            }
        
        for(int n = levelData.length; n-- != 0;)
        {
            int row = anchor;
            int max = levelData[n].length;
            int col = firstCol;
            
            for(int x = row; x < 176; x += 16)
            {
                // Past the last column, levels above 1 wrap back to column 0. Negative columns
                // wrap to the end only after the first lap.
                if(level > 1 && col >= maxColumns)
                    col = 0;
                else if(col < 0 && player.lap > 0)
                    col = maxColumns + col;
                
                if(col >= 0 && col < max)
                {
                    int tile = levelData[n][col];
                    
                    // Tile 0 is empty, and tile-12 markers are drawn by the obstacle loop above.
                    if(tile != 0 && tile != 12)
                    {
                        int y = (levelData[n][col + 1] & 255) << 1;
                        y -= scrollY;
                        y += 104;
                        
                        // Ids from 14 up skip the left and top limits, so tall images that start
                        // off screen still show; every tile must begin above y 208.
                        if((tile >= 14 || y > -32 && x > -16) && y < 208)
                            g.drawImage(images[tile], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                
                col += 2;
            }
        }
    }
    
    
    public static Bike[] sortedPlayers()
    {
        // Selection sort over the player followed by the CPUs. Outside hard mode the order is by
        // descending reserve; in hard mode it is by ascending round.
        Bike ordered[] = new Bike[cpus.length + 1];
        
        ordered[0] = player;
        
        for(int n = 1; n < ordered.length; n++)
            ordered[n] = cpus[n - 1];
        
        for(int i = 0; i < ordered.length; i++)
        {
            int best = i;
            
            for(int j = i; j < ordered.length; j++)
                if(!hardMode && ordered[best].reserve < ordered[j].reserve)
                    best = j;
                else if(hardMode && ordered[best].round > ordered[j].round)
                    best = j;
            
            if(best != i)
            {
                Bike tmp = ordered[i];
                ordered[i] = ordered[best];
                ordered[best] = tmp;
            }
        }
        
        return ordered;
    }
    
    
    /**
     * Rows are searched from the last index down and columns in steps of 2 from fromCol. Returns
     * the row, the column and the unsigned height, or null if no entry matches.
     */
    private static int[] findEntry(int id, int fromCol)
    {
        for(int row = levelData.length; row-- != 0;)
            for(int col = fromCol; col < levelData[row].length; col += 2)
                if(levelData[row][col] == id)
                    return new int[] { row, col, levelData[row][col + 1] & 255 };
        
        return null;
    }
    
    
    public static void unload()
    {
        levelData = null;
        actors = null;
        // Drops the old grid and obstacles before the next level's arrays are allocated.
        System.gc();
    }
    
    
    public static void loadLevel(int index)
    {
        unload();
        
        try
        {
            // Format: a row count byte; then, for each row, a short pair count followed by twice
            // that many bytes; then an obstacle count byte and three bytes per obstacle.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameThread.readLevelBytes(index)));
            
            int nRows = in.readByte();
            levelData = new byte[nRows][];
            
            // Both this loop and the obstacle loop fill from the last index down, so the first
            // record in the stream lands at the highest index.
            for(int row = nRows; row-- != 0;)
            {
                int len = in.readShort();
                len <<= 1;
                levelData[row] = new byte[len];
                
                for(int n = 0; n < len; n++)
                    levelData[row][n] = in.readByte();
            }
            
            int nActors = in.readByte();
            actors = new Obstacle[nActors];
            
            for(int n = nActors; n-- != 0;)
            {
                actors[n] = new Obstacle();
                // baseY is read as unsigned, while dx and dy keep their sign.
                actors[n].baseY = in.readByte() & 255;
                actors[n].dx = in.readByte();
                actors[n].dy = in.readByte();
            }
            
            in.close();
        }
        catch(Exception e){}
    }
}
