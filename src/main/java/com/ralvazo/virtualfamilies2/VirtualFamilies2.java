/*
 * Bridges an Android activity and the VirtualFamilies2 native library, loaded when the class is
 * first used. Lifecycle, rendering, touch and text input flow into native methods. The native side
 * calls back the public static methods here to buy products, play sounds, download over HTTP, show
 * ads, log analytics and report achievements. Every native call is made while holding one lock,
 * the class object. Work from other threads reaches the game thread through the GL view's event
 * queue, or waits in a list until createView runs. UI work runs through the activity, or waits
 * until onResume. init (or onCreate) must run before start, createView and onResume, because they
 * read the stored activity and SKU.
 */
package com.ralvazo.virtualfamilies2;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.appsflyer.AppsFlyerLib;
import com.safedk.android.utils.Logger;
import com.sbstrm.appirater.Appirater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the native VirtualFamilies2 library for Android
 */
public class VirtualFamilies2 
{
	/**
	 * Passed to nativeInit and checked before most debug logging; it does not gate every Log call.
	 */
	public static boolean DEBUG;
	public static final boolean ENABLE_FLURRY = false;
	
	/*
	 * Project/SKU dependency injection
	 */
	public interface SKU
	{
		/**
		 * Called lazily by getInAppBillingProvider with the stored activity and DEBUG_PURCHASES;
		 * the result is cached until destroyInAppBillingProvider runs.
		 */
		InAppBillingProvider createInAppBillingProvider(
			Activity activity, 
			boolean debug);
		/**
		 * Checked by onViewsCreated to decide whether Appirater.appLaunched runs.
		 */
		boolean wantsAppirater();
		/**
		 * Backs the public openFd, so every asset descriptor the native side asks for comes from
		 * the SKU.
		 */
		AssetFileDescriptor openFd(String filename);
	}
	
	/**
	 * Set by init; start, onViewsCreated, openFd and billing creation dereference it, so init must
	 * come first.
	 */
	private static SKU mSku;
	
	/**
	 * UI-thread work queued while no activity is stored; onResume hands it to the activity and
	 * clears it.
	 */
	private static List<Runnable> mUiRunnables = new ArrayList<Runnable>();
	/**
	 * Game-thread work queued while no GL view exists; createView hands it to the new view and
	 * clears it.
	 */
	private static List<Runnable> mGameRunnables = new ArrayList<Runnable>();
	/**
	 * Copied from DEBUG when the class is initialized, so later assignments to DEBUG do not change
	 * it; it is the debug flag given to the billing provider.
	 */
	public static boolean DEBUG_PURCHASES = DEBUG;
	
	static String TAG = "VirtualFamilies2";
	
	private static InterstitialProvider mInterstitialProvider;
	
	public interface VideoAdPlayer
	{
		/**
		 * Invoked on the UI thread by playVideoAd.
		 */
		void playVideoAd(String zoneId, String triggerName);
	}
	
	/**
	 * playVideoAd dereferences this without a null check, so a player must be set before the
	 * native side asks for a video ad.
	 */
	private static VideoAdPlayer mVideoAdPlayer = null;
	
	public static void setVideoAdPlayer(VideoAdPlayer player)
	{
		mVideoAdPlayer = player;
	}
	
	// ============================================================================
	// Achievements
	// ============================================================================
	
	public interface AchievementsProvider
	{
		/**
		 * Backs both areAchievementsAvailable and areAchievementsActive.
		 */
		boolean isProbablySignedIn();
		void setAchievementComplete( String achievementId, int magnitude );
		/**
		 * setAchievementProgress forwards all four values unchanged.
		 */
		void setAchievementProgress( 
			String achievementId, 
			int percentComplete,
			int magnitude,
			int total);
		void beginUserInitiatedSignIn();
		void showAchievements();
	}
	
	/**
	 * While null, setAchievementComplete, setAchievementProgress, beginAchievementsSignIn and
	 * showNativeAchievementsUI do nothing.
	 */
	private static AchievementsProvider mAchievementsProvider = null;
	
	// ============================================================================
	// Swrve compatibility
	// ============================================================================
	
	public interface SwrveProvider
	{
		/**
		 * Each method is reached through a forwarder below that returns without doing anything
		 * when no provider is set.
		 */
		void iap(int quantity, String productId, double unitPrice, String currency);
		void iapPlayStore(String productId, double unitPrice, String itemType, String receipt, String receiptSignature);
		public void event(String eventName, Map<String, String> eventPayload);
		public void props(Map<String, String> properties);
		public void purchase(String item, String currency, int cost, int quantity);
		public void currencyGiven(String givenCurrency, double givenAmount);
	}
	
	/**
	 * While null, swrve, swrveProps, swrvePurchase, swrveCurrencyGiven, onIap and onIapPlayStore
	 * send nothing to it.
	 */
	private static SwrveProvider mSwrve;
	
	public interface AdsProvider
	{
		/**
		 * Called on the UI thread by updateAdsProvider with the current value of mAdsActive.
		 */
		public void setAdsActive(boolean active);
	}
	
	public interface InterstitialProvider
	{
		/**
		 * Called on the UI thread by runInterstitial.
		 */
		public void runInterstitial(String triggerName);
	}
	
	/*
	 * CONTEXTS
	 */
	static Activity mActivity;
	/**
	 * The application context outlives the activity, so onDestroy leaves it set; the
	 * shared-preferences and purchase-validation calls use it.
	 */
	static Context mAppContext;
	
	/*
	 * VIEW
	 */
	static GLView mView;
	
	/*
	 * AUDIO
	 */
	static Audio mAudio;
	
	/**
	 * IN-APP PURCHASE PROVIDER
	 */
	static InAppBillingProvider mInAppBilling;
	
	/*
	 * KEYBOARD HANDLING
	 */
	static boolean mNeedsKeyboard = false;

