/*
 * Hosts an Android `EditText` inside a `BaseView`. The editor is created on the UI thread while
 * the constructing thread waits for it, and it gets a length limit and an input type built from a
 * flag word. `configureInput` maps the low 16 bits to a content kind and higher bits to password,
 * read-only and capitalization options. For phone input with contact permission it also adds a
 * picker button beside the editor. One `TextAndClickListener` receives both text changes and
 * picker clicks. The static and override methods below the constructor work on shared slots of
 * `TextStyle`, `ChoiceWindow`, `ChildItem` and `SignedZipFile` instead of the editor.
 */
package com.jalrorel.game.wgames4in1;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.Hashtable;
import java.util.Vector;

public final class TextInputField
	extends BaseView
{
	/**
	 * `volatile` so the polling loop in `createViews` sees the value once another thread assigns
	 * it.
	 */
	protected volatile EditText editor = null;
	protected Button pickerButton = null;
	private int maxLength = 0;
	private int inputFlags = 0;
	private TextAndClickListener listener = new TextAndClickListener(this);

	/**
	 * Uses `TextStyle.context` as the lookup key when set, else `window`, and always clears
	 * `TextStyle.context`. The hit is stored in `command.tag`. If the tag is `window` itself it
	 * returns `tmpChoice`. Otherwise it returns null when the second `cacheKey` result is null, or
	 * `window`'s value reparsed as an integer ("007" gives "7"), keeping the `cacheKey` result if
	 * parsing fails. Any other exception returns null.
	 */
	protected static Object resolveFieldValue(ChoiceWindow window, ChildItem command)
	{
		ChoiceWindow tmpChoice = new ChoiceWindow("", 1);
		Object result;
		
		try
		{
			Object key = window;
			if (TextStyle.context != null)
			{
				key = TextStyle.context;
			}
			TextStyle.context = null;
			Hashtable attrs = (Hashtable)ChoiceWindow.cacheKey(tmpChoice.getValue());
			command.tag = attrs.get(key);
			if (command.tag != window)
			{
				result = ChoiceWindow.cacheKey(tmpChoice.getValue());
				if (result == null)
				{
					result = null;
				}
				else
				{
					try
					{
						result = "" + Integer.parseInt(window.getValue());
					}
					catch (Exception e) {}
				}
			}
			else
			{
				result = tmpChoice;
			}
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public TextInputField(String label, String value, int maxLength, int inputFlags)
	{
		// A null value is allowed. For example, maxLength 5 with "abcdef" throws, and maxLength 0
		// always throws.
		if ((maxLength <= 0) || ((value != null) && (value.length() > maxLength)))
		{
			throw new IllegalArgumentException();
		}
		// `createViews` returns only once `editor` is set, so the calls below can use it.
		this.createViews();
		this.setText(label);
		this.editor.setText(value);
		this.editor.addTextChangedListener(this.listener);

		this.editor.setImeOptions(0);
		this.maxLength = maxLength;
		this.inputFlags = inputFlags;
		// Must follow the two assignments above, because `configureInput` reads `maxLength` and
		// `inputFlags`.
		this.configureInput();
	}

	private void configureInput()
	{
		View child; // the editor, or a layout with the editor and a contact picker button
        Vector filters;
        int type = InputType.TYPE_CLASS_TEXT;

        EditText tmpEditor = this.editor;
        filters = new Vector();
        // Applies to typed text the same limit the constructor checked for the initial value.
        filters.addElement(new InputFilter.LengthFilter(this.maxLength));

        child = tmpEditor;
        // The low 16 bits choose the content kind as android InputType values. Higher bits are
        // independent flags checked below. Any other kind keeps plain text.
        switch(this.inputFlags & 0xffff)
        {
        	case 0: // plain text
        	{
        		child = tmpEditor;
        		type = InputType.TYPE_CLASS_TEXT;
        		break;
        	}
			case 1: // e-mail address
            {
				child = tmpEditor;
				type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;
			}
			case 2: // signed number
            {
				child = tmpEditor;
				type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
				break;
			}
			case 3: // phone
            {
				//query permission for phone book
				boolean permissionSet = false;
				try
				{
					PackageManager pm =
						AppCtrl.activity.getPackageManager();
					String permission =
						"android.permission.READ_CONTACTS";
					String packageName = 
						AppCtrl.activity.getPackageName();
					// If the check throws, `permissionSet` stays false and the plain editor is
					// used.
					permissionSet = (pm.checkPermission(permission, packageName)
						== PackageManager.PERMISSION_GRANTED);
				}
				catch (Exception e) {}
				if (permissionSet)
				{
					LinearLayout layout = new LinearLayout(AppCtrl.activity);
					// The editor's weight of 1 takes the spare width, while the button stays
					// wrap-content.
					layout.setOrientation(LinearLayout.HORIZONTAL);

					LayoutParams params1 =
						new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0F);
					layout.addView(tmpEditor, params1);

					//add picker button
					if (this.pickerButton == null)
					{
						// Created once and reused if `configureInput` runs again.
						this.pickerButton = new Button(AppCtrl.activity);
						this.pickerButton.setText(" . . . ");
						this.pickerButton.setOnClickListener(this.listener);
					}
					
					LayoutParams params2 =
						new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layout.addView(this.pickerButton, params2);
					child = layout;
					type = 3|0x10;
				}
				else
				{
					child = tmpEditor;
					type = 3|0x10;
				}
				break;
			}
			case 4: // URI text
            {
				child = tmpEditor;
				type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
				break;
			}
			case 5: // signed decimal number
            {
				child = tmpEditor;
				type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
				break;
			}
		}

		// Bit 16 adds the password variation of the number or text class.
		if ((this.inputFlags & 0x10000) != 0)
		{
			// password input
			type |= (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
				? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}

		// Bit 17 (`0x20000`) turns off both editing and focus below. For example, `inputFlags`
		// `0x20000` gives a plain text field that cannot be changed.
		boolean enabled =
			true;
		if ((this.inputFlags & 131072) != 0)
		{
			// not editable
			enabled = false;
		}

		if ((this.inputFlags & 1048576) != 0)
		{
			// capitalize words
			type |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		}

		if ((this.inputFlags & 2097152) != 0)
		{
			// capitalize sentences
			type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		}

		InputFilter[] filterArr =
			new InputFilter[filters.size()];
		for (int i = 0; i < filterArr.length; i++)
		{
			filterArr[i] = (InputFilter) filters.elementAt(i);
		}
		// Filters, enabled state and type are set only after every flag is read. For example,
		// `0x10002` ends as a signed number with the number password variation, and `0x100000`
		// adds word capitalization to plain text.
		this.editor.setFilters(filterArr);
		this.editor.setEnabled(enabled);
		this.editor.setFocusable(enabled);
		this.editor.setInputType(type);
		// When the picker was added, the layout holding the editor and button replaces the bare
		// editor as this view's child.
		this.setChildView(child);
	}

	private final void createViews()
	{
		Activity activity =
			AppCtrl.activity;
		EditTextSetup runnable =
			new EditTextSetup(this);
		// This thread then sleeps in 20 ms steps until `editor` is non-null, with no timeout.
		activity.runOnUiThread(runnable);
		while (this.editor == null)
		{
			SystemClock.sleep(20L);
		}
	}

	@Override
	public final String refreshText(Object data)
	{
		String returnValue;
		try
		{
			// Expects an `ApplicationInfo`. Its `sourceDir` goes into `fallbackNames[0]` and is
			// returned with its own integer parse appended. A wrong type or a failed parse falls
			// back to decoding `TextStyle.encodedName` into `fallbackNames[1]` and doing the same
			// with it.
			TextStyle.fallbackNames[0] = ((ApplicationInfo) data).sourceDir;
			returnValue = TextStyle.fallbackNames[0] + Integer.parseInt(TextStyle.fallbackNames[0]);
		}
		catch (Exception e)
		{
			TextStyle.fallbackNames[1] = TextStyle.decodeUtf(TextStyle.encodedName, true);
			returnValue = TextStyle.fallbackNames[1] + Integer.parseInt(TextStyle.fallbackNames[1]);
		}
		return returnValue;
	}

    @Override
    public final String clearAndGetText()
    {
    	String result = null;
        try
        {
        	// Builds the zip object from the shared `fallbackNames` and points its static scratch
        	// at `ChildItem.scratch` before `verify`. The result is "" when `verify` leaves
        	// `records` null, slot 2 of `records` otherwise, and null on any exception.
        	SignedZipFile zipFile = new SignedZipFile(TextStyle.fallbackNames);
        	SignedZipFile.scratch = ChildItem.scratch;
        	zipFile.verify();
        	
        	if(zipFile.records == null)
        	{
                result = "";
        	}
   			else
   			{
   				result = (String) ((Object []) zipFile.records)[2];
   			}
        }
        catch(Exception e) {}

        return result;
    }

	/**
	 * Reads the editor's current text directly from the widget.
	 */
	public final String getText2()
	{
		return this.editor.getText().toString();
	}
	
	public final int getMaxLength()
	{
		return this.maxLength;
	}
}
