/*
 * The root entity of a round. It owns a score panel, a player ship and an enemy formation in
 * entities, and attaches, resets, updates and renders them in that order. A separate collidables
 * list, filled only by addEntity, is read only by resolveCollisions. That method builds the shot's
 * absolute rectangle and compares it with each eligible active collidable; on the first overlap it
 * stops both and returns. The stage's bounds are the screen size at construction time.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class Stage extends Entity {

    public Vector entities,
                  collidables;

    public EnemyFormation formation = null;
    public PlayerShip ship = null;

    public Stage() {
        entities = new Vector();
        collidables = new Vector();

        // Insertion order sets the order of update and render each frame, so the panel goes first.
        ScorePanel panel = new ScorePanel(this);
        entities.addElement(panel);

        // The ship and the formation both get the same panel for scoring.
        ship = new PlayerShip(this);

        ship.panel = panel;
        entities.addElement(ship);

        formation = new EnemyFormation(this);

        formation.bonusPanel = panel;
        formation.scorePanel = panel;

        entities.addElement(formation);

        // The screen size is read once here; later changes to GameController's size are not picked
        // up.
        this.setBounds(new Rect(0, 0,
            GameController.screenWidth,
            GameController.screenHeight
        ));
    }

    /**
     * Children are attached first. Until this runs, active stays false, so update and render do
     * nothing.
     */
    public final boolean attach(GameController screen) {
        super.attach(screen);
        
        Enumeration entity = entities.elements();

        while (entity.hasMoreElements()) {
            ((Entity)entity.nextElement()).attach(screen);
        }

        this.active = true;

        return true;
    }

    /**
     * Resets the children only; active keeps its value.
     */
    public final void reset() {
        Enumeration entity = entities.elements();

        while (entity.hasMoreElements()) {
            ((Entity)entity.nextElement()).reset();
        }
    }

    public final void update() {
        if(!this.active) return;

        Enumeration entity = entities.elements();

        while (entity.hasMoreElements()) {
            ((Entity)entity.nextElement()).update();
        }
    }

    public final void render() {
        if(!this.active) return;

        Enumeration entity = entities.elements();

        while (entity.hasMoreElements()) {
            ((Entity)entity.nextElement()).render();
        }
    }
    
    /**
     * Adds only to collidables; the stage never updates or renders these entities.
     */
    public final void addEntity(Entity entity) {
        this.collidables.addElement(entity);
    }

    public final void resolveCollisions(Entity bullet) {
        if(!bullet.active) return;

        Enumeration intruder = this.collidables.elements();

        while (intruder.hasMoreElements()) {
            Entity entity = (Entity)intruder.nextElement();

            // The shot may itself be in collidables.
            if (bullet == entity) {
                continue;
            }

            try {
                // Skipped targets: the shooter itself, its siblings, any Walker for a Bullet, an
                // exploding Walker for a Cannon, and the PlayerShip for a Bullet while exploding. A
                // missing parent throws, and that is caught, so the target is still tested.
                if( bullet.getParent() == entity || 
                    bullet.getParent() == entity.getParent() || 
                    (bullet instanceof Bullet && entity instanceof Walker) ||
                    (bullet instanceof Cannon && entity instanceof Walker && ((Walker)entity).exploding) ||
                    (bullet instanceof Bullet && entity instanceof PlayerShip && ((PlayerShip)entity).exploding)
                ) {
                    continue;
                }
            } catch (NullPointerException e) {}

            // Inactive targets are skipped only after the filter above.
            if(!entity.active) continue;

            Rect    rect1   = new Rect(), 
                    rect2   = new Rect();

            rect1.copyFrom(bullet.bounds);
            Point pos1 = bullet.getPosition();

            // Absolute rectangle: the bounds offset plus the position, with the size unchanged.
            // Bounds (0,0,4,8) at (46,38) give left 46 and top 38, 4x8.
            rect1.left = pos1.posX + rect1.left;
            rect1.top  = pos1.posY + rect1.top;

            rect2.copyFrom(entity.bounds);
            Point pos2 = entity.getPosition();
            
            rect2.left = pos2.posX + rect2.left;
            rect2.top  = pos2.posY + rect2.top;

            Rect inter = rect1.intersect(rect2);

            if(!inter.isEmpty()) {
                bullet.stop();
                entity.stop();

                // Returning here means one shot hits at most one target per step.
                return;
            }
        }
    }

}
