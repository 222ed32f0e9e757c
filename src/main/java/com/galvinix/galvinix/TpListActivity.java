/*
 * Lists the transponders of one satellite and lets the user add, edit or delete them. The
 * satellite is chosen by the "satIdx" string extra as an index into SatFinderApp.app.satListData.
 * The list shown is the satellite's own tpListData, so deletions here change the app's shared data
 * directly. A long press on a user entry remembers its index and opens an Edit/Delete dialog. Edit
 * and the menu's add action both start PopTpEditActivity with request code 3, and the returning
 * result refreshes the list.
 */
package com.galvinix.galvinix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.List;

public class TpListActivity extends Activity {
    private static final String TAG = "TpList"; //log tag
    private List<SatFinderApp.TpInfo> tpListData = null;
    private SwipeMenuListView tpList = null;
    private TpListAdapter tpListAdapter = null;
    private int satIdx = 0;
    /**
     * Row index from the last long press, -1 before any; the dialog buttons read it.
     */
    private int holdItemIdx = -1;
    private AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tp_list);

        tpList = (SwipeMenuListView) findViewById(R.id.tpEditList);
        // The extra arrives as a decimal string; a missing or non-numeric value throws here.
        satIdx = Integer.valueOf(getIntent().getStringExtra("satIdx"));
        SatFinderApp.SatInfo sat = SatFinderApp.app.satListData.get(satIdx);
        tpListData = sat.tpListData;

        Log.w(TAG, "tp count " + tpListData.size());

        tpListAdapter = new TpListAdapter();
        tpList.setAdapter(tpListAdapter);

        /*create edit/delete dialog*/
        AlertDialog.Builder builer = new AlertDialog.Builder(this);
        builer.setPositiveButton(getResources().getString(R.string.strEdit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), PopTpEditActivity.class);
                intent.putExtra("satIdx", Integer.toString(satIdx));
                // The index is passed as a string, like satIdx. The menu's add action passes no
                // tpIdx, only satIdx.
                intent.putExtra("tpIdx", Integer.toString(holdItemIdx));
                startActivityForResult(intent, 3);
            }
        });

        builer.setNegativeButton(getResources().getString(R.string.strDel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes by position with List.remove(int), then refreshes the rows.
                tpListData.remove(holdItemIdx);
                tpListAdapter.notifyDataSetChanged();
            }
        });

        dialog = builer.create();

        tpList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (tpListData.get(position).user == 0) {
                    // inner system favorite tps can not be deleted or edited
                    Toast.makeText(getApplicationContext(), R.string.strTipsCannotEditDdb, Toast.LENGTH_SHORT).show();
                } else {
                    holdItemIdx = position;
                    dialog.show();
                }
                return true;    // true:just handle long press
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sat_tp_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_sat_tp_add) {
            Intent intent = new Intent(getApplicationContext(), PopTpEditActivity.class);
            intent.putExtra("satIdx", Integer.toString(satIdx));
            // Uses the same request code as edit, so onActivityResult refreshes for both.
            startActivityForResult(intent, 3);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "requsetCode " + requestCode + " resultCode " + resultCode);
        switch (requestCode) {
            default:
                break;
            case 3:
                // Refreshes on any resultCode, so a cancelled edit also redraws.
                tpListAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Counts and items follow tpListData live, so after changing the list callers only need
     * notifyDataSetChanged.
     */
    class TpListAdapter extends BaseSwipListAdapter {

        @Override
        public int getCount() {
            return tpListData.size();
        }

        @Override
        public SatFinderApp.TpInfo getItem(int position) {
            return tpListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_tp_info, null);
                // A fresh row gets a ViewHolder that stores itself as the view's tag, so the
                // getTag below works for both new and recycled rows.
                holder = new ViewHolder(convertView);
            }
            holder = (ViewHolder) convertView.getTag();
            SatFinderApp.TpInfo item = getItem(position);
            holder.frq.setText(item.getFrq());
            holder.sym.setText(item.getSym());
            holder.pol.setText(item.getPol());
            return convertView;
        }

        @Override
        public boolean getSwipEnableByPosition(int position) {
            // Swipe menus are allowed on every row.
            return true;
        }

        class ViewHolder {
            public TextView frq;
            public TextView sym;
            public TextView pol;

            public ViewHolder(View view) {
                frq = (TextView) view.findViewById(R.id.text1);
                sym = (TextView) view.findViewById(R.id.text2);
                pol = (TextView) view.findViewById(R.id.text3);
                // Tagging the view lets getView reuse these lookups when the row is recycled.
                view.setTag(this);
            }
        }

    }
}
