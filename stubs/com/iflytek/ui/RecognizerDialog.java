/*
 * Stand-in for the speech SDK's recognizer dialog (the SDK and its cloud recognizer can't be had
 * here). The phrase the user would say is typed into the dialog: OK hands the listener one result
 * (the text as typed, full confidence, no semantic values) as the last one, then onEnd(null).
 * Without a network it shows nothing and hands onEnd the SpeechError NetworkMonitor throws. Each
 * showing is one DebugLogger session.
 */
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.iflytek.msc.support.DebugLogger;
import com.iflytek.msc.support.NetworkMonitor;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public class RecognizerDialog extends Dialog {
	private final EditText mPhrase;
	private RecognizerDialogListener mListener;
	private SpeechConfig.RATE mRate;
	private String mGrammarId;

	public RecognizerDialog(Context context, String params) {
		super(context);
		mPhrase = new EditText(context);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recognize();
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mPhrase);
		layout.addView(ok);
		setContentView(layout);
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
		mRate = rate;
	}

	public void setEngine(String engine, String params, String grammarId) {
		mGrammarId = grammarId;
	}

	@Override
	public void show() {
		DebugLogger.startSession();
		DebugLogger.logMessage("network type ", "" + new NetworkMonitor(getContext()).getNetworkType());
		try {
			NetworkMonitor.checkNetworkAvailable(getContext());
		} catch (SpeechError e) {
			end(e);
			return;
		}
		DebugLogger.logMessage("recognize ", mRate + " grammar " + mGrammarId);
		super.show();
	}

	private void recognize() {
		RecognizerResult result = new RecognizerResult();
		result.text = mPhrase.getText().toString();
		result.confidence = 100;
		ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
		results.add(result);
		DebugLogger.logMessage("result ", result.text);
		dismiss();
		mListener.onResults(results, true);
		end(null);
	}

	private void end(SpeechError error) {
		DebugLogger.saveLog(getContext(), "isr_");
		mListener.onEnd(error);
	}
}
