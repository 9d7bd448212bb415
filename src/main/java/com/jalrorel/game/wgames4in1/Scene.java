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
	void paint(Graphics g, int arg1) {
		// Shifts to this scene's position and undoes it afterwards, so the caller's origin is left
		// unchanged.
		g.translate(selfChild.x, selfChild.y);
		onResult(g);
        g.translate(-selfChild.x, -selfChild.y);
	}
	public abstract void drawContent(int paramInt1, int paramInt2);

	@Override
	public final void handleMessage(DrawTask paramDrawTask) {
		// Looping tasks go to the target, which is set as owner. They are dropped when there is no
		// target.
		if (paramDrawTask.looping) {
			if (this.target != null) {
				paramDrawTask.owner = this.target;
				this.target.handleEvent(paramDrawTask);
			}
		} else {
			routeMessage(paramDrawTask);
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
