/*
 * Converts a Java string into one output byte per UTF-16 char for right-to-left printing.
 * UnicodeToIran copies ASCII below 0x7B unchanged and maps listed code points from the Unicode
 * Arabic block to single bytes. For many letters it picks between alternative bytes by looking at
 * the next char and, for some, at the previous char through breaksJoining. It then passes the
 * array to reverseforUnicodeToIran, which flips the whole sequence but first reverses each run of
 * digits, Latin letters and attached punctuation, so those runs keep their original order. The
 * class holds no state and both public methods are static.
 */
package com.fenvilia.printer.builder;

public class FarsiBuilder {
	
	/**
	 * Returns an array exactly as long as s, already reordered by reverseforUnicodeToIran. A null
	 * s throws NullPointerException at toCharArray, and an empty s yields an empty array. A char
	 * that is neither below 0x7B nor listed in the switch keeps byte 0, the default value of a new
	 * byte array.
	 */
	public static byte[] UnicodeToIran(String s) {
		char[] chars = s.toCharArray();
		byte[] bytes = new byte[s.length()];

		for (int i = 0; i < s.length(); i++) {
			// ASCII up to lowercase z fits in one byte and is copied as is. Chars from 0x7B
			// upward, including '{', '|', '}' and '~', go to the switch.
			if (chars[i] < 0x7B) {
				bytes[i] = (byte) chars[i];
				continue;
			}
			// Most letters below choose between two bytes. They take the first when the letter is
			// the last char or is followed by a space (0x20) or newline (0x0A), and the second
			// otherwise. Any other following char, such as a tab, carriage return, digit or
			// punctuation mark, selects the second byte. The digits 0x6F0–0x6F9 and the letters
			// 0x62F–0x632, 0x637, 0x638, 0x648 and 0x698 map to one fixed byte whatever their
			// neighbours are.
			switch (chars[i]) {
			case 0x60C:
				bytes[i] = (byte) 0x8A;
				break;
			case 0x61F:
				bytes[i] = (byte) 0x8C;
				break;
			case 0x640:
				bytes[i] = (byte) 0x8B;
				break;
			case 0x621:
				bytes[i] = (byte) 0x8F;
				break;
			case 0x622:
				bytes[i] = (byte) 0x8D;
				break;
			case 0x626:
				bytes[i] = (byte) 0x8E;
				break;
			case 0x627:
				// This letter is chosen by the previous char instead of the next one. It gets 0x90
				// at the start of the string or after a char for which breaksJoining is true, and
				// 0x91 after a letter that joins forward. For example, in 0x628, 0x627 the second
				// char becomes 0x91, while in 0x20, 0x627 it becomes 0x90.
				if(i == 0) {
					bytes[i] = (byte) 0x90;
				}
				else if(FarsiBuilder.breaksJoining(chars[i - 1]))
					bytes[i] = (byte) 0x90;
				else
					bytes[i] = (byte) 0x91;
				break;
			case 0x628:
				// Example: in 0x628, 0x20 the letter is followed by a space and gets 0x92. In
				// 0x628, 0x627 it is followed by a letter and gets 0x93.
				if(i + 1 == s.length()) bytes[i] = (byte) 0x92;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0x92;
				else bytes[i] = (byte) 0x93;
				break;
			case 0x62A:
				if(i + 1 == s.length()) bytes[i] = (byte) 0x96;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0x96;
				else bytes[i] = (byte) 0x97;
				break;
			case 0x62B:
				if(i + 1 == s.length()) bytes[i] = (byte) 0x98;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0x98;
				else bytes[i] = (byte) 0x99;
				break;
			case 0x62C:
				if(i + 1 == s.length()) bytes[i] = (byte) 0x9A;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0x9A;
				else bytes[i] = (byte) 0x9B;
				break;
			case 0x62D:
				if(i + 1 == s.length()) bytes[i] = (byte) 0x9E;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0x9E;
				else bytes[i] = (byte) 0x9F;
				break;
			case 0x62E:
				if(i + 1 == s.length()) bytes[i] = (byte) 0xA0;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0xA0;
				else bytes[i] = (byte) 0xA1;
				break;
			case 0x62F:
				bytes[i] = (byte) 0xA2;
				break;
			case 0x630:
				bytes[i] = (byte) 0xA3;
				break;
			case 0x631:
				bytes[i] = (byte) 0xA4;
				break;
			case 0x632:
				bytes[i] = (byte) 0xA5;
				break;
			case 0x698:
				bytes[i] = (byte) 0xA6;
				break;
			case 0x633:
				if(i + 1 == s.length()) bytes[i] = (byte) 0xA7;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0xA7;
				else bytes[i] = (byte) 0xA8;
				break;
			case 0x634:
				if(i + 1 == s.length()) bytes[i] = (byte) 0xA9;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0xA9;
				else bytes[i] = (byte) 0xAA;
				break;
			case 0x635:
				if(i + 1 == s.length()) bytes[i] = (byte) 0xAB;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0xAB;
				else bytes[i] = (byte) 0xAC;
				break;
			case 0x636:
				if(i + 1 == s.length()) bytes[i] = (byte) 0xAD;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0xAD;
				else bytes[i] = (byte) 0xAE;
				break;
			case 0x637:
				bytes[i] = (byte) 0xAF;
				break;
			case 0x638:
				bytes[i] = (byte) 0xE0;
				break;
			case 0x639:
				// This letter uses both neighbours for a four-way choice. At the end, or before a
				// space or newline, it gets 0xE1 when there is no previous char or that char
				// breaks joining, and 0xE2 otherwise. Before any other char it gets 0xE3 after a
				// joining letter and 0xE4 otherwise. Trace for 0x628, 0x639: at i=1 the char is
				// last and 0x628 does not break joining, so the first test fails and the second
				// test yields 0xE2.
				if(i + 1 == s.length() && (i == 0 || FarsiBuilder.breaksJoining(chars[i - 1])))
					bytes[i] = (byte) 0xE1;
				else if(i + 1 == s.length() && (i == 0 || !FarsiBuilder.breaksJoining(chars[i - 1])))
					bytes[i] = (byte) 0xE2;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A)) {
					if (i != 0 && !FarsiBuilder.breaksJoining(chars[i - 1]))
						bytes[i] = (byte) 0xE2;
					else
						bytes[i] = (byte) 0xE1;
				}
				else {
					if (i != 0 && !FarsiBuilder.breaksJoining(chars[i - 1]))
						bytes[i] = (byte) 0xE3;
					else
						bytes[i] = (byte) 0xE4;
				}
				break;
			case 0x63A:
				// Same four-way rule as 0x639, using bytes 0xE5 to 0xE8 in the same order.
				if(i + 1 == s.length() && (i == 0 || FarsiBuilder.breaksJoining(chars[i - 1])))
					bytes[i] = (byte) 0xE5;
				else if(i + 1 == s.length() && (i == 0 || !FarsiBuilder.breaksJoining(chars[i - 1])))
					bytes[i] = (byte) 0xE6;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A)) {
					if (i != 0 && !FarsiBuilder.breaksJoining(chars[i - 1]))
						bytes[i] = (byte) 0xE6;
					else
						bytes[i] = (byte) 0xE5;
				}
				else {
					if (i != 0 && !FarsiBuilder.breaksJoining(chars[i - 1]))
						bytes[i] = (byte) 0xE7;
					else
						bytes[i] = (byte) 0xE8;
				}
				break;
			case 0x641:
				if(i + 1 == s.length()) bytes[i] = (byte) 0xE9;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0xE9;
				else bytes[i] = (byte) 0xEA;
				break;
			case 0x642:
				if(i + 1 == s.length()) bytes[i] = (byte) 0xEB;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0xEB;
				else bytes[i] = (byte) 0xEC;
				break;
			case 0x6A9:
				if(i + 1 == s.length()) bytes[i] = (byte) 0xED;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0xED;
				else bytes[i] = (byte) 0xEE;
				break;
			case 0x6AF:
				if(i + 1 == s.length()) bytes[i] = (byte) 0xEF;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0xEF;
				else bytes[i] = (byte) 0xF0;
				break;
			case 0x644:
				if(i + 1 == s.length()) bytes[i] = (byte) 0xF1;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0xF1;
				else bytes[i] = (byte) 0xF3;
				break;
			case 0x645:
				if(i + 1 == s.length()) bytes[i] = (byte) 0xF4;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0xF4;
				else bytes[i] = (byte) 0xF5;
				break;
			case 0x646:
				if(i + 1 == s.length()) bytes[i] = (byte) 0xF6;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0xF6;
				else bytes[i] = (byte) 0xF7;
				break;
			case 0x648:
				bytes[i] = (byte) 0xF8;
				break;
			case 0x647:
				// This letter has three outcomes. It gets 0xF9 whenever it is last or followed by
				// a space or newline, whatever precedes it. Otherwise it gets 0xFA after a joining
				// letter, and 0xFB at the start of the string or after a char that breaks joining.
				if(i + 1 == s.length() && (i == 0 || FarsiBuilder.breaksJoining(chars[i - 1])))
					bytes[i] = (byte) 0xF9;
				else if (i + 1 == s.length() || chars[i + 1] == 0x20 || chars[i + 1] == 0x0A) {
					if (i != 0 && !FarsiBuilder.breaksJoining(chars[i - 1]))
						bytes[i] = (byte) 0xF9;
					else
						bytes[i] = (byte) 0xF9;
				}
				else {
					if (i != 0 && !FarsiBuilder.breaksJoining(chars[i - 1]))
						bytes[i] = (byte) 0xFA;
					else
						bytes[i] = (byte) 0xFB;
				}
				break;
			case 0x6CC:
				// Before the end, a space or a newline, this letter gets 0xFC at the start or
				// after a breaking char, and 0xFD after a joining letter. Before any other char it
				// gets 0xFE, whatever the previous char is.
				if(i + 1 == s.length() && (i == 0 || FarsiBuilder.breaksJoining(chars[i - 1])))
					bytes[i] = (byte) 0xFC;
				else if(i + 1 == s.length() && (i == 0 || !FarsiBuilder.breaksJoining(chars[i - 1])))
					bytes[i] = (byte) 0xFD;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A)) {
					if (i != 0 && !FarsiBuilder.breaksJoining(chars[i - 1]))
						bytes[i] = (byte) 0xFD;
					else
						bytes[i] = (byte) 0xFC;
				}
				else {
					if (i != 0 && !FarsiBuilder.breaksJoining(chars[i - 1]))
						bytes[i] = (byte) 0xFE;
					else
						bytes[i] = (byte) 0xFE;
				}
				break;
			// Code points 0x6F0 to 0x6F9 map in order to bytes 0x80 to 0x89.
			case 0x6F0:
				bytes[i] = (byte) 0x80;
				break;
			case 0x6F1:
				bytes[i] = (byte) 0x81;
				break;
			case 0x6F2:
				bytes[i] = (byte) 0x82;
				break;
			case 0x6F3:
				bytes[i] = (byte) 0x83;
				break;
			case 0x6F4:
				bytes[i] = (byte) 0x84;
				break;
			case 0x6F5:
				bytes[i] = (byte) 0x85;
				break;
			case 0x6F6:
				bytes[i] = (byte) 0x86;
				break;
			case 0x6F7:
				bytes[i] = (byte) 0x87;
				break;
			case 0x6F8:
				bytes[i] = (byte) 0x88;
				break;
			case 0x6F9:
				bytes[i] = (byte) 0x89;
				break;
			case 0x67E:
				if(i + 1 == s.length()) bytes[i] = (byte) 0x94;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0x94;
				else bytes[i] = (byte) 0x95;
				break;
			case 0x686:
				if(i + 1 == s.length()) bytes[i] = (byte) 0x9C;
				else if (i + 1 != s.length() && (chars[i + 1] == 0x20 || chars[i + 1] == 0x0A))
					bytes[i] = (byte) 0x9C;
				else bytes[i] = (byte) 0x9D;
				break;
			}
		}
		// The array is local to this call. The callee's in-place reversal of runs therefore
		// changes nothing that the caller can see.
		return FarsiBuilder.reverseforUnicodeToIran(bytes);
	}
	
	// True unless the character is a letter that connects to the letter after it.
	private static boolean breaksJoining(char c) {
		// Every code point that is not listed returns true. This includes spaces, newlines, all
		// ASCII, 0x627 and every char outside the Arabic block, so a letter that follows one of
		// them is treated as not joined from behind.
		switch (c) {
		case 0x626:
		case 0x628:
		case 0x62A:
		case 0x62B:
		case 0x62C:
		case 0x62D:
		case 0x62E:
		case 0x633:
		case 0x634:
		case 0x635:
		case 0x636:
		case 0x637:
		case 0x638:
		case 0x639:
		case 0x63A:
		case 0x641:
		case 0x642:
		case 0x644:
		case 0x645:
		case 0x646:
		case 0x647:
		case 0x686:
		case 0x6A9:
		case 0x6AF:
		case 0x6CC:
			return false;
		default:
			return true;
		}
	}

	// Reverses the bytes for right-to-left output while keeping runs of digits and Latin text in reading order.
	public static byte[] reverseforUnicodeToIran(byte[] data) {
		// The runs are reversed inside data itself, so the caller's array is altered, and only the
		// returned array holds the final order. The first pass only counts positions that belong
		// to left-to-right runs, so the position array can be sized exactly.
		int markedCount = 0;
		int[] markedPositions;
		for (int i = 0; i < data.length; i++) {
			// Bytes 0x80 and above are negative as signed Java bytes, so the converted
			// Arabic-block bytes never fall into these ASCII ranges and are never marked. ASCII
			// digits and letters are always marked. The eight punctuation bytes (, - . : / ( ) @)
			// are marked only under the condition tested next.
			if ((data[i] >= (byte) 0x30 && data[i] <= (byte) 0x39)
					|| (data[i] >= (byte) 0x41 && data[i] <= (byte) 0x5A)
					|| (data[i] >= (byte) 0x61 && data[i] <= (byte) 0x7A)
					|| data[i] == (byte) 0x2C || data[i] == (byte) 0x2D
					|| data[i] == (byte) 0x2E || data[i] == (byte) 0x3A
					|| data[i] == (byte) 0x2F || data[i] == (byte) 0x28
					|| data[i] == (byte) 0x29 || data[i] == (byte) 0x40) {
				if (data[i] == (byte) 0x2C || data[i] == (byte) 0x2D
						|| data[i] == (byte) 0x2E || data[i] == (byte) 0x3A
						|| data[i] == (byte) 0x2F || data[i] == (byte) 0x28
						|| data[i] == (byte) 0x29 || data[i] == (byte) 0x40) {
					// Punctuation is marked only when it is neither the first nor the last byte,
					// and only when a neighbour is an ASCII digit or letter or the next byte is
					// '+'. The end checks also keep i - 1 and i + 1 inside the array.
					if (i != 0 && i != data.length - 1
							&& ((data[i - 1] >= (byte) 0x30 && data[i - 1] <= (byte) 0x39)
									|| (data[i + 1] >= (byte) 0x30 && data[i + 1] <= (byte) 0x39)
									|| (data[i - 1] >= (byte) 0x41 && data[i - 1] <= (byte) 0x5A)
									|| (data[i + 1] >= (byte) 0x41 && data[i + 1] <= (byte) 0x5A)
									|| (data[i - 1] >= (byte) 0x61 && data[i - 1] <= (byte) 0x7A)
									|| (data[i + 1] >= (byte) 0x61 && data[i + 1] <= (byte) 0x7A) || data[i + 1] == (byte) 0x2B)) {
						markedCount++;
					}
				} else {
					markedCount++;
				}
			} else if (data[i] == (byte) 0x20) {
				// A space joins a run only when it sits inside the array and at least one
				// neighbour is an ASCII digit or letter. A space between two Arabic-block letters
				// therefore stays unmarked and separates runs.
				if (i != 0
						&& i != data.length - 1
						&& ((data[i - 1] >= (byte) 0x30 && data[i - 1] <= (byte) 0x39)
								|| (data[i + 1] >= (byte) 0x30 && data[i + 1] <= (byte) 0x39)
								|| (data[i - 1] >= (byte) 0x41 && data[i - 1] <= (byte) 0x5A)
								|| (data[i + 1] >= (byte) 0x41 && data[i + 1] <= (byte) 0x5A)
								|| (data[i - 1] >= (byte) 0x61 && data[i - 1] <= (byte) 0x7A) || (data[i + 1] >= (byte) 0x61 && data[i + 1] <= (byte) 0x7A))) {
					markedCount++;
				}
			} else if (data[i] == (byte) 0x2B) {
				// A '+' is marked only when a digit follows it and it is not at either end. In
				// "+12" at the start of the data, the '+' at index 0 is therefore left unmarked.
				if (i != 0 && i != data.length - 1
						&& (data[i + 1] >= (byte) 0x30 && data[i + 1] <= (byte) 0x39)) {
					markedCount++;
				}
			}
		}
		// When nothing is marked, the position array is empty, the run loop below is skipped and
		// only the full reversal applies. The counter is reset so that the second pass can reuse
		// it as a write index.
		if (markedCount != 0) {
			markedPositions = new int[markedCount];
			markedCount = 0;
		} else {
			markedPositions = new int[0];
		}
		// This pass must test exactly the same conditions as the counting pass above. markedPositions is sized
		// from that count, so any difference overflows it or leaves zero entries at its end.
		for (int i = 0; i < data.length; i++) {
			if ((data[i] >= (byte) 0x30 && data[i] <= (byte) 0x39)
					|| (data[i] >= (byte) 0x41 && data[i] <= (byte) 0x5A)
					|| (data[i] >= (byte) 0x61 && data[i] <= (byte) 0x7A)
					|| data[i] == (byte) 0x2C || data[i] == (byte) 0x2D
					|| data[i] == (byte) 0x2E || data[i] == (byte) 0x3A
					|| data[i] == (byte) 0x2F || data[i] == (byte) 0x28
					|| data[i] == (byte) 0x29 || data[i] == (byte) 0x40) {
				if (data[i] == (byte) 0x2C || data[i] == (byte) 0x2D
						|| data[i] == (byte) 0x2E || data[i] == (byte) 0x3A
						|| data[i] == (byte) 0x2F || data[i] == (byte) 0x28
						|| data[i] == (byte) 0x29 || data[i] == (byte) 0x40) {
					if (i != 0 && i != data.length - 1
							&& ((data[i - 1] >= (byte) 0x30 && data[i - 1] <= (byte) 0x39)
									|| (data[i + 1] >= (byte) 0x30 && data[i + 1] <= (byte) 0x39)
									|| (data[i - 1] >= (byte) 0x41 && data[i - 1] <= (byte) 0x5A)
									|| (data[i + 1] >= (byte) 0x41 && data[i + 1] <= (byte) 0x5A)
									|| (data[i - 1] >= (byte) 0x61 && data[i - 1] <= (byte) 0x7A)
									|| (data[i + 1] >= (byte) 0x61 && data[i + 1] <= (byte) 0x7A) || data[i + 1] == (byte) 0x2B)) {
						markedPositions[markedCount] = i;
						markedCount++;
					}
				} else {
					markedPositions[markedCount] = i;
					markedCount++;
				}
			} else if (data[i] == (byte) 0x20) {
				if (i != 0
						&& i != data.length - 1
						&& ((data[i - 1] >= (byte) 0x30 && data[i - 1] <= (byte) 0x39)
								|| (data[i + 1] >= (byte) 0x30 && data[i + 1] <= (byte) 0x39)
								|| (data[i - 1] >= (byte) 0x41 && data[i - 1] <= (byte) 0x5A)
								|| (data[i + 1] >= (byte) 0x41 && data[i + 1] <= (byte) 0x5A)
								|| (data[i - 1] >= (byte) 0x61 && data[i - 1] <= (byte) 0x7A) || (data[i + 1] >= (byte) 0x61 && data[i + 1] <= (byte) 0x7A))) {
					markedPositions[markedCount] = i;
					markedCount++;
				}
			} else if (data[i] == (byte) 0x2B) {
				if (i != 0 && i != data.length - 1
						&& (data[i + 1] >= (byte) 0x30 && data[i + 1] <= (byte) 0x39)) {
					markedPositions[markedCount] = i;
					markedCount++;
				}
			}
		}
		// A run is a maximal stretch of consecutive marked positions. Each run is reversed in
		// place here so that the final full reversal puts it back in reading order.
		if (markedPositions.length != 0) {
			byte[] run;
			int runStart, runEnd, markIndex = 0;
			// markIndex advances in step with i through the else branch, so
			// markedPositions[markIndex] and markedPositions[i] always refer to the same entry.
			runStart = markedPositions[0];
			for (int i = 0; i < markedCount; i++) {
				// The last marked position always closes the final run, whatever the gap before it
				// was.
				if (markIndex == markedPositions.length - 1) {
					runEnd = markedPositions[i];
					run = new byte[runEnd - runStart + 1];
					byte[] reversedRun = new byte[runEnd - runStart + 1];
					int q = 0;
					for (int g = runStart; g < runEnd + 1; g++) {
						run[q] = data[g];
						q++;
					}
					for (int g = 0; g < runEnd - runStart + 1; g++) {
						reversedRun[g] = run[runEnd - runStart - g];
					}
					q = 0;
					for (int g = runStart; g < runEnd + 1; g++) {
						data[g] = reversedRun[q];
						q++;
					}
				} else {
					// A gap larger than 1 to the next marked position ends the current run at
					// position i. The run's bytes are copied out, reversed and written back over
					// the same positions.
					if (markedPositions[markIndex + 1] - markedPositions[markIndex] > 1) {
						runEnd = markedPositions[i];
						run = new byte[runEnd - runStart + 1];
						byte[] reversedRun = new byte[runEnd - runStart + 1];
						int q = 0;
						for (int g = runStart; g < runEnd + 1; g++) {
							run[q] = data[g];
							q++;
						}
						for (int g = 0; g < runEnd - runStart + 1; g++) {
							reversedRun[g] = run[runEnd - runStart - g];
						}
						q = 0;
						for (int g = runStart; g < runEnd + 1; g++) {
							data[g] = reversedRun[q];
							q++;
						}
						// The next run starts at the following marked position, which exists
						// because this branch is never the last entry.
						runStart = markedPositions[i + 1];
					}
					markIndex++;
				}
			}
		}

		// Reversing the whole array restores every pre-reversed run to its original order. Example
		// with unmarked bytes X and Y in X,'1','2',Y: the marks are 1 and 2, the run becomes
		// X,'2','1',Y, and the final reversal gives Y,'1','2',X.
		byte[] reversed = new byte[data.length];
		for (int g = 0; g < data.length; g++) {
			reversed[g] = data[data.length - 1 - g];
		}
		return reversed;
	}
}
