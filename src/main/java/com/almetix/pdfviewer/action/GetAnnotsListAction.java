/*
 * Lists the stamp annotations of a requested PDF and writes them to the response as a JSON array.
 * execute prepares the file resource for the document id. getStampAnnotsList then opens the PDF
 * with the optional password and keeps only annotations whose Type is Annot and whose Subtype is
 * Stamp. For each stamp it reports the position, the size and any text fields present. It then
 * follows the XObjects of the normal appearance through getImageOrXfObj. A found image is returned
 * hex-encoded, together with its soft mask when it has one; otherwise the decoded bytes of the
 * form that was found are returned as text.
 */
package com.almetix.pdfviewer.action;

import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PRIndirectReference;
import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfObject;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.parser.PdfImageObject;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.commons.KGDateUtils;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.kg.bouncycastle.util.encoders.Hex;

public class GetAnnotsListAction implements PdfActionInter {
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params, PdfFileResource pdfFileResource) throws IOException {
		String documentId = params.getString("documentId");
		// With no resource from the caller, the one from PdfFileResourceManager is used. init must
		// run before getStampAnnotsList reads the file name and stream from it.
		if (pdfFileResource == null) {
			pdfFileResource = PdfFileResourceManager.getPdfFileResource();
		}
		pdfFileResource.init(request, response, action, documentId);
		JSONArray jArray = getStampAnnotsList(pdfFileResource, params);
		response.getWriter().write(jArray.toJSONString());
	}

	private JSONArray getStampAnnotsList(PdfFileResource pdfFileResource, JSONObject params) {
		KGPdfHummer hummer = null;
		InputStream in = null;
		JSONArray jArray = new JSONArray();
		try {
			String pdfFile = pdfFileResource.getPdfFile();
			in = pdfFileResource.getPdfFileStream();
			// pdfPwd is passed through unchanged, and it is null when the request has none.
			hummer = PdfUtils.getPdfHummerOfRead(pdfFile, in, params.getString("pdfPwd"));
			PdfReader pdfReader = hummer.getPdfReader();
			// Pages are numbered from 1 and the loop runs from the last page down, so stamps on
			// later pages come first in the array.
			for (int i = pdfReader.getNumberOfPages(); i > 0; i--) {
				PdfDictionary page = pdfReader.getPageN(i);
				PdfArray annots = page.getAsArray(PdfName.ANNOTS);
				if (annots == null || annots.size() == 0) {
					continue;
				}
				for (int j = 0; j < annots.size(); j++) {
					PdfDictionary annot = annots.getAsDict(j);
					// Both names must match, so an annotation with no explicit /Type entry is
					// skipped as well.
					if (!PdfName.ANNOT.equals(annot.getAsName(PdfName.TYPE)) || !PdfName.STAMP.equals(annot.getAsName(PdfName.SUBTYPE))) {
						continue;
					}
					Rectangle pageRect = pdfReader.getPageSizeWithRotation(page);
					PdfArray rectArray = annot.getAsArray(PdfName.RECT);
					Rectangle annotRect = new Rectangle(rectArray.getAsNumber(0).floatValue(), rectArray.getAsNumber(1).floatValue(),
							rectArray.getAsNumber(2).floatValue(), rectArray.getAsNumber(3).floatValue());
					float x = annotRect.getLeft();
					// PDF coordinates start at the bottom left, but Y here is measured from the
					// top of the page, which takes rotation into account. For a page height of 842
					// and a Rect top of 742, Y is 100. X stays the left edge.
					float y = pageRect.getHeight() - annotRect.getTop();

					JSONObject jObject = new JSONObject();
					if (annot.getAsString(PdfName.T) != null) {
						jObject.put("authorName", annot.getAsString(PdfName.T).toUnicodeString());
					}
					jObject.put("styleName", "Stamp");
					jObject.put("pageNo", i);
					jObject.put("X", x);
					jObject.put("Y", y);
					jObject.put("width", annotRect.getWidth());
					jObject.put("height", annotRect.getHeight());
					if (annot.getAsString(PdfName.CREATIONDATE) != null) {
						jObject.put("createTime", parseCreationDate(annot.getAsString(PdfName.CREATIONDATE).toUnicodeString()));
					}
					if (annot.getAsString(PdfName.NM) != null) {
						// NM is read as its raw string value, not with the Unicode decoding used
						// for the other text fields.
						jObject.put("uniqueName", annot.getAsString(PdfName.NM).toString());
					}
					// AnnotInfo is a custom key that is not among the predefined names. It is
					// decoded the same way as T.
					if (annot.getAsString(new PdfName("AnnotInfo")) != null) {
						jObject.put("annotInfo", annot.getAsString(new PdfName("AnnotInfo")).toUnicodeString());
					}

					// Each stamp is expected to carry an /AP dictionary whose /N stream has
					// /Resources with an /XObject dictionary. The lookups are chained directly.
					PdfDictionary n = annot.getAsDict(PdfName.AP).getAsStream(PdfName.N);
					PdfDictionary xobject = n.getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);

					Map<PdfName, PRStream> map = new HashMap<PdfName, PRStream>();
					// getImageOrXfObj puts at most one entry into map, under IMAGE or under FORM.
					// When there is no IMAGE entry, the else branch reads the FORM entry.
					getImageOrXfObj(map, xobject);
					if (map.containsKey(PdfName.IMAGE)) {
						@SuppressWarnings("deprecation")
						PdfImageObject pdfImageObject = new PdfImageObject(map.get(PdfName.IMAGE));
						// annotSignature is the hex form of the image bytes. JPEG and JPEG 2000
						// data are sent unchanged; any other image is re-encoded as PNG.
						byte[] imageData = getImageDataFromPdfImageObject(pdfImageObject);
						jObject.put("annotSignature", new String(Hex.encode(imageData)));

						PdfDictionary imageDictionary = pdfImageObject.getDictionary();
						// The soft mask is read only when it is a stream, and its bytes go into a
						// separate smaskData field.
						if (imageDictionary.getAsStream(PdfName.SMASK) != null) {
							PRStream smaskStream = (PRStream) imageDictionary.getAsStream(PdfName.SMASK);
							@SuppressWarnings("deprecation")
							PdfImageObject smaskObject = new PdfImageObject(smaskStream);
							jObject.put("smaskData", new String(Hex.encode(smaskObject.getImageAsBytes())));
						}
					} else {
						// getStreamBytes applies the stream's filters. The resulting bytes are
						// turned into text with the platform default charset.
						byte[] markObjectData = PdfReader.getStreamBytes(map.get(PdfName.FORM));
						jObject.put("annotContent", new String(markObjectData));
					}
					jArray.add(jObject);
				}

			}
		} catch (Exception e) {
			// Any failure is rethrown unchecked with the original exception as cause. The finally
			// block still closes the input stream first and then the hummer.
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			PdfUtils.close(in);
			if (hummer != null) {
				hummer.close();
			}
		}
		return jArray;
	}

	/**
	 * Searches an XObject dictionary depth first, in its key iteration order. Each value is cast
	 * to an indirect reference and resolved to a stream. An image is stored under IMAGE and
	 * returned at once. A form with no /Resources, or with no XObject subdictionary, is stored
	 * under FORM and returned. Any other form is searched recursively, and the search stops at the
	 * first non-empty result. For example, form A holding form B holding an image yields the
	 * image.
	 */
	private Map<PdfName, PRStream> getImageOrXfObj(Map<PdfName, PRStream> map, PdfDictionary xobject) {
		Iterator<PdfName> iterator = xobject.getKeys().iterator();
		PRStream obj = null;
		while (iterator.hasNext()) {
			PRIndirectReference ref = (PRIndirectReference) xobject.get(iterator.next());
			obj = (PRStream) PdfReader.getPdfObject(ref);
			// 如果是图片
			PdfName subType = obj.getAsName(PdfName.SUBTYPE);
			PdfDictionary resource = obj.getAsDict(PdfName.RESOURCES);
			if (subType != null && "/Image".equals(subType.toString())) {
				map.put(PdfName.IMAGE, obj);
				return map;
			} else if (resource == null || resource.getAsDict(PdfName.XOBJECT) == null) {
				map.put(PdfName.FORM, obj);
				return map;
			} else {
				map = getImageOrXfObj(map, obj.getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT));
				if (map.size() != 0) {
					break;
				}
			}
		}
		return map;
	}

	/**
	 * Returns image bytes ready for the client. DCT and JPX streams are taken straight from
	 * getImageAsBytes; every other image is decoded to a BufferedImage and written as PNG.
	 */
	private byte[] getImageDataFromPdfImageObject(PdfImageObject pdfImageObject) throws IOException {
		PdfObject filterObject = pdfImageObject.get(PdfName.FILTER);
		//Filter为数组时，最后一个为图片的编码
		PdfName filter = filterObject instanceof PdfArray ? ((PdfArray) filterObject).getAsName(((PdfArray) filterObject).size() - 1) : (PdfName) filterObject;
		byte[] imageData = null;
		if (PdfName.DCTDECODE.equals(filter) || PdfName.JPXDECODE.equals(filter)) {
			imageData = pdfImageObject.getImageAsBytes();
		} else {
			BufferedImage bufferedImage = pdfImageObject.getBufferedImage();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
			imageData = byteArrayOutputStream.toByteArray();
		}
		return imageData;
	}

	/**
	 * Cuts the first two characters of the date string and parses the digits up to the zone marker
	 * as yyyyMMddHHmmss. The result is formatted through KGDateUtils.dateTime.
	 */
	private String parseCreationDate(String creationDate) {
		//时区标记为+、-或Z
		int zoneIndex = Math.max(creationDate.indexOf("+"), Math.max(creationDate.indexOf("-"), creationDate.indexOf("Z")));
		if (zoneIndex != -1) {
			String dateStr = creationDate.substring(2, zoneIndex);
			Date date = KGDateUtils.parse2Date(dateStr, "yyyyMMddHHmmss");
			return KGDateUtils.dateTime(date);
		} else {
			// A string with no zone marker is returned unchanged, without parsing.
			return creationDate;
		}
	}
}
