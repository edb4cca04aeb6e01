/*
 * Filters typed or pasted text for a numeric field, dropping every other character.
 */
package in.bravatia.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps digits and a single decimal point, counting a point already in the field.
 */
public class FloatInputFilter implements InputFilter {
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// The check runs on the text left after the edit, the field minus the replaced range, so
		// replacing a selected point lets a new point through. For example, typing "1.5" at the
		// end of "2." keeps only "15".
		String kept = dest.toString().substring(0, dstart) + dest.toString().substring(dend);
		boolean hasPoint = kept.contains(".");
		StringBuilder filteredStringBuilder = new StringBuilder();
		for (int i = start; i < end; i++) {
			char currentChar = source.charAt(i);
			if (Character.isDigit(currentChar)) {
				filteredStringBuilder.append(currentChar);
			} else if (currentChar == '.' && !hasPoint) {
				filteredStringBuilder.append(currentChar);
				hasPoint = true;
			}
		}
		return filteredStringBuilder.toString();
	}
}
