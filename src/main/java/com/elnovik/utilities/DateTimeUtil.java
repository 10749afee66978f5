/*
 * Turns timestamps into localized relative "ago" strings, a fixed-pattern date, or elapsed
 * minutes. getBanTime mirrors a future time into the past so that the same formatter can report
 * time remaining.
 */
package com.elnovik.utilities;

import static com.elnovik.utilities.Constants.DAY_MILLIS;
import static com.elnovik.utilities.Constants.HOUR_MILLIS;
import static com.elnovik.utilities.Constants.MINUTE_MILLIS;
import static com.elnovik.utilities.Constants.SECOND_MILLIS;

import android.content.res.Resources;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;

import java.text.SimpleDateFormat;

public class DateTimeUtil {
	
	/**
	 * The remaining time is reflected behind now. For example, a ban ending 90 minutes ahead
	 * becomes a time 90 minutes ago, which formats as 1 hour; an expired ban clamps to 0 seconds.
	 */
	public static String getBanTime(long bannedUntil){		
		long now = System.currentTimeMillis();		
		long diff = Math.max(0,bannedUntil - now);
		long time = now - diff;
		return getFormatedTime(time);
	}

	/**
	 * The thresholds are strict and the division truncates, so exactly 3,600,000 ms reports "60"
	 * minutes and 47 hours reports 1 day. Future times clamp to zero. In RTL mode, 1 hour, 2 hours
	 * and 1 minute use fixed strings instead of a number.
	 */
	public static String getFormatedTime(long pastTime) {
        boolean isRTL = ElnoVikApplication.isHebrewApp();
		long difference = System.currentTimeMillis() - pastTime;
		difference = Math.max(0, difference);

		String formatedTime = "";
		Resources resources = ElnoVikApplication.getinstance().getResources();
		
		if (difference > DAY_MILLIS) // Return day
			formatedTime = String.format(resources.getString(R.string.dayAgo), String.valueOf(difference / DAY_MILLIS));
		else if (difference > HOUR_MILLIS){ // Return hour
            if (isRTL){
                if(difference / HOUR_MILLIS == 1)
                    formatedTime = resources.getString(R.string.hour);
                else if(difference / HOUR_MILLIS == 2)
                    formatedTime = resources.getString(R.string.two_hours);
                else
                    formatedTime = String.format(resources.getString(R.string.hrAgo), String.valueOf(difference / HOUR_MILLIS));
            } else
                formatedTime = String.format(resources.getString(R.string.hrAgo), String.valueOf(difference / HOUR_MILLIS));
        }else if (difference > MINUTE_MILLIS){ // Return min
            if (isRTL && difference / MINUTE_MILLIS == 1)
                formatedTime = resources.getString(R.string.minute);
            else
                formatedTime = String.format(resources.getString(R.string.minAgo),String.valueOf(difference / MINUTE_MILLIS));
        }
		else{ // return sec
			formatedTime = String.format(resources.getString(R.string.secAgo), String.valueOf(difference / SECOND_MILLIS));
		}

		return formatedTime;
	}
	
	/**
	 * Uses a new formatter on each call, with the default locale and time zone and a two-digit
	 * year; the long is boxed for format(Object).
	 */
	public static String getFormattedDate(long millis){
		SimpleDateFormat formatterDate = new SimpleDateFormat("dd/MM/yy");
		return formatterDate.format(millis);
	}
	
	/**
	 * Returns fractional minutes, which are negative when milli is in the future.
	 */
	public static double  minsSince(long milli) {
		long now = System.currentTimeMillis();
		long delta = now - milli;
		return ((double) delta) / MINUTE_MILLIS;
	}
}
