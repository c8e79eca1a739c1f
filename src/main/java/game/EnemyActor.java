/*
 * Runs the per-tick behaviour of every non-player actor, picked by aiType: patrolling and walking
 * enemies, a spring, a barrier, switches, pickups, a shooter and its projectile, grabbers and
 * short-lived effect actors. updateAi dispatches on aiType and then culls minions. Coordination
 * with the player and other actors goes through static state in Game and Battle. Enemies that can
 * be stomped call checkCollision, which either kills them through killNpc (a shadow puff plus one
 * batch of three minions) or hurts the player through triggerHitEffect. Positions are fixed point
 * with 10 fractional bits, so 1 << 10 is one pixel.
 */
package game;

public final class EnemyActor extends Actor {

	/**
	 * Bits for the inherited state field, used by types 2 to 8. Types 11, 12, 13, 17, 18 and 24
	 * instead store plain counters in state, so what state means depends on aiType.
	 */
	public static int flagReady = 1;
	public static int flagMove = 2;
	public static int flagHold = 4;
	/**
	 * Pixels per unit for distances stored in params. For example, params[3] = 4 gives 32 pixels,
	 * which becomes 32 << 10 in fixed point.
	 */
	public static int heightUnit = 8;
	public static int widthUnit = 8;
	
	GameScreen screen;
	/**
	 * Index into Game.minions, meaning 0..5. The value 10 means no slot is held, and both pickup
	 * and cullOffscreen reset it to that.
	 */
	public int slot = 10;
	/**
	 * Shared by all instances, and each type 25 actor decrements it once per tick. Two such actors
	 * therefore drain it twice as fast.
	 */
	public static int countdown;
	
	/**
	 * Seeds the state bits from the spawn type: types 2 and 3 start walking, types 4, 5, 7 and 8
	 * start ready, and types 4, 20 and 23 cannot be hit. Types not listed keep what Actor sets.
	 */
	public EnemyActor( int type, Layout layout, GameScreen screen ) {
		super( type, layout );
		this.screen = screen;
		
		switch( type ) {
			case 1:
				break;
			case 2:
			case 3:			
				state |= flagMove;
				break;
			case 4:
				state |= flagReady;
				collidable = false;
				break;
			case 5:
				state |= flagReady;
				break;
			case 7:
				state |= flagReady;
				break;
			case 8:
				state |= flagReady;
				break;
			case 16:
				break;				
			case 20:
			case 23:
				collidable = false;
				break;
		}
	}
	
