@NullMarked
package com.obvavik.thread;

import org.jspecify.annotations.NullMarked;
