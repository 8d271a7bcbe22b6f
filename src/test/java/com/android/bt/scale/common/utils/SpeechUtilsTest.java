/*
 * Checks that SpeechUtils holds back speech until the text-to-speech engine reports a successful
 * init with Chinese available. Robolectric's TextToSpeech shadow fires that init by hand and
 * reports what was spoken.
 */
package com.android.bt.scale.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeechUtilsTest {

    /**
     * The SpeechUtils instance is shared, so it is shut down after each test.
     */
    @After
    public void tearDown() {
        if (SpeechUtils.getInstance() != null) {
            SpeechUtils.getInstance().shutdown();
        }
    }

    @Test
    public void speaksOnlyOnceTheChineseEngineIsReady() throws Exception {
        SpeechUtils speech = SpeechUtils.getInstance(RuntimeEnvironment.getApplication());
        speech.speakText("1.25公斤");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The pause gives any queued speaking time to happen, so the empty list means nothing was
        // spoken.
        Thread.sleep(100);
        assertTrue(tts.getSpokenTextList().isEmpty());

        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speech.speakText("1.25公斤");
        // Speaking may be posted to the main looper, so the loop polls up to 50 times at 20 ms,
        // about one second, and idles the main looper each round.
        for (int i = 0; i < 50 && tts.getSpokenTextList().isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("1.25公斤", tts.getSpokenTextList().get(0));
    }
}
