package com.almetix.kgcore;

import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's iSignature server client. Wire form (the stand-in server's own): a POST of lines
 * NAME=base64(value in the packet's charset), the reply the same with STATUS ("0" = ok) and MESSAGE.
 */
public class KGHttpUtils {
    private String authOrizeCode;
    private KGQueryByEnum queryBy = KGQueryByEnum.KEYSN;

    public void setAuthOrizeCode(String authOrizeCode) {
        this.authOrizeCode = authOrizeCode;
    }

    public KGQueryByEnum getQueryBy() {
        return queryBy;
    }

    public void sendPacktToServer(String url, IMsgServer msgServer) {
        Charset charset = Charset.forName(msgServer.charset);
        msgServer.SetMsgByName("AUTHORIZECODE", authOrizeCode);
        StringBuilder packet = new StringBuilder();
        for (Map.Entry<String, String> e : msgServer.values.entrySet()) {
            packet.append(e.getKey()).append('=').append(Base64.getEncoder().encodeToString(e.getValue().getBytes(charset))).append('\n');
        }
        byte[] reply = HttpUtil.post(url, "text/plain;charset=" + msgServer.charset, packet.toString().getBytes(StandardCharsets.ISO_8859_1));
        for (String line : new String(reply, StandardCharsets.ISO_8859_1).split("\n")) {
            int i = line.indexOf('=');
            if (i > 0) {
                msgServer.values.put(line.substring(0, i), new String(Base64.getDecoder().decode(line.substring(i + 1)), charset));
            }
        }
        if (!"0".equals(msgServer.GetMsgByName("STATUS"))) {
            throw new KGServerInterfaceErrorException(msgServer.GetMsgByName("MESSAGE"));
        }
    }

    public List<SealInformation> getServerSeal(String url, KGServerTypeEnum serverType, String keySN, String sealName) {
        return getSeals(url, keySN, sealName, "PT");
    }

    public List<SealInformation> getServerGMSeal(String url, String userCode, String keySN, String sealName) {
        return getSeals(url, keySN, sealName, "GM");
    }

    private List<SealInformation> getSeals(String url, String keySN, String sealName, String sealType) {
        IMsgServer msgServer = new IMsgServer();
        msgServer.SetMsgByName("OPTION", "GETNETFILESIGNATURES");
        msgServer.SetMsgByName(queryBy == KGQueryByEnum.KEYSN ? "VIRTUALKEYNUMBER" : "USERCODE", keySN);
        msgServer.SetMsgByName("SIGNATURENAME", sealName);
        msgServer.SetMsgByName("SEALTYPE", sealType);
        sendPacktToServer(url, msgServer);
        List<SealInformation> seals = new ArrayList<SealInformation>();
        for (String signData : msgServer.GetMsgByName("NETFILESIGNATURES").split(";")) {
            if (signData.length() > 0) {
                SealInformation seal = new SealInformation();
                seal.setKeySN(keySN);
                seal.setKeySerial(keySN);
                parserSignData(signData, KGServerTypeEnum.AUTO, seal);
                seals.add(seal);
            }
        }
        return seals;
    }

    /** One NETFILESIGNATURES entry: signSN,name,width cm,height cm,.ext,image,sealData,userName,unitName,phone. */
    public void parserSignData(String signData, KGServerTypeEnum serverType, SealInformation seal) {
        String[] f = signData.split(",", -1);
        seal.signSN = f[0];
        seal.setImgSignName(f[1]);
        seal.imgWidth = f[2];
        seal.imgHeight = f[3];
        seal.imgFileExt = f[4];
        seal.imgValue = Base64.getDecoder().decode(f[5]);
        seal.sealData = f[6].length() == 0 ? null : f[6];
        seal.imgUserName = f[7];
        seal.imgUnitName = f[8];
        seal.phone = f[9];
    }

    /** The server signs the message with the user's key (SM3withSM2 or SHA256withRSA): {certBytes, signData}. */
    public Map<String, Object> sign(String url, String keySN, byte[] message, String encryptionAlgorithm) {
        IMsgServer msgServer = new IMsgServer();
        msgServer.SetMsgByName("OPTION", "SERVERSIGN");
        msgServer.SetMsgByName("KEYSN", keySN);
        msgServer.SetMsgByName("MESSAGE", Base64.getEncoder().encodeToString(message));
        sendPacktToServer(url, msgServer);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("certBytes", Base64.getDecoder().decode(msgServer.GetMsgByName("CERTCONTEXT")));
        map.put("signData", Base64.getDecoder().decode(msgServer.GetMsgByName("SIGNEDDATA")));
        return map;
    }
}
