package com.obvavik.developer;

import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateZone;

/**
 * The zones of a template that belong to its developers rather than to the web application: the
 * dropbox where files are uploaded and the folder where the template is exported.
 */
public enum DeveloperZone implements TemplateZone {

  /** The files uploaded by developers. */
  DROPBOX("dropbox"),

  /** The exports of the template. */
  EXPORT("export");

  /** The name of the folder of this zone in the template's state folder. */
  private final String name;

  DeveloperZone(String name) {
    this.name = name;
  }

  @Override
  public String folder(Template template) {
    // For a template named "base", DROPBOX gives "/WEB-INF/state/template/base/dropbox". The
    // template name is used as it is.
    return "/WEB-INF/state/template/" + template.name() + '/' + this.name;
  }

}
