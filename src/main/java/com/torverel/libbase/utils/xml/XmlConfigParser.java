/*
 * Loads one of three XML configuration byte arrays from BaseApp, chosen by preference flags, and
 * answers XPath queries against it. Each query rewinds the shared byte stream and evaluates the
 * expression on the InputSource, so the document is parsed again on every call. The static helpers
 * search an element's direct children by local name without using XPath.
 */
package com.torverel.libbase.utils.xml;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.utils.AppPreferences;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlConfigParser {

    //XML文件的输入源
    private InputSource source;
    //获取XPathFactory实例
    private XPathFactory xPathFactory;

    /**
     * The flags are checked in order, so the unified protocol wins over the string inverter, which
     * wins over the storage inverter; when no flag is set, the InputSource is built with a null
     * stream.
     */
    public XmlConfigParser() {
        ByteArrayInputStream inputStream = null;
        if (AppPreferences.getInstance(BaseApp.getApplication()).getBoolean("app_protocol_number")) {//同一协议
            BuglyLog.e("ParseXml","解析逆变器同一协议unit_config.xml");
            inputStream = new ByteArrayInputStream(BaseApp.getInstance().getUnitConfig());
        }else if(AppPreferences.getInstance(BaseApp.getApplication()).getBoolean("stringInverter")){
            BuglyLog.e("ParseXml","解析组串光伏逆变器ble_pv_config.xml");
            inputStream = new ByteArrayInputStream(BaseApp.getInstance().getPvConfig());
        }else if(AppPreferences.getInstance(BaseApp.getApplication()).getBoolean("storageEnergyInverter")){
            BuglyLog.e("ParseXml","解析储能逆变器es_config.xml");
            inputStream = new ByteArrayInputStream(BaseApp.getInstance().getEsConfig());
        }
        source = new InputSource(inputStream);
        source.setEncoding("UTF-8");
        xPathFactory = XPathFactory.newInstance();
    }

    /**
     * Resetting a ByteArrayInputStream returns it to its mark, which is position 0 unless mark was
     * called, so the next evaluation reads the whole document again; other streams are left as
     * they are.
     */
    private void rewind() {
        if (source.getByteStream() instanceof ByteArrayInputStream) {
            ((ByteArrayInputStream) source.getByteStream()).reset();
        }
    }

    /**
     * Returns the first matched node as an Element, or null when nothing matches or the expression
     * throws XPathExpressionException.
     */
    public Element selectElement(String xpathExpress) {
        try {
            rewind();

            XPath xpath = xPathFactory.newXPath();

            //利用XPath路径表达式语句直接纵向查找名为xpathExpress的节点
            NodeList nl = (NodeList) xpath.evaluate(xpathExpress, source, XPathConstants.NODESET);

            Element ret = (Element) nl.item(0);

            return ret;
        } catch (XPathExpressionException e) {
        }
        return null;
    }

    /**
     * Returns every matched node as an Element, an empty list when nothing matches, and null only
     * when the expression throws XPathExpressionException.
     */
    public List<Element> selectElements(String xpathExpress) {
        try {
            rewind();
            XPath xpath = xPathFactory.newXPath();

            //利用XPath路径表达式语句直接纵向查找名为xpathExpress的节点
            NodeList nl = (NodeList) xpath.evaluate(xpathExpress, source, XPathConstants.NODESET);

            List<Element> ret = new ArrayList<>();

            //当xml的节点为多个的时候输出
            if (nl != null && nl.getLength() > 0) {
                for (int i = 0; i < nl.getLength(); i++) {
                    Element element = (Element) nl.item(i);
                    ret.add(element);
                }
            }

            return ret;
        } catch (XPathExpressionException e) {
        }
        return null;
    }

    /**
     * Compares the local name of each direct child with xpathExpress as a plain string and returns
     * the first match; a null parent or no match gives null. Nodes whose local name is null, such
     * as text nodes, never match.
     */
    public static Element findChildElement(Element parent, String xpathExpress) {
        if (parent != null) {
            NodeList children = parent.getChildNodes();

            if (children != null && children.getLength() > 0) {
                for (int k = 0; k < children.getLength(); k++) {
                    Node child = children.item(k);
                    if (child == null)
                        continue;
                    if (xpathExpress.equals(child.getLocalName()))
                        return (Element) child;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same match as findChildElement but collects every matching child, and returns an
     * empty list, not null, for a null parent or no match.
     */
    public static List<Element> findChildElements(Element parent, String xpathExpress) {
        List<Element> ret = new ArrayList<>();

        if (parent != null) {
            NodeList children = parent.getChildNodes();

            if (children != null && children.getLength() > 0) {
                for (int k = 0; k < children.getLength(); k++) {
                    Node child = children.item(k);
                    if (child == null)
                        continue;
                    if (xpathExpress.equals(child.getLocalName()))
                        ret.add((Element) child);
                }
            }
        }
        return ret;
    }
}
