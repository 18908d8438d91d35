/*
 * A level editor that keeps two layers of cells, each indexed by a column from 0 to 300, where a
 * cell holds a type and a byte that is a height or, for type 12, an index into the obstacle list.
 * The movement and action methods and draw all branch on the field state: 0 is the menu, 1 places
 * pieces, 2 to 6 act on the column under the cursor, 7 shows a message and returns to
 * previousState, and 8 and 9 lay out an obstacle chain and then set how far it moves. Menu choices
 * go through handleAction, which can flatten the layers into Game.levelData and Game.actors with
 * compileLevel, or write and read them with saveTrack and restore. The layers are built by reset
 * or restore and dropped by leave(), so the handlers need one of the first two to have run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ControlMenu {
    
    public int state;
    /**
     * Mode to go back to when a message (state 7) is dismissed or a menu item resumes; openMessage
     * and pause store it.
     */
    public int previousState;
    /**
     * Two cell layers, index 0 and 1; placeCell fills layer 1 before layer 0. Static, so leave()
     * clearing it affects every instance.
     */
    private static Slots[] columns;
    /**
     * Obstacle per index, referenced by the byte of type-12 cells. Indices below obstacleCount are
     * committed; the chain being built in states 8 and 9 is stored at index obstacleCount.
     */
    private Slots obstacles;
    /**
     * Chain under construction: baseX and baseY are its start, count the number of type-12 cells
     * laid so far.
     */
    private Obstacle pending;
    public static boolean loaded;
    private Menu currentMenu;
    private Menu titleMenu;
    private String message;
    /**
     * Counter shared by every blinking outline: each draw call decrements it, the outline shows
     * for the 9 calls from 10 down, stays hidden from 0 to −9, and at −10 the counter is set back
     * to 10.
     */
    private int blink;
    /**
     * Height of the black bars at the top and bottom of the 176×208 screen; labels and the X/Y
     * read-out go inside them.
     */
    private final int barHeight = MainCanvas.fontRenderer.lineHeight + 1;
    private int posX;
    /**
     * Cursor height, kept within 0..255; moveUp lowers it, and drawColumns puts a cell at screen
     * row (height − posY) × 2 + 96.
     */
    private int posY;
    /**
     * Grows by one on each continuous press and resets to 1 on a fresh one, so holding left moves
     * 1, 2, 3 … columns per call; verticalStep does the same for posY.
     */
    private int stepSize;
    private int verticalStep;
    /**
     * Piece used in state 1, from 1 to maxPiece; 12 starts an obstacle chain and 14 lays the
     * multi-column group instead of a single cell.
     */
    private int piece;
    /**
     * Layer, 0 or 1, whose cell is selected in state 4.
     */
    private byte selected;
    /**
     * Number of committed obstacles, and so the index the next chain gets.
     */
    private int obstacleCount;
    /**
     * Source column for the state 5 move; −1 until the first fire records it.
     */
    private int markX;
    /**
     * Result of updatePlacement; fire refuses ordinary pieces and the piece-14 group while it is
     * false.
     */
    private boolean placeable;
    /**
     * posY change after placing pieces 0..9 in state 1, added and then clamped to 0..255: piece 5
     * subtracts 16 and piece 6 adds 16. Pieces 10 and up leave posY alone.
     */
    static final byte[] riseTable = {
        0, 0, -2, -4, -8, -16, 16, 8, 4, 2
    };
    /**
     * Offset of each piece 0..13, kept in placedOffset. When pieces are cycled after a placement, posY
     * moves by the old offset minus the new one: going from piece 4 (7) to piece 5 (15) lowers
     * posY by 8.
     */
    static final byte[] pieceOffsets = {
        0, 0, 0, 0, 7, 15, 0, 0, -3, -1, 8, 8, 0, 0
    };
    /**
     * pieceOffsets entry of the last piece placed, or 99 once the cursor has moved, in which case
     * cycling pieces does not shift posY.
     */
    private byte placedOffset;
    /**
     * Labels for pieces 10 to 14, indexed by piece − 10 in draw.
     */
    private static final String[] pieceLabels = {
        Strings.texts[4], Strings.texts[5], Strings.texts[6],
        Strings.texts[7], Strings.texts[8]
    };
    /**
     * Highest piece number: 9 + 5 = 14.
     */
    private static final int maxPiece = 9 + pieceLabels.length;

    /**
     * Only the menu is built here; the layers come from reset or restore.
     */
    public ControlMenu() {
        buildTitleMenu();
    }

    /**
     * posY 128 is the middle of the 0..255 range, and placedOffset 99 means there is no offset to swap.
     */
    public void reset() {
        System.gc();
        columns = new Slots[2];
        obstacles = new Slots(10);
        int length = columns.length;
        while (true) {
            if (length-- == 0) {
                break;
            }
            columns[length] = new Slots(10);
            columns[length].clear();
        }
        obstacles.clear();
        blink = 10;
        // Starts in placing mode with piece 1; previousState is also 1, so a message closed right
        // away returns to placing.
        state = 1;
        previousState = 1;
        posX = 0;
        posY = 128;
        piece = 1;
        currentMenu = titleMenu;
        verticalStep = 1;
        stepSize = 1;
        obstacleCount = 0;
        selected = 0;
        pending = new Obstacle();
        placedOffset = 99;
        placeable = true;
    }

    private void buildTitleMenu() {
        // handleAction finds each action by string equality on these texts, so item order only
        // changes what is shown; two equal texts would leave the later action unreachable.
        titleMenu = new Menu(5, 5902336, 16717824);
        titleMenu.setItems(new String[] {
            Strings.texts[9], Strings.texts[10],
            Strings.texts[11], Strings.texts[12], Strings.texts[13],
            Strings.texts[14], Strings.texts[15],
            Strings.texts[16], Strings.texts[17],
            Strings.texts[18], Strings.texts[19]
        });
    }

    /**
     * In the menu this selects the previous item, in state 4 it switches to the nearest cell at or
     * below posY, in state 7 it scrolls the message and in state 8 it does nothing.
     */
    public void moveUp(boolean continuous) {
        switch (state) {
          case 0:
            currentMenu.selectPrevious();
            return;
          case 4:
            selectNearestBelow();
            return;
          case 7:
            --MainCanvas.scrollOffset;
            MainCanvas.needsRedraw = true;
            return;
          // State 9 sets the chain's vertical travel: posY is clamped to 0 and then raised until
          // posY − baseY ≥ −128, so the dy stored later fits a signed byte. With baseY 200, posY
          // cannot go below 72.
          case 9:
            if (continuous) {
                ++verticalStep;
            }
            else {
                verticalStep = 1;
            }
            posY -= verticalStep;
            if (posY < 0) {
                posY = 0;
            }
            for (; posY - pending.baseY < -128; ++posY) {
                ;
            }
            return;
          case 8:
            return;
        }
        // Default path (states 1, 2, 3, 5, 6): accelerated move, placedOffset set to 99 so a later
        // piece change does not shift posY, and placeable recomputed for the new spot.
        if (continuous) {
            ++verticalStep;
        }
        else {
            verticalStep = 1;
        }
        posY -= verticalStep;
        if (posY < 0) {
            posY = 0;
        }
        placedOffset = 99;
        updatePlacement();
    }

    public void moveDown(boolean continuous) {
        switch (state) {
          case 0:
            currentMenu.selectNext();
            return;
          case 4:
            selectNearestAbove();
            return;
          case 7:
            ++MainCanvas.scrollOffset;
            MainCanvas.needsRedraw = true;
            return;
          // State 9 mirror: clamp to 255, then lower posY until posY − baseY ≤ 127, the top of a
          // signed byte. With baseY 50, posY stops at 177.
          case 9:
            if (continuous) {
                ++verticalStep;
            }
            else {
                verticalStep = 1;
            }
            posY += verticalStep;
            if (posY > 255) {
                posY = 255;
            }
            for (; posY - pending.baseY > 127; --posY) {
                ;
            }
            return;
          case 8:
            return;
        }
        if (continuous) {
            ++verticalStep;
        }
        else {
            verticalStep = 1;
        }
        posY += verticalStep;
        if (posY > 255) {
            posY = 255;
        }
        placedOffset = 99;
        updatePlacement();
    }

    public void moveLeft(boolean continuous) {
        switch (state) {
          // Steps one column, then picks the layer whose cell height is closest to posY.
          case 4:
            if (posX > 0) {
                --posX;
            }
            selectNearest();
            return;
          // Takes back the last chain cell: count and posX drop by one, then the first cell of
          // this chain (type 12, index obstacleCount) found at the new column, checking layer 0
          // before layer 1, is removed.
          case 8:
            if (pending.count > 0 && posX > 0) {
                --pending.count;
                --posX;
            }
            for (int i = 0; i < 2; ++i) {
                Cell cell = (Cell) columns[i].get(posX);
                if (cell != null && cell.type == 12 &&
                    cell.arg() == obstacleCount) {
                    columns[i].set(null, posX);
                    return;
                }
            }
            return;
          // Moves the chain's target one column left only while its offset from the start, (posX −
          // count/2) × 8 − baseX, is positive; it is 0 on entering state 9, so dx never goes
          // negative.
          case 9:
            if (((posX - (pending.count >> 1)) << 3) - pending.baseX > 0 &&
                posX > 0) {
                --posX;
            }
            return;
          case 0:
            return;
        }
        if (continuous) {
            ++stepSize;
        }
        else {
            stepSize = 1;
        }
        posX -= stepSize;
        if (posX < 0) {
            posX = 0;
        }
        placedOffset = 99;
        updatePlacement();
    }

    public void moveRight(boolean continuous) {
        switch (state) {
          case 4:
            if (posX < 300) {
                ++posX;
            }
            selectNearest();
            return;
          // Lays one more chain cell, at most 10, in the first empty layer at posX (1, then 0),
          // and returns unchanged when both are full. pending is stored at index obstacleCount
          // first, so drawColumns can read its baseY for the new cell.
          case 8:
            if (pending.count < 10) {
                int i = 2;
                while (true) {
                    if (i-- == 0) {
                        return;
                    }
                    if (columns[i].get(posX) == null) {
                        break;
                    }
                }
                obstacles.set(pending, obstacleCount);
                columns[i].set(new Cell((byte) 12,
                    (byte) obstacleCount), posX);
                ++posX;
                ++pending.count;
            }
            return;
          // Moves right while posX × 8 − baseX < 127 and the chain's far end stays before column
          // 300. With baseX 80 and count 4, posX starts at 12 and stops at 26, giving dx = (26 −
          // 2) × 8 − 80 = 112.
          case 9:
            if ((posX << 3) - pending.baseX < 127 &&
                posX + (pending.count >> 1) < 300) {
                ++posX;
            }
            return;
          case 0:
            return;
        }
        if (continuous) {
            ++stepSize;
        }
        else {
            stepSize = 1;
        }
        posX += stepSize;
        if (posX > 300) {
            posX = 300;
        }
        placedOffset = 99;
        updatePlacement();
    }

    public void fire() {
        switch (state) {
          case 0:
            handleAction(currentMenu.items[currentMenu.selected]);
            return;
          case 1:
            // Piece 12 needs one empty layer at posX; it then opens state 8 with a new chain
            // starting at column posX (baseX = posX × 8) and height posY.
            if (piece == 12) {
                if (canPlace(1, 0, 1)) {
                    state = 8;
                    pending = new Obstacle();
                    placeable = true;
                    pending.baseX = posX << 3;
                    pending.baseY = posY;
                    pending.count = 0;
                }
                return;
            } else if (piece == 14) {
                if (canPlace(9, 56, 2) && placeable) {
                    placeCell(posX, posY, 29);
                    placeCell(posX++, posY - 47, 16);
                    placeCell(posX++, posY, 26);
                    placeCell(posX, posY - 3, 15);
                    placeCell(posX++, posY - 50, 17);
                    placeCell(posX, posY, 14);
                    placeCell(posX++, posY - 50, 18);
                    placeCell(posX, posY, 24);
                    placeCell(posX++, posY - 51, 25);
                    placeCell(posX, posY, 19);
                    placeCell(posX++, posY - 50, 23);
                    placeCell(posX, posY - 3, 20);
                    placeCell(posX++, posY - 50, 22);
                    placeCell(posX, posY, 27);
                    placeCell(posX++, posY - 47, 21);
                    placeCell(posX++, posY, 28);
                }
                // Starting from 292 the group leaves posX at 301, so it is clamped back to 300.
                if (posX > 300) {
                    posX = 300;
                }
                return;
            } else if (piece > 0 && placeable) {
                placeCell(posX, posY, piece);
                if (posX < 300) {
                    ++posX;
                }
                if (piece < riseTable.length) {
                    posY += riseTable[piece];
                    if (posY < 0) {
                        posY = 0;
                    }
                    else if (posY > 255) {
                        posY = 255;
                    }
                }
                if (piece < pieceOffsets.length) {
                    placedOffset = pieceOffsets[piece];
                }
                updatePlacement();
            }
            return;
          case 2:
            dropCells();
            return;
          case 3:
            clearCells();
            return;
          // Removes the selected layer's cell at posX, or the whole piece-14 group it belongs to.
          case 4:
            applyCell(selected);
            return;
          // First fire records the source column; the second moves the cells and switches to state
          // 6.
          case 5:
            if (markX == -1) {
                markColumn();
            } else {
                moveCells();
            }
            return;
          case 6:
            stackCells();
            return;
          case 7:
            MainCanvas.scrollOffset = 0;
            state = previousState;
            return;
          // Ending the chain adds one last type-12 cell at posX without stepping, then centres the
          // cursor on it: with baseX 80 (column 10) and 4 cells, posX becomes 10 + 2 = 12, where
          // state 9 starts with zero offset.
          case 8:
            pending.baseY = posY;
            int c = 2;
            while (true) {
                if (c-- == 0) {
                    break;
                }
                if (columns[c].get(posX) == null) {
                    obstacles.set(pending, obstacleCount);
                    columns[c].set(new Cell((byte) 12,
                        (byte) obstacleCount), posX);
                    ++pending.count;
                    break;
                }
            }
            posX = (pending.baseX >> 3) + (pending.count >> 1);
            state = 9;
            return;
          // dx is the middle column's shift in the same ×8 units as baseX and dy the height
          // change; the chain is stored for good, obstacleCount moves past it and placing resumes.
          case 9:
            pending.dx = ((posX - (pending.count >> 1)) << 3) -
                pending.baseX;
            pending.dy = posY - pending.baseY;
            obstacles.set(pending, obstacleCount);
            ++obstacleCount;
            pending.commit();
            state = 1;
            return;
        }
    }

    /**
     * Puts a cell in layer 1 at column x, or in layer 0 if layer 1 is taken; when both are taken
     * nothing is placed and nothing reports it. The height is cast to a byte.
     */
    private void placeCell(int x, int y, int type) {
        int c = 2;
        while (true) {
            if (c-- == 0) {
                return;
            }
            Cell t = (Cell) columns[c].get(x);
            if (t == null) {
                columns[c].set(new Cell((byte) type, (byte) y), x);
                return;
            }
        }
    }

    /**
     * Refuses, with a message, any group column except the group's first (see isBlocked).
     */
    private void markColumn() {
        if (isBlocked()) {
            MainCanvas.needsRedraw = true;
            openMessage(Strings.texts[20]);
            return;
        }
        this.markX = this.posX;
    }

    /**
     * Checks the target column the same way, calls move(markX, posX) on both layers, then hands
     * over to state 6.
     */
    private void moveCells() {
        if (isBlocked()) {
            MainCanvas.needsRedraw = true;
            openMessage(Strings.texts[21]);
            return;
        }
        int count = 2;
        while (true) {
            if (count-- == 0) {
                state = 6;
                break;
            }
            columns[count].move(this.markX, this.posX);
        }
    }

    /**
     * Any layer whose extent() plus posX would pass 301 stops the whole operation with a message
     * before either layer is shifted.
     */
    private void stackCells() {
        if (isBlocked()) {
            MainCanvas.needsRedraw = true;
            openMessage(Strings.texts[21]);
            return;
        }
        for (int c = 2; c-- != 0;) {
            if (columns[c].extent() + this.posX > 301) {
                MainCanvas.needsRedraw = true;
                openMessage(Strings.texts[22]);
                return;
            }
        }
        int c = 2;
        while (true) {
            if (c-- == 0) {
                break;
            }
            columns[c].shift(this.posX);
        }
    }

    /**
     * Layers longer than 300 are compacted first; if column 300 then holds a cell in either layer,
     * a message opens and nothing is replaced.
     */
    private void clearCells() {
        if (isBlocked()) {
            MainCanvas.needsRedraw = true;
            openMessage(Strings.texts[23]);
            return;
        }
        for (int column = 2; column-- != 0;) {
            if (columns[column].size() > 300) {
                columns[column].compact();
            }
            if (columns[column].get(300) != null) {
                MainCanvas.needsRedraw = true;
                openMessage(Strings.texts[24]);
                return;
            }
        }
        int c = 2;
        while (true) {
            if (c-- == 0) {
                break;
            }
            columns[c].replace(null, this.posX);
        }
    }

    /**
     * Removes the cells at posX in both layers, clearing whole groups where they are group parts,
     * before drop(posX) runs on each layer.
     */
    private void dropCells() {
        for (int c = 2; c-- != 0;) {
            applyCell(c);
        }
        for (int c = 2; c-- != 0;) {
            columns[c].drop(this.posX);
        }
    }

    /**
     * True when either layer at posX holds a type of 14 or more other than 16 and 29. Of the cells
     * fire lays for piece 14, 29 and 16 are exactly the ones in the group's first column, so every
     * other group column is blocked.
     */
    private boolean isBlocked() {
        for (int i = 2; i-- != 0;) {
            Cell cell = (Cell) columns[i].get(this.posX);
            if (cell != null && cell.type >= 14 && cell.type != 16 &&
                cell.type != 29) {
                return true;
            }
        }
        return false;
    }

    public void draw(Graphics g) {
        // The layers are painted in every state but 7, and in 7 only when MainCanvas.nextState is
        // 1.
        if (state != 7 || MainCanvas.nextState == 1) {
            drawColumns(g);
        }
        switch (state) {
          case 0:
            // Centres the menu on the 176×208 screen, counting 9 extra pixels in its width.
            titleMenu.paint(g, 176 - titleMenu.width - 9 >> 1,
                208 - titleMenu.height >> 1);
            GameThread.view.drawSoftKey(g, Strings.texts[46], false, 8, -1);
            break;
          case 1:
            if (piece == 14) {
                drawPreview(g, 88, 96, 20);
            } else {
                drawSelected(g);
            }
            // X read-out at the left of the bottom bar; Y is right-aligned by reserving five digit
            // widths plus spacing.
            MainCanvas.fontRenderer.drawString(g, "X " + posX, 10, 208 -
                barHeight + 1, 20);
            MainCanvas.fontRenderer.drawString(g, "Y " + posY, 176 -
                (MainCanvas.fontRenderer.charWidth('0') + 1) * 5, 208 -
                barHeight + 1, 20);
            if (piece > 9) {
                drawLabel(g, pieceLabels[piece - 10], 0);
            } else {
                drawLabel(g, Strings.texts[25] + piece, 0);
            }
            break;
          case 3:
            drawMarker(g, 1);
            drawLabel(g, Strings.texts[13] + " X " + posX, 208 -
                barHeight + 1);
            break;
          case 4:
            // The selected cell is drawn with the clip cut to the top 200 rows, then the
            // full-screen clip is restored.
            g.setClip(0, 0, 176, 200);
            drawCellAt(g, selected);
            g.setClip(0, 0, 176, 208);
            drawLabel(g, Strings.texts[88] + " X " + posX, 208 -
                barHeight + 1);
            break;
          case 5:
            drawMarker(g, 1);
            if (markX == -1) {
                drawLabel(g, Strings.texts[26] + posX, 208 -
                    barHeight + 1);
            } else {
                drawLabel(g, Strings.texts[27] + posX, 208 -
                    barHeight + 1);
            }
            break;
          case 6:
            drawMarker(g, 1);
            for (int c = 2; c-- != 0;) {
                if (columns[c].hasRoom()) {
                    drawLabel(g, Strings.texts[28] + posX, 208 -
                        barHeight + 1);
                    return;
                }
            }
            drawLabel(g, Strings.texts[29], 208 - barHeight + 1);
            break;
          case 7:
            // The box is drawn once per needsRedraw request, which is cleared here, so it is only
            // repainted when something asks for a redraw.
            if (MainCanvas.needsRedraw) {
                MainCanvas.needsRedraw = false;
                MainCanvas.drawMessageBox(g, message, 0);
                GameThread.view.drawSoftKey(g, Strings.texts[46], false, 8,
                    5902336);
            }
            break;
          case 8:
            drawSelected(g);
            drawLabel(g, Strings.texts[107], 208 - barHeight + 1);
            drawLabel(g, Strings.texts[6], 0);
            break;
          case 9:
            drawLabel(g, Strings.texts[30], 208 - barHeight + 1);
            drawLabel(g, Strings.texts[6], 0);
            g.setClip(0, 0, 176, 192);
            g.setColor(255);
            // Half-width of the chain preview: count × 4 with the low three bits cleared, then ×
            // 1.5, so 4 cells give 16 and then 24. The line runs from the chain's target, scaled
            // by 1.5, to (88, 103).
            int count = (pending.count << 2) & 248;
            count = count * 3 >> 1;
            g.drawLine(((pending.baseX * 3) >> 1) - (posX << 4) + 88 +
                count, ((pending.baseY - posY) * 3 >> 1) + 96 + 7, 88, 103);
            g.setClip(0, 0, 176, 208);
            for (int x = 88 - count; x < 88 + count + ((pending.count & 1) <<
                4); x += 16) {
                g.drawImage(Game.images[12], x, 96, 20);
            }
            break;
          case 2:
            drawMarker(g, 15);
            drawLabel(g, Strings.texts[104] + " X " + posX, 208 - barHeight +
                1);
            break;
          default:
        }
    }

    /**
     * Anchor 17 is Graphics.HCENTER | TOP, so text is centred on x 88 with its top at y.
     */
    private void drawLabel(Graphics g, String msg, int y) {
        MainCanvas.fontRenderer.drawString(g, msg, 88, y, 17);
    }

    /**
     * Stores the current state so fire in state 7 returns to it; callers also set needsRedraw so
     * draw paints the box.
     */
    private void openMessage(String text) {
        message = text;
        previousState = state;
        state = 7;
    }

    /**
     * Columns from posX − 6 are drawn 16 pixels apart starting at x −8, which puts column posX at
     * x 88, the cursor; each layer stops at its size. Type-12 cells use their obstacle's baseY as
     * height, and the black bars are filled last, over the cells.
     */
    private void drawColumns(Graphics g) {
        int start = posX - 5 - 1;
        MainCanvas.drawSky(g, posX << 3, posY);
        for (int c = 2; c-- != 0;) {
            int col = start;
            for (int x = -8; x < 176; x += 16) {
                if (col >= 0) {
                    if (col >= columns[c].size()) {
                        break;
                    }
                    Cell cell = (Cell) columns[c].get(col);
                    if (cell != null) {
                        int y = 0;
                        if (cell.type != 12) {
                            y = cell.arg();
                        } else {
                            y = ((Obstacle) obstacles.get(cell.arg())).baseY;
                        }
                        g.drawImage(Game.images[cell.type], x, (y - posY << 1) +
                            96, 20);
                    }
                }
                ++col;
            }
        }
        g.setColor(0);
        g.fillRect(0, 208 - barHeight, 176, barHeight);
        g.fillRect(0, 0, 176, barHeight);
    }

    /**
     * Preview of the piece-14 group; its vertical offsets are twice the heights fire uses (47
     * becomes 94, 50 becomes 100), matching the two pixels per height unit in drawColumns.
     */
    private void drawPreview(Graphics g , int x , int y , int anchor) {
        g.drawImage(Game.images[16], x, (y - 94), anchor);
        g.drawImage(Game.images[1], x, (y), anchor);
        x += 16;
        g.drawImage(Game.images[1], x, (y), anchor);
        x += 16;
        g.drawImage(Game.images[15], x, (y - 6), anchor);
        g.drawImage(Game.images[17], x, (y - 100), anchor);
        x += 16;
        g.drawImage(Game.images[14], x, (y), anchor);
        g.drawImage(Game.images[18], x, (y - 100), anchor);
        x += 16;
        g.drawImage(Game.images[24], x, (y), anchor);
        g.drawImage(Game.images[25], x, (y - 102), anchor);
        x += 16;
        g.drawImage(Game.images[19], x, (y), anchor);
        g.drawImage(Game.images[23], x, (y - 100), anchor);
        x += 16;
        g.drawImage(Game.images[20], x, (y - 5), anchor);
        g.drawImage(Game.images[22], x, (y - 100), anchor);
        x += 16;
        g.drawImage(Game.images[1], x, (y), anchor);
        g.drawImage(Game.images[21], x, (y - 94), anchor);
        x += 16;
        g.drawImage(Game.images[1], x, (y), anchor);
        drawCursor(g, 88, 96, true);
    }

    /**
     * Blinking outline 96 wide and 140 high whose top is 102 pixels above y, covering the whole
     * group; with batch set, a cross is drawn over it when the group cannot be placed at the
     * cursor.
     */
    private void drawCursor(Graphics g, int x , int y , boolean batch) {
        if (--blink > 0) {
            g.setColor(255);
            g.drawRect(x, y - 102, 96, 140);
        } else if (blink < -9) {
            blink = 10;
        }
        if (batch && (!canPlace(9, 56, 2) || !placeable)) {
            g.setColor(16717824);
            g.drawLine(x, y - 96, x + 96, y + 16);
            g.drawLine(x, y + 16, x + 96, y - 96);
        }
    }

    /**
     * Shows the current piece at the screen centre with a blinking outline as tall as its image,
     * crossed out when the single-cell check or placeable fails; piece 0 draws nothing.
     */
    private void drawSelected(Graphics g) {
        if (piece > 0) {
            Image i = Game.images[piece];
            int x = 88;
            int y = 96;
            g.drawImage(i, x, y, 20);
            if (--blink > 0) {
                g.setColor(255);
                g.drawRect(x, y, 16, i.getHeight());
            } else if (blink < -9) {
                blink = 10;
            }
            if (!canPlace(1, 0, 1) || !placeable) {
                g.setColor(16717824);
                g.drawLine(x, y, x + 16,
                    y + i.getHeight());
                g.drawLine(x, y + i.getHeight(), x + 16, y);
            }
        }
    }

    /**
     * Blinking bar w pixels wide at x 88, spanning the gap between the two black bars.
     */
    private void drawMarker(Graphics g, int w) {
        if (--blink > 0) {
            g.setColor(255);
            g.drawRect(88, barHeight, w, 208 - (barHeight << 1) - 1);
        } else if (blink < -9) {
            blink = 10;
        }
    }

    public void handleAction(Caption option) {
        if (option.text.equals(Strings.texts[9])) {
            state = 1;
        } else if (option.text.equals(Strings.texts[14])) {
            state = 2;
        } else if (option.text.equals(Strings.texts[13])) {
            state = 3;
        } else if (option.text.equals(Strings.texts[10])) {
            // A playtest starts only when compileLevel succeeds: the texts[37] pause entry is
            // enabled, level 1 starts, GameThread.state becomes 9 and the editor is set back to
            // state 1.
            if (compileLevel()) {
                Game.hardMode = true;
                MainCanvas.pauseMenu.setEnabled(Strings.texts[37], true);
                Game.startLevel(1);
                GameThread.state = 9;
                state = 1;
            }
        } else if (option.text.equals(Strings.texts[11])) {
            boolean saved = saveTrack();
            MainCanvas.needsRedraw = true;
            openMessage(saved ? Strings.texts[113] : Strings.texts[108]);
        } else if (option.text.equals(Strings.texts[12])) {
            // state is restored before restore runs, so a message opened there (when no record
            // exists) takes state 7 and returns to this mode.
            state = previousState;
            restore();
        } else if (option.text.equals(Strings.texts[15])) {
            // markX −1 makes the first fire in state 5 record the source column.
            markX = -1;
            state = 5;
        } else if (option.text.equals(Strings.texts[16])) {
            state = 6;
        } else if (option.text.equals(Strings.texts[17])) {
            reset();
        } else if (option.text.equals(Strings.texts[18])) {
            showInfo();
        } else if (option.text.equals(Strings.texts[19])) {
            leave();
        }
    }

    /**
     * Drops both layers and the obstacle list and disables the texts[37] pause entry before
     * handing over to MainCanvas.startGame; columns stays null until reset or restore rebuilds it.
     */
    public void leave() {
        loaded = false;
        columns = null;
        obstacles = null;
        MainCanvas.pauseMenu.setEnabled(Strings.texts[37], false);
        System.gc();
        MainCanvas.startGame();
    }

    /**
     * True when posY − dy ≥ 0, the last of the dx columns from posX is at most 300, and each of
     * those columns has at least spacing empty layers. A single cell uses (1, 0, 1); the group
     * uses (9, 56, 2), which means posX ≤ 292, posY ≥ 56 and both layers empty in all nine
     * columns.
     */
    private boolean canPlace(int dx , int dy , int spacing) {
        if (posY - dy < 0) {
            return false;
        }
        if (posX + dx - 1 > 300) {
            return false;
        }
        for (int k = dx; k-- != 0;) {
            int freeLayers = 0;
            for (int c = 2; c-- != 0;) {
                Cell cell = (Cell) columns[c].get(posX + k);
                if (cell == null) {
                    ++freeLayers;
                }
            }
            if (freeLayers < spacing) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks the cursor spot unplaceable when a non-obstacle cell already at posX has a
     * Wheel.trackHeight value within 32 of the current piece's at sample 0, or else at sample 7. Only
     * the column under the cursor is checked.
     */
    private void updatePlacement() {
        placeable = true;
        int newStart = Wheel.trackHeight(piece, posY, 0);
        int newEnd = Wheel.trackHeight(piece, posY, 7);
        int c = 2;
        while (true) {
            if (c-- == 0) {
                break;
            }
            Cell cell = (Cell) columns[c].get(this.posX);
            // Type-12 cells are skipped because their byte is an obstacle index, not a height.
            if (cell != null && cell.type != 12) {
                int y = cell.arg();
                int oldStart = Wheel.trackHeight(cell.type, y, 0);
                int oldEnd = Wheel.trackHeight(cell.type, y, 7);
                if (Math.abs(newStart - oldStart) < 32) {
                    placeable = false;
                } else if (Math.abs(newEnd - oldEnd) < 32) {
                    placeable = false;
                }
            }
        }
    }

    /**
     * For a part of the piece-14 group, draws the group cursor at a position fixed per part type
     * and returns true; any other type returns false so the caller draws the single-cell outline.
     * Parts placed 3, 47, 50 or 51 below the group's base height move the cursor's y down by that
     * amount.
     */
    private boolean drawPiece(Graphics g, int type) {
        switch (type) {
          case 26:
            drawCursor(g, 80, 96, false);
            return true;
          case 29:
            drawCursor(g, 88, 96, false);
            return true;
          case 14:
            drawCursor(g, 64, 96, false);
            return true;
          case 24:
            drawCursor(g, 56, 96, false);
            return true;
          case 15:
            drawCursor(g, 72, 99, false);
            return true;
          case 27:
            drawCursor(g, 32, 96, false);
            return true;
          case 19:
            drawCursor(g, 48, 96, false);
            return true;
          case 16:
            drawCursor(g, 32 + 56, 96 + 47, false);
            return true;
          case 17:
            drawCursor(g, 56 + 16, 96 + 50, false);
            return true;
          case 18:
            drawCursor(g, 64, 96 + 50, false);
            return true;
          case 21:
            drawCursor(g, 32, 96 + 47, false);
            return true;
          case 22:
            drawCursor(g, 32 + 8, 96 + 50, false);
            return true;
          case 23:
            drawCursor(g, 24 + 24, 96 + 50, false);
            return true;
          case 20:
            drawCursor(g, 40, 96 + 3, false);
            return true;
          case 28:
            drawCursor(g, 24 + 0, 96 + 0, false);
            return true;
          case 25:
            drawCursor(g, 56, 96 + 51, false);
            return true;
        }
        return false;
    }

    /**
     * For a group part, works back from the part's column and height to the group's start with the
     * offsets fire used, and placeTrack clears the whole group: type 17 sits 2 columns right and
     * 50 below, so posX − 2 and y + 50 give the start. Any other cell is removed from this layer
     * alone; an obstacle stays in the list until pruneObstacles.
     */
    private void applyCell(int c) {
        Cell cell = (Cell) columns[c].get(this.posX);
        if (cell == null) {
            return;
        }
        int y = cell.arg();
        switch (cell.type & 0xff) {
          case 26:
            placeTrack(posX - 1, y);
            return;
          case 29:
            placeTrack(posX, y);
            return;
          case 14:
            placeTrack(posX - 3, y);
            return;
          case 24:
            placeTrack(posX - 4, y);
            return;
          case 15:
            placeTrack(posX - 2, y + 3);
            return;
          case 27:
            placeTrack(posX - 7, y);
            return;
          case 19:
            placeTrack(posX - 5, y);
            return;
          case 16:
            placeTrack(posX, y + 47);
            return;
          case 17:
            placeTrack(posX - 2, y + 50);
            return;
          case 18:
            placeTrack(posX - 3, y + 50);
            return;
          case 21:
            placeTrack(posX - 7, y + 47);
            return;
          case 22:
            placeTrack(posX - 6, y + 50);
            return;
          case 23:
            placeTrack(posX - 5, y + 50);
            return;
          case 20:
            placeTrack(posX - 6, y + 3);
            return;
          case 28:
            placeTrack(posX - 8, y);
            return;
          case 25:
            placeTrack(posX - 4, y + 51);
            return;
        }
        columns[c].set(null, this.posX);
    }

    // Removes every cell of the multi-part piece anchored at (x, y).
    private void placeTrack(int x , int y) {
        // Walks the same column and height sequence as fire's piece-14 branch, so the two lists
        // must change together; clearCell matches both type and height, so other cells in these
        // columns stay.
        clearCell(x, y, 29);
        clearCell(x++, y - 47, 16);
        clearCell(x++, y, 26);
        clearCell(x, y - 3, 15);
        clearCell(x++, y - 50, 17);
        clearCell(x, y, 14);
        clearCell(x++, y - 50, 18);
        clearCell(x, y, 24);
        clearCell(x++, y - 51, 25);
        clearCell(x, y, 19);
        clearCell(x++, y - 50, 23);
        clearCell(x, y - 3, 20);
        clearCell(x++, y - 50, 22);
        clearCell(x, y, 27);
        clearCell(x++, y - 47, 21);
        clearCell(x, y, 28);
    }

    /**
     * Removes, in either layer, the cell at x whose type and height both match.
     */
    private void clearCell(int x , int y , int type) {
        int c = 2;
        while (true) {
            if (c-- == 0) {
                break;
            }
            Cell tile = (Cell) columns[c].get(x);
            if (tile != null && tile.type == type && tile.arg() == y) {
                columns[c].set(null, x);
            }
        }
    }

    /**
     * Also moves posY to the selected cell's height (its obstacle's baseY for type 12), so the
     * view recentres on it. Group parts get the group cursor, other cells a blinking 16-pixel
     * outline, and an empty column a 16×24 one; returns the cell type, or 0 when empty.
     */
    private int drawCellAt(Graphics g, int c) {
        Cell cell = null;
        if (posX < columns[c].size()) {
            cell = (Cell) columns[c].get(posX);
        }
        if (cell != null) {
            Image i = Game.images[cell.type & 0xff];
            int x = 88;
            int y = 96;
            if (cell.type != 12) {
                posY = cell.arg();
            } else {
                posY = ((Obstacle) obstacles.get(cell.arg())).baseY;
            }
            if (!drawPiece(g, cell.type)) {
                if (--blink > 0) {
                    g.setColor(255);
                    g.drawRect(x, y, 16, i.getHeight());
                } else if (blink < -9) {
                    blink = 10;
                }
            }
            return cell.type & 0xff;
        }
        if (--blink > 0) {
            g.setColor(255);
            g.drawRect(88, 96, 16, 24);
        } else if (blink < -9) {
            blink = 10;
        }
        return 0;
    }

    /**
     * Looks only at the other layers and picks the one whose cell at posX has the smallest height
     * above posY; with none, the selection stays. 1000 exceeds any gap between heights in 0..255.
     */
    private void selectNearestAbove() {
        int c = selected;
        int delta = 1000;
        int i = columns.length;
        while (true) {
            if (i-- == 0) {
                break;
            }
            if (i == selected) {
                continue;
            }
            Cell cell = (Cell) columns[i].get(posX);
            if (cell != null) {
                int y = 0;
                if (cell.type != 12) {
                    y = cell.arg();
                } else {
                    y = ((Obstacle) obstacles.get(cell.arg())).baseY;
                }
                if (y > posY && y - posY < delta) {
                    delta = y - posY;
                    c = i;
                }
            }
        }
        selected = (byte) c;
    }

    /**
     * Same over heights at or below posY; on equal distance the layer visited later, the lower
     * index, wins because of ≤.
     */
    private void selectNearestBelow() {
        int c = selected;
        int delta = 1000;
        int i = columns.length;
        while (true) {
            if (i-- == 0) {
                break;
            }
            if (i == selected) {
                continue;
            }
            Cell cell = (Cell) columns[i].get(posX);
            if (cell != null) {
                int y = 0;
                if (cell.type != 12) {
                    y = cell.arg();
                } else {
                    y = ((Obstacle) obstacles.get(cell.arg())).baseY;
                }
                if (y <= posY && posY - y <= delta) {
                    delta = posY - y;
                    c = i;
                }
            }
        }
        selected = (byte) c;
    }

    /**
     * Considers every layer, the current one included, and picks the cell closest to posY; the
     * loop runs down from layer 1 and accepts ties, so equal distances end on layer 0. An empty
     * column keeps the selection.
     */
    private void selectNearest() {
        int c = selected;
        int delta = 1000;
        int i = columns.length;
        while (true) {
            if (i-- != 0) {
                Cell tile = (Cell) columns[i].get(posX);
                if (tile != null) {
                    int y = 0;
                    if (tile.type != 12) {
                        y = tile.arg();
                    } else {
                        y = ((Obstacle) obstacles.get(tile.arg())).baseY;
                    }
                    int dist = Math.abs(y - posY);
                    if (dist <= delta) {
                        delta = dist;
                        c = i;
                    }
                }
                continue;
            }
            break;
        }
        selected = (byte) c;
    }

    public void pause() {
        previousState = this.state;
        state = 0;
    }

    /**
     * Switches placing mode into cell selection and any other mode back to placing; in states 8
     * and 9 it does nothing, so a chain in progress is not dropped here.
     */
    public void confirm() {
        if (state == 1) {
            state = 4;
            selectNearest();
        } else if (state != 9 && state != 8) {
            updatePlacement();
            state = 1;
        }
    }

    /**
     * Cycles pieces 1..14, only while placing. After a placement (placedOffset not 99), posY is shifted
     * so the new piece's offset replaces the old one.
     */
    public void nextPiece() {
        if (state != 1) {
            return;
        }
        ++piece;
        if (piece > maxPiece) {
            piece = 1;
        }
        // pieceOffsets covers pieces 0..13 only, so moving onto piece 14 leaves posY and
        // placedOffset unchanged; going on from 14 to 1 then applies the stored offset minus 0.
        if (piece < pieceOffsets.length && placedOffset != 99) {
            posY += placedOffset - pieceOffsets[piece];
            placedOffset = pieceOffsets[piece];
            if (posY < 0) {
                posY = 0;
            } else if (posY > 255) {
                posY = 255;
            }
        }
        updatePlacement();
    }

    public void prevPiece() {
        if (state != 1) {
            return;
        }
        --piece;
        if (piece < 1) {
            // Below piece 1 it wraps to 14.
            piece = maxPiece;
        }
        if (piece < pieceOffsets.length && placedOffset != 99) {
            posY += placedOffset - pieceOffsets[piece];
            placedOffset = pieceOffsets[piece];
            if (posY < 0) {
                posY = 0;
            } else if (posY > 255) {
                posY = 255;
            }
        }
        updatePlacement();
    }

    /**
     * Scans layer 1 then layer 0, each from the last column down, and returns {layer, column,
     * height} of the first cell of the type, or null; a match in layer 1 wins even when layer 0
     * has one further right.
     */
    private int[] findCell(int type) {
        int c = 2;
        while (true) {
            if (c-- == 0) {
                break;
            }
            int length = columns[c].size();
            while (true) {
                if (length-- == 0) {
                    break;
                }
                Cell cell = (Cell) columns[c].get(length);
                if (cell != null && cell.type == type) {
                    return new int[] { c, length, cell.arg() };
                }
            }
        }
        return null;
    }

    /**
     * Drops every obstacle that no type-12 cell refers to any more, for example after applyCell
     * removed its cells. References above each dropped index are renumbered so they stay aligned
     * with the obstacles list. Going from the highest index down means a drop only shifts indices
     * that were already checked, so linked[] stays valid for the rest. The cells of a chain that
     * state 9 has not committed refer to obstacleCount; they are cleared, since opening the menu
     * from states 8 and 9 gives that chain up.
     */
    private void pruneObstacles() {
        // With obstacleCount 0 the array is empty, so every type-12 cell found is cleared and no
        // obstacle is dropped.
        boolean[] linked = new boolean[obstacleCount];
        for (int i = 2; i-- != 0;) {
            int length = columns[i].size();
            while (true) {
                if (length-- == 0) {
                    break;
                }
                Cell tile = (Cell) columns[i].get(length);
                if (tile != null && tile.type == 12) {
                    if (tile.arg() < obstacleCount) {
                        linked[tile.arg()] = true;
                    } else {
                        columns[i].set(null, length);
                    }
                }
            }
        }
        for (int i = linked.length; --i >= 0;) {
            if (!linked[i]) {
                --obstacleCount;
                obstacles.drop(i);
                for (int c = 2; --c >= 0;) {
                    int length = columns[c].size();
                    while (--length >= 0) {
                        Cell tile = (Cell) columns[c].get(length);
                        if (tile != null && tile.type ==
                            12 && tile.arg() > i) {
                            // The index is lowered in place and written back to the same slot.
                            --tile.param;
                            columns[c].set(tile, length);
                        }
                    }
                }
            }
        }
        if (obstacleCount > 0) {
            obstacles.compact();
        }
    }

    private void showInfo() {
        MainCanvas.needsRedraw = true;
        openMessage(Strings.texts[31]);
    }

    /**
     * Layout used when no saved record exists: a type-10 cell at column 0 and height 128, two
     * type-1 cells at height 136, and the cursor at column 3 on that height.
     */
    private void setupDefaults() {
        placeCell(0, 128, 10);
        placeCell(1, 128 + 8, 1);
        placeCell(2, 128 + 8, 1);
        posX = 3;
        posY = 128 + 8;
    }

    private boolean compileLevel() {
        MainCanvas.needsRedraw = true;
        // Needs a type-10 and a type-11 cell, the type-11 one in a column no earlier than the
        // type-10 one whatever their layers; each failure opens its own message.
        int[] playerPos = findCell(10);
        if (playerPos == null) {
            MainCanvas.needsRedraw = true;
            openMessage(Strings.texts[32]);
            return false;
        }
        int[] flagPos = findCell(11);
        if (flagPos == null) {
            MainCanvas.needsRedraw = true;
            openMessage(Strings.texts[33]);
            return false;
        }
        if (flagPos[1] < playerPos[1]) {
            MainCanvas.needsRedraw = true;
            openMessage(Strings.texts[34]);
            return false;
        }
        // After pruning, each layer is compacted and flattened into levelData as two bytes per
        // column, type then param, so column j sits at 2j and 2j + 1 and empty columns stay 0, 0;
        // a layer of 3 columns gives 6 bytes.
        pruneObstacles();
        Game.unload();
        Game.levelData = new byte[2][];
        int i = 2;
        while (--i >= 0) {
            columns[i].compact();
            int count = columns[i].size();
            Game.levelData[i] = new byte[(count << 1)];
            for (int j = count; --j >= 0;) {
                Cell tile = (Cell) columns[i].get(j);
                if (tile != null) {
                    Game.levelData[i][(j << 1) + 1] =
                        tile.param;
                    Game.levelData[i][(j << 1)] =
                        tile.type;
                }
            }
        }
        // Game.actors gets the same Obstacle objects at the indices that type-12 params carry.
        Game.actors = new Obstacle[obstacleCount];
        i = obstacleCount;
        while (true) {
            if (i-- == 0) {
                break;
            }
            Game.actors[i] = ((Obstacle) obstacles.get(i));
        }
        loaded = true;
        return true;
    }

    /**
     * Writes the editor contents to the record store. The layout is a
     * version byte (2), then for layer 1 and then layer 0 a short column count followed by one
     * type/param byte pair per column (0,0 for an empty slot), then an obstacle count byte, then
     * baseY, dx and dy for each obstacle from the highest index down. restore() reads in exactly
     * this order, so the two must change together. Layers are compacted and unreferenced obstacles
     * pruned first, so the saved indices stay dense.
     */
    private boolean saveTrack() {
        int i = columns.length;
        while (--i >= 0) {
            columns[i].compact();
        }
        pruneObstacles();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("DirtRider", true);
            ByteArrayOutputStream outputBuffer =
                new ByteArrayOutputStream();
            DataOutputStream writer =
                new DataOutputStream(outputBuffer);
            writer.writeByte(2);
            i = 2;
            while (--i >= 0) {
                writer.writeShort(columns[i].size());
                for (int j = 0; j < columns[i].size(); ++j) {
                    Cell tile = (Cell) columns[i].get(j);
                    if (tile != null) {
                        writer.writeByte(tile.type);
                        writer.writeByte(tile.param);
                    } else {
                        writer.writeByte(0);
                        writer.writeByte(0);
                    }
                }
            }
            writer.writeByte(obstacleCount);
            i = obstacleCount;
            while (--i >= 0) {
                Obstacle obstacle = (Obstacle) obstacles.get(i);
                writer.writeByte(obstacle.baseY);
                writer.writeByte(obstacle.dx);
                writer.writeByte(obstacle.dy);
            }
            byte[] data = outputBuffer.toByteArray();
            writer.close();
            outputBuffer.close();
            // An empty store gets the data as its first record, which has ID 1; later saves
            // overwrite record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
            return false;
        }
    }

    /**
     * Reads the record written by saveTrack, field for field in the same order. A type byte of
     * 0 marks an empty slot, so type 0 can never be stored as a real cell. baseX is not part of
     * the record and keeps the Obstacle default.
     */
    public boolean restore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("DirtRider", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream inputBuffer =
                    new ByteArrayInputStream(data);
                DataInputStream reader =
                    new DataInputStream(inputBuffer);
                // Version byte, read and not checked.
                reader.readByte();
                columns = null;
                System.gc();
                columns = new Slots[2];
                // Layers are read 1 then 0, the order saveTrack wrote them, each sized from its
                // stored column count.
                for (int c = 2; --c >= 0;) {
                    short cols = reader.readShort();
                    columns[c] = new Slots(cols);
                    for (int i = 0; i < cols; ++i) {
                        byte type = reader.readByte();
                        byte param = reader.readByte();
                        if (type != 0) {
                            columns[c].set(new Cell(type,
                                param), i);
                        } else {
                            columns[c].set(null, i);
                        }
                    }
                }
                // The cursor jumps to the type-10 cell when the record has one.
                int[] playerPos = findCell(10);
                if (playerPos != null) {
                    posX = playerPos[1];
                    posY = playerPos[2];
                }
                // The count and the heights are read unsigned, 0..255, while dx and dy stay
                // signed.
                obstacleCount = reader.readByte() & 0xff;
                obstacles = null;
                System.gc();
                obstacles = new Slots(obstacleCount);
                // Obstacles come back from the highest index down, mirroring the write.
                for (int j = obstacleCount; --j >= 0;) {
                    Obstacle obstacle = new Obstacle();
                    obstacle.baseY = reader.readByte() & 0xff;
                    obstacle.dx = reader.readByte();
                    obstacle.dy = reader.readByte();
                    obstacles.set(obstacle, j);
                }
                reader.close();
                inputBuffer.close();
            } else {
                // No record yet: default cells go into the current layers and the info message
                // opens.
                setupDefaults();
                showInfo();
            }
            rs.closeRecordStore();
            // placeable is recomputed for the restored cursor.
            updatePlacement();
            return true;
        } catch (Exception ex) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
            return false;
        }
    }
}
