/**
 * Types in this package are non-null unless annotated otherwise.
 */
@NullMarked
package com.jalverex.camel.support.resume.adapters;

import org.jspecify.annotations.NullMarked;
