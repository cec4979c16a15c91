/**
 * Holds each unit's state (kind, positions, flags, stats, boxes and current actionId) along with
 * static world state that every unit shares: which unit is the player or companion, the camera,
 * counters and the path buffer. saveUnit writes header counters and then either the path counter
 * or one record per unit, and loadState reads the same offsets back in the same order, so the two
 * must change together. Each frame, updateBehaviour moves a unit through its action states and
 * spawns projectile units with spawnByType. initWorld resets the shared state before play, and
 * selectUnit swaps which of the two main units is controlled. canAttackFrom and rateTarget test
 * geometry between units.
 */
final class Unit implements GameConstants
{
	private static Unit[] unitPoolA = new Unit[20];
	private static Unit[] unitPoolB = new Unit[20];
	private static Unit[] unitPoolC = new Unit[20];
	public static boolean combinedFlag;
	public static int cursorX;
	private static int[] scratchBox = new int[4];
	private static Unit[] activeList = new Unit[10];
	public int stateFlags2;
	public int actionId;
	private int[] bounds2;
	private static boolean upPressed;
	private static boolean downPressed;
	private static boolean rightHeld;
	private int facing;
	public static long lastActionTime;
	private static Unit anchorUnit;
	private int cooldown3 = 0;
	public static boolean debugMode = false;
	private static Unit heldUnit = null;
	static Unit linkedUnit = null;
	private static byte phase = 0;
	private static Unit reserveUnit;
	public static Unit focusActor;
	private static Unit rightActor;
	private Unit partner;
	private static Unit guard;
	static int cameraX;
	static int cameraY;
	static Unit focusedUnit;
	private static Unit cameraTarget3;
	private static int bonusOffset;
	public static int[] sharedBox = new int[4];
	private static int mode;
	private static boolean lockFlag;
	private static boolean holdFlag;
	private static boolean doneFlag;
	private static byte[] tileMap;
	private static int[] startCell;
	private static int[] endCell;
	private static int mapWidthCells;
	private static int mapHeightCells;
	private static int mapStride;
	private static int mapFlags;
	private static int countdown;
	private static Grid2 pathFinder;
	public static short globalCounter;
	/**
	 * Saved two bytes per entry from offset 49, so 400 entries end at 49 + 800 = 849, where the
	 * record count header begins.
	 */
	public static short[] pathBuffer = new short[400];
	// Pairs of ( unit kind, mask of the fields saved for that kind )
	private static int[] saveMaskTable = { 8, 56, 25, 8, 16, 16, 4, 2, 7, 30, 14, 2, 13, 48, 33, 18, 27, 16 };
	static Sprite cursor;
	private int lifeCount;
	Unit nextUnit;
	int kind;
	int posX;
	int posY;
	int moveX;
	int posX2;
	int tileY;
	private int sortKey;
	int flags;
	private short[] stats;
	int[] rangeTable;
	private int cooldown4;
	private int groupId;
	private long timer;
	Sprite sprite;
	private int abilityMask;
	private boolean boxActive = true;
	public static Unit playerUnit;
	public static Unit cameraTarget2;
	private static Unit focusTarget;
	static Sprite marker;
	static Unit player;
	static Unit companion;
	public static int levelNumber;
	public static int hitCount;
	public static int missCount;
	public static int deathCount;
	public static int partyCount;
	public static int recruitCount;
	public static int rescueCount;
	public Unit attackTarget;
	private boolean autoFace = true;
	private static Unit mainUnit;
	public static Unit targetMarker;
	private static boolean initialized;
	private static Unit activeUnit;
	private static int[] workBox = new int[4];
	public int[] bounds;
	private int[] prevRect;
	private int[] attackBox;
	private int[] boundsRect;

