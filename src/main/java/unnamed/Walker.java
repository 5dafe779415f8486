package unnamed;

/**
 * Entity that idles in an EnemyFormation, dives toward the stage's ship while chasing, and plays
 * walkFrames once when stopped.
 */
public final class Walker extends Entity {

	public Frame walkFrames[];
	public Frame idleFrames[];
	public Frame attackFrames[];
	public Frame hitFrames[];

	public int stepX = 3;
	public int stepY = 3;

	public int frameIndex = 0;
	public int savedFrameIndex;
	public long lastFrameTime;

	public boolean attacking = false;

	public int hitIndex = 0;
	public boolean hitting = false;

	public boolean retreating = false;

	public boolean chasing = false;
	public int direction = 0;

	public Point trail;
	public Bullet painter;

	public int thinkTimer = 8;
	public int fireCooldown = 8;

	public int speed = 0;

	public Walker( Entity father, Frame[] idle, Frame[] walk, Frame[] attack, Frame[] hit ) {
		super( father );

		idleFrames = idle;
		walkFrames = walk;
		attackFrames = attack;
		hitFrames = hit;

		trail = new Point();

		painter = new Bullet( this );
	}

	public final boolean attach( GameController controller ) {
		super.attach( controller );
		setBounds( 0, 0, idleFrames[ frameIndex ].width, idleFrames[ frameIndex ].height );
		active = true;

		painter.attach( controller );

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
		attacking = true;
		savedFrameIndex = frameIndex;
		frameIndex = 0;

		Rect bounds = new Rect();
		Point pos = getPosition();
		Rect size = super.bounds;

		int x = pos.posX + ( size.width >> 1 );
		int y = pos.posY + ( size.height >> 1 );

		bounds.copyFrom( new Rect( x - ( walkFrames[ frameIndex ].width >> 1 ),
				y - ( walkFrames[ frameIndex ].height >> 1 ),
				walkFrames[ frameIndex ].width,
				walkFrames[ frameIndex ].height ) );

		lastFrameTime = System.currentTimeMillis();
	}

	public final void move() {
		painter.move();
		if ( GameController.isDisposed() ) {
			return;
		}
		if ( GameController.isPaused() ) {
			return;
		}

		if ( active && attacking ) {
			Rect bounds = new Rect();
			Point pos = getPosition();
			final Rect size = super.bounds;

			final int x = pos.posX + ( size.width >> 1 );
			final int y = pos.posY + ( size.height >> 1 );

			// One walk frame per 50+ ms, so n frames take about 50*(n-1) ms. After the last frame
			// the walker goes inactive and restores its idle frame.
			if ( frameIndex < walkFrames.length - 1 ) {
				if ( System.currentTimeMillis() - lastFrameTime > 50 ) {
					frameIndex++;

					bounds.copyFrom( new Rect( x - ( walkFrames[ frameIndex ].width >> 1 ),
							y - ( walkFrames[ frameIndex ].height >> 1 ),
							walkFrames[ frameIndex ].width,
							walkFrames[ frameIndex ].height ) );

					lastFrameTime = System.currentTimeMillis();
				}
			} else {
				active = false;

				frameIndex = savedFrameIndex;
				attacking = false;

				// Score is taken before stopChase, so the chasing doubling in computeDelay still
				// applies. With no parent the chase still ends.
				try {
					( (EnemyFormation) getParent() ).addScore( computeDelay() );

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

	public final void update() {
		painter.update();
		if ( active ) {
			if ( attacking ) {
				Painter.placeSprite( walkFrames[ frameIndex ], getPosition().posX + ( super.bounds.width >> 1 ), getPosition().posY + ( super.bounds.height >> 1 ), 3 );
			} else if ( hitting ) {
				Painter.placeSprite( hitFrames[ hitIndex ], getPosition().posX + ( super.bounds.width >> 1 ), getPosition().posY + ( super.bounds.height >> 1 ), 3 );
			} else if ( retreating ) {
				Painter.placeSprite( hitFrames[ hitIndex ], getPosition().posX + ( super.bounds.width >> 1 ), getPosition().posY + ( super.bounds.height >> 1 ), 3 );
			} else if ( chasing ) {
				Painter.placeSprite( attackFrames[ direction ], getPosition().posX, getPosition().posY );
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

		if ( attacking ) {
			return;
		}

		if ( hitting ) {
			// Hitting plays hitFrames forward once. Retreating plays them backward and, while
			// still chasing, holds at frame 0.
			if ( ++hitIndex == hitFrames.length ) {
				hitIndex = 0;
				hitting = false;
			}
		}

		if ( retreating ) {
			if ( --hitIndex == -1 ) {
				if ( !chasing ) {
					retreating = false;
				}
				hitIndex = 0;
			}
		}

		if ( chasing ) {
			moveStep();
		}

		frameIndex = ( frameIndex + 1 >= idleFrames.length ) ? 0 : ( frameIndex + 1 );
	}

	public final Point getTrail() {
		if ( chasing ) {
			return trail;
		}
		return null;
	}

	public final void startChase() {
		if ( !chasing ) {
			hitting = true;
			retreating = false;
			hitIndex = 0;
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
			// trail keeps the position at chase start. The descent adds it to the parent position,
			// and stopChase returns to it.
			trail.set( getPosition() );
			moveTo( pos );
			moveStep();
		}
	}

	public final void stopChase() {
		super.detached = true;
		chasing = false;

		moveTo( trail );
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

		// Passing the bottom edge wraps to y=0 and switches to the descent back to the trail slot.
		if ( ( y + super.bounds.height + stepY ) > GameController.screenHeight ) {
			direction = 0;
			y = 0;
		}

		if ( direction != 0 ) {
			if ( fireCooldown-- <= 0 ) {
				fireCooldown = 8;
				painter.fire();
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
						hitIndex = hitFrames.length - 1;
					}

					// Descends 2*stepY per step with x locked to the slot. The chase ends once the
					// next step would pass it.
					if ( ( y + ( stepY << 1 ) ) <= ( target.posY + trail.posY ) ) {
						y += ( stepY << 1 );

						x = target.posX + trail.posX;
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
	private int computeDelay() {
		long attackFactor = speed;
		if ( chasing ) {
			attackFactor <<= 1;
		}
		long delay = attackFactor * ( 1 + (long) ( ( (EnemyFormation) getParent() ).getScore() / ScorePanel.extraLifeStep ) );

		return ( delay > 1000 ) ? 1000 : (int) delay;
	}
}
