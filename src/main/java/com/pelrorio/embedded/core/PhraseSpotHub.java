/*
 * Keeps one model path per language plus the chosen language. Each start() builds a fresh
 * PhraseSpot on that model with the shared timeout and listener. The listener and the language are
 * read at start(), so later changes do not reach a running PhraseSpot. stop() and getAudioBytes()
 * act only on the most recent PhraseSpot.
 */
package com.pelrorio.embedded.core;

import java.util.HashMap;
import java.util.Map;

/** The models per language; start() spots phrases with the current language's model. */
public class PhraseSpotHub {
    private final double timeout;
    private final Map<LanguageCode, String> models = new HashMap<>();
    private PhraseSpot.EventListener listener;
    private LanguageCode language;
    private PhraseSpot phraseSpot;

    public PhraseSpotHub(double timeout) {
        this.timeout = timeout;
    }

    public void setEventListener(PhraseSpot.EventListener listener) {
        this.listener = listener;
    }

    public void setLanguage(LanguageCode language) {
        this.language = language;
    }

    public void addModels(Map<LanguageCode, String> models) {
        // putAll replaces the path of a language that is already present, so the last model added
        // for a language wins.
        this.models.putAll(models);
    }

    public void start() throws Exception {
        String model = models.get(language);
        // The message names the language, e.g. "No model for language DE", and it reaches the
        // caller before any thread starts.
        if (model == null) {
            throw new IllegalStateException("No model for language " + language);
        }
        phraseSpot = new PhraseSpot(model, timeout, listener);
        phraseSpot.start();
    }

    public void stop() {
        // Before any start there is nothing to stop, so the call does nothing.
        if (phraseSpot != null) {
            phraseSpot.stop();
        }
    }

    /**
     * Needs an earlier start() that got past the model check, since phraseSpot is set only there.
     */
    public byte[] getAudioBytes() {
        return phraseSpot.getAudioBytes();
    }
}