	// Returns the mask of saved fields for the given unit kind, or 0 if it is not saved.
	private static int lookupFlags ( int n )
	{
		// A kind missing from the table gives 0, which both save and load treat as "not saved"; if
		// a kind appeared twice, the later pair would win.
		int flags = 0;
		// i counts pairs, so i << 1 is the kind and (i << 1) + 1 is its mask; kind 7 gives 30,
		// which selects coordinates, flags, ability flags and action flags.
		for ( int i = 0; i < saveMaskTable.length / 2; i++ )
			if ( n == saveMaskTable[ i << 1 ] )
				flags = saveMaskTable[ ( i << 1 ) + 1 ];
		return flags;
	}

	private static void saveUnit ( Unit unit, boolean isWorldSave )
	{
		if ( unit == null )
			return;
		// A party count of 3 or more is stored as 0.
		Engine.put( Engine.soundOn, 30, ( byte ) rescueCount );
		Engine.put( Engine.soundOn, 31, ( byte ) ( partyCount >= 3 ? 0 : partyCount ) );
		Engine.put( Engine.soundOn, 32, ( byte ) recruitCount );
		if ( isWorldSave )
		{ // Saves the global counter and its latest path entry.
			Engine.put( Engine.soundOn, 47, globalCounter );
			// Only the newest path entry is written, at its own slot; with globalCounter 3,
			// pathBuffer[2] goes to offset 49 + 4 = 53.
			Engine.put( Engine.soundOn, 49 + ( ( globalCounter - 1 ) << 1 ), pathBuffer[ globalCounter - 1 ] );
			Engine.flush( "GameSave", Engine.soundOn );
		}
		else
		{ // Appends a record for this unit.
			int flags = lookupFlags( unit.kind );
			// Kinds without a mask write nothing, and neither header short changes.
			if ( flags == 0 )
				return;
			// The short at 851 is the next free offset for records, and the short at 849 counts
			// them.
			short recordStart = Engine.getShort( Engine.soundOn, 851 );
			short recordCount = ( short ) ( Engine.getShort( Engine.soundOn, 849 ) + 1 );
			// Each record starts with the unit's groupId, which loadState passes to fromIndex to
			// find the unit again.
			Engine.put( Engine.soundOn, recordStart, ( short ) unit.groupId );
			short offset = ( short ) ( recordStart + 2 );
			if ( ( flags & 0x2 ) != 0 )
			{// Coordinates
				// Coordinates are stored as the toCameraCoord value and as shorts; loadState
				// shifts them left by 8 to restore world units.
				Engine.put( Engine.soundOn, offset, ( short ) Engine.toCameraCoord( unit.posX ) );
				offset = ( short ) ( offset + 2 );
				Engine.put( Engine.soundOn, offset, ( short ) Engine.toCameraCoord( unit.posY ) );
				offset = ( short ) ( offset + 2 );
			}
			if ( ( flags & 0x4 ) != 0 )
			{// Flags
				Engine.put( Engine.soundOn, offset, unit.flags );
				offset = ( short ) ( offset + 4 );
			}
			if ( ( flags & 0x8 ) != 0 )
			{// Ability Flags
				// The mask is cut to 16 bits but still takes four bytes, so the offsets stay as
				// loadState expects.
				Engine.put( Engine.soundOn, offset, ( int ) ( short ) unit.abilityMask );
				offset = ( short ) ( offset + 4 );
			}
			if ( ( flags & 0x10 ) != 0 )
			{// Action Flags
				// Stores the sum of the two values; loadState takes the low 16 bits as the action
				// and bits 16 to 19 as the stamp.
				Engine.put( Engine.soundOn, offset, unit.stateFlags2 + unit.actionId );
				offset = ( short ) ( offset + 4 );
			}
			// The headers are updated only after the record is written, so the count and the next
			// offset always describe the same records.
			Engine.put( Engine.soundOn, 849, recordCount );
			Engine.put( Engine.soundOn, 851, offset );
			Engine.flush( "GameSave", Engine.soundOn );
		}
	}

