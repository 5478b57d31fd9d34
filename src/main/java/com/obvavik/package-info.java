@NullMarked
package com.obvavik;

import org.jspecify.annotations.NullMarked;
