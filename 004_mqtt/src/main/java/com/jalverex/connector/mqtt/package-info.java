/**
 * Types in this package are non-null unless marked nullable.
 */
@NullMarked
package com.jalverex.connector.mqtt;

import org.jspecify.annotations.NullMarked;
