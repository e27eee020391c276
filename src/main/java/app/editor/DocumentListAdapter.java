package app.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldaria.anwriter.EditorActivity;

/**
 * The drawer list of open documents: the file name, with " *" while it has unsaved changes; the
 * current document is highlighted.
 */
public class DocumentListAdapter extends BaseAdapter {
    private final Context context;
    private final Document[] documents;

    public DocumentListAdapter(Context context, Document[] documents) {
        this.context = context;
        this.documents = documents;
    }

    @Override
    public int getCount() {
        return documents.length;
    }

    @Override
    public Object getItem(int position) {
        return documents[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        Document doc = documents[position];
        view.setText(doc.isSaved() ? doc.getFileName() : doc.getFileName() + " *");
        view.setBackgroundColor(position == EditorActivity.getDocumentManager().getCurrentIndex() ? Color.DKGRAY : Color.TRANSPARENT);
        return view;
    }
}