	/**
	 * Runs one tick of behaviour. Any exception is printed and swallowed, so that tick skips
	 * cullOffscreen and the actor is left in place.
	 */
	public final void updateAi()
	{
		try {
			switch( aiType ) {
				case 1: // 水平与垂直往返移动
					// 水平
					if( params[1] == 0 ) {
						// 左 ->
						setAction( 0 );
						// params[1] and params[2] are the horizontal and vertical directions,
						// params[3] and params[4] are half-ranges in units around targetX and
						// targetY, and params[5] and params[6] are speeds. Velocity is zeroed on
						// the tick the bound is reached, so the actor rests one tick before the
						// flipped direction takes effect.
						velocityX = ( params[5] << 10 );
						// Example: targetX = 100 << 10 and params[3] = 2 put this bound 16 pixels
						// away, at 116 pixels.
						if( x + ( boundLeft << 10 ) >= targetX + ( ( params[3]*widthUnit ) << 10 ) ) {
							params[1] = 1; // 改变方向
							velocityX = 0;
						}
					} else {
						// <- 右
						setAction( Integer.MIN_VALUE );
						velocityX = ( -params[5] << 10 );
						if( x + ( boundRight << 10 ) <= targetX - ( ( params[3]*widthUnit ) << 10 ) ) {
							params[1] = 0; // 改变方向
							velocityX = 0;
						}
					}
					// 垂直
					if( params[2] == 0 ) {
						// 上
						velocityY = ( -params[6] << 10 );
						if( y + ( boundBottom << 10 ) <= targetY - ( ( params[4]*heightUnit ) << 10 ) ) {
							params[2] = 1;
							velocityY = 0;
						}
					} else {
						// 下
						velocityY = ( params[6] << 10 );
						if( y + ( boundTop << 10 ) >= targetY + ( ( params[4]*heightUnit ) << 10 ) ) {
							params[2] = 0;
							velocityY = 0;
						}
					}
					checkCollision();				
					break;
				case 2: // 水平行走者
				case 3: // 水平行走者
					// The walker alternates between waiting (flagReady, no movement) and walking
					// (flagMove). Reaching either end of its range starts the startWait timer, and
					// waitOver ends it.
					if( ( state & flagReady ) != 0 ) {
						// 等待
						if( waitOver() ) {
							state &= ( ~flagReady );
							state |= flagMove;
						} else {
							// The facing comes from the velocity left over from the last walk, so
							// the idle action faces the way the walker came. Once the velocity is
							// zeroed, later idle ticks keep the same action.
							if( velocityX > 0 ) {
								setAction( 0 );
							} else if( velocityX < 0 ) {
								// Integer.MIN_VALUE + n is action n in the opposite facing.
								setAction( Integer.MIN_VALUE );
							}
							velocityX = 0;
						}
					} else if( ( state & flagMove ) != 0 ) {
						// 移动
						if( params[1] == 0 ) {
							// 左 -> 右
							setAction( 1 );
							velocityX = params[3] << 10;
							// Here params[2] is the half-range in units and params[3] the speed,
							// which differs from the layout used by type 1.
							if( x + ( boundRight << 10 ) >= targetX + ( ( params[2]*widthUnit ) << 10 ) ) {
								params[1] = 1; // 改变方向
								state &= ( ~flagMove );
								state |= flagReady;
								startWait();
							}
						} else {
							// 右 -> 左
							setAction( Integer.MIN_VALUE + 1 );
							velocityX = ( -params[3] << 10 );
							if( x + ( boundLeft << 10 ) <= targetX - ( ( params[2]*widthUnit ) << 10 ) ) {
								params[1] = 0; // 改变方向
								state &= ( ~flagMove );
								state |= flagReady;
								startWait();
							}
						}
					}
					checkCollision();
					// Type 3 turns into a shadow puff and removes itself once it is near
					// screen.loader.
					if( aiType == 3 && screen.loader != null ) {
						if( isNear( screen.loader ) ) {
							Game.shadowActor = (EnemyActor)screen.level.spawn( 20, -1 );
							if( Game.shadowActor != null ) {
								Game.shadowActor.setAnimation( 0 );
								Game.shadowActor.active = true;
								Game.shadowActor.x = x;
								Game.shadowActor.y = y - ( 12 << 10 );
								Game.shadowActor.collidable = false;
							}
							remove();
						}
					}
					break;
				case 4: // 弹起玩家
					if( ( state & flagReady ) != 0 ) {
						// The launch happens only while the player shows action 4 or 5, in either
						// facing.
						if( ( screen.player.getAction() == Integer.MIN_VALUE + 4 
								|| screen.player.getAction() == 4
								|| screen.player.getAction() == Integer.MIN_VALUE + 5
								|| screen.player.getAction() == 5 )
								&& isNear( screen.player ) ) {
							// 设置玩家位置
							screen.player.y = y + ( boundTop << 10 );
							// In pixels this is 18 upward with a gravity of 2.5 per tick, which is
							// a stronger launch than a stomp's 10.
							screen.player.velocityY = -18432;
							screen.player.gravity = 2560;
							Battle.flags &= ~1;
							Battle.flags |= 8;
							setAnimation( 1 );
							if( Battle.mirrored ) {
								screen.player.setAction( 3 );
							} else {
								screen.player.setAction( Integer.MIN_VALUE + 3 );
							}
							// 切换到下一个状态
							state &= ~flagReady;
							state |= flagHold;
							// Leaving the switch here skips the side-sticking block below for this
							// tick.
							break;
						} else {
							setAction( 0 );
						}
					} else if( ( state & flagHold ) != 0 ) {
						// 等待动画结束。
						if( animDone() ) {
							attacking = false;
							frame = 0;
							state &= ~flagHold;
							state |= flagReady;
						}
					}
					
					// 让玩家贴在旁边
					if( ( Battle.flags & 1 ) != 0 ) {
						if( isNear( screen.player ) ) {
							Battle.flags &= ~0x10;
							if( Battle.mirrored ) {
								screen.player.x = x + (boundLeft << 10) - (screen.player.boundRight << 10) - 1024;
							} else {
								screen.player.x = x + (boundRight << 10) - (screen.player.boundLeft << 10) + 1024;
							}
						}
					}
					break;
				// Holds the player when the player touches it while moving right. It returns to
				// ready once its wait runs out.
				case 5:
					if( ( state & flagReady ) != 0 ) {
						setAction( 0 );
						// 玩家向右移动并接触时
						if( screen.player.velocityX > 0 && isNear( screen.player ) ) {
							state &= ( ~flagReady );
							state |= flagHold;
							screen.player.collidable = true;
							screen.player.attacking = false;
							// Action 13 in either facing is swapped for action 2 if bit 0x10 is
							// set, otherwise for action 1.
							if( screen.player.currentAction == 13 ||
								screen.player.currentAction == Integer.MIN_VALUE + 13 ) {
								if( ( Battle.flags & 0x10 ) != 0 ) {
									screen.player.setAction( 2 );
								} else {
									screen.player.setAction( 1 );
								}
							}
							startWait();
						}
					} else if( ( state & flagHold ) != 0 ) {
						setAction( 1 );
						if( !waitOver() ) {
							// All Battle flags are replaced, not one bit: 0x80 while it holds, 1
							// once the wait is over.
							Battle.flags = 0;
							Battle.flags |= 0x80;
						} else {
							state &= ( ~flagHold );
							state |= flagReady;
							Battle.flags = 0;
							Battle.flags |= 1;
						}
					}
					break;
				// On first touch it hands its own position and params[1] to the player, then stays
				// in flagHold; nothing in this class moves it back to ready.
				case 7:
					if( ( state & flagReady ) != 0 ) {
						if( isNear( screen.player ) ) {
							setAction( 1 );
							screen.player.targetX = x;
							screen.player.targetY = y;
							screen.player.params[5] = params[1];
							state &= (~flagReady);
							state |= flagHold;
						}
					} else if( ( state & flagHold ) != 0) {
						setAction( 1 );
					}
					break;
				// params[1] picks an entry in Battle's defeated, pending and used arrays. When
				// free and touched, it records a target and marks the entry used. Once pending and
				// used, it sets Game.busy and Battle.count. When defeated, it removes itself.
				case 8:
					if( Battle.defeated[params[1]] ) {
						Game.collected[index] = true;
						remove();
					} else if( Battle.pending[params[1]] || Battle.used[params[1]] || Game.busy ) {
						if( Battle.pending[params[1]] ) {
							setAction( 1 );
							if( Battle.used[params[1]] ) {
								Game.busy = true;
								Battle.count = params[2];
								Battle.used[params[1]] = false;
							}
						}
					} else {
						setAction( 0 );
						if( ( Battle.flags & 1 ) != 0 && isNear( screen.player ) ) {
							Battle.ready2 = false;
							// Each coordinate is packed as hundreds plus remainder. For example,
							// params[3] = 3 and params[4] = 25 give 325.
							Battle.targetX = params[3] * 100 + params[4];
							Battle.targetY = params[5] * 100 + params[6];
							Battle.lockTime = 16; 
							Battle.timer = 10;
							Battle.activeSlot = params[1];
							Battle.used[params[1]] = true;					
						}
					}
					break;
				// While its entry is pending, touching it with Battle.count at zero or more
				// defeats that entry. Defeating all three entries 0..2 sets Battle.allDone.
				case 9:
					if( Battle.pending[params[1]] ) {
						setAction( 1 );
						if( Battle.count >= 0 && isNear( screen.player ) ) {
							GameScreen.playSound( 1, 150 );
							Game.busy = false;
							Battle.defeated[params[1]] = true;
							Game.collected[index] = true;
							// 三个全部击败
							if( Battle.defeated[0]  && Battle.defeated[1] && Battle.defeated[2] ) {
								Battle.ready2 = false;
								Battle.allDone = true;
							}
							remove();
						}
					} else {
						setAction( 0 );
					}
					break;
				case 10:
					// Nothing happens unless a loader or fader is present, or all three entries
					// are defeated and Battle.ready is set.
					if( screen.loader == null && screen.fader == null
							&& !( Battle.defeated[0]  && Battle.defeated[1] && Battle.defeated[2] && Battle.ready ) )
						break;
					if( ( Battle.flags & 1 ) != 0 ) {
						if( isNear( screen.player ) ) {
							if( screen.player.isDone() ) {
								remove();
							}
						} else {
							Battle.inRange = false;
						}
					}
					break;
				// Unlike types 1 to 3, this type turns around on the same tick it crosses a bound
				// and never pauses.
				case 11: // 水平移动
					if( state == 0 ) {
						// 设置速度
						if( params[1] == 0 ) {
							velocityX = params[2] << 10;
							setAction( 0 );
						} else {
							velocityX = ( -params[2] << 10 );
							setAction( Integer.MIN_VALUE );
						}
						state = 1;
					} else if( state == 1 ) {
						// 到达边界后掉头
						if( x + ( boundRight << 10 ) >= targetX + ( ( params[3]*widthUnit ) << 10 ) ) {
							setAction( Integer.MIN_VALUE );
							velocityX = ( -params[2] << 10 ); // 向后移动
						}
						if( x + ( boundLeft << 10 ) <= targetX - ( ( params[3]*widthUnit ) << 10 ) ) {
							setAction( 0 );
							velocityX = ( params[2] << 10 ); // 向前移动
						}
					}
					checkCollision();
					break;
				// Its bounds are absolute pixels packed as hundreds plus remainder. For example,
				// params[3] = 1 and params[4] = 50 give a left bound of 150. It never calls
				// checkCollision, so touching it only hurts the player.
				case 12: // 水平移动（不可击败）
					if( state == 0 ) {
						// 设置速度
						if( params[1] == 0 ) {
							velocityX = params[2] << 10;
						} else {
							velocityX = ( -params[2] << 10 );
						}
						state = 1;
					} else if( state == 1 ) {
						// 到达边界后掉头
						if( x + ( boundRight << 10 ) >= ( ( (params[5] * 100) + params[6] ) << 10 ) ) {
							velocityX =  ( -params[2] << 10 ); // 向后移动
						}
						if( x + ( boundLeft << 10 ) <= ( ( (params[3] * 100) + params[4] ) << 10 ) ) {
							velocityX =  ( params[2] << 10 ); // 向前移动
						}
					}
					if( isNear( screen.player ) ) {
						triggerHitEffect();
					}
					break;
				// Acts as a shooter through states 0 to 3: face and start a wait of params[2] *
				// 1000, wait, fire a type 18 projectile, then wait for the firing animation before
				// returning to state 0.
				case 13:
					if( state == 0 ) {
						if( params[1] == 0 ) {
							setAction( 0 );							
						} else if( params[1] == 1 ) {
							setAction( Integer.MIN_VALUE );							
						}
						delay = params[2] * 1000;
						startWait();
						state = 1;
					} else if( state == 1 ) {
						if( waitOver() ) {
							state = 2;
						}
					} else if( state == 2 ) {
						// 发射一个移动的对象
						Game.projectile = (EnemyActor)(screen.level.spawn(18, -1));
						
						// If params[1] is neither 0 nor 1, the projectile gets only its y and
						// state set below.
						if( params[1] == 0 ) {
							setAction(1);
							Game.projectile.setAnimation(0);
							Game.projectile.x = this.x + ( this.boundRight-Game.projectile.boundLeft << 10 );
							Game.projectile.velocityX = params[3] << 10;
							// The projectile removes itself once it passes this point, checked in
							// case 18.
							Game.projectile.targetX = Game.projectile.x + (params[4]*widthUnit << 10);
							Game.projectile.state = 0;
						} else if( params[1] == 1 ) {
							setAction(Integer.MIN_VALUE + 1);
							Game.projectile.setAnimation(Integer.MIN_VALUE);
							Game.projectile.x = this.x + ( this.boundLeft-Game.projectile.boundRight << 10 );
							Game.projectile.velocityX = -params[3] << 10;
							Game.projectile.targetX = Game.projectile.x - (params[4]*widthUnit << 10);
							Game.projectile.state = 0;
						}
						// The shooter cannot be hit until its firing animation ends in state 3.
						collidable = false;
						Game.projectile.y = this.y - ( 12 << 10 );
						Game.projectile.state = 0;
						state = 3;
					} else if( state == 3 ) {
						// 动画结束...重置
						if( animDone() ) {
							collidable = true;
							attacking = false;
							state = 0;
						}
					}
					break;
				case 14:
					// Claims Battle.owner when the player's origin is within its box near its top
					// edge. Nothing happens while another actor owns the player.
					if( !Battle.hasOwner ) {
						setAction( 0 );
						// 检查重叠
						if( isOverlapping( this ) ) {
							Battle.owner = this;
							Battle.hasOwner = true;
						}
					}
					break;
				case 16: // 拾取
					// Only minions that hold a slot move. Their horizontal speed stays zero until
					// their wait ends, then drops by one pixel per tick toward zero without
					// crossing it.
					if( slot >= 0 && slot <= 5 ) {
						if( waitOver() ) {
							if( velocityX > 0 ) {
								velocityX -= ( 1 << 10 );
								if( velocityX < 0 ) {
									velocityX = 0;
								}
							} else {
								velocityX += ( 1 << 10 );
								if( velocityX > 0 )
									velocityX = 0;
							}
						} else {
							velocityX = 0;
						}
					}
					
					if( isNear( screen.player ) ) {
						GameScreen.playSound( 2, 50 );
						spawnShadow();
						if( index >= 0 && index <= Actor.maxIndex )
							Game.collected[index] = true;						
						if( slot != 10 ) {
							Game.minions[slot] = null; // 释放槽位
							slot = 10;
						}
						// 增加拾取数
						screen.player.hitCount++;
						remove();
						
						// 连续拾取阶段
						if( !Battle.phase1 && !Battle.phase2 && !Battle.endFlag ) {
							screen.player.startTime = System.currentTimeMillis();
							screen.player.timer = 1;
							Battle.phase1 = true;
							Battle.phase2 = false;							
						} else if( Battle.phase1 && !Battle.phase2 && !Battle.endFlag ) {
							if( !screen.player.chainTimedOut() ) {
								screen.player.timer ++;								
								if( screen.player.timer >= screen.player.maxTime ) {
									// 开始下一阶段
									Battle.phase2 = true;
									screen.player.startTime = System.currentTimeMillis();
									Battle.phase1 = false;
									screen.player.timer = 0;
									screen.level.scrollTarget = 0;
									screen.level.scrollOffset = ( ( screen.player.y - Game.cameraY ) >> 10 ) - 30;
									// Leaves the switch so this pickup is not also counted by the
									// phase 2 block.
									break;
								}
							} else {
								// 重置
								screen.player.timer = 0;
								Battle.phase1 = false;
							}
						}
						
						// 阶段 2
						if( Battle.phase2 ) {						
							if( !screen.player.chainTimedOut() ) {
								screen.player.timer ++;
								screen.level.scrollTarget = 0;
								// Aims the scroll at the player's height on screen, in pixels,
								// minus 30.
								screen.level.scrollOffset = ( ( screen.player.y - Game.cameraY ) >> 10 ) - 30;
								if( screen.player.timer >= screen.player.maxTime ) {
									Battle.endPhase = true;
									Battle.endFlag = true;
									Battle.phase2 = false;
									// Completing phase 2 awards one life.
									screen.player.lives ++;
								}
							} else {
								Battle.phase2 = false;
							}
						}						
					}
					break;
				case 17:
					if( state == 0 ) {
						setAction( 0 );
						// 检查重叠
						if( !Battle.hasOwner && isOverlapping( this ) ) {
							Battle.owner = this;
							Battle.hasOwner = true;
						}
					}				
					if( state == 1 ) {
						// 检查结束动画
						if( animDone() ) {
							attacking = false;
							state = 0;
						}
					}
					break;
				case 18:
					if( state == 0 ) {
						// 超过目标位置后移除
						if( velocityX > 0 ) {
							if( x + ( boundLeft << 10 ) >= targetX ) {
								remove();
							}
						} else {
							if( x + ( boundRight << 10 ) <= targetX ) {
								remove();
							}
						}
						if( !Battle.paused && isNear( screen.player ) ) {
							setAction( 1 );
							triggerHitEffect();
							collidable = false;
							state = 1;
						}
					} else if( state == 1 ) {
						if( animDone() ) {
							remove();
						}
					}
					break;
				case 19:
					if( isNear( screen.player ) ) {
						triggerHitEffect();
					}
					break;
				case 20: // 阴影
					// Effect actor: it removes itself when its animation finishes.
					if( animDone() ) {
						frame = 0;
						attacking = false;
						remove();
					}
					break;
				case 21: // 拾取
					// Heals only while the player has fewer than 4 hit points; at 4 the pickup
					// stays.
					if( screen.player.hitPoints < 4 && isNear( screen.player ) ) {
						GameScreen.playSound( 2, 50 );
						Game.collected[index] = true;
						screen.player.hitPoints ++;
						spawnShadow();
						remove();
					}
					break;
				case 22: // 拾取
					if( isNear( screen.player ) ) {
						GameScreen.playSound( 2, 50 );
						Game.collected[index] = true;
						screen.player.lives ++;
						spawnShadow();
						remove();
					}
					break;
				case 23: // 拾取阴影
					if( animDone() ) {
						frame = 0;
						attacking = false;
						remove();
						// Clearing the reference stops spawnShadow from removing this actor a
						// second time.
						Game.shadow = null;
					}
					break;
				case 24:
					// The actor is removed once its top edge minus one pixel reaches Game.bottomY.
					// If it is holding the player at that moment, it releases and resets the
					// player.
					if( ( y + ( ( boundTop-1 ) << 10 ) ) >= Game.bottomY ) {
						remove();
						if( Battle.carrying && Battle.owner == this ) {
							// 释放玩家
							Battle.hasOwner = false;
							Battle.owner = null;
							Battle.carrying = false;
							screen.player.reset();
						}
						// A non-zero state stops this actor from claiming the player again on
						// later ticks.
						state = 1;
					}
					if( !Battle.hasOwner && !Battle.carrying && state == 0 && isOverlapping( this ) ) {
						Battle.owner = this;
						Battle.hasOwner = true;
					}
					break;
				case 25:
					// When the shared countdown runs out, this removes both Game.boss and itself.
					if( --countdown <= 0 ) {
						Game.boss.remove();
						Game.boss = null;
						remove();
					}
					break;						
			}			
			
			// Runs after every type, so any actor's tick also culls the minions.
			cullOffscreen();
		} catch( Exception ex ) {
			System.out.println(" ai ( type) ERR:" + aiType + ex );
		}
	}
	
