package com.obvavik.base.diff;

/**
 * One version of some content, with what it came from (an edit, for example).
 *
 * @param <T> the type of origin
 * @param origin  where this version came from
 * @param content the content: XML or plain text
 */
public record TrackedContent<T>(T origin, String content) {
}
