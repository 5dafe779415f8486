package unnamed;

public final class EnemyFormation extends Entity {
	private Point[] positions;	// Formation position recorded for each enemy
	public Walker[] enemies;	// All enemy objects: [row][column] flattened

	public static int moveDelay = 500;		// Base delay between formation moves
	public static int columns = 8;			// Number of columns
	public static int rows = 2;				// Base rows (extra rows added dynamically)
	public static int fireDelay = 40;		// Formation moves between shot attempts
	public static int dropLimit = 20;		// Cap on the shortening of the fire countdown
	public static int speedLevel = 2;		// Horizontal pixels per move

	
	public boolean halted = true;		// When true, the fire countdown is held at its start

	public int cellWidth;		// Width of each enemy cell
	public int cellHeight;		// Height of each enemy cell

	public int halfCellWidth;	// Half cell width (for spacing)
	public int halfCellHeight;	// Half cell height (for spacing)
	
	public static boolean anyAlive = false;	// True if at least one enemy is active

	public boolean movingLeft = false;	// True = moving left, false = moving right
	public int fireCountdown = fireDelay;	// Moves until next chaser selection
	public int dropCount = 0;			// Shots so far; shortens the next countdown
	public long lastMoveTime;				// Timestamp of last formation move

	public ScorePanel scorePanel = null;	// Score panel for updates
	public ScorePanel bonusPanel = null;	// Panel shown between levels

	public int currentRow = 0;		// Row index used during initial placement
	public int columnCount = 0;		// Number of columns (set by allocate())

	public EnemyFormation(Entity parent) {
		super(parent);
		// The grid has five rows. With rows = 2, fly1 takes rows 0-1, fly2 row 2, fly3 row 3 and
		// lea row 4. A rows value above 2 would index past the 40 slots.
		allocate(EnemyFormation.columns, 5);
	}

