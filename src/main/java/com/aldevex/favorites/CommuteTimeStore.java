/*
 * Persists up to three saved commute destinations in SharedPreferences under keys formed from a
 * field prefix and a slot index, and supplies the colors, time labels and JavaScript snippet used
 * to show their travel times. Entries live in contiguous slots 0 to 2: addCommuteTime fills the
 * first free slot, removeCommuteTime shifts later slots down, and getCount stops at the first slot
 * without a name. Each public instance method is synchronized on the store, so reads and multi-key
 * writes on one instance do not interleave. The static helpers share the slot index, where 0, 1
 * and anything else map to the first, second and third color.
 */
package com.aldevex.favorites;

import com.aldevex.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.aldevex.commutehelpers.CommuteUrls;
import com.aldevex.commutehelpers.WalkScoreUrls;
import com.aldevex.config.BrandConfig;
import com.aldevex.constants.CommuteType;
import com.aldevex.models.CommuteTime;

public class CommuteTimeStore
{
  private static final String TAG = CommuteTimeStore.class.getSimpleName();

  /**
   * Backing store; each entry field is a separate key, and the name key alone marks whether a slot
   * is occupied.
   */
  private final SharedPreferences preferences;

  public CommuteTimeStore(SharedPreferences preferences)
  {
    this.preferences = preferences;
  }

  /**
   * Counts occupied slots from 0 upward and stops at the first slot with no name key, so it relies
   * on entries being packed without gaps; with only slots 0 and 2 filled it returns 1.
   */
  public synchronized int getCount()
  {
    int count = 0;
    for (int i = 0; i < 3; i++)
    {
      final String key = key(PK_NAME, i);
      if (this.preferences.contains(key))
      {
        count++;
      }
      else
      {
        break;
      }
    }
    return count;
  }

  /**
   * Builds a bitmask with bit i set when entry i is active; with entries 0 and 2 active and 1
   * inactive the result is 1 + 4 = 5. The double from Math.pow is narrowed back to int by the
   * compound assignment.
   */
  public synchronized int getActiveMask()
  {
    int mask = 0;

    for (int i = 0; i < getCount(); i++)
    {
      CommuteTime ct = getCommuteTime(i);
      if (ct.isActive())
      {
        mask += Math.pow(2, i);
      }
    }
    return mask;
  }

  /**
   * Writes the entry into the first free slot and returns that slot, or returns -1 and writes
   * nothing when all three are taken. commit writes synchronously, so the entry can be read back
   * as soon as this returns.
   */
  public synchronized int addCommuteTime(CommuteTime commuteTime)
  {
    int position = findFreePosition();

    if (position == -1)
    {
      Log.w(TAG, "THE MAXIMUM NUMBER OF COMMUTE TIME ENTRIES HAS BEEN REACHED");
    }
    else
    {
      Log.d(TAG, "NEXT POSITION: " + position);
      SharedPreferences.Editor editor = this.preferences.edit();
      editor.putString(key(PK_NAME, position), commuteTime.getName());
      editor.putString(key(PK_ADDRESS, position), commuteTime.getAddress());
      editor.putString(key(PK_LATITUDE, position), Double.toString(commuteTime.getLatitude()));
      editor.putString(key(PK_LONGITUDE, position), Double.toString(commuteTime.getLongitude()));
      editor.putInt(key(PK_DURATION, position), commuteTime.getDuration());
      editor.putString(key(PK_COMMUTE_TYPE, position), commuteTime.getCommuteType().name());
      editor.putInt(key(PK_ARRIVAL_TIME, position), commuteTime.getArrivalTime());
      editor.putBoolean(key(PK_RUSH_HOUR, position), commuteTime.isRushHour());
      editor.putBoolean(key(PK_ACTIVE, position), commuteTime.isActive());
      editor.commit();
    }
    return position;
  }

