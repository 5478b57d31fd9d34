@NullMarked
package com.obvavik.version;

import org.jspecify.annotations.NullMarked;
