/*
 * Reports the name and inspected attributes of a single file as XML or JSON. The file is selected
 * either by the request's stored URI or by a path inside the caller's loading zone. findFile
 * resolves and checks the file for both getETag and process: getETag passes no response, so a
 * failure just yields no tag, while process passes its response so each failure becomes an error
 * status. The path parameter also drives getPermissionCheck, which asks for edit rights on the
 * group when a path is given and view rights on the URI otherwise. Files ending in .psml are
 * parsed for metadata properties before their attributes are read, and other files go through the
 * generic inspection.
 */
package com.obvavik.uri;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.inspect.FileInspection;
import com.obvavik.base.inspect.PSMLFileInspector;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.FileAttribute;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.load.LoadingZone;
import com.obvavik.member.MemberErrorID;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;

/**
 * Inspect a URI or path.
 */
@Requires(database=true, group=true)
@Output(types={OutputType.XML, OutputType.JSON })
public final class InspectURI implements Generator, SingleCheck, Cacheable {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Mirrors the choice in findFile: with no path the request's URI is inspected, so only viewing
    // it is required, and with no URI either no check is applied because findFile then ends in an
    // error anyway.
    String path = req.getParameter(StandardParameters.path);
    if (path == null) {
      if (req.getURI() == null) return new NoCheck();
      return new ViewURICheck(req.getGroup(), req.getURI());
    }
    return new EditURICheck(req.getGroup());
  }

  @Override
  public String getETag(GeneratorRequest req) {
    // With a null response findFile reports nothing, and the tag is the file's last-modified time
    // in milliseconds, so any write to the file changes it.
    File file = findFile(req, null);
    if (file == null) return null;
    return String.valueOf(file.lastModified());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    File file = findFile(req, res);
    if (file == null) return;
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("file");
    out.field("name", file.getName());
    Map<FileAttribute, String> attributes = null;
    // The extension test is case-insensitive, so a name like report.PSML also takes this branch.
    if (file.getName().toLowerCase().endsWith(".psml")) {
      PSMLFileInspector inspector = new PSMLFileInspector();
      try {
        try (InputStream in = FileUtils.openInputStream(file)) {
          // The inspector is filled by this parse first, so the later inspect and
          // getMetadataProperties calls read what it collected.
          XMLHelpers.parse(in , inspector);
        }
        Map<FileAttribute, String> inspected = inspector.inspect(file);
        if (inspected != null) {
          attributes = inspected;
        }
        List<PSMLFileInspector.PSMLProperty> properties = inspector.getMetadataProperties();
        if (!properties.isEmpty()) {
          out.startCollection("metadata");
          for (PSMLFileInspector.PSMLProperty prop : properties) {
            prop.print(out);
          }
          out.endCollection();
        }
      } catch (IOException | FoundationException ex) {
        // Any parse or inspection failure ends the request as a bad request naming the file.
        res.setError(GeneratorStatus.BAD_REQUEST, "Failed to inspect URL "+file.getName()+": "+ex.getMessage());
        return;
      }
    } else {
      attributes = FileInspection.inspect(file);
    }
    // Attributes stays null when the PSML inspector returned none, and the object then holds only
    // the name and any metadata.
    if (attributes != null) {
      for (Map.Entry<FileAttribute, String> att : attributes.entrySet()) {
        out.startObject("field");
        out.field("name", att.getKey().attribute());
        out.field("value", att.getValue());
        out.endObject();
      }
    }
    out.endObject();
  }

  private @Nullable File findFile(GeneratorRequest req, @Nullable GeneratorResponse res) {
    String path = req.getParameter(StandardParameters.path);
    File file;
    if (path == null) {
      URI uri = req.getURI();
      if (uri == null) {
        if (res != null) {
          res.setError(GeneratorStatus.BAD_REQUEST, "No file to inspect!");
        }
        return null;
      }
      // With no path, the URI's stored path is mapped to its real location on disk.
      file = new File(URIRule.getRealPath(uri.getPath()));
    } else {
      Member member = req.getMember();
      if (member == null) {
        if (res != null) {
          res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_REQUIRED);
        }
        return null;
      }
      Group group = req.getGroup();
      assert(group != null);
      String uploadid = req.getParameter(StandardParameters.uploadid);
      // The upload ID is optional, but one that is given must pass the loading zone's format
      // check.
      if (uploadid != null && !LoadingZone.isValidUploadID(uploadid)) {
        if (res != null)
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid uploadid");
        return null;
      }
      // the path must stay within the loading zone
      if (Arrays.asList(path.replace('\\', '/').split("/")).contains("..")) {
        if (res != null) {
          res.setError(GeneratorStatus.BAD_REQUEST, "Invalid path");
        }
        return null;
      }
      // A path with a whole ".." segment, such as a/../b or a\..\b after backslashes become
      // slashes, was refused above. The file is then resolved under the zone built from the group,
      // its owner directory, the member and the optional upload ID.
      LoadingZone zone = new LoadingZone(group.getName(), req.getGroup().getOwnerDirectory(), member.getId(), uploadid);
      file = new File(zone.baseDirectory(), path);

    }
    if (!file.exists()) {
      // Only the bare file name is echoed, not the resolved directory.
      if (res != null) res.setError(GeneratorStatus.NOT_FOUND, "File not found: "+file.getName());
      return null;
    }
    // PSML files are refused unless a path under META-INF/_urls/ selected them, so a PSML file
    // chosen by URI is always refused here.
    if (URIRule.isPSML(file) && (path == null || !path.startsWith("META-INF/_urls/"))) {
      if (res != null) res.setError(GeneratorStatus.BAD_REQUEST, "PSML files cannot be inspected.");
      return null;
    }
    return file;
  }

}
