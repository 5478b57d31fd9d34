/**
 * Phone numbers of SMS authenticators.
 */
@NullMarked
package com.obvavik.base.mfa.sms;

import org.jspecify.annotations.NullMarked;
