/*
 * Fetches a slide list as XML over HTTP, keeps slide images and the list in record stores, and
 * animates the current slide rising from the bottom edge of the screen, pausing, then sliding back
 * down. start launches two threads from run. The loader thread fetches the list, reuses cached
 * images whose game_id and timestamp match, and downloads the rest. The updater thread sleeps on
 * waitLock and loads the next slide image whenever pending is raised. Each draw call advances the
 * phase cycle INVISIBLE, INCOMING, STUCK, OUTGOING through advanceFrame, and the end of OUTGOING
 * calls requestUpdate to ask the updater for the next slide. configure sets the URL and store name
 * that the other methods rely on.
 */
package com.jalrorel.game.wgames4in1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class SlideshowLoader implements Runnable {

	/**
	 * Image of the slide the updater last loaded; draw paints it and advanceFrame reads its size.
	 */
	private static volatile GameImage currentImage = null;

	private static volatile String currentLink = null;
	
	/**
	 * True once the updater has loaded the slide for the latest request and no further switch is
	 * pending; until then advanceFrame draws nothing and linkAt returns null.
	 */
	private static volatile boolean shown = false;
	/**
	 * Animation phase, one of the STATE_INVISIBLE to STATE_OUTGOING values, numbered separately
	 * from state.
	 */
	private static int phase = 0;
	private static int screenHeight, screenWidth;
	
	/**
	 * Count of slide switches requested but not yet carried out; requestUpdate raises it and
	 * runUpdater consumes it.
	 */
	private static volatile int pending = 0;

	/**
	 * Position of the loaded slide in slides; starting at -1 makes the first switch land on 0.
	 */
	private static int index = -1;
	/**
	 * Entries are String[4] of game_id, link, image slot number as text, timestamp; the vector
	 * also serves as the lock around list changes and store writes.
	 */
	private static final Vector slides = new Vector();
	/**
	 * Sets running to false before waking the updater, so a waiting updater thread returns instead
	 * of looping; paused is set so nothing animates until resume.
	 */
	public static final void reset() {
		setState( STATE_STOPPED );
		running = false;
		pending = 0;
		index = -1;
		shown = false;
		currentImage = null;
		currentLink = null;
		phase = STATE_INVISIBLE;
		lastChangeTime = 0;
		paused = true;
		resetPending = false;
		wakeUpdater();
		System.gc();
	}

	/**
	 * The flag picks the thread's role in run: loader or updater.
	 */
	private SlideshowLoader ( boolean loader ) {
		this.loader = loader;
	}

	/**
	 * Returns the link only while running, shown, not invisible, with a non-blank link and the
	 * point inside the drawn image, edges included; with bounds {10,200,100,50} and zero offsets,
	 * x 10..110 and y 200..250 hit. Any exception yields null.
	 */
	public static String linkAt( int x, int y ) {
		String result = null;
		try {

		final int s = getState();
		if ( s != STATE_RUNNING ) {
			return null;
		}

		final int[] bounds = SlideshowLoader.bounds;
		if ( !shown ) return null;
		if ( currentLink == null ) return null;
		if ( currentLink.trim().length() <= 0 ) return null;
		if ( phase == STATE_INVISIBLE ) return null;
		if ( x >= bounds[0] + offsetX && x <= bounds[0] + offsetX + bounds[2]
		&& y >= bounds[1] + offsetY && y <= bounds[1] + offsetY + bounds[3] ) {
			result = currentLink;
		}

		} catch ( Exception e ) {

		}
		return result;
	}
	
	/**
	 * Acts only from STOPPED. The loader thread starts once until configure clears started. Taking
	 * updateLock waits for a previous updater, which holds that lock inside runUpdater and leaves
	 * after reset wakes it, before a new updater starts.
	 */
	public static final void start() {
		if ( state == STATE_STOPPED ) {
			reset();
			state = STATE_PAUSED;
			if ( !started ) {
				started = true;
				(new Thread(  new SlideshowLoader( true ) ) ).start();
				Thread.yield();
			}
			synchronized ( updateLock ) {
				running = true;
			}
			(new Thread(  new SlideshowLoader( false ) ) ).start();
			Thread.yield();
		}
	}

	/**
	 * Paints only when advanceFrame reports a frame to show, anchored at the image's top-left
	 * corner.
	 */
	public static final void draw ( Graphics g ) {
		if ( advanceFrame() ) {
			try {
				g.drawImage( currentImage, bounds[0] + offsetX, bounds[1] + offsetY, CanvasGraphics.TOP | CanvasGraphics.LEFT );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	public static final void configure( String url, String storeName, int width, int height, int port, int prod, int externalWidth, int externalHeight ) {
		SlideshowLoader.screenWidth = width;
		SlideshowLoader.screenHeight = height;
		SlideshowLoader.url = url == null ? new String( urlBytes ) : url;
		SlideshowLoader.url += ( SlideshowLoader.url.indexOf( "?" ) == -1 ? "?" : "&" ) + "width=" + SlideshowLoader.screenWidth;
		SlideshowLoader.url += "&port=" + port;
		SlideshowLoader.url += "&prod=" + prod;
		SlideshowLoader.storeName = storeName;
		SlideshowLoader.offsetX = 0;
		SlideshowLoader.offsetY = 0;
		synchronized ( slides ) {
			slides.removeAllElements();
			started = finished = false;
		}
		start();
	}

	/**
	 * Format is a count followed by four writeUTF strings per slide, with the link written as an
	 * empty string; loadSlideIndex reads the same layout. The old index store (id -1) is deleted
	 * first, so the new store holds this single record.
	 */
	private static void saveSlides( final Vector slides  ) throws LoadException, IOException {
		RecordStore rs = null;
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream( baos );
			final int len = slides.size();
			dos.writeInt( len );
			for ( int i = 0; i < len; ++i ) {
				String[] slide = (String[])slides.elementAt( i );
				for ( int j = 0; j < slide.length; ++j ) {
					dos.writeUTF( j != 1 ? slide[j] : "" );
				}
			}
			baos.flush();
			final byte[] bytes = baos.toByteArray();
			baos.close();
			deleteImage( -1 );
			rs = RecordStore.openStore( storeName, true );
			rs.addRecord( bytes, 0, bytes.length );
		} finally {
			try { rs.close(); } catch ( Exception e ) {}
		}
	}

	// stores the image in the first empty slot and returns its number
	private static int saveImage( byte[] bytes ) throws Exception {
		RecordStore rs = null;
		for ( int id = 0; id < 15; id++ ) {
			try {
				rs = RecordStore.openStore( storeName + "i" + id, true );
				if ( rs.getNumRecords() == 0 ) {
					rs.addRecord( bytes, 0, bytes.length );
					return id;
				}
			} finally {
				try { rs.close(); } catch ( Exception e ) {}
			}
		}
		throw new Exception();
	}

	/**
	 * Id -1 names the slide-index store itself; otherwise the image slot store; record 1 is read.
	 */
	private static byte[] loadImageBytes( int id ) throws LoadException {
		RecordStore rs = null;
		try {
			rs = RecordStore.openStore( storeName + ( id >= 0 ? "i" + id : "" ), false );
			return rs.loadRecord( 1 );
		} finally {
			try { rs.close(); } catch ( Exception e ) {}
		}
	}

	/**
	 * Failures, such as a store that does not exist, are ignored.
	 */
	private static void deleteImage( int id ) {
		try {
			RecordStore.delete( storeName + ( id >= 0 ? "i" + id : "" ) );
		} catch ( Exception e ) {}
	}

	/**
	 * Decodes the image from the slot number in slide[2]. An index past the end, a bad number or
	 * an unreadable store gives false, and runUpdater then queues another switch.
	 */
	private static boolean showSlide( int slideIndex ) {
		boolean result = false;
		try {
			if ( slides.size() <= slideIndex ) return false;
			
			final String[] slide = (String[]) slides.elementAt( slideIndex );

			final byte[] bytes = loadImageBytes( Integer.parseInt( slide[2] ) );
			currentImage = GameImage.createImage( bytes, 0, bytes.length );
			currentLink = slide[1];
			result = currentImage != null && currentLink != null;
		} catch ( Exception e ) {
		}
		return result;
	}
	
	/**
	 * Each call moves the coordinate by step = 3 + frameTime/10, and frameTime grows by 5 per
	 * frame (10 when paused): frameTime 0 and 5 give step 3, 10 gives 4, 20 gives 5. When down is
	 * true and the destination is reached, the phase becomes STUCK, and a paused slideshow starts
	 * leaving at once. When OUTGOING ends, the phase becomes INVISIBLE, the next slide is
	 * requested, and false suppresses drawing this frame.
	 */
	private static final boolean animate( boolean down ) {
		step = ( move_min + frameTime / move_speed );
		frameTime += frame_time;
		if ( paused ) frameTime += frame_time;
		bounds[axis] += dir ? step : -step;
		if ( ( dir && bounds[axis] >= destination ) || ( !dir && bounds[axis] <= destination ) ) {
			lastChangeTime = System.currentTimeMillis();
			if ( !down || !paused ) bounds[axis] = destination;
			if ( down ) {
				phase = STATE_STUCK;
				if ( paused ) beginScroll();
			} else {
				phase = STATE_INVISIBLE;
				requestUpdate();
				return false;
			}
		}
		return true;
	}

	/**
	 * Leaves after stuck_time when more than one slide exists, or at once when paused; the
	 * destination becomes the start position below the screen. It always returns true, so the
	 * stuck slide keeps being drawn.
	 */
	private static final boolean beginScroll() {
		if ( ( Math.abs( System.currentTimeMillis() - lastChangeTime ) >= stuck_time && slides.size() > 1 ) || paused ) {
			destination = sourceVal;
			if ( !paused ) frameTime = 0;
			dir = true;
			phase = STATE_OUTGOING;
		}
		return true;
	}

	/**
	 * Clearing shown hides the slide until the updater has loaded the next one; the timestamp
	 * starts the GAP_TIME wait in advanceFrame.
	 */
	private static void requestUpdate() {
		shown = false;
		lastChangeTime = System.currentTimeMillis();
		++pending;
		wakeUpdater();
	}

	/**
	 * Pairs with the wait in runUpdater under the same lock.
	 */
	private static void wakeUpdater() {
		synchronized ( waitLock ) {
			waitLock.notify();
		}
		Thread.yield();
	}

	/**
	 * Once STOPPED, this never changes the state; only start moves out of STOPPED.
	 */
	private static void setState( int newState ) {
		synchronized( SlideshowLoader.class ) {
			if ( state != STATE_STOPPED ) state = newState;
		}
	}

	private static synchronized int getState() {
		return state;
	}

	/**
	 * Returns null for any response code other than 200 and for a declared length of 0. The input
	 * is closed and the connection reset in every case.
	 */
	private static byte[] request ( String url, String method, byte[] postBody ) throws IOException {
		byte[]					response = null;
		HttpRequest				socket = null;
		DataInputStream			in = null;
		try {
	        socket = (HttpRequest)ConnectionFactory.open(url,3);
			socket.setRequestMethod( method );
			if (method == "POST")
			{
				socket.setRequestProperty("Content-type","application/x-www-form-urlencoded");
			}
			socket.setRequestProperty("Connection", "close" );
			
			if( socket.getResponseCode() == 200 )
			{
				int iLen=(int)socket.getLength();

	    		in=socket.openInputStream();
			
	    		// Unknown length: copy byte by byte until the stream ends.
	    		if( iLen < 0 )
	    		{
	    			ByteArrayOutputStream os_bytes=new ByteArrayOutputStream();
	    			DataOutputStream data=new DataOutputStream( os_bytes );
			
	    			int ch;
				
	    			while((ch=in.read())>=0)
	    			{
	    				data.write( ch );
	    			}
			
	    			response=os_bytes.toByteArray();
	    		}
	    		else if( iLen > 0 )
	    		{
	    			// Known length: read exactly iLen bytes in chunks of up to 1024, so 2500 bytes
	    			// arrive as 1024, 1024, 452; an early end throws EOFException.
	    			ByteArrayOutputStream os_bytes=new ByteArrayOutputStream();
	    			byte[] chunk=new byte[1024];
	    			int remaining=iLen;
			
	    			while( remaining > 0 )
	    			{
	    				int n=in.read( chunk, 0, Math.min( chunk.length, remaining ) );
	    				if( n < 0 )
	    				{
	    					throw new EOFException();
	    				}
	    				os_bytes.write( chunk, 0, n );
	    				remaining-=n;
	    			}
			
	    			response=os_bytes.toByteArray();
	    		}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			if( in != null )
			{
				in.close();
			}
			
			if( socket != null )
			{
				socket.reset();
			}
		}
		
		return( response );
	}

	/**
	 * While paused, animate advances twice as fast, an arriving slide leaves immediately, and
	 * INVISIBLE starts no new slide.
	 */
	public static final void pause() {
		paused = true;
	}

	/**
	 * resetPending lets the next slide enter without waiting GAP_TIME.
	 */
	public static final void resume() {
		if ( paused ) {
			resetPending = true;
			paused = false;
		}
	}
	
	/**
	 * Runs one step of the phase machine under the bounds lock. It returns true only when a frame
	 * should be drawn and the slide is loaded; any exception, such as a missing image, gives
	 * false.
	 */
	private static boolean advanceFrame() {
		if ( state != STATE_RUNNING ) {
			return false;
		}
		boolean result = false;
		synchronized ( bounds ) {
			try {
				final int phase = SlideshowLoader.phase;
				switch ( phase ) {
					case STATE_INCOMING:
						result = animate( true );
						break;
					case STATE_STUCK:
						result = beginScroll();
						break;
					case STATE_OUTGOING:
						result = animate( false );
						break;
					case STATE_INVISIBLE:
						// Starts a slide once GAP_TIME has passed since the last change (or
						// resetPending is set), the slide is loaded and nothing is paused.
						if ( ( Math.abs( System.currentTimeMillis() - lastChangeTime ) >= GAP_TIME || resetPending ) && shown && !paused ) {
						resetPending = false;
						final int[] bounds = SlideshowLoader.bounds;
						bounds[2] = currentImage.getWidth();
						bounds[3] = currentImage.getHeight();
						axis = BY;
						// Centres horizontally, so a 200-wide image on a 240-wide screen gets x
						// 20. It starts one pixel below the screen and stops with its bottom edge
						// on the screen's bottom; sourceVal keeps the start for the way out.
						bounds[0] = ( screenWidth - bounds[2] ) >> 1;
						bounds[1] = screenHeight + 1;
						destination = screenHeight - bounds[3];
						dir = false;
						sourceVal = bounds[1];
						frameTime = 0;
						SlideshowLoader.phase = STATE_INCOMING;
						result = true;
						}
						break;
					default:
						break;
				}
			} catch ( Exception e ) {
				e.printStackTrace();
				result = false;
			}
		}
		return ( result && shown );
	}
	
	/**
	 * Parses with the kXML pull parser. Numeric width and height attributes of the slideshow
	 * element go into slideSize. Each slide element becomes {game_id, link, src, timestamp}, added
	 * at its end tag. No body, an empty list or any error gives null.
	 */
	private static Vector fetchSlides() {
		try {
		final byte[] body = request( url, "GET", null  );
		if ( body == null ) return null;
		final KXmlParser parser = new KXmlParser();
		parser.setInput( new InputStreamReader( new ByteArrayInputStream( body ) ) );
		int event;
		
		Vector slidesData = new Vector();
		String[] slide = null;
		
		while( ( event = parser.next() ) != XmlPullParser.END_DOCUMENT ) {
			switch ( event ) {
				case XmlPullParser.START_TAG:
					if ( SLIDESHOW.equals( parser.getName() ) ) {
						try {
							slideSize[0] = Integer.parseInt( parser.getAttributeValue( null, WIDTH ) );
							slideSize[1] = Integer.parseInt( parser.getAttributeValue( null, HEIGHT ) );
						}catch (Exception e) {}
					}
					else if ( SLIDE.equals( parser.getName() ) ) {
						slide = new String[] { parser.getAttributeValue( null, "game_id" ), parser.getAttributeValue( null, "link" ), 
							parser.getAttributeValue( null, "src" ), parser.getAttributeValue( null, "timestamp" ) };
					}
					break;
				case XmlPullParser.END_TAG:
					if ( SLIDE.equals( parser.getName() ) && slide != null ) {
						slidesData.addElement( slide );
						slide = null;
					}
					break;
			}
		}
		if ( slidesData.size() > 0 ) {
			return slidesData;
		}
		} catch ( Exception e ) {}
		return null;
	}
	
	public final void run() {
		// A cached index that cannot be read wipes every store and the list.
		if ( loader ) synchronized ( loadLock ) {
			try {
			final Vector currentSlides = fetchSlides();
			if ( currentSlides != null ) {
				Vector cached = loadSlideIndex();

				if ( cached == null ) {
					synchronized ( slides ) {
						clearCache();
						slides.removeAllElements();
						cached = null;
					}
				}
				final Vector unknownSlides = new Vector();
				for ( int i = 0; i < currentSlides.size(); ++i ) {
					boolean bitmapFound = false;
					String[] currentSlide = (String[]) currentSlides.elementAt( i );
					
					if ( cached != null ) 
						for ( int j = 0; j < cached.size(); ++j ) {
							try {
								final String[] cachedSlide = ( (String[]) cached.elementAt( j ) );
							
								// A cached slide is reused when game_id and timestamp both match
								// and its slot number is valid; only the slot is copied, so the
								// fetched link is kept.
								if ( cachedSlide[0].equals( currentSlide[0] ) && 
								cachedSlide[3].equals( currentSlide[3] ) &&
								Integer.parseInt( cachedSlide[2] ) >= 0 ) {
									currentSlide[2] = cachedSlide[2];
									bitmapFound = true;
									break;
								}
							} 
							catch ( Exception e ) {}
						}
					
					if ( bitmapFound ) {
						// The index is saved after each added slide. The first addition moves
						// PAUSED to RUNNING and requests the first switch, so display can begin
						// before the downloads finish.
						synchronized ( slides ) {
							slides.addElement( currentSlide );
							saveSlides( slides );
							if ( getState() == STATE_PAUSED ) {
								setState( STATE_RUNNING );
								requestUpdate();
								resetPending = true;
							}
						}
					}
					else {
						unknownSlides.addElement( currentSlide );
					}
				}
				// Deletes image slots that no listed slide refers to, freeing them for saveImage
				// before the unknown slides are downloaded.
				for ( int bitmapId = 0; bitmapId < 15; ++bitmapId ) {
					boolean bitmapUnused = true;
					for ( int i = 0; i < slides.size(); ++i ) {
						if ( bitmapId == Integer.parseInt( ( (String[]) slides.elementAt( i ) )[2] ) ) {
							bitmapUnused = false;
							break;
						}
					}
					if ( bitmapUnused ) {
						synchronized ( slides ) {
							deleteImage( bitmapId );
						}
					}
					Thread.yield();
				}
				for ( int i = 0; i < unknownSlides.size(); ++i ) {
					final String[] unknownSlide = (String[]) unknownSlides.elementAt( i );
					byte[] bytes = null;
					// Two download attempts per slide; a slide still without bytes is skipped.
					for ( int attempt = 0; attempt < 2; ++attempt ) {
						try {
							bytes = request( unknownSlide[2], "GET", null  );
							if ( bytes != null ) break;
						} catch ( Exception e ) {
							Thread.yield();
						}
					}
					if ( bytes != null ) {
						// From here, slide[2] holds the slot number instead of the image URL.
						unknownSlide[2] = saveImage( bytes ) + "";
						synchronized ( slides ) {
							slides.addElement( unknownSlide );
							saveSlides( slides );
							if ( getState() == STATE_PAUSED ) {
								setState( STATE_RUNNING );
								requestUpdate();
								resetPending = true;
							}
						}
						Thread.yield();
					}
				}
			}
			} catch ( Exception e ) {
				// Any failure while loading discards the whole cache and the list.
				synchronized ( slides ) {
					clearCache();
					slides.removeAllElements();
					e.printStackTrace();
				}
			}
			// With no slide loaded, the state becomes EMPTY unless it is already STOPPED.
			setState( slides.size() > 0 ? STATE_RUNNING : STATE_EMPTY );
			finished = true;
		} else synchronized ( updateLock ) {
			runUpdater();
		}
	}

	/**
	 * If the loader has finished with no slides, the state becomes EMPTY and the loop below never
	 * runs. Otherwise a running slideshow with nothing pending requests its first slide.
	 */
	private static void runUpdater() {
		synchronized ( slides ) {
			if ( finished && slides.size() <= 0 ) {
				setState( STATE_EMPTY );
			} else {
				if ( getState() == STATE_PAUSED && slides.size() > 0 ) {
					setState( STATE_RUNNING );
				}
				if ( getState() == STATE_RUNNING && pending == 0 ) {
					requestUpdate();
					resetPending = true;
				}
			}
		}
		// When nothing is pending the updater sleeps until requestUpdate or reset wakes it. The
		// check is made again under the lock, so a wake-up sent just before the wait is not lost.
		while ( ( state == STATE_PAUSED || state == STATE_RUNNING ) && running ) {
			if ( pending <= 0 ) {
				synchronized ( waitLock ) {
					try {
						if ( pending <= 0 && running ) waitLock.wait();
						if ( !running ) {
							return;
						}
					} catch ( InterruptedException e ) {}
				}
			}
			synchronized ( slides ) {
				if ( pending > 0 ) {
					shown = false;
					// skip forward by the number of requested switches
					while ( pending > 0 ) {
						// Wraps past the end: with 3 slides, index 2 and pending 1, index becomes
						// 0.
						if ( ++index >= slides.size() ) {
							index = 0;
						}
						--pending;
					}
					if ( showSlide( index ) ) {
						// shown is set only if no newer request arrived during loading; a failed
						// load adds the switch back so the next slide is tried.
						if ( pending <= 0 ) {
							shown = true;
						}
					} else {
						++pending;
					}
				}
			}
			Thread.yield();
		}
	}

	/**
	 * Id -1 covers the index store, then slots 0 to 14.
	 */
	private static final void clearCache() {
		for ( int i = -1; i < 15; i ++ ) {
			deleteImage( i );
		}
	}

	/**
	 * A count of 0, a missing store or truncated data gives null.
	 */
	private static Vector loadSlideIndex() {
		try {
			byte[] bytes = loadImageBytes( -1 );
			final DataInputStream dis = new DataInputStream( new ByteArrayInputStream( bytes ) );
			final int length = dis.readInt();
			if ( length > 0 ) {
				Vector slides = new Vector( length );
				for ( int i = 0; i < length; ++i ) {
					final String[] slide = new String[4];
					for ( int j = 0; j < slide.length; ++j ) {
						slide[j] = dis.readUTF();
					}
					slides.addElement( slide );
				}
				dis.close();
				return slides;
			}
			else return null;
		} catch ( Exception e ) {
			return null;
		}
	}

	/*
	 * ALL FROM HERE VARIABLES
	 */

	private static final int BY = 1;

	/**
	 * x, y, width and height of the drawn image; axis indexes into it, and BY selects y. The array
	 * is also the animation lock.
	 */
	private static final int[] bounds = new int[] { 0, 0, 0, 0 };
	/**
	 * Added to bounds when drawing and hit-testing; configure sets both to 0.
	 */
	private static int offsetX = 0, offsetY = 0;
	/**
	 * Time of the last arrival or switch request, measured against stuck_time and GAP_TIME.
	 */
	private static long lastChangeTime = 0;
	private static long step = 0;
	/**
	 * Grows each frame and feeds the step formula in animate; reset to 0 when a slide starts
	 * entering.
	 */
	private static long frameTime = 0;
	
	private static int destination = 0, sourceVal = 0, axis = 0;
	/**
	 * True moves the coordinate toward larger values (down the screen), false toward smaller.
	 */
	private static boolean dir = false;
	private static String url = null;
	private static String storeName = null;
	private static final String SLIDESHOW = "slideshow";
	private static final String SLIDE = "slide";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";

	/**
	 * Slideshow states; the phase constants reuse some of these numbers but belong to phase.
	 */
	private static final int STATE_RUNNING = 1;
	private static final int STATE_PAUSED = 0;
	private static final int STATE_STOPPED = -1;
	// loading finished without any slide
	private static final int STATE_EMPTY = 2;
	private static final int STATE_INVISIBLE = 0, STATE_INCOMING = 2, STATE_STUCK = 1, STATE_OUTGOING = 3;

	private static final long GAP_TIME = 2000;
	private static final long stuck_time = 7 * 1000;

	private static final int slide_width = -1, slide_height = -1;
	
	/**
	 * Holds -1 until fetchSlides reads numeric sizes from the slideshow element.
	 */
	private static final int[] slideSize = new int[] { slide_width, slide_height };

	/**
	 * Step formula constants: step = move_min + frameTime / move_speed, with frame_time added to
	 * frameTime per frame.
	 */
	private static final long move_min = 3;
	private static final long move_speed = 10;
	private static final long frame_time = 5;

	private static int state = STATE_STOPPED;
	/**
	 * Cleared by reset to make the updater thread return.
	 */
	private static volatile boolean running = false;

	private static final Object waitLock = new Object();
	private static final Object updateLock = new Object();
	private static final Object loadLock = new Object();

	/**
	 * started keeps the loader thread from starting twice; finished tells runUpdater the loader is
	 * done.
	 */
	private static boolean started = false;
	private static boolean finished = false;

	/**
	 * Starts true, so no slide appears until resume.
	 */
	private static boolean paused = true;

	/**
	 * Character codes of the fallback URL that configure uses when url is null.
	 */
	private static final byte[] urlBytes = { 104, 116, 116, 112, 58, 47, 47, 119, 97, 112, 46, 104, 101, 114, 111, 99, 114, 97, 102, 116, 46, 
		99, 111, 109, 47, 101, 120, 116, 101, 114, 110, 97, 108, 47, 97, 112, 105, 47, 103, 101, 116, 
		95, 115, 108, 105, 100, 101, 115, 104, 111, 119
	}; 

	/**
	 * Set by resume and by each first slide switch so the next slide enters without waiting
	 * GAP_TIME.
	 */
	private static boolean resetPending = false;
	
	private boolean loader = false;
}
