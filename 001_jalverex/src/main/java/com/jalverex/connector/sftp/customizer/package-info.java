/**
 * Makes types in this package non-null unless annotated otherwise.
 */
@NullMarked
package com.jalverex.connector.sftp.customizer;

import org.jspecify.annotations.NullMarked;
