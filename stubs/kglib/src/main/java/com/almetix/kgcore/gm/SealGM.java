package com.almetix.kgcore.gm;

/**
 * Stand-in for the maker's parsed seal (GM/T 0031 v2 or GB/T 38540 v4).
 */
public class SealGM {
    public int getVersion() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public int getWidth() {
        throw new UnsupportedOperationException();
    }

    public int getHeight() {
        throw new UnsupportedOperationException();
    }

    public String getPicType() {
        throw new UnsupportedOperationException();
    }

    public byte[] getPicData() {
        throw new UnsupportedOperationException();
    }
}
