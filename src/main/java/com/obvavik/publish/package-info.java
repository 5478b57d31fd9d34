@NullMarked
package com.obvavik.publish;

import org.jspecify.annotations.NullMarked;
