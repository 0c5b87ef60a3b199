// Stands in for Sensory's speech SDK, which no registry serves: how a session's run ends.
package com.sensory.speech.snsr;

public enum SnsrRC {
    STOP, TIMED_OUT
}
