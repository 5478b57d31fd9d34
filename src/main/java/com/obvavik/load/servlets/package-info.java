@NullMarked
package com.obvavik.load.servlets;

import org.jspecify.annotations.NullMarked;
