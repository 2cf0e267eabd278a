/*
 * Column descriptors for a table of CodeLinkType rows: the first shows each row's search pattern,
 * the second its replacement pattern, with headers taken from StringBundle.
 */
package com.almworks.tracklink.codelinks;

import com.almworks.tracklink.util.StringBundle;
import com.intellij.util.ui.ColumnInfo;

public class CodeLinkTypeColumns {
	private static final ColumnInfo<CodeLinkType, String> LINK_PATTERN = new ColumnInfo<CodeLinkType, String>(StringBundle.get("settings.table.pattern")) {

		public String valueOf(CodeLinkType refType) {
			return refType.getPatternString();
		}

		// Long sample pattern the table can use to size this column; nothing is ever matched
		// against it here.
		public String getMaxStringValue() {
			return "bug\\s*(id:)?\\s*#?(\\d{4,8})\\b";
		}
	};

	private static final ColumnInfo<CodeLinkType, String> REPLACEMENT_STRING = new ColumnInfo<CodeLinkType, String>(StringBundle.get("settings.table.replacement")) {

		public String valueOf(CodeLinkType refType) {
			return refType.getReplacePattern();
		}
	};

	public static ColumnInfo[] getColumnInfos() {
		// A fresh array on each call, pattern column first.
		return new ColumnInfo[] {LINK_PATTERN, REPLACEMENT_STRING};
	}
}
