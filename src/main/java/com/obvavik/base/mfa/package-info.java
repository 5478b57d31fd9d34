/**
 * Second-factor authentication of members.
 */
@NullMarked
package com.obvavik.base.mfa;

import org.jspecify.annotations.NullMarked;
