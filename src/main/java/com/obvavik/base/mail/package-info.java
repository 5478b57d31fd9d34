/**
 * Outgoing mail: notification XML turned into HTML and text by the email templates, and sent over
 * SMTP to the server of the global settings.
 */
@NullMarked
package com.obvavik.base.mail;

import org.jspecify.annotations.NullMarked;
