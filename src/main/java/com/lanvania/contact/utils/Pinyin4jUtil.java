/*
 * Converts text character by character to lower-case pinyin without tones, using pinyin4j. One
 * output format is set up once, when the class loads, and every call reuses it.
 */
package com.lanvania.contact.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class Pinyin4jUtil {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, e.g. 绿 gives lv.
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Each Chinese character becomes its first pinyin reading, lower case without tone; any other
	 * character stays as it is. "张三" gives "zhangsan", "A张" gives "Azhang", null gives "".
	 */
	public static String getPinYin(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : (str == null ? "" : str).toCharArray()) {
			String[] py = null;
			try {
				// Returns null for characters that are not Chinese. A character with several
				// readings gives them all, and only the first is used below.
				py = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
			}
			sb.append(py != null && py.length > 0 ? py[0] : String.valueOf(c));
		}
		return sb.toString();
	}
}
