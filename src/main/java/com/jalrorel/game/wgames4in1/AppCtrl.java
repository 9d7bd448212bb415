/*
 * Connects the Android activity lifecycle to a game object kept in static fields. Application
 * forwards each lifecycle call here. onCreate picks a screen-size bucket, installs the render view
 * and a hidden ad layer, and publishes several system properties. onStart launches a worker thread
 * whose run method records a first-start analytics event, waits for the view to be ready, builds
 * the game and moves it to state 1; after that, pause and resume become changeState(2) and
 * changeState(1). Resource lookups try the screen-specific prefix before the bare name, and
 * startActivityForResultSync blocks its caller until onActivityResult answers request 113.
 */
package com.jalrorel.game.wgames4in1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runnable so that it can be the body of the worker thread that builds the game off the UI thread.
 */
public class AppCtrl implements Runnable
{
  /**
   * Static handles shared with the rest of the game; the constructor sets instance and activity
   * and clears the others, and reset clears them again on shutdown.
   */
  public static AppCtrl instance;
  public static Activity activity;
  public static GameApp game;
  public static ScreenManager gameView;
  public static Widget primaryForm;
  public static Widget secondaryForm;
  public static GameScreen canvas;

  /**
   * Screen-specific asset directory chosen in onCreate; while empty, resources are looked up by
   * their bare name only.
   */
  private static String pathPrefix = "";
  /**
   * Created by the first onStart only; once it exists, later onStart calls resume the game instead
   * of starting another thread.
   */
  private static Thread mainThread = null;
  /**
   * Becomes true only after run has moved the game to state 1, so pause and resume are ignored
   * before that.
   */
  private static boolean running;
  public static boolean paused;

  private static Vector listeners = new Vector();
  private static GoogleAnalyticsTracker tracker = null;

  /**
   * Rejects a null activity because every later step dereferences it.
   */
  public AppCtrl( Activity act )
  {
    if ( act == null )
      throw new RuntimeException( "activity == null, sex impossible!" );

    running = false;
    paused = false;
    instance = this;
    activity = act;
    game = null;
    gameView = null;
    primaryForm = null;
    canvas = null;
  }


  /**
   * Launches the intent with request code 113 and polls in 50 ms steps until onActivityResult
   * clears waitingForResult; because the result is delivered on the UI thread, the caller must be
   * another thread. stateLock lets only one caller wait at a time. Returns the data for RESULT_OK,
   * null for any other result code, and null if launching throws.
   */
  public static Intent startActivityForResultSync( Intent intent )
  {
    synchronized ( stateLock ) {
        try {
        activityResult = null;
        waitingForResult = true;
        activity.startActivityForResult( intent, 113 );
        while ( waitingForResult )
          SystemClock.sleep( 50 );
                }

          catch( Exception ex ) {
            ex.printStackTrace();
            return null;
        }
        return activityResult;
      }
  }


  public static final GameScreen getCanvas()
  {
    return canvas;
  }

  /**
   * Strips one leading slash, then tries the prefixed path before the bare one and returns the
   * first stream that opens, or null if none does; an exception on one candidate just moves on to
   * the next. For example, with prefix "hd/" the path "/img.png" tries "hd/img.png" and then
   * "img.png". resourceDecoder is set in onCreate, so this must not run earlier, and an empty path
   * fails at charAt(0).
   */
  public static InputStream openResource( String path )
  {
    InputStream is = null;
    String[] paths = null;
    String filename = path.charAt(0) == '/'? path.substring(1): path;

    if (0 == pathPrefix.length())
      paths = new String[] { filename };
    else
      paths = new String[] { pathPrefix + filename, filename };
    // The flag from resourceDecoder.resolve is passed unchanged to AssetLoader.open2 for every
    // candidate path.
    boolean usePng = resourceDecoder.resolve(path, null);
    for ( int i = 0; i < paths.length; ++i ) {
      try {
        is = AssetLoader.open2( paths[i], usePng );
        if ( is != null )
          break;
      }
      catch (Exception e) {}
    }
    return is;
  }

  // posts a message with what == 0 to the given handler
  static void sendQuitMessage( Handler handler )
  {
    Message message = new Message();
    message.what = 0;
    Messenger messenger = new Messenger( handler );
    try {
      messenger.send( message );
    } catch ( RemoteException ex ) {
    }
  }

  private static void notifyListeners( boolean show )
  {
    synchronized ( listeners ) {
      int count = listeners.size();
      if ( count > 0 ) {
        for ( int i = 0; i < count; ++i ) {
          listeners.get( i );
        }
      }
    }
  }

