/*
 * Adapter between the engine's PlatformBridge calls and the static PlayBilling helper. Each
 * billing call wraps the engine's callback in the matching PlayBilling callback, mapping
 * onSuccess, onError and onCancelled one to one, and the getters return PlayBilling's stored item
 * and receipt fields. setup hands the engine's version to PlayBilling, and onBackground ends its
 * connection. Every other override is an empty stub returning 0, false or an empty string, and the
 * class keeps no fields of its own.
 */
package stage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.billing.PlayBilling;
import jp.co.talrovo.kineticlib.PlatformBridge;

/**
 * The platform listener of the engine: its Google Play calls go on to app.billing.PlayBilling.
 * The other members are not called by this build's engine.
 */
public class GooglePlayBridge extends PlatformBridge
{
	@Override
	public void onBackground()
	{
		// the delegate's onDestroy: the next start's google_play_func_start_up connects afresh
		PlayBilling.endConnection();
	}

	@Override
	public int getVersionCode()
	{
		// A fixed 0; no version code is read here.
		return 0;
	}

	@Override
	public void cancelNotification(Context context, int notificationId)
	{
	}

	@Override
	public void startDownload(Context context, String url, ProgressCallback callback)
	{
	}

	@Override
	public String getUserAgentSuffix(String libName)
	{
		// This and the other string stubs below return an empty string, never null.
		return "";
	}

	@Override
	public String getEncodedUrl(String url)
	{
		return "";
	}

	/**
	 * purchaseId is the item acknowledged; PlayBilling's onCancelled reaches the engine as
	 * onCancel.
	 */
	@Override
	public void startPurchase(Context context, String purchaseId, final PurchaseCallback callback)
	{
		// the engine's acknowledge call
		PlayBilling.acknowledgeItem( context, purchaseId, new PlayBilling.AcknowledgeCallback()
		{
			@Override public void onSuccess() { callback.onSuccess(); }
			@Override public void onError(String s) { callback.onError( s ); }
			@Override public void onCancelled() { callback.onCancel(); }
		} );
	}

	@Override
	public String getErrorMessage(int errorType)
	{
		return "";
	}

	@Override
	public String getLocalPath(String filename)
	{
		return "";
	}

	@Override
	public String getStringResource(int resId)
	{
		return "";
	}

	@Override
	public void requestPermissions(Context context, String[] permissions, PermissionCallback callback)
	{
	}

	@Override
	public boolean isAppInstalled(Context context, String packageName)
	{
		return false;
	}

	@Override
	public String getStoreUrl(String packageName)
	{
		return "";
	}

	@Override
	public String getPreferenceValue(String keyName)
	{
		return "";
	}

	@Override
	public String getMimeType(String assetId)
	{
		return "";
	}

	@Override
	public String getFileExtension(String filename)
	{
		return "";
	}

	@Override
	public String getLabelText(int type)
	{
		return "";
	}

	@Override
	public String getResourceName(int resId)
	{
		return "";
	}

	@Override
	public void showDialog(Activity activity, String title, boolean force, DownloadCallback callback)
	{
	}

	@Override
	public void shareContent(Context context, String title, ShareCallback callback)
	{
	}

	@Override
	public void handleActivityResult(Context context, int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * The engine's version goes straight to initialize, with null as the third argument.
	 */
	@Override
	public void setup(Context context, int version)
	{
		PlayBilling.initialize( context, version, null );
	}

	/**
	 * The int from checkItemOwned is passed to the engine's ProgressCallback unchanged.
	 */
	@Override
	public void checkItemInHand(Activity activity, String key, final ProgressCallback callback)
	{
		PlayBilling.checkItemOwned( activity, key, new PlayBilling.OwnershipCallback()
		{
			@Override public void onSuccess(int i) { callback.onSuccess( i ); }
			@Override public void onError(String s) { callback.onError( s ); }
			@Override public void onCancelled() { callback.onCancel(); }
		} );
	}

	/**
	 * isTest is passed through to startPurchase unchanged; the engine's DownloadCallback carries
	 * the outcome.
	 */
	@Override
	public void purchaseItem(Activity activity, String key, boolean isTest, final DownloadCallback callback)
	{
		PlayBilling.startPurchase( activity, key, isTest, new PlayBilling.PurchaseCallback()
		{
			@Override public void onSuccess() { callback.onSuccess(); }
			@Override public void onError(String s) { callback.onError( s ); }
			@Override public void onCancelled() { callback.onCancel(); }
		} );
	}

	/**
	 * Using an item consumes it through PlayBilling.consumeItem; the outcome goes to the engine's
	 * ShareCallback.
	 */
	@Override
	public void useItem(Activity activity, String key, final ShareCallback callback)
	{
		PlayBilling.consumeItem( activity, key, new PlayBilling.ConsumeCallback()
		{
			@Override public void onSuccess() { callback.onSuccess(); }
			@Override public void onError(String s) { callback.onError( s ); }
			@Override public void onCancelled() { callback.onCancel(); }
		} );
	}

	/**
	 * Queries all keys in one call; success carries no data to the callback.
	 */
	@Override
	public void getItemInfo(Activity activity, String[] keys, final PermissionCallback callback)
	{
		PlayBilling.queryItemInfo( activity, keys, new PlayBilling.ItemInfoCallback()
		{
			@Override public void onSuccess() { callback.onSuccess(); }
			@Override public void onError(String s) { callback.onError( s ); }
			@Override public void onCancelled() { callback.onCancel(); }
		} );
	}

	@Override
	public boolean isItemSelected(Activity activity, String key)
	{
		// Answers from PlayBilling's saved purchases with no callback, so the result is immediate.
		return PlayBilling.isPurchaseSaved( activity, key );
	}

	/*
	 * The engine's getters: by index getItem id, getString description, getStatus title,
	 * getValue price; by id getFromString id, getReason description, getItemString title,
	 * getPri price; the receipt: getOrderId order id (purchase data), getYear package name
	 * (signature), getDate purchase token.
	 */
	@Override
	public int getCount()
	{
		return PlayBilling.getItemCount();
	}

	@Override
	public String getItem(int index)
	{
		// Index getters take a position in PlayBilling's item list, while the key getters below
		// look items up by SKU.
		return PlayBilling.getItemSku( index );
	}

	@Override
	public String getItemString(String key)
	{
		return PlayBilling.getItemTitleBySku( key );
	}

	@Override
	public String getString(int index)
	{
		return PlayBilling.getItemDescription( index );
	}

	@Override
	public String getFromString(String key)
	{
		return PlayBilling.getItemSkuBySku( key );
	}

	@Override
	public String getReason(String key)
	{
		return PlayBilling.getItemDescriptionBySku( key );
	}

	@Override
	public String getStatus(int index)
	{
		return PlayBilling.getItemTitle( index );
	}

	@Override
	public String getOrderId(String key)
	{
		return PlayBilling.getOrderId( key );
	}

	@Override
	public String getYear(String key)
	{
		return PlayBilling.getPackageName( key );
	}

	@Override
	public String getDate(String key)
	{
		return PlayBilling.getPurchaseToken( key );
	}

	@Override
	public String getPri(String key)
	{
		return PlayBilling.getItemPriceBySku( key );
	}

	@Override
	public String getValue(int index)
	{
		return PlayBilling.getItemPrice( index );
	}
}