	/**
	 * Returns false if either box has zero width or height. Otherwise it tests only the half of
	 * the player's box on the side the player faces.
	 */
	public final boolean collidesWithPlayer() {
		Actor player = screen.player;
		if( boundLeft == boundRight || boundTop == boundBottom ||
			player.boundLeft == player.boundRight || player.boundTop == player.boundBottom ) {
				return false;
		}
		// 玩家边界
		int left = ( player.x >> 10 ) + player.boundLeft;
		// The player's edges in whole pixels. Mirrored moves the left edge to the player's origin,
		// otherwise the right edge moves there, so only half the player's width counts.
		int right = ( player.x >> 10 ) + player.boundRight;
		int top = ( player.y >> 10 ) + player.boundTop;
		int bottom = ( player.y >> 10 ) + player.boundBottom;
		// 只保留朝向的一侧
		if( Battle.mirrored ) left -= player.boundLeft;
		else right -= player.boundRight;
		// 检查重叠
		return isOverlappingBox( left, top, right, bottom );
	}
	
	/**
	 * Checks whether the bottom 10 pixels of the player's box overlap the enemy's box, with the
	 * enemy's bottom raised by 5 pixels for aiType 1 and 16 for aiType 2. For example, with the
	 * player's bottom at 120, the band is 110..120.
	 */
	public final boolean inStrikeRange()
	{
		Actor player = screen.player;
		if( boundLeft == boundRight || boundTop == boundBottom ||
			player.boundLeft == player.boundRight || player.boundTop == player.boundBottom ) {
				return false;
		}
		// 玩家边界（底部 10 像素）
		int left = ( player.x >> 10 ) + player.boundLeft;
		int right = ( player.x >> 10 ) + player.boundRight;
		int bottom = ( player.y >> 10 ) + player.boundBottom;
		int top = bottom - 10;
		// 敌人边界
		int enemyLeft = ( x >> 10 ) + boundLeft;
		int enemyRight = ( x >> 10 ) + boundRight;
		int enemyTop = ( y >> 10 ) + boundTop;
		int enemyBottom = ( y >> 10 ) + boundBottom;
		int bottomShrink = 0;
		// 按类型缩小底部边界
		switch( aiType ) {			
			case 1:
				bottomShrink = 5;
				break;
			case 2:
				bottomShrink = 16;
				break;
		}
		enemyBottom -= bottomShrink;		
		// 检查
		if( enemyRight < left || enemyTop > bottom || enemyLeft > right || enemyBottom < top ) {
			return false;
		}
		return true;
	}
	
