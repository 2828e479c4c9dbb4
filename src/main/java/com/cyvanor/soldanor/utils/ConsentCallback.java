/*
 * Text helpers: localizeDigits shifts every ASCII digit onto the default locale's zero digit, and
 * escapeHtml delegates to TextUtils.htmlEncode.
 */
package com.cyvanor.soldanor.utils;

import android.text.TextUtils;

import java.text.DecimalFormatSymbols;

public abstract class ConsentCallback
{
	// Replaces ASCII digits with the digits of the current locale
	public static String localizeDigits(String text)
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        char replaceBy = symbols.getZeroDigit();
        // Digit i maps to zero + i, e.g. with a zero of U+0660 the digit '7' becomes U+0667; when
        // the locale zero is '0' the text is returned unchanged.
        if (replaceBy != '0')
            for (int i = 0; i < 10; ++i)
                text = text.replace((char) ('0' + i), (char) (replaceBy + i));
        return text;
    }

    public static String escapeHtml(String text)
    {
        return TextUtils.htmlEncode(text);
    }
}
