package jp.co.talrovo.kineticlib;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class WebPanel {

	public interface ActionListener {
		public void onClose();
		public void onNativeLink(String url);
	}

	public ViewGroup parent = null;
	public RelativeLayout rootLayout = null;
	public WebView webView = null;
	public LinearLayout buttonBar = null;
	public Button closeButton = null;
	public Button reloadButton = null;
	public ImageView iconView = null;
	public LinearLayout loadingOverlay = null;
	public ProgressBar progressBar = null;
	public ActionListener callback = null;

	/**
	 * Adds its root layout to parent at once and starts loading url at the end; destroy() takes it
	 * back out.
	 */
	public WebPanel(Activity activity, ViewGroup parent, String url,String returnText, ActionListener callback){
		this.parent = parent;
		this.callback = callback;

		rootLayout = new RelativeLayout(activity);
		parent.addView(rootLayout);

		//初期設定
		final int ID_BUTTON = 999;
		{
			buttonBar = new LinearLayout(activity);
			buttonBar.setId(ID_BUTTON);
			buttonBar.setGravity(Gravity.RIGHT);
			buttonBar.setBackgroundColor(Color.BLACK);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rootLayout.addView(buttonBar, layoutParams);
		}
		//更新ボタン
		{
			reloadButton = new Button(activity);
			reloadButton.setText("更新");
			reloadButton.setTextColor(Color.WHITE);
			reloadButton.setBackgroundColor(Color.BLACK);
			reloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Recreates the overlay only if the last page load already removed it.
					if (loadingOverlay == null){
						loadingOverlay = new LinearLayout(activity);
						loadingOverlay.setGravity(Gravity.CENTER);
						loadingOverlay.setBackgroundColor(Color.TRANSPARENT);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						rootLayout.addView(loadingOverlay, layoutParams);

						LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						{
							progressBar = new ProgressBar(activity);
							loadingOverlay.addView(progressBar, layoutParams2);
						}
					}
					webView.reload();
				}
			});

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			buttonBar.addView(reloadButton, layoutParams);
		}
		//閉じるボタン
		{
			closeButton = new Button(activity);
			closeButton.setText(returnText);
			closeButton.setTextColor(Color.WHITE);
			closeButton.setBackgroundColor(Color.BLACK);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					destroy();
					
					// destroy() runs first, so onClose sees the panel already torn down; callback
					// itself is not cleared.
					WebPanel.this.callback.onClose();
				}
			});

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			buttonBar.addView(closeButton, layoutParams);
		}
		//アイコン
		{
			iconView = new ImageView(activity);
			// Uses whatever KineticConfig.configure stored; the default is 0.
			iconView.setImageResource(KineticConfig.iconResourceId);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonBar.addView(iconView, layoutParams);
		}
		//WebView（ボタンバーの上に表示）
		{
			webView = new WebView(activity);
			webView.setBackgroundColor(Color.BLACK);
			// Cached copies are used even when expired, falling back to the network only when
			// nothing is cached.
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(new WebChromeClient());
			webView.requestFocus(View.FOCUS_DOWN);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url){
					// Clearing the field lets a later reload build a fresh overlay.
					if (rootLayout != null && loadingOverlay != null){
						rootLayout.removeView(loadingOverlay);
						loadingOverlay = null;
					}
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.startsWith("native://")){
						WebPanel.this.callback.onNativeLink(url);
						return true;
					}
					return false;
				}
			});

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.ABOVE, ID_BUTTON);
			rootLayout.addView(webView, layoutParams);
		}
		//通信待ち
		{
			// Added after webView so it is drawn over it until the first page finishes.
			loadingOverlay = new LinearLayout(activity);
			loadingOverlay.setGravity(Gravity.CENTER);
			loadingOverlay.setBackgroundColor(Color.TRANSPARENT);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rootLayout.addView(loadingOverlay, layoutParams);

			LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			{
				progressBar = new ProgressBar(activity);
				loadingOverlay.addView(progressBar, layoutParams2);
			}
		}

		//開始
		webView.loadUrl(url);
	}

	/**
	 * Can be called more than once: after the first call rootLayout is null and only parent is
	 * cleared again.
	 */
	public void destroy(){
		if (rootLayout != null){
			if (loadingOverlay != null){
				// Grandchildren go first, then the panel's direct children, then rootLayout itself
				// from parent.
				loadingOverlay.removeAllViews();
			}
			if (buttonBar != null){
				buttonBar.removeAllViews();
			}
			if (loadingOverlay != null){
				rootLayout.removeView(loadingOverlay);
			}
			if (buttonBar != null){
				rootLayout.removeView(buttonBar);
			}
			if (webView != null){
				rootLayout.removeView(webView);
				webView.destroy();
			}
			
			loadingOverlay = null;
			progressBar = null;
			closeButton = null;
			reloadButton = null;
			iconView = null;
			buttonBar = null;
			webView = null;

			parent.removeView(rootLayout);
			rootLayout = null;
		}

		parent = null;
	}
}
