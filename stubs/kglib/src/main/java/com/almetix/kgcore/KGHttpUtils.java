package com.almetix.kgcore;

import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's iSignature server client.
 */
public class KGHttpUtils {
    public void setAuthOrizeCode(String authOrizeCode) {
        throw new UnsupportedOperationException();
    }

    public KGQueryByEnum getQueryBy() {
        throw new UnsupportedOperationException();
    }

    public void sendPacktToServer(String url, IMsgServer msgServer) {
        throw new UnsupportedOperationException();
    }

    public List<SealInformation> getServerSeal(String url, KGServerTypeEnum serverType, String keySN, String sealName) {
        throw new UnsupportedOperationException();
    }

    public List<SealInformation> getServerGMSeal(String url, String userCode, String keySN, String sealName) {
        throw new UnsupportedOperationException();
    }

    public void parserSignData(String signData, KGServerTypeEnum serverType, SealInformation sealInformation) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> sign(String url, String keySN, byte[] message, String encryptionAlgorithm) {
        throw new UnsupportedOperationException();
    }
}
