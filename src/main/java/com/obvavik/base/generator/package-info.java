/**
 * The generator framework: the API's services implement {@link com.obvavik.base.generator.Generator}.
 */
@NullMarked
package com.obvavik.base.generator;

import org.jspecify.annotations.NullMarked;