  /**
   * Rebuilds an entry from its keys, or returns null when the slot has no name. Defaults for
   * absent keys are empty strings, 0 for duration and arrival time, false for rush hour and true
   * for active.
   */
  public synchronized CommuteTime getCommuteTime(int position)
  {
    CommuteTime commuteTime = null;

    if (this.preferences.contains(key(PK_NAME, position)))
    {
      commuteTime = new CommuteTime();
      commuteTime.setName(this.preferences.getString(key(PK_NAME, position), ""));
      commuteTime.setAddress(this.preferences.getString(key(PK_ADDRESS, position), ""));
      // Coordinates are stored as Double.toString text and parsed back, so the latitude and
      // longitude keys are expected whenever the name key exists, since the empty default does not
      // parse as a number.
      commuteTime
          .setLatitude(Double.parseDouble(this.preferences.getString(key(PK_LATITUDE, position), "")));
      commuteTime.setLongitude(Double.parseDouble(this.preferences
          .getString(key(PK_LONGITUDE, position), "")));
      commuteTime.setDuration(this.preferences.getInt(key(PK_DURATION, position), 0));
      // The commute type is stored by enum name and mapped back through CommuteType.fromName.
      commuteTime.setCommuteType(CommuteType.fromName(this.preferences.getString(
          key(PK_COMMUTE_TYPE, position), "")));
      commuteTime.setArrivalTime(this.preferences.getInt(key(PK_ARRIVAL_TIME, position), 0));
      commuteTime.setRushHour(this.preferences.getBoolean(key(PK_RUSH_HOUR, position), false));
      commuteTime.setActive(this.preferences.getBoolean(key(PK_ACTIVE, position), true));
    }

    return commuteTime;
  }

  /**
   * Overwrites every field of the given slot in one commit; the caller picks the slot, which
   * should stay below getCount so the entries remain contiguous.
   */
  public synchronized void setCommuteTime(int position, CommuteTime commuteTime)
  {
    SharedPreferences.Editor editor = this.preferences.edit();
    editor.putString(key(PK_NAME, position), commuteTime.getName());
    editor.putString(key(PK_ADDRESS, position), commuteTime.getAddress());
    editor.putString(key(PK_LATITUDE, position), Double.toString(commuteTime.getLatitude()));
    editor.putString(key(PK_LONGITUDE, position), Double.toString(commuteTime.getLongitude()));
    editor.putInt(key(PK_DURATION, position), commuteTime.getDuration());
    editor.putString(key(PK_COMMUTE_TYPE, position), commuteTime.getCommuteType().name());
    editor.putInt(key(PK_ARRIVAL_TIME, position), commuteTime.getArrivalTime());
    editor.putBoolean(key(PK_RUSH_HOUR, position), commuteTime.isRushHour());
    editor.putBoolean(key(PK_ACTIVE, position), commuteTime.isActive());
    editor.commit();
  }

  /**
   * Deletes the entry at position and moves each later entry down one slot; with three entries and
   * position 0, slot 1 moves to 0, slot 2 moves to 1, and slot 2's keys end up removed.
   */
  public synchronized void removeCommuteTime(int position)
  {
    // Taken before editing because the shift loop needs the count as it was before removal.
    int lastIndex = getCount() - 1;
    SharedPreferences.Editor editor = this.preferences.edit();
    editor.remove(key(PK_NAME, position));
    editor.remove(key(PK_ADDRESS, position));
    editor.remove(key(PK_LATITUDE, position));
    editor.remove(key(PK_LONGITUDE, position));
    editor.remove(key(PK_DURATION, position));
    editor.remove(key(PK_COMMUTE_TYPE, position));
    editor.remove(key(PK_ARRIVAL_TIME, position));
    editor.remove(key(PK_RUSH_HOUR, position));
    editor.remove(key(PK_ACTIVE, position));

    // If we removed a commute time row, shift all remaining rows back one position
    String sourceKey, destKey;
    // Values are read from preferences, not from the editor, so they are the contents before this
    // removal, and nothing becomes visible until the single commit below. Each put targets a key
    // that was just removed, and the last source slot keeps only its remove.
    for (int i = position; i < lastIndex; i++)
    {
      sourceKey = key(PK_NAME, (i + 1));
      destKey = key(PK_NAME, i);
      editor.putString(destKey, this.preferences.getString(sourceKey, ""));
      editor.remove(sourceKey);
      sourceKey = key(PK_ADDRESS, (i + 1));
      destKey = key(PK_ADDRESS, i);
      editor.putString(destKey, this.preferences.getString(sourceKey, ""));
      editor.remove(sourceKey);
      sourceKey = key(PK_LATITUDE, (i + 1));
      destKey = key(PK_LATITUDE, i);
      editor.putString(destKey, this.preferences.getString(sourceKey, ""));
      editor.remove(sourceKey);
      sourceKey = key(PK_LONGITUDE, (i + 1));
      destKey = key(PK_LONGITUDE, i);
      editor.putString(destKey, this.preferences.getString(sourceKey, ""));
      editor.remove(sourceKey);
      sourceKey = key(PK_DURATION, (i + 1));
      destKey = key(PK_DURATION, i);
      editor.putInt(destKey, this.preferences.getInt(sourceKey, 0));
      editor.remove(sourceKey);
      sourceKey = key(PK_COMMUTE_TYPE, (i + 1));
      destKey = key(PK_COMMUTE_TYPE, i);
      editor.putString(destKey, this.preferences.getString(sourceKey, ""));
      editor.remove(sourceKey);
      sourceKey = key(PK_ARRIVAL_TIME, (i + 1));
      destKey = key(PK_ARRIVAL_TIME, i);
      editor.putInt(destKey, this.preferences.getInt(sourceKey, 0));
      editor.remove(sourceKey);
      sourceKey = key(PK_RUSH_HOUR, (i + 1));
      destKey = key(PK_RUSH_HOUR, i);
      editor.putBoolean(destKey, this.preferences.getBoolean(sourceKey, false));
      editor.remove(sourceKey);
      sourceKey = key(PK_ACTIVE, i + 1);
      destKey = key(PK_ACTIVE, i);
      // Active defaults to true here, matching getCommuteTime.
      editor.putBoolean(destKey, this.preferences.getBoolean(sourceKey, true));
      editor.remove(sourceKey);
    }
    editor.commit();
  }

