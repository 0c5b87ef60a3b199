// Stands in for the ad SDK's interface, which the host that loads this plug-in hands in.
package com.pelrorio.adman.recognition;

import android.os.Bundle;

import com.pelrorio.embedded.core.LanguageCode;

import java.io.InputStream;

public interface IVoiceRecognition {
    void setListener(IVoiceRecognitionListener listener);
    void start();
    void stop(boolean abort);
    void setParameters(Bundle parameters);
    InputStream getStreamAudio();
    void setStreamAudio(InputStream in);
    void setResponseTime(Integer value);
    Integer getResponseTime();
    void addModel(String model, LanguageCode language);
    LanguageCode getLanguage();
    void setLanguage(LanguageCode value);
}