	// Initialize formation, position at screen top
	public final boolean attach(GameController controller) {
		super.attach(controller);

		// Position at screen top (y = height/10)
		try {
			moveTo(0, GameController.screenHeight / 10);
		} catch (ArithmeticException e) {
		}

		// Load sprite frames
		Frame[] fly1Idle = new Frame[3];
		Frame[] fly2Idle = new Frame[3];
		Frame[] fly3Idle = new Frame[3];
		Frame[] fly1Dive = new Frame[3];
		Frame[] fly2Dive = new Frame[3];
		Frame[] fly3Dive = new Frame[3];
		Frame[] fly1Turn = new Frame[7];
		Frame[] fly2Turn = new Frame[7];
		Frame[] fly3Turn = new Frame[7];
		Frame[] leaDive = new Frame[3];
		Frame[] leaIdle = new Frame[3];
		Frame[] leaTurn = new Frame[7];
		Frame[] explosionFrames = new Frame[4];

		// Load idle frames
		for (int i = 0; i < fly1Idle.length; i++) {
			// Frame numbers are 1-based, so fly1_1 through fly1_3.
			String suffix = "_" + (i + 1);
			fly1Idle[i] = SpriteSheet.getFrame("fly1" + suffix);
			fly2Idle[i] = SpriteSheet.getFrame("fly2" + suffix);
			fly3Idle[i] = SpriteSheet.getFrame("fly3" + suffix);
		}

		// Load turn frames
		fly1Turn[0] = SpriteSheet.getFrame("fly-fly1_1");
		fly2Turn[0] = SpriteSheet.getFrame("fly-fly2_1");
		fly3Turn[0] = SpriteSheet.getFrame("fly-fly3_1");
		leaTurn[0] = SpriteSheet.getFrame("fly_lea_1");
		fly1Turn[1] = SpriteSheet.getFrame("fly-fly1_2");
		fly2Turn[1] = SpriteSheet.getFrame("fly-fly2_2");
		fly3Turn[1] = SpriteSheet.getFrame("fly-fly3_2");
		leaTurn[1] = SpriteSheet.getFrame("fly_lea_2");
		fly1Turn[2] = SpriteSheet.getFrame("fly-fly1_3");
		fly2Turn[2] = SpriteSheet.getFrame("fly-fly2_3");
		fly3Turn[2] = SpriteSheet.getFrame("fly-fly3_3");
		leaTurn[2] = SpriteSheet.getFrame("fly_lea_3");
		fly1Turn[3] = SpriteSheet.getFrame("fly-fly1_1_dn");
		fly2Turn[3] = SpriteSheet.getFrame("fly-fly2_1_dn");
		fly3Turn[3] = SpriteSheet.getFrame("fly-fly3_1_dn");
		leaTurn[3] = SpriteSheet.getFrame("fly_lea_1_dn");
		fly1Turn[4] = SpriteSheet.getFrame("fly-fly1_2_dn");
		fly2Turn[4] = SpriteSheet.getFrame("fly-fly2_2_dn");
		fly3Turn[4] = SpriteSheet.getFrame("fly-fly3_2_dn");
		leaTurn[4] = SpriteSheet.getFrame("fly_lea_2_dn");
		fly1Turn[5] = SpriteSheet.getFrame("fly-fly1_3_dn");
		fly2Turn[5] = SpriteSheet.getFrame("fly-fly2_3_dn");
		fly3Turn[5] = SpriteSheet.getFrame("fly-fly3_3_dn");
		leaTurn[5] = SpriteSheet.getFrame("fly_lea_3_dn");
		fly1Turn[6] = SpriteSheet.getFrame("fly-fly1_4");
		fly2Turn[6] = SpriteSheet.getFrame("fly-fly2_4");
		fly3Turn[6] = SpriteSheet.getFrame("fly-fly3_4");
		leaTurn[6] = SpriteSheet.getFrame("fly_lea_4");

		// Load dive frames
		fly1Dive[0] = SpriteSheet.getFrame("fly-fly1_4");		
		fly2Dive[0] = SpriteSheet.getFrame("fly-fly2_4");
		fly3Dive[0] = SpriteSheet.getFrame("fly-fly3_4");
		leaDive[0] = SpriteSheet.getFrame("fly_lea_4");
		fly1Dive[1] = SpriteSheet.getFrame("fly-fly1_2");		
		fly2Dive[1] = SpriteSheet.getFrame("fly-fly2_2");
		fly3Dive[1] = SpriteSheet.getFrame("fly-fly3_2");
		leaDive[1] = SpriteSheet.getFrame("fly_lea_1_mr");
		fly1Dive[2] = SpriteSheet.getFrame("fly-fly1_2_mr");
		fly2Dive[2] = SpriteSheet.getFrame("fly-fly2_2_mr");
		fly3Dive[2] = SpriteSheet.getFrame("fly-fly3_2_mr");
		leaDive[2] = SpriteSheet.getFrame("fly_lea_1");

		// Load lea idle frames
		for (int i = 0; i < leaIdle.length; i++) {
			String suffix = String.valueOf(i + 1);
			// The first lea idle frame has no number, giving fly_lea, fly_lea2, fly_lea3.
			if (i == 0) {
				suffix = "";
			}
			leaIdle[i] = SpriteSheet.getFrame("fly_lea" + suffix);
		}

		// Load explosion frames for all enemy types
		for (int i = 0; i < explosionFrames.length; i++) {
			explosionFrames[i] = SpriteSheet.getFrame("exp-enemy_" + (i + 1));
		}

		// Cache cell dimensions
		cellWidth = fly1Idle[0].width;
		cellHeight = fly1Idle[0].height;
		// Cells are spaced 1.5 cells apart; a 16 px cell gives a 24 px pitch.
		this.halfCellWidth = cellWidth >> 1;
		halfCellHeight = cellHeight >> 1;

		// Size formation bounds (columns x (4+rows) cell grid)
		setBounds(0, 0, columns * (cellWidth + this.halfCellWidth), (4 + rows) * (cellHeight + halfCellHeight));

		// Create enemies column by column
		int phase = 0;		// Animation phase, advanced per column
		
		for (int column = 0; column < columns; column++) {
			// fly1 rows
			for (int row = 0; row < rows; row++) {
				currentRow = row;
				Walker walker = new Walker(this, fly1Idle, explosionFrames, fly1Dive, fly1Turn);
				walker.attach(controller);
				walker.speed = 30;
				try {
					// Row 0 sits lowest. With rows = 2, fly1 is at pitches 5 and 4, fly2 at 3,
					// fly3 at 2 and lea at 1.
					walker.moveTo((cellWidth + this.halfCellWidth) * column, (3 + rows - row) * (cellHeight + halfCellHeight));
				} catch (ArithmeticException e) {
				}
				// A false result from setFrame wraps the phase to 0 and retries.
				if (!walker.setFrame(phase)) {
					phase = 0;
					walker.setFrame(phase);
				}
				place(walker, column);
			}
			// nextRow() advances currentRow, so each enemy type keeps its own grid row even in
			// columns where it is absent.
			nextRow();

			// fly2 (columns 1-6 only)
			if (column != 0 && column != 7) {
				Walker walker = new Walker(this, fly2Idle, explosionFrames, fly2Dive, fly2Turn);
				walker.attach(controller);
				walker.speed = 40;
				try {
					walker.moveTo((cellWidth + this.halfCellWidth) * column, (1 + rows) * (cellHeight + halfCellHeight));
				} catch (ArithmeticException e) {
				}
				if (!walker.setFrame(phase)) {
					phase = 0;
					walker.setFrame(phase);
				}
				place(walker, column);
			}
			nextRow();

			// fly3 (columns 2-5 only)
			if (column != 0 && column != 1 && column != 6 && column != 7) {
				Walker walker = new Walker(this, fly3Idle, explosionFrames, fly3Dive, fly3Turn);
				walker.attach(controller);
				walker.speed = 50;
				try {
					walker.moveTo((cellWidth + this.halfCellWidth) * column, rows * (cellHeight + halfCellHeight));
				} catch (ArithmeticException e) {
				}
				if (!walker.setFrame(phase)) {
					phase = 0;
					walker.setFrame(phase);
				}
				place(walker, column);
			}
			nextRow();

			// lea (columns 3 and 4 only)
			if (column == 3 || column == 4) {
				Walker walker = new Walker(this, leaIdle, explosionFrames, leaDive, leaTurn);
				walker.attach(controller);
				walker.speed = 60;
				try {
					walker.moveTo((cellWidth + this.halfCellWidth) * column, (rows - 1) * (cellHeight + halfCellHeight));
				} catch (ArithmeticException e) {
				}
				place(walker, column);
			}

			// Each column starts one frame later, so neighbouring columns animate out of step.
			phase++;
		}

		active = true;
		return true;
	}

