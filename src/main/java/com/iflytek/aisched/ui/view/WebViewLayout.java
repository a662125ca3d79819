/*
 * Hosts a WebView with an error page stacked above it and decides which one shows through
 * loadState, a small state machine driven by the WebViewClient and WebChromeClient callbacks. A
 * page start resets it, and progress moves it toward showing the web view. An error shows the
 * error page and keeps the web view hidden until the next start. Load events go to an optional
 * Callback, non-web URLs are handed to other apps, and JavaScript dialogs are answered without UI.
 */
package com.iflytek.aisched.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.iflytek.aisched.R;

import java.io.File;

import unnamed.DebugLog;
import unnamed.SystemUtil;

public class WebViewLayout extends RelativeLayout {

	private static final String TAG = "WebViewLayout";

	private WebView webView;
	/**
	 * Bound to the looper of the constructing thread; used to delay showing the web view by 300
	 * ms.
	 */
	Handler handler = new Handler();
	private View errorView;
	/**
	 * When true, each received page title becomes the host Activity's title.
	 */
	private boolean autoTitle = true;
	/**
	 * Off by default, so goBackIfPossible never consumes a back press until setCanGoBack(true) is
	 * called.
	 */
	private boolean canGoBack = false;
	
	private Callback callback; 

	public WebViewLayout(Context context) {
		this(context, null);
	}

