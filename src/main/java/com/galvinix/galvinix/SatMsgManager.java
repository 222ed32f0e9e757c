/*
 * Queues protocol messages and runs them one at a time over a pluggable connection, through native
 * send and receive calls. Callers add SatMsg objects with postMsg. The worker thread from
 * taskStart removes the head, calls native_dl_send with the connection and the app's crypto
 * object, and reads a reply with native_dl_recv when the send result carries a length. Results
 * reach SatFinderApp.app.mainHandler as what=3 with a reply SatMsg, or as what=6 with the failed
 * command. msgList is guarded by its own lock, and MsgListClear lets a cleared queue stop retries
 * of the message in flight.
 */
package com.galvinix.galvinix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SatMsgManager {
    public static final String TAG = "SatMsgManager";
    private List<SatMsg> msgList = new ArrayList<SatMsgManager.SatMsg>();

    /**
     * The worker reads this field on every send attempt, so changeConnInterface takes effect from
     * the next attempt.
     */
    ConnInterface conn = null;
    /**
     * Set by clearMsgList and reset when the worker takes a message. While it is true, a failed
     * send is not retried.
     */
    boolean MsgListClear = false;

    /**
     * getConnStatus gates each send attempt in the worker; the connection object itself is handed
     * to the native send and receive calls.
     */
    public interface ConnInterface {
        public boolean onReceive(Context context, Intent intent);

        public void send(byte[] buf);

        public byte[] recv();

        public int open(Handler handler);

        public void close();

        public boolean getConnStatus();
    }

    SatMsgManager(ConnInterface btConn) {
        conn = btConn;
    }

    public void changeConnInterface(ConnInterface conn) {
        this.conn = conn;

    }

    public ConnInterface getConnInterface() {
        return conn;

    }

    /**
     * Serves as both request and reply. cmd, len and data describe the payload, read asks the
     * worker to collect and report a reply, and resend allows retries after a failed send or read.
     */
    public static class SatMsg {
        public static final short MSG_CLIENT_RESET = 0;
        public static final short MSG_GET_VERSION = 1;
        public static final short MSG_SET_TUNER = 2;
        public static final short MSG_GET_LOCK = 3;
        public static final short MSG_GET_SIGNAL_VALUE = 4;
        public static final short MSG_TP_SEARCH = 5;

        public static final short MSG_GET_PROG_LIST = 6;
        public static final short MSG_PRINTF_ENABLE = 7;
        public static final short MSG_ANTENNA_SET = 8;
        public static final short MSG_TP_SET = 9;
        public static final short MSG_SEND_DH_PUBLIC = 10;

        public static final short MSG_FILE_SEND_INFO = 12;
        public static final short MSG_FILE_TRANS = 13;
        public static final short MSG_CLIENT_UPGRADE = 14;

        public static final short MSG_BLUETOOTH_RESET = 17;
        public static final short MSG_GET_UPDATE_STATUS = 18;
        public static final short MSG_GET_ANTENNA = 19;
        public static final short MSG_GET_TP = 20;

        /**
         * len is taken from msg.length, so msg must not be null. read and resend are both turned
         * on.
         */
        public SatMsg(short type, byte[] msg) {
            cmd = type;
            len = msg.length;
            data = msg;
            read = true;
            resend = true;
        }

        /**
         * Leaves read and resend false. The worker uses this form for reply objects it fills in.
         */
        public SatMsg() {

        }

        public SatMsg(short cmd) {
            this.cmd = cmd;
            this.len = 0;
            this.read = true;
            this.resend = true;
        }

        public int cmd;
        public int len;
        public byte[] data;

        public boolean read;
        public boolean resend;
    }

    /**
     * A positive pri puts the message at the head so it runs next; otherwise it goes to the tail.
     * Once more than 10 are waiting, the whole queue is dropped first. For example, with 11
     * queued, posting a twelfth leaves a list of one.
     */
    public void postMsg(int pri, SatMsg msg) {
        Log.e(TAG, "(" + msgList.size() + ")postMsg " + msg.cmd);
        synchronized (msgList) {
            // Only logs when a reset is posted while other messages are waiting; nothing is
            // removed.
            if (msg.cmd == SatMsg.MSG_CLIENT_RESET && msgList.size() != 0) {
                Log.e(TAG, "msgList size" + msgList.size() + " " + msgList.get(0).cmd);
            }
            if (msgList.size() > 10) {
                msgList.clear();
                Log.e(TAG, "something bad happened");
            }
            if (pri > 0) {
                msgList.add(0, msg);
            } else {
                msgList.add(msg);
            }
        }
    }


    void clearMsgList() {
        synchronized (msgList) {
            msgList.clear();
        }
        // Set after the lock is released. The worker clears it again when it takes the next
        // message.
        MsgListClear = true;
    }

    /**
     * Starts one worker thread that loops while SatFinderApp.app.appRunning is true. Each call
     * starts another thread sharing the same queue.
     */
    public void taskStart() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                int ret_type, ret, len;
                int error_time = 0;
                SatMsg msg, msg_r;
                msg = null;
                while (SatFinderApp.app.appRunning) {
                    msg = null;
                    synchronized (msgList) {
                        if (msgList.size() > 0) {
                            MsgListClear = false;
                            Log.w(TAG, "msgList size " + msgList.size());
                            msg = msgList.remove(0);
                        }
                    }

                    if (msg != null) {
                        // Each message taken gets its own reply object, so a reply posted to the
                        // main handler is not overwritten by the next one.
                        msg_r = new SatMsg();
                        // Counts failed reads of the current message. error_time, by contrast,
                        // carries across messages and is reset only by a 0x9000 send status or
                        // when the limit closes the connection.
                        int read_time = 0;
                        // Retries the same message until the app stops, the link drops or a branch
                        // breaks. If the link is already down when a message is taken, that
                        // message is dropped without being sent.
                        while (SatFinderApp.app.appRunning && conn.getConnStatus()) {
                            Log.e(TAG, "native send " + msgList.size() + " cmd " + msg.cmd);
                            ret = native_dl_send(conn, SatFinderApp.app.crypto, msg.cmd, msg.len, msg.data);
                            // The result carries a status in the high byte of its low 16 bits and
                            // a reply length in the low byte; for example, 0x9005 gives status
                            // 0x9000 with 5 bytes to read.
                            ret_type = ret & 0xFF00;
                            len = ret & 0xFF;
                            // Status 0x6100, or any status other than 0x9000 for
                            // MSG_SEND_DH_PUBLIC, clears the queue and reports what=6 with the
                            // command in arg1, without retrying.
                            if (ret_type == 0x6100 || (msg.cmd == SatMsg.MSG_SEND_DH_PUBLIC && ret_type != 0x9000)) {
                                Log.w(TAG, "conn errr to reset " + ret + "cmd " + msg.cmd);
                                clearMsgList();
                                Message m = new Message();
                                m.what = 6;
                                m.arg1 = msg.cmd;
                                SatFinderApp.app.mainHandler.sendMessage(m);
                                break;
                            } else if (ret_type == 0x9000) {
                                error_time = 0;
                                // send ok
                                if (msg.read && len == 0) {
                                    msg_r.cmd = msg.cmd;
                                    msg_r.data = null;
                                    msg_r.len = 0;
                                    Message m = new Message();
                                    m.what = 3;
                                    m.obj = msg_r;
                                    SatFinderApp.app.mainHandler.sendMessage(m);
                                    break;
                                } else if (msg.read && len != 0) {
                                    msg_r.cmd = msg.cmd;
                                    // The buffer is sized from the low byte of the send result, so
                                    // it is 1 to 255 bytes here, and native_dl_recv fills it.
                                    msg_r.data = new byte[len];
                                    msg_r.len = len;
                                    ret = native_dl_recv(conn, SatFinderApp.app.crypto, msg_r);
                                    // Only a return of exactly 0x9000 is treated as a complete
                                    // reply and posted.
                                    if (ret == 0x9000) {
                                        Message m = new Message();
                                        m.what = 3;
                                        m.obj = msg_r;
                                        SatFinderApp.app.mainHandler.sendMessage(m);
                                        break;
                                    } else {
                                        if (msg.resend && ++read_time <= 10) {
                                            Log.e(TAG, "cmd " + msg_r.cmd + " read wrong send again");
                                            // A failed read repeats the whole command after a
                                            // pause, at most 10 times.
                                            CryptoUtils.SleepMs(150);
                                            continue;
                                        } else {
                                            Log.e(TAG, "cmd " + msg_r.cmd + " read wrong give up");
                                            break;
                                        }
                                    }
                                } else {
                                    // A message with read false finishes after a 0x9000 send
                                    // without any report.
                                    break;
                                }
                            } else {
                                // Other statuses count toward error_time. On the 11th failure
                                // without a 0x9000 in between, the connection is closed and the
                                // message is dropped.
                                error_time += 1;
                                Log.e(TAG, "cmd " + msg.cmd + " cmd error time " + error_time);
                                if (error_time > 10) {
                                    error_time = 0;
                                    conn.close();
                                    break;
                                }
                                // Retries after 150 ms only when resend is set and the queue has
                                // not been cleared in the meantime.
                                if (msg.resend && MsgListClear == false) {
                                    Log.e(TAG, "cmd " + msg.cmd + " send failed send again " + ret_type);
                                    CryptoUtils.SleepMs(150);
                                    continue;
                                } else {
                                    Log.e(TAG, "cmd " + msg.cmd + " send failed give up " + ret_type);
                                    break;
                                }
                            }
                        }
                    } else {
                        // When the queue is empty it is checked again every 50 ms.
                        CryptoUtils.SleepMs(50);
                    }

                }

            }
        }).start();

    }

    private native int native_dl_recv(ConnInterface conn, CryptoUtils crypto, SatMsg msg);

    private native int native_dl_send(ConnInterface conn, CryptoUtils crypto, int cmd, int len, byte[] data);

}