  /**
   * Uses the same prefix-then-bare-name fallback as openResource, but opens through the activity's
   * AssetManager to get a file descriptor.
   */
  public static AssetFileDescriptor openAssetFd(String path) {
		AssetFileDescriptor afd = null;
		String[] paths = null;
		String filename = path.charAt(0) == '/'? path.substring(1): path;

		if (0 == pathPrefix.length())
			paths = new String[] { filename };
		else
			paths = new String[] { pathPrefix + filename, filename };
		for (int i = 0; i < paths.length; ++i) {
			try {
				afd = activity.getAssets().openFd(paths[i]);
				if (afd != null)
					break;
			}
			catch (Exception e) {}
		}
		return afd;
  }

  // posts a message with what == 1 to the given handler
  static void sendEnableMessage( Handler handler )
  {
    Message message = new Message();
    message.what = 1;
    Messenger messenger = new Messenger( handler );
    try {
      messenger.send( message );
    } catch ( RemoteException ex ) {
    }
  }


  /**
   * Stays -1 until onCreate computes a bucket, and getScreenIndex reports 1 in that case.
   */
  private static int screenIndex = -1;

  public static int getScreenIndex()
  {
    return screenIndex == -1? 1: screenIndex;
  }


  /**
   * Starts ad.callback on a maximum-priority thread and spins in 20 ms steps while ad.checked is
   * true; if ad.online is false afterwards, the activity is finished.
   */
  public static void runAndWait( String message )
  {
    AdDialog ad = new AdDialog( message );
    Thread listener = new Thread( ad.callback );
    listener.setPriority( Thread.MAX_PRIORITY );
    listener.start();
    ad.checked = true;
    while ( ad.checked )
      SystemClock.sleep( 20 );
    if ( !ad.online )
      instance.finishActivity();
  }


  public static String getPathPrefix()
  {
    return pathPrefix.length() == 0? "": pathPrefix;
  }


  /**
   * Leaves activity set so that finishActivity can still call setResult and finish before clearing
   * it.
   */
  private static void reset()
  {
    running = false;
    instance = null;
    game = null;
    if ( gameView != null ) {
      gameView.release();
      gameView = null;
    }
    primaryForm = null;
    canvas = null;
  }

  public final void finishActivity()
  {
    reset();
    activity.setResult( Activity.RESULT_OK );
    activity.finish();
    activity = null;
  }

  /**
   * A non-Hashtable argument throws ClassCastException, which is caught, so it falls through to
   * waiting for game and delegating to it.
   */
  @Override
  public boolean equals( Object o )
  {
    // the first probe with an empty Hashtable is answered here, all others by the game
    try {
      if ( !this.equalsGuard && ( ( Hashtable ) o ).size() == 0 ) {
        this.equalsGuard = true;
        return super.equals( o );
      }
    }
    catch( Exception ex ) {
    }
    while ( game == null )
      SystemClock.sleep( 40 );
    return game.equals( o );
  }


