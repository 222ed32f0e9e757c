/*
 * Holds, in one Application object reached through the static app field, the satellite and TP
 * database, the current selection, the settings and the meter links that every screen shares.
 * onCreate reads the settings, loads the database and sets the locale, in that order, so the saved
 * satellite index can be checked against the loaded list. The database moves as SatInfo objects,
 * each owning its TpInfo list. It travels between a tab-separated text file, the screens' adapters
 * and a merge that keeps the user's own entries when a new database arrives. Version checks chain
 * two HttpDownload runs through handlers on the main looper.
 */
package com.galvinix.galvinix;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The application object: state shared by the screens, the satellite database and the settings.
 */
public class SatFinderApp extends Application {
    private static final String TAG = "SatFinderApp";
    /** The shipped database (assets) and the saved list, one format: a "sat" line, then its "tp" lines. */
    private static final String SAT_LIST_FILE = "satlist.txt";

    /**
     * Set in onCreate, so it is null until the Application is created; the nested classes' getters
     * reach resources through it.
     */
    public static SatFinderApp app;

    public Handler mainHandler;
    public Handler tpSignalHandler;
    public Handler popChannelHandler;
    public List<Map<String, String>> popTvList = new ArrayList<Map<String, String>>();
    public SimpleAdapter popTvListSa;
    public NotificationManager notificationManager;
    public BluetoothAdapter bleAdapter;
    public SatBleConn bleConn;
    public SatUdpConn udpConn;
    public SatMsgManager satMsgManager;
    public CryptoUtils crypto;
    public List<SatInfo> satListData = new ArrayList<SatInfo>();
    /**
     * satIdx indexes satListData and tpIdx indexes the chosen satellite's tpListData; both are
     * restored in onCreate and written by saveSatTpSelect.
     */
    public int satIdx = 0;
    public int tpIdx = 0;
    public AntennaSet antennaSet = new AntennaSet();
    public int beepEnable = 1;
    public int languageIdx = 0;
    public boolean uiRedraw = false;
    public boolean appRunning = false;
    public boolean btConnected = false;
    public boolean btConnecting = false;
    public boolean netConnected = false;
    public boolean clientHandshaked = false;
    public String appVersion = "";
    public String NewVersion = "";
    public String stbVersion = "";
    public String stbSN = "";
    public int apiVersion = 0;
    public String lastServer = "";

    public static class AntennaSet {
        public int k22 = 2;
        public int lnb_type = 0;
        public int diseqc_port = 0;
    }

    public static class SatInfo {
        public String name;
        public double longitude;
        /** 0 east, 1 west */
        public int direction;
        /** 0 built in, 1 the user's own */
        public int user = 0;
        public List<TpInfo> tpListData = new ArrayList<TpInfo>();

        public SatInfo(String name, double longitude, int direction) {
            this.name = name;
            this.longitude = longitude;
            this.direction = direction;
        }

        public String getLongitude() {
            // Gives up to four fraction digits and no trailing zeros, e.g. 115.5 gives "115.5" and
            // 97.0 gives "97".
            return new DecimalFormat("####.####").format(longitude);
        }

        public String getDirection() {
            // Any direction other than 0 reads as west.
            return app.getString(direction == 0 ? R.string.strEast : R.string.strWest);
        }
    }

    public static class TpInfo {
        public int frq;
        public int sym;
        /** position in sa_tp_pol */
        public int pol;
        public int user = 0;

        public TpInfo(int frq, int sym, int pol) {
            this.frq = frq;
            this.sym = sym;
            this.pol = pol;
        }

        public String getFrq() {
            return Integer.toString(frq);
        }

        public String getSym() {
            return Integer.toString(sym);
        }

        public String getPol() {
            // The index must lie within sa_tp_pol or the lookup throws; 0 shows as H, 1 as V and 3
            // as R, so TpInfo(3840, 27500, 0) prints "3840/H/27500".
            return app.getResources().getStringArray(R.array.sa_tp_pol)[pol];
        }

