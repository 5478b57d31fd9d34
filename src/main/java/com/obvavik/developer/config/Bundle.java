package com.obvavik.developer.config;

import com.obvavik.common.io.Template;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A bundle of configuration files of a template, such as the files that configure a document type.
 */
public interface Bundle {

  /**
   * @return The name of the bundle.
   */
  String name();

  /**
   * @return The files of this bundle, once loaded.
   */
  List<File> files();

  /**
   * Loads the files of this bundle from the template.
   *
   * @param template The template to load the bundle from
   * @param webapp   The root folder of the web application
   */
  void load(Template template, File webapp);

  /**
   * Writes the bundle as XML.
   *
   * @param xml The XML writer
   *
   * @throws IOException If thrown by the writer
   */
  void toXML(XMLWriter xml) throws IOException;

}
