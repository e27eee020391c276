/*
 * Shows the active editor document as a web page: onCreate loads its text into a script-enabled
 * WebView with the document's path as base, so relative links and resources resolve beside the
 * file, and clicked links stay inside the view. Script console messages collect in a static list
 * that the console dialog, opened from the menu, reads as a snapshot. Subclasses hook in through
 * onBeforeCreate, before any view lookup, and onPreviewLoaded, after loading is requested.
 */
package app.editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.seldaria.anwriter.DocumentSettings;
import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.R;

import java.util.ArrayList;
import java.util.List;

public class PreviewActivity extends AppCompatActivity
{
	/**
	 * Static so the nested ConsoleDialog can read it; shared by all instances and emptied on each
	 * onCreate.
	 */
	protected static List<String> consoleMessages = new ArrayList<>();
	protected WebView webView;

	protected void onPreviewLoaded()
	{
	}

	/**
	 * Runs after the base onCreate and before the WebView is looked up.
	 */
	protected void onBeforeCreate()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		onBeforeCreate();

		consoleMessages.clear();
		webView = (WebView) findViewById(R.id.previewhtmlWebView);
		webView.getSettings().setDomStorageEnabled(true);
		webView.clearCache(true);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		Intent intent = getIntent();
		String filePath = intent.getStringExtra("filepath");
		webView.getSettings().setJavaScriptEnabled(true);
		try
		{
			// Older platform versions lack these setters; the resulting error is swallowed so the
			// preview still loads.
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
		} 
		catch (Throwable et)
		{
		}
		webView.setWebChromeClient(new WebChromeClient()
			{
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage)
				{
					consoleMessages.add(consoleMessage.message() + "\nline:" + consoleMessage.lineNumber() + " of:" + consoleMessage.sourceId());
					return true;
				}
			});
		try
		{
			Document doc=EditorActivity.getDocumentManager().getActiveDocument();
			String s=doc.getText();
			webView.loadDataWithBaseURL("file://" + doc.getPath(), s, null, doc.getCodepage(), null);
			webView.setWebViewClient(new WebViewClient()
				{
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						// Loading the URL here and returning true keeps every clicked link inside
						// the preview.
						view.loadUrl(url);
						return true;
					}
				});
		} 
		catch (Exception ex)
		{
			Intent res=new Intent();
			// Any failure reading the active document ends the preview with a cancelled result.
			setResult(RESULT_CANCELED, res);
			finish();
		}
		
		onPreviewLoaded();
		// Cleared before showing, so later previews skip the warning while the flag stays false.
		if (DocumentSettings.showPreviewWarning)
		{
			DocumentSettings.showPreviewWarning = false;
			PreviewActivity.PreviewWarningDialog dlg=new PreviewActivity.PreviewWarningDialog();
			dlg.show(this.getSupportFragmentManager(), "");
		}
	}

	/**
	 * Copies the list when built, so messages logged while it is open show only after reopening;
	 * the count is appended to the label text.
	 */
	public static class ConsoleDialog extends DialogFragment
	{
		ListView consoleList;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.console_header);
			LinearLayout consoleLayout=(LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.webconsole, null);
			builder.setView(consoleLayout);
			builder.setPositiveButton(R.string.close_button, null);
			requireActivity();

			consoleList = (ListView) consoleLayout.findViewById(R.id.webconsoleListView);
			consoleList.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, consoleMessages.toArray(new String[consoleMessages.size()])));
			TextView itemCountView = (TextView) consoleLayout.findViewById(R.id.webconsoleItems);
			itemCountView.setText(getString(R.string.console_items) + consoleMessages.size());

			return builder.create();
		}
	}

	public static class PreviewWarningDialog extends DialogFragment
	{

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.preview_warning);
			builder.setTitle(R.string.preview_warning_title);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dismiss();
                    }
                });

			return builder.create();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.web_preview_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Both branches still pass the item to the base class and return its result.
		if (item.getItemId() == android.R.id.home)
		{
			Intent res=new Intent();
			setResult(RESULT_CANCELED, res);
			finish();
		} 
		else if (item.getItemId() == R.id.console_item)
		{
			ConsoleDialog dlg=new ConsoleDialog();
			dlg.show(this.getSupportFragmentManager(), "");
		}
		return super.onOptionsItemSelected(item);
	}
}
