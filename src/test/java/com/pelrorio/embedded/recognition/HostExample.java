/*
 * Runs one recognition end to end under Robolectric and acts as its own listener. Each callback is
 * printed and appended to calls as one line: the callback name, then its arguments joined by
 * spaces. The test reads model, language and responseTime from system properties and hands them in
 * through a Bundle. It then starts recognition and drives the main looper until a response or an
 * error arrives. VoiceRecognitionEmbeddedTest reuses an instance as its listener, reads calls
 * directly and waits with idleUntil.
 */
package com.pelrorio.embedded.recognition;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.pelrorio.adman.recognition.IVoiceRecognitionListener;
import com.pelrorio.embedded.core.LanguageCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the ad SDK's part, with Robolectric as Android's host, and prints every callback.
 * mvn test -Dtest=HostExample -Dsnsr.audio=FILE.wav [-Dmodel=FILE -Dlanguage=CODE -DresponseTime=N]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample implements IVoiceRecognitionListener {
    static final String MODEL = "src/test/resources/model.txt";
    /**
     * Nothing here clears the list; callers that reuse an instance clear it themselves before each
     * start.
     */
    final List<String> calls = new ArrayList<>();

    private void call(String line) {
        System.out.println(line);
        calls.add(line);
    }

    @Override
    public void onRecordingStarted() {
        call("onRecordingStarted");
    }

    @Override
    public void onRecordingStopped() {
        call("onRecordingStopped");
    }

    @Override
    public void onAbort() {
        call("onAbort");
    }

    @Override
    public void onTranscriptionUpdate(String text) {
        call("onTranscriptionUpdate " + text);
    }

    @Override
    public void onResponse(String action, String value) {
        call("onResponse " + action + " " + value);
    }

    @Override
    public void onError(Throwable error) {
        // Only the message is kept, so tests compare error text, not exception types.
        call("onError " + error.getMessage());
    }

    /** Idles the main looper until a callback whose line starts with one of these arrives, for 10 s at most. */
    void idleUntil(String... starts) throws InterruptedException {
        // 200 rounds with a 50 ms sleep give the 10 s, plus idle time. After the last round it
        // returns without failing, so a callback that never came shows up only in the caller's
        // assertions.
        for (int i = 0; i < 200; i++) {
            // Runs whatever has been posted to the main looper, so callbacks delivered there reach
            // calls before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // Every recorded line is checked, not only new ones, so a match from an earlier run
            // returns at once unless calls was cleared.
            for (String line : calls) {
                for (String start : starts) {
                    if (line.startsWith(start)) {
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void host() throws Exception {
        VoiceRecognitionEmbedded recognition = new VoiceRecognitionEmbedded(RuntimeEnvironment.getApplication());
        recognition.setListener(this);
        String language = System.getProperty("language", "en");
        recognition.addModel(System.getProperty("model", MODEL), LanguageCode.fromCode(language));
        Bundle parameters = new Bundle();
        // Integer.getInteger gives 5 when the responseTime property is unset or not a number.
        parameters.putInt("adman.vast.ResponseTime", Integer.getInteger("responseTime", 5));
        parameters.putString("adman.vast.ResponseLanguage", language);
        recognition.setParameters(parameters);
        recognition.start();
        idleUntil("onResponse", "onError");
        InputStream audio = recognition.getStreamAudio();
        // available() reports the recorded audio's size, or the line prints null when there is no
        // stream.
        System.out.println("getStreamAudio: " + (audio == null ? "null" : audio.available() + " bytes"));
        recognition.stop(false);
        // One more idle delivers the callbacks that stop posts before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
