@NullMarked
package com.obvavik.cache;

import org.jspecify.annotations.NullMarked;
