/*
 * Wraps one Android TextToSpeech engine in a lazily created, process-wide instance that reads text
 * aloud in Chinese. The engine starts asynchronously. isInit turns true only after the init
 * callback reports success and Chinese is accepted; until then speakText drops its text. shutdown
 * releases the engine and clears the instance, so the next getInstance(Context) builds a new one.
 */
package com.android.bt.scale.common.utils;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.util.Locale;

public class SpeechUtils {
    private static volatile SpeechUtils singleton = null;
    private TextToSpeech textToSpeech = null;
    private Context context;
    public boolean isInit;

    private SpeechUtils(Context context) {
        this.context = context;
        init();
    }

    /**
     * Double-checked locking over the volatile field; the context is used only on first creation
     * and ignored on later calls.
     */
    public static SpeechUtils getInstance(Context context) {
        if (singleton == null) {
            synchronized (SpeechUtils.class) {
                if (singleton == null) {
                    singleton = new SpeechUtils(context);
                }
            }
        }
        return singleton;
    }

    /**
     * Returns null before the first getInstance(Context) call or after shutdown.
     */
    public static SpeechUtils getInstance() {
        return singleton;
    }

    private void init() {
        // Below API 23 no engine is created and isInit stays false, so speakText never speaks.
        if (Build.VERSION.SDK_INT >= 23) {
            if (textToSpeech == null) {
                textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            // Covers shutdown having run before the engine finished starting.
                            if(textToSpeech == null) return;
                            int resultLanguage = textToSpeech.setLanguage(Locale.CHINA);
                            // setLanguage returns a negative code when Chinese data is missing or
                            // unsupported, which leaves isInit false.
                            if (resultLanguage >= 0) {
                                textToSpeech.setPitch(1.0f);// 设置音调，值越大声音越尖（女生），值越小则变成男声,1.0是常规
                                textToSpeech.setSpeechRate(1.0f);// 设置语速
                                isInit = true;
                            }
                        }
                    }
                });
            }
        }
    }

    public void shutdown() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        singleton = null;
    }

    public void speakText(final String text) {
        if (!TextUtils.isEmpty(text)) {
            if (isInit) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field once, so a shutdown on another thread cannot null it
                        // between the check and the call.
                        TextToSpeech tts = textToSpeech;
                        if(tts == null) return;
                        // QUEUE_ADD queues this text after any speech already playing instead of
                        // cutting it off.
                        tts.speak(text, TextToSpeech.QUEUE_ADD, null);
                    }
                }).start();
            }
        }
    }
}