	public static void clearSaveHeader ()
	{
		// Offset 29 is set to -1, and the hit and party counters are zeroed both in memory and at
		// offsets 23 and 31.
		Engine.put( Engine.soundOn, 29, ( byte ) -1 );
		hitCount = 0;
		partyCount = 0;
		Engine.put( Engine.soundOn, 23, ( short ) hitCount );
		Engine.put( Engine.soundOn, 31, ( byte ) partyCount );
		Engine.flush( "GameSave", Engine.soundOn );
	}

	public static void loadState ()
	{
		// Byte 11 chooses the controlled unit: 2 makes cameraTarget2 both player and companion, 21
		// makes focusTarget the player with no companion, and any other value uses playerUnit.
		if ( Engine.getByte( Engine.soundOn, 11 ) == 2 )
		{
			player = cameraTarget3 = cameraTarget2;
			companion = cameraTarget2;
		}
		else if ( Engine.getByte( Engine.soundOn, 11 ) == 21 )
		{
			player = cameraTarget3 = focusTarget;
			companion = null;
		}
		else
		{
			player = cameraTarget3 = playerUnit;
			companion = playerUnit;
		}
		// The same byte also becomes the player's kind.
		player.kind = Engine.getByte( Engine.soundOn, 11 );
		player.flags = Engine.getInt( Engine.soundOn, 12 );
		player.abilityMask = Engine.getInt( Engine.soundOn, 16 );
		levelNumber = Engine.getByte( Engine.soundOn, 20 );
		hitCount = Engine.getShort( Engine.soundOn, 23 );
		missCount = Engine.getShort( Engine.soundOn, 25 );
		deathCount = Engine.getShort( Engine.soundOn, 27 );
		rescueCount = Engine.getByte( Engine.soundOn, 30 );
		partyCount = Engine.getByte( Engine.soundOn, 31 );
		recruitCount = Engine.getByte( Engine.soundOn, 32 );
		killCount = Engine.getByte( Engine.soundOn, 33 );
		player.posX = Engine.getInt( Engine.soundOn, 34 );
		player.posY = Engine.getInt( Engine.soundOn, 38 );
		player.facing = Engine.getByte( Engine.soundOn, 42 );
		// Flags at 43 go to the unit that is not the player: playerUnit when byte 11 is 2,
		// cameraTarget2 when it is 1.
		if ( Engine.getByte( Engine.soundOn, 11 ) == 2 )
			playerUnit.flags = Engine.getInt( Engine.soundOn, 43 );
		else if ( Engine.getByte( Engine.soundOn, 11 ) == 1 )
			cameraTarget2.flags = Engine.getInt( Engine.soundOn, 43 );
		globalCounter = Engine.getShort( Engine.soundOn, 47 );
		// All 400 path entries are read back, including slots that saveUnit has not written this
		// session.
		for ( int i = 0; i < 400; i++ )
			pathBuffer[ i ] = Engine.getShort( Engine.soundOn, 49 + ( i << 1 ) );
		short recordCount = Engine.getShort( Engine.soundOn, 849 );
		// Records start at 853, just after the count at 849 and the next-offset short at 851.
		int ofs = 853;
		for ( int i = 0; i < recordCount; i++ )
		{
			Unit item = fromIndex( Engine.getShort( Engine.soundOn, ofs ), false );
			ofs += 2;
			int flags;
			// The fields are read in the order saveUnit writes them (coordinates, flags, ability
			// flags, action flags), so each block moves ofs by the same amount.
			if ( ( flags = lookupFlags( item.kind ) ) != 0 )
			{
				if ( ( flags & 0x2 ) != 0 )
				{// Coordinates
					item.posX = Engine.getShort( Engine.soundOn, ofs ) << 8;
					ofs += 2;
					item.posY = Engine.getShort( Engine.soundOn, ofs ) << 8;
					ofs += 2;
					item.posX2 = Engine.toCameraCoord( item.posX );
					item.tileY = Engine.toCameraCoord( item.posY );
				}
				if ( ( flags & 0x4 ) != 0 )
				{// Flags
					item.flags = Engine.getInt( Engine.soundOn, ofs );
					ofs += 4;
				}
				if ( ( flags & 0x8 ) != 0 )
				{// Ability Flags
					item.abilityMask = Engine.getInt( Engine.soundOn, ofs );
					// A kind 25 unit with stats[11] of 11 and flag bit 6 set loses autoFace on
					// load.
					if ( item.kind == 25 && item.stats[ 11 ] == 11 )
					{
						if ( item.hasFlag( 1 << 6 ) )
							item.autoFace = false;
					}
					ofs += 4;
				}
				if ( ( flags & 0x10 ) != 0 )
				{// Action Flags
					int stored = Engine.getInt( Engine.soundOn, ofs );
					// For example, a stored 0x0006040E splits into a stamp of 0x00060000 and
					// action 1038.
					int stamp = stored & 0x000F0000;
					int action = stored & 0XFFFF;
					// Action 1000 is never replayed on load.
					if ( 1000 != action )
					{
						// In network mode, mask bit 0x20 picks applyAction; without it, only
						// setPosition is called.
						if ( isNetworkMode() )
						{
							if ( ( flags & 0x20 ) != 0 )
								item.applyAction( stamp, action, 0 );
							else
								item.setPosition( stamp, action );
						}
						else
							item.applyAction( stamp, action, 0 );
					}
					ofs += 4;
				}
			}
		}
		// The player's cached coordinates are rebuilt from the posX and posY just read, before
		// applyMotion uses them.
		player.posX2 = Engine.toCameraCoord( player.posX );
		player.tileY = Engine.toCameraCoord( player.posY );
		player.applyMotion();
	}

