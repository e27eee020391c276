package app.editor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.seldaria.anwriter.R;

import java.nio.charset.Charset;

/**
 * Lists the available charsets. A pick is returned under FileBrowserActivity.codepageKey with
 * RESULT_OK; leaving with back returns RESULT_CANCELED.
 */
public class CharsetChooserActivity extends AppCompatActivity {

    protected int layoutId;
    protected ListView charsetList;

    protected void configureLayout() {
        layoutId = R.layout.codepageslist;
    }

    protected void onPrepareContent() {
        final String[] names = Charset.availableCharsets().keySet().toArray(new String[0]);
        charsetList = (ListView) findViewById(R.id.codepageListView);
        charsetList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        charsetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra(FileBrowserActivity.codepageKey, names[position]);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        configureLayout();
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        onPrepareContent();
    }
}