	/*
	 * AD SUPPORT
	 */
	static boolean mAdsActive = false;
	static AdsProvider mAdsProvider;
	
	/**
	 * Public method to get the native library lock object.
	 * 
	 * Using the class object is handy since it's unique.
	 */
	public static Object getNativeLock()
	{
		// Guards every native call, the two runnable lists and childActivityCount, so native code
		// never runs on two threads at once.
		return VirtualFamilies2.class;
	}
	/*
	 * Static initialize
	 */
	static 
	{
		// Runs on first use of the class, so the native methods are linked before any of them can
		// be called.
		System.loadLibrary("VirtualFamilies2");
	}

	/**
	 * Runs init and then start, with no user name or email.
	 */
	public static void onCreate( 
		Activity activity,
		SKU sku, 
		String issuerName, 
		String gameDownloadPath,
		Bundle savedInstanceState ) 
	{
		init( activity, sku, savedInstanceState );
		start( issuerName, gameDownloadPath, null, null );
	}
	
	/**
	 * Stores the activity and SKU and loads the session counts.
	 */
	public static void init( 
		Activity activity, 
		SKU sku, 
		Bundle savedInstanceState ) 
	{
		Log.d( TAG, "init()" );
		
		mActivity = activity;
		// Stored separately so calls made after onDestroy clears mActivity still have a context.
		mAppContext = activity.getApplicationContext();
		mSku = sku;
		
		// Must follow the assignment to mActivity, because the counts come from that activity's
		// preferences; this reads them without incrementing.
		updateSessionCounts( false );
	}
	
	/*
	 * Only sets the activity if none has been set yet.
	 */
	public static void setActivity(Activity activity)
	{
		// Only the first activity is kept; once onDestroy clears mActivity, the next call can
		// register a new one.
		if ( mActivity == null )
		{
			mActivity = activity;
			mAppContext = activity.getApplicationContext();
		}
	}
	
	public static void start(
			String issuerName, 
			String gameDownloadPath,
			String usernameOrSomethingSafe,
			String maybeEmailMightFailIfNoEmail )
	{
		Log.d(TAG, "start()");
		// Creates the billing provider before native init, using the stored activity and SKU.
		getInAppBillingProvider();
		
		// On a restart, the existing Audio is pointed at the new activity rather than being
		// rebuilt.
		if ( mAudio != null )
		{
			mAudio.onNewContext( mActivity );
		}
		else
		{
			getAudio();
		}
		
		synchronized (getNativeLock())
		{
			// The user name and email may be null, as onCreate passes.
			nativeInit( 
				issuerName, 
				gameDownloadPath, 
				usernameOrSomethingSafe, 
				maybeEmailMightFailIfNoEmail,
				DEBUG );
		}
	}
	
	/**
	 * For functions that need the views to be constructed
	 */
	public static void onViewsCreated()
	{
		// Needs mSku, so it must follow init.
		if ( mSku.wantsAppirater() )
			Appirater.appLaunched( mActivity );
	}
	
	/**
	 * Creates the graphics view
	 */
	public static GLView createView( Context context )
	{
		Log.d( TAG, "createView()" );
		
		/**
		 * Create and set up OpenGL view
		 */
		mView = new GLView( context );
		// mView is assigned before the queue is drained, so any queueRunnableOnGameThread call
		// that takes the lock afterwards goes straight to the view.
		GLViewRenderer renderer = new GLViewRenderer();
		mView.setGLViewRenderer( renderer );
		
		synchronized( getNativeLock() )
		{
			// Runnables queued before any view existed are handed over in the order they were
			// added, under the same lock their producers take.
			for ( Runnable runnable : mGameRunnables )
				mView.queueEvent( runnable );
			
			mGameRunnables.clear();
		}
		
		return mView;
	}
	
	public static void onDestroy()
	{
		// The native side shuts down first, under the lock, before billing and audio are released.
		synchronized ( getNativeLock() )
		{
			nativeShutdown();
		}
		
		destroyInAppBillingProvider();
		
		if ( mAudio != null )
			mAudio.onContextDestroyed();
		
		// With these cleared, later UI and game work is buffered, and setActivity can accept a new
		// activity; mAudio is kept so start can reuse it.
		mView = null;
		mActivity = null;
	}
	
	/*
	 * AUDIO
	 */
	static Audio getAudio()
	{
		// Lazily creates one Audio bound to the activity stored at that moment.
		if ( mAudio != null )
			return mAudio;
		return ( mAudio = new Audio( mActivity ) ); 
	}
	static void destroyAudio() 
	{
		// Releases the Audio and clears the field, so the next getAudio builds a fresh one.
		if ( mAudio != null ) 
		{
			mAudio.onDestroy();
			mAudio = null;
		}
	}
	
	/*
	 * ASSETS
	 */
	public static AssetFileDescriptor openFd( String name )
	{
		return mSku.openFd( name );
	}
	
	/*
	 * IN-APP BILLING
	 */
	static InAppBillingProvider getInAppBillingProvider()
	{
		// Returns the cached provider when there is one; otherwise it asks the SKU for a new one.
		if ( mInAppBilling != null )
			return mInAppBilling;
		
		mInAppBilling = 
			mSku.createInAppBillingProvider(
				mActivity, DEBUG_PURCHASES );
		return mInAppBilling;
	}
	static void destroyInAppBillingProvider()
	{
		// The provider is released and cleared, so the next access creates a new one bound to the
		// activity stored then.
		if ( mInAppBilling != null )
		{
			mInAppBilling.onDestroy();
			mInAppBilling = null;
		}
	}
	
	/**
	 * GLOBAL QUEUE
	 */
	public static void queueRunnableOnGameThread(final Runnable runnable)
	{
		// The check and the add happen under the lock that createView drains under, so no runnable
		// falls between them and is lost.
		synchronized ( getNativeLock() )
		{
			if ( mView != null )
				mView.queueEvent(runnable);
			else
				mGameRunnables.add( runnable );
		}
	}
	
