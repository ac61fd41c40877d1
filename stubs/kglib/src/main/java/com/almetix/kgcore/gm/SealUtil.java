package com.almetix.kgcore.gm;

/**
 * Stand-in for the maker's seal parser.
 */
public class SealUtil {
    public static SealGM getSealInfo(byte[] sealData) {
        throw new UnsupportedOperationException();
    }
}
