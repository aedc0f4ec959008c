/*
 * Lists the saved HTML test reports in the app's private files directory, newest first. Each entry
 * shows the file's modification date and time, plus the test group name taken from the file name
 * when there is one. onCreate wires the back button, sets the title and then builds the list.
 * Tapping an entry opens TestReportActivity with the file name, and when that screen reports a
 * deletion, doOnActivityResult builds the list again. onResume refreshes the top menu only when
 * the App singleton exists.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListAdapter;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

public class TestReportsListActivity extends WTGActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_reports_list);	

		initializeButtons();
		
		((TextView) findViewById(R.id.header_txt_title)).setText(R.string.MY_TEST_REPORTS);
		
		fillListItems();
	}
	
	private void initializeButtons() {
		findViewById(R.id.header_btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
	private void fillListItems() {
		ListView listView = (ListView) findViewById(R.id.list_test_reports);		
		ArrayList<WTGListItem> items = new ArrayList<WTGListItem>();
		
		File localDir= getFilesDir();
		// Only names that start with "Report_" and end with ".html" count as reports.
		// Arrays.asList wraps the returned array, so the sort below reorders it in place.
		List<File> reportFiles = Arrays.asList(localDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("Report_") && filename.endsWith(".html");
			}
		}));
		// newest reports first
		Collections.sort(reportFiles,new Comparator<File>() {
		    public int compare(File lhs, File rhs) {
		        // rhs is compared against lhs, so larger timestamps sort first: for files modified
		        // at 1000 ms and 2000 ms, compare(1000-file, 2000-file) is positive and the 2000
		        // ms file comes first.
		        return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
		    }
		});
		
		// One calendar and one default-locale date-time formatter are reused for every entry.
		GregorianCalendar calendar = new GregorianCalendar();
		DateFormat dateFormat = DateFormat.getDateTimeInstance();		

		for (File file : reportFiles) {
			calendar.setTimeInMillis(file.lastModified());
			String strTimestamp = dateFormat.format(calendar.getTime());
			// final so the click listener below can capture it and pass it as the "file_name"
			// extra.
			final String fileName = file.getName();
			// The split is on a literal dot, so "Report_x.Battery.html" gives three parts and
			// "Battery" becomes the second line. Any other number of dots shows only the
			// timestamp.
			String[] parts = fileName.split("[.]");
			if (parts.length==3) {
				String testGroupName = parts[1];
				strTimestamp=strTimestamp+"\n"+testGroupName;
			}
			TelekomListItem item = new TelekomListItem(R.drawable.selector_icon_test_report, strTimestamp, null, new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(TestReportsListActivity.this, TestReportActivity.class);
					intent.putExtra("file_name", fileName);
					startActivityForResult(intent, TestReportActivity.REQUEST_CODE);
				}
			});
			
			items.add(item);
		}
		
		listView.setAdapter(new WTGListAdapter(items));
		
		// The "no reports" text is visible only when no file matched.
		findViewById(R.id.txt_reports_list_no_reports).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void doOnActivityResult(int requestCode, int resultCode, Intent data) {
		// The list is rebuilt only when the report screen returns RESULT_REPORT_DELETED for this request. Any
		// other result leaves the list unchanged.
		if (TestReportActivity.REQUEST_CODE == requestCode
				&& TestReportActivity.RESULT_REPORT_DELETED == resultCode) {
			fillListItems();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Guarded because the App singleton may be null here.
		if (App.get()!= null)
		{
			App.get().initialiseTopMenu(this);
		}
	}
}