	private static void placeCursorAt ( int worldX, int worldY )
	{
		// The first call creates the cursor from sprite 34; later calls only move it, refresh it
		// and reset its palette.
		if ( cursor == null )
		{
			cursor = new Sprite();
			cursor.load( Engine.sprites[ 34 ] );
			cursor.setAnchor( 0, -1 );
			// World coordinates become screen coordinates by subtracting the camera position.
			cursor.x = worldX - cameraX;
			cursor.y = worldY - cameraY;
		}
		else
		{
			cursor.x = worldX - cameraX;
			cursor.y = worldY - cameraY;
			cursor.refresh();
			cursor.setPalette( Engine.defaultColor );
		}
	}

	private void updateBehaviour ()
	{
		// This branch is for units whose stats[13] is not 0 or 1 and that are not an 1036
		// projectile; stats[13] selects the behaviour.
		if ( actionId != 1036 && stats[ 13 ] != 0 && stats[ 13 ] != 1 )
		{
			// Mode 4 is a toggle: 1046 moves to 1047 when the player is inside boundsRect and
			// touching, and 1048 moves to 1049 once the player leaves it.
			if ( stats[ 13 ] == 4 )
			{
				switch ( actionId )
				{
					case 1046:
						if ( boundsRect != null && containsBox( boundsRect, player.bounds ) )
							if ( isTouching() )
								applyAction( 0, 1047, 0 );
					break;

					case 1048:
						if ( boundsRect != null && !containsBox( boundsRect, player.bounds ) )
							applyAction( 0, 1049, 0 );
					break;
				}
				if ( stats[ 16 ] != -1 )
					useSkill();
				tryCounter( player );
				return;
			}
			if ( stats[ 13 ] == 2 )
			{
				// stats[12] is cleared before mode2 runs, and stats[13] is set back to 2 after the
				// call.
				stats[ 12 ] = 0;
				mode2();
				stats[ 13 ] = 2;
				return;
			}
			switch ( actionId )
			{
				// An idle unit switches to its attack action 1038 on contact.
				case 1000:
					if ( isTouching() )
					{
						setPosition( 0x00060000, 1038 );
						setAnim( 33, facing, 2 );
					}
				break;

				case 1038:
					// A projectile is spawned only when attackBox has width (x0 differs from x2),
					// no projectile is already tracked, and the unit's bounds are visible.
					if ( attackBox[ 0 ] != attackBox[ 2 ] && attackTarget == null && isBoxVisible( bounds ) )
					{
						attackTarget = spawnByType( 35, 14, 32, attackBox[ 0 ], attackBox[ 1 ], isNetworkMode() ? 4 : 0, 2048 );
						attackTarget.facing = facing;
						attackTarget.setAnim( 32, 3, 1 );
						attackTarget.actionId = 1039;
						// The spawned unit gets action 1039 and stats[13] 3, so on its own frames
						// it follows the dash case below.
						attackTarget.stats[ 13 ] = 3;
						Engine.playSound( 37 );
					}
					// When blocked, the unit drops its projectile reference, goes back to 1000 and
					// reloads timer from stats[9].
					if ( isBlocked() )
					{
						attackTarget = null;
						setPosition( 0x00060000, 1000 );
						setAnim( 27, facing, 2 );
						timer = stats[ 9 ];
					}
				break;

				case 1039:
					// Facings 0 and 1 move vertically, the others horizontally.
					if ( facing != 0 && facing != 1 )
					{
						setVelX( facing == 2 ? -dashSpeed : dashSpeed );
						setVelY( 0 );
					}
					else
					{
						setVelX( 0 );
						setVelY( facing == 0 ? -dashSpeed : dashSpeed );
					}
					// The dash continues until it hits the player or passes rangeFar below the
					// camera's top; then its motion and action are reset.
					if ( !tryCounter( player ) && tileY <= cameraY + rangeFar )
						break;
					resetMotion();
					resetAction( true );
				break;
			}
			// If the centre of the player's previous rectangle falls inside boundsRect, the unit
			// switches to mode 2 and idles.
			if ( containsPoint( player.prevRect[ 0 ] + player.prevRect[ 2 ] >> 1, player.prevRect[ 1 ] + player.prevRect[ 3 ] >> 1, boundsRect ) )
			{
				stats[ 13 ] = 2;
				setPosition( 0x00060000, 1000 );
				setAnim( 0, facing, 2 );
			}
			// Dashing projectiles keep their set velocity instead of following the player.
			if ( actionId != 1039 )
				followTarget( player );
			return;
		}
		if ( actionId != 1036 )
			useSkill();
		// Set on every frame that reaches this branch.
		cooldown4 = 80;
		switch ( actionId )
		{
			case 1034:
			case 1041:
				// Contact with the player's body or attack box ends the unit through 1043 or 1044.
				if ( containsBox( bounds, player.bounds ) || containsBox( bounds, player.attackBox ) )
					applyAction( 0, actionId == 1034 ? 1043 : 1044, 0 );
				else
				{
					// lifeCount is checked before it is decremented; starting from 2, the switch
					// to 1035/1042 happens on the third frame.
					if ( lifeCount <= 0 )
						applyAction( 0, actionId == 1034 ? 1035 : 1042, 0 );
					lifeCount--;
				}
			break;

			case 1035:
			case 1042:
				if ( containsBox( bounds, player.bounds ) )
				{
					applyAction( 0, actionId == 1035 ? 1043 : 1044, 0 );
					return;
				}
				if ( attackBox[ 0 ] != attackBox[ 2 ] )
					if ( attackTarget == null )
					{
						// Fires one projectile for each nonzero entry in stats[10] to stats[12];
						// attackTarget is left pointing at the last one spawned.
						for ( int i = 0; i < 3; i++ )
							if ( stats[ i + 10 ] != 0 )
							{
								attackTarget = spawnByType( 35, 14, 32, attackBox[ 0 ], attackBox[ 1 ], 0, 2048 );
								attackTarget.facing = facing;
								attackTarget.setAnim( 32, 3, 1 );
								attackTarget.actionId = 1036;
								Engine.playSound( 37 );
								// With stats[13] of 0, shots fly horizontally toward the facing
								// side, and shot 0 also rises while shot 2 falls; otherwise they
								// fly down, with shot 0 drifting left and shot 2 right.
								if ( stats[ 13 ] == 0 )
								{
									attackTarget.setVelX( ( isFacingLeft() ? -1 : 1 ) * stepY );
									attackTarget.setVelY( 0 );
									if ( i == 0 )
										attackTarget.setVelY( -stepY );
									else if ( i == 2 )
										attackTarget.setVelY( stepY );
								}
								else
								{
									attackTarget.setVelY( stepY );
									attackTarget.setVelX( 0 );
									if ( i == 0 )
										attackTarget.setVelX( -stepY );
									else if ( i == 2 )
										attackTarget.setVelX( stepY );
								}
							}
					}
				if ( isBlocked() )
				{
					attackTarget = null;
					// Being blocked reloads lifeCount from stats[9] so that the countdown starts
					// over.
					lifeCount = stats[ 9 ];
					return;
				}
			break;

			case 1036:
				// A projectile is removed when it hits the player, is blocked, or leaves the
				// window from 160 above to rangeFar below the camera, or from 40 left to rangeWide
				// right of it.
				if ( tryCounter( player ) || ( tileY - cameraY >= rangeFar || tileY - cameraY <= -160 ) || ( posX2 - cameraX >= rangeWide || posX2 - cameraX <= -40 ) || isBlocked() )
				{
					resetAction( true );
					return;
				}
			break;

			case 1043:
			case 1044:
			return;
		}
	}

