/*
 * Opens PDFs through KGPdfHummer, finds the annotation under a given point, decodes two kinds of
 * stored seal properties into JSON, and checks a seal's recorded hash against the document. The
 * four open methods differ only in the KGPdfHummer entry point and the flags they pass. Each uses
 * the file name when one is given, else the stream, and passes a non-empty password as UTF-8
 * bytes, null otherwise. The two hit tests share one coordinate conversion and scan the page's
 * annotations from last to first.
 */
package com.almetix.pdfviewer.pdf;

import com.KGitextpdf.text.DocumentException;
import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfNumber;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfString;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.utils.HashPDFDoc10;
import com.almetix.pdf.utils.KGPdfUtils;
import com.almetix.pdfviewer.Contants;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.kg.bouncycastle.crypto.engines.RC4Engine;
import org.kg.bouncycastle.crypto.params.KeyParameter;
import org.kg.bouncycastle.util.encoders.Hex;
import org.xml.sax.SAXException;

public class PdfUtils {
	
	
	
	
	public static KGPdfHummer getPdfHummer(String fileName , InputStream in , OutputStream out , String pwd) throws IOException, DocumentException {
		KGPdfHummer pdfHummer = null;
		byte[] password = null;
		if(pwd !=null && pwd.length()>0){
			password = pwd.getBytes("UTF-8");
		}
		if(fileName!=null){
			// The final flag is true here and false in getPdfHummerOfdqzqRead, which is the only
			// difference between the two.
			pdfHummer = KGPdfHummer.createInstance(fileName,password,true, out, true);
		}else{
			pdfHummer = KGPdfHummer.createInstance(in, password, out, true);
		}
		return pdfHummer;
	}
	
	public static KGPdfHummer getPdfHummerOfdqzqRead(String fileName , InputStream in , OutputStream out , String pwd) throws IOException, DocumentException {
		KGPdfHummer pdfHummer = null;
		byte[] password = null;
		if(pwd !=null && pwd.length()>0){
			password = pwd.getBytes("UTF-8");
		}
		if(fileName!=null){
			pdfHummer = KGPdfHummer.createInstance(fileName,password,true, out, false);
		}else{
			pdfHummer = KGPdfHummer.createInstance(in, password, out, false);
		}
		return pdfHummer;
	}
	
	public static KGPdfHummer getPdfHummerOfRead(String fileName , InputStream in , String pwd) throws IOException, DocumentException {
		byte[] password = null;
		if(pwd !=null && pwd.length()>0){
			password = pwd.getBytes("UTF-8");
		}
		KGPdfHummer pdfHummer = null;
		
		if(fileName!=null){
			pdfHummer = KGPdfHummer.createInstance(fileName,password,true);
		}else{
			pdfHummer = KGPdfHummer.createInstance(in, password);
		}
		return pdfHummer;
	}
	
	public static KGPdfHummer getPdfHummerOfSig(String fileName , InputStream in , OutputStream out , String pwd) throws IOException, DocumentException {
		byte[] password = null;
		if(pwd !=null && pwd.length()>0){
			password = pwd.getBytes("UTF-8");
		}
		KGPdfHummer pdfHummer = null;
		File tmpDic=new File(Contants.USER_TMP);	
		if(fileName!=null){
			pdfHummer = KGPdfHummer.createSignature(fileName,password,true,out,tmpDic,true);
		}else{
			pdfHummer = KGPdfHummer.createSignature(in, password, out,tmpDic,true);
		}
		return pdfHummer;
	}
	
	/**
	 * Closes quietly: a null argument is ignored and an IOException from close is dropped.
	 */
	public static void close(Closeable able){
		try {
			if(able!=null)able.close();
		} catch (IOException e) {
		}
	}
	
	
	/**
	 * Returns a map with the annotation's index in the page's Annots array under "idx" and the
	 * annotation dictionary under "annot". It returns null when the page has no annotations or
	 * none contains the point.
	 */
	public static Map<String , Object> getAnnotOfXY(PdfReader pdfReader , int page , float x , float y ){
		Map<String ,Object> map = null;
		
		Rectangle pageRect = pdfReader.getPageSizeWithRotation(page);
		
		float _x = x ;
		// The incoming y is counted down from the top, so it is flipped into PDF space: on a page
		// 842 high, y = 100 becomes 742.
		float _y = pageRect.getHeight() - y  ;
		
		PdfDictionary pageDic = pdfReader.getPageN(page);
		
		int pageRotation = pdfReader.getPageRotation(page);
	
		// Rotated pages replace the flipped values with ones built from the raw inputs and the
		// rotated page size. For 180 on a page 595 wide, x = 100 and y = 200 become 495 and 200;
		// any other rotation keeps the flip above.
		if(pageRotation==90){
			_x = y;
			_y = x;
		}else if(pageRotation == 180){
			_x = pageRect.getWidth()-_x;
			_y = y;
		}else if(pageRotation == 270){
			_x = _y;
			_y = pageRect.getWidth()-x;
		}
		
		PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
		if(annots == null)
			return null;
		
		// Later entries in Annots are drawn over earlier ones, so scanning backward returns the
		// topmost hit.
		for(int i=annots.size()-1;i>=0;i--){
			PdfDictionary annot = annots.getAsDict(i);
			PdfArray pdfArray = annot.getAsArray(PdfName.RECT);
			// Each annotation must carry a four-number Rect; normalize orders the corners so the
			// inclusive test below works whichever corners were stored.
			Rectangle rectangle = new Rectangle(pdfArray.getAsNumber(0).floatValue(),pdfArray.getAsNumber(1).floatValue(),pdfArray.getAsNumber(2).floatValue(),pdfArray.getAsNumber(3).floatValue());
			rectangle.normalize();
			if(_x >= rectangle.getLeft() && _x <=rectangle.getRight() && _y >= rectangle.getBottom() && _y <=rectangle.getTop()){
				map = new HashMap<String , Object>();
				map.put("idx", i);
				map.put("annot", annot);
				break;
			}
		}
		return map;
	}
	
