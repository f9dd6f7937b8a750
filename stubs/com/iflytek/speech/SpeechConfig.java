/*
 * Stand-in for the speech SDK's settings: the sample rate the recognizer dialog is given.
 */
package com.iflytek.speech;

public class SpeechConfig {
	public enum RATE {
		rate8k
	}
}
