/*
 * Reads an XML stream with SAX and records the version named by the rdf:resource attribute of a
 * lokfp:VMDVersion element as a Double. The class is its own content, error and lexical handler,
 * so the parse callbacks write straight into version and parseError. Call parse() first, then read
 * version or parseError.
 */
package com.fenterio.vmms.geojson

import com.fenterio.vmms.util.logging.BaseLogger
import java.io.InputStream
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException
import org.xml.sax.ext.DefaultHandler2

class VmdVersionParser(private val stream: InputStream) : DefaultHandler2() {
  private val versionElement     = "lokfp:VMDVersion"
  private val resourceAttribute  = "rdf:resource"
  /**
   * Used when the element has no such attribute, and also the value of version when no matching
   * element appears at all.
   */
  private  var defaultVersionVal = 1.0

  var version = defaultVersionVal
    private set

  var parseError: Exception? = null
    private set

  fun parse(): Boolean {
    val saxParserFactory = SAXParserFactory.newInstance()
    try {
      val saxParser = saxParserFactory.newSAXParser()
      val xmlReader = saxParser.xmlReader
      // External entities resolve to empty content instead of being loaded
      xmlReader.setEntityResolver { _, _ -> InputSource(StringReader("")) }
      xmlReader.contentHandler = this
      xmlReader.errorHandler = this
      xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", this)
      xmlReader.parse(InputSource(stream))
    } catch (e: Exception) {
      parseError = e
    }
    // parseError may come from the catch block or from error(), so a recoverable error also makes
    // this false even though parsing ran to the end.
    return parseError == null
  }

  /**
   * Recoverable errors do not stop parsing; each one overwrites parseError, so the last one
   * reported is kept.
   */
  override fun error(e: SAXParseException?) {
    val errStr = e?.localizedMessage ?: ""
    BaseLogger.logError("Parse error occurred: $errStr")
    parseError = e
  }

  override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
    super.startElement(uri, localName, qName, attributes)
    if (qName == versionElement) {
      version =
          attributes?.getValue(resourceAttribute)?.toDouble()
              ?:  defaultVersionVal
    }
  }
}
