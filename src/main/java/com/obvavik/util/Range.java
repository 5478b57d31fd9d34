package com.obvavik.util;

/**
 * Represents a byte range defined by a start and end value inclusive of both ends.
 *
 * @param start  The byte index where this range starts
 * @param end    The byte index where this range ends
 *
 */
public record Range(long start, long end) {

  /**
   * Constructor.
   *
   * @param start  The start index
   * @param end    The end index
   *
   * @throws IllegalArgumentException if the start index is after the end or negative
   */
  public Range {
    // Both ends are inclusive, so start equal to end is a one-byte range.
    if (start > end || start < 0) throw new IllegalArgumentException();
  }

  /**
   * Returns a range from a string.
   *
   * @param range the string representation of the range, e.g. 500-999
   * @param total the total size of the range information
   *
   * @return an instance of this class
   *
   * @throws IllegalArgumentException if the string is not valid
   */
  public static Range fromString(String range, long total) {
    int i = range.indexOf('-');
    if (i == -1) throw new IllegalArgumentException();
    String first = range.substring(0, i);
    String second = range.substring(i+1);
    try {
      if (first.isEmpty()) {
        // It's the last X bytes, e.g. -500
        long start = total - Long.parseLong(second);
        if (start < 0) start = 0;
        // With total 0 the end becomes -1, so the constructor throws and the range is rejected.
        return new Range(start, total - 1);
      } else if (second.isEmpty()) {
        // It's from X until the end, e.g. 500-
        return new Range(Long.parseLong(first), total -1);
      } else {
        // It's from X until Y, eg 500-999
        long end = Long.parseLong(second);
        // A start beyond the last byte still throws in the constructor because start would exceed
        // end.
        if (end > total - 1) {
          // If Y is past the last byte, then the value is adjusted to the last byte
          end = total -1;
        }
        return new Range(Long.parseLong(first), end);
      }
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * @return the length of this range, that is the number of bytes in that range
   */
  public long length() {
    // Inclusive ends: 500-999 has length 500.
    return this.end - this.start + 1 ;
  }

  @Override
  public String toString() {
    return this.start + "-" + this.end;
  }
}
