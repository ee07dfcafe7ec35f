/*
 * Draws and navigates a grid of text labels or icons laid out in a fixed number of columns, with
 * optional wrapped header text and tips for each cell. The constructors size the grid, count its
 * rows, reset the cursor and call activate. activate makes the new menu the focused one and, when
 * autoLayout is on, centres it on the screen. Each frame the caller runs paint and tick, and
 * handleKey moves the cursor and scroll row and reports a select key to the shared SoccerCanvas
 * listener. Only the focused menu draws a cursor frame around icons.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GridMenu {
    public String[] labels;
    public Image[] icons;
    public int originX;
    public int originY;
    public int visibleRows;
    public int columns;
    /**
     * One listener shared by every menu; notifySelect passes it the menu itself, so the listener
     * can tell which menu fired.
     */
    public static SoccerCanvas listener;
    public int cellWidth;
    public int cellHeight;
    /**
     * Item index counted row by row, so row r, column c is r * columns + c.
     */
    public int cursor = -1;
    /**
     * First grid row drawn at the top of the menu.
     */
    public int scrollRow;
    public int totalRows;
    public boolean enabled = true;
    public String[] header = null;
    /**
     * Turns on automatic scrolling in tick, clipping inside the border, and per-pixel row offsets.
     */
    public boolean scrolling;
    /**
     * Pixel shift within the top row during automatic scrolling, from 0 up to cellHeight - 1.
     */
    public int scrollOffset;
    public int itemCount;
    /**
     * Advances by 70 each paint and returns to 0 past 10000; drives the pulsing highlight colour.
     */
    public int animPhase;
    public static GridMenu focused;
    /**
     * Value 1 centres each label across the full grid width instead of its cell.
     */
    public byte labelMode;
    public int normalColor = 0;
    public boolean visible;
    /**
     * When true, the cursor stops at row and grid edges. When false, moving past an edge jumps to
     * the other end.
     */
    public boolean wrapAround;
    public int gap = 2;
    /**
     * When set, icons go into these rectangles. The arrays are indexed by grid row, not by item.
     */
    public int[] itemX;
    public int[] itemY;
    public int[] itemW;
    public int[] itemH;
    public boolean highlightAnim;
    public boolean autoLayout = true;
    /**
     * Pixels added to scrollOffset on each tick.
     */
    public int scrollStep = 1;
    public String[] tips;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    public GridMenu(String header, String[] labels, int originX, int originY, int visibleRows, int columns, int cellWidth) {
        this.labels = labels;
        // A null label array gives a grid with zero items.
        setup(this.labels == null ? 0 : labels.length, originX, originY, visibleRows, columns);
        this.cellWidth = cellWidth;
        if (header != null) {
            // cellWidth is assigned before this line, so the header wraps to the caller's cell
            // width rather than the default of 35 that setup sets.
            this.header = SoccerCanvas.wrapText(header, computeWidth() - 16);
        }
        reset();
        activate();
    }

    public GridMenu(Image[] icons, int originX, int originY, int visibleRows, int columns) {
        this.icons = icons;
        // icons must not be null here, unlike labels in the other constructor.
        setup(icons.length, originX, originY, visibleRows, columns);
        reset();
        activate();
    }

    private void centerHorizontally() {
        // For example, a 176-pixel screen with four 35-pixel columns gives a width of 148 and
        // originX = (176 - 148) / 2 = 14.
        this.originX = (SoccerCanvas.screenWidth - computeWidth()) / 2;
    }

    private int computeWidth() {
        // Cell area plus 8 pixels of border padding.
        return (this.cellWidth * this.columns) + 2 + 6;
    }

    private int computeHeight() {
        int headerHeight = 0;
        if (this.header != null) {
            headerHeight = this.header.length * 14;
        }
        // Each header line takes 14 pixels, plus 16 pixels of padding above and below the cells.
        return (this.cellHeight * this.visibleRows) + headerHeight + 8 + 8;
    }

    private void setup(int itemCount, int originX, int originY, int visibleRows, int columns) {
        this.originX = originX;
        this.originY = originY;
        this.visibleRows = visibleRows;
        this.columns = columns;
        this.cellWidth = 35;
        this.cellHeight = 19;
        this.itemCount = itemCount;
        // Rounds up. Seven items in 3 columns give 7 / 3 = 2, and 2 * 3 < 7 raises that to 3 rows.
        this.totalRows = itemCount / this.columns;
        if (this.totalRows * this.columns < itemCount) {
            this.totalRows++;
        }
    }

    public final void reset() {
        this.scrollRow = 0;
        this.cursor = 0;
    }

    private void notifySelect(int mode, int index) {
        if (listener != null) {
            listener.onMenuAction(this, index);
        }
    }

    public final void activate() {
        focused = this;
        setActive(true);
    }

    private void setActive(boolean active) {
        if (this.autoLayout) {
            centerHorizontally();
        }
        this.visible = active;
    }

    public final void paint(Graphics graphics) {
        if (!this.visible) {
            return;
        }
        this.animPhase += 70;
        if (this.animPhase > 10000) {
            this.animPhase = 0;
        }
        // Header lines take 14 pixels each plus 2 in the layout, but they are drawn 13 pixels
        // apart.
        int headerHeight = this.header == null ? 0 : (this.header.length * 14) + 2;
        if (this.header != null) {
            graphics.setColor(16777215);
            for (int i = 0; i < this.header.length; i++) {
                graphics.drawString(this.header[i], this.originX + 8, this.originY + (i * 13) + 5, 20);
            }
        }
        if (this.scrolling) {
            // Clips drawing to the inside of the border so rows sliding by scrollOffset do not
            // spill out; the clip is restored to the full screen at the end.
            graphics.setClip(this.originX + 3, this.originY + 3, computeWidth() - 6, computeHeight() - 6);
        }
        for (int row = this.scrollRow; row < this.scrollRow + this.visibleRows; row++) {
            int col = 0;
            while (col < this.columns) {
                int cellX = this.originX + (this.cellWidth * col);
                int cellY = this.originY + (this.cellHeight * (row - this.scrollRow));
                // With 3 columns, row 2 and column 1 give index 7. Cells past the last item are
                // skipped by the length checks below.
                int index = (row * this.columns) + col;
                if (this.icons != null && index < this.icons.length) {
                    if (this.itemX == null) {
                        graphics.setColor(0);
                        // Black cell background, shrunk by gap so neighbouring cells stay apart.
                        graphics.fillRect(cellX + 5, ((cellY + headerHeight) - this.scrollOffset) + 5, this.cellWidth - this.gap, this.cellHeight - this.gap);
                        if (this.icons[index] != null) {
                            // Centres the icon in its cell. A 35-pixel cell and a 20-pixel icon
                            // give an offset of (35 - 20 - 1) / 2 = 7.
                            SoccerCanvas.drawImageDirect(graphics, this.icons[index], (cellX + 5) + (((this.cellWidth - this.icons[index].getWidth()) - 1) / 2), (((cellY + headerHeight) - this.scrollOffset) + 5) + (((this.cellHeight - this.icons[index].getHeight()) - 1) / 2));
                        }
                        if (this.cursor == index && focused == this) {
                            if (this.highlightAnim) {
                                // A dark-to-yellow ramp: animPhase 350 gives 350 % 255 = 95, so
                                // the colour is (95, 95, 0).
                                graphics.setColor(this.animPhase % 255, this.animPhase % 255, 0);
                            } else {
                                graphics.setColor(65280);
                            }
                            graphics.drawRoundRect((cellX + 5) - 1, (((cellY + headerHeight) - this.scrollOffset) + 5) - 1, this.cellWidth, this.cellHeight, 3, 3);
                        }
                    } else {
                        if (this.icons[index] != null) {
                            SoccerCanvas.drawImageDirect(graphics, this.icons[index], this.itemX[row] + (((this.itemW[row] - this.icons[index].getWidth()) - 1) / 2) + 1, this.itemY[row] + ((this.itemH[row] - this.icons[index].getHeight()) / 2) + 1);
                        }
                        if (this.cursor == index && focused == this) {
                            if (this.highlightAnim) {
                                graphics.setColor(this.animPhase % 255, this.animPhase % 255, 0);
                                // With the animated highlight, an outer frame 1 pixel wider on
                                // each side is drawn as well, and the frame below takes the same
                                // colour.
                                graphics.drawRoundRect(this.itemX[row] - 1, this.itemY[row] - 1, this.itemW[row] + 2, this.itemH[row] + 2, 3, 3);
                            } else {
                                graphics.setColor(65280);
                            }
                            graphics.drawRoundRect(this.itemX[row], this.itemY[row], this.itemW[row], this.itemH[row], 3, 3);
                        }
                    }
                }
                if (this.labels != null) {
                    int labelShift = 0;
                    if (this.scrolling) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(16777215);
                    }
                    if (this.labelMode == 1 && index < this.labels.length) {
                        // With labelMode 1, one 35-pixel column and a label 20 pixels wide, the
                        // shift is (35 - 20) / 2 - 5 = 2.
                        labelShift = (((this.cellWidth * this.columns) - SoccerCanvas.stringWidth(this.labels[index], SoccerCanvas.smallFont)) / 2) - 5;
                    }
                    if (this.cursor == index) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(this.normalColor);
                    }
                    // A disabled menu draws every label white, overriding the red used for the
                    // cursor.
                    if (!this.enabled) {
                        graphics.setColor(16777215);
                    }
                    if (this.labelMode == 1 && index < this.labels.length) {
                        labelShift = (((this.cellWidth * this.columns) - SoccerCanvas.stringWidth(this.labels[index], SoccerCanvas.smallFont)) / 2) - 5;
                    }
                    if (index < this.labels.length) {
                        graphics.drawString(this.labels[index], (cellX + 9) + labelShift, ((cellY + headerHeight) - this.scrollOffset) + 5, 20);
                    }
                }
                // The tip for the cursor's cell is drawn 16 pixels above the cell, so tips needs
                // an entry for every index the cursor can reach.
                if (this.cursor == (row * this.columns) + col && this.tips != null) {
                    SoccerCanvas.drawOutlinedText(graphics, this.tips[(row * this.columns) + col], cellX, (cellY + headerHeight) - 16, 0, 16777215);
                }
                col++;
            }
        }
        graphics.setClip(0, 0, SoccerCanvas.screenWidth, SoccerCanvas.screenHeight);
    }

    public final int getSelectedIndex() {
        // Returns -1 for an empty menu or when the cursor sits on an empty cell in the last row,
        // which the right key can reach.
        if (this.itemCount > 0 && this.cursor < this.itemCount) {
            return this.cursor;
        }
        return -1;
    }

    public final void handleKey(int key) {
        if (this.enabled) {
            // A select key is reported before the direction switch, using the index from before
            // any move.
            if (SoccerCanvas.isSelectKey(key) && getSelectedIndex() >= 0) {
                notifySelect(0, getSelectedIndex());
            }
            switch (key) {
                // Right, on the 6 key (code 54) or code -4. It steps one cell, up to the last cell
                // of the last row. If wrapAround is set and the step lands on column 0, it is
                // undone: with 3 columns, cursor 2 goes to 3, then back to 2. The right key never
                // changes scrollRow.
                case -4:
                case 54:
                    if (this.columns > 1) {
                        if (this.cursor < (this.totalRows * this.columns) - 1) {
                            this.cursor += 1;
                            if (this.wrapAround && this.cursor % this.columns == 0) {
                                this.cursor -= 1;
                                return;
                            }
                            return;
                        } else if (!this.wrapAround) {
                            this.cursor = 0;
                            this.scrollRow = 0;
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                // Left, on the 4 key (code 52) or code -3; it mirrors the right key. A step that
                // lands on the last column with wrapAround set is undone.
                case -3:
                case 52:
                    if (this.columns > 1) {
                        if (this.cursor >= 1) {
                            this.cursor -= 1;
                            if (this.wrapAround && this.cursor % this.columns == this.columns - 1) {
                                this.cursor += 1;
                                return;
                            }
                            return;
                        } else if (!this.wrapAround) {
                            // Jumps to the last item and scrolls so the final rows show: 5 rows
                            // with 3 visible give scrollRow 2.
                            this.cursor = this.itemCount - 1;
                            this.scrollRow = Math.max(0, this.totalRows - this.visibleRows);
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                // Down, on the 8 key (code 56) or code -2. A grid with a single row ignores it.
                case -2:
                case 56:
                    if (this.totalRows <= 1) {
                        return;
                    }
                    // Scrolls before the cursor moves, only while rows remain below the view and
                    // the cursor's row is at or past the middle. With 4 visible rows, scrollRow 0
                    // and cursor row 2, 2 >= 4 / 2 holds, so scrollRow becomes 1.
                    if (this.totalRows - this.scrollRow > this.visibleRows && (this.cursor / this.columns) - this.scrollRow >= this.visibleRows / 2) {
                        this.scrollRow += 1;
                    }
                    // Moves down one row unless the cursor is already in the last row.
                    if (this.cursor < (this.totalRows - 1) * this.columns) {
                        this.cursor += this.columns;
                        return;
                    } else if (!this.wrapAround) {
                        this.cursor = 0;
                        this.scrollRow = 0;
                        return;
                    } else {
                        return;
                    }
                // Up, on the 2 key (code 50) or code -1; it mirrors the down key.
                case -1:
                case 50:
                    if (this.totalRows <= 1) {
                        return;
                    }
                    if (this.scrollRow > 0 && (this.cursor / this.columns) - this.scrollRow <= this.visibleRows / 2) {
                        this.scrollRow -= 1;
                    }
                    if (this.cursor >= this.columns) {
                        this.cursor -= this.columns;
                        return;
                    } else if (!this.wrapAround) {
                        // From the top row it jumps to the same column in the last row, then
                        // scrolls to the last page, or to the top if every row fits.
                        this.cursor += (this.totalRows - 1) * this.columns;
                        if (this.visibleRows > this.totalRows) {
                            this.scrollRow = 0;
                            return;
                        } else {
                            this.scrollRow = this.totalRows - this.visibleRows;
                            return;
                        }
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }

    public final void tick() {
        // Automatic scrolling stops once the last page is in view. When the offset reaches a full
        // row height, it resets and the top row advances by one.
        if (this.scrolling && this.scrollRow < this.totalRows - this.visibleRows) {
            this.scrollOffset += this.scrollStep;
            if (this.scrollOffset >= this.cellHeight) {
                this.scrollOffset = 0;
                this.scrollRow++;
            }
        }
    }
}
