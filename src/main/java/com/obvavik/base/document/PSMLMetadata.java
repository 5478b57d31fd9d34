package com.obvavik.base.document;

import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.psml.template.Processor;
import org.obvavik.psml.template.TemplateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the PSML metadata document of a file that is not PSML (an image, a PDF...), from the
 * media template of its extension ("document/{extension}/media-template.psml").
 */
public final class PSMLMetadata {

  private static final Logger LOGGER = LoggerFactory.getLogger(PSMLMetadata.class);

  private PSMLMetadata() {
  }

  /**
   * Writes the metadata document of a file. The template receives "ps.filename", "ps.title" (the
   * file name without extension), "ps.extension", "ps.group", "ps.size" and the current date and
   * time as "ps.currentdate", "ps.currentdatetime" and "ps.currenttime".
   *
   * @param file     the file
   * @param template the template (owner directory) to find the media template in
   * @param group    the name of the group
   * @param out      where to write the metadata
   * @return true if metadata was written; false if there is no media template for the file or it
   *         failed
   */
  public static boolean generateMetadataFile(File file, @Nullable String template, String group, OutputStream out) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    String extension = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
    File media = PSMLFiles.findExtensionMediaTemplate(template, extension);
    if (media == null) return false;
    Map<String, String> params = new HashMap<>();
    long now = System.currentTimeMillis();
    params.put("ps.filename", name);
    params.put("ps.title", dot > 0 ? name.substring(0, dot) : name);
    params.put("ps.extension", extension);
    params.put("ps.group", group);
    params.put("ps.size", Long.toString(file.length()));
    params.put("ps.currentdate", ISO8601.format(now, ISO8601.CALENDAR_DATE));
    params.put("ps.currentdatetime", ISO8601.format(now, ISO8601.DATETIME));
    params.put("ps.currenttime", ISO8601.format(now, ISO8601.TIME));
    try {
      Processor processor = new Processor(StandardCharsets.UTF_8);
      OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      processor.process(new FileReader(media, StandardCharsets.UTF_8), writer, params);
      writer.flush();
      return true;
    } catch (IOException | TemplateException ex) {
      LOGGER.error("Failed to generate metadata for {} from {}", file, media, ex);
      return false;
    }
  }
}