	/**
	 * Frees any minion whose y is at or above the camera's y, clearing both its slot and its entry
	 * in the array.
	 */
	public final void cullOffscreen() {
		for( int i = 0; i < 6; ++i ) {
			if( Game.minions[i] != null && Game.minions[i].y <= Game.cameraY ) {
				if( Game.minions[i].slot != 10 ) {
					Game.minions[i].slot = 10;
				}
				Game.minions[i].remove();
				Game.minions[i] = null;
			}
		}		
	}

	/**
	 * Fills slots 0 to 2, or slots 3 to 5 if slot 0 is taken, and overwrites whatever those slots
	 * held. The minions sit 20 pixels apart in the direction given: at x = 200 pixels with
	 * mirroring, they land at 200, 220 and 240.
	 */
	public final void spawnMinions( boolean mirroring ) {
		try {
			int firstSlot = 0;
			if( Game.minions[0] != null )
				firstSlot = 3;
			for( int i = firstSlot; i < 3 + firstSlot; ++i ) {
				Game.minions[i] = (EnemyActor)screen.level.spawn( 16, -1 );
				Game.minions[i].slot = i;
				if( mirroring ) {
					Game.minions[i].x = ( x + ( i - firstSlot ) * 20 * 1024 );
					Game.minions[i].velocityX = 8192;
				} else {
					Game.minions[i].x = ( x - ( i - firstSlot ) * 20 * 1024 );
					Game.minions[i].velocityX = -8192;
				}
				// The middle minion of each batch starts 4 pixels higher than the others and uses
				// animation 1.
				if( i == 1 || i == 4 ) {
					Game.minions[i].y = y - ( 12 << 10 );
					Game.minions[i].setAnimation( 1 );
				} else {
					Game.minions[i].y = y - ( 8 << 10 );
					Game.minions[i].setAnimation( 0 );
				}
				
				// This is two pixels upward.
				Game.minions[i].velocityY = -8 * 256;
				// This runs once per minion, so startWait is called three times per batch.
				this.delay = 1000L;
				startWait();
			}
		} catch( Exception ex ) {
			System.out.println( " appearTone: " + ex );
		}				
	}
	
