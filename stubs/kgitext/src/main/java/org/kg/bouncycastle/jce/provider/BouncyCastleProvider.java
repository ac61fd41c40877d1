package org.kg.bouncycastle.jce.provider;

import java.security.Provider;

/**
 * Stand-in for the maker's JCE provider "KGBC": BouncyCastle 1.50's services under that name.
 */
public class BouncyCastleProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public BouncyCastleProvider() {
        super("KGBC", 1.50, "KGBC security provider");
        putAll(new org.bouncycastle.jce.provider.BouncyCastleProvider());
    }
}
