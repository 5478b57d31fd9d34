/*
 * Emails an error report, taken from the content parameter, to the address in the caller's group
 * property errorReportAddress. The checks run in order: disabled email, then the group lookup,
 * then address validity. Each failure sets an error status and returns before anything is written.
 * Only after a successful send is an error-report object with report-sent printed.
 */
package com.obvavik.system;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares that a database and the content parameter are required; process assumes content is
 * non-null.
 */
@Requires(database=true, parameters="content")
@Output(types = { OutputType.JSON, OutputType.XML })
public final class ReportError implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReportError.class);

  // The same AuthenticatedInternalCheck is declared for content and returned for the request.
  @Override
  @ContentPermission(AuthenticatedInternalCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AuthenticatedInternalCheck();
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String content = req.getParameter(StandardParameters.content);
    assert content != null; // checked by framework

    // do not send the report when emails are disabled
    if (Emails.areDisabled()) {
      res.setError(GeneratorStatus.UNAVAILABLE, "Report cannot be sent when emails are disabled");
      return;
    }

    String errorReportAddress;
    try {
      errorReportAddress = GroupProperties.get(req.getDatabase(), req.getGroup()).getProperty("errorReportAddress");
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to load group properties", ex);
      // A database failure maps to SERVER_ERROR, while the mail-related failures map to
      // UNAVAILABLE; the exception message is passed back to the caller.
      res.setError(GeneratorStatus.SERVER_ERROR, "Report could not be sent: " + ex.getMessage());
      return;
    }

    // An address that Emails.isAddress rejects stops here, so sendErrorReport is reached only with
    // an accepted address.
    if (!Emails.isAddress(errorReportAddress)) {
      res.setError(GeneratorStatus.UNAVAILABLE, "Report cannot be sent when group property errorReportAddress is invalid");
      return;
    }

    try {
      // The last argument is whatever Emails.getNotifyAsyncParameter derives from the request.
      Emails.sendErrorReport(req.getDatabase(), errorReportAddress, req.getGroup(), content, null, Emails.getNotifyAsyncParameter(req));
    } catch (EmailException ex) {
      LOGGER.error("Failed to send error report email", ex);
      res.setError(GeneratorStatus.UNAVAILABLE, "Report could not be sent: " + ex.getMessage());
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("error-report");
    // report-sent is written as the string "true", not as a boolean.
    out.field("report-sent", "true");
    out.endObject();
    out.flush();
  }

}