	// Draw all enemies
	public final void render() {
		if (active) {
			for (int i = 0; i < enemyCount(); i++) {
				Entity enemy;
				if ((enemy = enemyAtIndex(i)) != null) {
					enemy.render();
				}
			}
		}
	}

	// Handle formation movement, shooting, and level progression
	public final void update() {
		// Move individual enemies (sprite animation)
		for (int i = 0; i < enemyCount(); i++) {
			Entity enemy;
			if ((enemy = enemyAtIndex(i)) != null) {
				enemy.update();
			}
		}

		// The per-enemy update above still runs while paused; only formation stepping, respawn and
		// firing stop.
		if (!GameController.isDisposed()) {
			if (GameController.isPaused()) {
				return; // Skip repositioning if game is paused
			}
			// Respawn if no enemies remain and none are animating
			// (Note: checks parent Stage.ship via getParent() cast to Stage)
			if (!anyAlive && !((Stage)getParent()).ship.levelIntro
					&& !((Stage)getParent()).ship.panel.newLevel && !((Stage)getParent()).ship.dying
					&& ((Stage)getParent()).ship.active) {
				showLevelScreen();

				// Speed up the formation
				if (moveDelay > 300) {
					moveDelay -= 50;
				} else if (moveDelay > 200) {
					moveDelay -= 25;
				}

				// Adjust fire parameters based on level
				if (fireDelay > 30) {
					fireDelay -= 4;
					dropLimit--;
				} else if (fireDelay > 20) {
					fireDelay -= 4;
					dropLimit -= 2;
				} else if (fireDelay > 10) {
					fireDelay -= 2;
					dropLimit--;
				}

				// This applies from the second cleared level, when fireDelay is 32; after the
				// first clear it is still 36.
				if (fireDelay < 36) {
					speedLevel = 3;
				}

				resetRows(true);
				return;
			}

			// Wait until the move delay has passed
			if ((moveDelay * 100) / GameController.screenWidth - (System.currentTimeMillis() - lastMoveTime) > 0) {
				return;
			}

			// Horizontal formation movement with bounds checking
			int x = getPosition().posX;
			int y = getPosition().posY;
			lastMoveTime = System.currentTimeMillis();

			int newX;
			if (!movingLeft) {
				newX = x + speedLevel;
			} else {
				newX = x - speedLevel;
			}

			// An ArithmeticException from moveTo is treated as hitting the stage edge. x is then
			// clamped and the direction flips.
			try {
				moveTo(newX, y);
			} catch (ArithmeticException e) {
				// Boundary hit: change direction and clamp to stage
				try {
					Rect stageBounds = getParent().bounds;
					// The left clamp offsets by bounds.left, which fitBounds sets to the leftmost
					// active enemy.
					if (newX < stageBounds.left) {
						newX = stageBounds.left - super.bounds.left;
					}
					if (newX + super.bounds.width > stageBounds.width) {
						newX = stageBounds.width - super.bounds.width;
					}
					try {
						moveTo(newX, y);
					} catch (ArithmeticException ex) {
					}
				} catch (NullPointerException npe) {
				}
				movingLeft = !movingLeft;
			}

			// Advance every enemy's animation frame
			for (int i = 0; i < enemyCount(); i++) {
				Walker walker;
				if ((walker = enemyAtIndex(i)) != null) {
					walker.nextFrame();
				}
			}

			// Handle firing countdown and chaser selection
			if (!halted) {
				if (!((Stage)getParent()).ship.levelIntro && !((Stage)getParent()).ship.panel.newLevel) {
					fireCountdown--;
					if (fireCountdown <= 0) {
						chooseShooter();
						// Each shot shortens the next countdown by one: 40, 39, 38 and so on. The
						// shortest gap is fireDelay - dropLimit, which is 20 at the start and 2
						// once the delays bottom out.
						fireCountdown = fireDelay - dropCount++;
						if (dropCount > dropLimit) {
							dropCount = dropLimit;
							return;
						}
					}
				}
			} else {
				fireCountdown = fireDelay;
			}
		}
	}

