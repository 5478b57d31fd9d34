/*
 * Builds a generator request that carries only an authenticated member and asks for XML output; it
 * has no servlet request, content, headers or raw data, so each of those accessors returns null.
 */
package com.obvavik.validation;

import com.obvavik.base.generator.GeneratorRequestBase;
import com.obvavik.base.serial.OutputType;
import com.obvavik.db.model.Member;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

public class ValidatorGeneratorRequest extends GeneratorRequestBase {

  private final Member authenticatedMember;

  /**
   * Stores the member as given; no null check is made here.
   */
  public ValidatorGeneratorRequest(Member member) {
    this.authenticatedMember = member;
  }

  @Override
  public Member getAuthenticatedMember() {
    return this.authenticatedMember;
  }

  @Override
  public HttpServletRequest getHttpServletRequest() {
    return null;
  }

  @Override
  public @Nullable String getContent() {
    return null;
  }

  @Override
  public @Nullable String getHeader(String name) {
    return null;
  }

  @Override
  public byte @Nullable [] getData() {
    return null;
  }

  public OutputType getOutputType() {
    return OutputType.XML;
  }

}
