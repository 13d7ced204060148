package unnamed;

/**
 * A single node in the menu tree.
 */
public final class MenuItem {

    /** Display string for this menu entry. */
    public String label;

    /**
     * Sub-item strings.
     */
    public String[] items;

    /**
     * Menu-item type.
     */
    public int type;

    public MenuItem parent;

    public MenuItem child;

    /**
     * Currently selected index within {@code items[]}.
     */
    public int selected;

    public int[] ids;

    public MenuItem(String label, String[] items, int type) {
        this.label = label;
        this.items = items;
        this.type  = type;
    }

    /**
     * Slot count: 6 for type 3, otherwise items.length.
     */
    public final int size() {
        // A type-3 item always reports 6 slots, whatever the length of items.
        return type == 0x3 ? 6 : items.length;
    }

    /**
     * Replace {@code items[selected]} with the given string.
     *
     * @param value replacement string
     */
    public final void setItem(String value) {
        // Needs selected to be within 0..items.length-1; otherwise an
        // ArrayIndexOutOfBoundsException is thrown.
        items[selected] = value;
    }

}
