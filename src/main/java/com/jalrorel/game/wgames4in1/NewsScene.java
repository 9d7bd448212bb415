package com.jalrorel.game.wgames4in1;

public final class NewsScene extends Scene implements ResultListener, TouchListener
{
	private WrappedText badge;
	
	private int badgeTime = 0;
	
	private AnimatedImage animation;
	private GameImage2 icon;
	
	public NewsScene( String desc, WidgetContainer container )
	{
		super();
		
		selfChild.text = desc;
		this.target = container;
		animation = AnimatedImage.createFromAnimation( 9, 0 );
		
		setSize( animation.getWidth(), animation.getHeight() );
		
		icon = AnimatedImage.createFromAnimation( 10, 0 );
		
		setBadgeText(0);
		
		messageListeners.put("CLICK", new ArgMessageHandler(this));
	}
	
	@Override
	public final void drawContent( int width, int height )
	{
	} 

	@Override
	public final void onResult(Graphics graphics)
	{
		// Repeats every 1250 ms. The count is refreshed in the first 100 ms and the badge is drawn
		// only after 500 ms, so it blinks, visible about 60% of the cycle. It stays hidden while
		// the count is 0.
		int tm = ElapsedTimer.getElapsedTime() % 1250;
		
		if( tm < 100 )
		{
			setBadgeText( AppServices.NewsRegistry.countUnread() );
		}
		
		animation.drawAt( graphics, 0, 0, 0 );
		if( tm > 500 )
		{
			if( AppServices.NewsRegistry.countUnread() != 0 )
			{
				icon.drawAt( graphics, (int)( animation.getWidth() * 0.8f ), (int)( animation.getHeight() * 0.75f ), 0 );
				
				
				badge.setPosition( FontPathsBase.getInstance().getBadgeX(), FontPathsBase.getInstance().getBadgeY() );
				badge.onResult(graphics);
			}
		}
	}
	
	@Override
	public final void paint(Graphics g, int animationFrame) {
		// Independently of the blink cycle, the badge is also rebuilt at least every 30 seconds.
		if (
				ElapsedTimer.getElapsedSince( badgeTime ) >= 30000 )
		{
			badgeTime = ElapsedTimer.getElapsedTime();
			setBadgeText(AppServices.NewsRegistry.countUnread());
		}
		g.translate(selfChild.x, selfChild.y);
		this.onResult(g);
		g.translate(-selfChild.x, -selfChild.y);
	}
	
	public final void setBadgeText(int count)
	{
		badge = new WrappedText(String.valueOf(count), FontCache.getResource( FontPathsBase.getInstance().getLogoCounterFontPath()), 26, 25, 16, 16, 0x60);
	}
	
	@Override
	public final void onTouch(int tapX, int tapY) {
		AppServices.Logger.log( "EVENT_OPEN_NEWS triggered" );
		disable();
		
		// The scene disables itself first. The target must hold a TabPanel named ID_WINDOW_NEWS.
		TabPanel newsPanel = (TabPanel)target.findWidgetByName( "ID_WINDOW_NEWS" );
		newsPanel.onEnter( false );
		target.setScrollable( newsPanel );
	}
}
