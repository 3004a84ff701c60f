package com.welvelio.jarvis;

/** Blocks chat notices that start with one of the legacy feature prefixes, ignoring colour codes. */
final class LegacyNoticePolicy {
    static boolean blocked(String message) {
        if (message == null) return false;
        // Colour codes and leading spaces are removed first, so a prefix placed after §-codes
        // still matches.
        String stripped = message.replaceAll("(?i)§[0-9a-fk-orx]", "").stripLeading();
        return stripped.startsWith("[Koopkring]") || stripped.startsWith("[Arrakis]") || stripped.startsWith("[Vaerkring]");
    }
    private LegacyNoticePolicy() {}
}
