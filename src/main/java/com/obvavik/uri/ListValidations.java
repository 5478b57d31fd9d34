/*
 * Lists the files kept in the group's shared validation temporary folder, giving each file's name
 * and last-modified time. Project groups are refused with a bad request instead of being listed.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;
import com.obvavik.util.MemberTempFiles;

import java.io.File;
import java.io.IOException;

@Requires(group=true)
@Output(types={OutputType.XML, OutputType.JSON })
public final class ListValidations implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    assert(group != null);
    if (GroupRule.isProject(group)) {
      res.setError(GeneratorStatus.BAD_REQUEST, group.getName()+" is a project");
      return;
    }


    // The folder may not exist yet, which gives an empty collection rather than an error.
    File folder = MemberTempFiles.getTempFolder("shared/validation", group.getName());
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("validations");
    out.startCollection("validations", OutputPrinter.CollectionOption.JSON_ONLY);
    if (folder.exists() && folder.isDirectory()) {
      // Every entry is listed, including any subfolders, in whatever order the file system returns
      // them, which is not sorted.
      for (File file : folder.listFiles()) {
        out.startObject("validation");
        out.field("name", file.getName());
        // The created value is the file's last-modified time, formatted as an ISO 8601 date-time.
        out.field("created", ISO8601.DATETIME.format(file.lastModified()));
        out.endObject();
      }
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

}
