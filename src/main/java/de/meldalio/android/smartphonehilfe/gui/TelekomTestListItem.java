/*
 * Builds one row of a test list: an inflated view with the test's title, status image, icon,
 * progress bar and checkbox, plus a click listener. The layout and icon are chosen once, in the
 * constructor, from the first selected diagnostics group. getView then always returns that same
 * view. The widget fields are public, so callers can change status, progress and checkbox on the
 * row directly.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.utils.gfx.GFXUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;

public class TelekomTestListItem extends WTGListItem {
     
    /**
     * Built once in the constructor and never recreated.
     */
    private View view;
    public TextView txtTitle;
    public TextView txtDescription;
    public ImageView imgStatus;
    public ImageView imgForTest;
    public ProgressBar progressBar;
    public CheckBox checkBox;
    public Test test;
    
    private View.OnClickListener onClickListener;
    
    public TelekomTestListItem(Test test, View.OnClickListener onClickListener) {
      
        this.test = test;
        // Must be assigned before buildView, which attaches it to the new view.
        this.onClickListener = onClickListener;
        
        buildView();
    }

    private void buildView() {
        LayoutInflater inflater = (LayoutInflater) App.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A group id of 7 gets the alternate layout with an icon and an arrow. Any other id gets
        // the plain layout on a white background.
        if (DiagnosticsModel.get().getFirstSelectedGroup().getIdaId() == 7) {
            view = inflater.inflate(R.layout.telekom_security_test_item, null);
        } else {
            view = inflater.inflate(R.layout.telekom_test_item, null);
            view.setBackgroundColor(App.get().getResources().getColor(R.color.white));
        }
        
        imgStatus = (ImageView)view.findViewById(R.id.img_test_status);
        // Status image and description start invisible, and progress bar and checkbox start gone.
        // Callers must make them visible when needed.
        imgStatus.setVisibility(View.INVISIBLE);
        imgForTest = (ImageView) view.findViewById(R.id.img_test_icon);
        txtTitle = (TextView)view.findViewById(R.id.txt_test_item_title);
        txtDescription = (TextView)view.findViewById(R.id.txt_test_item_desc);
        txtDescription.setVisibility(View.INVISIBLE);
        txtTitle.setText(test.getTitle());
        
        if (DiagnosticsModel.get().getFirstSelectedGroup().getIdaId() == 7) {
            imgForTest.setVisibility(View.VISIBLE);
            imgStatus.setVisibility(View.VISIBLE);
            imgStatus.setImageResource(R.drawable.selector_arrow);
            // The icon is picked by comparing the displayed title with localized string resources.
            // A title matching none of them keeps whatever image the layout defines.
            if (txtTitle.getText().equals(App.get().getString(R.string.TEST_SECURITY_COMMUNICATION_TITLE))) {
                imgForTest.setImageResource(R.drawable.selector_security_test_comm );
            } else if (txtTitle.getText().equals(App.get().getString(R.string.TEST_SECURITY_DATA_TITLE))) {
                imgForTest.setImageResource(R.drawable.selector_security_test_data);
            } else if (txtTitle.getText().equals(App.get().getString(R.string.TEST_SECURITY_APPS_TITLE))) {
                imgForTest.setImageResource(R.drawable.selector_security_test_apps);
            } else if (txtTitle.getText().equals(App.get().getString(R.string.TEST_SECURITY_INFOS_TITLE))) {
                imgForTest.setImageResource(R.drawable.selector_security_test_advisor);
            }
        } else {
            imgForTest.setVisibility(View.GONE);
        }
        
        progressBar = (ProgressBar)view.findViewById(R.id.progress_test);
        progressBar.setVisibility(View.GONE);
        checkBox = (CheckBox)view.findViewById(R.id.checkbox_test);
        checkBox.setVisibility(View.GONE);
        
        view.setOnClickListener(onClickListener);
        
        // Runs after all texts are set, so every text view in the row gets the app fonts.
        GUIUtils.applyFontsToViewHierarchy(view);
        setViewHeight();        
    }

    private void setViewHeight() {
        // Height comes from App's dp setting, converted to pixels for the current screen. The row
        // spans the full width.
        int minHeightPx = GFXUtils.convertDpToPixels(App.get().listViewEntryHeightDp);        
        // AbsListView params size the row for a list-type parent.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, minHeightPx);
        view.setLayoutParams(params);
    }
        
    @Override
    public View getView(View convertView, int position) {
        // convertView and position are ignored. The prebuilt view is always returned, so each item
        // owns exactly one view.
        return view;
    }
    
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // Replaces the listener on the already built view, not just the stored field.
        this.onClickListener = onClickListener;
        view.setOnClickListener(this.onClickListener);
    }
}
