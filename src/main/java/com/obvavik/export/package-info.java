@NullMarked
package com.obvavik.export;

import org.jspecify.annotations.NullMarked;
