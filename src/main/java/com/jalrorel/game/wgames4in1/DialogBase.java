/*
 * Base for widgets backed by an Android Dialog, whose views are touched only through a
 * DialogController run on the UI thread. Each operation stores a code and a value, posts the
 * runner, and spins until state returns to 0; show and hide also wait until the dialog's
 * visibility matches. The constructor posts its own setup code, so every subclass is set up before
 * its own constructor body runs.
 */
package com.jalrorel.game.wgames4in1;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class DialogBase extends Widget
{
  protected volatile Dialog dialog = null;
  protected ScrollView scrollView = null;
  protected LinearLayout contentLayout = null;
  protected LinearLayout bodyLayout = null;
  protected LinearLayout frameLayout = null;
  protected Marker skin = null;
  protected Drawable background = null;
  public static final String [] labels = new String [] {"","",""};
  private DialogController runner = null;
  /**
   * Operation handed to the UI thread: 1 is setup, 2 show, 3 hide, 4 title, 5 add command and 6
   * remove command, with 0 meaning idle.
   */
  volatile byte state = 0;
  Object pendingValue = null;

  // hands the request to the UI thread and blocks until it has been handled
  private void postStateAndWait( byte s, Object value )
  {
    state = s;
    pendingValue = value;
    AppCtrl.activity.runOnUiThread( runner );
    Thread.yield();
    // Polls in 5 ms steps; afterwards, show and hide also poll every 10 ms until isShowing turns
    // true or false, so the caller returns only once the dialog is actually visible or gone.
    while ( state != 0 )
      SystemClock.sleep( 5 );
    if ( s == 2 ) {
      while( !dialog.isShowing() )
        SystemClock.sleep( 10 );
    } else if ( s == 3 ) {
      while ( dialog.isShowing() )
          SystemClock.sleep( 10 );
    }
  }

  @Override public void addCommand( ChildItem childItem )
  {
    // Holding bodyLayout keeps concurrent add and remove calls from overwriting each other's state
    // and pendingValue.
    synchronized ( bodyLayout ) {
      super.addCommand( childItem );
      postStateAndWait( ( byte )5, childItem );
    }
  }
  @Override public final void setTitle( String text )
  {
    super.setTitle( text );
    postStateAndWait( ( byte )4, text );
  }

  @Override public void removeCommand( ChildItem childItem )
  {
    synchronized ( bodyLayout ) {
      super.removeCommand( childItem );
      postStateAndWait( ( byte )6, childItem );
    }
  }

  public final int getWidth()
  {
    return frameLayout.getWidth();
  }

  public final int getHeight()
  {
    return frameLayout.getHeight();
  }

  public DialogBase() {
      this( false );
  }

  /**
   * Builds the runner and blocks on setup code 1, with the value false, before any subclass field
   * is initialised.
   */
  private DialogBase( boolean dummy )
  {
    runner = new DialogController( this, this );
    postStateAndWait( ( byte )1, new Boolean( false ) );
  }

  @Override protected final void onShown()
  {
    synchronized ( contentLayout ) {
      postStateAndWait( ( byte )2, null );
    }
  }

  @Override protected final void onHidden()
  {
    synchronized ( contentLayout ) {
      postStateAndWait( ( byte )3, null );
    }
  }
}
