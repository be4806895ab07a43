/*
 * Speaks text through the platform text-to-speech engine as a process-wide singleton. Callers get
 * the instance and call init once to create the engine. Playback only becomes possible after the
 * engine calls onInit back with success and Chinese is available. Until then, and on any failure,
 * playString just returns false.
 */
package com.baidu.map.busrichman.framework.utils;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.baidu.map.busrichman.BRMApplication;

import java.util.Locale;

public class PlayAudioController implements TextToSpeech.OnInitListener{

    private static final String TAG = "PlayAudioController";
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PlayAudioController instance = null;


    private final Context context;

    private TextToSpeech systemTts;
    /**
     * Written only by onInit, so it stays false until the engine reports back, and playString
     * checks it before speaking.
     */
    private boolean isSystemTtsSupport;

    private PlayAudioController() {
        context = BRMApplication.getInstance();
        isSystemTtsSupport = false;
    }

    public static PlayAudioController getInstance(){
        if (instance == null) {
            synchronized (PlayAudioController.class) {
                if (instance == null) {
                    instance = new PlayAudioController();
                }
            }
        }
        return instance;
    }

    @Override
    public void onInit(int status) {
        if(status == TextToSpeech.SUCCESS){
            // Support hinges on whether Locale.CHINA, the language then set on the engine,
            // is available.
            if (systemTts.isLanguageAvailable(Locale.CHINA) < TextToSpeech.LANG_AVAILABLE) {
                isSystemTtsSupport=false;
            }else{
                isSystemTtsSupport=true;
                systemTts.setLanguage(Locale.CHINA);
            }
        }else{
            isSystemTtsSupport = false;
        }
    }

    public void init(){
        // A second call keeps the existing engine rather than creating another one.
        if(systemTts != null){
            return;
        }
        systemTts = new TextToSpeech(BRMApplication.getContext(),this);
    }
    //调用系统tts播放
    public boolean playString(String content){
        boolean bSucc = false;
        try {
            if(isSystemTtsSupport){
                int ret;
                // API 21 and later use the overload that takes a Bundle and an utterance id; older
                // versions use the HashMap overload.
                if (Build.VERSION.SDK_INT >= 21) {
                    // QUEUE_FLUSH drops whatever is still being spoken or queued, so the newest
                    // text wins.
                    ret = systemTts.speak(content, TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    ret = systemTts.speak(content, TextToSpeech.QUEUE_FLUSH, null);
                }
                // Only a SUCCESS result from speak counts; any exception in the try is swallowed
                // and reported as false.
                if(ret == TextToSpeech.SUCCESS){
                    bSucc = true;
                }
            }
        }catch (Exception e){
        }
        return bSucc;
    }

    public boolean playString(int id ){
        return playString(context.getString(id));
    }

}
