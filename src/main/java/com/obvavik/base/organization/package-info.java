/**
 * The organization's configuration files: security, user interface and email.
 */
@NullMarked
package com.obvavik.base.organization;

import org.jspecify.annotations.NullMarked;
