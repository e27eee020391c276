package app.editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.seldaria.anwriter.MainActivityFree;
import com.seldaria.anwriter.R;

/**
 * Asks for consent to personalised ads. The answer is stored as "gdpr_consent", and
 * "gdpr_consent_dialog" marks the question as answered; then the activity applies it.
 */
public class GdprConsentDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.gdpr_title);
        builder.setMessage(R.string.gdpr_message);
        builder.setPositiveButton(R.string.gdpr_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                storeConsent(true);
            }
        });
        builder.setNegativeButton(R.string.gdpr_decline, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                storeConsent(false);
            }
        });
        return builder.create();
    }

    private void storeConsent(boolean consent) {
        PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit()
                .putBoolean("gdpr_consent", consent)
                .putBoolean("gdpr_consent_dialog", true)
                .commit();
        ((MainActivityFree) requireActivity()).applyUserConsent();
    }
}
