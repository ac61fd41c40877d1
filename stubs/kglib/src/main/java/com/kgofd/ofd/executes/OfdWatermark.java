package com.kgofd.ofd.executes;

import com.kgofd.commons.KGCommonUtils;
import com.kgofd.ofd.utils.KGOfdUtils;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.lingala.zip4j.core.ZipFile;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stand-in for the maker's OFD watermark execute (com.kgofd.ofd.executes.OfdWatermark): a text (its font a new
 * document resource) or an image (a MultiMedia resource, its pixels taken as points) drawn as a TextObject or
 * ImageObject in a new Layer of the page content. Lengths in mm; position = the text's baseline start or the
 * image's bottom left from the page's top left; without one the page is tiled, the step being twice the object's
 * extent divided by density. pagen 0 = every page.
 */
public class OfdWatermark extends KGOfdExecute {
    private static final String NS = KGOfdUtils.NS;

    private String text;
    private String fontName;
    private Color fontColor;
    private float fontSize;
    private int alpha = 255;
    private float rotation;
    private int pagen;
    private float[] position;
    private float density;
    private byte[] image;

    public void setText(String text) {
        this.text = text;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setFontColor(Color color) {
        this.fontColor = color;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setPagen(int pagen) {
        this.pagen = pagen;
    }

    public void setPosition(float x, float y) {
        this.position = new float[] { x, y };
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    @Override
    public void execute(ZipFile zipFile) throws Exception {
        String docPath = KGOfdUtils.getDocRoot(zipFile);
        Document doc = KGOfdUtils.getDocument(zipFile, docPath);
        Element common = doc.getRootElement().element("CommonData");
        Element maxUnitId = common.element("MaxUnitID");
        int id = Integer.parseInt(maxUnitId.getTextTrim());
        int resId = ++id;
        Document res = DocumentHelper.createDocument();
        Element resRoot = res.addElement("ofd:Res", NS).addAttribute("BaseLoc", "Res");
        float w;
        float h;
        if (image != null) {
            ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(image));
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            w = reader.getWidth(0) / 2.8346457f;
            h = reader.getHeight(0) / 2.8346457f;
            String file = "Watermark_" + resId + "." + reader.getFormatName().toLowerCase();
            resRoot.addElement("ofd:MultiMedias", NS).addElement("ofd:MultiMedia", NS).addAttribute("ID", String.valueOf(resId))
                    .addAttribute("Type", "Image").addElement("ofd:MediaFile", NS).setText(file);
            KGOfdUtils.put(zipFile, KGCommonUtils.converPath("Res/" + file, docPath), image);
        } else {
            w = fontSize * text.length();
            h = fontSize;
            resRoot.addElement("ofd:Fonts", NS).addElement("ofd:Font", NS).addAttribute("ID", String.valueOf(resId))
                    .addAttribute("FontName", fontName);
        }
        String resName = "WatermarkRes_" + resId + ".xml";
        KGOfdUtils.write(zipFile, KGCommonUtils.converPath(resName, docPath), res);
        common.addElement("ofd:DocumentRes", NS).setText(resName);

        List<?> pages = KGOfdUtils.getPages(doc);
        for (int i = 0; i < pages.size(); i++) {
            if (pagen > 0 && pagen != i + 1) {
                continue;
            }
            float[] size = KGOfdUtils.getPageSize(zipFile, i + 1);
            List<float[]> places = new ArrayList<float[]>();
            if (position != null) {
                places.add(position);
            } else {
                float step = Math.max(w, h) * 2 / (density > 0 ? density : 1);
                for (float y = h; y < size[1] + h; y += step) {
                    for (float x = 0; x < size[0]; x += step) {
                        places.add(new float[] { x, y });
                    }
                }
            }
            String pagePath = KGCommonUtils.converPath(((Element) pages.get(i)).attributeValue("BaseLoc"), docPath);
            Document page = KGOfdUtils.getDocument(zipFile, pagePath);
            Element layer = page.getRootElement().element("Content").addElement("ofd:Layer", NS)
                    .addAttribute("ID", String.valueOf(++id)).addAttribute("Type", "Foreground");
            for (float[] p : places) {
                Element obj = layer.addElement(image != null ? "ofd:ImageObject" : "ofd:TextObject", NS)
                        .addAttribute("ID", String.valueOf(++id)).addAttribute("Boundary", "0 0 " + size[0] + " " + size[1])
                        .addAttribute("CTM", ctm(image != null ? w : 1, image != null ? h : 1, image != null ? -h : 0, p))
                        .addAttribute("Alpha", String.valueOf(alpha));
                if (image != null) {
                    obj.addAttribute("ResourceID", String.valueOf(resId));
                } else {
                    obj.addAttribute("Font", String.valueOf(resId)).addAttribute("Size", String.valueOf(fontSize));
                    obj.addElement("ofd:FillColor", NS).addAttribute("Value",
                            fontColor.getRed() + " " + fontColor.getGreen() + " " + fontColor.getBlue());
                    obj.addElement("ofd:TextCode", NS).addAttribute("X", "0").addAttribute("Y", "0").setText(text);
                }
            }
            KGOfdUtils.write(zipFile, pagePath, page);
        }
        maxUnitId.setText(String.valueOf(id));
        KGOfdUtils.write(zipFile, docPath, doc);
    }

    /** Object space scaled by (sx, sy), moved down by dy, turned by rotation (counter-clockwise) and placed at p. */
    private String ctm(float sx, float sy, float dy, float[] p) {
        double r = Math.toRadians(rotation);
        float cos = (float) Math.cos(r);
        float sin = (float) Math.sin(r);
        return sx * cos + " " + (-sx * sin) + " " + sy * sin + " " + sy * cos + " " + (p[0] + dy * sin) + " " + (p[1] + dy * cos);
    }
}
