/*
 * Turns an array of FTP listing entries into list rows. Each row shows the entry's name, its size
 * in bytes, its date and a folder icon for directories. The adapter keeps the array passed in by
 * reference and indexes it directly by row position.
 */
package app.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldaria.anwriter.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.net.ftp.FTPFile;

public class FileListAdapter extends ArrayAdapter<FTPFile> {
	private final Context context;
	private final FTPFile[] files;
	
	public FileListAdapter(Context context, FTPFile[] values) {
		super(context, R.layout.fileopenlistitem, values);
		this.context = context;
		this.files = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.fileopenlistitem, parent,
				false);
		TextView fileNameView = (TextView) rowView
				.findViewById(R.id.fileNameView);
		TextView fileDateView = (TextView) rowView
				.findViewById(R.id.fileDateView);
		TextView fileSizeView = (TextView) rowView
				.findViewById(R.id.fileSizeView);
		ImageView fileIconView = (ImageView) rowView
				.findViewById(R.id.fileIconView);
		// Reads from the constructor's array rather than from getItem, so position must lie within
		// that array's length.
		FTPFile f = files[position];
		fileNameView.setText(f.getName());
		fileSizeView.setText(String.valueOf(f.getSize()));
		// An entry whose date the listing parser could not read has no timestamp and no date.
		if (f.getTimestamp() != null) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(f.getTimestamp().getTimeInMillis());
			// Calendar months start at 0, hence the +1. The parts are not zero-padded, so month
			// index 2 and day 5 show as year.3.5.
			fileDateView.setText(gc.get(Calendar.YEAR) + "."
					+ (gc.get(Calendar.MONTH) + 1) + "."
					+ gc.get(Calendar.DAY_OF_MONTH));
		}

		if (f.isDirectory()) {
			fileIconView.setImageResource(R.drawable.ic_folder_white);
		} else {
			// Clearing the image leaves plain files and other entries without an icon.
			fileIconView.setImageDrawable(null);
		}
		return rowView;
	}
}
