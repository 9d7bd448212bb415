package xml.pull.parser;

import org.kxml2.io.KXmlParser;

/**
 * Stands in for the XML pull parser the slideshow code names xml.pull.parser.PullParser: it is
 * kXML2's parser (org.kxml2.io.KXmlParser) under that name.
 */
public class PullParser extends KXmlParser {
}
