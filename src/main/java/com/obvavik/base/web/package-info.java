/**
 * The web side of the framework: requests, output formats, parameters and user details.
 */
@NullMarked
package com.obvavik.base.web;

import org.jspecify.annotations.NullMarked;
