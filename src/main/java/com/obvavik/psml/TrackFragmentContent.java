/*
 * Serves the tracked change history of one fragment of a URI as XML. Permission depends on whether
 * the URI is external. Processing resolves the edit group, checks that the fragment exists and
 * that the edit range is ordered, then loads the edits in that range. The edits are turned into
 * tracked content and diffed into PSML with origin markup, and that PSML is written with the list
 * of edits under a single "track-changes" object. A diff failure becomes a server error.
 */
package com.obvavik.psml;

import com.obvavik.base.diff.OriginTracker;
import com.obvavik.base.diff.TrackedContent;
import com.obvavik.base.diff.TrackedSequence;
import com.obvavik.base.diff.TrackerXMLOutput;
import com.obvavik.base.document.FragmentTracker;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditAllURLsCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIErrorID;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.obvavik.diffx.DiffException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the tracked changes made to a PSML fragment.
 */
@Requires(group = true, uri = true, parameters = "fragment")
@Output(types = OutputType.XML)
public class TrackFragmentContent implements Generator, SingleCheck {

  /**
   * Logger for this class.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(TrackFragmentContent.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // External URIs need the edit-all-URLs check; any other URI needs view access for the request
    // group on that URI.
    return URIs.isExternal(req.getURI()) ? new EditAllURLsCheck() : new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    assert uri != null;
    // The edit group, not the request group, is used for the fragment lookup and the tracker
    // below.
    Group group = GroupRule.getEditGroup(db, req.getGroup(), uri);

    String fragment = req.getParameter(StandardParameters.fragment);
    // Both bounds default to -2 when the parameter is absent.
    long startEditId = req.getParameter(StandardParameters.start_editid, -2L);
    long endEditId = req.getParameter(StandardParameters.end_editid, -2L);

    // check fragment exists
    if (!URIRule.hasFragment(uri, group, fragment, req.getDatabase())) {
      res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.FRAGMENT_NOT_FOUND, "No fragment found with ID: " + fragment);
      return;
    }
    // check start and end
    if (endEditId > 0 && startEditId > endEditId) {
      // Only checked when an end bound above zero is given, e.g. start 10 and end 5 fails, while
      // end -2 skips the check.
      res.setError(GeneratorStatus.BAD_REQUEST, "start edit must be before end edit");
      return;
    }

    FragmentTracker tracker = new FragmentTracker(uri, fragment, group, db);
    List<FragmentTracker.Edit> edits = tracker.loadEdits(startEditId, endEditId);
    try {
      // Each loaded edit maps to one tracked content item, keeping the loaded order.
      List<TrackedContent<FragmentTracker.Edit>> history = edits.stream().map(FragmentTracker::toTrackedContent).toList();

      // Write out diff
      StringWriter results = new StringWriter();
      // With no edits, nothing is diffed and the "psml" field is an empty string.
      if (!history.isEmpty()) {
        OriginTracker<FragmentTracker.Edit> origin = new OriginTracker<>();
        // The flag is true for any negative start ID, including the -2 default.
        TrackedSequence<FragmentTracker.Edit> track = origin.track(history, startEditId < 0);
        TrackerXMLOutput<FragmentTracker.Edit> output = new TrackerXMLOutput<>(results);
        // Each origin in the output gets its reference and text attributes from the edit it came
        // from.
        output.setReference(e -> FragmentTracker.toOriginReference((FragmentTracker.Edit) e));
        output.setTextFormat(e -> FragmentTracker.toOriginAttributes((FragmentTracker.Edit) e));
        output.write(track);
      }

      // Write response
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("track-changes");
      // Write results
      out.startObject("result");
      // The diff result is copied into the response as XML, not escaped text.
      out.field("psml", results.toString(), OutputPrinter.FieldOption.XML_COPY);
      out.endObject();
      // Write edits
      out.startCollection("edits");
      // All loaded edits are listed, even when the history was empty.
      for (FragmentTracker.Edit edit : edits) {
        edit.print(out);
      }
      out.endCollection(); // edits
      out.endObject();
      out.close();

    } catch (DiffException ex) {
      LOGGER.error("Failed to track fragment changes", ex);
      // The exception message is passed on in the error response.
      res.setError(GeneratorStatus.SERVER_ERROR, "Failed to track fragment changes: " + ex.getMessage());
    }
  }

}
