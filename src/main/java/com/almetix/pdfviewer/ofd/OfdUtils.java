/*
 * Opens OFD packages through KGOfdHummer, finds which seal stamp on a page contains a given point,
 * and converts signature values between a raw 64-byte r-then-s layout and a DER SEQUENCE of two
 * INTEGERs. getOfdSignOfXY reads OFD.xml to reach both the document XML and the signatures list.
 * It takes the requested page's ID from the document XML, then opens each signature's
 * Signature.xml and tests its StampAnnot boxes on that page against the point. parseString2Float
 * turns the space-separated Boundary and Clip attributes into numbers. sigData64bit2Ans1 and
 * sigDataAns1To64bit do opposite conversions for 32-byte components.
 */
package com.almetix.pdfviewer.ofd;

import com.kgofd.commons.KGCommonUtils;
import com.kgofd.ofd.KGOfdHummer;
import com.kgofd.ofd.utils.KGOfdUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 
 * OFD工具类
 *
 */
public class OfdUtils {


	/**
	 * A null or empty pwd gives a null password; otherwise its UTF-8 bytes are used, and outPath
	 * is passed on unchanged.
	 */
	public static KGOfdHummer getOfdHummer(String fileName,String pwd,String outPath) throws IOException, ZipException{
		byte[] password=null;
		if(pwd!=null&&pwd.length()>0){
			password=pwd.getBytes("UTF-8");
		}
		return KGOfdHummer.createInstance(fileName, password, outPath);
	} 

	/**
	 * Same password handling as the three-argument overload, with a null output path.
	 */
	public static KGOfdHummer getOfdHummer(String fileName,String pwd) throws IOException, ZipException{
		byte[] password=null;
		if(pwd!=null&&pwd.length()>0){
			password=pwd.getBytes("UTF-8");
		}
		return KGOfdHummer.createInstance(fileName, password,null);
	}

	/**
	 * 
	* @Description: 获取坐标所在的签名节点信息
	* @param zipFile
	* @param page 坐标页码（起始页为 1）
	* @param x 坐标X
	* @param y 坐标Y 
	* @return Map<String,Object>
	* @throws ZipException
	* @throws Exception
	 */
	public static Map<String, Object> getOfdSignOfXY(ZipFile zipFile, int page, float x, float y) throws ZipException, Exception {
		Document ofdDocument = KGOfdUtils.getDocument(zipFile, "OFD.xml");

		Element signaturesElement = (Element)ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:Signatures");

		// Returning here comes before any page lookup, so an out-of-range page is not detected
		// when the package has no Signatures entry.
		if (signaturesElement == null) {
			return null;
		}

		Element docRootElement = (Element)ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:DocRoot");
		String documentXmlPath = docRootElement.getTextTrim();
		Document documentDocument = KGOfdUtils.getDocument(zipFile, KGCommonUtils.converPath(documentXmlPath,""));


		List<Element> pages = documentDocument.selectNodes("/ofd:Document/ofd:Pages/ofd:Page");
		// The page argument is 1-based: page 1 maps to index 0, and 0 or a value past the page
		// count makes List.get throw.
		Element pageElement = pages.get(page-1);

		String id = pageElement.attributeValue("ID");

		String signaturesPath = signaturesElement.getTextTrim();
		signaturesPath = KGCommonUtils.converPath(signaturesPath,"");


		Document signaturesDocument = KGOfdUtils.getDocument(zipFile, signaturesPath);

		List<Element> signatures = signaturesDocument.selectNodes("/ofd:Signatures/ofd:Signature");
		
		// Converts points to millimetres, so x = 72 pt becomes 72 / (72 / 25.4) = 25.4 mm.
		x = x / (72f / 25.4f);//PDF坐标的单位是Pt（1/72 英寸），Ofd的坐标单位是毫米（mm）。

		y = y / (72f / 25.4f);

		Map<String, Object> map = null;
		
		int maxIdx = 0;

		// Walks signatures from last to first and stops at the first hit, so when stamps overlap
		// the last-listed signature wins.
		for (int i = signatures.size() - 1; i >= 0 && map == null; i--) {

			Element signatureElement = signatures.get(i);
			String signatureXmlPath = signatureElement.attributeValue("BaseLoc");
			String idx = signatureElement.attribute("ID").getValue();
			
			// 签名索引为最高
			if (i == signatures.size() - 1) {
				// maxIdx is set on the first pass, from the last signature's ID, and is returned
				// with any match; a non-numeric ID throws NumberFormatException.
				maxIdx = Integer.valueOf(idx);
			}
			
			signatureXmlPath = KGCommonUtils.converPath(signatureXmlPath, signaturesPath);
			// signPath is the directory part of BaseLoc, and Signature.xml is read from that
			// directory.
			String signPath = signatureXmlPath.substring(0, signatureXmlPath.lastIndexOf("/"));

			Document signatureDocument = KGOfdUtils.getDocument(zipFile, signPath+"/Signature.xml");

			String signedValuePath = signatureDocument.selectSingleNode("/ofd:Signature/ofd:SignedValue").getText();
			signedValuePath = KGCommonUtils.converPath(signedValuePath, signatureXmlPath);

			List<Node> stampAnnots = signatureDocument.selectNodes("/ofd:Signature/ofd:SignedInfo/ofd:StampAnnot");
			if(stampAnnots==null||stampAnnots.size()==0){
				continue;
			}
			
			for (Iterator iterator = stampAnnots.iterator(); iterator.hasNext();) {
				Element stampAnnot = (Element) iterator.next();
				String pageRef = stampAnnot.attributeValue("PageRef");
				if(!id.equals(pageRef)){
					continue;
				}
				float[] boundarys = parseString2Float(stampAnnot.attributeValue("Boundary"));
				float tlx = boundarys[0];
				float tly = boundarys[1];
				float brx = 0;
				float bry = 0;
				// Clip offsets are added to the Boundary origin: Boundary "10 20 40 40" with Clip
				// "5 5 30 30" gives the box x 15..45, y 25..55.
				if(stampAnnot.attributeValue("Clip")!=null){
					float[] clips = parseString2Float(stampAnnot.attributeValue("Clip"));
					tlx = boundarys[0] + clips[0];
					tly = boundarys[1] + clips[1];
					brx = tlx + clips[2];
					bry = tly + clips[3];
				}else{
					brx = tlx + boundarys[2];
					bry = tly + boundarys[3];
				}

				// Strict comparisons mean a point lying exactly on an edge is not a hit.
				if (x > tlx && x < brx && y > tly && y < bry){
					map = new HashMap<String, Object>();
					map.put("signPath", signPath);
					map.put("signedValuePath", signedValuePath);
					// idx stays the ID string while maxIdx is an Integer.
					map.put("idx", idx);
					map.put("maxIdx", maxIdx);
					break;
				}
			}

		}
		return map;

	}

