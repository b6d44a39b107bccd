/*
 * Holds the fallback notification icon id in a public writable static, taken from R.
 */
package market;

import jp.co.talrovo.kn.summerpockets.R;

/**
 * Resources of the market library: the icon of the download notification when none is given.
 */
public final class MarketResources
{
	public static int defaultIcon = R.drawable.__vamarketlib__dl_notification;

	private MarketResources()
	{
	}
}
