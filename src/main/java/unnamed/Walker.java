package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Entity that idles in an EnemyFormation, dives toward the stage's ship while chasing, and plays
 * explosionFrames once when stopped.
 */
public final class Walker extends Entity {

	public Frame explosionFrames[];
	public Frame idleFrames[];
	public Frame diveFrames[];
	public Frame turnFrames[];

	public int stepX = 3;
	public int stepY = 3;

	public int frameIndex = 0;
	public int savedFrameIndex;
	public long lastFrameTime;

	public boolean exploding = false;

	public int turnIndex = 0;
	public boolean turning = false;

	public boolean retreating = false;

	public boolean chasing = false;
	public int direction = 0;

	public Point slot;
	public Bullet bullet;

	public int thinkTimer = 8;
	public int fireCooldown = 8;

	public int speed = 0;

	public Walker( Entity parent, Frame[] idle, Frame[] explosion, Frame[] dive, Frame[] turn ) {
		super( parent );

		idleFrames = idle;
		explosionFrames = explosion;
		diveFrames = dive;
		turnFrames = turn;

		slot = new Point();

		bullet = new Bullet( this );
	}

	public final boolean attach( GameController controller ) {
		super.attach( controller );
		setBounds( 0, 0, idleFrames[ frameIndex ].width, idleFrames[ frameIndex ].height );
		active = true;

		bullet.attach( controller );

		// Returns false without a grandparent, though the walker is by then attached and active.
		try {
			( (Stage) getParent().getParent() ).addEntity( this );
		} catch ( NullPointerException npe ) {
			return false;
		}

		return true;
	}

	public final void stop() {
		try {
			if ( !GameController.sound.isPlaying() ) {
				GameController.sound.playClip( 2, 1 );
			}
		} catch ( Exception e ) {
		}
		exploding = true;
		savedFrameIndex = frameIndex;
		frameIndex = 0;

		lastFrameTime = System.currentTimeMillis();
	}

	public final void update() {
		bullet.update();
		if ( GameController.isDisposed() ) {
			return;
		}
		if ( GameController.isPaused() ) {
			return;
		}

		if ( active && exploding ) {
			// One explosion frame per 50+ ms, so n frames take about 50*(n-1) ms. After the last frame
			// the walker goes inactive and restores its idle frame.
			if ( frameIndex < explosionFrames.length - 1 ) {
				if ( System.currentTimeMillis() - lastFrameTime > 50 ) {
					frameIndex++;

					lastFrameTime = System.currentTimeMillis();
				}
			} else {
				active = false;

				frameIndex = savedFrameIndex;
				exploding = false;

				// Score is taken before stopChase, so the chasing doubling in computePoints still
				// applies. With no parent the chase still ends.
				try {
					( (EnemyFormation) getParent() ).addScore( computePoints() );

					if ( chasing ) {
						stopChase();
					}
					( (EnemyFormation) getParent() ).fitBounds();
				} catch ( NullPointerException npe ) {
					if ( chasing ) {
						stopChase();
					}
				}
			}
		}
	}

	public final void render() {
		bullet.render();
		if ( active ) {
			if ( exploding ) {
				Painter.placeSprite( explosionFrames[ frameIndex ], getPosition().posX + ( super.bounds.width >> 1 ), getPosition().posY + ( super.bounds.height >> 1 ), Graphics.VCENTER | Graphics.HCENTER );
			} else if ( turning ) {
				Painter.placeSprite( turnFrames[ turnIndex ], getPosition().posX + ( super.bounds.width >> 1 ), getPosition().posY + ( super.bounds.height >> 1 ), Graphics.VCENTER | Graphics.HCENTER );
			} else if ( retreating ) {
				Painter.placeSprite( turnFrames[ turnIndex ], getPosition().posX + ( super.bounds.width >> 1 ), getPosition().posY + ( super.bounds.height >> 1 ), Graphics.VCENTER | Graphics.HCENTER );
			} else if ( chasing ) {
				Painter.placeSprite( diveFrames[ direction ], getPosition().posX, getPosition().posY );
			} else {
				Painter.placeSprite( idleFrames[ frameIndex ], getPosition().posX, getPosition().posY );
			}
		}
	}

	public final boolean setFrame( int i ) {
		if ( i >= idleFrames.length ) {
			return false;
		}

		frameIndex = i;

		return true;
	}

