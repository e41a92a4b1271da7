/*
 * Connects the Amazon in-app purchasing SDK to the game's billing interface. onStart registers an
 * inner observer with PurchasingManager, and that observer hands each SDK response to a new
 * AsyncTask, which updates SharedPreferences for the current user and reports to VirtualFamilies2.
 * Each successful user-id response (requested from onSdkAvailable and onResume) sets the current
 * user, whose id names the preferences file, and then requests purchase updates from that user's
 * stored offset. Those updates restore entitlements and keep paging while more results exist.
 * Purchases and product-list queries report failure at once unless mAvailable is true, a flag that
 * SDK callbacks and background tasks both read and write.
 */
package com.ralvazo.virtualfamilies2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class AmazonInAppBillingProvider extends InAppBillingProvider
{
    /**
     * Told whether the SDK can be used and whether it runs in sandbox mode; onResume and a failed
     * user-id response both call it with (false, false).
     */
    public interface Observer {
        public void onAmazonInAppBillingSdkAvailable(boolean enabled, boolean testing);
    }

    /**
     * Needs mActivity to be set before construction, which both constructors do; onStart builds
     * it.
     */
    private class OurPurchasingObserver extends BasePurchasingObserver
    {
        OurPurchasingObserver() {
        	super(mActivity);
        }

    	@Override
        public void onSdkAvailable(boolean isSandboxMode) {
            // The SDK counts as available when the user-id request is issued without throwing, not
            // when the id arrives; the observer then gets the sandbox flag passed in by the SDK.
            try {
      			PurchasingManager.initiateGetUserIdRequest();
    			mAvailable = true;       			
       		} catch(Exception e) {
       			Log.e(TAG, "initiateGetUserIdRequest exception: " + e);
       			mAvailable = false;
   			}
            if (mObserver != null) mObserver.onAmazonInAppBillingSdkAvailable(mAvailable, isSandboxMode);
       }

    	@Override
        public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        	// An AsyncTask instance can run only once, so every response gets a fresh task.
        	new GetUserIdAsyncTask().execute(new GetUserIdResponse[] {getUserIdResponse});
        }

        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        	new ItemDataAsyncTask().execute(new ItemDataResponse[] {itemDataResponse});
        }
        
        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        	new PurchaseAsyncTask().execute(new PurchaseResponse[] {purchaseResponse});
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        	new PurchaseUpdatesAsyncTask().execute(new PurchaseUpdatesResponse[] {purchaseUpdatesResponse});
        }
    }

    static String TAG = "AmazonInAppBillingProvider";

    private final static String HAS_SUBSCRIPTION = "hasSubscription";
    private final static String START_DATE = "startDate";  
    private final static String OFFSET = "offset";  

    private OurPurchasingObserver mPurchasingObserver;
     
    /**
     * Looked up by request id in the FAILED, INVALID_SKU and ALREADY_ENTITLED branches of the
     * purchase handler.
     */
    public Map<String, String> mRequestIds;
    /**
     * Holds the last product passed to beginPurchaseRequest, so non-successful purchase responses
     * can be reported against it without reading a receipt.
     */
    private String mPurchasingSku = "";
    private boolean mAvailable = false;
    private Activity mActivity;
    private Observer mObserver;
    /**
     * Null until a user-id response succeeds; its value is also the name of the preferences file
     * that holds entitlements and the offset.
     */
    private String mCurrentUser;
 
    String getCurrentUserId() {
        return mCurrentUser;
    }
    
    void setCurrentUserId(String user) {
        mCurrentUser = user;
    }

    /**
     * The entitlement key is the SKU itself: a purchase of SKU "gold" is stored as the boolean
     * preference "gold".
     */
    String getKey(String sku) {
    	return sku;
    }
    
    private void printReceipt(Receipt receipt) {
    }

    private SharedPreferences getSharedPreferencesForCurrentUser() {
        // Mode 0 is private mode; every user id gets its own file, so entitlements switch along
        // with the user.
        SharedPreferences settings = mActivity.getSharedPreferences(getCurrentUserId(), 0);
        return settings;
    }

    private SharedPreferences.Editor getSharedPreferencesEditor() {
    	return getSharedPreferencesForCurrentUser().edit();
    }
    
    AmazonInAppBillingProvider(Activity activity) {
    	this(activity, null);
    }
    
    AmazonInAppBillingProvider(Activity activity, Observer observer) {
    	mActivity = activity;
    	mObserver = observer;
        mRequestIds = new HashMap<String, String>();
    }
    
    @Override
	public void onGameStarted() {
	}
    
    @Override
    public void onStart() {
        // Must run before any PurchasingManager request, or responses would not reach this
        // observer.
        mPurchasingObserver = new OurPurchasingObserver();
        PurchasingManager.registerObserver(mPurchasingObserver);
    }

    @Override
    public void onResume() {
	    // Asking again on every resume picks up a user switch. A throw marks the SDK unavailable,
	    // but success here does not set mAvailable; only onSdkAvailable does that.
	    try {
			PurchasingManager.initiateGetUserIdRequest();
		} catch(Exception e) {
			Log.e(TAG, "initiateGetUserIdRequest exception: " + e);
			if (mObserver != null) mObserver.onAmazonInAppBillingSdkAvailable(false, false);
			mAvailable = false;
		}
    }

    @Override
    public void onDestroy() {
    }
    
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Amazon purchases do not come back through activity results, so this provider never
		// claims one.
		return false;
	}

    @Override
	public void beginPurchaseRequest(final String productId, int quantity, boolean consumable) {
		// Quantity and the consumable flag are ignored, and an unavailable SDK fails the purchase
		// without contacting Amazon.
		if (!mAvailable) {
			VirtualFamilies2.onPurchaseComplete(productId, false);
		} else { 
			mPurchasingSku = productId;  // Reported back if the purchase response fails
				// The purchase request is issued on the UI thread, while the result comes back
				// later through onPurchaseResponse.
				VirtualFamilies2.queueRunnableOnUiThread(new Runnable() {
	            public void run() {
                         PurchasingManager.initiatePurchaseRequest(productId);
	            }
	        });
		}
	}

	/**
	 * doInBackground records the user id, and onPostExecute then starts the purchase-updates
	 * request for that user.
	 */
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
		protected Boolean doInBackground(GetUserIdResponse... params) {
            GetUserIdResponse response = params[0];
			boolean result;
            switch (response.getUserIdRequestStatus()){
            	case SUCCESSFUL:
            		final String currentUserId = response.getUserId();
    				setCurrentUserId(currentUserId);
    				result = true;
    				break;
    			default:
    				Log.d(TAG, "onGetUserIdResponse: Unable to get user ID.");
    				mAvailable = false;
    				if (mObserver != null) mObserver.onAmazonInAppBillingSdkAvailable(false, false);
    				result = false;
    				break;   				
            }
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
			if (result) {
				SharedPreferences settings = mActivity.getApplicationContext().getSharedPreferences(getCurrentUserId(), 0);
				// A user with no saved offset starts from Offset.BEGINNING, so the first run
				// replays the whole purchase history; later runs resume where the last page ended.
				Offset currentOffset = Offset.fromString(settings.getString(OFFSET, Offset.BEGINNING.toString()));
				PurchasingManager.initiatePurchaseUpdatesRequest(currentOffset);
			}
		}   
	}
	
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
		protected Boolean doInBackground(PurchaseResponse... params) {
            PurchaseResponse response = params[0];

            final String currentUserId = getCurrentUserId();
            // When the response belongs to another user, the current user changes first, so the
            // editor obtained below writes to that user's file, and the new user's purchase
            // history is requested.
            if (!response.getUserId().equals(currentUserId)) {
                setCurrentUserId(response.getUserId());
            	SharedPreferences settings = mActivity.getSharedPreferences(getCurrentUserId(), 0);
            	Offset currentOffset = Offset.fromString(settings.getString(OFFSET, Offset.BEGINNING.toString()));
            	PurchasingManager.initiatePurchaseUpdatesRequest(currentOffset);
            }

            SharedPreferences.Editor editor = getSharedPreferencesEditor();
            
            String requestId, key;
            switch (response.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                    final Receipt receipt = response.getReceipt();
    				// ENTITLED and SUBSCRIPTION receipts both set the SKU key to true; a
    				// subscription also stores the device's current time in milliseconds as
    				// START_DATE, not a date from the receipt.
    				switch (receipt.getItemType()) {
                        case ENTITLED:
                        	key = getKey(receipt.getSku());
                         	editor.putBoolean(key, true);                         	
                            break;
    					case SUBSCRIPTION:
                        	key = getKey(receipt.getSku());
                         	editor.putBoolean(key, true);
                            long now = (new Date()).getTime();
                            editor.putLong(START_DATE, now);                   
    						break;
    				    default:
    				    	break;
    				}
    				// A single commit covers whichever keys the item type wrote.
    				editor.commit();
                    printReceipt(response.getReceipt());
                    VirtualFamilies2.onPurchaseComplete(receipt.getSku(), true);
                    return true;
                // FAILED and INVALID_SKU log the request and report the remembered SKU as not
                // purchased.
                case FAILED:
                    requestId = response.getRequestId();
                    Log.d(TAG, "Failed purchase for request" + mRequestIds.get(requestId));
           	        VirtualFamilies2.onPurchaseComplete(mPurchasingSku, false);
                    return false;
                case INVALID_SKU:
                    requestId = response.getRequestId();
                    Log.d(TAG, "Invalid Sku for request " + mRequestIds.get(requestId));
                    VirtualFamilies2.onPurchaseComplete(mPurchasingSku, false);
                    return false;
                // An item already owned counts as a successful purchase; its preference key comes
                // from mRequestIds for this request id.
                case ALREADY_ENTITLED: 
                    requestId = response.getRequestId();
                	editor.putBoolean(mRequestIds.get(requestId), true);
                	editor.commit();
                	VirtualFamilies2.onPurchaseComplete(mPurchasingSku, true);
                	return true;
                default:
           	        VirtualFamilies2.onPurchaseComplete(mPurchasingSku, false);
                    return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result){
            super.onPostExecute(result);
        }
    }

	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
        protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
            PurchaseUpdatesResponse response = params[0];
        	
            final SharedPreferences.Editor editor = getSharedPreferencesEditor();

            String key;
            final String currentUserId = getCurrentUserId();
            // Updates for a user other than the current one are dropped without writing anything.
            if (!response.getUserId().equals(currentUserId)) 
            	return false;
            
            // Revoke the entitlement for any revoked SKUs.
            Set<String> revokedSkus = response.getRevokedSkus();
            // Revocations are applied before the status is checked, so even a FAILED response
            // clears revoked SKUs and tells the game they are not restored.
            for (String sku : revokedSkus) {
                Log.d(TAG, "Revoked Sku:" + sku);
               	key = getKey(sku);
                editor.putBoolean(key, false);
                editor.commit();
                VirtualFamilies2.restorePurchase(sku, false);
            }

        	switch (response.getPurchaseUpdatesRequestStatus()) {
                case SUCCESSFUL:
                	// Keeps every subscription period that shares the latest start date. Example:
                	// periods starting on day 10, day 40 and day 40 leave both day-40 periods in
                	// the list, because the day-10 entry is cleared when the first day-40 entry
                	// replaces it.
                	SubscriptionPeriod latestSubscriptionPeriod = null;
                	LinkedList<SubscriptionPeriod> currentSubscriptionPeriods = new LinkedList<SubscriptionPeriod>();
                    for (final Receipt receipt : response.getReceipts()) {
                    	final String sku = receipt.getSku();
                        key = getKey(sku);
                        switch (receipt.getItemType()) {
                            case ENTITLED:
                                editor.putBoolean(key, true);
                                editor.commit();
 	                            VirtualFamilies2.restorePurchase(sku, true);
                                break;
                            case SUBSCRIPTION:
                                SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
                                Date subscriptionPeriodStartDate = subscriptionPeriod.getStartDate();
                                // A strictly later start replaces the list, an equal start joins
                                // it, and an earlier start is ignored.
                                if (latestSubscriptionPeriod == null || subscriptionPeriodStartDate.after(latestSubscriptionPeriod.getStartDate())) {
                                	latestSubscriptionPeriod = subscriptionPeriod;
                                	currentSubscriptionPeriods.clear();
                                	currentSubscriptionPeriods.add(latestSubscriptionPeriod);
                                } else if (subscriptionPeriodStartDate.equals(latestSubscriptionPeriod.getStartDate())) {
                                	currentSubscriptionPeriods.add(receipt.getSubscriptionPeriod());
                                }
                                break;
                            default:
                                break;
                        }
                        printReceipt(receipt);
                    }
                    // The flag is written only when this page held subscription receipts. It is
                    // true only if every latest-start period has no end date, so any ended period
                    // among them clears it.
                    if (latestSubscriptionPeriod != null) {
	                    boolean hasSubscription = true;
	                    for (SubscriptionPeriod period : currentSubscriptionPeriods) {
	                    	if (period.getEndDate() != null) {
	                    		hasSubscription = false;
	                    		break;
	                    	}
	                    }
	                    editor.putBoolean(HAS_SUBSCRIPTION, hasSubscription);
	                	editor.commit();
                    }
                    // Store the offset and request further updates if there are more.
                    final Offset newOffset = response.getOffset();
                    // Saving the offset lets the next user-id response resume here. When isMore is
                    // set, the next page returns through onPurchaseUpdatesResponse to a new task
                    // of this type.
                    editor.putString(OFFSET, newOffset.toString());
                    editor.commit();
                    if (response.isMore()) {
                        PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                    }
                    return true;
                case FAILED:
                    return false;
                default:
                    return false;
            }
        }

        @Override          
        protected void onPostExecute(Boolean result){
            super.onPostExecute(result);
        }
    }
	
	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
        protected Void doInBackground(ItemDataResponse... params) {
            final ItemDataResponse response = params[0];
        	switch ( response.getItemDataRequestStatus() ) {
        		// There is no break, so this status continues into the SUCCESSFUL branch, and the
        		// available items are reported the same way.
        		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS: // Skus that you can not use
        		    final Set<String> unavailableSkus = response.getUnavailableSkus();
        			for ( String sku : unavailableSkus) {
        			}
        		case SUCCESSFUL:
                    final Map<String, Item> items = response.getItemData();
                    // Each inner list holds SKU, title, description and price in that order, and
                    // the game-thread runnable reads them back by index 0 to 3.
                    final ArrayList<ArrayList<String>> itemDetails = new ArrayList<>();
                    Item item;
                    ArrayList<String>productDetailsKey;
                    for (String key: items.keySet()) {
                        item = items.get(key);
                        productDetailsKey = new ArrayList<String>();
                        productDetailsKey.add(item.getSku());
                        productDetailsKey.add(item.getTitle());
                        productDetailsKey.add(item.getDescription());
                        productDetailsKey.add(item.getPrice());
                        itemDetails.add(productDetailsKey);
                    }
                    // All product details are set on the game thread before the list is marked as
                    // finished successfully.
                    VirtualFamilies2.queueRunnableOnGameThread(new Runnable() {
                        public void run() {
                        	for (ArrayList<String>key : itemDetails) {
                                VirtualFamilies2.setProductDetails(key.get(0), key.get(1), key.get(2), key.get(3));
                            }
                            VirtualFamilies2.finishedUpdatingProductList(true);
                        }
                    });
                    break;
        		default:
        			// Any other status reports failure straight from the background thread.
        			VirtualFamilies2.finishedUpdatingProductList(false);
        			break;
        	}
            return null;
        }
    }
	
	@Override
	public void beginUpdatingProductList() {
		if (!mAvailable) {
			VirtualFamilies2.finishedUpdatingProductList(false);
		} else {
			// Copies the inherited mProductIds into a set for the request; if the SDK throws, the
			// list update is reported as failed.
			final Set<String> skuSet = new HashSet<String>(mProductIds);
	        VirtualFamilies2.queueRunnableOnUiThread(new Runnable() {
	            public void run() {
	            	try {
	            		PurchasingManager.initiateItemDataRequest(skuSet);
	            	} catch(Exception e) {
	            		Log.e(TAG, "initiateItemDataRequest exception: " + e);
	       				VirtualFamilies2.finishedUpdatingProductList(false);
	            	}
	            }
	        });
		}
	}
}
