/*
 * Stand-in for the speech SDK's keyword upload dialog (the SDK and its cloud service can't be had
 * here). show() takes the keyword list and hands onDataUploaded a grammar id computed from that
 * content, then onEnd(null). Without a network it hands onEnd the SpeechError NetworkMonitor
 * throws instead. Each upload is one DebugLogger session.
 */
package com.iflytek.ui;

import android.content.Context;

import com.iflytek.msc.support.DebugLogger;
import com.iflytek.msc.support.NetworkMonitor;
import com.iflytek.speech.SpeechError;

import java.util.UUID;

public class UploadDialog {
	private final Context mContext;
	private byte[] mContent;
	private String mContentName;
	private UploadDialogListener mListener;

	public UploadDialog(Context context, String params) {
		mContext = context;
	}

	public void setContent(byte[] content, String params, String contentName) {
		mContent = content;
		mContentName = contentName;
	}

	public void setListener(UploadDialogListener listener) {
		mListener = listener;
	}

	public void show() {
		DebugLogger.startSession();
		DebugLogger.logMessage("upload ", mContentName + " " + mContent.length + " bytes");
		SpeechError error = null;
		try {
			NetworkMonitor.checkNetworkAvailable(mContext);
			String grammarId = UUID.nameUUIDFromBytes(mContent).toString();
			DebugLogger.logMessage("grammar ", grammarId);
			mListener.onDataUploaded(mContentName, grammarId);
		} catch (SpeechError e) {
			error = e;
		}
		DebugLogger.saveLog(mContext, "upload_");
		mListener.onEnd(error);
	}
}
