/**
 * Logging on logback: the XML daily logs (process and publish), the security and access logs, and
 * the recent warnings kept in memory.
 */
@NullMarked
package com.obvavik.base.logback;

import org.jspecify.annotations.NullMarked;
