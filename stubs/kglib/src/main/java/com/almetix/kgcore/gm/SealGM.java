package com.almetix.kgcore.gm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's parsed seal (GM/T 0031 v2 or GB/T 38540 v4): version, name, certificate list,
 * picture (size in mm).
 */
public class SealGM {
    int version;
    String name;
    int width;
    int height;
    String picType;
    byte[] picData;
    final List<byte[]> certList = new ArrayList<byte[]>();

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPicType() {
        return picType;
    }

    public byte[] getPicData() {
        return picData;
    }

    public List<byte[]> getCertList() {
        return certList;
    }
}
