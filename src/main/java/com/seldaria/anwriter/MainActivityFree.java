/*
 * Editor activity of the free edition, which sends each open, save, FTP, help, settings and
 * preview action to the ad-carrying activity for that role and passes document and settings data
 * as intent extras. It also drives the ads. onPreCreate starts the ads SDK, whose completion
 * callback applies the stored consent and then loads an interstitial. onPrepareResult counts
 * results to decide when to show that interstitial or a one-time rate dialog. onStartup shows a
 * consent dialog until a preference marks it answered.
 */
package com.seldaria.anwriter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

import java.util.ArrayList;

import app.editor.Document;
import app.editor.FileBrowserActivity;
import app.editor.GdprConsentDialog;
import app.editor.SettingsWithAds;

public class MainActivityFree extends EditorActivity {

    /**
     * Stays null until SDK initialization reaches applyUserConsent, which is why onPrepareResult
     * checks for null; the instance's own listener then reloads it in place.
     */
    protected InterstitialAd interstitialAd;
    /**
     * Set to true from the SDK initialization callback.
     */
    protected boolean adsInitialized;

    @Override
    protected void onPrepareResult() {
        super.onPrepareResult();
        resultCount++;
        // every 31st call may show the rate dialog once, otherwise every 6th call shows an interstitial ad
        if (resultCount % 31 == 0 && !DocumentSettings.isRated && !DocumentSettings.rateDialogShown) {
            // Set before the dialog opens, so later multiples of 31 skip this branch and fall
            // through to the interstitial check.
            DocumentSettings.rateDialogShown = true;
            showRateDialog();
        } else if (resultCount % 6 == 0 && interstitialAd != null && interstitialAd.isLoaded()) {
            // isLoaded keeps an unfinished load from being shown. Example: count 30 reaches this
            // branch, and count 186, a multiple of both 6 and 31, reaches it only once the rate
            // dialog was already shown or the app is rated.
            interstitialAd.show();
        }
    }

    @Override
    protected void onOpenFtp() {
        // The current document supplies the preselected codepage, and the settings supply the
        // default charset, the directory history converted to a String array for the intent, and
        // all known extensions.
        Document doc = EditorActivity.getDocumentManager().getCurrentDocument();
        Intent fileIntent = new Intent(this, FTPOpenActivityFree.class);
        fileIntent.putExtra(FileBrowserActivity.codepageKey, doc.getCodepage());
        fileIntent.putExtra(FileBrowserActivity.defaultCodepageKey, EditorActivity.settings.getCharset());
        fileIntent.putExtra(FileBrowserActivity.dirsHistoryKey, EditorActivity.settings.getDirectories().toArray(new String[EditorActivity.settings.getDirectories().size()]));
        fileIntent.putExtra(FileBrowserActivity.extensionsKey, EditorActivity.settings.getAllExtensions());
        // SINGLE_TOP keeps a second copy from launching when the target activity is already on
        // top.
        fileIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(fileIntent, ftpOpenRequest);
    }

    @Override
    protected void onSaveFtp() {
        // Sends the same extras as onOpenFtp plus the document's file name and path and the last
        // save directory from settings.
        Document doc = EditorActivity.getDocumentManager().getCurrentDocument();
        Intent fileIntent = new Intent(this, FTPSaveActivityFree.class);
        fileIntent.putExtra(FileBrowserActivity.fileNameKey, doc.getFileName());
        fileIntent.putExtra(FileBrowserActivity.filePathKey, doc.getPath());
        fileIntent.putExtra(FileBrowserActivity.codepageKey, doc.getCodepage());
        fileIntent.putExtra(FileBrowserActivity.defaultCodepageKey, EditorActivity.settings.getCharset());
        fileIntent.putExtra(FileBrowserActivity.dirsHistoryKey, EditorActivity.settings.getDirectories().toArray(new String[EditorActivity.settings.getDirectories().size()]));
        fileIntent.putExtra(FileBrowserActivity.lastSaveDirKey, EditorActivity.settings.getCurrentPath());
        fileIntent.putExtra(FileBrowserActivity.extensionsKey, EditorActivity.settings.getAllExtensions());
        fileIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(fileIntent, ftpSaveRequest);
    }

