/*
 * Handles a viewer request to remove one seal from a stored PDF, chosen by page and x/y point, and
 * writes a JSON result to the response. execute resolves the file resource, optionally checks
 * captcha and password for the key serial, opens a reader and stamper through
 * PdfUtils.getPdfHummer, and finds the annotation at the point. Two kinds are handled: seal
 * annotations, whose recorded KeySerial must match the caller, and signature widgets carrying a
 * KGPROPERTY or ISP stream, matched by key serial or by a scanned-QR user. Removed annotations are
 * returned as "delSeals", mapping a zero-based page index to "nR" object references, and the
 * resource is told success or fail from the final status.
 */
package com.almetix.pdfviewer.action;

import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfIndirectReference;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfNumber;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.utils.KGPdfUtils;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.MsgServerUtils;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;
import com.almetix.pdfviewer.utils.ConnectSignatureQrcode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteSealAction implements PdfActionInter{

	@Override
    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params,PdfFileResource pdfFileResource) throws IOException {
	    // Page is one-based, as getPageN expects; missing numeric params become 0 through
	    // fastjson's getIntValue and getFloatValue.
	    String documentId=params.getString("documentId");
        int page=params.getIntValue("page");
        float x=params.getFloatValue("x");
        float y=params.getFloatValue("y");
	    if(pdfFileResource==null)
		    pdfFileResource=PdfFileResourceManager.getPdfFileResource();
		// init must run before getkeySN and the file and stream getters below, which read the
		// state it sets up.
		pdfFileResource.init(request, response,action,documentId);
		String keySN=pdfFileResource.getkeySN(params.getString("keySN"));

        JSONObject retObj = new JSONObject();
        KGPdfHummer hummer=null;
        InputStream in=null;
        OutputStream out=null;

        try {
            // A KGServerInterfaceErrorException from these checks reaches the catch and becomes a
            // false status with its message; any other exception is rethrown.
            if(Contants.VERIFY_CAPTCHA)
            	MsgServerUtils.verifyCaptcha(keySN, params.getString("captcha"));
            if(Contants.VERIFYPWD)
            	MsgServerUtils.verifyPwd(keySN, params.getString("password"));

            String pdfFile=pdfFileResource.getPdfFile();
            in =pdfFileResource.getPdfFileStream();
            out=pdfFileResource.getSavePdfFileSteam();
            hummer= PdfUtils.getPdfHummer(pdfFile, in, out,params.getString("pdfPwd"));
            PdfReader pdfReader=hummer.getPdfReader();
            PdfStamper pdfStamper=hummer.getPdfStamper();
            Map<String, Object> map = PdfUtils.getPdfDictionaryOfXY(pdfReader, page, x, y);
            // No annotation at the point means the seal is already gone; the stamper is closed
            // before returning, and finally still runs and reports fail because status is false.
            if(map==null){
                retObj.put("status",false);
                retObj.put("message","印章已被删除，请刷新页面重新加载文档！");
                response.getWriter().write(retObj.toJSONString());
                hummer.getPdfStamper().close();
                return;
            }
            // idx is the hit annotation's position in the page's Annots array, used for direct
            // removal when the seal has no Parent.
            int idx=(Integer) map.get("idx");
            PdfDictionary annot = (PdfDictionary) map.get("annot");
            PdfName subtype = annot.getAsName(PdfName.SUBTYPE);
            PdfName ft = annot.getAsName(PdfName.FT);
            if (KGElectronicSealName.SEAL.equals(subtype)) {
            	PdfIndirectReference parentRef=annot.getAsIndirectObject(PdfName.PARENT);
            	PdfIndirectReference pageRef=annot.getAsIndirectObject(PdfName.P);
            	PdfDictionary pageDic=null;
            	// With a Parent, the parent dictionary becomes the target, its page comes from P,
            	// and idx -1 switches removal to a search by object number. The page number is
            	// recomputed by matching reference numbers, e.g. if P points at the third page's
            	// object, page becomes 3.
            	if(parentRef!=null){
            		pageDic=(PdfDictionary) PdfReader.getPdfObject(pageRef);
            		annot=(PdfDictionary) PdfReader.getPdfObject(parentRef);
            		idx=-1;

            		//通过引用反查页码
            		for (int i = 0; i < pdfReader.getNumberOfPages(); i++) {
            			PdfDictionary dic=pdfReader.getPageN(i+1);
            			if(dic.getIndRef().getNumber()==pageDic.getIndRef().getNumber()){
            				page=i+1;
            				break;
            			}
            		}
            	}else{
            		pageDic=pdfReader.getPageN(page);
            	}

            	Map<String,String> sealMsg=KGPdfUtils.parseSeal(annot);
                // Only the key serial recorded in the seal may remove it.
                if(keySN.equals(sealMsg.get("KeySerial"))) {
                	//删除annot
                	PdfArray annots= pageDic.getAsArray(PdfName.ANNOTS);
                	// With idx -1, entries in Annots whose object number equals the parent's are
                	// removed.
                	if(idx== -1){
    	        		for(int i=0;i<annots.size();i++){
    	        			PdfDictionary dic=annots.getAsDict(i);
    	        			if(dic.getIndRef().getNumber() ==annot.getIndRef().getNumber()){
							    annots.remove(i);
    	        			}
    	        		}
                	}else{
						annots.remove(idx);
                	}
            		//更新印章数量
            		int numb = pdfReader.getCatalog().getAsNumber(KGElectronicSealName.SEALNUM).intValue();
            		PdfDictionary root = pdfReader.getCatalog();
            		root.put(KGElectronicSealName.SEALNUM, new PdfNumber(--numb));

            		pdfStamper.markUsed(annots);
            		pdfStamper.markUsed(pageDic);
            		pdfStamper.markUsed(root);

            		retObj.put("status", true);
            		// A CHILDLIST marks a straddle seal whose pieces sit on other pages; they are
            		// removed too, and the parent's own reference is added under page-1, e.g. page
            		// 3 and object 15 give {"2":["15R"]} merged with the children.
            		PdfArray childlist=annot.getAsArray(KGElectronicSealName.CHILDLIST);
            		if(childlist!=null){
            			JSONObject delSeals = deleteDzqzChildlist(pdfReader,pdfStamper,childlist);
            			 JSONArray delarray=delSeals.getJSONArray(String.valueOf(page-1));
            			 if(delarray!=null){
            				 delarray.add(annot.getIndRef().getNumber()+"R");
            			 }else{
            				 delarray=new JSONArray();
            				 delarray.add(annot.getIndRef().getNumber()+"R");
            				 delSeals.put(String.valueOf(page-1), delarray);
            			 }
            			retObj.put("delSeals", delSeals);
            		}
            	}else{
            		retObj.put("status", false);
            		retObj.put("message", "当前用户不是"+sealMsg.get("KeySerial")+"，没有删除权限！");
            	}
            }else if(PdfName.WIDGET.equals(subtype)&&PdfName.SIG.equals(ft)) {

            	// Signature metadata is read from KGPROPERTY first, else ISP; with neither,
            	// deletion is refused.
            	PRStream kgProperty = (PRStream)annot.getAsStream(new PdfName("KGPROPERTY"));
				PRStream isp = (PRStream)annot.getAsStream(new PdfName("ISP"));

				if(kgProperty == null && isp == null){
                    retObj.put("status", false);
                    retObj.put("message", "非金格产品加盖印章，不支持删除！");
                }else{
					JSONObject obj = null;
					if(kgProperty != null){
						obj = PdfUtils.parseKgProperty(kgProperty);
					}else{
						obj = PdfUtils.parseISP(isp);
					}
					// For scanned-QR seals the user uid that the QR service returns for qrCodeUid
					// must equal scanUserId; a non-zero code aborts through
					// KGServerInterfaceErrorException, and the QR uid is deleted only after a
					// successful removal.
					if(obj.getString("scanStamp")!=null&&"1".equals(obj.getString("scanStamp"))) {
						//扫码用户以电子印章系统的扫码结果为准
						JSONObject qrCodeUserInfo = ConnectSignatureQrcode.getQrCodeUserInfo(params.getString("qrCodeUid"));
						if(qrCodeUserInfo.getIntValue("code")!=0)
							throw new KGServerInterfaceErrorException(qrCodeUserInfo.getString("message"));
						if(qrCodeUserInfo.getJSONObject("userInfo").getString("userUid").equals(obj.getString("scanUserId"))){
							JSONObject delSeals = deleteSig(pdfReader,pdfStamper,annot);
							ConnectSignatureQrcode.deleteQrUid(params.getString("qrCodeUid"));
							retObj.put("status", true);
							retObj.put("delSeals", delSeals);
						}else{
							retObj.put("status", false);
							retObj.put("message", "当前扫码用户不是"+obj.get("scanUserName")+"，没有删除权限！");
						}

					}else{
						// Otherwise the caller's key serial must equal the keySN stored in the
						// metadata.
						if(keySN.equals(obj.getString("keySN"))) {
							JSONObject delSeals = deleteSig(pdfReader,pdfStamper,annot);
							retObj.put("status", true);
							retObj.put("delSeals", delSeals);
						}else{
							retObj.put("status", false);
							retObj.put("message", "当前用户不是"+obj.get("keySN")+"，没有删除权限！");
						}
					}
                }
            }

            // Closing the stamper writes the changed PDF to out; this is skipped when an exception
            // is thrown.
            hummer.getPdfStamper().close();
        }catch (Exception e) {
            if(e instanceof KGServerInterfaceErrorException){
                retObj.put("status",false);
                retObj.put("message",e.getMessage());
            }else{
                throw new RuntimeException(e.getMessage(),e);
            }
        }finally {
            PdfUtils.close(in);
            PdfUtils.close(out);
            if(hummer!=null)
                hummer.close();

            // success or fail is reported on every path; on a rethrown exception status is absent,
            // which getBooleanValue reads as false.
            if(retObj.getBooleanValue("status"))
                pdfFileResource.success();
            else
                pdfFileResource.fail();
        }
		response.getWriter().write(retObj.toJSONString());
	}

	//删除骑缝章关联的子印章，并减去骑缝章数量
	private JSONObject deleteDzqzChildlist(PdfReader pdfReader,PdfStamper pdfStamper,PdfArray childlist){
		JSONObject delSeals = new JSONObject();
		// startPage is not reset between pairs, so each page search continues from where the
		// previous pair's page was found.
		int startPage=0;
		// CHILDLIST is read as pairs, a page reference at the even index and an annotation
		// reference after it; each pair removes one child from that page's Annots and, when
		// STRADDLE exists in the catalog, decrements it.
		for (int i = 0; i < childlist.size(); i+=2) {
			PdfIndirectReference pageRef = childlist.getAsIndirectObject(i);
			PdfIndirectReference annotRef = childlist.getAsIndirectObject(i+1);
			PdfDictionary pageDic = (PdfDictionary) PdfReader.getPdfObject(pageRef);

			PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
			//删除该页上对应的子印章
			for (int idx = 0; idx < annots.length(); idx++) {
			    PdfDictionary _annot = annots.getAsDict(idx);
				if(_annot.getIndRef().getNumber()==annotRef.getNumber()){
                    annots.remove(idx);
					break;
				}
			}

			pdfStamper.markUsed(annots);
			pdfStamper.markUsed(pageDic);

			//更新骑缝章的印章数量
			PdfNumber straddleNumber=pdfReader.getCatalog().getAsNumber(KGElectronicSealName.STRADDLE);
			if(straddleNumber!=null){
				int numb = straddleNumber.intValue();
				PdfDictionary root = pdfReader.getCatalog();
				root.put(KGElectronicSealName.STRADDLE, new PdfNumber(--numb));
				pdfStamper.markUsed(root);
			}

			 //返回需要删除的印章
			 int pageIndex=-1;
			 // The page whose original reference number matches gives the zero-based index used as
			 // the delSeals key; no match leaves -1.
			 for (; startPage < pdfReader.getNumberOfPages(); startPage++) {
			 	PdfIndirectReference currentRef=pdfReader.getPageOrigRef(startPage+1);
			 	if(currentRef.getNumber()==pageRef.getNumber()){
			 		pageIndex=startPage;
			 		break;
				}
			 }

			 JSONArray delarray=delSeals.getJSONArray(String.valueOf(pageIndex));
			 if(delarray!=null){
				 delarray.add(annotRef.getNumber()+"R");
			 }else{
				 delarray=new JSONArray();
				 delarray.add(annotRef.getNumber()+"R");
				 delSeals.put(String.valueOf(pageIndex), delarray);
			 }
		}
		return delSeals;
	}

	/**
	 * Removal is keyed on the object number of the signature's V dictionary, not on the widget
	 * itself.
	 */
	private JSONObject deleteSig(PdfReader pdfReader,PdfStamper pdfStamper,PdfDictionary annot){
		 PdfDictionary vdic = annot.getAsDict(PdfName.V);

         int number = vdic.getIndRef().getNumber();
         PdfDictionary acroForm = pdfReader.getAcroForm();
         PdfArray fields = acroForm.getAsArray(PdfName.FIELDS);
         int sealNumber = 0;
         // i advances only when nothing is removed, because remove shifts later fields down;
         // sealNumber counts the removed fields.
         for (int i = 0; i < fields.size(); ) {
             PdfDictionary dic = fields.getAsDict(i);
             PdfDictionary sigV = dic.getAsDict(PdfName.V);
             if (sigV != null && number == sigV.getIndRef().getNumber()) {
                 fields.remove(i);
                 sealNumber++;
             } else {
            	 i++;
             }
         }

         pdfStamper.markUsed(acroForm);
         pdfStamper.markUsed(pdfReader.getCatalog());

         JSONObject delSeals = new JSONObject();
         for (int pageIdx = 0; pageIdx < pdfReader.getNumberOfPages(); pageIdx++) {
        	 PdfDictionary pageDic = pdfReader.getPageN(pageIdx+1);
             PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
             if(annots!=null){
            	 JSONArray delarray=new JSONArray();
            	 // Each widget sharing the V number is dropped and sealNumber is decremented,
            	 // pairing widgets against the fields removed above.
            	 for (int k = 0; k < annots.size();) {
                     PdfDictionary dic = annots.getAsDict(k);
            		 PdfDictionary sigV = dic.getAsDict(PdfName.V);
            		 if(sigV!=null && number == sigV.getIndRef().getNumber()){
            			 annots.remove(k);
            			 sealNumber--;
            			 delarray.add(dic.getIndRef().getNumber()+"R");
            		 }else{
            			 k++;
            		 }
                 }
            	 // Only pages with removals get a key in delSeals.
            	 if(delarray.size()>0)
            		 delSeals.put(String.valueOf(pageIdx), delarray);
            	 pdfStamper.markUsed(annots);
            	 pdfStamper.markUsed(pageDic);
            	 // Once as many widgets as fields are gone, the scan stops after this page; e.g.
            	 // one field whose widget is on page 2 ends at pageIdx 1.
            	 if(sealNumber==0)
            		 return delSeals;
             }
         }
		return delSeals;
	}

}
