/*
 * Runs on-device speech recognition for native code. captureSpeech creates a single
 * SpeechRecognizer on the UI thread the first time and reuses it after that, always with the same
 * listener. The listener sends partial and final text to the native recognition_result.
 * stopCapture posts stopListening to the UI thread, and requestPermission routes AppActivity's
 * permission result to request_permission_callback.
 */
package mx.welvavan;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.Locale;

import org.cocos2dx.beldabex.AppActivity;
import org.cocos2dx.beldabex.CallbackGuard;

@SuppressWarnings("unused")
public final class SpeechRecognitionImplAndroid {
    /**
     * Created and used only on the UI thread, since SpeechRecognizer must be called from the main
     * thread. It stays null until the first capture.
     */
    protected SpeechRecognizer recognizer = null;
    protected MXSpeechRecognitionListener listener = null;

    SpeechRecognitionImplAndroid() {
        // The listener keeps a reference to this object so it can call the native
        // recognition_result.
        listener = new MXSpeechRecognitionListener(this);
    }

    public static SpeechRecognitionImplAndroid getInstance() {
        try {
            return new SpeechRecognitionImplAndroid();
        } catch (Exception ex) {
            return null;
        }
    }

    public void requestPermission(final CallbackGuard callback) {
        try {
            AppActivity activity = (AppActivity) AppActivity.getContext();
            activity.requestSpeechRecognitionPermission(isGranted -> SpeechRecognitionImplAndroid.this.request_permission_callback(callback, isGranted));

        } catch (Exception ex) {

        }
    }

    public void captureSpeech(final CallbackGuard callback) {
        try {
            final AppActivity activity = (AppActivity)AppActivity.getAppActivityContext();

            // Set before listening starts, so every result from this session carries the new
            // guard.
            listener.setGuard(callback);
            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // A BCP 47 tag from the default locale, for example "es-MX".
            intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE,
                    Locale.getDefault().toLanguageTag());
            // Asks for interim results, which reach the listener's onPartialResults and go to
            // native code with isFinal false.
            intent.putExtra(
                    RecognizerIntent.EXTRA_PARTIAL_RESULTS,
                    true);

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The recognizer is created once; its listener is attached at creation, so
                    // later captures only call startListening.
                    if (recognizer == null) {
                        recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
                        recognizer.setRecognitionListener(listener);
                    }
                    recognizer.startListening(intent);
                }
            });
        } catch (Exception ex) {

        }
    }

    public void stopCapture(final CallbackGuard callback) {
        try {
            // Before the first capture there is no recognizer, so there is nothing to stop.
            if (recognizer == null) {
                return;
            }

            ((AppActivity)AppActivity.getAppActivityContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recognizer.stopListening();
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Native receivers; each one gets back the guard supplied with the request it answers.
     */
    native void recognition_result(CallbackGuard callback, String values, boolean isFinal);
    native void request_permission_callback(CallbackGuard callback, boolean isGranted);



    public interface PermissionCallback {
        void finished(boolean isGranted);
    }
}
