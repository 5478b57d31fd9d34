/**
 * Webhooks: changes posted as JSON to the addresses whose event filters match them.
 */
@NullMarked
package com.obvavik.webhook.manager;

import org.jspecify.annotations.NullMarked;
