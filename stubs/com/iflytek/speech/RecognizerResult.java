/*
 * Stand-in for the speech SDK's recognition result: the recognized text, its confidence and the
 * semantic values (none here).
 */
package com.iflytek.speech;

import java.util.ArrayList;
import java.util.HashMap;

public class RecognizerResult {
	public String text;
	public int confidence;
	public ArrayList<HashMap<String, String>> semanteme = new ArrayList<HashMap<String, String>>();
}
