/*
 * Checks `Helper`'s split of a count of seconds into days, hours, minutes and seconds, and its two
 * text forms.
 */
package talmerix.com.keydriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talmerix.com.keydriver.common.Helper;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void paidTimeSplitsAndLeavesOutZeroParts() {
        // 90061 = 86400 + 3600 + 60 + 1, one of each part; 86399 is one second short of a day.
        assertArrayEquals(new int[]{1, 1, 1, 1}, Helper.splitToComponentTimes(90061));
        assertArrayEquals(new int[]{0, 23, 59, 59}, Helper.splitToComponentTimes(86399));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", Helper.splitToComponentTimesStr(0, context));
        // 86460 is one day and one minute; the zero hours are left out of the worded form.
        assertEquals(" 1 день 1 минута", Helper.splitToComponentTimesStr(86460, context));
        assertEquals("1д 1ч ", Helper.splitToComponentTimesStr(90061));
    }
}
