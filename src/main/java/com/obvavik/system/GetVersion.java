/*
 * Reports the server version string together with its numeric major and build parts, and uses the
 * string itself as the ETag so that cached responses change with the version.
 */
package com.obvavik.system;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.Settings;

import java.io.IOException;
import java.util.Objects;

/**
 * A generator to retrieve the version of the current server.
 *
 */
@Output(types = { OutputType.JSON, OutputType.XML })
public final class GetVersion implements Generator, Cacheable {

  @Override
  public String getETag(GeneratorRequest req) {
    return Settings.getObvaVikVersion();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // A null version becomes an empty string, which both parsers turn into -1.
    String version = Objects.toString(Settings.getObvaVikVersion(), "");

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("version");

    int major = getMajor(version);
    int build = getBuild(version);

    out.field("major", major);
    out.field("build", build);
    out.field("string", version);

    out.endObject();
    out.flush();
  }

  // Parses the text before the first dot, or the whole string when there is no dot past index 0;
  // "5.2-beta" gives 5.
  private static int getMajor(String version) {
    int dot = version.indexOf('.');
    try {
      String major = dot > 0 ? version.substring(0, dot) : version;
      return Integer.parseInt(major);
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  // Takes the text after the first dot and cuts it at the first hyphen: "5.2-beta" gives "2-beta",
  // then "2". Without a dot the whole string is parsed, so "5" yields build 5; non-numeric text
  // yields -1.
  private static int getBuild(String version) {
    int sep = version.indexOf('.');
    try {
      String build = sep > 0 ? version.substring(sep + 1) : version;
      sep = build.indexOf('-');
      build = sep > 0 ? build.substring(0, sep) : build;
      return Integer.parseInt(build);
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

}
