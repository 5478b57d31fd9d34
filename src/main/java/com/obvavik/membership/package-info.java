@NullMarked
package com.obvavik.membership;

import org.jspecify.annotations.NullMarked;
