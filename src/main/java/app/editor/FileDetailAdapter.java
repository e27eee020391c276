/*
 * Adapter that shows each File in a filelistitem row with its name, byte length, modified date and
 * absolute path. It reuses recycled rows through a ViewHolder stored as the view's tag.
 */
package app.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldaria.anwriter.R;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class FileDetailAdapter extends ArrayAdapter<File> {
	  private final Context context;
	  private final File[] files;

	  public FileDetailAdapter(Context context, File[] files) {
	    super(context, R.layout.filelistitem, files);
	    this.context = context;
	    this.files = files;
	  }

	  /**
	   * Holds the row's four TextViews so that a recycled row skips findViewById.
	   */
	  static class ViewHolder {
		    public TextView fileDate;
		    public TextView fileSize;
		    public TextView fileName;
		    public TextView filePath;
		  }
	 
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  ViewHolder viewHolder;
		    // A row is inflated and tagged only when no recycled one is given. Either way the
		    // holder is read back from the tag below.
		    if (convertView == null) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    convertView = inflater.inflate(R.layout.filelistitem, parent, false);
	    
	    viewHolder = new ViewHolder();
	    viewHolder.fileName = (TextView) convertView.findViewById(R.id.fileNameView);
	    viewHolder.fileDate = (TextView) convertView.findViewById(R.id.fileDateView);
	    viewHolder.fileSize = (TextView) convertView.findViewById(R.id.fileSizeView);
	    viewHolder.filePath = (TextView) convertView.findViewById(R.id.filePathView);
	    convertView.setTag(viewHolder);
		    } 
	    
	    viewHolder = (ViewHolder) convertView.getTag();
	    
	    File currentFile = files[position];
         
	    viewHolder.fileName.setText(currentFile.getName());
	    // File.length() gives the size in bytes, shown as a plain number.
	    viewHolder.fileSize.setText(String.valueOf(currentFile.length()));
	    GregorianCalendar date = new GregorianCalendar();
	    date.setTimeInMillis(currentFile.lastModified());
	    // Calendar months start at 0, hence the +1. The default time zone applies, and the fields
	    // are not zero padded, so month index 0 and day 5 print as "1.5" after the year.
	    viewHolder.fileDate.setText(date.get(Calendar.YEAR)+"."+(date.get(Calendar.MONTH)+1)+"."+date.get(Calendar.DAY_OF_MONTH));
        viewHolder.filePath.setText(currentFile.getAbsolutePath());
	    
	    return convertView;
	  }

	}