	/**
	 * Splits on single spaces only: a leading space or a double space yields an empty token, and
	 * Float.parseFloat throws on it.
	 */
	public static float[] parseString2Float(String text) {
		String[] strs = text.split(" ");
		float[] nums = new float[strs.length];
		for (int i = 0; i < strs.length; i++) {
			nums[i] = Float.parseFloat(strs[i]);
		}
		return nums;
	}

	/**
	 * Reads r from bytes 0-31 and s from bytes 32-63, so it needs at least 64 bytes. A component
	 * whose first byte has the high bit set gets a leading zero byte, so BigInteger reads it as
	 * positive: 0x80... becomes 0x00 0x80....
	 */
	public static byte[] sigData64bit2Ans1(byte[] signData) throws IOException  {  
		byte[] r = null;
		byte[] s = null;  
		
		if(signData[0]<0){  
			r = new byte[33];  
			System.arraycopy(signData, 0, r, 1, 32);  
		}else{  
			r = new byte[32];  
			System.arraycopy(signData, 0, r, 0, 32);  
		}  
		
		if(signData[32]<0){  
			s = new byte[33];  
			System.arraycopy(signData, 32, s, 1, 32);  
		}else{  
			s = new byte[32];    
			System.arraycopy(signData, 32, s, 0, 32);  
		}  
		
		org.kg.bouncycastle.asn1.ASN1EncodableVector encodable = new org.kg.bouncycastle.asn1.ASN1EncodableVector();  
		encodable.add(new org.kg.bouncycastle.asn1.ASN1Integer(new BigInteger(r)));  
		encodable.add(new org.kg.bouncycastle.asn1.ASN1Integer(new BigInteger(s))); 
		 
		org.kg.bouncycastle.asn1.ASN1Sequence sequence = new org.kg.bouncycastle.asn1.DERSequence(encodable);  
		return sequence.getEncoded();
	}

	/**
	 * BigInteger.toByteArray may add a sign byte, giving 33 bytes, so only the last 32 are kept.
	 * Shorter values are right-aligned with zero padding: a 31-byte r lands in buff[1..31]. A
	 * sequence with fewer than two elements throws.
	 */
	public static byte[] sigDataAns1To64bit(byte[] signData)   throws IOException {  
		org.kg.bouncycastle.asn1.ASN1Sequence sequense = org.kg.bouncycastle.asn1.ASN1Sequence.getInstance(signData);  
		org.kg.bouncycastle.asn1.ASN1Integer ans1Int0 = (org.kg.bouncycastle.asn1.ASN1Integer) sequense.getObjectAt(0);  
		org.kg.bouncycastle.asn1.ASN1Integer ans1Int1 = (org.kg.bouncycastle.asn1.ASN1Integer) sequense.getObjectAt(1);  

		byte[] sig1 = ans1Int0.getValue().toByteArray();  
		byte[] sig2 = ans1Int1.getValue().toByteArray();  
		byte[] buff = new byte[64];  
		if(sig1.length<32){  
			int dest = 32-sig1.length ;  
			System.arraycopy(sig1, 0, buff, dest, sig1.length);  
		}else{  
			int srcPos = sig1.length==32 ? 0 : sig1.length-32;  
			System.arraycopy(sig1, srcPos, buff, 0, 32);  
		}  
		
		if(sig2.length<32){  
			int dest = 64-sig2.length ;  
			System.arraycopy(sig2, 0, buff, dest, sig2.length);  
		}else{  
			int srcPos = sig2.length==32 ? 0 : sig2.length-32;  
			System.arraycopy(sig2, srcPos, buff, 32, 32);  
		}   
		return buff;  
	}  
	

	
}
