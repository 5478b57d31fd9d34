@NullMarked
package com.obvavik.load.edits;

import org.jspecify.annotations.NullMarked;
