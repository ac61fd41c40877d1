package com.kgofd.ofd;

import com.kgofd.commons.KGCommonUtils;
import com.kgofd.encrypt.KGBase64;
import com.kgofd.encrypt.KGSM3Digest;
import com.kgofd.ofd.executes.KGOfdExecute;
import com.kgofd.ofd.utils.KGOfdUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stand-in for the maker's OFD engine (com.kgofd.ofd.KGOfdHummer). Opens an OFD package (zip4j) and changes it
 * in place: the file itself, or outPath (a copy of it). Runs executes (watermarks) on it; prepares, signs and
 * removes signatures in the GB/T 33190 layout: OFD.xml DocBody/Signatures → Signatures.xml (Signature ID,
 * BaseLoc) → Sign_N/Signature.xml (References of SM3 CheckValues, StampAnnot in mm, SignedValue) and
 * Sign_N/SignedValue.dat (a GM/T 0031 v2 or GB/T 38540 v4 SES_Signature).
 */
public class KGOfdHummer {
    private static final String NS = KGOfdUtils.NS;

    private ZipFile zipFile;

    private final List<KGOfdExecute> executes = new ArrayList<KGOfdExecute>();

    /** SignedValue.dat files that hold a GM TBS_Sign until doSignature: later signatures of this stamping don't hash them. */
    private final Set<String> unsigned = new HashSet<String>();

    public static KGOfdHummer createInstance(String fileName, byte[] password, String outPath) throws IOException, ZipException {
        if (outPath != null) {
            Files.copy(Paths.get(fileName), Paths.get(outPath), StandardCopyOption.REPLACE_EXISTING);
            fileName = outPath;
        }
        KGOfdHummer hummer = new KGOfdHummer();
        hummer.zipFile = new ZipFile(fileName);
        if (password != null) {
            hummer.zipFile.setPassword(new String(password, "UTF-8"));
        }
        return hummer;
    }

    public ZipFile getZipFile() {
        return zipFile;
    }

    public void addExecute(KGOfdExecute execute) {
        executes.add(execute);
    }

    public void doExecute() throws Exception {
        for (KGOfdExecute execute : executes) {
            execute.execute(zipFile);
        }
    }

    /**
     * Prepares signature folder Sign_N: Signature.xml with the SM3 References of every entry but Signatures.xml and unsigned, a
     * StampAnnot on the page (1 = first) at boundary {x, y, w, h} in mm from the page's top left, and the seal image.
     * @return the folder's entry path (signDirPath)
     */
    public String addSignature(int page, float[] boundary, byte[] image, String imgType) throws Exception {
        Document ofd = KGOfdUtils.getDocument(zipFile, "OFD.xml");
        Element body = ofd.getRootElement().element("DocBody");
        String docPath = KGCommonUtils.converPath(body.elementTextTrim("DocRoot"), "");
        Document sigs;
        if (body.element("Signatures") == null) {
            body.addElement("ofd:Signatures", NS).setText("/" + KGCommonUtils.converPath("Signs/Signatures.xml", docPath));
            KGOfdUtils.write(zipFile, "OFD.xml", ofd);
            sigs = DocumentHelper.createDocument();
            sigs.addElement("ofd:Signatures", NS);
        } else {
            sigs = KGOfdUtils.getDocument(zipFile, signaturesPath(ofd));
        }
        String sigsPath = signaturesPath(ofd);
        List<?> list = sigs.getRootElement().elements("Signature");
        int id = list.isEmpty() ? 1 : Integer.parseInt(((Element) list.get(list.size() - 1)).attributeValue("ID")) + 1;
        String dir = KGCommonUtils.converPath("Sign_" + id + "/", sigsPath);

        Document sig = DocumentHelper.createDocument();
        Element root = sig.addElement("ofd:Signature", NS);
        Element info = root.addElement("ofd:SignedInfo", NS);
        Element refs = info.addElement("ofd:References", NS).addAttribute("CheckMethod", "1.2.156.10197.1.401");
        for (Object o : zipFile.getFileHeaders()) {
            FileHeader header = (FileHeader) o;
            if (!header.isDirectory() && !header.getFileName().equals(sigsPath) && !unsigned.contains(header.getFileName())) {
                byte[] digest = KGSM3Digest.getSm3Digest(zipFile.getInputStream(header));
                refs.addElement("ofd:Reference", NS).addAttribute("FileRef", "/" + header.getFileName())
                        .addElement("ofd:CheckValue", NS).setText(new KGBase64().encode(digest));
            }
        }
        Element pageEl = (Element) KGOfdUtils.getPages(KGOfdUtils.getDocument(zipFile, docPath)).get(page - 1);
        info.addElement("ofd:StampAnnot", NS).addAttribute("ID", "1").addAttribute("PageRef", pageEl.attributeValue("ID"))
                .addAttribute("Boundary", boundary[0] + " " + boundary[1] + " " + boundary[2] + " " + boundary[3]);
        root.addElement("ofd:SignedValue", NS).setText("/" + dir + "SignedValue.dat");
        KGOfdUtils.write(zipFile, dir + "Signature.xml", sig);
        KGOfdUtils.put(zipFile, dir + "SealImage." + imgType, image);

        sigs.getRootElement().addElement("ofd:Signature", NS).addAttribute("ID", String.valueOf(id))
                .addAttribute("BaseLoc", "/" + dir + "Signature.xml");
        KGOfdUtils.write(zipFile, sigsPath, sigs);
        return dir.substring(0, dir.length() - 1);
    }

