/*
 * Receives SpeechRecognizer events and forwards the top recognition candidate to native code
 * through SpeechRecognitionImplAndroid.recognition_result. Partial results go with isFinal false
 * and final results with isFinal true, both carrying the guard last given to setGuard. Every other
 * event, including errors, is only logged, so native code gets no call for an error.
 */
package mx.welvavan;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

import org.cocos2dx.beldabex.CallbackGuard;

/**
 * This class is customized RecognitionListener.
 */
class MXSpeechRecognitionListener implements RecognitionListener {
    protected SpeechRecognitionImplAndroid mSpeechImpl;
    /**
     * Replaced on each capture; every result delivered after that carries the new guard.
     */
    protected CallbackGuard mGuard = null;

    MXSpeechRecognitionListener (SpeechRecognitionImplAndroid impl) {
        super();

        mSpeechImpl = impl;
    }

    public void setGuard(CallbackGuard guard) {
        mGuard = guard;
    }

    /**
     * The first entry is the recognizer's best match. An empty list sends nothing, so native code
     * gets no final result for that session.
     */
    public void onResults(Bundle results) {
        Log.d("SpeechCallback","onResults " + results);
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches.size() == 0) return;
        mSpeechImpl.recognition_result(mGuard, matches.get(0),true);
    }

    public void onReadyForSpeech(Bundle params) {
        Log.d("SpeechCallback","onReadyForSpeech");
    }

    public void onBeginningOfSpeech() {
        Log.d("SpeechCallback","onBeginningOfSpeech");
    }

    public void onRmsChanged(float rmsdB) {
        Log.d("SpeechCallback","onRmsChanged");
    }

    public void onBufferReceived(byte[] buffer) {
        Log.d("SpeechCallback","onBufferReceived");
    }

    public void onEndOfSpeech() {
        Log.d("SpeechCallback","onEndofSpeech");
    }

    /**
     * The error code is only logged; the native side is not told that recognition stopped.
     */
    public void onError(int error) {
        Log.d("SpeechCallback","error " + error);
    }

    /**
     * Arrives because captureSpeech asks for partial results; the interim text is sent with
     * isFinal false.
     */
    public void onPartialResults(Bundle partialResults) {
        Log.d("SpeechCallback","onPartialResults");
        ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches.size() == 0) return;
        mSpeechImpl.recognition_result(mGuard, matches.get(0), false);
    }

    public void onEvent(int eventType, Bundle params) {
        Log.d("SpeechCallback","onEvent " + eventType);
    }
}
