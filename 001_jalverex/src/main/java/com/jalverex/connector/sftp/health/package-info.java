/**
 * Types and members in this package are non-null unless marked otherwise.
 */
@NullMarked
package com.jalverex.connector.sftp.health;

import org.jspecify.annotations.NullMarked;
