@NullMarked
package com.obvavik.ws;

import org.jspecify.annotations.NullMarked;
