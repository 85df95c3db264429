package com.bravirel.publish.utils;

import android.icu.text.Transliterator;

/**
 * 汉字转拼音
 */
public class WordUtil {
	private static Transliterator mToPinyin;

	/**
	 * The full pinyin of the text, lower case, without tones or spaces: "宝马" gives "baoma".
	 */
	public static synchronized String getSpells(String text) {
		if (mToPinyin == null) {
			mToPinyin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		}
		return mToPinyin.transliterate(text).replace(" ", "");
	}
}
