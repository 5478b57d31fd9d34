@NullMarked
package com.obvavik.comment;

import org.jspecify.annotations.NullMarked;
