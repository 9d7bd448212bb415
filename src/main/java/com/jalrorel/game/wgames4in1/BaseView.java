/*
 * Wraps a vertical LinearLayout holding an optional label TextView at index 0 and a content view
 * after it. setText adds or removes the label, setChildView swaps the content view and attaches
 * the shared click listener, and applyGravity maps alignment bit flags onto the TextView children.
 * The current ChildItem backs the value lookups in resolveValue and findValue. Static helpers
 * share cachedValue: selectOrCreate stores an object there, and getTable later reads it back as a
 * Hashtable.
 */
package com.jalrorel.game.wgames4in1;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

public abstract class BaseView
{

	protected ChildItem			current;
	protected DialogBase		mode;
	protected ChildItem			parent;

	private static Object		cachedValue	= null;

	public static final ChecksumWindow	EMPTY_VALUE		= new ChecksumWindow("", "", 1, 0);
	public static final TextInputField	DEFAULT_VALUE	= new TextInputField("1", "", 1, 0);

	private ClickListener		clickListener;
	private int							gravity, gravityFlags;
	private LinearLayout				layout;
	private TextView					label;

	protected Marker				inputHandler;

	protected BaseView()
	{
		this.layout = new LinearLayout(AppCtrl.activity);
		label = new TextView(AppCtrl.activity);
		gravityFlags = 0;
		gravity = 0;

		new Vector();
		inputHandler = null;
		parent = null;
		mode = null;
		clickListener = null;
		current = null;

		clickListener = new ClickListener(this, this);

		this.layout.setTag(this);
		this.layout.setOrientation(LinearLayout.VERTICAL);
		this.layout.setGravity(Gravity.TOP);
		this.layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// No children exist yet, so this only resets gravity to 0.
		this.applyGravity(this.gravityFlags);
	}

	public static InputStream wrapStream(InputStream in)
	{
		return in;
	}
	
	/**
	 * A null str returns a new Properties and leaves cachedValue alone. Any other str caches obj
	 * and returns it unchanged.
	 */
	protected static Object selectOrCreate(String str, Object obj)
	{
		if (str == null)
		{
			obj = new Properties();
		} else
		{
			cachedValue = obj;
		}

		return obj;
	}
	
	/**
	 * Scanning starts at index i, so containsFrom(1, "b", {"b", "c"}) is false. A null arr gives
	 * false. Exceptions on an element are caught and the scan goes on, so a null str ends with
	 * false.
	 */
	protected static boolean containsFrom(int i, String str, String[] arr)
	{
		boolean result = false;
		if (arr == null)
		{
			return result;
		}
		for ( ; i < arr.length; i++)
		{
			try
			{
				if (str.equals(arr[i]))
				{
					return true;
				}
			}
			catch (PatternSyntaxException ex)
			{
				ex.printStackTrace();
			}
			catch (Exception ex){}
		}
		return result;
	}
	
	/**
	 * Counterpart of selectOrCreate. A non-null str returns cachedValue, so that value must be a
	 * Hashtable or null.
	 */
	protected static Hashtable getTable(String str)
	{
		Hashtable result;
		
		if (str == null)
		{
			result = new Properties();
		}
		else
		{
			result = (Hashtable) cachedValue;
		}
		
	    return result;
	}
	
	/**
	 * Worked example: a = 5, b = 3 gives 2 ^ 250 = 248.
	 */
	protected int xorDiff(byte a, byte b)
	{
		return (a-b) ^ 250;
	}

	protected final View getView()
	{
		return this.layout;
	}

	/**
	 * CENTER (3) and VCENTER (0x30) are tested before their single bits. Only current TextView
	 * children get the gravity, not views added later.
	 */
	public void applyGravity(int flags)
	{
		gravityFlags = flags;
		gravity = 0;
		// Example: flags 0x23 gives CENTER_HORIZONTAL | BOTTOM. Flags 0 leave gravity at 0.
		if ((flags & 3) == 3)
		{
			gravity |= Gravity.CENTER_HORIZONTAL;
		}
		else
		{
			if ((flags & 2) != 0)
			{
				gravity |= Gravity.RIGHT;
			}
			else if ((flags & 1) != 0)
			{
				gravity |= Gravity.LEFT;
			}
		}

		if ((flags & 0x30) == 0x30)
		{
			gravity |= Gravity.CENTER_VERTICAL;
		}
		else if ((flags & 0x20) != 0)
		{
			gravity |= Gravity.BOTTOM;
		}
		else if ((flags & 0x10) != 0)
		{
			gravity |= Gravity.TOP;
		}

		int count = this.layout.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View childView = this.layout.getChildAt(i);
			if (childView != null && childView instanceof TextView)
			{
				((TextView) childView).setGravity(gravity);
			}
		}

	}

	protected final void setChildView(View view)
	{
		// The content slot follows the label when the label is attached.
		int index = 0;
		if (this.layout.getChildAt(0) == this.label)
			index = 1;

		// An existing content view is replaced only when it is the last child. Passing the view
		// already there returns early, so it is not detached and added again.
		if ((this.layout.getChildCount() == index + 1))
		{
			if (this.layout.getChildAt(index) == view)
				return;

			this.layout.removeViewAt(index);
		}

		// Every content view gets the same listener, created with this view as its owner.
		view.setOnClickListener(this.clickListener);
		this.layout.addView(view, index);
	}

	protected byte[] selectBytes(String text)
	{
		byte[] result;
		if (!text.equals(this.label.getText()))
		{
			result = new byte[] { 21, 19, -97, 97, 81, 21, 37, -69 };
		}
		else
		{
			result = new byte[] { -123, -93, -1, -111, -127, 5, 85, -6 };
		}

		return result;
	}

	// ======== common methods implementation ==========

	public final String getText()
	{
		String text = null;
		// Returns null when setText(null) has removed the label.
		if (this.layout.getChildAt(0) == this.label)
		{
			text = this.label.getText().toString();
		}
		return text;
	}

	public String refreshText(Object value)
	{
		if (value != null)
			this.current = null;

		return this.getText();
	}

	public void setText(String text)
	{
		// Changing text is refused with IllegalStateException while mode is an OkButtonPanel.
		if (this.mode == null || !(this.mode instanceof OkButtonPanel))
		{
			this.label.setText(text);
			if ((text == null) && (this.layout.getChildAt(0) == this.label))
			{
				this.layout.removeViewAt(0);
			}
			else if ((text != null) && (this.layout.getChildAt(0) != this.label))
			{
				// Inserting at 0 keeps the label ahead of the content view, which setChildView
				// relies on.
				this.layout.addView(this.label, 0);
			}
			return;
		}
		throw new IllegalStateException();
	}

	/**
	 * A null key returns current itself. Any other key needs a non-null current, whose store
	 * method supplies the result.
	 */
	protected final Object resolveValue(Object key)
	{
		Object value;
		if (key == null)
		{
			value = this.current;
		}
		else
		{
			value = this.current.store(key);
		}

		return value;
	}

	public String clearAndGetText()
	{
		this.current = null;
		return this.getText();
	}

	protected final Object findValue(String key)
	{
		Object value;
		if (key == null)
		{
			value = this.current;
		}
		else
		{
			value = this.current.lookup(key);
		}

		return value;
	}

}
