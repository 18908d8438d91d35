/**
 * One editor cell: a track piece type and its height, as stored in a level row.
 */
public class Cell {
    public byte type;
    public byte param;

    public Cell(byte type, byte param) {
        this.type = type;
        this.param = param;
    }

    /**
     * The param byte read unsigned, 0..255.
     */
    public int arg() {
        return param & 0xff;
    }
}
