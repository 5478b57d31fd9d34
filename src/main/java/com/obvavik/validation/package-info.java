@NullMarked
package com.obvavik.validation;

import org.jspecify.annotations.NullMarked;
