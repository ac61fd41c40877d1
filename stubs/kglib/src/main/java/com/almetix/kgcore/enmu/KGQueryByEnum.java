package com.almetix.kgcore.enmu;

/**
 * Stand-in for the maker's enum: how the iSignature server looks a user up.
 */
public enum KGQueryByEnum {
    KEYSN, USERCODE
}
