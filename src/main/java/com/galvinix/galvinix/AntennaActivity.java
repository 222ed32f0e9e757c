/*
 * Lets the user choose an LNB type, a 22k switch setting and a DiSEqC port. The choices start from
 * SatFinderApp.app.antennaSet and are written back to it. Three spinners are filled from
 * string-array resources. The LNB spinner's listener swaps the 22k spinner's list and sets its
 * value, so the 22k choice depends on the LNB choice. OK copies the three positions into
 * antennaSet, turns the LNB position into two frequencies through the nested Lnb class, posts them
 * as a six-byte MSG_ANTENNA_SET message and closes. Cancel closes after restoring only the 22k
 * value.
 */
package com.galvinix.galvinix;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

public class AntennaActivity extends Activity {

    private static final String TAG = "AntennaActivity";

    /**
     * These are fields because the LNB listener and the OK handler, both built later in onCreate,
     * read the spinners' selections, and the listener also swaps the 22k spinner's adapter.
     */
    private Spinner k22Spinner = null;
    private Spinner portSpinner = null;
    private Spinner lnbSpinner = null;
    String k22_list[]=null;
    /**
     * Both adapters come from sa_switch: k22Adapter holds every entry and k22Adapter2 all but the
     * last. The LNB listener switches between them.
     */
    ArrayAdapter<String> k22Adapter = null;
    ArrayAdapter<String> k22Adapter2 = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_antenna_set);

        // Cancel puts back the 22k setting that the LNB spinner below may change.
        final int k22 = SatFinderApp.app.antennaSet.k22;
        k22Spinner  = (Spinner)findViewById(R.id.idSpAntennaK22);
        k22Adapter  = new ArrayAdapter<String>(this, R.layout.item_normal);
        k22Adapter2 = new ArrayAdapter<String>(this, R.layout.item_normal);
        k22_list = this.getResources().getStringArray(R.array.sa_switch);
        int i = 0;

        for (i = 0; i < k22_list.length; i++) {
            k22Adapter.add(k22_list[i]);
        }

        // Stops one short, so the final sa_switch entry can only be chosen while k22Adapter is in
        // use.
        for (i = 0; i < k22_list.length - 1; i++) {
            k22Adapter2.add(k22_list[i]);
        }

        k22Spinner.setAdapter(k22Adapter);
        // The spinner position is stored directly as antennaSet.k22, so the order of sa_switch
        // defines the stored value.
        k22Spinner.setSelection(SatFinderApp.app.antennaSet.k22);

        lnbSpinner = (Spinner)findViewById(R.id.idSpAntennaLnbFreqValue);

        ArrayAdapter<String> lnbAdapter = new ArrayAdapter<String>(this, R.layout.item_normal);
        String lnb_list[] = this.getResources().getStringArray(R.array.sa_lnb_frq);

        for (i = 0; i < lnb_list.length; i++) {
            lnbAdapter.add(lnb_list[i]);
        }

        lnbSpinner.setAdapter(lnbAdapter);

        // For positions up to LNB_DOUBLE (0 to 2), the full list is shown, k22 is forced to index
        // 2 and the spinner is locked. For later types the shorter list is used, and a k22 of 2 is
        // reset to 0 and the spinner unlocked, since k22Adapter2 drops the final entry. Either way
        // the value is written straight into antennaSet before OK is pressed.
        lnbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position <= Lnb.LNB_DOUBLE) {
                    // Giving a spinner a new adapter resets its position, which is why
                    // setSelection follows each swap.
                    k22Spinner.setAdapter(k22Adapter);
                    SatFinderApp.app.antennaSet.k22 = 2;
                    k22Spinner.setSelection(SatFinderApp.app.antennaSet.k22);
                    k22Spinner.setEnabled(false);
                }
                else {
                    k22Spinner.setAdapter(k22Adapter2);
                    if (SatFinderApp.app.antennaSet.k22 == 2) {
                        SatFinderApp.app.antennaSet.k22 = 0;
                        k22Spinner.setEnabled(true);
                    }
                    k22Spinner.setSelection(SatFinderApp.app.antennaSet.k22);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        }
        );

        // The listener is attached before this selection, so the 22k rules above can apply to the
        // stored LNB type when the spinner reports it.
        lnbSpinner.setSelection(SatFinderApp.app.antennaSet.lnb_type);

        portSpinner = (Spinner)findViewById(R.id.diseqcValue);

        ArrayAdapter<String> portAdapter = new ArrayAdapter<String>(this, R.layout.item_normal);
        String port_list[] = this.getResources().getStringArray(R.array.sa_disq_port);

        for (i = 0; i < port_list.length; i++) {
            portAdapter.add(port_list[i]);
        }

        portSpinner.setAdapter(portAdapter);

        portSpinner.setSelection(SatFinderApp.app.antennaSet.diseqc_port);

        // OK saves and sends the current selections.
        View.OnClickListener btnOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                Log.w(TAG, "k22 check " + k22Spinner.getSelectedItemPosition());
                Log.w(TAG, "port sel " + portSpinner.getSelectedItemPosition());
                Log.w(TAG, "lnb sel " + lnbSpinner.getSelectedItemPosition());

                // Read at click time, after any listener changes, so what is saved matches what
                // the spinners show.
                SatFinderApp.app.antennaSet.k22 = k22Spinner.getSelectedItemPosition();
                SatFinderApp.app.antennaSet.lnb_type = lnbSpinner.getSelectedItemPosition();
                SatFinderApp.app.antennaSet.diseqc_port = portSpinner.getSelectedItemPosition();
                // The LNB spinner position doubles as an Lnb type constant, and type2lnb turns it
                // into the two frequencies.
                Lnb lnb = new Lnb();

                lnb.type = lnbSpinner.getSelectedItemPosition();
                lnb.type2lnb();

                /* LNB frequencies (big-endian), then 22k switch and DiSEqC port */
                byte []data = new byte[6];

                // Each frequency is split into a high and a low byte. For position 1
                // (LNB_UNIVERSAL), 9750 and 10700 give 0x26 0x16 0x29 0xCC. Every pair type2lnb
                // sets fits in 16 bits, the largest being 11300.
                data[0] = (byte) ((lnb.lnb1 >> 8) & 0xff);
                data[1] = (byte) (lnb.lnb1 & 0xff);
                data[2] = (byte) ((lnb.lnb2 >> 8) & 0xff);
                data[3] = (byte) (lnb.lnb2 & 0xff);
                // Spinner positions are sent as single bytes.
                data[4] = (byte)SatFinderApp.app.antennaSet.k22;
                data[5] = (byte)SatFinderApp.app.antennaSet.diseqc_port;

                SatMsgManager.SatMsg msg = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_ANTENNA_SET, data);
                msg.read = false;
                SatFinderApp.app.satMsgManager.postMsg(0, msg);

                finish();
            }
        };

        ImageButton btn = (ImageButton)findViewById(R.id.idImgBtnAntennaOk);

        btn.setOnClickListener(btnOnClickListener);

        btn = (ImageButton)findViewById(R.id.idImgBtnAntennaCancel);

        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only k22 is restored, because the LNB listener is the only code here that writes
                // antennaSet before OK.
                SatFinderApp.app.antennaSet.k22 = k22;
                finish();
            }
        });
    }

    /* LNB settings */
    public static class Lnb {
        /**
         * The OK handler assigns the selected LNB spinner position to type directly, so these
         * constants line up with spinner positions. type2lnb covers 0 to 14.
         */
        static final int LNB_SINGLE		= (0);
        static final int LNB_UNIVERSAL		= (1);
        static final int LNB_DOUBLE		= (2);
        static final int LNB_CVIEW		= (3);
        static final int LNB_CVIEW_REVERSE	= (4);
        static final int LNB_CVIEW_FOR2BND	= (5);
        static final int LNB_C2VIEW_FOR1BND	= (6);
        static final int LNB_C3VIEW_FOR1BND	= (7);
        static final int LNB_KU_SINGLE		= (8);
        static final int LNB_CUSTOM9750_10000 = (9);
        static final int LNB_CUSTOM9750_10600 = (10);
        static final int LNB_CUSTOM9750_10700 = (11);
        static final int LNB_CUSTOM9750_10750 = (12);
        static final int LNB_CUSTOM11250      = (13);
        static final int LNB_CUSTOM11300      = (14);

        /**
         * type is the input of type2lnb and the output of lnb2type; lnb1 and lnb2 work the other
         * way round.
         */
        public int type = 0;
        public int lnb1 = 0;
        public int lnb2 = 0;

        /**
         * Sets lnb1 and lnb2 from type by a fixed table. For a type outside 0 to 14, both keep
         * their previous values, which are 0 on a new Lnb. From LNB_CVIEW_FOR2BND on, both fields
         * get the same value.
         */
        public void type2lnb()
        {
            if (type == LNB_SINGLE) {
                lnb1 = 9750;
                lnb2 = 10600;
            }
            else if (type == LNB_UNIVERSAL) {
                lnb1 = 9750;
                lnb2 = 10700;
            }
            else if (type == LNB_DOUBLE) {
                lnb1 = 9750;
                lnb2 = 10750;
            }
            else if (type == LNB_CVIEW) {
                lnb1 = 5150;
                lnb2 = 5750;
            }
            else if (type == LNB_CVIEW_REVERSE) {
                lnb1 = 5750;
                lnb2 = 5150;
            }
            else if (type == LNB_CVIEW_FOR2BND) {
                lnb1 = 5150;
                lnb2 = 5150;
            }
            else if (type == LNB_C2VIEW_FOR1BND) {
                lnb1 = 5750;
                lnb2 = 5750;
            }
            else if (type == LNB_C3VIEW_FOR1BND) {
                lnb1 = 5950;
                lnb2 = 5950;
            }
            else if (type == LNB_KU_SINGLE) {
                lnb1 = 9750;
                lnb2 = 9750;
            }
            else if (type == LNB_CUSTOM9750_10000) {
                lnb1 = 10000;
                lnb2 = 10000;
            }
            else if (type == LNB_CUSTOM9750_10600) {
                lnb1 = 10600;
                lnb2 = 10600;
            }
            else if (type == LNB_CUSTOM9750_10700) {
                lnb1 = 10700;
                lnb2 = 10700;
            }
            else if (type == LNB_CUSTOM9750_10750) {
                lnb1 = 10750;
                lnb2 = 10750;
            }
            else if (type == LNB_CUSTOM11250) {
                lnb1 = 11250;
                lnb2 = 11250;
            }
            else if (type == LNB_CUSTOM11300) {
                lnb1 = 11300;
                lnb2 = 11300;
            }
        }

        /**
         * Inverse of type2lnb. All fifteen pairs are distinct, so a pair produced by type2lnb maps
         * back to its type, and a pair not in the table leaves type unchanged. Field order
         * matters: 5150/5750 gives LNB_CVIEW, but 5750/5150 gives LNB_CVIEW_REVERSE.
         */
        public void lnb2type()
        {
            if (lnb1 == 9750 && lnb2 == 10600) {
                type = LNB_SINGLE;
            }
            else if (lnb1 == 9750 && lnb2 == 10700) {
                type = LNB_UNIVERSAL;
            }
            else if (lnb1 == 9750 && lnb2 == 10750) {
                type = LNB_DOUBLE;
            }
            else if (lnb1 == 5150 && lnb2 == 5750) {
                type = LNB_CVIEW;
            }
            else if (lnb1 == 5750 && lnb2 == 5150) {
                type = LNB_CVIEW_REVERSE;
            }
            else if (lnb1 == 5150 && lnb2 == 5150) {
                type = LNB_CVIEW_FOR2BND;
            }
            else if (lnb1 == 5750 && lnb2 == 5750) {
                type = LNB_C2VIEW_FOR1BND;
            }
            else if (lnb1 == 5950 && lnb2 == 5950) {
                type = LNB_C3VIEW_FOR1BND;
            }
            else if (lnb1 == 9750 && lnb2 == 9750) {
                type = LNB_KU_SINGLE;
            }
            else if (lnb1 == 10000 && lnb2 == 10000) {
                type = LNB_CUSTOM9750_10000;
            }
            else if (lnb1 == 10600 && lnb2 == 10600) {
                type = LNB_CUSTOM9750_10600;
            }
            else if (lnb1 == 10700 && lnb2 == 10700) {
                type = LNB_CUSTOM9750_10700;
            }
            else if (lnb1 == 10750 && lnb2 == 10750) {
                type = LNB_CUSTOM9750_10750;
            }
            else if (lnb1 == 11250 && lnb2 == 11250) {
                type = LNB_CUSTOM11250;
            }
            else if (lnb1 == 11300 && lnb2 == 11300) {
                type = LNB_CUSTOM11300;
            }
        }
    }
}
