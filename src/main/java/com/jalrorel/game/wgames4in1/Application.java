/*
 * Activity entry point that creates an AppCtrl in onCreate and forwards each lifecycle callback
 * and every activity result to it, always calling the framework's super method first; callbacks
 * that arrive while appCtrl is null are skipped.
 */
package com.jalrorel.game.wgames4in1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Application extends Activity
{
  public Application()
  {
    appCtrl = null;
  }

  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult( requestCode, resultCode, data );
		if ( appCtrl != null )
  		appCtrl.onActivityResult( requestCode, resultCode, data );
	}

  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );          
    // Created in onCreate because AppCtrl.onCreate requests window features and sets the content
    // view, both of which need the activity's window.
    appCtrl = new AppCtrl( this );
  	appCtrl.onCreate();
  }

  protected void onDestroy()
  {
    super.onDestroy();
    if ( appCtrl != null )
    	appCtrl.onDestroy();
  }

  protected void onPause()
  {
    super.onPause();
    if ( appCtrl != null )
      appCtrl.onPause();
  }

  protected void onResume()
  {
    super.onResume();
    if ( appCtrl != null )
      appCtrl.onResume();
  }

  protected void onStart()
  {
    super.onStart();
    if ( appCtrl != null )
      appCtrl.onStart();
  }

  protected void onStop()
  {
    super.onStop();
    if ( appCtrl != null )
      appCtrl.onStop();
  }


  private AppCtrl appCtrl = null;
}
