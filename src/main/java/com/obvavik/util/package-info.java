@NullMarked
package com.obvavik.util;

import org.jspecify.annotations.NullMarked;
