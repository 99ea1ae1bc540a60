/*
 * Pulls values out of XML text or prints its structure, in three independent ways. A DOM parse
 * prints the root element and its direct children, and a StAX pass prints every streaming event
 * with its number and a label. Two string searches return the text between literal open and close
 * tags, matching without regard to case. The string methods do no XML parsing, so an open tag
 * carrying attributes, such as `<a id="1">`, is not matched and entities stay unexpanded. No state
 * is kept between calls, so the methods can be used in any order.
 */
package tangram

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

class TangramXmlReader {

    // using javax.xml.parsers, DEBUG ONLY, list all xml nodes as Document
    fun parse(xml: String) {
        val builderFactory = DocumentBuilderFactory.newInstance()
        // do not resolve external entities or load external DTDs
        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val parser = builderFactory.newDocumentBuilder()
        // The string is parsed from its UTF-8 bytes, the default charset of Kotlin's
        // `byteInputStream`.
        val doc = parser.parse(xml.byteInputStream())
        doc.normalize() // combine text chunks

        val root = doc.documentElement
        println("ROOT = ${root.tagName} ${root.nodeName}")
        if (root.hasChildNodes()) {
            // Only direct children of the root are walked, so deeper descendants are never
            // printed.
            var node = root.firstChild
            while (node != null) {
                println("NODE = ${node.nodeName} type=${node.nodeType} local=${node.localName} value=[${node.nodeValue}]")
                node = node.nextSibling
            }
        }
    }

    // using javax.xml.stream - list all xml tokens - like StAX
    fun parseStax(xmlInput: String) {
        val factory = XMLInputFactory.newInstance()
        // do not resolve external entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        val xml = factory.createXMLStreamReader(xmlInput.byteInputStream())
        // The reader starts positioned on START_DOCUMENT, which `next()` would step past, so it is
        // printed here before the loop.
        println("START = ${xml.eventType}")
        while (xml.hasNext()) {
            val i = xml.next()
            val name = when (i) {
                XMLStreamConstants.START_ELEMENT -> "START_ELEMENT ${xml.name} ${xml.localName}"
                XMLStreamConstants.END_ELEMENT -> "END_ELEMENT ${xml.name}"
                XMLStreamConstants.PROCESSING_INSTRUCTION -> "PROC_INSTR"
                // Blank text still prints a line, with its event number and an empty label.
                XMLStreamConstants.CHARACTERS -> if (xml.text.isBlank()) "" else "CHARACTERS [${xml.text}]"
                XMLStreamConstants.COMMENT -> "COMMMENT"
                XMLStreamConstants.SPACE -> "SPACE"
                XMLStreamConstants.START_DOCUMENT -> "START_DOC"
                XMLStreamConstants.END_DOCUMENT -> "END_DOC"
                XMLStreamConstants.ENTITY_REFERENCE -> "ENTITY_REF"
                XMLStreamConstants.ATTRIBUTE -> "ATTRIBUTE"
                XMLStreamConstants.DTD -> "DTD"
                XMLStreamConstants.CDATA -> "CDATA"
                XMLStreamConstants.NAMESPACE -> "NAMESPACE"
                XMLStreamConstants.NOTATION_DECLARATION -> "NOTATION_DEC"
                XMLStreamConstants.ENTITY_DECLARATION -> "ENTITY_DEC"
                else -> "UNKNOWN ($i)"
            }
            println("$i $name")
        }
        xml.close()
    }

    /**
     * Returns the first match only, or "" when the tag is self-closing, missing or unclosed; for
     * example, `getTag("<a>x</a>", "a")` finds the open tag at 0, the value at 3 and the close at
     * 4, and returns "x". A self-closing form anywhere in the text wins even if a full pair
     * appears elsewhere.
     */
    fun getTag(xmlText: String, tag: String): String {
        // exit - self-closing tag, nothing inside
        if (xmlText.contains("<$tag/>", true)) {
            return ""
        }
        // exit - open tag not found
        val tagPattern = "<$tag>"
        val idx = xmlText.indexOf(tagPattern, 0, true)
        if (idx < 0) {
            return ""
        }
        // end tag not found
        val idxValue = idx + tagPattern.length
        // The search for the close tag starts after the open tag, so the value ends at the first
        // close tag that follows it.
        val idxEnd = xmlText.indexOf("</$tag>", idxValue, true)
        if (idxEnd < 0) {
            return ""
        }
        // extract value
        return xmlText.substring(idxValue, idxEnd)
    }

    /**
     * Collects the values of all open/close pairs in document order and stops at the first open
     * tag that has no close tag after it; for example, `<b>1</b><b></b><b>2</b>` with tag "b"
     * gives ["1", "2"], because empty values are dropped.
     */
    fun getTags(xmlText: String, tag: String): ArrayList<String> {
        val array = ArrayList<String>()
        val tagBegin = "<$tag>"
        val tagEnd = "</$tag>"
        val tagBLen = tagBegin.length
        val tagELen = tagEnd.length
        var idxEnd = 0
        while (true) {
            // find next begin or exit when not found
            val idx = xmlText.indexOf(tagBegin, idxEnd, true)
            if (idx < 0) {
                break
            }
            // find end or exit when not found
            idxEnd = xmlText.indexOf(tagEnd, idx+tagBLen, true)
            if (idxEnd < 0) {
                break
            }
            // extract value
            val value = xmlText.substring(idx+tagBLen, idxEnd)
            if (value.length > 0) {
                array.add(value)
            }

            // Moving past the close tag makes the next search start after this element.
            idxEnd += tagELen
        }
        return array
    }

}