	public static void initWorld ()
	{
		levelNumber = 5;
		// The run counters are cleared only when Engine.isLinked is false.
		if ( !Engine.isLinked() )
		{
			deathCount = 0;
			missCount = 0;
			rescueCount = 0;
			recruitCount = 0;
		}
		setFocusOf( getCachedUnit() );
		focusedUnit.addFlags( 16777216 );
		if ( Engine.isOnline() )
		{
			bonusOffset = startBonus;
			player = cameraTarget3 = focusTarget;
		}
		else
			bonusOffset = 0;
		cameraX = 0;
		cameraY = 0;
		// The tile map holds tileSize * tileSize * 4 bytes.
		tileMap = new byte[ tileSize * tileSize << 2 ];
		startCell = new int[ 2 ];
		endCell = new int[ 2 ];
		// -1 marks the start and end cells as unset.
		startCell[ 0 ] = -1;
		startCell[ 1 ] = -1;
		endCell[ 0 ] = -1;
		endCell[ 1 ] = -1;
		mapWidthCells = 10;
		mapHeightCells = 10;
		mapStride = 5;
		mapFlags = 8;
		countdown = -1;
		pathFinder = new Grid2();
		anchorUnit = null;
		guard = null;
		mode = 0;
		activeUnit = null;
		targetMarker = null;
		clearCache();
		rightActor = null;
		globalCounter = 0;
		mainUnit = null;
		focusActor = null;
		initialized = false;
		resetStatics();
	}