	// Select one enemy to fire, preferring enemies on the side with more space
	private void chooseShooter() {
		int width = getPosition().posX;
		int availableWidth = GameController.screenWidth - super.bounds.width - width;
		Walker selectedEnemy = null;

		// x is the space left of the formation and availableWidth the space to its right. For
		// example, x 100 on a 240 screen with width 120 leaves 20 on the right, so the left
		// columns are scanned.
		if (width > availableWidth) {
			// Left side has more space: prefer leftmost enemies as shooters
			for (int col = 0; col < columnCount && selectedEnemy == null; col++) {
				// maxRow() is 5 for 40 slots, one past the last row. enemyAtIndex returns null
				// there.
				for (int row = maxRow(); row >= 0; row--) {
					Walker enemy;
					if ((enemy = enemyAt(col, row)) != null) {
						if (enemy.active && !enemy.chasing && !enemy.retreating) {
							// The scan continues down to row 0, so the pick is the eligible enemy
							// with the lowest row index in the first column that has one.
							selectedEnemy = enemy;
						}
					}
				}
			}
		} else {
			// Right side has more space: prefer rightmost enemies as shooters
			for (int col = columnCount - 1; col >= 0 && selectedEnemy == null; col--) {
				for (int row = maxRow(); row >= 0; row--) {
					Walker enemy;
					if ((enemy = enemyAt(col, row)) != null) {
						if (enemy.active && !enemy.chasing && !enemy.retreating) {
							selectedEnemy = enemy;
						}
					}
				}
			}
		}

		if (selectedEnemy != null) {
			selectedEnemy.startChase();
		}
	}

