/*
 * Stand-in for the speech SDK's keyword upload callback.
 */
package com.iflytek.ui;

import com.iflytek.speech.SpeechError;

public interface UploadDialogListener {
	void onDataUploaded(String contentName, String grammarId);

	void onEnd(SpeechError error);
}