	public static void queueRunnableOnUiThread(final Runnable runnable)
	{
		// With no activity, the runnable waits for the next onResume rather than running.
		if ( mActivity != null )
			mActivity.runOnUiThread( runnable );
		else
			synchronized ( getNativeLock() )
			{
				mUiRunnables.add( runnable );
			}
	}
	
	/**
	 * EVENTS
	 */
	public static void onSurfaceCreated(int width, int height)
	{
		Log.d(TAG, "onSurfaceCreated()");
		synchronized (getNativeLock())
		{
			// Passes the surface size to native code under the lock.
			nativeOnSurfaceCreated( width, height );
		}
	}
	
	public static void render()
	{
		synchronized (getNativeLock())
		{
			// The lock keeps touch, input and lifecycle calls from other threads from entering the
			// native library during a frame.
			nativeRender();
		}
	}
	
	public static void onGameStarted()
	{
		if ( DEBUG )
			Log.d(TAG, "onGameStarted");
		
		// Creates the billing provider if none exists yet.
		getInAppBillingProvider().onGameStarted();
	}
	
	public static void onStart()
	{
		getInAppBillingProvider().onStart();
	}
	
	public static void onStop()
	{
		if ( DEBUG )
			Log.d(TAG, "onStop()");
	}
	
	public static void onPause()
	{
		// Pause order: the GL view first, then native state, then audio, and finally the backup
		// request.
		if (mView != null)
			mView.onPause();
		
		synchronized (getNativeLock())
		{
			nativeOnPause();
		}
		
		if ( mAudio != null )
			mAudio.onPause();
		
		if ( DEBUG )
			Log.d(TAG, "onPause()");
		
		if (mActivity != null)
		{
			Log.v(TAG, "dataChanged()");
			// dataChanged asks the platform backup service to schedule a backup of this app's
			// data.
			BackupManager bm = new BackupManager(mActivity);
			bm.dataChanged();
		}
		else
		{
			Log.v(TAG, "Not trigger backing - no activity.");
		}
	}
	
	public static void onResume(Activity activity)
	{
		Log.d(TAG, "onResume()");
		
		// Returns before doing anything, so buffered UI runnables keep waiting.
		if (mActivity == null)
		{
			return;
		}
		
		// isSessionStart also consumes one pending child activity. For example, startingActivity
		// raises the count to 1; on the return from that child, the count is 1, so this is no
		// session start and the count drops to 0; a later resume from the background sees 0, which
		// counts as a new session and increments the stored counts.
		boolean sessionStart = isSessionStart();
		if ( sessionStart )
			updateSessionCounts(true);
		
		if ( mAudio != null )
			mAudio.onResume();
		getInAppBillingProvider().onResume();
		
		// The flag is reset and the keyboard hidden, so a keyboard requested before the pause is
		// not shown again automatically.
		mNeedsKeyboard = false;
		showKeyboard(false);

		synchronized (getNativeLock())
		{
			// Native code learns whether this is a new session, then gets the "resume"
			// interstitial trigger, both under one lock hold.
			nativeOnResume(sessionStart);
			nativeTriggerInterstitial("resume");
		}

		// mView is dereferenced without a check, so createView must have run before the first
		// resume with a stored activity.
		mView.onResume();
		
		synchronized ( getNativeLock() )
		{
			// Hands UI runnables buffered while there was no activity to the activity, in order.
			for ( Runnable r : mUiRunnables )
				mActivity.runOnUiThread( r ); 
			mUiRunnables.clear();
		}
	}
	
	public static boolean handleActivityResult( int requestCode, int resultCode, Intent data )
	{
		// With no activity, the result is never passed to the billing provider.
		if ( mActivity == null )
			return false;
		
		InAppBillingProvider p = getInAppBillingProvider();
		if ( p == null )
			return false;
		
		return p.handleActivityResult( requestCode, resultCode, data );
	}

	// ============================================================================
	// VERSION AND SKU
	// ============================================================================
	
	public static String getVersion()
	{
		// Each failure returns a readable message instead of null, so callers always receive a
		// string.
		if ( mActivity == null )
			return "Activity not started";
		if ( mActivity.getPackageManager() == null )
			return "PackageManager not available";
		if ( mActivity.getPackageName() == null )
			return "PackageName not available";
		
		PackageInfo info = null;
		try
		{
			info = mActivity.getPackageManager()
				.getPackageInfo( mActivity.getPackageName(), 0 );
		}
		catch (Exception e){}
		
		if ( info == null )
			return "PackageInfo not available";
				
		return info.versionName;
	}
	public static String getSKU()
	{
		if ( mActivity == null )
			return "???";
		if ( mActivity.getPackageManager() == null )
			return "???";
		if ( mActivity.getPackageName() == null )
			return "???";
		
		String pname = mActivity.getPackageName();
		// The SKU is the upper-cased text after the last underscore, when that underscore lies in
		// the last dot-separated segment. For example, "a.b.game_xy" gives "XY", "a.b.game" gives
		// "GP", "a_b.game" gives "GP", and a name with no dot gives "???".
		int n = pname.lastIndexOf( '.' );
		if ( n >= 0 )
		{
			int m = pname.lastIndexOf( '_' );
			if ( m > n )
				return pname.substring( m + 1 ).toUpperCase();
			else
				return "GP";
		}
		
		return "???";
	}
	
	/*
	 * FLURRY
	 */
	public static void flurry(String... events)
	{
	}
	
	// ============================================================================
	// TOUCH EVENTS
	// ============================================================================
	
	public static void onTouchDown(int x, int y) 
	{
		// Each touch, character, scale and pinch event is forwarded to native code under the lock,
		// on the caller's thread.
		synchronized (getNativeLock())
		{
			nativeOnTouchDown(x, y);
		}
	}

