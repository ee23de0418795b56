package com.fenmevan.scs;

/**
 * Width of a CAN id: 11 bit standard or 29 bit extended.
 */
public enum AS_IDwidth {
    BIT11, BIT29
}
