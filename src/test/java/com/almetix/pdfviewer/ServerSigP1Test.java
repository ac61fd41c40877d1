/*
 * Runs with serverSigP1=true. A one-page PDF is stamped at (100, 100) with stampType 0 and read
 * back with verify. Its sigData, starting with ISSERVERSIGN@, must verify through
 * VerifyDigitalSignatureImpl.
 */
package com.almetix.pdfviewer;

import static com.almetix.pdfviewer.ElectronicSealJobsTest.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.pdf.electronicseal.impl.VerifyDigitalSignatureImpl;

import java.util.Base64;

import org.junit.Test;

/** serverSigP1=true (its own surefire execution): the server's signature kept as DigitalSignatureOnlineClient's packet. */
public class ServerSigP1Test extends TestSupport {
    @Test
    public void serverSignedPacketVerifies() throws Exception {
        makePdf("p1.pdf", 1);
        stamp("p1.pdf", "0", seal("page", 1, "x", 100, "y", 100));
        JSONObject v = verify("p1.pdf", 1, 100, 100);
        byte[] sigData = Base64.getDecoder().decode(v.getString("sigData"));
        assertTrue(new String(sigData).startsWith("ISSERVERSIGN@"));
        assertTrue(sigVerifies(new VerifyDigitalSignatureImpl(), v, sigData));
        // Changing every '0' of new_hash to '1' must make the same packet fail.
        v.put("new_hash", v.getString("new_hash").replace('0', '1'));
        assertFalse(sigVerifies(new VerifyDigitalSignatureImpl(), v, sigData));
    }
}
