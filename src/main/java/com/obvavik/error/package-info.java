@NullMarked
package com.obvavik.error;

import org.jspecify.annotations.NullMarked;
