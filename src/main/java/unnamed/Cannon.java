/*
 * A shot that fire places centred just above its parent; fire also plays a sound clip and starts
 * an animation. On each update after that it moves up by twice its own height, at most every 30
 * ms. After every step it asks the parent's parent Stage to resolve collisions. Its sprite goes
 * from the two firing frames to the plain frame, and it stops on a hit or once shotY is no longer
 * positive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Cannon extends Entity {

    private int     shotX,
                    shotY;
    
    private Stage   stage;

    private Frame   frames[];
    private int     frameIndex    = 0;

    /**
     * These are static, so every Cannon shares them, and a reset of one clears lastShotMillis for
     * all.
     */
    private static long  lastFrameMillis,
                         lastShotMillis;

    private boolean firing       = false;

    public Cannon(Entity parent) {
        super(parent);
    }

    public final boolean attach(GameController screen) {
        super.attach(screen);
        
        // Index 0 is the plain bullet frame; indexes 1 and 2 are the firing frames.
        frames = new Frame[3];

        frames[0] = SpriteSheet.getFrame("bullet");
        frames[1] = SpriteSheet.getFrame("bullet-fire_1");
        frames[2] = SpriteSheet.getFrame("bullet-fire_2");

        this.setBounds(
            0, 0,
            frames[0].width, frames[0].height
        );

        this.active = false;
        this.detached = true;

        return true;
    }

    public final void render() {
        if (this.active && firing) {
            Painter.placeSprite(frames[frameIndex], this.getPosition().posX, this.getPosition().posY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void stop() {
        this.active = false;
        this.firing = false;
    }

    public final void reset() {
        this.shotY = 0;
        this.shotX = 0;

        lastShotMillis = 0;

        this.stop();
    }

    public final void update() {
        if (!this.active || !firing) {
            return;
        }

        if (GameController.isPaused()) {
            return;
        }

        // Example: shotY 10 with height 8 moves the shot at 10, then leaves -6, so the next update
        // stops it.
        if (shotY > 0) {
            if (System.currentTimeMillis() - lastShotMillis < 30) {
                return;
            }

            try {
                this.moveTo(this.shotX, this.shotY, stage);
                this.stage.resolveCollisions(this);

                if(!this.active) {
                    this.stop();
                }
            } catch (ArithmeticException e) {}

            // Frames only advance while frameIndex is nonzero. The sequence is 1, 2, 0, and the
            // plain frame then stays.
            if(System.currentTimeMillis() - lastFrameMillis > 100) {
                if(frameIndex != 0) {
                    frameIndex++;

                    if(frameIndex >= frames.length) {
                        frameIndex = 0;
                    }
                }

                lastFrameMillis = System.currentTimeMillis();
            }

            shotY -= this.bounds.height << 1;

            lastShotMillis = System.currentTimeMillis();
        } else {
            this.stop();
        }
    }

    public final void fire() {
        if (!this.active) {
            if(firing) return;

            try {
                // Any current clip is stopped first, and sound failures do not block the shot.
                GameController.sound.stopCurrent();
                GameController.sound.playClip(1, 1);
            } catch(Exception e) {

            }

            firing = true;
            Point parentPosition = this.getParent().getPosition();

            int parentWidth = this.getParent().bounds.width;
            int selfHeight = this.bounds.height;

            shotX = parentPosition.posX + (parentWidth >> 1) - (this.bounds.width >> 1);
            // Example: parent at (40,100), width 16, and a 4x8 shot give x=46 and y=92, directly
            // above the parent.
            shotY = parentPosition.posY - selfHeight;
            
            // Unlike Bullet, the stage here is only two parents up.
            this.stage = (Stage) this.getParent().getParent();

            frameIndex = 1;

            lastFrameMillis = System.currentTimeMillis();
            
            this.active = true;
        }
    }
    
}