        @Override
        public String toString() {
            return getFrq() + "/" + getPol() + "/" + getSym();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        try {
            // versionName is what the update check compares against and NewVersion's default; if
            // the lookup fails it stays the empty string.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences sp = settings();
        beepEnable = sp.getInt("beep", beepEnable);
        languageIdx = sp.getInt("language", languageIdx);
        lastServer = sp.getString("lastServer", lastServer);
        satIdx = sp.getInt("satIdx", satIdx);
        tpIdx = sp.getInt("tpIdx", tpIdx);
        // With nothing saved, NewVersion starts equal to the running version.
        NewVersion = sp.getString("NewVersion", appVersion);
        SatListLoad(satListData);
        // The saved index can outlast a shorter list, e.g. after the saved file is replaced, so it
        // falls back to the first satellite.
        if (satIdx >= satListData.size())
            satIdx = 0;
        // Runs last so resources read after onCreate use the saved language.
        languageConfig();
    }

    private SharedPreferences settings() {
        // Every setting and key in this class lives in this one private preferences file.
        return getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
    }

    /** Shows the language that languageIdx picks in sa_language: 0 English, 1 Chinese. */
    public void languageConfig() {
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(languageIdx == 1 ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public void saveSatTpSelect() {
        // commit writes synchronously, so a restart right after still reads the pair.
        settings().edit().putInt("satIdx", satIdx).putInt("tpIdx", tpIdx).commit();
    }

    /** The TP indexes of TpSignalActivity's four slots. */
    public void setTp4Idx(int[] pos) {
        Editor sp = settings().edit();
        // Writes one key per slot, "tp4Idx0" upward; pos.length sets how many are written.
        for (int i = 0; i < pos.length; i++)
            sp.putInt("tp4Idx" + i, pos[i]);
        sp.commit();
    }

    public void getTp4Idx(int[] pos) {
        SharedPreferences sp = settings();
        for (int i = 0; i < pos.length; i++)
            pos[i] = sp.getInt("tp4Idx" + i, i);
    }

    /** Fills list from the saved list, or from the shipped database when nothing is saved. */
    public void SatListLoad(List<SatInfo> list) {
        list.clear();
        File saved = new File(getFilesDir(), SAT_LIST_FILE);
        try {
            // A saved file hides the asset entirely; the asset is read again only when no saved
            // file exists.
            InputStream is = saved.exists() ? new FileInputStream(saved) : getAssets().open(SAT_LIST_FILE);
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            SatInfo sat = null;
            while ((line = in.readLine()) != null) {
                // Each line must split on tabs into exactly five fields, e.g. "sat", a name, 97.0,
                // 1, 0. Lines of any other shape are skipped without error.
                String[] f = line.split("\t");
                if (f[0].equals("sat") && f.length == 5) {
                    sat = new SatInfo(f[1], Double.parseDouble(f[2]), Integer.parseInt(f[3]));
                    sat.user = Integer.parseInt(f[4]);
                    list.add(sat);
                } else if (f[0].equals("tp") && f.length == 5 && sat != null) {
                    TpInfo tp = new TpInfo(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
                    tp.user = Integer.parseInt(f[4]);
                    sat.tpListData.add(tp);
                }
            }
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "sat list load error");
            e.printStackTrace();
        }
    }

    public void SatListSave(List<SatInfo> list) {
        try {
            PrintWriter out = new PrintWriter(new File(getFilesDir(), SAT_LIST_FILE), "UTF-8");
            for (SatInfo s : list) {
                // Writes the fields in the order SatListLoad expects; longitude uses Double's
                // string form, which parseDouble reads back. Names must hold no tab or line break
                // for the line to read back as five fields.
                out.println("sat\t" + s.name + "\t" + s.longitude + "\t" + s.direction + "\t" + s.user);
                for (TpInfo t : s.tpListData)
                    out.println("tp\t" + t.frq + "\t" + t.sym + "\t" + t.pol + "\t" + t.user);
            }
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "sat list save error");
            e.printStackTrace();
        }
    }

    /** Writes a downloaded database over the saved list. */
    public void saveBytesToFile(byte[] buf) {
        try {
            // The bytes replace the saved list as they are; satListData is unchanged until
            // SatListLoad runs again.
            FileOutputStream fos = new FileOutputStream(new File(getFilesDir(), SAT_LIST_FILE));
            fos.write(buf);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the user's own entries of oldList in newList: their satellites at the head, their TPs in
     * the satellite of the same name; the app's list then holds newList.
     */
    public void SatListMerge(List<SatInfo> newList, List<SatInfo> oldList) {
        // mine collects whole user satellites in oldList order, with their TPs.
        List<SatInfo> mine = new ArrayList<SatInfo>();
        for (SatInfo old : oldList) {
            if (old.user == 1) {
                mine.add(old);
                continue;
            }
            for (SatInfo s : newList) {
                // Names match exactly and case-sensitively; a built-in satellite with no match in
                // newList loses its user TPs.
                if (s.name.equals(old.name)) {
                    // Each user TP goes to the head, so their order flips: user TPs A then B end
                    // up as B, A, then the new TPs.
                    for (TpInfo t : old.tpListData)
                        if (t.user == 1)
                            s.tpListData.add(0, t);
                    break;
                }
            }
        }
        // E.g. a user satellite U in oldList gives [U, new built-ins...], so each built-in's index
        // shifts by the number of user satellites.
        newList.addAll(0, mine);
        // satListData now refers to newList itself, not a copy.
        satListData = newList;
        if (satIdx >= satListData.size())
            satIdx = 0;
    }

    /** Refills maps with "name" and "sat" (longitude and direction) in list order. */
    public void SatList2Adapter(List<Map<String, String>> maps) {
        // Stale rows are cleared first, so the adapter rows line up one to one with satListData
        // indexes.
        maps.clear();
        for (SatInfo s : satListData) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", s.name);
            // E.g. 97.0 with direction 1 gives "97" followed by strWest.
            map.put("sat", s.getLongitude() + s.getDirection());
            maps.add(map);
        }
    }

    /** Closes the Bluetooth LE link when it is up or coming up, else opens it. */
    public void switchBluetooth() {
        // Either flag counts as a link, so a tap while connecting cancels the attempt; btConnected
        // is not cleared here.
        if (btConnected || btConnecting) {
            bleConn.close();
            btConnecting = false;
        } else {
            // Points the message manager at the BLE link before it opens and switches the adapter
            // on if it is off; open reports to mainHandler.
            satMsgManager.changeConnInterface(bleConn);
            if (!bleAdapter.isEnabled())
                bleAdapter.enable();
            btConnecting = true;
            bleConn.open(mainHandler);
        }
    }

    /** Tunes the meter to tp, as MainActivity's TP spinner does. */
    public void setTp2Client(TpInfo tp) {
        // Five bytes: the 16-bit frequency and 16-bit symbol rate, high byte first, then
        // polarization. E.g. 3840/27500/0 gives 0x0F 0x00 0x6B 0x6C 0x00.
        byte[] data = {(byte) ((tp.frq >> 8) & 0xff), (byte) (tp.frq & 0xff), (byte) ((tp.sym >> 8) & 0xff), (byte) (tp.sym & 0xff), (byte) tp.pol};
        // Polarizations 2 and 3 are sent as 0 and 1, e.g. pol 3 goes out as 1; 0 and 1 pass
        // unchanged.
        if (data[4] == 2 || data[4] == 3)
            data[4] = (byte) (data[4] - 2);
        SatMsgManager.SatMsg msg = new SatMsgManager.SatMsg(SatMsgManager.SatMsg.MSG_TP_SET, data);
        msg.read = false;
        // Before the handshake the message is built and dropped.
        if (clientHandshaked)
            satMsgManager.postMsg(0, msg);
    }

    /** The meter's serial: the first 8 bytes of its reset reply. */
    public void setStbSN(byte[] data) {
        // data must hold at least 8 bytes or arraycopy throws; any later bytes are ignored.
        byte[] sn = new byte[8];
        System.arraycopy(data, 0, sn, 0, 8);
        stbSN = CryptoUtils.bytes2String(sn);
    }

    public byte[] getSnKey(byte[] sn) {
        // The preference name is "key" plus the serial in bytes2String form, the same form
        // setStbSN puts in stbSN, so setSnKey(stbSN, key) and getSnKey on the serial's bytes meet.
        // With nothing saved, the converter gets null.
        return CryptoUtils.hexStrToBytes(settings().getString("key" + CryptoUtils.bytes2String(sn), null));
    }

    public void setSnKey(String sn, byte[] key) {
        settings().edit().putString("key" + sn, CryptoUtils.bytes2String(key)).commit();
    }

    /** Asks the maker's server for its newest version; a newer one is saved and its apk downloaded. */
    public void CheckNewVersion() {
        checkVersion(mainHandler);
    }

    /** The same apk download, for WelcomeActivity, before MainActivity's handler exists. */
    public void CheckNewVersion2() {
        checkVersion(new Handler(Looper.getMainLooper()));
    }

    /** The server's version file: the version on its first line, the apk's URL on its second. */
    private void checkVersion(final Handler apkHandler) {
        // Both handlers run on the main looper, so NewVersion and the preferences change on that
        // thread.
        Handler versionHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only a message with arg2 of 0 has its file read; the text is split on
                // whitespace, so the version and the URL may also share a line.
                String[] lines = msg.arg2 == 0 ? new String(HttpDownload.getBytesFromFile((File) msg.obj)).trim().split("\\s+") : null;
                // The test is string equality, so any first token other than appVersion starts the
                // apk download. Equal versions, no file or fewer than two tokens stop here.
                if (lines == null || lines.length < 2 || lines[0].equals(appVersion))
                    return;
                Log.w(TAG, "new version " + lines[0]);
                NewVersion = lines[0];
                settings().edit().putString("NewVersion", NewVersion).commit();
                // The apk download reports to apkHandler, which is either mainHandler or a
                // main-looper handler of its own.
                new HttpDownload(0, lines[1], getFilesDir(), "GalvinixUpdate.apk", stbSN, false, apkHandler).start();
            }
        };
        // The version file goes to the cache dir and the apk to the files dir; stbSN goes with
        // both requests.
        new HttpDownload(1, getString(R.string.strCheckUpdateUrl), getCacheDir(), "version", stbSN, false, versionHandler).start();
    }
}