	/**
	 * Same hit test as getAnnotOfXY, but it considers only seal annotations and signature widgets
	 * that hold a value; other annotations lying above them are passed over.
	 */
	public static Map<String , Object> getPdfDictionaryOfXY(PdfReader pdfReader , int page , float x , float y ){
		Map<String ,Object> map = null;
		Rectangle pageRect = pdfReader.getPageSizeWithRotation(page);
		
		float _x = x ;
		float _y = pageRect.getHeight() - y  ;
		
		PdfDictionary pageDic = pdfReader.getPageN(page);
		
		int pageRotation = pdfReader.getPageRotation(page);
	
		if(pageRotation==90){
			_x = y;
			_y = x;
		}else if(pageRotation == 180){
			_x = pageRect.getWidth()-_x;
			_y = y;
		}else if(pageRotation == 270){
			_x = _y;
			_y = pageRect.getWidth()-x;
		}
		
		PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
		if(annots == null)
			return map;
		
		for(int i=annots.size()-1;i>=0;i--){
			PdfDictionary annot = annots.getAsDict(i);
			PdfName subtype = annot.getAsName(PdfName.SUBTYPE) ;
			PdfName ft = annot.getAsName(PdfName.FT);
			// A seal is matched by its subtype; a widget needs field type Sig and a V dictionary,
			// so unsigned signature fields are skipped.
			if(KGElectronicSealName.SEAL.equals(subtype) || (PdfName.WIDGET.equals(subtype) && PdfName.SIG.equals(ft) && annot.getAsDict(PdfName.V) != null)){
				PdfArray pdfArray = annot.getAsArray(PdfName.RECT);
				Rectangle rectangle = new Rectangle(pdfArray.getAsNumber(0).floatValue(),pdfArray.getAsNumber(1).floatValue(),pdfArray.getAsNumber(2).floatValue(),pdfArray.getAsNumber(3).floatValue());
				rectangle.normalize();
				if(_x >= rectangle.getLeft() && _x <=rectangle.getRight() && _y >= rectangle.getBottom() && _y <=rectangle.getTop()){
					map = new HashMap<String , Object>();
					map.put("idx", i);
					map.put("annot", annot);
					break;
				}
			}
		}
		return map;
	}
	
	/**
	 * Reverses the stored seal property encoding: Base64 with a custom alphabet, then RC4 with a
	 * fixed key, then the first 39 characters are dropped and the rest is read as XML.
	 */
	public static JSONObject parseKgProperty(PRStream kgProperty) throws IOException, org.dom4j.DocumentException, SAXException{
		
		JSONObject sealObj = new JSONObject();
		byte[] data = PdfReader.getStreamBytes(kgProperty);
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
		byte[] encData = base64.decode(new String(data));
		final RC4Engine rc4_engine = new RC4Engine();
		final KeyParameter keyParameter = new KeyParameter("www.vendor.example".getBytes());
		rc4_engine.init(false, keyParameter);
		final byte[] temp = new byte[encData.length];
		rc4_engine.processBytes(encData, 0, encData.length, temp, 0);
		rc4_engine.reset();
		
		String propertyXml = new String(temp,"UTF-8").substring(39);
		SAXReader saxReader = new SAXReader();
		// Any document with a DOCTYPE declaration is rejected, and read throws.
		saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = saxReader.read(new StringReader(propertyXml));
		// These six nodes are required: if one is missing, selectSingleNode gives null and getText
		// throws a NullPointerException.
		sealObj.put("signName", document.selectSingleNode("/KGSignaturePDF/SignatureName").getText());
		sealObj.put("appName", document.selectSingleNode("/KGSignaturePDF/SignatureApp").getText());
		sealObj.put("unitName", document.selectSingleNode("/KGSignaturePDF/SignatureUnit").getText());
		sealObj.put("userName", document.selectSingleNode("/KGSignaturePDF/SignatureUser").getText());
		sealObj.put("keySN", document.selectSingleNode("/KGSignaturePDF/SignatureKeySN").getText());
		sealObj.put("signSN", document.selectSingleNode("/KGSignaturePDF/SignatureSN").getText());
		
		if(document.selectSingleNode("/KGSignaturePDF/ScanStamp")!=null)
			sealObj.put("scanStamp", document.selectSingleNode("/KGSignaturePDF/ScanStamp").getText());
		if(document.selectSingleNode("/KGSignaturePDF/ScanUserid")!=null)
			sealObj.put("scanUserId", document.selectSingleNode("/KGSignaturePDF/ScanUserid").getText());
		if(document.selectSingleNode("/KGSignaturePDF/ScanUserName")!=null)
			sealObj.put("scanUserName", document.selectSingleNode("/KGSignaturePDF/ScanUserName").getText());
		
		return sealObj;
	}
	
