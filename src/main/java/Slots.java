import java.util.Vector;

/**
 * A growable list of editor columns, where an empty column is null. It also holds the run of
 * columns lifted by move until shift lays it down again.
 */
public class Slots {
    private Vector items;
    private Vector held = new Vector();

    public Slots(int capacity) {
        items = new Vector(capacity);
    }

    public Object get(int i) {
        return i < items.size() ? items.elementAt(i) : null;
    }

    public void set(Object o, int i) {
        while (items.size() <= i) {
            items.addElement(null);
        }
        items.setElementAt(o, i);
    }

    public void clear() {
        items.removeAllElements();
        held.removeAllElements();
    }

    public int size() {
        return items.size();
    }

    /**
     * Drops the empty columns at the end.
     */
    public void compact() {
        while (items.size() > 0 && items.lastElement() == null) {
            items.removeElementAt(items.size() - 1);
        }
    }

    /**
     * Inserts o at i, shifting the following columns right.
     */
    public void replace(Object o, int i) {
        if (i < items.size()) {
            items.insertElementAt(o, i);
        } else {
            set(o, i);
        }
    }

    /**
     * Removes column i, shifting the following columns left.
     */
    public void drop(int i) {
        if (i < items.size()) {
            items.removeElementAt(i);
        }
    }

    /**
     * Lifts the columns from..to (either order, both included) out of the list and holds them.
     */
    public void move(int from, int to) {
        int first = Math.min(from, to);
        held.removeAllElements();
        for (int i = Math.max(from, to); i >= first; --i) {
            held.insertElementAt(get(i), 0);
            drop(i);
        }
    }

    /**
     * Lays the held columns down at column at, shifting the following columns right.
     */
    public void shift(int at) {
        for (int i = held.size(); i-- != 0;) {
            replace(held.elementAt(i), at);
        }
        held.removeAllElements();
    }

    public int extent() {
        return held.size();
    }

    public boolean hasRoom() {
        return held.size() > 0;
    }
}
