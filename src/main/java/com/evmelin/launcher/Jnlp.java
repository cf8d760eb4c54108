/*
 * Parses a webstart XML description into the jars and extension descriptions it lists, its main
 * class and version, and its title and description text. parse builds a fresh instance and walks
 * only the root's direct sections and their direct children. It resolves every href against the
 * address the description came from. The DOM returns "" for a missing attribute. product and
 * serverName then read the stored title and description.
 */
package com.evmelin.launcher;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** A server's webstart description: the files to fetch and the class to start. */
public final class Jnlp {

    /** One listed jar; sha256 is the file's SHA-256 in hex, as the description gives it. */
    public record Jar(URI url, String sha256) {
    }

    /** In listed order. */
    public final List<Jar> jars = new ArrayList<>();
    /**
     * Addresses of further descriptions named by extension elements, resolved the same way as the
     * jars.
     */
    public final List<URI> extensions = new ArrayList<>();
    /** "" when the description names none. */
    public String mainClass = "";
    /**
     * Taken from the root element's version attribute.
     */
    public String version = "";
    private String title = "";
    private String description = "";

    private Jnlp() {
    }

    /** Every href resolves against {@code at}, the address the description was read from. */
    public static Jnlp parse(String xml, URI at) throws Problem {
        Element root;
        try {
            var factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A DOCTYPE makes parsing fail outright, so no entity or external file named in one is
            // ever loaded.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            var builder = factory.newDocumentBuilder();
            // Fails on the first fatal error without printing it; the Problem carries it.
            builder.setErrorHandler(new DefaultHandler());
            // JSON or plain text fails here as malformed XML; a well-formed HTML page parses and
            // is caught by the tag check below.
            root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new Problem(Problem.Kind.NOT_ENGINE, "The server's description can't be read: " + e.getMessage());
        }
        if (!"jnlp".equals(root.getTagName())) {
            throw new Problem(Problem.Kind.NOT_ENGINE, "The server answered with something other than a description.");
        }
        var jnlp = new Jnlp();
        jnlp.version = root.getAttribute("version").trim();
        try {
            for (var section : children(root)) {
                // Sections other than these three, such as component-desc, are ignored; a repeated
                // section is read again and overwrites or adds to the earlier values.
                switch (section.getTagName()) {
                    case "information" -> {
                        for (var e : children(section)) {
                            if (e.getTagName().equals("title")) jnlp.title = e.getTextContent().trim();
                            if (e.getTagName().equals("description")) jnlp.description = e.getTextContent().trim();
                        }
                    }
                    case "resources" -> {
                        for (var e : children(section)) {
                            if (e.getTagName().equals("jar")) {
                                jnlp.jars.add(new Jar(at.resolve(e.getAttribute("href").trim()),
                                        e.getAttribute("sha256").trim()));
                            }
                            if (e.getTagName().equals("extension")) jnlp.extensions.add(at.resolve(e.getAttribute("href").trim()));
                        }
                    }
                    case "application-desc" -> jnlp.mainClass = section.getAttribute("main-class").trim();
                    default -> {
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // URI.resolve throws IllegalArgumentException for an href that isn't valid URI syntax;
            // it is reported as a bad description, not left as a crash.
            throw new Problem(Problem.Kind.NOT_ENGINE, "The server's description lists a bad address: " + e.getMessage());
        }
        return jnlp;
    }

    private static List<Element> children(Element parent) {
        var list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text, whitespace and comment nodes between tags are skipped, so only elements
            // remain.
            if (n instanceof Element e) list.add(e);
        }
        return list;
    }

    /** The server product: the title up to the word Administrator, or the whole title. */
    public String product() {
        // "Connect Hub Administrator 4.5.2" finds the word at index 12 and gives "Connect Hub"; a
        // title without the word comes back whole, trimmed.
        int at = title.indexOf("Administrator");
        return (at < 0 ? title : title.substring(0, at)).trim();
    }

    /** The server's own name, or "" when the description gives none. */
    public String serverName() {
        return description;
    }
}
