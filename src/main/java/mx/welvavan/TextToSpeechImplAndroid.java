/*
 * Speaks text through one lazily created Android TextToSpeech engine. Until the engine's init
 * callback reports success, speak appends messages to a pending string, which is spoken as a
 * single utterance once init succeeds; after that each call speaks at once.
 */
package mx.welvavan;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public final class TextToSpeechImplAndroid {

    protected TextToSpeech synthesizer = null;
    protected boolean synthesizerReady = false;
    /**
     * Each queued message is preceded by a newline, so speak("a") then speak("b") before init
     * leaves "\na\nb".
     */
    protected String pendingAnnouncements = "";
    protected int utteranceId = 0;

    protected static TextToSpeechImplAndroid instance=null;

    public static TextToSpeechImplAndroid getInstance() {

        synchronized (TextToSpeechImplAndroid.class) {
            try {
                // Creation runs under the class lock so concurrent callers share one engine; if
                // construction throws, null is returned.
                if (instance == null) {
                    instance = new TextToSpeechImplAndroid();
                }
                return instance;

            } catch (Exception e) {
                return null;
            }
        }
    }

    TextToSpeechImplAndroid(){

        synthesizer = new TextToSpeech(Cocos2dxActivity.getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    synthesizerReady = true;
                    if(!pendingAnnouncements.isEmpty())
                        _speak(pendingAnnouncements);
                } else {
                    Log.e("error", "Initilization Failed!");
                }
            }
        });
    }

    private void _speak(String message){

        // QUEUE_FLUSH drops any utterance still playing, so a newer message cuts off an older one.
        synthesizer.speak(message, TextToSpeech.QUEUE_FLUSH, null,
                Integer.toString(utteranceId++));

    }

    public void speak(String message) {

        try {
            if (synthesizerReady) {
                _speak(message);
            } else {
                pendingAnnouncements += '\n';
                pendingAnnouncements += message;
            }
        }
        catch(Exception e){
        }
    }

}
