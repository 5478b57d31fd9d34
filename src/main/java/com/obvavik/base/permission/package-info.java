/**
 * Permission checks and the manager that runs them.
 */
@NullMarked
package com.obvavik.base.permission;

import org.jspecify.annotations.NullMarked;
