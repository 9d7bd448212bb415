package com.jalrorel.game.wgames4in1;

import static com.jalrorel.game.wgames4in1.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The MIDP forms on Android dialogs: a Form with a string item, a text field and a gauge, and an Alert with OK. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHarness.BitmapSurface.class, qualifiers = "w320dp-h480dp-mdpi")
public class FormsTest {

	@Test
	public void formAndAlert() {
		start();
		// Form(title, items) shown with Display.setCurrent
		TextPanel info = new TextPanel("Game", "Minesweeper");
		TextInputField name = new TextInputField("Player", "Anna", 12, 0);
		LicenseSlot level = new LicenseSlot("Level", false, 10, 3);
		ViewStack form = new ViewStack("Settings", new BaseView[] { info, name, level });
		Vibration.getInstance().setScreen(form);
		assertTrue(form.dialog.isShowing());
		assertEquals("Settings", shadowOf(form.dialog).getTitle().toString());
		ViewGroup items = form.frameLayout;
		assertEquals(3, items.getChildCount());
		ViewGroup infoView = (ViewGroup) items.getChildAt(0);
		assertEquals("Game", ((TextView) infoView.getChildAt(0)).getText().toString());
		assertEquals("Minesweeper", ((TextView) infoView.getChildAt(1)).getText().toString());
		assertSame(name.editor, ((ViewGroup) items.getChildAt(1)).getChildAt(1));
		assertEquals("Anna", name.getText2());
		assertSame(level.getView(), items.getChildAt(2));

		// Item.setLayout(LAYOUT_CENTER | LAYOUT_VCENTER) centres the text both ways (was LEFT | TOP)
		info.applyGravity(3 | 0x30);
		assertEquals(Gravity.CENTER, ((TextView) infoView.getChildAt(1)).getGravity());

		// a NUMERIC | PASSWORD field is masked (the text password variation left it plain)
		TextInputField pin = new TextInputField("PIN", "", 4, 2 | 0x10000);
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD, pin.editor.getInputType());
		assertTrue(pin.editor.getTransformationMethod() instanceof PasswordTransformationMethod);

		// a fresh Alert shows its OK command (it had none), which dismisses it
		OkButtonPanel alert = new OkButtonPanel();
		alert.setTitle("Saved");
		Vibration.getInstance().setScreen(alert);
		assertFalse(form.dialog.isShowing());
		assertTrue(alert.dialog.isShowing());
		assertEquals(1, alert.bodyLayout.getChildCount());
		Button ok = (Button) alert.bodyLayout.getChildAt(0);
		assertEquals("OK", ok.getText().toString());
		ok.performClick();
		assertFalse(alert.dialog.isShowing());
	}
}