	/**
	 * Plays a sound, leaves a shadow puff at the enemy's spot, spawns minions once per actor
	 * index, then removes the enemy.
	 */
	public final void killNpc() {
		try {
			// 播放声音
			GameScreen.playSound( 3, 100 );
			// 阴影效果
			Game.shadowActor = (EnemyActor)screen.level.spawn( 20, -1 );
			if( Game.shadowActor != null ) {
				Game.shadowActor.setAnimation( 0 );
				Game.shadowActor.active = true;
				Game.shadowActor.x = x;
				Game.shadowActor.y = y - ( 12 << 10 );
				Game.shadowActor.collidable = false;
			}
							
			// 生成伙伴（每个对象只一次）
			if( !Game.minionsSpawned[index] ) {
				spawnMinions( Battle.mirrored );
				Game.minionsSpawned[index] = true;
			}
			remove();
		} catch( Exception ex ) {
			System.out.println( " KillNPC ERR: " + ex );
		}			
	}
	
	/**
	 * When the player touches the enemy, it dies if bit 0x40 of Battle.flags is set and the
	 * player's facing half overlaps it. Otherwise it dies if the player is falling with their feet
	 * in the enemy's box, and type 3 walkers are exempt from this stomp. In every other touching
	 * case the player is hurt.
	 */
	public final void checkCollision() {		
		try {
			if( isNear( screen.player ) ) {
				if( ( Battle.flags & 0x40 ) != 0 ) {
					if( collidesWithPlayer() ) {
						killNpc();
						return;
					}					
				} else {
					if( aiType != 3 ) {
						// 检查玩家是否从上方落下
						if( screen.player.velocityY > 0 && inStrikeRange() ) {
							// 弹跳
							screen.player.velocityY = -10240;
							screen.player.gravity = 2560;
							// 杀 NPC
							killNpc();
							return;
						}
					}
				}	
				
				triggerHitEffect();
			}
		} catch ( Exception ex ) {
			System.out.println( " EnemyActor checkCollideAi err:" +  ex);
		}		
	}
	
