/**
 * A list of text rows for CardGame's menus. Row i shows text id textIds[i]; a row whose
 * hiddenFlags entry is not 0 is skipped when drawing and when moving the selection. At most
 * maxRows shown rows are drawn, starting at row firstVisible.
 */
public class Widget {
    public short[] textIds;
    public int itemCount;
    public byte[] hiddenFlags;
    public short[] iconIds;
    public int maxRows;
    public int selected;
    public int firstVisible;
    public int width;
    public int height;

    public Widget(int count, int firstTextId, short[] iconIds) {
        this.itemCount = count;
        this.textIds = new short[count];
        for (int i = 0; i < count; i++) {
            this.textIds[i] = (short) (firstTextId + i);
        }
        this.hiddenFlags = new byte[count];
        this.iconIds = iconIds;
        this.maxRows = count;
    }

    /**
     * Hides or shows the row that holds textId.
     */
    public void setHidden(int textId, boolean hidden) {
        for (int i = 0; i < this.itemCount; i++) {
            if (this.textIds[i] == textId) {
                this.hiddenFlags[i] = (byte) (hidden ? 1 : 0);
            }
        }
    }

    /**
     * Shown rows among rows from..to, both included.
     */
    public int countVisible(int from, int to) {
        int count = 0;
        for (int i = from; i <= to; i++) {
            if (this.hiddenFlags[i] == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Moves to the nearest shown row above (up) or below; stays when there is none.
     */
    public void moveSelection(boolean up) {
        int step = up ? -1 : 1;
        for (int i = this.selected + step; i >= 0 && i < this.itemCount; i += step) {
            if (this.hiddenFlags[i] == 0) {
                this.selected = i;
                break;
            }
        }
        this.updateScroll(false);
    }

    /**
     * reset selects the first shown row and scrolls to the top; then firstVisible moves so that
     * the selected row is among the maxRows shown rows drawn from it.
     */
    public void updateScroll(boolean reset) {
        if (reset) {
            this.firstVisible = 0;
            this.selected = 0;
            while (this.selected < this.itemCount - 1 && this.hiddenFlags[this.selected] != 0) {
                this.selected++;
            }
        }
        if (this.selected < this.firstVisible) {
            this.firstVisible = this.selected;
        }
        while (this.countVisible(this.firstVisible, this.selected) > this.maxRows) {
            this.firstVisible++;
        }
    }
}