	// Fit collision bounds to occupied positions of active enemies
	public final void fitBounds() {
		Rect bounds = super.bounds;
		int maxX = 0;
		int minX = bounds.width;
		int maxY = 0;
		int minY = bounds.height;
		int firstWidth = 0;
		int firstHeight = 0;
		anyAlive = false;

		for (int i = 0; i < enemyCount(); i++) {
			Walker walker;
			if ((walker = enemyAtIndex(i)) != null) {
				// Enemy size comes from the first non-null enemy, whether active or not.
				if (firstWidth == 0 && firstHeight == 0) {
					firstWidth = walker.bounds.width;
					firstHeight = walker.bounds.height;
				}
				if (walker.active) {
					anyAlive = true;
					Point pos;
					if (!walker.chasing) {
						// On formation: use formation-relative position
						boolean wasDetached = super.detached;
						walker.detached = true;
						pos = walker.getPosition();
						walker.detached = wasDetached;
					} else {
						// Chasing: use current screen position
						pos = walker.getSlot();
					}

					int px = pos.posX;
					int py = pos.posY;

					// Update min/max bounds
					if (px > maxX) maxX = px;
					if (px < minX) minX = px;
					if (py > maxY) maxY = py;
					if (py < minY) minY = py;
				}
			}
		}

		// With no active enemy, the bounds stay as they were.
		if (anyAlive) {
			setBounds(minX, minY, maxX + firstWidth, maxY + firstHeight);
		}
	}

	// Return all enemies to formation (end chase, reset animation)
	public final void resetRows(boolean activate) {
		try {
			moveTo(0, GameController.screenHeight / 10);
			setBounds(0, 0, columns * (cellWidth + this.halfCellWidth), (4 + rows) * (cellHeight + halfCellHeight));
		} catch (ArithmeticException e) {
		}
		anyAlive = false;

		for (int i = 0; i < enemyCount(); i++) {
			Walker walker;
			if ((walker = enemyAtIndex(i)) != null) {
				// stopChase() is called only for enemies with a recorded formation position.
				if (positions[i] != null && walker.chasing) {
					walker.stopChase();
				}
				if (activate) {
					walker.active = true;
				}
				walker.retreating = false;
				walker.turning = false;
				walker.bullet.reset();
				if (walker.active) {
					anyAlive = true;
				}
			}
		}
	}

	// Reset formation to start-of-level state
	public final void reset() {
		halted = true;
		resetRows(true);
		moveDelay = 500;
		fireDelay = 40;
		dropLimit = 20;
		speedLevel = 2;
		advanceLevel();
	}

	// Hold or release the fire countdown
	public final void setPaused(boolean paused) {
		halted = paused;
	}

	// Add points to parent score panel
	public final void addScore(int points) {
		if (scorePanel != null) {
			scorePanel.addScore(points);
		}
	}

	// Get current score from parent score panel
	public final int getScore() {
		if (scorePanel != null) {
			return scorePanel.score;
		} else {
			return 0;
		}
	}

	private void showLevelScreen() {
		if (bonusPanel != null) {
			bonusPanel.showLevelScreen();
		}
	}

	private void advanceLevel() {
		if (bonusPanel != null) {
			bonusPanel.advanceLevel();
		}
	}

	// Allocate enemy grid arrays: rows * columns layout
	private void allocate(int newColumns, int newRows) {
		enemies = new Walker[newColumns * newRows];
		positions = new Point[newColumns * newRows];
		for (int i = 0; i < enemies.length - 1; i++) {
			enemies[i] = null;
			positions[i] = null;
		}
		columnCount = newColumns;
	}

	// Place enemy at grid position (column, currentRow)
	private void place(Walker enemy, int column) {
		enemies[columnCount * currentRow + column] = enemy;
		enemy.detached = true;
		// detached is raised only while reading, so positions[] holds the formation-relative spot.
		// The walker ends with detached false.
		positions[columnCount * currentRow + column] = new Point(enemy.getPosition().posX, enemy.getPosition().posY);
		enemy.detached = false;
	}

	private void nextRow() {
		currentRow++;
	}

	private Walker enemyAt(int column, int row) {
		return enemyAtIndex(column + row * columnCount);
	}

	private Walker enemyAtIndex(int index) {
		// Indexes at or past the end return null; negative ones are not guarded.
		if (index >= enemyCount()) return null;
		return enemies[index];
	}

	private int enemyCount() {
		return enemies.length;
	}

	private int maxRow() {
		return enemyCount() / columnCount;
	}
}
