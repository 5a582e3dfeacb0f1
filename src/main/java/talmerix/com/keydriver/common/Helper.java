/*
 * Splits a count of seconds into days, hours, minutes and seconds, and formats them as short or
 * localized plural text.
 */
package talmerix.com.keydriver.common;

import android.content.Context;
import android.content.res.Resources;

import talmerix.com.keydriver.R;

public  class Helper {

    /**
     * Each step divides and then subtracts what it took. For example, 93784 gives 1 day, leaving
     * 7384; then 2 hours, leaving 184; then 3 minutes, leaving 4 seconds; so the result is
     * {1,2,3,4}. The cast applies to qsec before the division, so the input is narrowed to int
     * first.
     */
    public static int[] splitToComponentTimes(long qsec)
    {
        int day =  (int) qsec / (24 * 3600);

        qsec = qsec - day * 24 * 3600;

        int hour = (int) qsec / 3600;
        qsec -= hour * 3600;

        int minutes = (int) qsec / 60;
        qsec -= minutes * 60;

        int seconds = (int) qsec;

        return new int[]{day,hour,minutes,seconds};

    }
    /**
     * Shows only days and hours, e.g. 90061 gives "1д 1ч ".
     */
    public static String splitToComponentTimesStr(long qsec) {
        int[] ints = splitToComponentTimes(qsec);
        return ints[0] +"д " +ints[1]+"ч ";
    }

    public static String splitToComponentTimesStr(long qsec, Context context)
    {
        Resources res = context.getResources();
        int[] ints = splitToComponentTimes(qsec);

        String str_day,str_hour, str_min,str_sec;
        // Zero components are left out and each non-zero one gets a leading space. The resources
        // pick the plural form, so 3600 yields only the hour part and 0 yields an empty string.
        str_day = ints[0] != 0 ? " "+res.getQuantityString(R.plurals.day, ints[0], ints[0]) : "";
        str_hour = ints[1] != 0 ? " "+res.getQuantityString(R.plurals.hour, ints[1], ints[1]) : "";
        str_min = ints[2] != 0 ? " "+res.getQuantityString(R.plurals.min, ints[2], ints[2]) : "";
        str_sec = ints[3] != 0 ? " "+res.getQuantityString(R.plurals.sec, ints[3], ints[3]) : "";

        return String.format("%s%s%s%s", str_day,str_hour, str_min,str_sec);

    }
}
