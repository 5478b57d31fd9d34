/**
 * OAuth access tokens and authorization codes held in memory.
 */
@NullMarked
package com.obvavik.base.oauth.model;

import org.jspecify.annotations.NullMarked;
