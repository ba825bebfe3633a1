package prirotor.server.impl;

final class IdGenerator
{
  private static int counter = 0;
  private static int lastHour = 0;
  final long value;

  public IdGenerator(final long value)
  {
    this.value = value;
  }

  /**
   * Appends the zero padded hour to the buffer and returns an ID built from
   * a per-hour counter, the second within the hour and the given base.
   */
  static synchronized long generateId(StringBuffer buffer, final long base)
  {
    final long now = System.currentTimeMillis();
    // The hour counter wraps every 1000 hours, so it fits the three-digit padding.
    final int hour = (int) ((now / 3600000L) % 1000);

    if (hour != lastHour)
    {
      lastHour = hour;
      // The counter restarts at 0 each hour, so ids repeat across hours.
      counter = 0;
    }
    else
      counter++;

    final String hourStr = Integer.toString(hour);

    // Pad the hour to three digits
    while (buffer.length() + hourStr.length() < 3)
      buffer.append('0');

    buffer.append(hourStr);

    // Add time in seconds from the hour
    final int second = (int) (now / 1000L) % 3600;

    // For example, counter 2, second 125 and base 3 give 2*1000000 + 12500 + 3 = 2012503; a base
    // of 100 or more overlaps the seconds.
    return counter * 10000L * 100L + (second * 100) + base;
  }
}
