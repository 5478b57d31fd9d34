/*
 * Writes the distinct release titles of the request's group as a versions list in XML or JSON, for
 * callers allowed to view that group. The permission check uses the same request group that
 * process later reads. process then writes one version object per title to the response writer.
 */
package com.obvavik.version;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.util.Collection;

/**
 * List the release titles for the group.
 *
 * <h3>XML Response</h3>
 *
 * <versions>
 *   <version name=""/>
 * </versions>
 *
 */
@Requires(group=true, database=true)
@Output(types = {OutputType.XML, OutputType.JSON})
public final class ListGroupVersions implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Group group = req.getGroup();
    // The @Requires(group=true) annotation declares that a group is needed; this assert only runs
    // when assertions are enabled.
    assert group != null;
    Collection<String> versions = DatabaseQuery.getUniqueReleaseTitlesByGroup(req.getDatabase(), group);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("versions");
      // With JSON_ONLY, this wrapper applies to JSON output only, so XML keeps version elements
      // directly under versions, as the class comment shows.
      out.startCollection("versions", OutputPrinter.CollectionOption.JSON_ONLY);
      for (String version : versions) {
        out.startObject("version");
        out.field("name", version);
        out.endObject();
      }
      out.endCollection();
    out.endObject();
    // Flush so buffered output reaches the response before process returns.
    out.flush();
  }

}