	public static boolean isNetworkMode ()
	{
		// True only when Engine.playMode is 1.
		if ( Engine.playMode == 1 )
			return true;
		return false;
	}

	public final boolean isBuilding ()
	{
		// True for kinds 1 and 2, so isFalling and isOnGround each cover one of them.
		if ( kind == 1 || kind == 2 )
			return true;
		return false;
	}

	private boolean isFalling ()
	{
		if ( kind == 1 )
			return true;
		return false;
	}

	public final boolean isOnGround ()
	{
		if ( kind == 2 )
			return true;
		return false;
	}

	private boolean isCivilian ()
	{
		if ( kind == 0 )
			return true;
		return false;
	}

	private boolean isAirborne ()
	{
		// Kind 7 counts unless in action 1058 or 1059, kind 35 only offline, kinds 32 and 20
		// always, and kind 36 only when stats[13] is 1.
		if ( kind == 7 && actionId != 1058 && actionId != 1059 || kind == 35 && !Engine.isOnline() || kind == 32 || kind == 20 || kind == 36 && stats[ 13 ] == 1 )
			return true;
		return false;
	}

	public static void refreshSidebar ()
	{
		// Offline, the two units sit on separate layers 101 and 100 with flag 4 cleared; in
		// network mode both share layer 101, have flag 4 set, and the player's position is reset.
		if ( !isNetworkMode() )
		{
			cameraTarget2.setLayer( 101 );
			playerUnit.setLayer( 100 );
			cameraTarget2.flags &= ~4;
			playerUnit.flags &= ~4;
		}
		else
		{
			cameraTarget2.setLayer( 101 );
			playerUnit.setLayer( 101 );
			cameraTarget2.addFlags( 4 );
			playerUnit.addFlags( 4 );
			player.setPosition( 0x00060000, 0 );
		}
	}

