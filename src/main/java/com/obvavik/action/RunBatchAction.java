package com.obvavik.action;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.DBObject;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * A batch action requested explicitly by e.g. selecting rows in a result table.
 *
 * Note that batch actions based on search results are handled differently in {@link RunBatchActionOnSearchResults}
 */
@Requires(member=true, group=true, parameters={"object", "action", "ids"})
@Output(types={OutputType.XML, OutputType.JSON})
public final class RunBatchAction implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The member must be able to view both the member and the group; permissions for each object
    // are checked later in execute.
    return new ViewMemberCheck(req.getMember(), new ViewGroupCheck(req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Determine the object to be performed
    String object = req.getParameter(StandardParameters.object);

    // Determine the object performing the batch action
    String action = req.getParameter(StandardParameters.action);

    // Determine the IDs
    String idsAsString = req.getParameter(StandardParameters.ids);
    assert object != null && action != null && idsAsString != null;

    // The list of IDs
    String[] idsStr = Strings.split(idsAsString, ',');
    Long[] ids = new Long[idsStr.length];
    for (int i = 0; i < ids.length; i++) {
      try {
        // Any unparsable ID fails the whole request before the processor is created, so no objects
        // are touched.
        ids[i] = Long.parseLong(idsStr[i]);
      } catch (NumberFormatException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid ids parameter: invalid ID " + idsStr[i]);
        return;
      }
    }

    // This check runs after parsing, so it only catches input that Strings.split turns into no
    // elements.
    if (ids.length == 0) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid ids parameter is empty");
      return;
    }

    ActionProcessor<? extends DBObject> processor = ActionUtils.createProcessor(req, res);
    if (processor == null) {
      // Error already set
      return;
    }

    ActionProcessor.ActionResult result;
    try {
      result = processor.execute(ids);
    } catch (ActionException ex) {
      // The client-error flag on the exception decides between a 400 and a 500 response.
      res.setError(ex.isClientError() ? GeneratorStatus.BAD_REQUEST : GeneratorStatus.SERVER_ERROR,
          ex.getMessage());
      return;
    }

    Collection<Long> forbidden = result.getDisallowed();
    if (!forbidden.isEmpty()) {
      // Example: two refused IDs 5 and 9 give "Forbidden for 2 objects: 5, 9".
      String msg = "Forbidden for " + forbidden.size() + " object" + (forbidden.size() == 1 ? "" : "s") + ": " +
          forbidden.stream()
          .map(Object::toString)
          .collect(Collectors.joining(", "));
      // TODO could set error code in exception
      res.setError(GeneratorStatus.FORBIDDEN, msg);
      return;
    }

    // Got here - everything OK
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("batch-action");
    // the name of the batched action
    out.field("name", action);
    // the object to batch
    out.field("object", object);
    // the data value
    out.field("ids", idsAsString);
    // send the processor back to the browser
    if (result.getPublisherResponse() != null) {
      // A publisher response is copied in as XML rather than escaped text.
      out.field("publisherxml", result.getPublisherResponse(), OutputPrinter.FieldOption.XML_COPY);
    } else if (result.getThread() != null) {
      result.getThread().print(out);
    }

    // Finish the XML response
    out.endObject();
    out.flush();
    // Set the final status
    res.setStatus(GeneratorStatus.ACCEPTED);

  }

}
