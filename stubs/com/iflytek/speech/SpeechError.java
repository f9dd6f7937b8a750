/*
 * Stand-in for the speech SDK's error (the SDK is not served by any registry): the error type and
 * code that NetworkMonitor and the stand-in dialogs hand to onEnd.
 */
package com.iflytek.speech;

public class SpeechError extends Exception {
	public final int errorType;
	public final int errorCode;

	public SpeechError(int errorType, int errorCode) {
		super("speech error " + errorType + ":" + errorCode);
		this.errorType = errorType;
		this.errorCode = errorCode;
	}
}