	public static void onTouchUp(int x, int y) 
	{
		synchronized (getNativeLock())
		{
			nativeOnTouchUp(x, y);
		}
	}

	public static void onTouchCancel(int x, int y) 
	{
		synchronized (getNativeLock())
		{
			nativeOnTouchCancel(x, y);
		}
	}

	public static void onTouchMove(int x, int y) 
	{
		synchronized (getNativeLock())
		{
			nativeOnTouchMove(x, y);
		}
	}

	public static void onChar(char text) 
	{
		synchronized (getNativeLock())
		{
			nativeOnChar( text );
		}
	}

	public static void onScale(float s)
	{
		synchronized (getNativeLock())
		{
			nativeOnScale(s);
		}
	}
	
	public static void SetPinch(int x, int y)
	{
		synchronized (getNativeLock())
		{
			nativeSetPinch(x, y);
		}
	}

	// ============================================================================
	// AUDIO
	// ============================================================================
	
	public static void tickSound()
	{
		// Like every sound call below, this creates the Audio on first use.
		getAudio().tick();
	}
	
	public static int loadSoundFile(String assetName, int maxInstanceCount)
	{
		// The returned index is the handle that the unload, play, stop, playing-check and volume
		// calls take.
		return getAudio().loadSoundFile(assetName, maxInstanceCount);
	}
	
	public static void unloadSoundFile(int index)
	{
		getAudio().unloadSoundFile(index);
	}

	public static int playSoundFile(int index, boolean loop)
	{
		return getAudio().playSoundFile(index, loop);
	}
	
	public static void stopSoundFile(int index)
	{
		getAudio().stopSoundFile(index);
	}
	
	public static boolean isSoundFilePlaying(int index)
	{
		return getAudio().isSoundFilePlaying(index);
	}

	// volume is given in thousandths
	public static void setSoundFileVolume(int index, int volume)
	{
		// 500 becomes 0.5f and 1000 becomes 1.0f.
		getAudio().setSoundFileVolume(index, 
			volume / 1000.0f);
	}
	
	//
	// Purchases
	//
	
	public static void beginPurchaseRequest(
		String productIdentifier, 
		int quantity,
		boolean upgrade)
	{
		// Creates the billing provider if none exists yet.
		getInAppBillingProvider()
			.beginPurchaseRequest( productIdentifier, quantity, upgrade );
	}
	
	public static void resetProductList()
	{
		if ( DEBUG )
			Log.d( TAG, "resetProductList()" );
		getInAppBillingProvider().resetProductList();
	}
	
	public static void addProduct(String identifier, boolean upgrade)
	{
		if ( DEBUG )
			Log.d( TAG, "addProduct " + identifier );
		getInAppBillingProvider().addProduct(identifier, upgrade);
	}
	
	//
	// Purchases (continued)
	//
	
	/**
	 * Other side:
	 *		nativeOnPurchaseComplete(sku, success);
	 */
	public static void onPurchaseComplete(final String sku, final boolean success)
	{
		// The billing result hops to the game thread before reaching native code; if no view
		// exists yet, it waits until createView runs.
		queueRunnableOnGameThread( new Runnable() {
			public void run() 
			{
				synchronized (getNativeLock()) 
				{
					nativeOnPurchaseComplete(sku, success);
				}
			}
		});
	}

	public static void beginUpdatingProductList()
	{
		if ( DEBUG )
			Log.d( TAG, "beginUpdatingProductList()" );
		getInAppBillingProvider().beginUpdatingProductList();
	}
	
	public static void setProductDetails(
		final String identifier, 
		final String title,
		final String localizedDescription,
		final String localizedPrice)
	{
		if ( DEBUG )
			Log.d( TAG, "setProductDetails" );
		
		// The product details are applied on the game thread, or held until a view exists.
		queueRunnableOnGameThread( new Runnable() {
			public void run() 
			{
				synchronized (getNativeLock()) 
				{
					nativeSetProductDetails(identifier, title, localizedDescription, localizedPrice);
				}
			}
		});
	}
	
	public static void finishedUpdatingProductList(final boolean success)
	{
		if ( DEBUG )
		{
			if ( success )
				Log.d( TAG, "finishedUpdatingProductList: success" );
			else
				Log.d( TAG, "finishedUpdatingProductList: NOT success" );
		}
		
		// Sent through the game-thread queue after any product details queued before it, so native
		// code sees the details before the end of the update.
		queueRunnableOnGameThread( new Runnable() {
			public void run() 
			{
				synchronized (getNativeLock()) 
				{
					nativeFinishedUpdatingProductList(success);
				}
			}
		});
	}
	
	public static void restorePurchase(
		final String identifier, 
		final boolean subscription)
	{
		// Each restored purchase is delivered on the game thread, under the lock.
		queueRunnableOnGameThread( new Runnable() {
			public void run() 
			{
				synchronized (getNativeLock()) 
				{
					nativeRestorePurchase(identifier, subscription);
				}
			}
		});
	}

	/**
	 * SWRVE
	 */
	public static void setSwrve( SwrveProvider provider )
	{
		mSwrve = provider;
	}
	public static void swrve(String... keyvals)
	{
		if ( mSwrve == null )
			return;
		
		// Needs at least one argument: the first is the event name, and the rest are key/value
		// pairs. An odd trailing element is dropped; for example, ("e", "k", "v", "x") sends event
		// "e" with {k=v}.
		String event = keyvals[0];
		Map<String, String> body = new HashMap<String, String>();
		int i = 1;
		while ( i + 1 < keyvals.length )
		{
			// Java evaluates arguments left to right, so the first i++ reads the key and the
			// second reads the value.
			body.put( keyvals[i++], keyvals[i++] );
		}
		
		try
		{
			// Provider exceptions are logged and not rethrown, so analytics failures never reach
			// the caller.
			mSwrve.event( event, body );
		}
		catch ( Exception e )
		{
			Log.e( TAG, "Swrve exception: " + e );
		}
	}
	
