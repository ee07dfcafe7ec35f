/*
 * Holds the state of one animated sprite: its images, a FrameData whose frames table lists
 * sequences of frame numbers, the collision and hit boxes for each frame, and a style. setStyle
 * loads placement, size and a hit rate for a type and restarts sequence 0 through setFrame. The
 * indices array tracks the shown frame, the current sequence and the position within that
 * sequence, and the box getters return the entries for the shown frame.
 */
import javax.microedition.lcdui.Image;

public final class SpriteState {
    public int type;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int minOffset;
    public int maxOffset;
    public int slot;
    public int hitRate;
    public int wanderOffset;
    public int timer;
    public boolean active = true;
    public byte wanderDirection;
    public FrameData data;
    public byte[][] collisionBoxes;
    public byte[][] hitBoxes;
    public int[] order;
    /**
     * Entry 0 is the frame shown, entry 1 the sequence number, entry 2 the step within that
     * sequence, and entry 3 is reset to 0 along with the step.
     */
    public int[] indices = new int[4];
    /**
     * Field initialisers run in order, so this reads indices[0] right after the array is made,
     * when it is still 0.
     */
    public int loopStep = this.indices[0];
    public boolean cycleDone;
    public Image[] images;
    public int state = 0;

    public SpriteState() {
    }

    public SpriteState(Image[] images, FrameData data) {
        // Starts as the identity order: three images give {0, 1, 2}.
        this.order = new int[images.length];
        for (int i = 0; i < images.length; i++) {
            this.order[i] = i;
        }
        this.images = images;
        this.data = data;
        // The collision and hit box tables are shared with the FrameData, not copied.
        this.collisionBoxes = data.collisionBoxes;
        this.hitBoxes = data.hitBoxes;
    }

    /**
     * Types 0–7 centre the sprite and set its height. Types 8–15 set an offset range and leave x
     * and height as they were. Any other type changes only the offset and type. Every type restarts
     * sequence 0.
     */
    public final void setStyle(int type) {
        this.type = type;
        this.wanderOffset = 0;
        switch (type) {
            case 0:
                this.posX = SoccerCanvas.screenWidth / 2;
                this.width = 3;
                this.height = 7;
                this.hitRate = 70;
                break;
            case 1:
                this.posX = SoccerCanvas.screenWidth / 2;
                this.width = 4;
                this.height = 6;
                this.hitRate = 75;
                break;
            case 2:
                this.posX = SoccerCanvas.screenWidth / 2;
                this.width = 3;
                this.height = 7;
                this.hitRate = 80;
                break;
            case 3:
                this.posX = SoccerCanvas.screenWidth / 2;
                this.width = 2;
                this.height = 8;
                this.hitRate = 75;
                break;
            case 4:
                this.posX = SoccerCanvas.screenWidth / 2;
                this.width = 5;
                this.height = 5;
                this.hitRate = 70;
                break;
            case 5:
                this.posX = SoccerCanvas.screenWidth / 2;
                this.width = 3;
                this.height = 6;
                this.hitRate = 80;
                break;
            case 6:
            case 7:
                this.posX = SoccerCanvas.screenWidth / 2;
                this.width = 3;
                this.height = 5;
                // Types 6 and 7 share a shape and differ only in hit rate: 85 for type 6, 90 for
                // type 7.
                this.hitRate = type == 6 ? 85 : 90;
                break;
            case 8:
                this.width = 4;
                this.minOffset = -8;
                this.maxOffset = 8;
                this.hitRate = 65;
                break;
            case 9:
                this.width = 5;
                this.minOffset = -10;
                this.maxOffset = 10;
                this.hitRate = 60;
                break;
            case 10:
                this.width = 3;
                this.minOffset = -6;
                this.maxOffset = 6;
                this.hitRate = 70;
                break;
            case 11:
                this.width = 4;
                this.minOffset = -8;
                this.maxOffset = 8;
                this.hitRate = 70;
                break;
            case 12:
                this.width = 3;
                this.minOffset = -6;
                this.maxOffset = 6;
                this.hitRate = 75;
                break;
            case 13:
                this.width = 4;
                this.minOffset = -8;
                this.maxOffset = 8;
                this.hitRate = 75;
                break;
            case 14:
                this.width = 5;
                this.minOffset = -10;
                this.maxOffset = 10;
                this.hitRate = 75;
                break;
            case 15:
                this.width = 5;
                this.minOffset = -10;
                this.maxOffset = 10;
                this.hitRate = 80;
                break;
        }
        setFrame(0);
    }

    private int currentFrame() {
        // The frame number chosen by loadFrame, used to index the box tables.
        return this.indices[0];
    }

    public final byte[] getCollisionBox() {
        // Returns the stored row for the shown frame, so the table needs an entry for every frame
        // a sequence can name.
        return this.collisionBoxes[currentFrame()];
    }

    public final byte[] getHitBox() {
        return this.hitBoxes[currentFrame()];
    }

    public final void setFrame(int frame) {
        loadFrame(frame, true);
    }

    private void loadFrame(int frame, boolean force) {
        // Asking for the sequence already playing does nothing unless force is set. setFrame
        // always forces, so it rewinds even the current sequence to its first step.
        if (frame != this.indices[1] || force) {
            this.indices[1] = frame;
            this.indices[3] = 0;
            this.indices[2] = 0;
            // The first entry of the selected sequence names the frame to show
            this.indices[0] = this.data.frames[this.indices[1]][this.indices[2] << 1] & 255;
            this.cycleDone = false;
        }
    }
}
