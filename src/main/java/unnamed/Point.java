package unnamed;

/**
 * A mutable integer x/y pair used for entity positions. set copies another point's coordinates,
 * and toString formats the pair for display.
 */
public final class Point {

    public int posX = 0;
    public int posY = 0;

    public Point() {
        this.posX = 0;
        this.posY = 0;
    }

    public Point(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public final void set(Point point) {
        this.posX = point.posX;
        this.posY = point.posY;
    }

    public final String toString() {
        return "x: " + this.posX +
            " y: " + this.posY;
    }

}
