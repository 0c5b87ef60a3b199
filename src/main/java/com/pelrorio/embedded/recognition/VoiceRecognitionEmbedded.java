/*
 * Adapts a phrase-spotting engine to the IVoiceRecognition interface. Callers set the language,
 * models and response time, then call start() and stop(). Both post their work to a main-looper
 * handler, which creates or tears down a PhraseSpotHub session. Engine callbacks reach the inner
 * listener, which keeps per-session flags and the last transcription and forwards recording,
 * transcription, response and error events to the registered listener on the main thread.
 * mPhraseSpot is the shared state: start checks it, stop and errors clear it, and a null value
 * means no session is live.
 */
package com.pelrorio.embedded.recognition;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelrorio.adman.recognition.IVoiceRecognition;
import com.pelrorio.adman.recognition.IVoiceRecognitionListener;
import com.pelrorio.embedded.core.LanguageCode;
import com.pelrorio.embedded.core.PhraseSpot;
import com.pelrorio.embedded.core.PhraseSpotHub;
import com.sensory.speech.snsr.Snsr;
import com.sensory.speech.snsr.SnsrRC;
import com.sensory.speech.snsr.SnsrSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class VoiceRecognitionEmbedded implements IVoiceRecognition {
    private final static String TAG = VoiceRecognitionEmbedded.class.getSimpleName();
    private IVoiceRecognitionListener listener;

    private ByteArrayOutputStream baAudio;
    Handler handler;
    private PhraseSpotHub mPhraseSpot;
    private final Integer DEFAULT_RESPONSE_TIME = 1;
    private Integer responseTime;

    Map<LanguageCode, String> voiceModels = new HashMap<>();
    private LanguageCode languageCode;

    public VoiceRecognitionEmbedded(Context ctx) {
        // Initializes the Snsr library with the context before any PhraseSpotHub session is
        // created.
        Snsr.init(ctx);
        responseTime = DEFAULT_RESPONSE_TIME;
        // Start, stop and every listener callback are posted to this main-looper handler, so they
        // run in posting order on the main thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public void setListener(final IVoiceRecognitionListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        Log.d(TAG, "start, mPhraseSpot: " + (mPhraseSpot == null));
        // Drops the previous audio, so getStreamAudio returns null until a result arrives during
        // the new session.
        baAudio = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The timeout is one less than responseTime when it is above 1. For example, 5
                // gives 4, while a value of 1 or less passes unchanged.
                startDetectPhrase(responseTime > 1 ? responseTime - 1 : responseTime);
            }
        });
    }

    @Override
    public void stop(final boolean abort) {
        Log.d(TAG, "stop");
        // Posted behind a start() that has not run yet, so that its session is stopped too; the
        // field is cleared there, so a repeated stop() reports nothing and late onResult calls
        // skip saving audio.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final PhraseSpotHub phraseSpot = mPhraseSpot;
                mPhraseSpot = null;
                stopDetectPhrase(phraseSpot, abort);
            }
        });
    }

    @Override
    public void setParameters(Bundle parameters) {
        if (parameters == null) {
            return;
        }
        // If the key is absent, the current responseTime is kept as the default.
        responseTime = parameters.getInt("adman.vast.ResponseTime", responseTime);
        String languageVast = parameters.getString("adman.vast.ResponseLanguage");
        // The current language is replaced only by a non-null result from fromCode, and a missing
        // key leaves it unchanged.
        LanguageCode language = languageVast != null  ? LanguageCode.fromCode(languageVast) : null;
        if (language != null) {
            languageCode = language;
        }
    }

    @Override
    public InputStream getStreamAudio() {
        // Each call wraps a fresh copy of the buffered bytes, so every returned stream reads from
        // the start.
        return baAudio == null ? null : new ByteArrayInputStream(baAudio.toByteArray());
    }

    @Override
    public void setStreamAudio(InputStream in) {
    }

    @Override
    public void setResponseTime(Integer value) {
        responseTime = value;
    }

    @Override
    public Integer getResponseTime() {
        return responseTime;
    }

    @Override
    public void addModel(String model, LanguageCode language) {
        // The first model's language becomes the default unless one is already set. A second model
        // for the same language replaces the first in the map.
        if (languageCode == null) {
            languageCode = language;
        }
        voiceModels.put(language, model);
    }

    @Override
    public LanguageCode getLanguage() {
        return languageCode;
    }

    @Override
    public void setLanguage(LanguageCode value) {
        languageCode = value;
    }

    //***** detect phrase  ***********************************************************************
    private void startDetectPhrase(double timeout) {
        // A start while a session is live is ignored, so two queued start posts create only one
        // session.
        if (mPhraseSpot != null) {
            return;
        }
        mPhraseSpot = new PhraseSpotHub(timeout);
        mPhraseSpot.setEventListener(phraseSpotEventListener);
        // Language and models are read when the session starts, so later changes apply only to the
        // next session.
        mPhraseSpot.setLanguage(languageCode);
        mPhraseSpot.addModels(voiceModels);
        try {
            mPhraseSpot.start();
        } catch (Exception e) {
            Log.e(TAG, "startDetectPhrase ", e);
            // Clearing the field lets a later start retry, and the failure is passed to the
            // listener.
            mPhraseSpot = null;
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    private void stopDetectPhrase(final PhraseSpotHub phraseSpot, boolean abort) {
        Log.d(TAG, "stop detect phrase");
        if (phraseSpot != null) {
            // Resetting this flag lets the next session's first progress event report recording
            // started again.
            phraseSpotEventListener.isStarting = false;
            phraseSpot.stop();
            if (abort) {
                if (listener != null) {
                    listener.onAbort();
                }
            } else {
                if (listener != null) {
                    listener.onRecordingStopped();
                }
            }
        }
    }

    /**
     * Each call replaces baAudio with a new stream that holds only this buffer, so only the latest
     * result's audio is kept. A null buffer keeps the previous audio.
     */
    private void saveBufferToStream(final byte[] buffer){
        if (buffer == null) {
            return;
        }
        int sizeAudio = 0;
        try {
            baAudio = new ByteArrayOutputStream();
            baAudio.write(buffer);
            sizeAudio = baAudio.size();
        } catch (Exception ex){
            Log.e(TAG, "saveBufferToStream ", ex);
        }
        Log.d(TAG, "Audio to buffer, size: " + sizeAudio);
    }

    private PhraseSpotEventListener phraseSpotEventListener = new PhraseSpotEventListener();
    /**
     * The flags are per session. The first progress event sets isStarting, clears isNLUEvent and
     * empties lastTranscription, and stop, timeout or error clears isStarting.
     */
    class PhraseSpotEventListener implements PhraseSpot.EventListener{
        private final String ActionSilence = "silence";
        private final String ActionUnknown = "unknown";
        boolean isStarting = false;
        boolean isNLUEvent = false;
        private String lastTranscription;

        public  void  onEvent(SnsrSession s, String key, SnsrRC res){
            // On stop or timeout with no NLU event, a fallback is reported. An empty transcription
            // gives "silence", and otherwise the action is "unknown": a last result "hello" gives
            // onResponse("unknown", "hello").
            if(res == SnsrRC.STOP || res == SnsrRC.TIMED_OUT) {
                isStarting = false;
                if (!isNLUEvent) {
                    // The value is captured now, so the posted runnable reports it as it was at
                    // stop even if a new session resets the field first.
                    final String transcript = lastTranscription == null || lastTranscription.isEmpty()
                            ? ""
                            : lastTranscription;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String action = transcript.isEmpty() ? ActionSilence : ActionUnknown;
                            if (listener != null) {
                                listener.onResponse(action, transcript);
                            }
                        }
                    });
                }
            }
        }

        public  void  onNLUEvent(SnsrSession s, String s_name, final String s_value){
            // Setting this flag suppresses the silence/unknown fallback when the session stops.
            // The action name is lowercased, and a null name becomes the string "null".
            isNLUEvent = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String action = s_name == null ? "null" : s_name.toLowerCase();
                    if (listener != null) {
                        listener.onResponse(action, s_value);
                    }
                }
            });
        }

        public  void  onError(SnsrSession s, final String msg) {
            isStarting = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing the session lets a later start create a new one, and a stop after
                    // this finds null and reports nothing.
                    mPhraseSpot = null;
                    if (listener != null) {
                        listener.onError(new Throwable(msg));
                    }
                }
            });
        }

        public  void  onResult(SnsrSession s, final String text){
            // Null or empty results do not overwrite the last transcription, but they are still
            // forwarded to onTranscriptionUpdate while a session is live.
            if (text != null && !text.isEmpty()) {
                lastTranscription = text;
            }
            // Results arriving after the posted stop has run are logged and dropped.
            final PhraseSpotHub phraseSpot = mPhraseSpot;
            if (phraseSpot == null) {
                Log.d(TAG, "onResult (mPhraseSpot == null), text: " + text);
                return;
            }
            // The audio is copied before posting, so getStreamAudio already sees it when the
            // listener gets the update.
            saveBufferToStream(phraseSpot.getAudioBytes());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTranscriptionUpdate(text);
                    }
                }
            });
        }

        public void onChangeProgress(SnsrSession s, double position, double duration){
            // Only the first progress event of a session fires onRecordingStarted, because
            // isStarting stays true until stop, timeout or error clears it.
            if (!isStarting) {
                isNLUEvent = false;
                isStarting = true;
                lastTranscription = "";
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRecordingStarted();
                        }
                    }
                });
            }
        }
    }
}
