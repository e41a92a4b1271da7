/*
 * Implements the game's in-app billing provider on the Samsung IAP helper, translating internal
 * product IDs to Samsung item IDs and back through two maps filled in the constructor.
 * Product-list updates and purchases both go through runAfterCertification. On the UI queue it
 * creates a helper and launches the account activity. A background thread then blocks on a
 * semaphore until handleActivityResult reports the certification outcome, binds the IAP service,
 * and runs the requested work on a further thread. Purchases block the same way on a second
 * semaphore released when the payment activity returns, and results reach the game through
 * VirtualFamilies2 static callbacks.
 */
package com.ralvazo.virtualfamilies2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ralvazo.virtualfamilies2.samsung.ErrorVO;
import com.ralvazo.virtualfamilies2.samsung.InBoxVO;
import com.ralvazo.virtualfamilies2.samsung.ItemVO;
import com.ralvazo.virtualfamilies2.samsung.PurchaseVO;
import com.ralvazo.virtualfamilies2.samsung.SamsungIapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class SamsungInAppBillingProvider extends InAppBillingProvider {
	static String TAG = "SamsungInAppBillingProvider";
	/**
	 * Every getItemsInbox, getItemList and startPurchase call in this class uses this one item
	 * group.
	 */
	final static String ITEM_GROUP_ID = "YOUR_ITEM_GROUP_ID";
	final static String ALL_ITEM_TYPES = "10"; // refers to 'all of Item Type'
	
	private Activity mActivity;
	private boolean mDebug;
	/**
	 * Both maps are filled only by map() in the constructor and only read afterwards, including
	 * from worker threads.
	 */
	private Map<String,String> mMapInternalToSamsung;
	private Map<String,String> mMapSamsungToInternal;

	SamsungInAppBillingProvider(Activity activity, boolean debugPurchases) {
		mMapInternalToSamsung = new HashMap<String,String>();
		mMapSamsungToInternal = new HashMap<String,String>();
		mActivity = activity;
		mDebug = debugPurchases;
		// Field initializers create both semaphores with one permit before this body runs.
		// Draining them to zero makes the first acquireUninterruptibly wait for
		// handleActivityResult to release a real result instead of passing straight through.
		mHaveCertificationResult.drainPermits(); // make sure it's empty
		mHavePurchaseResult.drainPermits(); // make sure it's empty

		// === products ===
		
		map("com.ralvazo.virtualfamilies2.iap.coinslevel1", "000001000999");
		// Each call adds both directions: coinslevel2 becomes 000001001000, so an inbox or
		// item-list entry carrying 000001001000 reaches the game as
		// com.ralvazo.virtualfamilies2.iap.coinslevel2, and buying that internal ID starts payment
		// for 000001001000.
		map("com.ralvazo.virtualfamilies2.iap.coinslevel2", "000001001000");
		map("com.ralvazo.virtualfamilies2.iap.coinslevel3", "000001001001");
		map("com.ralvazo.virtualfamilies2.iap.coinslevel4", "000001001002");
		map("com.ralvazo.virtualfamilies2.iap.coinslevel5", "000001001003");
		map("com.ralvazo.virtualfamilies2.iap.coinslevel6", "000001001004");
		map("com.ralvazo.virtualfamilies2.iap.coinslevel7", "000001001005");
		
		map("com.ralvazo.virtualfamilies2.iap.brokerupgrade", "000001001006");
		
		map("com.ralvazo.virtualfamilies2.iap.foodclub", "000001001008");
		map("com.ralvazo.virtualfamilies2.iap.healthplan", "000001001009");
		map("com.ralvazo.virtualfamilies2.iap.luckyrock", "000001001010");
	}
	
	// registers a two-way mapping between the internal product ID and the Samsung item ID
	private void map(String internalProductID, String samsungProductID) {
		mMapInternalToSamsung.put(internalProductID, samsungProductID);
		// put overwrites silently, so a repeated Samsung ID keeps only the last internal ID here
		// while the earlier forward entry still points to it.
		mMapSamsungToInternal.put(samsungProductID, internalProductID);
	}
	
	/**
	 * The lifecycle hooks do nothing; a fresh helper is created for each request in
	 * runAfterCertification.
	 */
	@Override
	public void onGameStarted() {
		// nothing
	}

	@Override
	public void onStart() {
		// nothing
	}

	@Override
	public void onResume() {
		// nothing
	}

	@Override
	public void onDestroy() {
		// nothing
	}

	// === CERTIFICATION MESSAGING ===
	
	private final Semaphore mHaveCertificationResult = new Semaphore(1);
	/**
	 * handleActivityResult writes this before releasing mHaveCertificationResult, and the
	 * certification thread reads it after acquiring. The release/acquire pair orders the write
	 * before the read.
	 */
	private boolean mCertificationSucceeded = false;
	
	private final Semaphore mHavePurchaseResult = new Semaphore(1);
	/**
	 * Replaced by each payment result and read in makePurchase after acquiring
	 * mHavePurchaseResult.
	 */
	private PurchaseResult mPurchaseResult = null;

	private boolean mWorkInProgress = false;
	
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns true only for the two request codes this provider starts; any other request code
		// returns false.
		boolean rval = false;
		// RESULT_OK counts as certified, and anything else, including a cancel, counts as failure,
		// which makes the waiting thread run the cleanup callback.
		if (requestCode == 2 /* REQ_ACCOUNT_CERTIFICATION */) {
			rval = true;
			synchronized (this) {
				mCertificationSucceeded = resultCode == Activity.RESULT_OK;
			}
			mHaveCertificationResult.release();
		} else if (requestCode == 1 /* REQ_PAYMENT */) {
			rval = true;
			synchronized (this) {
				// The result code and intent are parsed into a PurchaseResult here, on the calling
				// thread, before the waiting purchase thread is woken.
				mPurchaseResult = new PurchaseResult(resultCode, data);
			}
			mHavePurchaseResult.release();
		}
		return rval;
	}
	
	// === CERTIFICATION/INITIALIZATION ===
	
	/**
	 * SamsungIapHelper setup; mode 1 is used for debug purchases, 0 otherwise.
	 */
	private SamsungIapHelper createHelper() {
		SamsungIapHelper helper = new SamsungIapHelper(mActivity);
		helper.setMode(mDebug ? 1 : 0);
		return helper;
	}
	
	private SamsungIapHelper createHelperAndBeginCertification() {
		SamsungIapHelper helper = createHelper();
		if (helper != null) {
			/**
			 * If the IAP package is missing or invalid, no helper is returned
			 */
			if (!helper.isInstalledIapPackage(mActivity)) {
				helper.installIapPackage(mActivity);
				helper = null;
			} else if (!helper.isValidIapPackage(mActivity)) {
				helper.showIapDialog(mActivity, 
					    "In-app purchase", 
					    "IAP Application installed in your device is not valid!", 
					    true, 
					    null);
				helper = null;
			} else {
				// Only this branch launches the account activity whose result later releases
				// mHaveCertificationResult.
				helper.startAccountActivity(mActivity); // this will cause onActivityResult to be called later
			}
		}
		return helper;
	}

	/**
	 * Work run after certification and binding; runAfterCertification assigns helper before
	 * starting it. Subclasses call initHelper first, since the helper's other calls depend on its
	 * init.
	 */
	private abstract class HelperRunnable implements Runnable {
		public SamsungIapHelper helper;
		
		/**
		 * Initializes the helper and reports any error.
		 *
		 * @return true on success
		 */
		protected boolean initHelper() {
			boolean rval = false;
			// === produces the ESSENTIAL instances required by subsequent APIs process===>>
			ErrorVO errorVO = helper.init();
			// Code -1001 opens the upgrade prompt with the extra string as its target URI, any
			// other nonzero code is shown as an error, and only 0 returns true.
			if (errorVO.getErrorCode() == -1001) { // upgrade needed
				askUserToUpgradeSamsungApps(errorVO.getExtraString());
			} else if (errorVO.getErrorCode() != 0) {
				reportError(errorVO.getErrorString(), "Helper init");
			} else {
				rval = true;
			}
			return rval;
		}
	}
	
	/**
	 * Work passes across three threads in turn: the queued runnable starts certification, a
	 * background thread waits for its result, and the bind callback starts runnable on its own
	 * thread. cleanupRunnable tells the caller of failure after a failed certification, a nonzero
	 * bind result, or an exception caught here.
	 */
	private void runAfterCertification(final HelperRunnable runnable, final Runnable cleanupRunnable) {
		VirtualFamilies2.queueRunnableOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.helper = createHelperAndBeginCertification(); // <-- invokes AccountActivity!
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Blocks until handleActivityResult releases the permit for request
							// code 2.
							mHaveCertificationResult.acquireUninterruptibly(); // wait for certification result
							synchronized (this) {
								if (!mCertificationSucceeded) {
									cleanupRunnable.run();
									return; 
								}
							}
							// A bind resultCode of 0 is taken as success; runnable then runs on a
							// new thread, so its work stays off the bind callback's thread.
							runnable.helper.bindIapService(new SamsungIapHelper.OnIapBindListener() {
								@Override
								public void onBindIapFinished(int resultCode) {
									try {
										if ( resultCode != 0 ) {
											cleanupRunnable.run();
										} else {
											new Thread(runnable).start();
										}
									} catch ( Exception ex ) {
										cleanupRunnable.run();
										reportError(ex + "", "Exception in onBindIapFinished");
									}
								}
							});
						}
					}).start();
				} catch (Exception ex) {
					cleanupRunnable.run();
					reportError(ex + "", "Exception in beginUpdatingProductList");
				}
			}
		});
	}
	
	// === PRODUCT UPDATE ===
	
	@Override
	public void beginUpdatingProductList() {
		synchronized (this) {
			if (mWorkInProgress) {
				// already working...
				VirtualFamilies2.finishedUpdatingProductList(false);
				return;
			}
		}
		runAfterCertification(new HelperRunnable() {
			@Override
			public void run() {
				// Restoring runs only if initHelper succeeds, and its failure is only logged; the
				// product list is still fetched and its result reported either way.
				if (!initHelper() || !restorePurchases())
					Log.w(TAG, "Unable to restore purchases.");
				VirtualFamilies2.finishedUpdatingProductList(updateProductList());
			}
			
			private boolean restorePurchases() {
				boolean rval = false;
				try {
					Bundle bundle = helper.getItemsInbox(ITEM_GROUP_ID);
					if (bundle.getInt("STATUS_CODE") != 0) {
						reportError(bundle.getString("ERROR_STRING"), "restorePurchases");
					} else {
						/**
						 * Parse String[] in bundle with the results.
						 * 
						 */
						ArrayList<String> purchasedItemsStringList = bundle.getStringArrayList("RESULT_LIST");
						if (purchasedItemsStringList != null) {
							// Each entry is a JSON string parsed by InBoxVO. Only type "01"
							// entries with a Samsung ID known to mMapSamsungToInternal are passed
							// to restorePurchase; unknown IDs are logged and other types skipped.
							for (String n : purchasedItemsStringList) {
								InBoxVO purchasedItemVO = new InBoxVO(n);
								if ("01".equals(purchasedItemVO.getType())) { // special case...
									// this PURCHASE item type is known
									String internalID = mMapSamsungToInternal.get(purchasedItemVO.getItemId());
									if (internalID == null) 
										Log.w(TAG, "Unable to restore item due to unknown item ID: " + purchasedItemVO.getItemId());
									else {
										Log.d(TAG, "Restoring: " + internalID);
										VirtualFamilies2.restorePurchase(internalID, true);
									}
								}
							}
							// True even when entries were skipped; only a nonzero STATUS_CODE, a
							// null list or an exception leaves it false.
							rval = true;
						} else {
							reportError("purchasedItemsStringList null!", "restorePurchases");
						}
					}
				} catch (Exception ex) {
					reportError(ex + "", "Exception in restorePurchases");
				}
				return rval;
			}

			/**
			 * @return true on success
			 */
			private boolean updateProductList() {
				boolean rval = false;
				try {
					/**
					 * Returns item list of Item Group.
					 */
					Bundle bundle = helper.getItemList(ITEM_GROUP_ID, 1, 100, ALL_ITEM_TYPES);
					// The status fields are gathered into an ErrorVO; only the code and error
					// string are read below.
					ErrorVO errorVO = new ErrorVO();
					errorVO.setErrorCode(bundle.getInt("STATUS_CODE"));
					errorVO.setErrorString(bundle.getString("ERROR_STRING"));
					errorVO.setExtraString(bundle.getString("IAP_UPGRADE_URL"));
					if (errorVO.getErrorCode() == 0) {
						/**
						 * Parse String[] in bundle with the results.
						 * 
						 */
						ArrayList<String> itemStringList = bundle.getStringArrayList("RESULT_LIST");
						// Each entry is a JSON string. Entries with unknown IDs are logged and
						// skipped, so the game only receives details for products mapped in the
						// constructor.
						for (String n : itemStringList) {
							/**
							 * Make ItemVO from JSON string 
							 */
							ItemVO item = new ItemVO(n);
							String internalID = mMapSamsungToInternal.get(item.getItemId());
							if (internalID == null)
								Log.w(TAG, "Ignoring details for unknown item ID: " + item.getItemId());
							else
								VirtualFamilies2.setProductDetails(internalID, item.getItemName(), item.getItemDesc(), item.getItemPriceString());
						}
						rval = true;
					} else {
						Log.v(TAG, "getItemList error: " + errorVO.getErrorString());
						VirtualFamilies2.finishedUpdatingProductList(false);
					}
				} catch (Exception ex) {
					reportError(ex + "", "Exception in updateProductList");
				}
				return rval;				
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Cleanup after failed certification or binding reports the update as failed.
				VirtualFamilies2.finishedUpdatingProductList(false);
			}
		});
	}

	// === PURCHASE ===

	@Override
	public void beginPurchaseRequest(final String productId, final int quantity, final boolean consumable) {
		synchronized (this) {
			if (mWorkInProgress) {
				// already working...
				VirtualFamilies2.onPurchaseComplete(productId, false);
				return;
			}
		}
		runAfterCertification(new HelperRunnable() {
			@Override
			public void run() {
				try {
					// makePurchase blocks this worker thread until the payment result arrives, so
					// onPurchaseComplete gets its outcome, or false if it throws.
					VirtualFamilies2.onPurchaseComplete(productId, makePurchase(productId));
				} catch (Exception ex) {
					reportError(ex + "", "Exception in onPurchaseComplete");
					VirtualFamilies2.onPurchaseComplete(productId, false);
				}
			}
			
			private boolean makePurchase(final String productId) {
				boolean rval = false;
				final String itemId = mMapInternalToSamsung.get(productId);
				// An unmapped product ID returns false without contacting the service.
				if (itemId == null)
					Log.w(TAG, "Unknown product ID: " + productId);
				else if (initHelper()) {
					/**
					 * start Payment Dialog to purchase an item ...
					 */
					VirtualFamilies2.queueRunnableOnUiThread(new Runnable() {
						@Override
						public void run() {
							/**
							 * Make the request for purchasing        
							 */
							helper.startPurchase(mActivity, 1, ITEM_GROUP_ID, itemId); // this will call onActivityResult
						}
					});
					// startPurchase is queued before this wait, so the payment activity can launch
					// while this thread blocks for request code 1.
					mHavePurchaseResult.acquireUninterruptibly(); // now wait for purchase result
					PurchaseResult result;
					synchronized (this) {
						result = mPurchaseResult;
					}
					// With RESULT_OK and STATUS_CODE 0 this returns true. RESULT_OK with a nonzero
					// status shows the Payment failed dialog with that status and returns false.
					// Any other activity result returns false with no dialog.
					if (result.activityResult == Activity.RESULT_OK) { // it should be...
						if (!result.success) {
							VirtualFamilies2.queueRunnableOnUiThread(new Runnable() {
								@Override
								public void run() {
									helper.showIapDialog(mActivity, "Payment failed", "-productId : " + productId + "\n-thirdPartyName : "
											+ result.thirdPartyName + "\n-statusCode : " + result.statusCode, true, null);
								}
							});
						} else
							rval = true;
					}
				}
				return rval;
			}
		}, new Runnable() {
			@Override
			public void run() {
				VirtualFamilies2.onPurchaseComplete(productId, false);
			}
		});
	}

	// === PURCHASE RESULT ===
	
	/**
	 * Response POJO class for onActivityResult
	 */
	private class PurchaseResult {
		public int activityResult;
		public String thirdPartyName;
		public int statusCode;
		public String errorString;
		public String itemId;
		public PurchaseVO purchase;
		public boolean success;
		
		public PurchaseResult(int activityResult, Intent data) {
			this.activityResult = activityResult;
			// success stays false when the intent or its extras are null, leaving only
			// activityResult set.
			success = false;
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null)
					success = loadFromBundle(bundle);
			}
		}
		
		private boolean loadFromBundle(Bundle bundle) {
			boolean success = false;
			try {
				thirdPartyName = bundle.getString("THIRD_PARTY_NAME");
				statusCode = bundle.getInt("STATUS_CODE");
				errorString = bundle.getString("ERROR_STRING");
				itemId = bundle.getString("ITEM_ID");
				/**
                 * purchase can be made with only JSON string from the result bundle.    
                 */
                purchase = new PurchaseVO(bundle.getString("RESULT_OBJECT"));
                // success needs STATUS_CODE 0 and PurchaseVO parsing that did not throw; an
                // exception is reported and leaves it false.
                success = statusCode == 0;
			} catch (Exception ex) {
				reportError(ex + "", "Exception in loadFromBundle");
			}
			return success;
		}
	}
	
	// === ERROR REPORTING/HANDLING ===
	
	private void reportError(final String error, final String cause) {
		Log.e(TAG, cause + ": " + error);
		// reportError is also called from worker threads, so the dialog is built inside a runnable
		// passed to queueRunnableOnUiThread rather than on the caller's thread.
		if (mActivity != null) { // (may be null if app is closing)
			VirtualFamilies2.queueRunnableOnUiThread(new Runnable() {
				@Override
				public void run() {
					// show error dialog so user can report it easily
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle("Error");
					builder.setMessage(error + "\n\n(" + cause + ")");
					builder.setCancelable(true);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}
	}

	/**
	 * intentUri comes from the ErrorVO extra string on init code -1001. It is parsed only when the
	 * user taps OK, and a failure to start the activity goes to reportError.
	 */
	private void askUserToUpgradeSamsungApps(final String intentUri) {
		if (mActivity != null) { // (may be null if app is closing)
			VirtualFamilies2.queueRunnableOnUiThread(new Runnable() {
				@Override
				public void run() {
					// ask the user to install the update, then open the upgrade URI
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle("In-app Purchase Upgrade Required");
					builder.setMessage("You must install a software update to make purchases. Tap OK to proceed.");
					builder.setCancelable(true);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Intent intent = new Intent();
							intent.setData(Uri.parse(intentUri));
							// FLAG_ACTIVITY_NEW_TASK starts the target activity in its own task.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								mActivity.startActivity(intent);
							} catch (Exception ex) {
								reportError(ex + "", "Unable to launch activity");
							}
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}
	}
}