  public synchronized void setActive(int position, boolean active)
  {
    SharedPreferences.Editor editor = this.preferences.edit();
    editor.putBoolean(key(PK_ACTIVE, position), active);
    editor.commit();
  }

  /**
   * Returns the lowest slot from 0 to 2 without a name key, or -1 when all three exist.
   */
  private int findFreePosition()
  {
    int position = -1;
    String key;
    for (int i = 0; i < 3; i++)
    {
      key = key(PK_NAME, i);
      if (!this.preferences.contains(key))
      {
        position = i;
        break;
      }
    }
    return position;
  }

  /**
   * Builds a per-slot key; PK_NAME with position 1 gives "CT_NAME-1".
   */
  private String key(String prefix, int position)
  {
    return (prefix + "-" + position);
  }

  // ////////////////////////////////////////////////////////////////////////////////////
  // CONSTANTS
  // ////////////////////////////////////////////////////////////////////////////////////

  private static final String PK_NAME = "CT_NAME";
  /**
   * Prefixes for the per-slot keys; changing one leaves values already saved under the old key
   * unread.
   */
  private static final String PK_ADDRESS = "CT_ADDRESS";
  private static final String PK_LATITUDE = "CT_LATITUDE";
  private static final String PK_LONGITUDE = "CT_LONGITUDE";
  private static final String PK_DURATION = "CT_DURATION";
  private static final String PK_COMMUTE_TYPE = "CT_COMMUTE_TYPE";
  private static final String PK_ARRIVAL_TIME = "CT_ARRIVAL_TIME";
  private static final String PK_RUSH_HOUR = "CT_RUSH_HOUR";
  private static final String PK_ACTIVE = "CT_ACTIVE";

  public static float getStrokeWidth()
  {
    return 3.0f;
  }

  /**
   * Resolves the outline color for a slot; any index other than 0 and 1, negatives included, falls
   * to the third color.
   */
  public static int getCommuteColor(Context context, int index)
  {
    int color;
    switch (index)
    {
    case 0:
      color = context.getResources().getColor(R.color.commute_type_one);
      break;

    case 1:
      color = context.getResources().getColor(R.color.commute_type_two);
      break;

    default:
      color = context.getResources().getColor(R.color.commute_type_three);
      break;
    }
    return color;
  }

  /**
   * Same slot mapping as getCommuteColor, applied to the matching fill resources.
   */
  public static int getCommuteFillColor(Context context, int index)
  {
    int color;
    switch (index)
    {
    case 0:
      color = context.getResources().getColor(R.color.commute_type_one_fill);
      break;
    case 1:
      color = context.getResources().getColor(R.color.commute_type_two_fill);
      break;
    default:
      color = context.getResources().getColor(R.color.commute_type_three_fill);
      break;
    }
    return color;
  }