	public static void swrvePurchase(
		String item, 
		String currency, 
		int cost, 
		int quantity)
	{
		if ( mSwrve != null )
			mSwrve.purchase( item, currency, cost, quantity );
	}
	
	public static void swrveCurrencyGiven(
		String currency, 
		int quantity)
	{
		if ( mSwrve != null )
			mSwrve.currencyGiven( currency, quantity );
	}
	
	public static void swrveProps(String... keyvals)
	{
		if ( mSwrve == null )
			return;
		
		Map<String, String> body = new HashMap<String, String>();
		// Pairs start at index 0, and pairs with an empty value are skipped. For example, ("a",
		// "1", "b", "") sends {a=1}, and if no pair remains, props is not called.
		int i = 0;
		while ( i + 1 < keyvals.length )
		{
			if ( keyvals[i+1].length() != 0 )
			{
				body.put( keyvals[i], keyvals[i+1] );
			}
			i += 2;
		}
		
		if ( body.size() > 0 )
		{
			try
			{
				mSwrve.props( body );
			}
			catch ( Exception e )
			{
				Log.e( TAG, "Swrve exception: " + e );
			}
		}
	}
	
	public static void swrveAction(String payload)
	{
		if ( DEBUG )
			Log.d(TAG, "Swrve action: " + payload );
		
		synchronized (getNativeLock())
		{
			// Each comma-separated action goes to native code first; only when native code
			// declines it is a "url_" prefix checked, and the rest of the action opened. For
			// example, "url_x" opens "x".
			String actions[] = payload.split(",");
			for ( String action : actions )
			{
				if ( !nativeSwrveAction(action) )
				{
					if ( action.startsWith( "url_" ) )
					{
						// openUrl only queues work on the UI thread, so calling it while holding
						// the lock does not start an activity here.
						openUrl( action.substring( 4 ) );
					}
					else
					{
						Log.e(TAG, "Unsupported Swrve action: " + payload );
					}
				}
			}
		}
	}
	
	public static void onIap(
		int googlePlayQuantity, 
		String productId, 
		double productPrice, 
		String currencyCode)
	{
		if ( mSwrve != null )
			mSwrve.iap( googlePlayQuantity, productId, productPrice, currencyCode );
	}
	
	public static void onIapPlayStore(String productId, double unitPrice, String itemType, String receipt, String receiptSignature)
	{
		if ( mSwrve != null )
			mSwrve.iapPlayStore( productId, unitPrice, itemType, receipt, receiptSignature );
		// Apart from the analytics provider, the receipt and signature also go to AppsFlyer for
		// purchase validation, with the price as its decimal string.
		Log.e( TAG, "MAPPSFLYER validate gp purchase" );
		AppsFlyerLib.getInstance().validateAndLogInAppPurchase(mAppContext, "YOUR_GOOGLE_PLAY_LICENSE_KEY", receiptSignature, receipt, String.valueOf(unitPrice), itemType, null);
	}

	public static void onAdCompleted( String provider, String adType, String trigger )
	{
		if ( trigger == null )
		{
			// When trigger is null, the "trigger" pair is left out of the event.
			swrve( "ad_complete", "provider", provider, "ad_type", adType );
		}
		else
		{
			swrve( "ad_complete", 
				"provider", provider, 
				"ad_type", adType,
				"trigger", trigger);
		}
	}

	public static void onAdDismissed( String provider, String adType, String trigger )
	{
		// A dismissed ad is reported as the same "ad_complete" event as a completed one.
		onAdCompleted( provider, adType, trigger );
	}

	public static void onAdFailed( String provider, String adType, String reason )
	{
		// The reason goes into the same pair-style payload as the other ad events.
		swrve( "ad_failed", "provider", provider, "ad_type", adType, "reason", reason );
	}

	// ============================================================================
	// SWRVE IAP ETC
	// ============================================================================
	
	public static int getSwrveIAPList() 
	{
		// Returns 0 when nothing has been stored yet.
		SharedPreferences prefs = 
			mAppContext.getSharedPreferences( 
				"GAMEHELPER_SHARED_PREFS", 
				Context.MODE_PRIVATE );
		// Stored in a separate named preferences file, not the activity preferences that hold the
		// session counts.
		return prefs.getInt( "Swrve_List", 0 );
	}

	public static void setSwrveIAPList(int list) 
	{
		SharedPreferences prefs = 
			mAppContext.getSharedPreferences( 
				"GAMEHELPER_SHARED_PREFS", 
				Context.MODE_PRIVATE );
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt( "Swrve_List", list );
		// commit writes to storage synchronously before returning.
		edit.commit();
	}

	// ============================================================================
	// TEXT BOX SUPPORT
	// ============================================================================
	
	public static void setNeedsKeyboard(boolean needsKeyboard)
	{
		// Repeated requests for the current state queue nothing.
		if ( mNeedsKeyboard == needsKeyboard )
			return;

		mNeedsKeyboard = needsKeyboard;
		
		queueRunnableOnUiThread(new Runnable()
		{
			public void run()
			{
				// The runnable reads mNeedsKeyboard when it runs, so after several quick toggles
				// it applies the latest state.
				showKeyboard(mNeedsKeyboard);
			}
		});
	}
	
