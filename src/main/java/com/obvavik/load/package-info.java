@NullMarked
package com.obvavik.load;

import org.jspecify.annotations.NullMarked;
