package com.tormerix.packet8583.factory;

import android.content.Context;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;
import com.tormerix.packet8583.model.IsoType;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a field configuration from the asset packet8583/iso8583.xml: the element named by
 * ISO8583CONFIG holds one &lt;field id type length&gt; per field, nested fields are sub-fields.
 */
public class Xml8583Config {
    public static final String CONFIG_ASSET = "packet8583/iso8583.xml";

    /** Tag of the configuration to read. */
    public String ISO8583CONFIG = "ISO8583Config";
    private final Context context;

    public Xml8583Config(Context context) {
        this.context = context;
    }

    /**
     * The configured fields, all without value, or null when the asset or the tag cannot be read.
     */
    public IsoPackage readXml8583Bean() {
        try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            Node config = root.getNodeName().equals(ISO8583CONFIG) ? root
                    : root.getElementsByTagName(ISO8583CONFIG).item(0);
            if (config == null) {
                LogUtil.se(Xml8583Config.class, "no 8583 configuration " + ISO8583CONFIG + " in " + CONFIG_ASSET);
                return null;
            }
            return readFields(config);
        } catch (Exception e) {
            LogUtil.se(Xml8583Config.class, e);
            return null;
        }
    }

    private static IsoPackage readFields(Node parent) {
        IsoPackage isoPackage = new IsoPackage();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "field".equals(node.getNodeName())) {
                Element element = (Element) node;
                IsoField field = new IsoField(element.getAttribute("id"),
                        IsoType.valueOf(element.getAttribute("type")),
                        Integer.parseInt(element.getAttribute("length")));
                IsoPackage child = readFields(element);
                if (child.iterator().hasNext()) {
                    field.setChild(child);
                }
                isoPackage.addIsoField(field);
            }
        }
        return isoPackage;
    }
}