	public static void selectUnit ( Unit unit )
	{
		if ( unit == cameraTarget2 )
		{
			// The newly chosen unit is first moved to where the old player stood, so swapping
			// keeps the location.
			cameraTarget2.moveTo( player.posX, player.posY );
			player = cameraTarget2;
			companion = playerUnit;
			cameraTarget3 = cameraTarget2;
		}
		else
		{
			playerUnit.moveTo( player.posX, player.posY );
			player = playerUnit;
			companion = cameraTarget2;
			cameraTarget3 = playerUnit;
		}
		// The controlled unit gets sort key 100 and the other 101.
		player.sortKey = 100;
		refreshUnit( player );
		companion.sortKey = 101;
		refreshUnit( companion );
		player.resetMotion();
		companion.resetMotion();
		if ( isNetworkMode() )
		{
			Engine.needsRedraw = true;
			player.setPosition( 0x00060000, 0 );
			companion.setPosition( 0x00080000, 0xF );
			player.addFlags( 4 );
			companion.addFlags( 4 );
		}
		else
		{
			player.applyAction( 0x00010000, 0, 0 );
			companion.applyAction( 0x00050000, 200, 0 );
			player.flags &= ~4;
			companion.flags &= ~4;
			player.setLayer( 101 );
			companion.setLayer( 100 );
		}
		// The marker unit is spawned once at the player's feet with a timer of 5000 and is reused
		// on later swaps.
		if ( activeUnit == null )
		{
			activeUnit = spawnByType( 5, 6, 6, player.posX2, player.bounds[ 1 ], 0, 0 );
			activeUnit.addFlags( 0x100 );
			activeUnit.timer = 5000;
		}
		if ( Hud.getPanel( 0 ).getTarget() != null )
		{
			// The HUD panel shows entry 4 for a kind 2 player and 3 otherwise.
			if ( player.isOnGround() )
				Hud.getPanel( 0 ).show( 4, 1 );
			else
				Hud.getPanel( 0 ).show( 3, 1 );
		}
	}

	private boolean tryAttack2 ( Unit enemy )
	{
		if ( canAttackFrom( enemy ) )
		{
			// Inside range, the unit turns to face the enemy unless isBehindActor is true, it is
			// in action 1065, or cooldown3 is still positive; it returns true either way.
			if ( !isBehindActor( enemy ) && actionId != 1065 && cooldown3 <= 0 )
				flipFacing( !isFacingLeft() );
			return true;
		}
		return false;
	}

