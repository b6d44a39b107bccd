package stage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.co.talrovo.kineticlib.PlatformBridge;

// TODO(issue 8): skeleton only; the Google Play bridge over app.billing.PlayBilling.
public class GooglePlayBridge extends PlatformBridge
{
	private final Activity activity;

	public GooglePlayBridge( Activity activity )
	{
		this.activity = activity;
	}

	@Override
	public void onBackground()
	{
	}

	@Override
	public int getVersionCode()
	{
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
		return "";
	}

	@Override
	public String getEncodedUrl(String url)
	{
		return "";
	}

	@Override
	public void startPurchase(Context context, String purchaseId, PurchaseCallback callback)
	{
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

	@Override
	public void setup(Context context, int version)
	{
	}

	@Override
	public void checkItemInHand(Activity activity, String key, ProgressCallback callback)
	{
	}

	@Override
	public void purchaseItem(Activity activity, String key, boolean isTest, DownloadCallback callback)
	{
	}

	@Override
	public void useItem(Activity activity, String key, ShareCallback callback)
	{
	}

	@Override
	public void getItemInfo(Activity activity, String[] keys, PermissionCallback callback)
	{
	}

	@Override
	public boolean isItemSelected(Activity activity, String key)
	{
		return false;
	}

	@Override
	public int getCount()
	{
		return 0;
	}

	@Override
	public String getItem(int index)
	{
		return "";
	}

	@Override
	public String getItemString(String key)
	{
		return "";
	}

	@Override
	public String getString(int index)
	{
		return "";
	}

	@Override
	public String getFromString(String key)
	{
		return "";
	}

	@Override
	public String getReason(String key)
	{
		return "";
	}

	@Override
	public String getStatus(int index)
	{
		return "";
	}

	@Override
	public String getOrderId(String key)
	{
		return "";
	}

	@Override
	public String getYear(String key)
	{
		return "";
	}

	@Override
	public String getDate(String key)
	{
		return "";
	}

	@Override
	public String getPri(String key)
	{
		return "";
	}

	@Override
	public String getValue(int index)
	{
		return "";
	}
}
