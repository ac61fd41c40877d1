package com.kgofd.encrypt;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;

/**
 * Stand-in for the maker's SM2: verification with the default user ID, handed on to BouncyCastle's SM2Signer.
 */
public class SM2 {
    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");

    public SM2(boolean withUserId) {
    }

    /**
     * @param msg       the signed message
     * @param signature r || s, 64 bytes
     * @param publicKey x || y, 64 bytes
     */
    public boolean Verify(byte[] msg, byte[] signature, byte[] publicKey) {
        byte[] point = new byte[65];
        point[0] = 4;
        System.arraycopy(publicKey, 0, point, 1, 64);
        ECDomainParameters domain = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, new ECPublicKeyParameters(CURVE.getCurve().decodePoint(point), domain));
        signer.update(msg, 0, msg.length);
        return signer.verifySignature(signature);
    }
}
