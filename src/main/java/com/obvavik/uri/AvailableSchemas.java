/*
 * Lists the Schematron schema files that could apply to a URI. Validators.listSchemaDir supplies
 * the candidate directories. collect classifies each one by its parent folder into an extension, a
 * document type or a URL type, and gathers its file names into a shared map keyed by
 * "ext|type|urltype". process then emits one "schema" object per file name, leaving out any
 * attribute whose part of the key is empty.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.util.SchematronFileFilter;
import com.obvavik.validation.Validators;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides the possible schemas that could be used for a URI.
 *
 */
@Requires(database=true, group=true)
@Output(types = {OutputType.XML, OutputType.JSON})
@PublicAPI
public final class AvailableSchemas implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    URI uri = req.getURI();
    Group group = req.getGroup();
    assert group != null;
    // With no URI, viewing the group is enough; otherwise the URI must be viewable within that
    // group.
    if (uri == null)
      return new ViewGroupCheck(group);
    return new ViewURICheck(group, uri);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, QueryFailedException {

    Group group = req.getGroup();
    URI uri = req.getURI();

    assert group != null && uri != null;

    String owner = group.getOwnerDirectory();
    List<File> dirs = Validators.listSchemaDir(uri, owner, true);

    // A HashSet per key drops file names found more than once for the same key, and HashMap
    // iteration means the output order is not fixed.
    Map<String, Set<String>> names = new HashMap<>();
    for (File dir : dirs) {
      collect(dir, names);
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startCollection("available-schemas");
    Set<String> keys = names.keySet();
    for (String key : keys) {
      // The -1 limit keeps trailing empty strings, so "psml|default|" splits into three tokens
      // rather than two; any key not giving exactly three tokens is skipped.
      String[] tokens = key.split("\\|", -1);
      if (tokens.length != 3) continue;
      String ext = tokens[0]; String dt = tokens[1]; String ut = tokens[2];
      Set<String> filenames = names.get(key);
      for (String name : filenames) {
        out.startObject("schema");
        out.field("name", name);
        if (!ext.isEmpty())
          out.field("extension", ext);
        if (!dt.isEmpty())
          out.field("documenttype", dt);
        if (!ut.isEmpty())
          out.field("urltype", ut);
        out.endObject();
      }
    }
    out.endCollection();
    out.flush();
  }

  // A directory under "psml" gives extension psml with its own name as document type, one under
  // "url" gives its name as URL type, and any other uses its name as extension. Directories that
  // do not exist are ignored, while an existing one whose files cannot be listed throws
  // IllegalArgumentException.
  private static void collect(File directory, Map<String, Set<String>> names) {
    if (directory.exists()) {
      File parent = directory.getParentFile();
      String ext, type, urltype;
      if ("psml".equals(parent.getName())) {
        ext = "psml"; type = directory.getName(); urltype = "";
      } else if ("url".equals(parent.getName())) {
        ext = ""; type = ""; urltype = directory.getName();
      } else {
        ext = directory.getName(); type = ""; urltype = "";
      }
      String key = ext+"|"+type+"|"+urltype;
      Set<String> filenames = names.computeIfAbsent(key, k -> new HashSet<>());
      File[] schemaFiles = directory.listFiles(SchematronFileFilter.getInstance());
      if (schemaFiles == null) throw new IllegalArgumentException("Unable to list files for directory");
      for (File f : schemaFiles) {
        filenames.add(f.getName());
      }
    }
  }
}