    @Override
    public void saveDocumentAs(Document doc) {
        // The superclass hook runs before the free save screen is launched, and the result arrives
        // under saveAsRequest.
        super.saveDocumentAs(doc);
        Intent fileIntent = new Intent(this, FilesSaveActivityFree.class);
        fileIntent.putExtra(FileBrowserActivity.fileNameKey, doc.getFileName());
        fileIntent.putExtra(FileBrowserActivity.filePathKey, doc.getPath());
        fileIntent.putExtra(FileBrowserActivity.codepageKey, doc.getCodepage());
        fileIntent.putExtra(FileBrowserActivity.defaultCodepageKey, EditorActivity.settings.getCharset());
        fileIntent.putExtra(FileBrowserActivity.dirsHistoryKey, EditorActivity.settings.getDirectories().toArray(new String[EditorActivity.settings.getDirectories().size()]));
        fileIntent.putExtra(FileBrowserActivity.lastSaveDirKey, EditorActivity.settings.getCurrentPath());
        fileIntent.putExtra(FileBrowserActivity.extensionsKey, EditorActivity.settings.getAllExtensions());
        fileIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(fileIntent, saveAsRequest);
    }

    @Override
    public void onHelp() {
        super.onHelp();
        // The help result comes back under viewRequest, the same code that the HTML preview uses.
        Intent fileIntent = new Intent(this, HelpActivityFree.class);
        fileIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(fileIntent, viewRequest);
    }

    @Override
    public void onSettings() {
        // State is saved before leaving for settings; unlike onHelp, this method does not call the
        // superclass onSettings.
        saveState();
        Intent settingsIntent = new Intent(this, SettingsActivityFree.class);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(settingsIntent, settingsRequest);

    }

    @Override
    public void onPreviewHtml() {
        super.onPreviewHtml();
        // State is saved after the superclass hook and before either branch launches a preview.
        saveState();
        // A direct preview needs an active document that the manager still contains, and the path
        // extra is read from that document.
        if (EditorActivity.getDocumentManager().getActiveDocument() != null && EditorActivity.getDocumentManager().containsDocument(EditorActivity.getDocumentManager().getActiveDocument())) {
            Intent previewIntent = new Intent(this, PreviewHTMLActivityFree.class);
            previewIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            previewIntent.putExtra("filepath", EditorActivity.getDocumentManager().getActiveDocument().getPath());
            startActivityForResult(previewIntent, viewRequest);
        } else {
            // let the user pick one of the previewable documents
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.preview_dialog_head);
            // Rebuilt on each call and read again by the click listener, so the dialog's item
            // indexes map straight to its entries.
            documentList = new ArrayList<Document>();
            for (int i = 0; i < EditorActivity.getDocumentManager().getDocuments().size(); i++) {
                Document doc = EditorActivity.getDocumentManager().getDocuments().get(i);
                // Only documents whose syntaxIndex is 1 (html) are listed. With none, the dialog shows no
                // items.
                if (doc.parser.syntaxIndex == 1) {
                    documentList.add(doc);
                }
            }
            String[] list = new String[documentList.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = documentList.get(i).getFileName();
            }
            // Item 0 starts checked; a tap makes the chosen document current, launches the preview
            // with the active document's path, and then closes the dialog.
            builder.setSingleChoiceItems(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list), 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    EditorActivity.getDocumentManager().setCurrentDocument(documentList.get(item));
                    Intent intent = new Intent(MainActivityFree.this, PreviewHTMLActivityFree.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("filepath", EditorActivity.getDocumentManager().getActiveDocument().getPath());
                    startActivityForResult(intent, viewRequest);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.show();

        }
    }

    @Override
    public void onOpenFile() {
        Intent fileIntent = new Intent(this, FilesOpenActivityFree.class);
        // The name and path extras both carry the current directory, and both codepage extras
        // carry the settings charset, so no document value is passed when opening.
        fileIntent.putExtra(FileBrowserActivity.fileNameKey, EditorActivity.settings.getCurrentDir());
        fileIntent.putExtra(FileBrowserActivity.filePathKey, EditorActivity.settings.getCurrentDir());
        fileIntent.putExtra(FileBrowserActivity.codepageKey, EditorActivity.settings.getCharset());
        fileIntent.putExtra(FileBrowserActivity.defaultCodepageKey, EditorActivity.settings.getCharset());
        fileIntent.putExtra(FileBrowserActivity.dirsHistoryKey, EditorActivity.settings.getDirectories().toArray(new String[EditorActivity.settings.getDirectories().size()]));
        fileIntent.putExtra(FileBrowserActivity.extensionsKey, EditorActivity.settings.getAllExtensions());
        fileIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(fileIntent, openFileRequest);
    }

