/*
 * Adapter that populateList uses to show each File in a fileopenlistitem row with its name, byte
 * length and modified date, plus a folder icon for directories.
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

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class FileOpenAdapter extends ArrayAdapter<File> {
	  private final Context context;
	  private final File[] files;

	  public FileOpenAdapter(Context context, File[] files) {
	    super(context, R.layout.fileopenlistitem, files);
	    this.context = context;
	    this.files = files;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Every call inflates a fresh row, and convertView is not reused.
	    View rowView = inflater.inflate(R.layout.fileopenlistitem, parent, false);
	    TextView fileDate = (TextView) rowView.findViewById(R.id.fileDateView);
	    TextView fileSize = (TextView) rowView.findViewById(R.id.fileSizeView);
	    TextView fileName = (TextView) rowView.findViewById(R.id.fileNameView);
	    ImageView iconView = (ImageView) rowView.findViewById(R.id.fileIconView);
	    
	    File currentFile = files[position];
         
	    fileName.setText(currentFile.getName());
	    	fileSize.setText(String.valueOf(currentFile.length()));
	    	GregorianCalendar date = new GregorianCalendar();
	    	date.setTimeInMillis(currentFile.lastModified());
	    	// Date text is year, month + 1 because Calendar months start at 0, and day, all
	    	// unpadded.
	    	fileDate.setText(date.get(Calendar.YEAR)+"."+(date.get(Calendar.MONTH)+1)+"."+date.get(Calendar.DAY_OF_MONTH));
	    	// Files get a cleared image, so only directories, the ".." entry included, show an
	    	// icon.
	    	if (currentFile.isDirectory()) {
	    		iconView.setImageResource(R.drawable.ic_folder_white);
	    	}
	    	else {
	    		iconView.setImageDrawable(null);
	    	}
	    
	    return rowView;
	  }

	}
