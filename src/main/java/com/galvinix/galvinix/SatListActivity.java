/*
 * Shows the application's shared satellite list in a swipe list and lets the user open, edit,
 * delete or add entries. A tap opens TpListActivity for that position. A long press on a user
 * entry shows a dialog with edit and delete buttons, while entries whose user field is 0 only show
 * a tip. Editing and adding happen in PopSatEditActivity, started with request code 2, and the
 * list refreshes when it returns. The list is changed in place and written back through
 * SatListSave when the activity is destroyed.
 */
package com.galvinix.galvinix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.galvinix.galvinix.SatFinderApp.SatInfo;

import java.util.List;

public class SatListActivity extends Activity {
    private static final String TAG = "SateliteList";
    /**
     * The same list object as SatFinderApp.app.satListData, so a removal here changes the
     * application's list directly.
     */
    private List<SatInfo> satListData = null;
    private SwipeMenuListView satList = null;
    SatListAdapter satListAdapter = null;

    AlertDialog dialog = null;
    /**
     * Position of the last long-pressed user entry, which the dialog's buttons act on. It stays -1
     * until the first long press.
     */
    int holdItemIdx = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sat_list);
        satList = (SwipeMenuListView) findViewById(R.id.sateliteList);
        satListData = SatFinderApp.app.satListData;
        Log.w(TAG, "sat count " + satListData.size());
        satListAdapter = new SatListAdapter();
        satList.setAdapter(satListAdapter);
        OnItemClickListener satListOnItemClickListener = new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(getApplicationContext(), TpListActivity.class);
                // The position is passed as a decimal string extra, not as an int extra.
                intent.putExtra("satIdx", Integer.toString(position));
                startActivityForResult(intent, 5);
            }
        };
        satList.setOnItemClickListener(satListOnItemClickListener);

        Builder builer = new Builder(this);
        builer.setPositiveButton(getResources().getString(R.string.strEdit), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), PopSatEditActivity.class);
                // Edits the entry chosen by the most recent long press, again passing the index as
                // a string.
                intent.putExtra("satIdx", Integer.toString(holdItemIdx));
                startActivityForResult(intent, 2);
            }

        });

        builer.setNegativeButton(getResources().getString(R.string.strDel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes by index, which shifts later entries up one place. The change reaches
                // storage only when onDestroy saves the list.
                satListData.remove(holdItemIdx);
                satListAdapter.notifyDataSetChanged();
            }

        });

        // One dialog is built once and reused. Its buttons read holdItemIdx when pressed, not when
        // the dialog is created.
        dialog = builer.create();

        OnItemLongClickListener satListOnItemLongClickListener = new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Entries with user == 0 cannot be edited or deleted. Returning true in both cases
                // consumes the long press, so no tap event follows it.
                if (satListData.get(position).user == 0) {
                    Toast.makeText(getApplicationContext(), R.string.strTipsCannotEditDdb, Toast.LENGTH_SHORT).show();
                } else {
                    holdItemIdx = position;
                    dialog.show();
                }
                return true;
            }

        };

        satList.setOnItemLongClickListener(satListOnItemLongClickListener);
    }

    class SatListAdapter extends BaseSwipListAdapter {

        @Override
        public int getCount() {
            return satListData.size();
        }

        @Override
        public SatInfo getItem(int position) {
            return satListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            public TextView name;
            public TextView longitude;
            public TextView direction;

            /**
             * The holder stores itself as the row's tag, so recycled rows skip the findViewById
             * lookups.
             */
            public ViewHolder(View view) {
                name = (TextView) view.findViewById(android.R.id.text1);
                longitude = (TextView) view.findViewById(R.id.text3);
                direction = (TextView) view.findViewById(R.id.text4);
                view.setTag(this);
            }
        }


        @Override
        public boolean getSwipEnableByPosition(int position) {
            return true;
        }

        /**
         * Inflates a row only when no recycled view is given, then always reads the holder back
         * from the tag and fills in the name, longitude and direction.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_sat_line1, null);
                holder = new ViewHolder(convertView);
            }

            holder = (ViewHolder) convertView.getTag();
            SatInfo item = getItem(position);
            holder.name.setText(item.name);
            holder.longitude.setText(item.getLongitude());
            holder.direction.setText(item.getDirection());
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "save sat list");
        Log.w(TAG, "sat count " + satListData.size());
        // Writes the list back, including deletions made through the dialog, which until now
        // existed only in memory.
        SatFinderApp.app.SatListSave(satListData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.sat_tp_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sat_tp_add) {
            Intent intent = new Intent(getApplicationContext(), PopSatEditActivity.class);
            // Adding uses the same editor as editing, but is started without a satIdx extra.
            startActivityForResult(intent, 2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "requsetCode " + requestCode + " resultCode " + resultCode);
        // Only request code 2 (edit or add) refreshes the list. Returning from TpListActivity with
        // code 5 leaves it as it is.
        if (2 == requestCode) {
            satListAdapter.notifyDataSetChanged();
        }
    }
}
