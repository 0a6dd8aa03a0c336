/*
 * Three key identifiers with no fields; only their names and order differ.
 */
package com.selbefen.alsaopprivlib.common;

public enum Keys {
    CSC0,
    CSC1,
    CSC2
}