  /**
   * Hex form of the slot color for inline HTML in buildTravelTimeScript, using the same 0, 1,
   * otherwise mapping.
   */
  public static String getCommuteHexColor(int index)
  {
    String color;
    switch (index)
    {
    case 0:
      color = "#1391D6";
      break;

    case 1:
      color = "#2DA31C";
      break;

    default:
      color = "#CA9229";
      break;
    }
    return color;
  }

  /**
   * Converts a 15-minute slot number counted from 6:00 AM, because the value is offset by 24
   * quarter hours. Example: 28 gives (28 + 24) * 15 = 780 minutes, hour 13, so PM and hour 1,
   * giving "1:00 PM"; 0 gives "6:00 AM".
   */
  public static String formatTime12h(int value)
  {
    // Time increments are in 15 minute blocks
    int minutes = (value + 24) * 15;
    int hour = minutes / 60;
    // AM or PM is decided before the hour is wrapped, so hour 12 stays 12 and is PM because 12 /
    // 12 is 1.
    boolean am = (hour / 12) == 0;
    if (hour >= 13)
    {
      hour = hour % 12;
    }
    minutes = minutes % 60;
    return String.format("%d:%02d %s", hour, minutes, am ? "AM" : "PM");
  }

  /**
   * Same slot arithmetic on a 24-hour clock with zero seconds; 28 gives "13:00:00".
   */
  public static String formatTime24h(int value)
  {
    // Time increments are in 15 minute blocks
    int minutes = (value + 24) * 15;
    int hour = minutes / 60;
    minutes = minutes % 60;
    return String.format("%02d:%02d:00", hour, minutes);
  }

  /**
   * Returns a javascript: URL that fills in the travel-time line for one entry, or null when
   * minutes is -1 or neither provider applies to the entry's commute type.
   */
  public static String buildTravelTimeScript(CommuteTime commuteTime, int index, int minutes)
  {
    String script = null;
    final boolean useInrix = BrandConfig.getInstance().getBoolean("mraEnableCommuteTimeInrix");
    final boolean useWalkscore = BrandConfig.getInstance().getBoolean("mraEnableCommuteTimeWalkScore");
    StringBuilder labelBuilder = new StringBuilder();
    CommuteType cType = commuteTime.getCommuteType();

    // A value of -1 marks a missing travel time, and the script stays null.
    if (minutes != -1)
    {
      labelBuilder.append(cType.toString()).append(" time from ");
      labelBuilder.append("<span class=\"details_label\" style=\"color: ").append(
          getCommuteHexColor(index)).append("\">");
      labelBuilder.append(escapeForScript(commuteTime.getName())).append("</span>: ");
      labelBuilder.append("<span>").append(minutes).append(" min");

      String provider = null;

      // Inrix is checked first, so a type both providers accept uses Inrix when it is enabled;
      // only that branch shows the arrival time.
      if (useInrix && CommuteUrls.DRIVE_ONLY.contains(cType))
      {
        provider = "inrix";

        labelBuilder.append(" arriving at ").append(formatTime12h(commuteTime.getArrivalTime()));
      }
      else if (useWalkscore && WalkScoreUrls.ALL_MODES.contains(cType))
      {
        provider = "walkscore";

        if (commuteTime.isRushHour())
        {
          labelBuilder.append(" during Rush Hour");
        }
      }
      else
      {
        Log.d(TAG, "UNKNOWN COMMUTE SERVICE");
        // Returns null before the label is closed, so no partial script is produced.
        return script;
      }

      labelBuilder.append("</span><br/>");
      // A setTimeout of 1 ms wraps the DOM change. Element ids join the provider name with the
      // one-based entry number, so index 0 with Inrix updates "inrixtraveltime_values_1". The
      // label sits inside single quotes, which is why the name passes through escapeForScript.
      script = "javascript:"
          + "setTimeout(function () {"
          + "document.getElementById('"
          + provider
          + "traveltime').setAttribute('style','display:inline;');"
          + "document.getElementById('"
          + provider
          + "traveltime_values_"
          + (index + 1)
          + "').innerHTML = '" + labelBuilder.toString() + "';}, 1);";
    }
    return script;
  }

  // Escapes user text for an HTML fragment placed inside a single-quoted JavaScript string
  private static String escapeForScript(String text)
  {
    // A null name becomes the literal text "null", as string concatenation would render it.
    if (text == null)
    {
      return "null";
    }
    // Backslashes are doubled before carriage returns and line feeds become backslash escapes, so
    // the backslashes of those escapes are not doubled again.
    return TextUtils.htmlEncode(text).replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
  }
}