	public WebViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView();
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initWebView(){
		webView = new WebView(getContext(), null);
		addView(webView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Inflated after the WebView is added, so the error page is the last child and is drawn
		// above the WebView.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_error_page,
				this);
		errorView = getChildAt(getChildCount() - 1);
		// The reload button does not hide the error page itself: onPageStarted resets loadState,
		// and onProgressChanged hides the page once progress passes 70.
		errorView.findViewById(R.id.btn_reload).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(callback != null ){
							callback.interceptBack();
						}
						webView.reload();
					}
				});

		applyWebSettings();
		
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				DebugLog.debug(TAG, "onPageFinished..");
				
				if(callback != null){
					callback.onPageFinished(url);
				}
				
				// An ERROR seen during this load keeps the web view hidden, and the state stays
				// ERROR until the next onPageStarted.
				if(loadState != LoadState.ERROR){
					loadState = LoadState.OVER;
					webView.setVisibility(View.VISIBLE);
				}
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				DebugLog.info(TAG, "onPageStarted");
				loadState = LoadState.START;
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				DebugLog.debug(TAG, "onReceivedError.." + description);
				if(callback != null){
					callback.onError(errorCode, failingUrl);
				}
				// INVISIBLE hides the web view but keeps its layout space, and ERROR stops later
				// callbacks from showing it again.
				errorView.setVisibility(View.VISIBLE);
				if(webView.getVisibility() == View.VISIBLE){
					webView.setVisibility(View.INVISIBLE);
				}
				loadState = LoadState.ERROR;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@TargetApi(android.os.Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
			}
			
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return super.shouldOverrideUrlLoading(view, request);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The weixin pay scheme opens in the app whose package is checked, or shows a
				// toast if that app is missing. The alipays prefix and other non-http(s) schemes
				// go to other apps, and http and https load normally. Returning true keeps the
				// WebView from loading the URL; if starting an activity throws, the URL falls back
				// to the WebView.
				try {
					if (url.startsWith("weixin://wap/pay?")) {
						if (SystemUtil.isPackageInstalled(getContext(), "com.tencent.mm")) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri content_url = Uri.parse(url);
							intent.setData(content_url);
							getContext().startActivity(intent);
						}else{
							Toast.makeText(getContext(), R.string.is_wechat_install, Toast.LENGTH_SHORT).show();
							return true;
						}
					}else if(url.contains("alipays://platformapi")){
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						// BROWSABLE limits the match to activities that accept links, and a null
						// component leaves the choice to intent resolution.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						getContext().startActivity(intent);
					}else if((!url.startsWith("http:")) && (!url.startsWith("https:"))){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						getContext().startActivity(intent);
					}else{
						return super.shouldOverrideUrlLoading(view, url);
					}
					return true;
				} catch (Exception e) {
					DebugLog.info(TAG, "load pay url error.");
				}
				
				return super.shouldOverrideUrlLoading(view, url);
			 }
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR){
					DebugLog.error(TAG, consoleMessage.message() + " -- From line "
		                     + consoleMessage.lineNumber() + " of "
		                     + consoleMessage.sourceId());
				}else{
					DebugLog.debug(TAG, consoleMessage.message() + " -- From line "
		                     + consoleMessage.lineNumber() + " of "
		                     + consoleMessage.sourceId());
				}
				return true;
		    }
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				DebugLog.debug(TAG, message);
				result.confirm();
				return true;
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				result.cancel();
				return true;
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				DebugLog.debug(TAG, "onProgressChanged--" + newProgress);
				super.onProgressChanged(view, newProgress);
				
				if(callback != null){
					callback.onProgress(newProgress);
				}
				
				// Ordinals run START < LOAD_THEME < LOAD_VIEW < ERROR < OVER, so from LOAD_VIEW
				// on, further progress changes nothing. At 15 percent, START becomes LOAD_THEME;
				// at 80 percent, the error page is hidden and the state becomes LOAD_VIEW.
				if(loadState.ordinal() >= LoadState.LOAD_VIEW.ordinal()){
					return ;
				}
				if(newProgress > 10 && loadState == LoadState.START){
					loadState = LoadState.LOAD_THEME;
				}
				
				if(newProgress > 70 ){
					if(isErrorViewVisible() && loadState != LoadState.ERROR) {
						errorView.setVisibility(View.GONE);
					}
					
					if(newProgress == 100 || loadState == LoadState.LOAD_THEME){
						DebugLog.info(TAG, "show webview:" + newProgress);
						loadState = LoadState.LOAD_VIEW;
						// Checked again after the delay, because an error may arrive within those
						// 300 ms.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(loadState != LoadState.ERROR){
									webView.setVisibility(View.VISIBLE);
									DebugLog.info(TAG, "set load view:");
								}
							}
						}, 300);
					}
				}
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				DebugLog.debug(TAG, "onReceivedTitle--" + title);
				if(autoTitle){
					Context context = WebViewLayout.this.getContext();
					if(context instanceof Activity) {
						Activity activity = (Activity) context;
						activity.setTitle(title);
					}
				}
				
			}
			
		});

	}
	
	public boolean isErrorViewVisible(){
		return errorView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns true when it navigated back, so the caller can treat the back press as consumed.
	 */
	public boolean goBackIfPossible() {
		if (canGoBack && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void applyWebSettings() {
		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}

		webSettings.setTextZoom(100);
	}

	/**
	 * Does nothing unless the WebView still has a parent; it is detached before destroy, so a
	 * second call does nothing.
	 */
	public void destroyWebView() {
		if (webView != null && webView.getParent() != null) {
			webView.clearCache(false);
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			DebugLog.debug(TAG, "onDestory..");
		}
	}

	public WebView getWebView() {
		return webView;
	}

	public void setAutoTitle(boolean autoTitle) {
		this.autoTitle = autoTitle;
	}
	
	public void setCallBack(Callback callback) {
		this.callback = callback;
	}

	public void setCanGoBack(boolean canGoBack) {
		this.canGoBack = canGoBack;
	}

	/**
	 * With caching on, the app cache goes to the external cache directory, or to a private "cache"
	 * directory when that is null. With caching off, loads skip the cache.
	 */
	public void setEnableCache(boolean enableCache) {
		DebugLog.info(TAG, "setEnableCache:" + enableCache);
		WebSettings webSettings = webView.getSettings();
		if (enableCache) {

			webSettings.setAppCacheEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

			File path = getContext().getExternalCacheDir();
			if (path == null) {
				path = getContext().getDir("cache", Context.MODE_PRIVATE);
			}
			webSettings.setAppCachePath(path.getPath());
		} else {

			webSettings.setAppCacheEnabled(false);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
	}
	
	/**
	 * Set by the host: interceptBack is called before each reload from the error page, and the
	 * other methods mirror load events.
	 */
	public interface Callback{
		boolean interceptBack();
		void onError(int errorCode, String failingUrl);
		void onProgress(int newProgress);
		void onPageFinished(String url);
	}
	
	/**
	 * Shared by both clients and the delayed runnable. Its declaration order matters because
	 * onProgressChanged compares ordinals.
	 */
	LoadState loadState = LoadState.START;

	enum LoadState {
		START, LOAD_THEME, LOAD_VIEW, ERROR, OVER
	}
	
}
