/*
 * Builds the edit history of a PSML document's structure as XML or JSON for a URI and group. The
 * edit XLinks for the URI's edit group are listed in database order. When that list is empty or
 * does not begin with an edit dated at the URI's creation, an extra "original" entry with id 0 is
 * put first. Its structure comes from parsing the stored file with a StructureBuilder. Every edit
 * then gives its id, date, a short type taken from its content title, its author and its first
 * content as copied XML.
 */
package com.obvavik.psml;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.StructureBuilder;
import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve a list of edits made to a document's structure.
 */
@Requires(group=true, uri=true)
@Output(types={OutputType.XML,OutputType.JSON})
public final class ListStructureEdits implements Generator, SingleCheck, Cacheable {

  /**
   * The logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ListStructureEdits.class);

  @Override
  public String getETag(GeneratorRequest req) {
    // The ETag is the URI's last-modified time in milliseconds, so cached output is reused until
    // the URI changes.
    return String.valueOf(req.getURI().getLastModified().getTime());
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  public void process(GeneratorRequest req, GeneratorResponse res)
          throws DatabaseException, IOException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    // Edits are stored against the edit group chosen for this group and URI, which may differ from
    // the request group.
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("structure-edits");
    // The collection wrapper is emitted for JSON only; in XML each edit sits directly inside the
    // structure-edits element.
    out.startCollection("structure-edits", OutputPrinter.CollectionOption.JSON_ONLY);
    try {
      // For a URI that is not PSML the result is an empty structure-edits object.
      if (URIRule.isPSML(uri)) {
        // A collection of structure edits!
        List<XLink> edits = DatabaseQuery.getXLinksURIStructure(db, uri, group);
        // The first edit is taken as the document's creation only when its date equals the URI's
        // creation date. Otherwise the initial structure is rebuilt from the file on disk.
        if (edits.isEmpty() || !edits.get(0).getDate().equals(uri.getDateCreated())) {
          StructureBuilder handler = new StructureBuilder();
          File originalFile = new File(URIRule.getRealPath(uri.getPath()));
          // parse document to get original structure details
          XMLHelpers.parse(new FileInputStream(originalFile), handler);

          out.startObject("edit");
          out.field("id", 0L);
          if (uri.getDateCreated() != null)
            out.field("created", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
          out.field("type", "original");
          out.startObject("content");
          out.field("content", handler.getStructureXML(), OutputPrinter.FieldOption.XML_COPY);
          out.endObject();
          out.endObject();
        }
        for (XLink edit : edits) {
          out.startObject("edit");
          out.field("id", edit.getId().longValue());
          if (edit.getDate() != null)
            out.field("created", ISO8601.format(edit.getDate().getTime(), ISO8601.DATETIME));

          // provide generic edit type
          String cont_title = edit.getContentTitle();
          String type = null;
          // Only these six content titles are mapped; any other title leaves the type field out.
          if ("Document Create".equals(cont_title)) {
            type = "create";
          } else if ("Document Upload".equals(cont_title)) {
            type = "upload";
          } else if ("Fragment Add".equals(cont_title)) {
            type = "add";
          } else if ("Fragment Remove".equals(cont_title)) {
            type = "remove";
          } else if ("Fragment Move".equals(cont_title)) {
            type = "move";
          } else if ("Structure Edit".equals(cont_title)) {
            type = "edit";
          }
          if (type != null)
            out.field("type", type);

          out.writeAuthor(edit, false);

          Iterator<Content> conti = edit.getContents();
          // Only the first content of an edit is output.
          if (conti.hasNext()) {
            Content cont = conti.next();
            out.startObject("content");
            out.field("content", cont.getData(), OutputPrinter.FieldOption.XML_COPY);
            out.endObject();
          }
          out.endObject();
        }
      }

    } catch (FoundationException ex) {
      // A failure while loading or parsing the original structure is logged and ends the listing
      // early. The finally block still closes the output.
      LOGGER.error("Unable to load original structure.", ex);
    } finally {
      // Runs on every path, including exceptions, so the collection and root object are always
      // closed in the order they were opened.
      out.endCollection();
      out.endObject();
      out.flush();
    }
  }

}
