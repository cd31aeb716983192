/*
 * Lists the basic tutorials and returns the picked tutorial's id to the caller as the activity
 * result. Row positions map to tutorial ids by adding firstBasicHelpID, both when choosing rows to
 * hide and when reporting a click. The help_list_basics array must therefore follow the
 * TutorialManager id order from TUTO_BLOCKS on. Scientific-only tutorials, and the orientation
 * tutorial on tablets, are hidden but keep their positions.
 */
package com.ralmedor.blockcalculator;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HelpListActivity extends ListActivity {
    private static int firstBasicHelpID = TutorialManager.TUTO_BLOCKS;
    /**
     * Tutorial ids, not row positions, of the rows to hide.
     */
    private List<Integer> hiddenItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Hidden items are shown as an invisible, zero-height view
                View item;
                // The row's tutorial id is firstBasicHelpID plus its position.
                if (hiddenItems.contains(firstBasicHelpID + position)) {
                    TextView tv = new TextView(getContext());
                    tv.setVisibility(View.GONE);
                    tv.setHeight(0);
                    item = tv;
                } else {
                    // A recycled hidden row would stay hidden, so a new row is made instead.
                    if (convertView != null && convertView.getVisibility() == View.GONE) convertView = null;
                    item = super.getView(position, convertView, parent);
                }
                return item;
            }
        };
        listAdapter.addAll(getResources().getStringArray(R.array.help_list_basics));

        setListAdapter(listAdapter);
        setTitle(R.string.helplist_title);
        // Filled after setListAdapter; getView reads the list each time it builds a row, so these
        // entries apply to the rows drawn afterwards.
        if (!SettingsActivity.scientificMode) {
            hiddenItems.add(TutorialManager.TUTO_VARIABLES);
            hiddenItems.add(TutorialManager.TUTO_FUNCTIONS);
            hiddenItems.add(TutorialManager.TUTO_MEMO);
            hiddenItems.add(TutorialManager.TUTO_COMPOPTS);
        }
        if (StylesBank.modeUI == StylesBank.UImode.TABLET_LANDSCAPE ||
                StylesBank.modeUI == StylesBank.UImode.TABLET_PORTRAIT) {
            hiddenItems.add(TutorialManager.TUTO_PORTLAND);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The result code is the tutorial id, e.g. position 0 yields TUTO_BLOCKS.
        setResult(firstBasicHelpID + position);
        finish();
    }

    // Ad hoc maintenance of proper sequence as per help_list_basics
    public static String getTutorialTitle(Context context, int id) {
        // An id below TUTO_BLOCKS or past the array's end gives the default tutorial title.
        int i = id - firstBasicHelpID;
        String[] res = context.getResources().getStringArray(R.array.help_list_basics);
        return (i >= 0 && i < res.length) ?
                        res[i] : context.getResources().getString(R.string.default_tutorial_title);
    }

    @Override
    public ListView getListView(){
        return super.getListView();
    }
}
