package com.iflytek.ui;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

/** Stand-in for the speech SDK's recogniser-dialog callback: the two methods the app implements. */
public interface RecognizerDialogListener {

	void onEnd(SpeechError error);

	void onResults(ArrayList<RecognizerResult> results, boolean isLast);
}
