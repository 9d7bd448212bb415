package com.jalrorel.game.wgames4in1;

public abstract class Scene extends Screen implements ResultListener
{
	public WidgetContainer target = null;
	public OrderedMap background = new OrderedMap();
	public OrderedMap foreground = new OrderedMap();

	public Scene()
	{
		super(1, 1);
		new OrderedMap();
	}

	@Override
	public
	void paint(Graphics g, int animationFrame) {
		// Shifts to this scene's position and undoes it afterwards, so the caller's origin is left
		// unchanged.
		g.translate(selfChild.x, selfChild.y);
		onResult(g);
        g.translate(-selfChild.x, -selfChild.y);
	}
	public abstract void drawContent(int width, int height);

	@Override
	public final void handleMessage(DrawTask msg) {
		// Looping tasks go to the target, which is set as owner. They are dropped when there is no
		// target.
		if (msg.looping) {
			if (this.target != null) {
				msg.owner = this.target;
				this.target.handleEvent(msg);
			}
		} else {
			routeMessage(msg);
		}
	}

	public void onEnter(boolean enable)
	{
		fireEvent(this.background, null);
		this.selfChild.visible = true;
	}

	public boolean rescaleImage()
	{
		return false;
	}

	public boolean onKey(int paramInt)
	{
		return false;
	}

	@Override
	public void disable()
	{
		fireEvent(this.foreground, null);
		this.selfChild.visible = false;
	}

}
