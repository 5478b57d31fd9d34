package com.obvavik.common.io;

/**
 * A zone of a template: a folder of the web application holding one kind of the template's files.
 *
 * @see TemplateFiles.Zone
 */
public interface TemplateZone {

  /**
   * @param template the template
   * @return the location of this zone's folder for the template, from the web application folder
   *         and starting with '/', for example "/WEB-INF/config/template/acme"
   */
  String folder(Template template);

}
