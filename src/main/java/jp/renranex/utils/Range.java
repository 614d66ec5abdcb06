/*
 * Holds a location and length pair for searching strings with indexOf and splicing replacements
 * in, with location -1 meaning no match.
 */
package jp.renranex.utils;

class Range {

	public int location;
	public int length;
	public static final int NotFound = -1;

	public static Range makeRange(int location, int length) {
		Range inst = new Range();

		inst.location = location;
		inst.length = length;

		return inst;
	}

	/**
	 * Searches from range.location and ignores the given length. For example, rangeOf("abcabc",
	 * "c", makeRange(3, 0)) gives location 5 and length 1.
	 */
	public static Range rangeOf(String src, String find, Range range)   {
		int start = range.location;

		int index = src.indexOf(find, start);
		if(index >= 0) { return makeRange(index, find.length()); }

		return makeRange(NotFound, 0);
	}

	public static String replaceRange(String origin, Range range, String replacement) {
		return origin.substring(0, range.location) + replacement + origin.substring(range.location + range.length);
	}
}
