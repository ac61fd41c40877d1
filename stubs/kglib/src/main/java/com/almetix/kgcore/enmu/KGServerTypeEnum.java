package com.almetix.kgcore.enmu;

/**
 * Stand-in for the maker's iSignature server kinds.
 */
public enum KGServerTypeEnum {
    AUTO, GA
}
