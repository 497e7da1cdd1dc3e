/*
 * Checks that text passed to speak before the engine reports ready is held back, sent once init
 * succeeds, and that text after that is spoken as soon as it is passed in.
 */
package mx.welvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.cocos2dx.beldabex.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechImplAndroidTest {

    @Test
    public void bufferedUntilReadyThenSpoken() {
        // The activity is set up before the speech helper is fetched, so the helper runs inside a
        // launched app.
        Robolectric.buildActivity(AppActivity.class).setup();
        TextToSpeechImplAndroid tts = TextToSpeechImplAndroid.getInstance();
        tts.speak("Balance updated");
        tts.speak("Transfer sent");
        // Nothing reaches the engine while its init listener has not fired.
        assertNull(shadowOf(tts.synthesizer).getLastSpokenText());

        shadowOf(tts.synthesizer).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The two queued texts come out as one utterance, each with a newline before it:
        // "\nBalance updated" followed by "\nTransfer sent".
        assertEquals("\nBalance updated\nTransfer sent", shadowOf(tts.synthesizer).getLastSpokenText());

        tts.speak("Logged out");
        // Once the engine is ready, text goes out as given, with no newline added.
        assertEquals("Logged out", shadowOf(tts.synthesizer).getLastSpokenText());
    }
}
