/*
 * Expands a symbol's left and right texts into lists of variant strings, and returns either the
 * raw text or a list for a given side code. The constructor runs buildRange once for each side
 * against the static labelTable, and textFor and rangeFor then read those lists. The low two bits
 * of a side pick face, left or right. A side of 4 or more picks the expanded list for left and
 * right.
 */
package game;

import app.archive.StringTable;

final class Card {

	/**
	 * One table shared by every Card. Each raw-text call to rangeFor overwrites its slot 0, so a
	 * caller must read the result before the next such call.
	 */
	private static StringTable sharedRange = new StringTable(1);
	/**
	 * Column 0 of each row is the key and the entries after it are variants. Every row ends in an
	 * empty string, which stops the count in buildRange inside the row.
	 */
	private static final String[][] labelTable = { { "2624", "23214", "3614", "361", "", "", "", "" },
			{ "624624", "6321463214", "314631", "3131", "", "", "", "" },
			{ "426426", "4123641236", "136413", "1313", "", "", "", "" }, { "6246", "632146", "3146", "316", "", "", "", "" },
			{ "4264", "412364", "1364", "134", "", "", "", "" },
			{ "2626", "236236", "36236", "23626", "2623", "3626", "2626", "-", "" },
			{ "2424", "214214", "14214", "21424", "2421", "1424", "2424", "-", "" },
			{ "6248", "6321478", "6247", "6248", "6249", "3179", "", "" }, { "426", "41236", "136", "413", "13", "", "", "" },
			{ "624", "63214", "314", "631", "31", "", "", "" }, { "626", "633", "336", "623", "-", "", "", "" },
			{ "424", "411", "114", "421", "-", "", "", "" }, { "26", "236", "23", "36", "3", "", "", "" },
			{ "24", "214", "21", "14", "1", "", "", "" }, { "62", "632", "63", "32", "-", "", "", "" },
			{ "46", "46", "-", "", "", "", "", "" }, { "64", "64", "-", "", "", "", "", "" },
			{ "222", "222", "-", "", "", "", "", "" }, { "22", "22", "-", "", "", "", "", "" },
			{ "28", "28", "-", "", "", "", "", "" }, { "=", "=", "-", "", "", "", "", "" } };
	String symbol;
	private String faceText;
	private String leftText;
	private String rightText;
	private StringTable leftRange;
	private StringTable rightRange;
	int count;
	boolean hasBold, hasRed, hasGreen, hasLarge, hasOutline, hasAnimation;
	float score;

	public Card(String symbol, String faceText, String leftText, String rightText, String fallback, int count) {
		this.symbol = symbol;
		this.faceText = faceText;
		this.leftText = leftText;
		this.rightText = rightText;
		// The left text is its own fallback, so an unmatched left text yields the list {leftText,
		// "-"}.
		this.leftRange = buildRange(leftText, leftText);
		this.rightRange = buildRange(rightText, fallback);
		this.count = count;
		this.score = -1.0F;
	}

	private static StringTable buildRange(String sequence, String fallback) {
		int length = sequence.length();
		// The last character is split off and appended to every variant; an empty sequence throws
		// here on charAt(-1). Example: "4265" has prefix "426", which matches a row with four
		// variants, giving "412365", "1365", "4135" and "135".
		char lastChar = sequence.charAt(length - 1);
		String prefix = sequence.substring(0, length - 1);
		StringTable range = new StringTable();
		StringBuffer buffer = new StringBuffer();

		String[] row;
		for (int i = 0; i < labelTable.length; ++i) {
			row = labelTable[i];
			if (prefix.equals(row[0])) {
				range.count = 0;

				// Counts entries up to the first empty one. A "-" entry is not empty, so it is
				// kept and gets the last character appended like the others.
				while (row[range.count + 1].length() > 0) {
					++range.count;
				}

				range.values = new String[range.count];

				for (int j = 0; j < range.count; ++j) {
					buffer.setLength(0);
					buffer.append(row[j + 1]).append(lastChar);
					range.values[j] = buffer.toString();
				}

				return range;
			}
		}

		// No row matched, so the list is the fallback followed by "-", with count 2.
		range.values = new String[2];
		range.values[0] = fallback;
		range.values[1] = "-";
		range.count = 2;
		return range;
	}

	public final String textFor(int side) {
		String text;
		// Example: side 5 gives 5 & 3 = 1 and is not below 4, so the first expanded left variant
		// is returned. Side 3 gives an empty string.
		switch (side & 3) {
			case 0:
				text = this.faceText;
				break;
			case 1:
				text = side < 4 ? this.leftText : this.leftRange.values[0];
				break;
			case 2:
				text = side < 4 ? this.rightText : this.rightRange.values[0];
				break;
			default:
				text = "";
		}

		return text;
	}

	public final void parseFlags(String flags) {
		// Each letter is looked for anywhere in the string, case-sensitively. A missing letter
		// clears its flag, so every call replaces all six.
		this.hasBold = flags.contains("B");
		this.hasRed = flags.contains("R");
		this.hasGreen = flags.contains("G");
		this.hasLarge = flags.contains("L");
		this.hasOutline = flags.contains("O");
		this.hasAnimation = flags.contains("A");
	}

	public final StringTable rangeFor(int side) {
		StringTable range;
		switch (side & 3) {
			case 0:
				sharedRange.values[0] = this.faceText;
				range = sharedRange;
				break;
			case 1:
				if (side < 4) {
					sharedRange.values[0] = this.leftText;
					range = sharedRange;
				} else {
					range = this.leftRange;
				}
				break;
			case 2:
				if (side < 4) {
					sharedRange.values[0] = this.rightText;
					range = sharedRange;
				} else {
					range = this.rightRange;
				}
				break;
			default:
				sharedRange.values[0] = "";
				range = sharedRange;
		}

		return range;
	}
}
