/*
 * Collects timestamped debug text lines in a static in-memory list and writes them, plus raw PCM
 * audio when asked, to files under /sdcard/msc/record/. Every public method does nothing unless
 * DebugSetting.logEnabled is set. A session starts with startSession, which clears the list and
 * stamps a start time. Logging calls then append lines, and saveLog or savePcmQueue writes them
 * out through createRecordFile. The list is cleared only by startSession, so saving twice in one
 * session writes the same lines again.
 */
package com.iflytek.msc.support;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.iflytek.resource.DebugSetting;
import com.iflytek.util.DeviceInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 运行记录收集类，仅供调试用。
 */
public final class DebugLogger {
	/**
	 * Buffered log lines, shared by every caller and kept in memory until a save writes them.
	 */
	private static ArrayList<String> logLines = new ArrayList<String>();
	
	/**
	 * elapsedRealtime of the last startSession; 0 means no first-data measurement is pending.
	 */
	private static long startTime = 0;
	
	/**
	 * Builds the name from prefix, HH:mm:ss, "_", the device id and an extension, then turns
	 * spaces, '|' and ':' into '_'. For example, prefix "record_" at 09:05:30 gives
	 * record_09_05_30_ followed by the id and .log. Names are unique only to the second, so a
	 * repeat call with the same prefix in that second returns the same existing file.
	 */
	private static String createRecordFile(Context context, boolean isPCM, String prefix) throws IOException {
		File path = new File("/sdcard/msc/");
		
		if (!path.exists()) 
			path.mkdirs();
		
		path = new File("/sdcard/msc/record/");
		if (!path.exists())
			path.mkdirs();
		
		String sDate = null;
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		sDate = format.format(date);
		
		sDate = "/sdcard/msc/record/" + prefix + sDate;
		
		String deviceId = DeviceInfo.getDeviceId(context);
		sDate += "_" + deviceId;
		
		if (isPCM)
			sDate += ".pcm";
		else
			sDate += ".log";
		
		sDate = sDate.replace(' ', '_');
		sDate = sDate.replace("|", "_");
		sDate = sDate.replace(":", "_");
		
		Log.d("saveBuffer", sDate);
		
		File file = new File(sDate);
		// createNewFile leaves an existing file as it is; the caller opens the file afterwards.
		file.createNewFile();
		
		return sDate;
	}
	
	/**
	 * 开始一个调用过程。
	 */
	public static void startSession() {
		if (DebugSetting.logEnabled) {
			// Resetting both here is what limits the buffered lines and the latency timer to one
			// call process.
			logLines.clear();
			startTime = SystemClock.elapsedRealtime();
		}
	}
	
	/* log first result latency */
	public static void logResultLatency(long ms) {
		if (!DebugSetting.logEnabled) return;
		
		logLines.add("=========================================================");
		String s = "[  " + ms + "ms  ]  from record end to first result arrive cost";
		logLines.add(s);
		logLines.add("=========================================================");
	}
	
	/**
	 * 保存运行记录文本文件。<p>
	 * 
	 * 以前缀和当前时间为名称。
	 */
	public static void saveLog(Context context, String prefix) {
		if (DebugSetting.logEnabled) {
			// Any failure is only printed, and the buffered lines stay in memory.
			try {
				String recordFileName = createRecordFile(context, false, prefix);
				// The file is opened in append mode, so text written to a same-named file goes
				// after its existing content.
				FileWriter fw = new FileWriter(recordFileName, true);
				BufferedWriter bw = new BufferedWriter(fw);
				for (int i = 0; i < logLines.size(); i++) {
					// A line break comes before every entry, so the written block starts with an
					// empty line.
					bw.newLine();
					bw.write(logLines.get(i));
				}
				bw.close();
				fw.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void logMessage(String tag, String msg) {
		if (DebugSetting.logEnabled) {
			// The tag and message are joined directly after a millisecond timestamp.
			String s = "[" + currentTime() + "] " + tag + msg;
			logLines.add(s);
		}
	}
	
	public static void logSection(String message, boolean withLine) {
		if (DebugSetting.logEnabled) {
			if (withLine)
				logLines.add("=========================================================");
			
			String s = "[" + currentTime() + "] " + message;
			logLines.add(s);
		}
	}
	
	/**
	 * 保存 PCM 音频数据。
	 */
	public static void savePcmQueue(ConcurrentLinkedQueue<byte[]> audios, Context context) {
		if (DebugSetting.logEnabled) {
			String recordFileName;
			FileOutputStream fout = null;
			try {
				recordFileName = createRecordFile(context, true, "record_");
				fout = new FileOutputStream(recordFileName);
				
				// The queue is iterated, not drained, so its buffers stay with the caller; chunks
				// are written back to back as raw bytes.
				for (byte[] buffer : audios) {
					fout.write(buffer);
				}
				
				fout.close();
			} catch (FileNotFoundException e) { 
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// The text log gets the same "record_" prefix, so it pairs with the .pcm file when
			// both are created in the same second.
			saveLog(context, "record_");
		}
	}
	

	public static void logFirstDataCost() {
		if (DebugSetting.logEnabled && startTime != 0) {									// 仅在上一步调用设置 startTime 为非零时，进行计算
			long timer = SystemClock.elapsedRealtime() - startTime;
			// Clearing the start time means the cost is logged once per session; later calls skip
			// until startSession runs again.
			startTime = 0;
			
			logLines.add("=========================================================");
			String s = "[  " + timer + "ms  ]  from begin to first data arrived cost";
			logLines.add(s);
			logLines.add("=========================================================");
		}
	}
	
	private static String currentTime() {
		Date date = new Date(System.currentTimeMillis());
		// Local time with milliseconds, e.g. 14:03:07.250.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
		return format.format(date);
	}
}
