/*
 * Keeps only the characters that Character.isDigit accepts. A SpannableStringBuilder source is
 * edited in place and then returned. Any other source is copied into a new string that holds just
 * its digits.
 */
package in.bravatia.util;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class IntegerInputFilter implements InputFilter {
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		if (source instanceof SpannableStringBuilder) {
			SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
			// Walks backwards so each deletion shifts only indexes already checked. In "1a2",
			// deleting index 1 leaves index 0 still to visit at its place.
			for (int i = end - 1; i >= start; i--) { 
				char currentChar = source.charAt(i);
				if (!Character.isDigit(currentChar)) {
	                	sourceAsSpannableBuilder.delete(i, i+1);
	            }     
			}
			return source;
		} else {
			StringBuilder filteredStringBuilder = new StringBuilder();
			for (int i = start; i < end; i++) { 
				char currentChar = source.charAt(i);
				if (Character.isDigit(currentChar)) {
					filteredStringBuilder.append(currentChar);
				}    
			}
			return filteredStringBuilder.toString();
		}
	}
}
