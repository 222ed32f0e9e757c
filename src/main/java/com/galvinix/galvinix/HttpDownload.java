/*
 * Downloads one URL to a file on a background thread and reports the outcome through a
 * FileDownloadCallback. run checks the scheme. When signing is on, it first fetches a server time
 * and appends id, time and an MD5-based code to the query, then streams the target into dir/name.
 * With the full constructor the callback is FileDownloadSilence, which relays finish and error to
 * a Handler as message what 2, with the download id in arg1 and 0 or the error code in arg2.
 */
package com.galvinix.galvinix;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownload implements Runnable {
	private final static String TAG = "HttpDownload";
	
	private Handler handler;
	private int id;
	private String url;
	private String name;
	private String sn;
	private boolean sign;
	private File dir;
	
	private FileDownloadCallback callback;
	
	public interface FileDownloadCallback {
		public void start(int size);
		public void process(int size);
		public void finish(File file);
		public void error(int no);
	}
	
	/**
	 * start and process do nothing here, so only finish and error reach the Handler; finish also
	 * passes the file in obj.
	 */
	public class FileDownloadSilence implements FileDownloadCallback {

		int type;
		Handler handler;
		FileDownloadSilence(Handler handler, int type) {
			super();
			this.handler = handler;
			this.type = type;
		}

		@Override
		public void start(int size) {
		}

		@Override
		public void process(int size) {
		}

		@Override
		public void finish(File file) {
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = this.type;
			msg.arg2 = 0;
			msg.obj = file;
			handler.sendMessage(msg);
		}
		
		@Override
		public void error(int no) {
			Log.e(TAG, "file download err " + no);
			
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = this.type;
			msg.arg2 = no;
			handler.sendMessage(msg);
		}
	}
	
	HttpDownload(int id, String url, File dir, String name, String sn, boolean sign, Handler handler) {
		this.id = id;
		this.url= url;
		this.name= name;
		this.sn= sn;
		this.sign = sign;
		this.handler = handler;
		this.dir = dir;
		
		this.callback = new FileDownloadSilence(this.handler, this.id);
	}
	
	HttpDownload(int id, String url, String name) {
		this.id = id;
		this.url= url;
		this.sn= null;
		this.sign = false;
	}
	
	/**
	 * Streams u into file in 1 KB reads and passes the running byte total to process after each
	 * read. It returns 0 on success or -1 after calling error with -1 for a malformed URL and -2
	 * for any I/O failure. Only a 5-second connect timeout is set.
	 */
	int download(String u, File file) {
		URL httpUrl = null;

		try {
			httpUrl = new URL(u);
			Log.w(TAG, u);
			// opens a connection
			HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();
			connection.setConnectTimeout(5*1000);
			// Gets the InputStream object of the remote file
			InputStream is = connection.getInputStream();
			// Create a file object for storing
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len = -1;
			int offset = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				offset += len;

				this.callback.process(offset);
			}

			fos.close();
			bis.close();
			is.close();
		} catch (MalformedURLException e) {
			this.callback.error(-1);
			return -1;
		} catch (IOException e) {
			this.callback.error(-2);
			return -1;
		}

		return 0;
	}

	String genSignUrl(String sn, String time, String u) {
		byte[] id;
		byte[] tm;
		byte[] salt = "".getBytes();
		byte[] path;
		
		int pos = u.indexOf("?");
		// path without the leading "http://" or "https://"
		int start = u.indexOf("://") + 3;
		
		if (-1 == pos)
			path = u.substring(start).getBytes();
		else
			path = u.substring(start, pos).getBytes();
		
		tm = time.getBytes();
		id = sn.getBytes();
		
		byte[] codeData = new byte[salt.length + path.length + id.length + tm.length];
		
		System.arraycopy(salt, 0, codeData, 0, salt.length);
		System.arraycopy(path, 0, codeData, salt.length, path.length);
		System.arraycopy(id, 0, codeData, salt.length + path.length, id.length);
		System.arraycopy(tm, 0, codeData, salt.length + path.length + id.length, tm.length);
		
		byte[] md5 = CryptoUtils.getMD5(codeData);
		
		this.url = String.format("%s%sid=%s&time=%s&code=%02x%02x%02x%02x", u, (-1 == pos) ? "?" : "&", sn, time, 
				md5[0], md5[1], md5[2], md5[3]);
		
		return this.url;
	}

	/**
	 * The scheme check reads this.url. When sign is set, the time file is fetched from a fixed
	 * path on the same scheme into external storage, and its whole content becomes the time
	 * parameter. A failed fetch calls error twice, first with download's own code (-1 or -2), then
	 * with -3 for the time fetch or -4 for the main file; a bad scheme gives -5 once.
	 */
	@Override
	public void run() {
		File file;
		String url_new = this.url;

		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			callback.error(-5);
			return;
		}else if (this.sign == true) {
			File file_time = new File(Environment.getExternalStorageDirectory(), "time");
			// the time comes the way the request goes
			if (download(url.substring(0, url.indexOf("://")) + "://api.vendor.example/time", file_time) < 0) {
				callback.error(-3);
				return;
			}

			byte[] time = HttpDownload.getBytesFromFile(file_time);
			if (time != null) {
				Log.w(TAG, CryptoUtils.bytes2String(time));
			}

			url_new = genSignUrl(this.sn, new String(time), this.url);
		}
		
		file = new File(dir, name);
		// Removes any existing file first, so an error before the output stream opens leaves no
		// file at that path.
		file.delete();
		if (download(url_new, file) < 0) {
			callback.error(-4);
			return;
		}

		Log.w(TAG, "HttpDownload finish");
		callback.finish(file);
	}
	
	/**
	 * Each call runs the download on a new thread, so callbacks fire off the caller's thread and
	 * FileDownloadSilence relays them through the Handler.
	 */
	public void start() {
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Sizes the buffer from available(), taken as the file's length, and reads once; a missing or
	 * unreadable file gives null.
	 */
	public static byte[] getBytesFromFile(File f){
	    try {
	        FileInputStream stream = new FileInputStream(f);
	        byte[] b = new byte[stream.available()];
	        Log.w(TAG, "http download size " + stream.available());
	        stream.read(b, 0, stream.available());
	        stream.close();
	        return b;
	    } catch (FileNotFoundException e1) {
	        e1.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return null;
	}
}
