package com.obvavik.member;

import com.obvavik.base.generator.ErrorID;

/**
 * Error identifiers for member operations, each pairing a numeric code with a fixed message.
 */
public enum MemberErrorID implements ErrorID {

  /**
   * The member is an API account.
   */
  API_ACCOUNT(4097, "The member is an API account."),

  /**
   * There must be at least one administrator.
   */
  AT_LEAST_1_ADMINISTRATOR(4098, "There must be at least one administrator."),

  /**
   * Contradictory deregistration parameters.
   */
  CONTRADICTORY_DEREGISTRATION(4099, "Contradictory deregistration parameters."),

  /**
   * Email domain is not allowed.
   */
  EXTERNAL_EMAIL_DOMAIN(4100, "Email domain is not allowed."),

  /**
   * First name and surname are required.
   */
  FIRSTNAME_SURNAME_REQUIRED(4101, "First name and surname are required."),

  /**
   * Group not allowed.
   */
  GROUP_NOT_ALLOWED(4102, "Group not allowed."),

  /**
   * Illegal role.
   */
  ILLEGAL_ROLE(4103, "Illegal role."),

  /**
   * Incorrect password.
   */
  INCORRECT_PASSWORD(4104, "Incorrect password."),

  /**
   * Invalid credentials.
   */
  INVALID_CREDENTIALS(4105, "Invalid credentials."),

  /**
   * Invalid email address.
   */
  INVALID_EMAIL(4106, "Invalid email address."),

  /**
   * Invalid member data path.
   */
  INVALID_MEMBER_DATA_PATH(4107, "Invalid member data path."),

  /**
   * Invalid member ID.
   */
  INVALID_MEMBER_ID(4108, "Invalid member ID."),

  /**
   * Member is already active.
   */
  MEMBER_ALREADY_ACTIVE(4109, "Member is already active."),

  /**
   * Member is already in the group.
   */
  MEMBER_ALREADY_IN_GROUP(4110, "Member is already in the group."),

  /**
   * Unable to process the member data image.
   */
  MEMBER_DATA_IMAGE_ERROR(4111, "Unable to process the member data image."),

  /**
   * Invalid member data.
   */
  MEMBER_DATA_INVALID(4112, "Invalid member data."),

  /**
   * Member data precondition failed.
   */
  MEMBER_DATA_PRECONDITION_FAILED(4113, "Member data precondition failed."),

  /**
   * Member data quota reached.
   */
  MEMBER_DATA_QUOTA_REACHED(4114, "Member data quota reached."),

  /**
   * Member data is too large.
   */
  MEMBER_DATA_TOO_LARGE(4115, "Member data is too large."),

  /**
   * Member data is too long.
   */
  MEMBER_DATA_TOO_LONG(4116, "Member data is too long."),

  /**
   * Unsupported media type for member data.
   */
  MEMBER_DATA_UNSUPPORTED_MEDIA_TYPE(4117, "Unsupported media type for member data."),

  /**
   * Member has no email address.
   */
  MEMBER_HAS_NO_EMAIL(4118, "Member has no email address."),

  /**
   * Member not found.
   */
  MEMBER_NOT_FOUND(4119, "Member not found."),

  /**
   * Member is not in the group.
   */
  MEMBER_NOT_IN_GROUP(4120, "Member is not in the group."),

  /**
   * A member is required.
   */
  MEMBER_REQUIRED(4121, "A member is required."),

  /**
   * Not a member.
   */
  NOT_A_MEMBER(4122, "Not a member."),

  /**
   * Not in the personal group.
   */
  NOT_IN_PERSONAL_GROUP(4123, "Not in the personal group."),

  /**
   * Not logged in.
   */
  NOT_LOGGED_IN(4124, "Not logged in."),

  /**
   * No invitation found.
   */
  NO_INVITATION(4125, "No invitation found."),

  /**
   * No matching member.
   */
  NO_MATCHING_MEMBER(4126, "No matching member."),

  /**
   * No member data found.
   */
  NO_MEMBER_DATA_FOUND(4127, "No member data found."),

  /**
   * The group has no moderator email.
   */
  NO_MODERATOR_EMAIL(4128, "The group has no moderator email."),

  /**
   * No more members allowed.
   */
  NO_MORE_MEMBERS(4129, "No more members allowed."),

  /**
   * Reset password is locked.
   */
  RESET_PASSWORD_LOCKED(4130, "Reset password is locked."),

  /**
   * Token has expired.
   */
  TOKEN_EXPIRED(4131, "Token has expired."),

  /**
   * Token is invalid.
   */
  TOKEN_INVALID(4132, "Token is invalid."),

  /**
   * Unable to configure member details.
   */
  UNABLE_TO_CONFIGURE_MEMBER_DETAILS(4133, "Unable to configure member details."),

  /**
   * Unable to send activation email.
   */
  UNABLE_TO_SEND_ACTIVATION(4134, "Unable to send activation email."),

  /**
   * Unable to send email confirmation.
   */
  UNABLE_TO_SEND_EMAIL_CONFIRM(4135, "Unable to send email confirmation."),

  /**
   * Unable to send password confirmation.
   */
  UNABLE_TO_SEND_PASSWORD_CONFIRM(4136, "Unable to send password confirmation."),

  /**
   * Username and email do not match.
   */
  USERNAME_EMAIL_DO_NOT_MATCH(4137, "Username and email do not match."),

  /**
   * Username or email is required.
   */
  USERNAME_OR_EMAIL_REQUIRED(4138, "Username or email is required."),

  /**
   * Username or email already in use.
   */
  USER_EXISTS(4139, "Username or email already in use."),
  /**
   * The ids run from 4097 to 4139 in declaration order, each used once; a new constant needs an
   * unused id.
   */
  ;

  /**
   * Both fields are fixed per constant and set only by the constructor.
   */
  private final int id;
  private final String message;

  MemberErrorID(int id, String message) {
    this.id = id;
    this.message = message;
  }

  @Override
  public int id() {
    return this.id;
  }

  @Override
  public String message() {
    // The default text; Members uses it when a refusal has no more precise detail.
    return this.message;
  }

}
