// Stands in for Sensory's speech SDK, which no registry serves: one session on one model. The
// microphone is the 16 kHz 16-bit mono WAV file that the system property snsr.audio names;
// recognition is handed to Debian's pocketsphinx_continuous, with a grammar of the model's phrases.
package com.sensory.speech.snsr;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class SnsrSession {
    public interface Handler {
        void onProgress(SnsrSession s, double position, double duration);

        void onResult(SnsrSession s, String text);

        void onSlot(SnsrSession s, String name, String value);
    }

    private static final int BYTES_PER_SECOND = 32000;
    private final Map<String, String> intents = new LinkedHashMap<>(); // phrase -> its intent, or null
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private volatile boolean stopped;

    /** A model file has a line each: "Intent: phrase | phrase", or phrases alone. */
    public void load(String path) throws IOException {
        for (String line : Files.readAllLines(Paths.get(path))) {
            int colon = line.indexOf(':');
            for (String phrase : line.substring(colon + 1).split("\\|")) {
                if (!phrase.trim().isEmpty()) {
                    intents.put(phrase.trim().toLowerCase(), colon < 0 ? null : line.substring(0, colon).trim());
                }
            }
        }
    }

    /** Listens until the audio ends, timeout seconds are heard or stop() is called; then recognises. */
    public SnsrRC run(double timeout, Handler handler) throws IOException, InterruptedException {
        String wav = System.getProperty("snsr.audio");
        if (wav == null) {
            throw new IOException("No microphone: snsr.audio names no WAV file");
        }
        boolean timedOut = false;
        try (InputStream in = new FileInputStream(wav)) {
            in.skip(44);
            byte[] piece = new byte[BYTES_PER_SECOND / 10];
            for (int n; !stopped && !timedOut && (n = in.read(piece)) > 0; ) {
                audio.write(piece, 0, n);
                double position = (double) audio.size() / BYTES_PER_SECOND;
                handler.onProgress(this, position, timeout);
                Thread.sleep(n * 1000L / BYTES_PER_SECOND);
                timedOut = position >= timeout;
            }
        }
        if (stopped) {
            return SnsrRC.STOP;
        }
        File grammar = File.createTempFile("model", ".jsgf");
        Files.write(grammar.toPath(), ("#JSGF V1.0;\ngrammar model;\npublic <phrase> = "
                + String.join(" | ", intents.keySet()) + ";\n").getBytes());
        Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", "/dev/stdin", "-jsgf",
                grammar.getPath(), "-logfn", "/dev/null").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (OutputStream in = process.getOutputStream()) {
            audio.writeTo(in);
        }
        String text = new BufferedReader(new InputStreamReader(process.getInputStream()))
                .lines().collect(Collectors.joining(" ")).trim();
        grammar.delete();
        if (process.waitFor() != 0) {
            throw new IOException("pocketsphinx_continuous failed with exit code " + process.exitValue());
        }
        String intent = intents.get(text);
        if (!text.isEmpty()) {
            handler.onResult(this, text);
            if (intent != null) {
                handler.onSlot(this, intent, text);
            }
        }
        return timedOut ? SnsrRC.TIMED_OUT : SnsrRC.STOP;
    }

    public void stop() {
        stopped = true;
    }

    public byte[] getAudio() {
        return audio.toByteArray();
    }
}
