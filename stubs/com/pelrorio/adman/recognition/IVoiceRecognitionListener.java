// Stands in for the ad SDK's interface, which the host that loads this plug-in hands in.
package com.pelrorio.adman.recognition;

public interface IVoiceRecognitionListener {
    void onRecordingStarted();
    void onRecordingStopped();
    void onAbort();
    void onTranscriptionUpdate(String text);
    void onResponse(String action, String value);
    void onError(Throwable error);
}
