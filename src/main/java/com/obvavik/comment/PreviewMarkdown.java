/*
 * Renders the required text parameter from Markdown to HTML and returns the HTML string in a
 * single "html" field. The caller only needs view access to the request's group.
 */
package com.obvavik.comment;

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
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.io.StringReader;

import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.md.MarkdownParser;

/**
 * Parse some markdown and output resulting HTML.
 */
@Requires(group=true, parameters="text")
@Output(types={OutputType.XML, OutputType.JSON})
public final class PreviewMarkdown implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The only permission needed is view access on the group @Requires demands.
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String text = req.getParameter(StandardParameters.text);
    // @Requires lists text as required, and the assert restates that.
    assert text != null;

    MarkdownParser parser = new MarkdownParser();
    // The whole text is read through a StringReader into one HTML element tree.
    HTMLElement html = parser.parseToHTML(new StringReader(text));

    UniversalPrinter out = res.getUniversalWriter();

    out.startObject("html");
    // The tree is serialised with toString and written under an "html" object with the XML_COPY
    // option.
    out.field("html", html.toString(), OutputPrinter.FieldOption.XML_COPY);
    out.endObject();
    out.flush();

  }

}
