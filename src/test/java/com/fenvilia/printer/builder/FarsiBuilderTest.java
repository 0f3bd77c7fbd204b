/*
 * Checks that FarsiBuilder.UnicodeToIran turns text into the expected printer bytes. Latin text is
 * kept as is, and letters take forms chosen from their neighbours. Farsi runs are reversed, while
 * left-to-right runs keep their inner order.
 */
package com.fenvilia.printer.builder;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class FarsiBuilderTest {

    /**
     * Truncates each int to a byte, so values above 0x7F can be written plainly.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void latinTextPassesThroughInReadingOrder() {
        assertArrayEquals("abc".getBytes(), FarsiBuilder.UnicodeToIran("abc"));
    }

    @Test
    public void alefTakesItsFormFromTheLetterBefore() {
        assertArrayEquals(bytes(0x90, 0x8D), FarsiBuilder.UnicodeToIran("\u0622\u0627"));
        assertArrayEquals(bytes(0x91, 0x8E), FarsiBuilder.UnicodeToIran("\u0626\u0627"));
    }

    @Test
    public void farsiIsReversedAroundLeftToRightRuns() {
        // The digits keep their order, and the Farsi letter moves to the end.
        assertArrayEquals(bytes(0x20, '1', '2', 0x8D), FarsiBuilder.UnicodeToIran("\u0622 12"));
        assertArrayEquals(bytes(0x90, 0x20, 'A', '-', '1', 0x20, 0x8D), FarsiBuilder.UnicodeToIran("\u0622 A-1 \u0627"));
        // The unmapped character becomes 0x00 and, being part of the reversed run, comes first.
        assertArrayEquals(bytes(0x00, 'x'), FarsiBuilder.UnicodeToIran("x\u06FF"));
        StringBuilder longText = new StringBuilder();
        // 300 letters followed by digits check that a long input still starts with the digits in
        // order.
        for (int i = 0; i < 300; i++) {
            longText.append('\u0622');
        }
        byte[] printed = FarsiBuilder.UnicodeToIran(longText.append("12").toString());
        assertArrayEquals(bytes('1', '2', 0x8D), new byte[]{printed[0], printed[1], printed[2]});
    }

    @Test
    public void hehTakesItsFinalFormAtTheEnd() {
        assertArrayEquals(bytes(0xF9, 0xF7), FarsiBuilder.UnicodeToIran("\u0646\u0647"));
    }
}
