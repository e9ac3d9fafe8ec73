/*
 * Static helpers used across the screens. They give the external-storage cache root that
 * ImageLoader, UpdateManager and the avatar upload build their paths on, and device and screen
 * queries. They also make a millisecond timestamp for file names, trim server time strings, and
 * find the uppercase initial letter used to group names.
 */
package com.quaranix.android.lib;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 常用方法
 */
public class AndroidCommonHelper {

	/**
	 * 应用的缓存目录，以 "/" 结尾
	 */
	public static String getRootFilePath() {
		// Callers append directly to this value, as in root + "upload_cache/", which is why it
		// ends in a slash.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/quaranix/cache/";
	}

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static int getScreenWidthPixels(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * 当前时间，用作唯一的文件名前缀
	 */
	public static String getDataTime() {
		// Gives 17 digits with millisecond precision; Locale.US keeps them ASCII whatever the
		// device language.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US)
				.format(new Date());
	}

	/**
	 * 服务端时间 "2015-06-01T08:30:00..." 转为 "2015-06-01 08:30:00"
	 */
	public static String subStringDateTimeToT(String time) {
		time = time.replace("T", " ");
		// A 23-character "yyyy-MM-ddTHH:mm:ss.SSS" value becomes its first 19 characters. A
		// shorter value comes back with only the T replaced.
		return time.length() > 19 ? time.substring(0, 19) : time;
	}

	/**
	 * 服务端时间转为 "06-01 08:30"
	 */
	public static String subStringDateTimeToFormart(String time) {
		time = subStringDateTimeToT(time);
		// In the 19-character form, characters 5 to 15 are "MM-dd HH:mm". Input shorter than 16
		// characters comes back unchanged.
		return time.length() >= 16 ? time.substring(5, 16) : time;
	}

	/**
	 * 名称首字的拼音首字母（大写）：中文取拼音，英文取字母本身，其他为 "#"
	 */
	public static String getSpells(String name) {
		if (name == null || name.length() == 0) {
			return "#";
		}
		char c = name.charAt(0);
		// Returns null for characters with no Hanyu reading, such as Latin letters and digits, so
		// c stays the original character. For a character with several readings, only the first is
		// used.
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyin != null && pinyin.length > 0) {
			c = pinyin[0].charAt(0);
		}
		c = Character.toUpperCase(c);
		// A digit or symbol such as '3' falls outside A to Z and gives "#".
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}
}
