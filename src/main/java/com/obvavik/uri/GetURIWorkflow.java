/*
 * Answers with a workflow object for the requested URI. The object holds the URI id and, when one
 * is found, the root workflow link that URIRule returns for it. Access is limited to users who can
 * view that URI in the requested group.
 */
package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;

/**
 * Returns the current workflow of a URI, that is its root workflow link, if it has one.
 *
 * <pre>
 *   /ps/groups/{group}/uris/{uri}/workflow
 * </pre>
 */
@Requires(database=true, group=true, uri=true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class GetURIWorkflow implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Permission is checked against both the group and the URI from the request path.
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException, DatabaseException {
    URI uri = req.getURI();
    // The assertion is only checked when assertions are enabled; otherwise a null URI fails at
    // getId below.
    assert uri != null;
    XLink workflow = URIRule.getRootWorkflowForURI(req.getDatabase(), uri);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("workflow");
    out.field("uriid", uri.getId());
    // With no workflow the object holds only uriid, so a URI without a workflow is not an error.
    if (workflow != null) out.writeComment(workflow);
    out.endObject();
    out.flush();
  }

}