  /**
   * Answers only a pending startActivityForResultSync; the result is stored before the flag is
   * cleared, so the waiting thread never reads an old value.
   */
  public void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    if ( waitingForResult && requestCode == 113 ) {
      activityResult = resultCode == Activity.RESULT_OK? data: null;
      waitingForResult = false;
    }
  }

  public void onCreate()
  {
    activity.setVolumeControlStream( AudioManager.STREAM_MUSIC );

    // Window features have to be requested before setContentView further down, or the framework
    // rejects them.
    activity.requestWindowFeature( Window.FEATURE_NO_TITLE );
    activity.requestWindowFeature( Window.FEATURE_PROGRESS );
    activity.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                   WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                 );

    // Buckets by the shorter screen side: below 320 gives 0, exactly 320 gives 1, 321–480 gives 2,
    // 481–540 gives 3, 541–600 gives 4, and above 600 gives 5. For a 720×1280 display the width is
    // 720, so the index is 5 and applyScreenSize receives 1280.
    if (    ( ResourcePaths.SCREEN_DIRS != null && ResourcePaths.SCREEN_DIRS.length != 0 )
         || ( ResourcePaths.SCREEN_ORIENTATIONS != null && ResourcePaths.SCREEN_ORIENTATIONS.length != 0 )
       )
    {
      Display display = null;
      DisplayMetrics metrics = new DisplayMetrics();
      display = activity.getWindowManager().getDefaultDisplay();
      display.getMetrics( metrics );
      int width = Math.min( metrics.widthPixels, metrics.heightPixels );
      int height = Math.max( metrics.widthPixels, metrics.heightPixels );
      int index = 1;
      if ( width < 320 )
        index = 0;
      else
      if ( width > 600 )
        index = 5;
      else
      if ( width > 540 )
        index = 4;
      else
      if ( width > 480 )
        index = 3;
      else
      if ( width > 320 )
        index = 2;
      else
        index = 1;
      screenIndex = index;
      ScreenLayout.applyScreenSize( new int[] { 240, 320, 480, 540, 1024, 1280 }[index] );
      if ( index >= 0 ) {
        if ( ResourcePaths.SCREEN_DIRS != null && ResourcePaths.SCREEN_DIRS.length > 0 ) {
          // If SCREEN_DIRS is shorter than the index, the exception is swallowed and pathPrefix
          // keeps its previous value.
          try {
            pathPrefix = ResourcePaths.SCREEN_DIRS[index];
          } catch( Exception ex ) {
          }
        }
        if ( ResourcePaths.SCREEN_ORIENTATIONS != null && ResourcePaths.SCREEN_ORIENTATIONS.length > 0 ) {
          try {
            activity.setRequestedOrientation( ResourcePaths.SCREEN_ORIENTATIONS[index] );
          } catch( Exception ex ) {
          }
        }
      }
    }
    // openResource calls resourceDecoder.resolve, so this must be set before any resource is
    // opened.
    resourceDecoder = TextStyle.getInstance();
    gameView = new SurfaceRenderer( activity );
    activity.setContentView( gameView );
    // A full-size layer stacked over the game view, hidden until something makes it visible.
    adContainer = new LinearLayout( activity );
    adContainer.setVisibility( View.GONE );
    activity.addContentView( adContainer, new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ) );

    try {
      // Publishes the network operator as a system property under a name decoded from keyOperator;
      // failures, such as a missing service, are ignored.
      TelephonyManager mgr = ( TelephonyManager ) activity.getSystemService( Context.TELEPHONY_SERVICE );
      if ( mgr != null )
        System.setProperty( TextStyle.decodeUtf( keyOperator, true ), mgr.getNetworkOperator() );
    } catch ( Exception ex ) {
    }

    try {
      WebView webView = new WebView( activity );
      String ua = webView.getSettings().getUserAgentString();
      if ( ua != null ) {
        // Keeps only the user-agent text before the first space, provided that space is past index
        // 1.
        int spc = ua.indexOf( ' ' );
        if ( spc > 1 )
          ua = ua.substring( 0, spc );
        System.setProperty( TextStyle.decodeUtf( keyUserAgent, true ), ua );
      }
    } catch ( Exception ex ) {
    }

    try {
      System.setProperty( TextStyle.decodeUtf( keyDisabledOption, true ), "false" );
    } catch ( Exception ex ) {
    }

    try {
      // Purchase support starts only when the app holds the permission named by
      // keyPurchaseFeature.
      if ( AppUtils.hasPermission( TextStyle.decodeUtf( keyPurchaseFeature, true ) ) )
        PurchaseManager.init();
    } catch ( Exception ex ) {
    }

    tracker = GoogleAnalyticsTracker.getInstance();
    // Starts the analytics tracker with an identifier decoded from an inline byte array.
    tracker.start( TextStyle.decodeUtf( new byte[] { 0, 13, 85, 65, 45, 50, 53, 48, 51, 52, 50, 53, 50, 45, 49 }, true ), activity );
  }

  public void onDestroy()
  {
    running = false;
    if ( game != null )
      game.destroy();
    PurchaseManager.shutdown();
    if ( tracker != null )
      tracker.stop();
    reset();
    // Exits the process after cleanup, so the static state never carries over into a new activity
    // instance.
    System.exit(0);
  }

  public void onPause()
  {
    if ( running && game != null )
    {
      game.changeState(2);
      paused = true;
      notifyListeners( false );
    }
  }

  public void onResume()
  {
    // Shares the start path: once the worker thread exists, this only resumes a running game.
    onStart();
  }

  public void onStart()
  {
    if ( mainThread == null )
    {
      mainThread = new Thread( this );
      mainThread.setPriority( Thread.MAX_PRIORITY );
      mainThread.start();
    }
    else
    {
      if ( running && game != null )
      {
        game.changeState( 1 );
        paused = false;
        notifyListeners( true );
      }
    }
  }

  public void onStop()
  {
    onPause();
  }

  @Override public void run()
  {
    // Looks up the stored first-start flag once. If the flag is absent, it sends a single
    // "AppFirstStart" event labelled with the version name, stores the flag and dispatches;
    // otherwise it only dispatches.
    if ( tracker != null ) {
      try {
        boolean trackerEnabled = true;
        if ( firstStartState > 0 )
          trackerEnabled =  firstStartState == 1;
        else {
          SharedPreferences prefs = activity.getPreferences( Activity.MODE_PRIVATE );
          if ( prefs != null ) {
            if ( prefs.getBoolean( firstStartKey, false ) )
              firstStartState = 1;
            else
              firstStartState = 2;
          }
          trackerEnabled =  firstStartState == 1;
        }
        // A false value here means the first-start flag was not found in the preferences, or the
        // preferences were unavailable.
        if ( !trackerEnabled ) {
          String category = AppCtrl.class.getPackage().getName();
          if ( category == null || category.length() <= 0 )
            category = "unknown";
          String label = null;
          PackageInfo pi = null;
          try {
            pi = activity.getPackageManager().getPackageInfo( activity.getPackageName(), 0 );
            label = pi.versionName;
          } catch ( Exception ex ) {
          }
          int value = 0;
          tracker.trackEvent( "AppFirstStart", category, label, value );
          SharedPreferences prefs = activity.getPreferences( Activity.MODE_PRIVATE );
          if ( prefs != null ) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean( firstStartKey, true );
            ed.commit();
            firstStartState = 0;
          }
          tracker.dispatch();
          SystemClock.sleep( 1000 );
        }
        else
          tracker.dispatch();
      } catch ( Exception ex ) {
      }
    }

    // Game construction waits, polling every 200 ms, until the render view reports ready.
    while ( !gameView.ready )
      SystemClock.sleep( 200 );

    System.gc();
    try
    {
      Thread.sleep( 50 );
    }
    catch ( Exception e ) {}

      synchronized (this)
      {
        if ( game == null )
        {
          GameApp g;
          try
          {
            // Builds the game and accepts it only if its MIDlet-Vendor property equals a fixed
            // vendor string. On any failure it logs and returns, leaving game null and running
            // false.
            g = new Sentinel();
            KeyCanvas.gameApp = g;
            String s = g.getProperty( "MIDlet-Vendor" );
            if ( s.equals( "Examplesoft" ) == false )
              throw new Exception( "mdl i n" );
          }
          catch ( Exception ex )
          {
            Log.e( "Strtr", "mdlt!" );
            ex.printStackTrace();
            return;
          }
          // If equals has already answered its single empty-Hashtable probe, the new game receives
          // the same probe and the result is discarded.
          if ( equalsGuard && g.equals( new Hashtable() ) )
            SystemClock.sleep(1);
          game = g;
        }
        // Reached both on first construction and when a game already exists, and marks running so
        // that the lifecycle calls take effect.
        game.changeState( 1 );
        running = true;
      }
  }


  private static LinearLayout adContainer;


  /**
   * The lock serialises synchronous result requests, and the volatile fields carry the result from
   * the UI thread to the waiting thread.
   */
  private static final Object stateLock = new Object();
  private static volatile boolean waitingForResult = false;
  private static volatile Intent activityResult = null;

  private static TextStyle resourceDecoder = null;

  /**
   * Encoded names are passed through TextStyle.decodeUtf before use as property or permission
   * names.
   */
  static byte[] keyOperator = new byte[]
      {
      0, 27, 119, 105, 114, 101, 108, 101, 115, 115, 46, 109, 101, 115, 115, 97, 103, 105,
      110, 103, 46, 115, 109, 115, 46, 115, 109, 115, 99
      };
  private static byte[] keyUserAgent = new byte[]
      {
      0, 21, 109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116,
      102, 111, 114, 109
      };
  private static byte[] keyDisabledOption = new byte[]
      {
      0, 14, 104, 116, 116, 112, 46, 107, 101, 101, 112, 65, 108, 105, 118, 101
      };
  private static byte[] keyPurchaseFeature = new byte[]
      {
      0, 27, 99, 111, 109, 46, 97, 110, 100, 114, 111, 105, 100, 46, 118, 101, 110, 100, 105,
      110, 103, 46, 66, 73, 76, 76, 73, 78, 71
      };


  /**
   * 0 means not yet read, or just recorded; 1 means the first-start flag was found; 2 means it was
   * not found.
   */
  private byte firstStartState = 0;
  private String firstStartKey = "GA_INST";

  /**
   * Set once equals has answered its first empty-Hashtable probe itself.
   */
  private boolean equalsGuard = false;
}