    @Override
    public void onStartup() {
        // Only the consent dialog is handled here, and the superclass onStartup is not called.
        if (!isGdprDialogAnswered()) {
            Log.d("anWriter:ads", "Consent dialog is about to show...");
            new GdprConsentDialog().show(getSupportFragmentManager(), "gdprdialog");
        }
    }

    /**
     * Each call builds a new ad object and replaces the field, and one AdRequest is built and
     * reused for the first load and every reload.
     */
    protected void loadInterstitialAd() {
        Log.d("anWriter:ads", "Preparing interstitial ad....");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setBlockId(getString(R.string.interstitial_ad_yandex_id));
        final AdRequest request = new AdRequest.Builder().build();
        interstitialAd.setInterstitialAdEventListener(new InterstitialAdEventListener() {
            @Override
            public void onAdLoaded() {
                Log.d("anWriter:ads", "Interstitial ad ready....");
            }

            // A failed load is only logged, and no reload is requested from here.
            @Override
            public void onAdFailedToLoad(AdRequestError error) {
                // Обработка события возникает, когда загрузка рекламы завершилась неудачей
                Log.d("anWriter:ads", "Interstitial ad failed to load....");

            }

            @Override
            public void onAdShown() {
                // Обработка события возникает, когда реклама показана
            }

            @Override

            public void onAdDismissed() {
                // Обработка события возникает, когда реклама закрыта, пользователь возвращается в приложение
                Log.d("anWriter:ads", "Loading interstitial ad after dissmiss.... ");
                // Reloading after dismissal keeps an ad ready for the next multiple of 6 in
                // onPrepareResult.
                interstitialAd.loadAd(request);
            }

            @Override
            public void onLeftApplication() {
                // Обработка события возникает, когда пользователь переходит в другое приложение
            }

            @Override
            public void onReturnedToApplication() {
                // Обработка события возникает, когда пользователь возвращается в приложение
                Log.d("anWriter:ads", "Loading interstitial ad after return.... ");
                // Coming back from another app also triggers a reload with the same request.
                interstitialAd.loadAd(request);
            }
        });
        interstitialAd.loadAd(request);

    }


    public void applyUserConsent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Consent defaults to false when the key is absent, and the interstitial is loaded only
        // after this value has been passed to the SDK.
        boolean hasUserConsent = prefs.getBoolean("gdpr_consent", false);
        MobileAds.setUserConsent(hasUserConsent);
        Log.d("anWriter:ads", "Consent updated:" + hasUserConsent);
        loadInterstitialAd();
    }

    private boolean isGdprDialogAnswered() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String SHOWED_KEY = "gdpr_consent_dialog";
        // The key defaults to false, so on a fresh install this returns false and onStartup shows
        // the dialog.
        boolean showed = prefs.getBoolean(SHOWED_KEY, false);
        return showed;
    }

    @Override
    protected void ensureDocumentManager() {
        // The static settings are created only while null, and later instances reuse them.
        if (EditorActivity.settings == null) {
            // getPreferences(MODE_PRIVATE) opens this activity's own preference file, which is
            // separate from the default shared preferences that hold the consent keys.
            EditorActivity.settings = new SettingsWithAds(getPreferences(MODE_PRIVATE), this);
        }
    }

    @Override
    protected void onPreCreate() {
        // Initialization finishes later through the listener, which sets adsInitialized and calls
        // applyUserConsent to load the first interstitial; until then interstitialAd is null and
        // onPrepareResult shows no ad.
        MobileAds.initialize(getApplicationContext(), new InitializationListener() {
            @Override
            public void onInitializationCompleted() {
                Log.d("anWriter:ads", "Ads SDK initialized");
                adsInitialized = true;
                applyUserConsent();
            }
        });
    }
}
