package a.b.a;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stands in for the obfuscated copy of kXML2's parser that the news code names a.b.a.a_2. Each
 * short name hands on to the XmlPullParser method of org.kxml2.io.KXmlParser it stands for; parse
 * errors come out as IOException, the only checked exception the news code declares.
 */
public class a_2 extends KXmlParser {

    /** setInput(InputStream, String) */
    public void a(InputStream in, String encoding) throws IOException {
        try {
            setInput(in, encoding);
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    /** nextTag() */
    public int d() throws IOException {
        try {
            return nextTag();
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    /** require(type, namespace, name) */
    public void a(int type, String namespace, String name) throws IOException {
        try {
            require(type, namespace, name);
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    /** getAttributeCount() */
    public int b() {
        return getAttributeCount();
    }

    /** getAttributeName(index) */
    public String a(int index) {
        return getAttributeName(index);
    }

    /** getAttributeValue(index) */
    public String b(int index) {
        return getAttributeValue(index);
    }

    /** next() */
    public int c() throws IOException {
        try {
            return next();
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    /** getName() */
    public String a() {
        return getName();
    }

    /** nextText() */
    public String e() throws IOException {
        try {
            return nextText();
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    /** getAttributeValue(namespace, name) */
    public String a(String namespace, String name) {
        return getAttributeValue(namespace, name);
    }

    private static IOException wrap(XmlPullParserException e) {
        return new IOException(e.getMessage(), e);
    }
}