    /**
     * The GM/T 0031 v2 TBS_Sign of a prepared signature: [version, eseal, timeInfo, dataHash (SM3 of Signature.xml),
     * propertyInfo (its path), cert, signatureAlgorithm]; kept as the folder's SignedValue.dat until doSignature.
     */
    public byte[] getGMToSignData(String signDirPath, byte[] eseal, byte[] cert) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String signature = signDirPath + "/Signature.xml";
        ASN1EncodableVector tbs = new ASN1EncodableVector();
        tbs.add(new ASN1Integer(2));
        tbs.add(ASN1Primitive.fromByteArray(eseal));
        tbs.add(new DERBitString(format.format(new Date()).getBytes("US-ASCII")));
        tbs.add(new DERBitString(KGSM3Digest.getSm3Digest(zipFile.getInputStream(zipFile.getFileHeader(signature)))));
        tbs.add(new DERIA5String("/" + signature));
        tbs.add(new DEROctetString(cert));
        tbs.add(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
        byte[] data = new DERSequence(tbs).getEncoded();
        KGOfdUtils.put(zipFile, signDirPath + "/SignedValue.dat", data);
        unsigned.add(signDirPath + "/SignedValue.dat");
        return data;
    }

    /** GM: the SES_Signature [TBS_Sign kept in the folder, signature] with the signature value (base64) of the key. */
    public void doSignature(String signData, String signDirPath, String ofdFile) throws Exception {
        ZipFile zip = new ZipFile(ofdFile);
        ASN1EncodableVector ses = new ASN1EncodableVector();
        ses.add(ASN1Primitive.fromByteArray(KGOfdUtils.read(zip, signDirPath + "/SignedValue.dat")));
        ses.add(new DERBitString(new KGBase64().decode(signData)));
        KGOfdUtils.put(zip, signDirPath + "/SignedValue.dat", new DERSequence(ses).getEncoded());
    }

    /** GB: the complete SES_Signature. */
    public void doSignature(byte[] sesSignature, String signDirPath, String ofdFile) throws Exception {
        KGOfdUtils.put(new ZipFile(ofdFile), signDirPath + "/SignedValue.dat", sesSignature);
    }

    /** Removes signature ID from Signatures.xml and its folder from the package. */
    public void deleteSignature(String id) throws Exception {
        String sigsPath = signaturesPath(KGOfdUtils.getDocument(zipFile, "OFD.xml"));
        Document sigs = KGOfdUtils.getDocument(zipFile, sigsPath);
        Element sig = (Element) sigs.selectSingleNode("/ofd:Signatures/ofd:Signature[@ID='" + id + "']");
        String path = KGCommonUtils.converPath(sig.attributeValue("BaseLoc"), sigsPath);
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        sig.detach();
        KGOfdUtils.write(zipFile, sigsPath, sigs);
        for (Object o : new ArrayList<Object>(zipFile.getFileHeaders())) {
            String name = ((FileHeader) o).getFileName();
            if (name.startsWith(dir)) {
                zipFile.removeFile(name);
            }
        }
    }

    private static String signaturesPath(Document ofd) {
        return KGCommonUtils.converPath(ofd.getRootElement().element("DocBody").elementTextTrim("Signatures"), "");
    }
}