	// Checks whether the enemy's centre lies inside this unit's attack area.
	private boolean canAttackFrom ( Unit enemy )
	{
		int top = 0;
		int btm = 0;
		int front = 0;
		int rear = 0;
		switch ( kind )
		{
			case 7:
			case 35:
				// In network mode, kinds 7 and 35 test the centre of the enemy's previous
				// rectangle against boundsRect when they have a hit box, and accept every enemy
				// when they don't.
				if ( isNetworkMode() )
				{
					if ( hasHitBox() )
						return containsPoint( enemy.prevRect[ 0 ] + enemy.prevRect[ 2 ] >> 1, enemy.prevRect[ 1 ] + enemy.prevRect[ 3 ] >> 1, boundsRect );
					return true;
				}
				front = -rangeTable[ 2 ];
				rear = rangeTable[ 2 ];
				// Flag bit 9 extends the reach above from 120 to 1200.
				top = hasFlag( 1 << 9 ) ? -1200 : -120;
				btm = 120;
				// The vertical gap limit is 120 - top: 240 normally, or 1320 with bit 9.
				if ( Math.abs( tileY - enemy.tileY ) > 120 - top )
					return false;
				if ( hasHitBox() )
				{
					int x = enemy.bounds[ 0 ] + enemy.bounds[ 2 ] >> 1;
					int y = enemy.tileY;
					int mid = bounds[ 1 ] + bounds[ 3 ] >> 1;
					// Without flag bit 10, the test box is boundsRect's horizontal span with a
					// vertical band from mid + top to mid + 120.
					workBox[ 0 ] = boundsRect[ 0 ];
					workBox[ 2 ] = boundsRect[ 2 ];
					workBox[ 1 ] = mid + top;
					workBox[ 3 ] = mid + 120;
					return hasFlag( 1 << 10 ) ? containsPoint( x, y, boundsRect ) : containsPoint( x, y, workBox );
				}
				break;
		}
		// For other kinds all four offsets stay 0, so the box shrinks to the single point
		// (stats[2], mid).
		int left;
		int right;
		// Facing left mirrors the offsets; with rangeTable[2] at 50 the span is -50 to 50 either
		// way.
		if ( !isFacingLeft() )
		{
			left = front;
			right = rear;
		}
		else
		{
			left = -rear;
			right = -front;
		}
		int mid = bounds[ 1 ] + bounds[ 3 ] >> 1;
		return containsPoint( enemy.bounds[ 0 ] + enemy.bounds[ 2 ] >> 1, enemy.tileY, new int[] { stats[ 2 ] + left, mid + top, stats[ 2 ] + right, mid + btm } );
	}

	private int rateTarget ( Unit enemy )
	{
		// Both distances are absolute values.
		int range = Math.abs( enemy.posX2 - posX2 );
		int verticalDist = Math.abs( enemy.tileY - tileY );
		// 4 means the boxes overlap, 1 means within reach, and 0 means no target.
		if ( containsBox( enemy.bounds, bounds ) )
			return 4;
		else if ( !isBehindActor( enemy ) )
			return 0;
		else if ( kind == 7 )
		{
			if ( hasHitBox() )
			{
				if ( enemy.posX2 >= boundsRect[ 0 ] && enemy.posX2 <= boundsRect[ 2 ] && enemy.tileY >= boundsRect[ 1 ] && enemy.tileY <= boundsRect[ 3 ] )
				{
					if ( range >= 0 && range <= 120 && verticalDist <= 40 )
						return 4;
					return 1;
				}
			}
			else if ( verticalDist >= -120 && verticalDist <= 120 )
			{
				// Also scores 4 when the tile under the player's bottom edge is a slope, with
				// cells taken as 40 units.
				if ( range >= 0 && range <= 120 && ( verticalDist <= 40 || Unit.isSlope( getTile( player.posX2 / 40, ( player.bounds[ 3 ] + 1 ) / 40 ) ) ) )
					return 4;
				if ( range <= rangeTable[ 2 ] )
					return 1;
			}
		}
		return 0;
	}

	public static Unit fromShorts ( short[] s )
	{
		// Index -1 is handed to spawnFromData with the data.
		return spawnFromData( s, -1 );
	}
}
