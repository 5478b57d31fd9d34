/**
 * The business rules that change the model: groups, URIs, members, memberships, XLinks.
 */
@NullMarked
package com.obvavik.base.rule;

import org.jspecify.annotations.NullMarked;