	private static void showKeyboard(boolean show)
	{
		// Without an activity, a view or the input service, the request is dropped silently.
		if ( mActivity == null )
			return;
		if ( mView == null )
			return;

		InputMethodManager m = (InputMethodManager) mActivity
				.getSystemService( Context.INPUT_METHOD_SERVICE );
		if (m == null)
			return;

		if (show)
		{
			mView.requestFocus();
			m.showSoftInput( mView, 0);
		}
		else
		{
			mView.requestFocus();
			// Besides hiding the keyboard now, the window's soft-input mode is set to keep it
			// hidden.
			m.hideSoftInputFromWindow( mView.getWindowToken(), 0);
			mActivity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}
	
	static boolean mKeyboardVisible = false;
	
	// ============================================================================
	// HTTP DOWNLOADS
	// ============================================================================
	
	private static class HttpDownload
	{
		/**
		 * One request and its result; an instance is created on the caller's thread, downloaded on
		 * a background thread and finished on the game thread.
		 */
		private String mUrl;
		private byte[] mBytes = null;
		/**
		 * The callback and its context are longs received from native code and handed back
		 * unchanged in nativeFinishedHttpDownload.
		 */
		private long mCallback;
		private long mCallbackContext;
		
		HttpDownload( String url, long callback, long callbackContext )
		{
			mUrl = url;
			mCallback = callback;
			mCallbackContext = callbackContext;
		}
		
		public void download()
		{
			// try-with-resources closes the stream; any exception is logged and leaves mBytes
			// null, which marks failure.
			try ( InputStream s = new URL( mUrl ).openStream() )
			{
				// With append0 true, the array is one byte longer than the body and ends in 0; a
				// 3-byte body gives 4 bytes.
				mBytes = inputStreamToBytes( s, true );
			}
			catch (Exception e) 
			{
				Log.d
				( 
					VirtualFamilies2.TAG, 
					"HTTP download (URL) failed: " + e 
				);
				
				mBytes = null;
			}
		}
		
		// Reads the whole stream, optionally appending a terminating zero byte
		private static byte[] inputStreamToBytes( 
			InputStream inputStream, 
			boolean append0 ) throws IOException 
		{
	    byte[] buffer = new byte[8192];
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    int bytesRead;
	    // Reads in 8 KB chunks until read returns -1 at end of stream.
	    while ( ( bytesRead = inputStream.read( buffer ) ) != -1 ) 
	    {
        baos.write( buffer, 0, bytesRead );
	    }
	    if ( append0 )
	    	baos.write( 0 );
	    return baos.toByteArray();
		}
		
		public String getUrl() {
			return mUrl;
		}
		
		public boolean didSucceed() {
			// An empty body still yields the single zero byte, so it counts as success.
			return mBytes != null;
		}
		
		public byte[] getBytes() {
			return mBytes;
		}
		
		public long getCallback()
		{
			return mCallback;
		}
		
		public long getCallbackContext()
		{
			return mCallbackContext;
		}
	}
	
	/**
	 * AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread.
	 */
	private static class HttpDownloadTask extends AsyncTask
		<HttpDownload, Void, HttpDownload>
	{

		protected HttpDownload doInBackground(HttpDownload... params) 
		{		
			// Only the first parameter is used; beginHttpDownload passes exactly one.
			HttpDownload h = params[0];
			h.download();
			return h;
		}
		
		@Override
		protected void onPostExecute(final HttpDownload result)
		{
			super.onPostExecute(result);
			
			// The result moves from the UI thread to the game thread, so the native callback runs
			// alongside the game's other queued work.
			queueRunnableOnGameThread( new Runnable() {
				public void run()
				{
					if ( DEBUG )
					{
						Log.d(
							TAG,
							"Finishing HTTP download: " + result.getUrl() + " succeeded: " + result.didSucceed() );
					}
					
					synchronized (getNativeLock())
					{
						// On failure, bytes is null and success is false; the callback values pass
						// through unchanged.
						nativeFinishedHttpDownload(
							result.didSucceed(), 
							result.getBytes(), 
							result.getCallback(),
							result.getCallbackContext());
					}
				}
			});
		}
		
	}
	
	public static boolean beginHttpDownload(String url, long callback, long callbackContext) 
	{
		if (DEBUG)
		{
			Log.d(TAG, "Beginning HTTP download: " + url);
		}
		
		// UI thread requirement
		final HttpDownload httpDownload = 
			new HttpDownload( url, callback, callbackContext );
		queueRunnableOnUiThread( new Runnable() {
			public void run()
			{
				// The task is created and executed inside a UI-thread runnable, which the existing
				// comment above requires.
				new HttpDownloadTask().execute( httpDownload );
			}
		});
		// Always returns true; failures reach native code only through nativeFinishedHttpDownload.
		return true;
	}

	public static boolean isDeviceConnectedToInternet()
	{
		// Dereferences mActivity, so it needs a stored activity; updateSessionCounts calls it when
		// incrementing.
		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// No active network counts as offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	// ============================================================================
	// URLS
	// ============================================================================

	public static boolean canOpenUrl(String url)
	{
		if ( mActivity == null )
			return false;
		
		// resolveActivity returns null when no installed activity handles a VIEW intent for this
		// URI.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		PackageManager pm = mActivity.getPackageManager();
		ResolveInfo resolveInfo = pm.resolveActivity(i, 0);
		return resolveInfo != null;
	}
	
	/**
	 * Could be called from off-thread; is surfaced directly for client code
	 */
	public static void openUrl(final String urlString) 
	{
		// Unlike queueRunnableOnUiThread, the URL is dropped rather than buffered when there is no
		// activity.
		if ( mActivity == null )
			return;

		queueRunnableOnUiThread( new Runnable() {
			public void run() {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
				// mActivity is read when the runnable runs on the UI thread, not when openUrl is
				// called.
				safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mActivity, i);
			}
		});

	}
	
	// SafeDK: Call Wrapper
	public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent){Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // Logs the call, ignores a null intent and otherwise starts the activity.
        if (intent == null) {return;}
        activity.startActivity(intent);}

