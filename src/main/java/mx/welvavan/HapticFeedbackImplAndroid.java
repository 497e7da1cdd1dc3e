/*
 * Plays short haptic taps on the Cocos2d-x GL surface view through one lazily created shared
 * instance. doHapticFeedback maps a feedback type to an array of delays, and playHapticPattern
 * turns each delay into one VIRTUAL_KEY feedback, scheduled on the UI thread.
 */
package mx.welvavan;

import android.app.Activity;
import android.os.Handler;
import android.view.HapticFeedbackConstants;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public final class HapticFeedbackImplAndroid {
    /**
     * Set once inside getInstance while holding the class lock, and shared by every caller after
     * that.
     */
    static protected HapticFeedbackImplAndroid instance = null;

    public static HapticFeedbackImplAndroid getInstance() {
        try {
            synchronized (HapticFeedbackImplAndroid.class) {
                if (instance == null) {
                    instance = new HapticFeedbackImplAndroid();
                }

                return instance;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Each entry is a delay in milliseconds measured from when it is posted, not from the previous
     * tap. So {0, 150, 250, 300} gives four taps at 0, 150, 250 and 300 ms.
     */
    public void playHapticPattern(int[] hapticSequence) {
        final Cocos2dxGLSurfaceView surfaceView = Cocos2dxGLSurfaceView.getInstance();
        // Without a surface view there is nothing to vibrate, and the pattern is dropped.
        if (surfaceView == null) {
            return;
        }

        Activity activity = (Activity)surfaceView.getContext();

        for (final int delayTime : hapticSequence) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // new Handler() binds to the looper of the current thread, which is the main
                    // looper here, so it must be created inside the UI-thread runnable.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            surfaceView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                    }, delayTime);
                }
            });
        }
    }

    public void doHapticFeedback(int feedbackType) {
        try {
            // Types 0 and 1 give two taps, ending at 175 ms and 250 ms; type 2 gives four taps.
            // For example, type 0 taps at 0 ms and again at 175 ms.
            switch (feedbackType) {
                case 0:
                    playHapticPattern(new int[] { 0, 175 });
                    break;
                case 1:
                    playHapticPattern(new int[] { 0, 250 });
                    break;
                case 2:
                    playHapticPattern(new int[] { 0, 150, 250, 300 });
                    break;
                default:
                    // If not intended feedback type, just do the default feedback.
                    playHapticPattern(new int[] { 0 });
            }
        } catch (Exception ex) {

        }
    }
}
