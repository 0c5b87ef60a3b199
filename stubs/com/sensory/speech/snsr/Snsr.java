// Stands in for Sensory's speech SDK, which no registry serves: its start. The stand-in has nothing to load.
package com.sensory.speech.snsr;

import android.content.Context;

public final class Snsr {
    public static void init(Context context) {
    }
}
