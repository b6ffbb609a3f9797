/*
 * Shows one article of PdfArticleViewActivity in its own WebView with JavaScript on. The page
 * index comes from saved state or the "fragmentIdxARG" argument. syncPage loads only when
 * loadedIdx differs from the activity's fontSizeIndex, so a font-size change reloads the page and
 * a repeated sync does nothing. HTML articles load the URL from getArticleTitle; JSON articles are
 * drawn by the activity's renderer at that font-size index.
 */
package com.obnomex.pdf;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.media.ArticleHtmlMedia;
import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.Media;

public class PdfPageFragment extends Fragment {
    /**
     * Compared against the activity's fontSizeIndex, not against a page index.
     */
    protected int loadedIdx = -1; //Load WebView content on first display
    public int pageIdx = 0;
    public WebView webView;

    
    @Override
	public final void onDestroyView() {
    	super.onDestroyView();
    	
    	// The WebView is stopped and destroyed before the reference is dropped, so its resources
    	// go with the old view.
    	this.webView.stopLoading();
    	this.webView.destroy();
    	this.webView = null;
    	// The next view is a fresh WebView, so it must load on its first display.
    	this.loadedIdx = -1;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		//1. Check the current page
		if (bundle != null) {
			this.pageIdx = bundle.getInt("fragmentIdxARG");
		} else {
			this.pageIdx = getArguments().getInt("fragmentIdxARG");
		}

		//2. Create WebView
		this.webView = new WebView(getActivity());
		
		this.webView.getSettings().setJavaScriptEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			 // Scripts in file pages may not read content from other origins, even though
			 // JavaScript is on.
			 this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		//3. Load content
		syncPage();
	
		return this.webView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			this.pageIdx = savedInstanceState.getInt("fragmentIdxARG");
		}
	}


	protected final void syncPage() {
		//Get base activity
		PdfArticleViewActivity activity = (PdfArticleViewActivity) this.getActivity();
		if (activity == null)
			return;

	//Reload when the activity's setting changed since the last load
		if (this.loadedIdx != activity.fontSizeIndex) {
			loadPage(this.pageIdx);
		}
	}
    

    protected void loadPage(int pageIdx) {
    	try {
		   	//Get activity
		   	PdfArticleViewActivity activity = (PdfArticleViewActivity) this.getActivity();
		   	if ((this.webView == null) || (activity == null))
		   		return;
		
		   	Media article = activity.articles.get(pageIdx);
		    // loadedIdx is set before loading, so a failed load is not retried by later syncPage
		    // calls unless fontSizeIndex changes.
		    this.loadedIdx = activity.fontSizeIndex;
		    if (article instanceof ArticleHtmlMedia) {
		   	   	String url = activity.getArticleTitle(pageIdx);
		   	   	this.webView.loadUrl(url);
		    } else if (article instanceof ArticleJsonMedia) {
		    	activity.getRenderer().renderArticle((ArticleJsonMedia) article, this.webView, this.loadedIdx);
		    }
    	} catch (Throwable e) {
    		// A bad index or failed render is only printed, and the WebView keeps whatever it
    		// showed before.
    		e.printStackTrace();
    	}
    }
    
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//Save page index
		outState.putInt("fragmentIdxARG", this.pageIdx);
	}
	
	public final WebView getWebView() {
		return this.webView;
	}
}
