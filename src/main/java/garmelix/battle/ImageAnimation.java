/*
 * Plays a one-shot strip animation of square frames laid side by side, drawing one frame and
 * advancing per draw call and playing a sound on the first frame.
 */
package garmelix.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import garmelix.audio.SoundManager;

public final class ImageAnimation extends Effect {
    private short currentFrame;
    private Image image;
    private short frameCount;
    private short frameWidth;
    private short x;
    private short y;

    public ImageAnimation(Battle battle, Image animationImage, short startX, short startY) {
        super(battle);
        this.currentFrame = (short)0;
        this.image = animationImage;
        this.frameWidth = (short)GameCanvas.imageHeight(this.image);
        // Frames are as wide as the image is tall: a 120x24 strip gives 5 frames.
        this.frameCount = (short)(GameCanvas.imageWidth(this.image)/this.frameWidth);
        this.x = startX;
        this.y = startY;
    }

    @Override
    final void draw(Graphics graphics) {
        if (this.currentFrame < this.frameCount) {
            // Each frame is centred in a 27-pixel cell: frame width 21 draws 3 pixels right of x.
            GameCanvas.drawRegion(graphics, this.image, this.frameWidth*this.currentFrame, 0, this.frameWidth, GameCanvas.imageHeight(this.image), 0, this.x + (27 - this.frameWidth)/2, this.y, 0);
            if (this.currentFrame == 0) {
                SoundManager.getInstance().playSound((byte)9);
            }
        }
        this.currentFrame++;
    }

    @Override
    final boolean isDone() {
        // Once frames run out the base check still answers false once, so one more draw passes
        // before the effect reports done.
        if (this.image == null || this.currentFrame >= this.frameCount) {
            return super.isDone();
        }
        return false;
    }

    @Override
    final void update() {
    }
}
