/*
 * Shows a fixed, ordered set of help pages from the app's assets in a WebView, with previous/next
 * buttons and an "n/total" counter. onCreate builds the layout and enables JavaScript in the
 * WebView. It exposes a PageNumBridge to page scripts under the name "Android", then loads page 1.
 * Button clicks move currentPage, reload the page and refresh the controls. Page scripts can also
 * report a page number through the bridge, which updates the counter and buttons without loading
 * anything. currentPage is 1-based and always paired with pageCount, the length of helpPages.
 */
package app.editor;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.seldaria.anwriter.R;

public class HelpActivity extends AppCompatActivity
	implements View.OnClickListener
{
	protected ListView filesList;
	protected LinearLayout drawerLayout;
	protected int layoutId;
	
	protected WebView webView;
	
	protected ImageButton prevButton;
	protected ImageButton nextButton;
	protected TextView pagesCountView;
	
	/**
	 * Each entry is a string resource holding an asset path under android_asset, and the array
	 * order defines the page numbers shown to the user.
	 */
	protected int[] helpPages = new int[]
	{
			R.string.help_page_1,
			R.string.help_page_2,
			R.string.help_page_3,
			R.string.help_page_4,
			R.string.help_page_5,
			R.string.help_page_6
	};
	
	protected int pageCount;
	protected int currentPage;
	
	private void loadPage()
	{
		// currentPage is 1-based, so page 1 reads helpPages[0]; a value outside 1..pageCount would
		// throw ArrayIndexOutOfBoundsException here.
		webView.loadUrl("file:///android_asset/"+getString(helpPages[currentPage-1]));
		// The client is replaced on every load. Loading the URL into the same view and returning
		// true keeps links followed inside this WebView.
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
			    view.loadUrl(url);
			    return true;
			}
		});
		
	}
	
	private void showPreviousPage()
	{
		currentPage--;
		loadPage();
		updateControls();
	}

	private void showNextPage()
	{
		currentPage++;
		loadPage();
		updateControls();		
	}
	
	public void updateControls()
	{
		pagesCountView.setText(currentPage+"/"+pageCount);
		
		// The buttons are disabled at either end, and onClick repeats the same bounds check, so
		// currentPage stays within 1..pageCount through the buttons.
		if(currentPage>=pageCount) nextButton.setEnabled(false);
		else nextButton.setEnabled(true);
		
		if(currentPage<=1) prevButton.setEnabled(false);
		else prevButton.setEnabled(true);
		
	}
	
	public class PageNumBridge
	{
		HelpActivity activity;
		
		public PageNumBridge(HelpActivity activity)
		{ this.activity = activity; }
		
		@JavascriptInterface
	    public void changePageNum(final int pageNum)
		{
			// Both the view updates and the write to currentPage are posted to the UI thread,
			// where the button handlers also read currentPage.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
			    	currentPage = pageNum;
	    			updateControls();
				}
			});
	    }
	}	
	
	protected void configureBeforeLayout()
	{
		// Called in onCreate before setContentView, so a subclass can override it to pick a
		// different layout.
		layoutId = R.layout.help;
	}

	protected void initLayoutViews()
	{
		filesList = (ListView)findViewById(R.id.files_list);
		
		prevButton = (ImageButton)findViewById(R.id.prevHelpButton);
		prevButton.setOnClickListener(this);
		nextButton = (ImageButton)findViewById(R.id.nextHelpButton);
		nextButton.setOnClickListener(this);
		
		pagesCountView = (TextView)findViewById(R.id.pagesCountView);
		
		
		drawerLayout = (LinearLayout)findViewById(R.id.drawer_layout);
	}

	@Override
	public void onClick(View v)
	{
		if(v == prevButton)
		{
			if(currentPage>1)
			{
				showPreviousPage();
			}
		}
			
		else if(v == nextButton)
		{
			if(currentPage<pageCount)
			{
				showNextPage();
			}
		}			
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		super.onCreate(savedInstanceState);		
		configureBeforeLayout();		
		setContentView(layoutId);
				
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
		
		initLayoutViews();
		
        webView = (WebView)findViewById(R.id.mainWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PageNumBridge(this), "Android");
        
        try
        {
        	// Any Throwable from this setting is ignored and setup continues.
        	webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        catch (Throwable e) {}
        
        
        webView.setWebChromeClient(new WebChromeClient()
        {
           @Override
           public boolean onConsoleMessage(ConsoleMessage consoleMessage)
           {             	   
        	   // Script console messages go to ConsoleLogger instead of the default log; returning
        	   // true marks them as handled.
        	   ConsoleLogger.getInstance().log("JS ERRor:"+consoleMessage.message()+"\nline:"+consoleMessage.lineNumber()+"\nof:"+consoleMessage.sourceId());
        	   return true;
           }
        });
        
        pageCount = helpPages.length;
        currentPage = 1;
		loadPage();
		updateControls();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Any menu item, including Up, closes the help screen.
		finish();
		return super.onOptionsItemSelected(item);
	}

}
