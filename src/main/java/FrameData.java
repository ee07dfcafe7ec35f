/**
 * One sprite file as SoccerCanvas.loadSprite reads it: the parts table, each frame's boxes and
 * drawn parts, and the animations.
 */
public final class FrameData {
    /**
     * Five entries per part: image slot, source x, source y, width and height.
     */
    public short[] parts;
    /**
     * Per frame, four entries per drawn part: part index, flip bits, x offset and y offset.
     */
    public short[][] partOps;
    /**
     * Per-frame boxes {x1, y1, x2, y2} relative to the sprite's position. mirroredCollisionBoxes
     * mirrors collisionBoxes; mirroredHitBoxes is allocated beside hitBoxes and left empty.
     */
    public byte[][] collisionBoxes;
    public byte[][] mirroredCollisionBoxes;
    public byte[][] hitBoxes;
    public byte[][] mirroredHitBoxes;
    /**
     * Steps per animation.
     */
    public byte[] frameLength;
    /**
     * Per animation, (frame, ticks) pairs.
     */
    public short[][] frames;
}