	/**
	 * Battle.hurt acts as a latch, so only the first hit costs a hit point until something else
	 * clears it. Nothing happens while the game is paused or the player is invincible.
	 */
	public final void triggerHitEffect() {
		if( Battle.paused || Battle.invincible )
			return;
		
		// 击中玩家
		if( !Battle.hurt ) {
			GameScreen.playSound( 6, 255 );
			Battle.hurt = true;
			screen.player.hitPoints--;
		}
	}
	
	/**
	 * Keeps at most one Game.shadow, replacing any earlier one. The new shadow is placed at the
	 * player, 10 pixels higher unless bit 0x20 of Battle.flags is set.
	 */
	public final void spawnShadow() {
		// 阴影效果
		if( Game.shadow != null ) {
			Game.shadow.remove();
			Game.shadow = null;
		} 
			
		Actor actor = screen.level.spawn( 23, -1 );
		if( actor != null ) {
			Game.shadow = (EnemyActor)actor;
			Game.shadow.setAnimation( 0 );
			Game.shadow.frame = 0;
			Game.shadow.x = screen.player.x;
			if( ( Battle.flags & 0x20 ) != 0 )
				Game.shadow.y = screen.player.y;
			else
				Game.shadow.y = screen.player.y - ( 10 << 10 );
		}
	}
	
	/**
	 * Tests whether the player's origin lies inside the given actor's horizontal bounds and within
	 * 16 pixels above or below its top edge. Every call here passes this actor.
	 */
	public final boolean isOverlapping( Actor actor ) {
		if( screen.player.x >= actor.x + ( actor.boundLeft << 10 ) && 
				screen.player.x <= actor.x + ( actor.boundRight << 10 ) &&
				screen.player.y >= actor.y + ( actor.boundTop << 10 ) - ( 16 << 10 ) &&
				screen.player.y <= actor.y + ( actor.boundTop << 10 ) + ( 16 << 10 ) ) {
			return true;
		}
		return false;
	}
	
}