	public final void nextFrame() {
		if ( GameController.isPaused() ) {
			return;
		}

		if ( exploding ) {
			return;
		}

		if ( turning ) {
			// Turning plays turnFrames forward once. Retreating plays them backward and, while
			// still chasing, holds at frame 0.
			if ( ++turnIndex == turnFrames.length ) {
				turnIndex = 0;
				turning = false;
			}
		}

		if ( retreating ) {
			if ( --turnIndex == -1 ) {
				if ( !chasing ) {
					retreating = false;
				}
				turnIndex = 0;
			}
		}

		if ( chasing ) {
			moveStep();
		}

		frameIndex = ( frameIndex + 1 >= idleFrames.length ) ? 0 : ( frameIndex + 1 );
	}

	public final Point getSlot() {
		if ( chasing ) {
			return slot;
		}
		return null;
	}

	public final void startChase() {
		if ( !chasing ) {
			turning = true;
			retreating = false;
			turnIndex = 0;
			chasing = true;
			// speedLevel 2 gives a step of 3 pixels on each axis.
			stepX = ( (EnemyFormation) getParent() ).speedLevel + 1;
			stepY = stepX;
			try {
				// Heads right (2) when left of the ship, else left (1). It stays unchanged with
				// no stage.
				direction = ( getPosition().posX < ( ( (Stage) getParent().getParent() ).ship.getPosition().posX ) ) ? 2 : 1;
			} catch ( NullPointerException npe ) {
			}

			Point pos = getPosition();
			super.detached = true;
			// slot keeps the position at chase start. The descent adds it to the parent position,
			// and stopChase returns to it.
			slot.set( getPosition() );
			moveTo( pos );
			moveStep();
		}
	}

	public final void stopChase() {
		super.detached = true;
		chasing = false;

		moveTo( slot );
		super.detached = false;
	}

	private void moveStep() {
		boolean thought = false;

		// thinkTimer counts 8 down to 0, so re-aiming and firing happen every 9th step.
		if ( thinkTimer-- <= 0 ) {
			thinkTimer = 8;
			thought = true;
		}

		Point pos = getPosition();
		int x = pos.posX;
		int y = pos.posY;

		// Only walkers with speed above 30 re-aim.
		if ( ( speed << 1 ) > 60 && thought ) {
			try {
				int targetX = ( (Stage) getParent().getParent() ).ship.getPosition().posX;
				if ( direction != 0 ) {
					direction = ( targetX > x ) ? 2 : 1;
				}
			} catch ( NullPointerException npe ) {
			}
		}

		// Passing the bottom edge wraps to y=0 and switches to the descent back to its slot.
		if ( ( y + super.bounds.height + stepY ) > GameController.screenHeight ) {
			direction = 0;
			y = 0;
		}

		if ( direction != 0 ) {
			if ( fireCooldown-- <= 0 ) {
				fireCooldown = 8;
				bullet.fire();
			}

			if ( x < stepX ) {
				direction = 2;
			} else if ( ( x + super.bounds.width + stepX ) > GameController.screenWidth ) {
				direction = 1;
			}
		}

		switch ( direction ) {
			case 0:// Descend
				try {
					Point target = getParent().getPosition();

					if ( y >= target.posY && !retreating ) {
						retreating = true;
						turnIndex = turnFrames.length - 1;
					}

					// Descends 2*stepY per step with x locked to the slot. The chase ends once the
					// next step would pass it.
					if ( ( y + ( stepY << 1 ) ) <= ( target.posY + slot.posY ) ) {
						y += ( stepY << 1 );

						x = target.posX + slot.posX;
					} else {
						stopChase();
						return;
					}
				} catch ( NullPointerException npe ) {
				}
				break;
			case 1:// Down Left;
				x -= stepX;
				y += stepY;
				break;
			case 2:// Down Right;
				x += stepX;
				y += stepY;
				break;
		}

		try {
			moveTo( x, y );
			try {
				( (Stage) getParent().getParent() ).resolveCollisions( this );
			} catch ( NullPointerException e ) {
			}
		} catch ( ArithmeticException e ) {
		}

	}

	/**
	 * Speed, doubled while chasing, times 1 + score/extraLifeStep, capped at 1000. For example,
	 * speed 40 while chasing, score 25000 and step 10000 give 80*3 = 240.
	 */
	private int computePoints() {
		long attackFactor = speed;
		if ( chasing ) {
			attackFactor <<= 1;
		}
		long points = attackFactor * ( 1 + (long) ( ( (EnemyFormation) getParent() ).getScore() / ScorePanel.extraLifeStep ) );

		return ( points > 1000 ) ? 1000 : (int) points;
	}
}
