/*
 * The base class for scene objects. Each entity has a bounds rectangle, a position, an active flag
 * and an optional parent. A position is relative to the parent unless the entity is detached, and
 * getPosition turns it into absolute coordinates by adding each parent's position in turn. moveTo
 * throws ArithmeticException when the moved bounds would not fit inside the parent's bounds.
 * attach stores the GameController; reset and stop do nothing here and are overridden by
 * subclasses.
 */
package unnamed;

public abstract class Entity {

    public Rect     bounds;
    public Point    position;

    /**
     * When detached is true, the position is absolute and moves are never checked against the
     * parent.
     */
    public boolean  active,
                    detached = false;

    public Entity   parent = null;

    public GameController screen = null;

    public abstract void render();

    public abstract void update();

    public Entity() {
        this.bounds = new Rect(0, 0, 0, 0);
        this.position = new Point(0, 0);
        this.active = false;
    }

    public Entity(Entity parent) {
        this();
        this.parent = parent;
    }
    
    public boolean attach(GameController screen) {
        this.screen = screen;

        return true;
    }
    
    public void reset() {
    }

    public void stop() {
    }

    /**
     * This throws rather than returning null; callers such as Stage.resolveCollisions catch the
     * exception.
     */
    public final Entity getParent() throws NullPointerException {
        if (this.parent == null) {
            throw new NullPointerException();
        }

        return this.parent;
    }

    public final GameController getScreen() throws NullPointerException {
        if (this.screen == null) {
            throw new NullPointerException();
        }

        return this.screen;
    }

    public final void setBounds(Rect rect) {
        this.bounds.copyFrom(rect);
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.setBounds(new Rect(x, y, width, height));
    }

    public final void moveTo (Point pos) throws ArithmeticException {
        this.moveTo(pos, this.parent);
    }

    public final void moveTo (Point pos, Entity parent) throws ArithmeticException {
        /*
         * Unless detached, the moved bounds must lie inside the given
         * parent's bounds; otherwise the move is rejected.
         */
        if (parent != null && !this.detached) {
            Rect newBounds = new Rect(pos.posX + bounds.left,
                                      pos.posY + bounds.top,
                                      bounds.width + pos.posX,
                                      bounds.height + pos.posY);

            if (!parent.bounds.contains(newBounds)) {
                throw new ArithmeticException();
            }
        }

        // Reached only when the check passed or was skipped; a rejected move leaves the position
        // unchanged.
        this.position.set(pos);
    }

    public final void moveTo(int posX, int posY, Entity parent) throws ArithmeticException {
        this.moveTo(new Point(posX, posY), parent);
    }

    public final void moveTo(int posX, int posY) throws ArithmeticException {
        this.moveTo(posX, posY, this.parent);
    }

    public final Point getPosition() {
        Point ret;

        // Recursive. Parent at (20,30) and child at (5,5) give (25,35). The detached branch
        // returns the stored Point itself, so changing the result moves the entity.
        if (this.parent != null && !this.detached) {
            ret = new Point(
                this.position.posX + this.parent.getPosition().posX,
                this.position.posY + this.parent.getPosition().posY
            );
        } else {
            ret = this.position;
        }

        return ret;
    }

}
