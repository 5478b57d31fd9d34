/**
 * The core of second-factor authentication: authenticator types, challenges and their results, and confidential data.
 */
@NullMarked
package com.obvavik.base.mfa.core;

import org.jspecify.annotations.NullMarked;
