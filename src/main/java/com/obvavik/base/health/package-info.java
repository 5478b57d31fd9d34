/**
 * Health checks of the system.
 */
@NullMarked
package com.obvavik.base.health;

import org.jspecify.annotations.NullMarked;
