/*
 * A shot that fire places centred just below its parent before activating it. On each update after
 * that, it moves down by twice its own height, at most once per cooldownMillis. After every step
 * it asks the owning Stage to resolve collisions, and it stops when it is hit or goes past the
 * bottom of the screen. Because it is detached, its position is absolute and moveTo skips the
 * parent-bounds check. stop and reset return it to idle so fire can reuse it.
 */
package unnamed;

public final class Bullet extends Entity {

    private int     bulletX,
                    bulletY;
    
    private Stage   stage   = null;

    private boolean fired   = false;

    private Frame   sprite;

    /**
     * A quarter of EnemyFormation.moveDelay, fixed when the class is initialized. A moveDelay of
     * 400 would give 100 ms.
     */
    private static final long cooldownMillis = (EnemyFormation.moveDelay >> 2);
    private long              lastMoveMillis;

    public Bullet(Entity parent) {
        super(parent);
    }

    public final boolean attach(GameController screen) {
        super.attach(screen);
        
        sprite = SpriteSheet.getFrame("bullet");

        this.setBounds(
            0, 0,
            sprite.width, sprite.height
        );

        // Detached makes getPosition return the stored position as screen coordinates.
        this.active = false;
        this.detached = true;

        return true;
    }

    public final void render() {
        // Drawn only while both active and fired are set.
        if (this.active && fired) {
            Painter.placeSprite(sprite, this.getPosition().posX, this.getPosition().posY);
        }
    }

    public final void stop() {
        this.active = false;
        this.fired = false;
    }

    public final void reset() {
        this.bulletY = 0;
        this.bulletX = 0;

        this.lastMoveMillis = 0;

        this.stop();
    }

    /**
     * Steps at most once per cooldownMillis, moving down by twice its height, until bulletY
     * reaches screenHeight. Nothing moves after disposal or while GameController.isPaused() is
     * true.
     */
    public final void update() {
        if (!GameController.isDisposed()) {
            if (GameController.isPaused()) {
                return;
            }

            if (this.active && fired) {
                try {
                    // Once bulletY reaches screenHeight, the shot stops instead of moving.
                    if (bulletY < GameController.screenHeight) {
                        if (System.currentTimeMillis() - lastMoveMillis < cooldownMillis) {
                            return;
                        }

                        if (GameController.isPaused()) {
                            return;
                        }

                        try {
                            // The new position is applied before the collision test, so the test
                            // sees where the shot is now.
                            this.moveTo(this.bulletX, this.bulletY, stage);
                            this.stage.resolveCollisions(this);

                            if(!this.active) {
                                this.stop();
                            }
                        } catch (ArithmeticException e) {}

                        // With a height of 8, each step moves the shot 16 px down.
                        bulletY += this.bounds.height << 1;
                            
                        lastMoveMillis = System.currentTimeMillis();
                    } else {
                        this.stop();
                    }
                } catch(NullPointerException e) {}
            }
        }
    }

    public final void fire() {
        // Ignored while the shot is already active or in flight.
        if (!this.active) {
            if (this.fired) {
                return;
            }
        
            this.fired = true;
            
            Point parentPosition = this.getParent().getPosition();

            int parentWidth = this.getParent().bounds.width;
            int parentHeight = this.getParent().bounds.height;
            int selfHeight = this.bounds.height;

            bulletX = parentPosition.posX + (parentWidth >> 1) - (this.bounds.width >> 1);
            // Example: parent at (40,20), size 16x10, and a 4x8 bullet give x=40+8-2=46 and
            // y=20+8+10=38, which leaves a gap one bullet tall below the parent.
            bulletY = parentPosition.posY + selfHeight + parentHeight;
            
            // The stage is three parents up; a different tree shape fails this cast.
            this.stage = (Stage) this.getParent().getParent().getParent();

            this.active = true;
        }
    }
    
}