	// ============================================================================
	// VIDEO ADS
	// ============================================================================
	public static void setVideoAdReady(String zoneId, boolean isReady)
	{
		synchronized (getNativeLock())
		{
			// Tells native code whether the named zone has an ad ready.
			nativeSetVideoAdReady(zoneId, isReady);
		}
	}
	
	public static void playVideoAd(final String zoneId, final String triggerName)
	{
		Log.i(TAG, "playVideoAd:" + zoneId + ":" + triggerName);
		queueRunnableOnUiThread( new Runnable() {
			@Override
			public void run()
			{
				// The player is read when the runnable runs.
				mVideoAdPlayer.playVideoAd(zoneId, triggerName);
			}
		});
	}
	
	public static void setRewardCoinsForVideoAd(int rewardCoins)
	{
		synchronized (getNativeLock())
		{
			// The reward amount is forwarded unchanged.
			nativeSetRewardCoinsForVideoAd(rewardCoins);
		}
	}

	// ============================================================================
	// ACTIVITIES
	// ============================================================================
	
	private static int childActivityCount = 0;
		
	/**
	 * Call before launching a child activity, so the matching onResume is not counted as a new
	 * session.
	 */
	public static void startingActivity()
	{
		synchronized ( getNativeLock() )
		{
			childActivityCount++;
		}
	}
	
	public static boolean isSessionEnd()
	{
		synchronized (getNativeLock()) 
		{
			// True when no child activity is pending.
			return childActivityCount == 0;
		}
	}
	
	private static boolean isSessionStart()
	{
		synchronized(getNativeLock())
		{
			// A count of 0 means a session start and is left as it is; otherwise one pending child
			// activity is consumed, and the result is false.
			boolean isSessionStart = childActivityCount == 0;
			
			if ( isSessionStart )
				return true;
			
			childActivityCount--;
			return false;
		}
	}
	
	// ============================================================================
	// INTERSTITIAL ADS
	// ============================================================================
	
	public static void setInterstitialProvider( InterstitialProvider p )
	{
		mInterstitialProvider = p;
	}
	
	public static void runInterstitial( final String triggerName )
	{
		queueRunnableOnUiThread( new Runnable() {
			@Override
			public void run()
			{
				// With no provider, native code still gets an end notification, marked as not OK.
				if ( mInterstitialProvider != null )
					mInterstitialProvider.runInterstitial( triggerName );
				else
					onInterstitialEnd( false );
			}
		});
	}
	
	public static void gameDebugLog(String message)
	{
		Log.i("Game_Log",message);
	}

	public static void onVideoAdEnd(boolean isOK) 
	{
		synchronized (getNativeLock())
		{
			// Relays the end of a video ad to native code.
			nativeOnVideoAdEnd(isOK);
		}
	}

	public static void onInterstitialEnd(boolean isOK) {
		synchronized (getNativeLock())
		{
			// Called directly by runInterstitial on the UI thread when there is no provider, as
			// well as by providers.
			nativeOnInterstitialEnd(isOK);
		}
	}

	public static void triggerInterstitial(String trigger)
	{
		Log.i(TAG, "triggerInterstitial:" + trigger);
		synchronized (getNativeLock())
		{
			// Unlike runInterstitial, this sends the trigger into native code, under the lock.
			nativeTriggerInterstitial(trigger);
		}
	}
	
	public static void onSwrveResourcesLoaded( 
		int iapSet, 
		int interExcludePayers, 
		int interFirst, 
		int interFirstDays,
		int interMaxPerDay,
		int interMin,
		int interSession,
		int interTutorial,
		int interVideo)
	{
		synchronized ( getNativeLock() )
		{
			// The values are forwarded in the same order, unchanged.
			nativeOnSwrveResourcesLoaded( 
				iapSet, 
				interExcludePayers,		
				interFirst, 
				interFirstDays,
				interMaxPerDay,
				interMin,
				interSession,
				interTutorial,
				interVideo);
		}
	}

	public static void setAdsProvider( AdsProvider provider )
	{
		mAdsProvider = provider;
		// Setting the provider pushes the current mAdsActive to it immediately.
		updateAdsProvider();
	}

	public static void setAdsActive( boolean adsActive )
	{
		mAdsActive = adsActive;
		// With no provider set, the value is only stored; setAdsProvider applies it later.
		updateAdsProvider();
	}

	private static void updateAdsProvider()
	{
		if ( mAdsProvider != null )
		{
			queueRunnableOnUiThread( new Runnable() {
				public void run() {
					// Reads mAdsActive when it runs, so the latest value wins when several updates
					// are queued.
					mAdsProvider.setAdsActive( mAdsActive );
				}
			});
		}
	}
	
	public static void setAchievementsProvider( AchievementsProvider p )
	{
		mAchievementsProvider = p;
	}
	
	/**
	 * Returns whether an achievements provider is set
	 * and the user is probably signed in.
	 */
	public static boolean areAchievementsAvailable()
	{
		if ( mAchievementsProvider == null )
			return false;
		if ( !mAchievementsProvider.isProbablySignedIn() )
			return false;
		// Same answer as areAchievementsActive, by an explicit two-step check.
		return true;
	}
	
	public static void setAchievementComplete( 
		final String achievementId,
		final int magnitude )
	{
		if ( mAchievementsProvider != null )
		{
			// The provider is called on the UI thread, or once an activity resumes.
			queueRunnableOnUiThread( new Runnable()
			{
				public void run()
				{
					mAchievementsProvider.setAchievementComplete( achievementId, magnitude );
				}
			});
		}
	}
	
	public static void setAchievementProgress( 
		final String achievementId,
		final int percentComplete,
		final int magnitude,
		final int total)
	{
		if ( mAchievementsProvider != null )
		{
			queueRunnableOnUiThread( new Runnable()
			{
				public void run()
				{
					mAchievementsProvider.setAchievementProgress( 
						achievementId, 
						percentComplete, 
						magnitude, 
						total );
				}
			});
		}
	}