	/**
	 * Decodes Base64 GBK text made of semicolon-separated key:value pairs into the same JSON shape
	 * as parseKgProperty.
	 */
	public static JSONObject parseISP(PRStream isp) throws IOException, org.dom4j.DocumentException{
		JSONObject sealObj = new JSONObject();
		byte[] data = PdfReader.getStreamBytes(isp);
		KGBase64 base64 = new KGBase64();
		String ispstr = new String(base64.decode(new String(data)),"GBK");
		String[] ispArray = ispstr.split(";");
		Map<String , String> map = new HashMap<String , String>();
		int idx ;
		for(String kv : ispArray){
			// The split is at the first colon, so "SignatureSN:12:3" gives the value "12:3". A
			// piece without a colon makes substring throw, and a repeated key keeps its last
			// value.
			idx = kv.indexOf(':');
			map.put(kv.substring(0, idx), kv.substring(idx+1));
		}
		// Missing keys give null values, except appName, which always gets the fixed prefix;
		// createTime is always empty.
		sealObj.put("appName" , "iWebPDF 2015+ "+map.get("SignatureApp"));
		sealObj.put("keySN" , map.get("SignatureKeySN"));
		sealObj.put("userName" , map.get("SignatureUser"));
		sealObj.put("unitName" , map.get("SignatureUnit"));
		sealObj.put("signSN" , map.get("SignatureSN"));
		sealObj.put("signName" , map.get("SignatureName"));
		sealObj.put("createTime" , "");
		return sealObj;
	}
	
	/**
	 * Recomputes the document hash with the given digest and reports whether it matches the seal's
	 * record under "effectiveness", with the recomputed value under "new_hash". The annotation's
	 * Info dictionary must exist and hold both version numbers.
	 */
	public static JSONObject verifyEletronicSeal( PdfReader pdfReader ,PdfDictionary annot ,  KGMessageDigest messageDigest ,  String hash) throws IOException{
		String new_hash = null;
		String newNewHash = null;
		boolean effectiveness = false;
		
		JSONObject jObject = new JSONObject();
		
		PdfDictionary info = annot.getAsDict(PdfName.INFO);
		
		PdfNumber proversion = info.getAsNumber(KGElectronicSealName.PROVERSION);
		PdfNumber subVersion = info.getAsNumber(KGElectronicSealName.SUBVERSION);
		
		// A version 10 seal is checked against the NEWHASH stored in Info when one exists,
		// otherwise against the caller's hash; other versions use the older whole-document hash.
		if(proversion.intValue() == 10){
			PdfString oldNewHash = info.getAsString(KGElectronicSealName.NEWHASH);
			
			LinkedHashMap<Integer ,PdfIndirectReference> refsMap = new LinkedHashMap<Integer ,PdfIndirectReference>();
			
			new_hash = HashPDFDoc10.getHash(pdfReader, messageDigest,false,refsMap);
			if(oldNewHash != null){
				// Without KGFLAGS, the combined hash is built from the annotation and the document
				// hash alone; with it, the reader and the refsMap passed to getHash are used as
				// well.
				if(info.getAsNumber(KGElectronicSealName.KGFLAGS)==null){
					newNewHash = KGPdfUtils.calc10NewHash( annot, new_hash, messageDigest);
				}else{
				  newNewHash = KGPdfUtils.calc10NewHash(pdfReader,  annot, new_hash, messageDigest,true,refsMap);
				}
			
				if (newNewHash.equals(oldNewHash.toString())) {
					effectiveness = true;
				}
				// For subversion 2, the reported hash is the combined value rather than the
				// document hash.
				if(subVersion.intValue() == 2){
					new_hash = newNewHash;
				}
			}else{
				if(hash.equals(new_hash)){
					effectiveness = true;
				}
			}
			
			
		}else{
			byte[] hash_byte = KGPdfUtils.calculatePdfHash4Elec(pdfReader, messageDigest);
			// Hex gives lowercase digits and equals is case-sensitive, so the caller's hash must
			// be lowercase hex to match.
			new_hash = new String(Hex.encode(hash_byte));
			if (hash.equals(new_hash)) {
				effectiveness = true;
			}
		}
		
		jObject.put("effectiveness", effectiveness);
		jObject.put("new_hash", new_hash);
		return jObject;
		
	}
	
	
}
