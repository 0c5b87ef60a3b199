/*
 * Wraps one speech-engine session. start() loads the model on the caller's thread, so an
 * unreadable model file throws from start() itself. It then runs the session on a new thread and
 * forwards the engine's progress, text and slot callbacks to the EventListener. When the run
 * returns, its result code arrives as an onEvent with key "end". An exception during the run
 * reaches onError with its message instead. stop() and getAudioBytes() act on the same session
 * that the thread is running.
 */
package com.pelrorio.embedded.core;

import com.sensory.speech.snsr.SnsrRC;
import com.sensory.speech.snsr.SnsrSession;

import java.io.IOException;

/** One engine session on one model file, run on its own thread, since a run blocks until it ends. */
public class PhraseSpot {
    /**
     * onEvent and onError are called on the "PhraseSpot" thread, not on the thread that called
     * start().
     */
    public interface EventListener {
        void onEvent(SnsrSession s, String key, SnsrRC res);

        void onNLUEvent(SnsrSession s, String name, String value);

        void onError(SnsrSession s, String msg);

        void onResult(SnsrSession s, String text);

        void onChangeProgress(SnsrSession s, double position, double duration);
    }

    /**
     * Each PhraseSpot owns exactly one session, and PhraseSpotHub builds a new PhraseSpot for
     * every start.
     */
    private final SnsrSession session = new SnsrSession();
    private final String model;
    private final double timeout;
    private final EventListener listener;

    public PhraseSpot(String model, double timeout, EventListener listener) {
        this.model = model;
        this.timeout = timeout;
        this.listener = listener;
    }

    public void start() throws IOException {
        session.load(model);
        // Maps engine callbacks one-to-one onto the listener; an engine slot arrives as
        // onNLUEvent.
        final SnsrSession.Handler handler = new SnsrSession.Handler() {
            @Override
            public void onProgress(SnsrSession s, double position, double duration) {
                listener.onChangeProgress(s, position, duration);
            }

            @Override
            public void onResult(SnsrSession s, String text) {
                listener.onResult(s, text);
            }

            @Override
            public void onSlot(SnsrSession s, String name, String value) {
                listener.onNLUEvent(s, name, value);
            }
        };
        new Thread(() -> {
            try {
                // Sent only when run returns normally, and it carries the run's code, such as STOP
                // after stop() or TIMED_OUT.
                listener.onEvent(session, "end", session.run(timeout, handler));
            } catch (Exception e) {
                // Any failure, including an interrupt, reaches the listener only as its message,
                // and the thread then ends without an "end" event.
                listener.onError(session, e.getMessage());
            }
        }, "PhraseSpot").start();
    }

    /**
     * Only asks the session to stop; run returns later on its own thread and reports there.
     */
    public void stop() {
        session.stop();
    }

    /**
     * Returns the audio the session has recorded so far, which can be read while the run is still
     * going.
     */
    public byte[] getAudioBytes() {
        return session.getAudio();
    }
}
