package com.obvavik.base.mfa.sms;

/**
 * Thrown when a phone number cannot be read as an international (E.164) number.
 */
public final class InvalidPhoneNumber extends Exception {

  /**
   * A fixed serial version for this serializable exception.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message why the number is invalid
   */
  public InvalidPhoneNumber(String message) {
    super(message);
  }
}
