/*
 * Parses WebDAV multistatus XML into a namespace-aware DOM and flattens each DAV response into an
 * Entry holding its href and its successful property elements. responses calls parse, then walks
 * response → propstat → prop using children and elements. Callers then look up properties through
 * Entry.prop and Entry.text by namespace and local name.
 */
package com.dordatro.quantumconnect

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/** Minimal WebDAV/CalDAV multistatus response parser using DOM. */
object DavXml {
    const val DAV = "DAV:"
    const val CALDAV = "urn:ietf:params:xml:ns:caldav"
    const val CS = "http://calendarserver.org/ns/"
    const val APPLE = "http://apple.com/ns/ical/"

    fun parse(text: String): Document {
        val f = DocumentBuilderFactory.newInstance()
        // Without namespace awareness, DOM leaves localName and namespaceURI null, so no lookup
        // here would match.
        f.isNamespaceAware = true
        // Any document declaring a DOCTYPE is rejected; the empty catch lets parsing continue on
        // parsers lacking this feature.
        try { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) } catch (_: Exception) {}
        try {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false)
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (_: Exception) {}
        f.isExpandEntityReferences = false
        val b = f.newDocumentBuilder()
        return b.parse(ByteArrayInputStream(text.toByteArray(Charsets.UTF_8)))
    }

    fun children(e: Element, ns: String, local: String): List<Element> {
        val out = mutableListOf<Element>()
        val nl = e.childNodes
        for (i in 0 until nl.length) {
            val n = nl.item(i)
            // Only direct children are checked, and matching uses the namespace URI rather than
            // the prefix.
            if (n is Element && n.namespaceURI == ns && n.localName == local) out += n
        }
        return out
    }

    fun elements(e: Element): List<Element> {
        val out = mutableListOf<Element>()
        val nl = e.childNodes
        for (i in 0 until nl.length) {
            val n = nl.item(i)
            if (n is Element) out += n
        }
        return out
    }

    data class Entry(val href: String, val props: List<Element>) {
        fun prop(ns: String, local: String): Element? =
            props.firstOrNull { it.namespaceURI == ns && it.localName == local }
        /**
         * An absent property and an empty one both yield "".
         */
        fun text(ns: String, local: String): String =
            prop(ns, local)?.textContent?.trim() ?: ""
    }

    fun responses(text: String): List<Entry> {
        val doc = parse(text)
        // Finds response elements at any depth, in document order.
        val resps = doc.getElementsByTagNameNS(DAV, "response")
        val out = mutableListOf<Entry>()
        for (i in 0 until resps.length) {
            val r = resps.item(i) as Element
            val href = children(r, DAV, "href").firstOrNull()?.textContent?.trim() ?: ""
            val props = mutableListOf<Element>()
            for (ps in children(r, DAV, "propstat")) {
                val st = children(ps, DAV, "status").firstOrNull()?.textContent ?: ""
                // A missing status keeps the props. "HTTP/1.1 404 Not Found" is skipped, while
                // "HTTP/1.1 200 OK" is kept.
                if (st.isNotBlank() && !st.contains(" 200")) continue
                // Props from every accepted propstat are merged in order, so prop returns the
                // earliest match.
                for (p in children(ps, DAV, "prop")) props.addAll(elements(p))
            }
            out += Entry(href, props)
        }
        return out
    }

    /**
     * Reads the href nested in a property element; a null element or a missing href gives "".
     */
    fun innerHref(e: Element?): String =
        e?.let { children(it, DAV, "href").firstOrNull() }?.textContent?.trim() ?: ""
}
