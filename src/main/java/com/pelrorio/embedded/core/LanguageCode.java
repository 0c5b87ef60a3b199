/*
 * Lists the supported languages and their two-letter codes. fromCode matches case-insensitively by
 * a linear search, so "EN" and "en" both give EN.
 */
package com.pelrorio.embedded.core;

public enum LanguageCode {
    EN("en"), DE("de"), FR("fr"), ES("es");

    private final String code;

    LanguageCode(String code) {
        this.code = code;
    }

    /** The language of an ISO 639-1 code, or null for a code that is not known. */
    public static LanguageCode fromCode(String code) {
        for (LanguageCode language : values()) {
            // A null code matches nothing, because equalsIgnoreCase returns false for null, so it
            // also gives null.
            if (language.code.equalsIgnoreCase(code)) {
                return language;
            }
        }
        return null;
    }
}
