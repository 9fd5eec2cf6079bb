package com.iflytek.speech;

/** Stand-in for the speech SDK's RecognizerResult: the recognised text the app reads. */
public class RecognizerResult {

	public String text;
}