	public static void restoreAchievement( 
		final String achievementId, 
		final int magnitude,
		final int total )
	{
		// Unlike the provider calls, a restored achievement goes to native code on the game
		// thread.
		queueRunnableOnGameThread( new Runnable() {
			public void run() 
			{
				synchronized (getNativeLock()) 
				{
					nativeRestoreAchievement(achievementId, magnitude, total);
				}
			}
		});
	}
	
	public static void beginAchievementsSignIn()
	{
		if ( mAchievementsProvider == null )
			return;
		
		// Sign-in starts on the UI thread, or once an activity resumes.
		queueRunnableOnUiThread( new Runnable()
		{
			public void run()
			{
				mAchievementsProvider.beginUserInitiatedSignIn();
			}
		});
	}
	
	public static void showNativeAchievementsUI()
	{
		// Called on the caller's thread, with no hop to the UI thread.
		if ( mAchievementsProvider != null )
			mAchievementsProvider.showAchievements();
	}
	
	public static boolean areAchievementsActive()
	{
		if ( mAchievementsProvider != null )
			return mAchievementsProvider.isProbablySignedIn();
		return false;
	}

	// ============================================================================
	// SESSION COUNTS
	// ============================================================================

	private static long mSessionCount = -1;
	/**
	 * Both counts are -1 until init loads them from the activity preferences.
	 */
	private static long mOfflineSessionCount = -1;
	
	private static void loadSessionCounts()
	{
		// Reads the stored counts without incrementing them.
		updateSessionCounts(false);
	}
	
	private static void updateSessionCounts( boolean increment )
	{
		// Re-reads the activity preferences each time, so the stored values win over the fields.
		SharedPreferences preferences = 
			mActivity.getPreferences( Activity.MODE_PRIVATE );
		mSessionCount = preferences.getLong( "sessionCount", 0 );
		mOfflineSessionCount = preferences.getLong( "offlineSessionCount", 0 );
		
		if ( increment )
		{
			// Only one of the two counts is incremented. For example, stored counts of 4 and 1 on
			// an offline device become 4 and 2.
			if ( isDeviceConnectedToInternet() )
			{
				++mSessionCount;
			}
			else
			{
				++mOfflineSessionCount;
			}
			
			SharedPreferences.Editor edit = preferences.edit();
			edit.putLong( "sessionCount", mSessionCount );
			edit.putLong( "offlineSessionCount", mOfflineSessionCount );
			// Both values are written synchronously before returning.
			edit.commit();
		}
	}

	public static int getSessionCount()
	{
		// Narrowed to int for callers; a value above Integer.MAX_VALUE would wrap.
		return (int)mSessionCount;
	}

	public static int getOfflineSessionCount()
	{
		return (int)mOfflineSessionCount;
	}
	
	/**
	 * Set and read only through setCurrentProduct and getCurrentProduct in this class.
	 */
	private static String mPurchaseProductId = null;
	
	public static String getCurrentProduct()
	{
		return mPurchaseProductId;
	}
	public static void setCurrentProduct(String p)
	{
		mPurchaseProductId = p;
	}
	
	// ============================================================================
	// NATIVE METHODS
	// ============================================================================
    
    private static native void nativeRestorePurchase( 
    	final String productId, 
    	final boolean subscription);
    /**
     * Reached only from the game-thread runnable in restoreAchievement.
     */
    private static native void nativeRestoreAchievement(
    	final String achievementId,
    	final int magnitude, 
    	final int total);
    private static native void nativeOnSwrveResourcesLoaded(
    	int iapSet, 
    	int interExcludePayers, 
    	int interFirst,
    	int interFirstDays,
    	int interMaxPerDay,
    	int interMin,
    	int interSession,
    	int interTutorial,
    	int interVideo);
    /**
     * Returns whether native code handled the action; false makes swrveAction try its "url_"
     * fallback.
     */
    private static native boolean nativeSwrveAction(String action);
    /**
     * Called once from onDestroy, before billing and audio are released.
     */
    private static native void nativeShutdown();
    private static native void nativeTriggerInterstitial(String trigger);
    private static native void nativeOnInterstitialEnd(boolean isOk);
    private static native void nativeOnVideoAdEnd(boolean isOk);
    private static native void nativeSetVideoAdReady( String zoneId, boolean isReady );
    private static native void nativeSetRewardCoinsForVideoAd( int rewardCoins );
    private static native void nativeSetProductDetails(
		final String identifier, 
		final String title, 
		final String localizedDescription, 
		final String localizedPrice);
	private static native void nativeFinishedUpdatingProductList(final boolean success);
	private static native void nativeOnPurchaseComplete(String sku, boolean success);
    
	/**
	 * bytes is null when the download failed; on success it ends with the appended zero byte.
	 */
	private static native void nativeFinishedHttpDownload( 
		boolean success, 
		byte[] bytes,
		long callback,
		long callbackContext);

	private static native void nativeOnChar(char c);

	private static native void nativeSetPinch(int x, int y);

	/**
	 * userName and email may be null, as onCreate passes.
	 */
	private static native void nativeInit( 
			String issuerName, 
			String gameDownloadPath, 
			String userName,
			String email,
			boolean debug);
	
    /**
     * sessionStart is the result of isSessionStart in onResume.
     */
    private static native void nativeOnResume(boolean sessionStart);
    
    private static native void nativeOnPause();
    
    private static native void nativeRender();
    
    /**
     * Called from onSurfaceCreated with the view size.
     */
    private static native void nativeOnSurfaceCreated(int viewWidth, int viewHeight);

	private static native void nativeOnTouchDown(int x, int y);
	
	private static native void nativeOnTouchUp(int x, int y);
	
	private static native void nativeOnTouchCancel(int x, int y);
	
	private static native void nativeOnTouchMove(int x, int y);
	
	private static native void nativeOnScale(float s);
	
}
