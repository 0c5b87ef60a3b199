/*
 * Checks VoiceRecognitionEmbedded's settings and the exact order of its callbacks. A HostExample
 * is the listener, and the model and WAV files of src/test/resources are the input. The session
 * reads the WAV named by the snsr.audio system property, so every start must set that property
 * first. listen() does that and waits on the main looper. Expected lists are compared with
 * host.calls, where each line is a callback name followed by its arguments.
 */
package com.pelrorio.embedded.recognition;

import static com.pelrorio.embedded.recognition.HostExample.MODEL;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.pelrorio.embedded.core.LanguageCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionEmbeddedTest {
    private final HostExample host = new HostExample();
    private VoiceRecognitionEmbedded recognition;

    @Before
    public void setUp() {
        recognition = new VoiceRecognitionEmbedded(RuntimeEnvironment.getApplication());
        recognition.setListener(host);
    }

    /** The callbacks of a start() on a WAV of src/test/resources, up to the first that starts with one of until. */
    private List<String> listen(String wav, String... until) throws InterruptedException {
        // Idling first delivers callbacks left over from an earlier start before the list is
        // cleared, so they don't leak into this run's result.
        shadowOf(Looper.getMainLooper()).idle();
        host.calls.clear();
        System.setProperty("snsr.audio", "src/test/resources/" + wav);
        recognition.start();
        host.idleUntil(until);
        // Returns the live list, not a copy, so callbacks arriving after the wait still appear in
        // it; stopAndAbortReportOnce relies on that.
        return host.calls;
    }

    @Test
    public void settingsChangeResponseTimeAndKnownLanguagesOnly() {
        recognition.addModel(MODEL, LanguageCode.DE);
        recognition.addModel(MODEL, LanguageCode.EN);
        // Adding a DE model first made DE the language, and adding EN after it did not change
        // that.
        assertEquals(LanguageCode.DE, recognition.getLanguage());
        Bundle parameters = new Bundle();
        parameters.putInt("adman.vast.ResponseTime", 7);
        parameters.putString("adman.vast.ResponseLanguage", "en");
        recognition.setParameters(parameters);
        assertEquals(7, (int) recognition.getResponseTime());
        assertEquals(LanguageCode.EN, recognition.getLanguage());
        // An unknown code "xx" and then a null Bundle both leave the language at EN.
        parameters.putString("adman.vast.ResponseLanguage", "xx");
        recognition.setParameters(parameters);
        recognition.setParameters(null);
        assertEquals(LanguageCode.EN, recognition.getLanguage());
    }

    @Test
    public void yesIsHeardWithTheCurrentLanguagesLastModel() throws Exception {
        // A later model for the same language replaces the earlier one, so DE runs on MODEL and
        // the missing file is never read.
        recognition.addModel("missing.txt", LanguageCode.EN);
        recognition.addModel("missing.txt", LanguageCode.DE);
        recognition.addModel(MODEL, LanguageCode.DE);
        recognition.setLanguage(LanguageCode.DE);
        // Before any start there is no recorded audio, so no stream.
        assertNull(recognition.getStreamAudio());
        assertEquals(asList("onRecordingStarted", "onTranscriptionUpdate yes", "onResponse positive yes"),
                listen("yes.wav", "onResponse", "onError"));
        // The session skips the 44-byte WAV header and keeps every byte after it, so 31922 bytes
        // is just under one second at 32000 bytes per second.
        assertEquals(31922, recognition.getStreamAudio().available());
    }

    @Test
    public void noIntentEndsWithUnknownOrSilence() throws Exception {
        recognition.addModel(MODEL, LanguageCode.EN);
        // Index 2 comes after onRecordingStarted and the transcription. "maybe" is heard but has
        // no intent, so the action is unknown and the value is the text.
        assertEquals("onResponse unknown maybe", listen("maybe.wav", "onResponse").get(2));
        recognition.stop(false);
        // Silence gives no text, so there is no transcription update, and the empty value leaves a
        // trailing space after "silence".
        assertEquals(asList("onRecordingStarted", "onResponse silence "), listen("silence.wav", "onResponse"));
    }

    @Test
    public void stopAndAbortReportOnce() throws Exception {
        recognition.addModel(MODEL, LanguageCode.EN);
        for (boolean abort : new boolean[] {false, true}) {
            // Waits only until recording starts, so the stop below hits a session that is still
            // reading audio.
            List<String> calls = listen("yes.wav", "onRecordingStarted");
            recognition.stop(abort);
            // The second stop, with the opposite abort flag, must add no callback of its own.
            recognition.stop(!abort);
            host.idleUntil("onResponse"); // the end of the stopped session, which heard nothing
            assertEquals(asList("onRecordingStarted", abort ? "onAbort" : "onRecordingStopped", "onResponse silence "), calls);
        }
    }

    @Test
    public void stopRightAfterStartStopsThePendingSession() throws Exception {
        recognition.addModel(MODEL, LanguageCode.EN);
        System.setProperty("snsr.audio", "src/test/resources/yes.wav");
        // Stops before the run thread may even have begun; either way the session's stop flag ends
        // the run, so nothing is heard.
        recognition.start();
        recognition.stop(false);
        host.idleUntil("onResponse");
        assertTrue(host.calls.contains("onRecordingStopped"));
        assertEquals("onResponse silence ", host.calls.get(host.calls.size() - 1));
    }

    @Test
    public void engineFailureMissingModelAndUnreadableModelReachOnErrorAndAllowANewStart() throws Exception {
        recognition.addModel(MODEL, LanguageCode.EN);
        // FileInputStream's message for a missing WAV is the path plus "(No such file or
        // directory)"; it is thrown inside the run and passed on.
        assertEquals(asList("onError src/test/resources/missing.wav (No such file or directory)"), listen("missing.wav", "onError"));
        recognition.setLanguage(LanguageCode.DE);
        // With no DE model, PhraseSpotHub.start throws before any session exists, and the message
        // becomes the error line.
        assertEquals(asList("onError No model for language DE"), listen("yes.wav", "onError"));
        recognition.addModel("missing.txt", LanguageCode.DE);
        // The missing model fails in load, where Files.readAllLines throws NoSuchFileException,
        // whose message is just the path.
        assertEquals(asList("onError missing.txt"), listen("yes.wav", "onError"));
    }
}
