package com.jalrorel.game.wgames4in1;

public abstract class KeyCanvas extends BaseScreen implements ButtonClickListener
{
	static int KEY_LEFT_SOFT = -6;
	static int KEY_RIGHT_SOFT = -7;
	static int KEY_OK = 0;
	static int KEY_ALT = 0;
	public static int lastKeyState;
	static boolean traceEnabled = false;
	static GameApp gameApp;
	static int currentKey = 999999;
	static boolean softKeyFlag = false;
	static ChildItem primaryCommand = new ChildItem(" ", 4, 1);
	static ChildItem secondaryCommand = new ChildItem(" ", 1, 2);
	public static int pendingKey = 0;

	public static int state = -1;	
	boolean pressed = false;
	int posX;
	int posY;
	int flags;

	protected int focusId;
	protected GameScreen screen = null;

	protected int menuId = -1;

	@Override
	protected final void onCreate()
	{
		currentKey = 999999;
	}
	
	public abstract void handleCommand(Graphics g);
	
	@Override
	protected final void onKey(int keyCode){
		// Only code 1048560 while enabled is remapped: to the left soft key in state 2 or menu 9,
		// and to the right one otherwise. Other codes are stored as given.
		if(!GameApp.enabled || keyCode != ScreenManager.KEY_BACK){
			currentKey = keyCode;
			return;
		}
		if(state != 2 && menuId != 9 ){
			currentKey = KEY_RIGHT_SOFT;
		} else {
			currentKey = KEY_LEFT_SOFT;
		}
	}
	
	@Override
	public final void paintFrame(Graphics g){
		handleCommand(g);
	}

	@Override
    public final void onButtonClick( ChildItem command )
	{
		// softKeyFlag swaps the soft keys. Type 4 goes left when the flag is clear and type 1 goes
		// left when it is set; the rest go right. Other types are ignored.
		if ( command.getCommandType() == 4 )
		{
			if ( !softKeyFlag )
			{
				onKey( KEY_LEFT_SOFT );
				return;
			}
		} else
		{
			if (command.getCommandType() != 1) {
				return;
			}
			if (softKeyFlag) {
				onKey(KEY_LEFT_SOFT);
				return;
			}
		}
		onKey(KEY_RIGHT_SOFT);
    }
	
	static final boolean traceSafely(String message){
		if (!traceEnabled) {
			return false;
		}
		try {
			GameApp.trace(message);
		} catch (Exception e) {
		}
		return false;
	}
	
	// Maps a raw key code to the game's key index; 999999 when the key is not mapped.
	public final int translateKey( int paramInt){
		int returnKey;
		// With KEY_OK and KEY_ALT both 0, code 0 yields 12, never 13.
		if ( paramInt == KEY_LEFT_SOFT || paramInt == KEY_OK ){
			returnKey = 12;
		} else if ( paramInt == KEY_RIGHT_SOFT || paramInt == KEY_ALT ){
			returnKey = 13;
		} else {
			returnKey = 999999;
			int newKey = 0;
			try{
				// If the lookup throws, newKey stays 0, which matches no case.
				newKey = mapKey( paramInt);
			}catch (Exception e)
	        {
	        }
			// Character codes of '*', '#' and the digits take priority over game actions.
			if ( paramInt == 42 )
				returnKey = 0;
			else if ( paramInt == 35 )
				returnKey = 1;
			else if ( paramInt == 48 )
				returnKey = 11;
			else if ( paramInt == 49 )
				returnKey = 6;
			else if ( paramInt == 50 )
				returnKey = 2;
			else if ( paramInt == 51 )
				returnKey = 7;
			else if ( paramInt == 52 )
				returnKey = 4;
			else if ( paramInt == 53 )
				returnKey = 10;
			else if ( paramInt == 54 )
				returnKey = 5;
			else if ( paramInt == 55 )
				returnKey = 8;
			else if ( paramInt == 56 )
				returnKey = 3;
			else if ( paramInt == 57 )
				returnKey = 9;
			else if ( newKey == 1 )
				returnKey = 2;
			else if ( newKey == 2 )
				returnKey = 4;
			else if ( newKey == 8 )
				returnKey = 10;
			else if ( newKey == 5 )
				returnKey = 5;
			else if ( newKey == 6 )
				returnKey = 3;
		}
		return returnKey;
	}
}
