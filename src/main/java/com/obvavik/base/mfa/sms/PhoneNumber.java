package com.obvavik.base.mfa.sms;

import java.util.regex.Pattern;

/**
 * An international phone number in E.164 form: '+' followed by 8 to 15 digits, the first not 0.
 */
public final class PhoneNumber {

  /** Separators allowed in the written form. */
  private static final Pattern SEPARATORS = Pattern.compile("[\\s().-]");

  /**
   * One digit from 1 to 9, then 7 to 14 more: 8 to 15 digits after '+'.
   */
  private static final Pattern E164 = Pattern.compile("\\+[1-9][0-9]{7,14}");

  private final String number;

  private PhoneNumber(String number) {
    this.number = number;
  }

  /**
   * @param phone a phone number with its country code, e.g. "+61 412 345 678" or "0061412345678"
   *
   * @return the number
   *
   * @throws InvalidPhoneNumber if it is not a valid international number
   */
  public static PhoneNumber of(String phone) throws InvalidPhoneNumber {
    // Spaces, parentheses, dots and dashes are dropped: "+61 (4) 12.345-678" becomes
    // "+61412345678".
    String n = SEPARATORS.matcher(phone.trim()).replaceAll("");
    // The 00 international prefix is read as '+': "0061412345678" gives "+61412345678". A number
    // with neither prefix fails the pattern.
    if (n.startsWith("00")) n = "+" + n.substring(2);
    if (!E164.matcher(n).matches())
      throw new InvalidPhoneNumber("Not an international phone number: " + phone);
    return new PhoneNumber(n);
  }

  /**
   * @return the number in E.164 form
   */
  @Override
  public String toString() {
    return this.number;
  }
}
