package game;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Main game canvas. This portion holds the per-frame logic for player movement,
// sprite drawing, object interaction, trigger areas and object state changes.
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    public long startTime;
    public long lastTime;
    public long elapsedTime = 0L;
    public char[] textChars = null;
    public int bufferLength = 0;
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    public Player musicPlayer;
    public int frameCounter;
    public int frameState = 0;
    public static Font gameFont;
    public static int fontHeight;
    public static int bestLevel;
    public int statusValue;
    public int keyState;
    public int keysPressed;
    public Random random;
    public int scrollX;
    public int scrollY;
    public int fadeLevel;
    public int lastKey;
    public byte[] levelData;
    public int initLevel = 1;
    public int nextPhase = 1;
    public int stepCount;
    public byte animFrame3 = 0;
    public int bulletCount = 0;
    public int ammo = 0;
    public int menuResult = 0;
    public int coins = 0;
    public int hurtTimer = 0;
    public int cursor = 0;
    public int animFrame2;
    public int[] bgTiles;
    public int[] actionCounters = new int[6];
    public int actionTimer;
    public int actionStep = 1;
    public byte selectedItem;
    public byte[] itemSlots = new byte[6];
    public int[] groupB;
    public int[] indexB;
    public int[] animData;
    public int deathTimer;
    public int[] activeLayout;
    public int blendA;
    public int blendB;
    public int blendC;
    public int blendD;
    public int hitPoints;
    public int hitCount;
    public int bonusCount3;
    public int comboCount;
    public int comboTimer;
    public int ruleCount;
    public int grabbedIndex;
    public int animSet;
    public int drawPhase;
    public int cursorX;
    public int cursorY;
    public int projectileSpeed;
    public int projectileLife;
    public int[] explosionX;
    public int explosionCount;
    public int[] candidateIndices;
    public int entryCount;
    public short[] entryKeys;
    public short[] entryValues;
    public byte[] entryTypes;
    public byte[] entryIds;
    public short[] entryPositions;
    public byte[] entryFlags;
    public short[] objTrigger;
    public int dustCount;
    public int dustTimer;
    public int actionCode;
    public int actionParam;
    public int cloudX;
    public int cloudY;
    public int cloudSpeed;
    public int effectTimer;
    public int extraCount;
    public short[] doorX;
    public short[] doorY;
    public short[] doorState;
    public short[] keyX;
    public byte[] extraTypes;
    public byte[] activeFlags;
    public int chestCount;
    public int[][] entryDefs;
    public int mode = 1;
    public int bossHealth;
    public int bossY;
    public int bossState;
    public byte[] dirDeltas = new byte[]{-1, 0, 1, 0};
    public short[] curtainPoints = new short[8];
    public int[] arrowX = new int[4];
    public int[] arrowY = new int[4];
    public int[] arrowDirection = new int[4];
    public int[] arrowSpeed = new int[4];
    public int[] arrowLife = new int[4];
    public int[] otherBase = new int[4];
    public int[] otherRect = new int[4];
    public int[] platRect = new int[4];
    public int[] effectBox = new int[4];
    public int hudX;
    public int hudHeight;

    // Derives facing and step from the direction keys, then blocks the step against walls
    private void chooseMove(){
        int _moveType = (this.blendA);

	blendD = 0;
	hitPoints = 0;
        bossState = -2;
        bossY = 0;

	if ((keyState & 4) != 0){
            _moveType = 1;
            comboCount = 0;
            comboTimer = -1;

            hitPoints = -2;
	}
        else if((keyState & 8) != 0) {
            _moveType = 0;
            comboCount = 0;
            comboTimer = 1;

	    hitPoints = 2;
            bossY = -bossY;
        }

	// The horizontal keys are checked last, so on a diagonal they decide the facing.
	if ((keyState & 1) != 0){
            _moveType = 2;
            comboCount = -1;
            comboTimer = 0;

	    blendD = -2;
        }
        else if((keyState & 2) != 0) {
            _moveType = 3;
            comboCount = 1;
            comboTimer = 0;

            blendD = 2;
            bossState = -bossState;
        }

	// Facing stays fixed while an entry is grabbed.
	if( this.grabbedIndex == -1 ){
	    this.blendA = _moveType;
	}

	// Resetting ruleCount shows the standing frame when no key is held.
	if( blendD == 0 && hitPoints == 0 ) ruleCount = 0;

	hitCount = blendD;
	bonusCount3 = hitPoints;

	// When the vertical step is blocked and no horizontal key is held, hudX bit 1 or 2 nudges 2 px
	// left or right instead.
	if( bonusCount3 == 0 || (hitsWall( blendB - 2, blendB + 2,blendC + bonusCount3 + bossY )) == 0) {
	}
	else {
	    bonusCount3 = 0;

	    if( hitCount == 0 ) {
		if( (hudX & 1) != 0){
	            hitCount = -2;
		}
                else if ((hudX & 2) != 0) {
                    hitCount = 2;
                    bossState = -bossState;
                }
	    }
	}

	// bossState adds 2 px in the walking direction, so the side probe runs 4 px ahead of blendB.
	if( hitCount == 0 || (hitsSide( blendB + hitCount + bossState, blendC + bonusCount3 - 0, blendC + bonusCount3 + 0)) == 0){
	}
	else {
	    hitCount = 0;

	    // Same nudge for a blocked horizontal step, rechecked against walls before it is kept.
	    if( hitPoints == 0 ) {
	        bossY = 0;

		if( (hudX & 1) != 0 ){
		    bonusCount3 = -2;
		}
                else if ((hudX & 2) != 0) {
                    bonusCount3 = 2;
                    bossY = -bossY;
                }

		if( (hitsWall( blendB - 2, blendB + 2, blendC + bonusCount3 + bossY )) != 0) {
		    bonusCount3 = 0;
		}
	    }
	}
    }

    private void advancePosition(){

	blendB += hitCount;
	blendC += bonusCount3;

        // The walk frame cycles 0 to 3, advancing only on even animFrame2 frames.
        if( ((keyState & 0xf)) != 0 && (animFrame2 & 1) == 0){
            ruleCount++;
            if( ruleCount == 4 ) ruleCount = 0;
        }

	if( mode == 3 ){
	    cursorX = blendB;
	    cursorY = blendC;
	}
    }

    private void drawPlayer(){

	if( deathTimer >= 10 ){
	    drawSprite( blendB - scrollX, blendC - scrollY, 0xf0000 + ((animFrame2 % 4) ), screenGraphics);
	    return;
	}
        else if( mode == 5 || mode == 7 ){
	    drawSprite( blendB - scrollX, blendC - scrollY, activeLayout[4] + ruleCount, screenGraphics);
	    return;
        } else if(mode == 6) {
            return;
	}

	// activeLayout holds a base sprite for each facing 0-3 and for index 4; ruleCount selects the
	// walk frame.
	drawSprite( blendB - scrollX, blendC - scrollY, activeLayout[blendA] + ruleCount, screenGraphics);
    }

    private void drawFrame()
    {
        if( drawPhase == -1 ){
            // During the transition the map is painted only on its first frame.
            if( (mode != 4) || (dustCount == 0) ){
                centerView ( cursorX, cursorY );
                paintMap();
                refreshView();
            }

            // Item pickup: sprite floats up from the object and is shown in a box at the top right
            if( cloudX != -1 ){
                int _effectId = indexB[ cloudX * 2 ];
                int _effectWidth = spriteWidth( _effectId );
                int _effectHeight = spriteHeight( _effectId );

                drawSprite( cloudY - scrollX - (_effectWidth >> 1),
                            cloudSpeed - scrollY - (_effectHeight >> 1),
                            _effectId,
                            screenGraphics  );

                // The float rises 1 px per frame and sways through -1, 0, 1, 0, changing every
                // second bufferLength step.
                cloudY += dirDeltas[(bufferLength >> 1) % 4];
                cloudSpeed--;
                effectTimer--;
                if(  effectTimer <= 0 ){
                    cloudX = -1;
                }

                screenGraphics.setColor( 0xB8, 0x88, 0x00);

                // The box spans 3 px around the sprite, whose top-left sits at (127 - width, 5).
                screenGraphics.fillRect( 127 - (_effectWidth) - 3,
                                         2,
                                         (_effectWidth + 6),
                                         (_effectHeight + 6) );

                screenGraphics.setColor(0);
                screenGraphics.drawRect( 127 - (_effectWidth) - 3,
                                           2,
                                           (_effectWidth + 6 - 1),
                                           (_effectHeight + 6 - 1) );

                drawSprite( 127 - spriteWidth( _effectId ) + spriteOffsetX( _effectId ),
                               5 + spriteOffsetY( _effectId ),
                               _effectId,
                               screenGraphics );
            }

            if( (mode == 1) || (mode == 2)
                    || (mode == 4) ){

                if( initLevel == 0 ) {
                    drawScanlines( 0, 0,
                                  132, 161,
                                  bossHealth,
                                  screenGraphics  );
                }
            }

            // Transition: a quadrilateral whose corners chase each other until it collapses
    	    if( mode == 4){
                if( dustCount == 0 ) {
                    curtainPoints[6] = curtainPoints[3] = curtainPoints[1] = curtainPoints[0] = 0;

                    curtainPoints[4] = curtainPoints[2] = 132;

                    curtainPoints[7] = curtainPoints[5] = 161;

                    dustCount = 1;
                } else if( initLevel == 0 ) {
                    // Each coordinate moves a tenth of the way toward the same coordinate of the
                    // next corner. Integer division stops a coordinate once its gap is under 10.
                    for( int i = 0; i < 8; i++ ) curtainPoints[i] += (curtainPoints[(i + 2) & 7] - curtainPoints[i]) / 10;
                }

                int _alpha;

                if( (_alpha = curtainPoints[2] - curtainPoints[0]) < 10 ) dustCount = -1;

                startTime = 0;

                // The colour shifts from red toward green as the shape shrinks; at the full width
                // of 132 it is (132, 123, 0).
                _alpha = _alpha & (int) 0xFF;
                screenGraphics.setColor( _alpha, 255 - _alpha, 0);

                screenGraphics.drawLine(curtainPoints[0], curtainPoints[1], curtainPoints[2], curtainPoints[3]);
                screenGraphics.drawLine(curtainPoints[2], curtainPoints[3], curtainPoints[4], curtainPoints[5]);
                screenGraphics.drawLine(curtainPoints[4], curtainPoints[5], curtainPoints[6], curtainPoints[7]);
                screenGraphics.drawLine(curtainPoints[6], curtainPoints[7], curtainPoints[0], curtainPoints[1]);
            }

            if( mode == 3 ) {
                int _animFrame = 0;

                if( (blendC - scrollY) > 148) _animFrame = 1;

                drawPanel( 0, bgTiles, _animFrame );
            }

            if( mode == 10 ) {
                paintHud( screenGraphics );
                return;
            }
        }
        else {
            hudHeight = 1;
	}
    }

    // Collects the active entries whose sprites overlap the visible area
    private void collectVisible(){
	explosionCount = 0;

	int i = 0;

    	int _entryBounds[];

    	for(; i < entryCount; i++ )
    	{
            // Only entries with the value 2 bit set are considered.
            if( (entryIds[i] & 2) == 0 ) continue;

            short entryX = entryKeys[i];
            short entryY = entryValues[i];

            int _posX, _posY, _spriteId = ( _entryBounds = entryDefs[ (int) entryTypes[i] ] )[0];

            // fadeLevel and lastKey serve as the view's width and height here.
            if( (_posX = entryX - spriteOffsetX(_spriteId)) > scrollX + fadeLevel
                        || (_posX += spriteWidth(_spriteId)) < scrollX
                        || (_posY = entryY - spriteOffsetY(_spriteId)) > scrollY + lastKey
                        || (_posY += spriteHeight(_spriteId)) < scrollY)
            {
                continue;
            }

            // updateObjects reads explosionX, so both arrays must hold entryCount slots.
            candidateIndices[ explosionCount ] = i;
            explosionX[explosionCount++] = i;
    	}
    }

    private void updateObjects(){
	int i;
	int[] _entryBounds;
	int[] _otherBounds;

	final int _prevGrabbed = grabbedIndex;

        int _inRangeX = 0, _inRangeY = 0, _actionId = 0, _touchPlayer;
	int _inFront = 0;

	int _entrySpriteId;

        final int _prevDustTimer = dustTimer;
        dustCount = -1;
        actionCode = -1;
	dustTimer = -1;

	_entrySpriteId =  activeLayout[ (blendA) ];
        arrowX[0] = blendB - spriteOffsetX( _entrySpriteId);
        arrowX[1] = blendC - spriteOffsetY( _entrySpriteId);
        arrowX[2] = spriteWidth( _entrySpriteId );
        arrowX[3] = spriteHeight( _entrySpriteId );

        // Box at the player's feet
        arrowSpeed[0] = blendB - 2;
        arrowSpeed[1] = blendC - 0;
        arrowSpeed[2] = (5);
        arrowSpeed[3] = (1);

        // Reach box around the player
	arrowDirection[0] = blendB - 5;
	arrowDirection[1] = blendC - 3;
        arrowDirection[2] = (10);
        arrowDirection[3] = (6);

        for( i = 0; i < explosionCount; i++ ){
            final int _entryIndex = explosionX[ i ];

    	    _entryBounds = entryDefs[ entryTypes[_entryIndex] ];
            _entrySpriteId =  _entryBounds[0];

            int _entryFlags = _entryBounds[1];
            final int _stateFlags = (_entryBounds[2] | entryIds[_entryIndex]);

	    // Entries whose flag word equals 21042 get a 32x32 box centred on their position instead
	    // of their sprite bounds.
	    if( _entryBounds[1] == 21042) {
                arrowLife[0] = entryKeys[ _entryIndex ] - (16);
                arrowLife[1] = entryValues[ _entryIndex ] - (16);

                arrowLife[2] = 32;
                arrowLife[3] = 32;
            }
            else {
                fillBounds( arrowY, arrowLife, _entrySpriteId,
                        entryKeys[ _entryIndex ],
                        entryValues[ _entryIndex ]
                       );
	    }
            int _entryPosX = arrowLife[0] + (arrowLife[2] >> 1);
	    int _entryPosY = arrowLife[1] + (arrowLife[3] >> 1);

	    if( (_stateFlags & 0x100) == 0x100 ) {
	        // Solid entry blocks the player's step
	        if( this.grabbedIndex != _entryIndex ){
	            if( hitCount != 0 ){
                        // Horizontal is tested first; the vertical test then uses whatever
                        // horizontal step survived, which also catches diagonal corners.
                        if( (boxHits( arrowSpeed, hitCount, 0, arrowLife )) != 0 ){
                            hitCount = 0;
		        }
	            }

		    if( bonusCount3 != 0 ){
                        if( (boxHits( arrowSpeed, hitCount, bonusCount3, arrowLife )) != 0 ){
                            bonusCount3 = 0;
		        }
	            }
		}
	    } else if( (_stateFlags & 0x201) == 0x201 ) {
                // Walkable entry lets the player step over blocked ground
                if( (boxHits( arrowSpeed, blendD, hitPoints, arrowLife )) != 0 ){
                    int _entryWidth = 	spriteWidth( _entrySpriteId );
                    int _entryHeight = spriteHeight( _entrySpriteId );

                    // This restores a step cleared by walls while the foot stays on the entry with
                    // a 2 px margin. For example, an entry at x 40 that is 16 wide and a player at
                    // 50 moving +2 gives 56 - 54 = 2, so the step is kept.
                    if( (blendD != hitCount)
                        && (rangeOverlap( blendC - 0, blendC + 0, entryValues[ _entryIndex ], entryValues[ _entryIndex ] + _entryHeight )) != 0)
                    {
                        if( blendD > 0 ){
                            if( ((entryKeys[ _entryIndex ] + _entryWidth) - (blendB + blendD + 2)) >= 0 ){
                                hitCount = blendD;
                            }
                        }
                        else {
                            if( -((entryKeys[ _entryIndex ] - (blendB + blendD - 2))) >= 0 ){
                                hitCount = blendD;
                            }
                        }
                    }

                    if( (hitPoints != bonusCount3)
                        && (rangeOverlap( blendB - 2, blendB + 2, entryKeys[ _entryIndex ], entryKeys[ _entryIndex ] + _entryWidth)) != 0 )
                    {
                        if( hitPoints > 0) {
                            if( (entryValues[ _entryIndex ] + _entryHeight) - (blendC + hitPoints + 0) >= 0 ){
                                bonusCount3 = hitPoints;
                            }
                        }
                        else {
                            if( -(entryValues[ _entryIndex ] - (blendC + hitPoints + 0)) >= 0 ){
                                bonusCount3 = hitPoints;
                            }
                        }
                    }
                }
            }

            _touchPlayer = (boxHits( arrowDirection, 0, 0, arrowLife ));

            // Whether the player stands in line with the entry and which side it faces
            if( ((_entryFlags & 0x50) | (_stateFlags & 0x800)) != 0 ){
                _inFront = 0;

                _inRangeX = rangeOverlap( blendB, blendB,
                                     arrowLife[0], arrowLife[0] + arrowLife[2]);
                _inRangeY = rangeOverlap( blendC, blendC,
                                     arrowLife[1], arrowLife[1] + arrowLife[3]);

                if( comboCount != 0 ) {
                    if( _inRangeY != 0 ){
                        // comboCount and comboTimer keep the last pressed direction (-1, 0 or 1),
                        // so the sign survives frames with no key held.
                        _inFront = (blendB - _entryPosX) * comboCount;
                    }
                }
                if( comboTimer != 0 ) {
                    if( _inRangeX != 0 ){
			_inFront = (blendC - _entryPosY) * comboTimer;
                    }
                }
            }

            // && binds tighter than ||. Once an entry has acted this frame (dustCount set) or
            // something is grabbed, only entries with flag 8 or 16384 are still processed.
            if( dustCount == -1 && this.grabbedIndex == -1 || (_entryFlags & 16392) != 0 )
            {
                _actionId = 0;

                if( (_entryFlags & 32) != 0 ) {
		    _actionId = _touchPlayer;
                }

                if( (_entryFlags & 16) != 0 ) {
                    _actionId |= ((_inRangeX * _inRangeY));
                }

                if( (_entryFlags & 8) != 0 && _actionId == 0 ) {
                    int _collisionEntry = 0;
                    short _collisionWith;

                    // For flag 8, entryPositions caches the pushable entry lying on this one, or
                    // -1. It is filled by the search below and cleared once the two no longer
                    // overlap.
                    if( (_collisionWith = entryPositions[_entryIndex]) == -1 ) {
                        // Search the visible entries for a pushable one lying on this entry
                        for( int j = 0; j < explosionCount; j++ ){
                            int _otherIndex;
                            if( (_otherIndex = explosionX[ j ]) != _entryIndex
                                && (( _otherBounds = entryDefs[ (int) entryTypes[ _otherIndex ]] )[2] & 2048) != 0)
                            {
                                fillBounds(otherBase, otherRect, _otherBounds[0], entryKeys[_otherIndex], entryValues[_otherIndex]);

                                if( (_collisionEntry = boxHits( arrowLife, 0, 0, otherRect)) != 0) {
                                    entryPositions[_entryIndex] = (short) _otherIndex;
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        // Only test against the entry it is linked to
                        _otherBounds = entryDefs[(int) entryTypes[_collisionWith]];
                        fillBounds(otherBase, otherRect, _otherBounds[0], entryKeys[_collisionWith], entryValues[_collisionWith]);

                        // While the linked entry still overlaps, the rest of this entry's handling
                        // is skipped, including the grab test, so the action fires only once per
                        // contact.
                        if ((_collisionEntry = boxHits( arrowLife, 0, 0, otherRect)) != 0) continue;

                        // On separation, entries with 0x400 gain flag 2, which sends them to the
                        // release branch below. That branch fires the trigger with parameter 0
                        // only if the value 1 bit is still clear.
                        entryPositions[_entryIndex] = -1;
                        if((_entryFlags & 0x400) != 0) {
                            _entryFlags |= 2;
                        }
                    }
                    _actionId |= _collisionEntry;
                }

                if( _actionId != 0 ){
                    if( ( _entryFlags & 4 ) != 0 ) {
                        // Flag 4 only acts if the entry holds an item or a trigger, and then it
                        // needs the confirm key like flag 1.
                        if( resolveItem( entryFlags[ _entryIndex ] ) == -1 && objTrigger[_entryIndex] == -1)
                        {
                            _actionId = 0;
                        }
                        else {
                            _entryFlags |= 1;
                        }
                    }
                    if( (_entryFlags & 1) != 0 ) {
                        if( (_entryFlags & 8704) != 0
                            && ( _stateFlags & 1) == 0 )
                        {
        	            _actionId = 0;
        	        }
        	        else {
    	                    dustTimer = 2097203;

                            if( (keysPressed & 0x2010) != 0 ) {
                        	_actionId = 1;
                            }
                            else
                            {
                        	_actionId = 0;
                            }
    	                }
        	    } else if( (_entryFlags & 2) != 0 && ( _stateFlags & 1) == 0 )
                    {
                        _actionId = 0;
                    }

            	    // _entryBounds[4] indexes groupB. A zero count blocks the action and adds
            	    // 16384 to the prompt code; 32768 marks the item to be consumed once the
            	    // action goes ahead.
            	    if( _entryBounds[4] != -1 ) {
        		dustTimer = _entryBounds[4];
        		if( ( groupB[ dustTimer ] ) == 0 ) {
            		    _actionId = 0;
            		    dustTimer |= 16384;
			}

    			dustTimer |= 32768;
            	    }

                    if( (_entryFlags & 64) != 0 )
                    {
                	// _inFront is negative only when the player faces toward the entry's centre.
                	// For flag 64 the action is dropped otherwise.
                	if( (_inFront ) >= 0) {
                    	    _actionId =	0;

                    	    dustTimer = -1;
                	}
                    }

                    if( _actionId != 0 ){
                	if( ( _entryFlags & 16384 ) != 0 ) {

                	    // entryPositions here packs three nibbles instead of an entry index.
                	    // 0x0fff marks them as used, so the transition runs only on the first
                	    // activation.
                	    if( (entryPositions[_entryIndex ] & (0x0fff)) != (0x0fff) ) {

				// Each nibble is stored minus one, so zero yields -1. For example, 0x0321 gives
				// counters 0, 1 and 2.
				actionCounters[0] = ((entryPositions[ _entryIndex ] >> 0) & 0x0f) - 1;
				actionCounters[1] = ((entryPositions[ _entryIndex ] >> 4) & 0x0f) - 1;
				actionCounters[2] = ((entryPositions[ _entryIndex ] >> 8) & 0x0f) - 1;
                                actionCounters[3] = -1;
				actionCounters[4] = -1;
                                actionCounters[5] = -1;
				actionTimer = animData[ (animSet * 12 ) + 8];

				mode = 4;

				entryPositions[_entryIndex ] |= 0x0fff;

				dustCount = 0;
				cloudX = -1;

                		bonusCount3 = 0;
                        	hitCount = 0;
				return;
	    		    }
		        }

		        // Recording the acting entry here stops later entries from acting in the same
		        // frame.
		        dustCount = _entryIndex;

    		        if( ( _entryFlags & 8192 ) != 0 ) {
    		            mode = 5;
                            ruleCount = 0;

    		            // The target position comes from the entry indexed by entryPositions, but
    		            // the half-size added is this entry's box.
    		            projectileSpeed = ( (entryKeys[ entryPositions[ _entryIndex ] ]) + (arrowLife[2] >> 1));
                            projectileLife = ( (entryValues[ entryPositions[ _entryIndex ] ]) + (arrowLife[3] >> 1));

		            return;
		        }

        	        if( this.dustTimer != -1
        		    && ( this.dustTimer & 32768) != 0 )
		        {
                    	    consumeItem( this.dustTimer & 0xff );
                        }

                        if( ( _entryFlags & 16384 ) != 0 ){
                	    if( (entryPositions[ _entryIndex ] & 4096) != 0 ){
                        	_entryFlags = ~4096;
                	    }
                	}

                        if( (_entryFlags & 4096) != 0 ) {
                            entryIds[_entryIndex ] ^= 2;
                        }

		        if( resolveItem( entryFlags[_entryIndex] ) != -1 )
		        {
                	    cloudX = resolveItem( entryFlags[_entryIndex] );
                	    cloudY = _entryPosX;
                	    cloudSpeed = arrowLife[1];

                	    effectTimer = 45;

	    		    // Setting -1 makes the pickup happen only once.
	    		    entryFlags[ _entryIndex ] = -1;
                            applyItem(cloudX);
		        }

                        // The state is read before the toggle below, so startEvent receives the
                        // state the entry had before activation.
                        _actionId = entryIds[_entryIndex] & 1;

                        if( (_entryFlags & 256) == 0 ) {
                	    entryIds[_entryIndex] ^= 1;
                	}

		        if( objTrigger[ _entryIndex ] != -1 ) {
		            dustTimer = -1;

		            startEvent( objTrigger[_entryIndex], _actionId );

		            bonusCount3 = 0;
                            hitCount = 0;

		            return;
		        }
	            }
	        }
                else if ( (_entryFlags & 2) != 0 ){
                    if( (_entryFlags & 1024) != 0 ) {
		        if( (entryIds[_entryIndex] & 1) == 0 )
		        {
		            entryIds[_entryIndex] |= 1;
		            if( objTrigger[ _entryIndex ] != -1 )
		            {
			        startEvent( objTrigger[_entryIndex], 0 );
		            }
                        }
                    }
                }
            }

	    // A grab needs no action this frame, contact with the reach box, and facing the entry.
	    // Pressing confirm again later releases it.
	    if( (this.grabbedIndex == -1) && (_actionId == 0)
	     && ((_stateFlags & 1024) != 0) && (_touchPlayer != 0)
	     && _inFront < 0)
	     {
		    	this.dustTimer = 2097204;

		        if( (keysPressed & 0x2010) != 0 ) {
			    this.grabbedIndex = _entryIndex;
		   	}
	     }
        }

        // Move the grabbed entry along with the player, unless something blocks it
        if( this.grabbedIndex == _prevGrabbed && this.grabbedIndex != -1){
            // This runs only if the grab predates this frame, so a freshly grabbed entry does not
            // move until the next frame.
            this.dustTimer = 2097205;

            int _entrySpriteId2 = (entryDefs[ entryTypes[this.grabbedIndex] ])[0];

            fillBounds( otherBase, otherRect, _entrySpriteId2,
                       entryKeys[ this.grabbedIndex ],
                       entryValues[ this.grabbedIndex ]
                      );

            // Walls are probed at the leading edge: the bottom edge when moving down and the right
            // edge when moving right.
            if( bonusCount3 != 0 ){
                if( (hitsWall
                (otherRect[0], otherRect[0] + otherRect[2],
                     otherRect[1] + bonusCount3 + (bonusCount3 > 0 ? otherRect[3] : 0 ) )) != 0){
                    bonusCount3 = 0;
                }
            }

            if( hitCount != 0) {
                if( (hitsSide(
                    otherRect[0] + hitCount + (hitCount > 0 ? otherRect[2] : 0),
                    otherRect[1] + (bonusCount3),
                    otherRect[1] + (bonusCount3) + otherRect[3] )) != 0){
                        hitCount = 0;
                }
            }

            int _j = 0;

            for(; _j < explosionCount; _j++ ){
                int _otherIndex;
                if( (( _otherIndex = explosionX[_j] ) == this.grabbedIndex)
                    || (hitCount == 0) && (bonusCount3 == 0))
                {
                    continue;
                }

                _entryBounds = entryDefs[ (int) entryTypes[_otherIndex]];
                _entrySpriteId =  _entryBounds[0];

                if( (_entryBounds[2] & 256) == 0) {
                    continue;
                }

                fillBounds( arrowY, arrowLife, _entrySpriteId,
                       entryKeys[ _otherIndex ],
                       entryValues[ _otherIndex ]
                      );

                if( hitCount != 0 ) {
                    if( ( boxHits( otherRect, hitCount, 0, arrowLife) ) != 0 ) {
                        hitCount = 0;
                    }
                }

                if( bonusCount3 != 0 ) {
                    if( ( boxHits( otherRect, hitCount, bonusCount3, arrowLife) ) != 0 ) {
                        bonusCount3 = 0;
                    }
                }
            }

            entryKeys[ this.grabbedIndex ] += (hitCount);
            entryValues[ this.grabbedIndex ] += (bonusCount3);

            if((keysPressed & 0x2010) != 0) this.grabbedIndex = -1;
	}

	// A change of prompt code restarts actionStep at 1.
	if (_prevDustTimer != dustTimer) actionStep = 1;
    }

    // Tracks which trigger area the player stands in and fires it on entry
    private void updatePlatforms(){
	// arrowSpeed is filled by updateObjects, so that must run first each frame. The current area
	// is kept while the foot box stays inside it and it is still active, so its trigger fires only
	// on entry.
	if( chestCount != -1 ){
            if( (activeFlags[chestCount] & 1) != 0)
	    {
		platRect[0] = doorX[chestCount];
		platRect[1] = doorY[chestCount];
                platRect[2] = doorState[chestCount];
                platRect[3] = keyX[chestCount];

                if( (boxHits( arrowSpeed, 0, 0, platRect)) != 0){
		    return;
		}
            }

	    chestCount = -1;
        }

	int i = 0;

	// The loop stops at the first area hit.
	for(; i < extraCount &&  chestCount == -1; i++ )
	{
    	    if( (extraTypes[i] & 1) == 0 || (activeFlags[i] & 1) == 0) continue;

		platRect[0] = doorX[i];
		platRect[1] = doorY[i];

		platRect[2] = doorState[i];
                platRect[3] = keyX[i];

    	        if( ( boxHits( arrowSpeed, 0, 0, platRect )) != 0 ) {
			chestCount = i;
    		        triggerAction( (i << 8), 1 );
    		    }
        }
    }

    private void startEvent( final int actionCode, final int actionParam ) {
        // With bit 0x80 clear, bits 8-15 name an entry. Bit 0x20 switches to mode 5 at once;
        // otherwise the code and parameter are kept for mode 8.
        if ((actionCode & 0x80) == 0) {
            final int _entryIndex = ((actionCode >> 8) & 0xff);
            final int[] _entryBounds = entryDefs[(int) entryTypes[_entryIndex]];
            int _spriteId = _entryBounds[0];
            short entryX = entryKeys[_entryIndex];
            short entryY = entryValues[_entryIndex];

            fillBounds(effectBox, effectBox, _spriteId,
                    entryX, entryY);

            cursorX = projectileSpeed = (entryX + (effectBox[2] >> 1));
            cursorY = projectileLife = (entryY + (effectBox[3] >> 1));

            if ((actionCode & 0x20) != 0) {
                mode = 5;
                ruleCount = 0;
            } else {
                mode = 8;
                this.actionCode	= actionCode;
                this.actionParam = actionParam;
            }

        } else {
            triggerAction(actionCode, actionParam);
        }
    }

    /**
     * Action bits 0-1 drive the value 2 bit of the entry's flags (3 toggles, 2 sets, 1 clears) and
     * bits 2-3 drive the value 1 bit (12 toggles, 4 sets, 8 clears). Bits 8-15 hold the entry
     * index. Only the low four bits are rewritten; higher bits are kept.
     */
    private void setObjectFlags( int _action, final int _restore ) {
        int _entryIndex = ((_action >> 8) & 0xff);

        // Bit 16 clears both bits on this entry and moves the change to the entry it links to
        // through entryPositions, forcing the value 2 bit on before any inversion.
        if( (_action & 16) != 0 ){
            entryIds[_entryIndex] &= ~(1|2);

            _entryIndex = entryPositions[_entryIndex];
            _action |= 2;
        }

	// With _restore zero, set and clear swap places while toggles stay as they are. For example,
	// action 0x0506 becomes 0x0509, which clears both bits of entry 5.
	if( _restore == 0 ) {
    	    if( ((_action & 3) != 0) && ((_action & 3) != 3) ) {
    		_action ^= 3;
            }

    	    if( (_action & 12) != 0 && (_action & 12) != 12) {
    		_action ^= 12;
    	    }
    	}

	int _mask = entryIds[ _entryIndex ] & 15;

	entryIds[ _entryIndex ] &= ~15;

        if( ( _action & 3 ) == 3) { _mask ^= 2;}
        else if( (_action & 2) != 0 ) { _mask |= 2;}
        else if( (_action & 1) != 0 ) { _mask &= ~2; }

        if( (_action & 12) == 12 ) { _mask ^= 1; }
        else if( (_action & 4) != 0 ){ _mask |= 1; }
        else if( (_action & 8) != 0 ) { _mask &= ~1; }

        entryIds[_entryIndex] |= _mask;
    }
}
