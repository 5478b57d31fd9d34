/*
 * Stand-in for the PSML library's publication configuration: how the table of contents of a
 * publication is built and numbered. File format:
 *   <publication-config>
 *     <toc title-collapse="auto|always|never" para-indents="1,2"/>
 *     <numbering levels="1,2,3" separator="."/>
 *   </publication-config>
 */
package org.obvavik.psml.toc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The configuration of a publication type.
 */
public final class PublicationConfig implements Cloneable {

  /** When the first heading of a document is merged into the document title in the TOC. */
  public enum TitleCollapse {
    /** Always: the first heading is the title. */
    ALWAYS,
    /** Never. */
    NEVER,
    /** When the first heading is at level 1 and has the same text as the title. */
    AUTO
  }

  private TitleCollapse titleCollapse = TitleCollapse.AUTO;

  private Set<Integer> paraIndents = new TreeSet<>();

  private Set<Integer> numberedLevels = new TreeSet<>();

  private String separator = ".";

  /**
   * @return the default configuration: title collapse "auto", no numbering, no paragraphs.
   */
  public static PublicationConfig defaultConfig() {
    return new PublicationConfig();
  }

  /**
   * @param in the configuration XML.
   * @return the configuration.
   * @throws IOException if it cannot be read or parsed.
   */
  public static PublicationConfig load(InputStream in) throws IOException {
    PublicationConfig config = new PublicationConfig();
    try (in) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
      NodeList toc = root.getElementsByTagName("toc");
      if (toc.getLength() > 0) {
        Element e = (Element) toc.item(0);
        if (!e.getAttribute("title-collapse").isEmpty())
          config.titleCollapse = TitleCollapse.valueOf(e.getAttribute("title-collapse").toUpperCase());
        config.setTocParaIndents(e.getAttribute("para-indents"));
      }
      NodeList numbering = root.getElementsByTagName("numbering");
      if (numbering.getLength() > 0) {
        Element e = (Element) numbering.item(0);
        config.numberedLevels = levels(e.getAttribute("levels"));
        if (e.hasAttribute("separator")) config.separator = e.getAttribute("separator");
      }
    } catch (ParserConfigurationException | SAXException | IllegalArgumentException ex) {
      throw new IOException("Invalid publication config: " + ex.getMessage(), ex);
    }
    return config;
  }

  /** @return how the first heading collapses into the title. */
  public TitleCollapse getTocTitleCollapse() {
    return this.titleCollapse;
  }

  /**
   * @param indents comma-separated indent levels of the paragraphs to show in the TOC.
   */
  public void setTocParaIndents(String indents) {
    this.paraIndents = levels(indents);
  }

  /** @return the indent levels of the paragraphs shown in the TOC. */
  public Set<Integer> getTocParaIndents() {
    return this.paraIndents;
  }

  /**
   * @param level a heading level.
   * @return whether headings of this level are numbered.
   */
  public boolean isNumbered(int level) {
    return this.numberedLevels.contains(level);
  }

  /** @return the separator between the parts of a number. */
  public String getSeparator() {
    return this.separator;
  }

  @Override
  public PublicationConfig clone() {
    try {
      PublicationConfig copy = (PublicationConfig) super.clone();
      copy.paraIndents = new TreeSet<>(this.paraIndents);
      copy.numberedLevels = new TreeSet<>(this.numberedLevels);
      return copy;
    } catch (CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static Set<Integer> levels(String list) {
    Set<Integer> levels = new TreeSet<>();
    for (String s : list.split(",")) {
      if (!s.isBlank()) levels.add(Integer.valueOf(s.trim()));
    }
    return levels;
  }
}
