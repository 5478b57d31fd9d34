@NullMarked
package com.obvavik.action;

import org.jspecify.annotations.NullMarked;
