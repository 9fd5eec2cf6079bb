package com.iflytek.speech;

/** Stand-in for the speech SDK's SpeechError, passed to RecognizerDialogListener.onEnd. */
public class SpeechError {
}
