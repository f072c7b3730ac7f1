/*
 * Spreadsheet text: number prints a value the way the sheet, the CSV and the reasons show it (whole
 * values without a decimal point, others in their shortest form), and cell quotes a text cell when
 * it holds a comma, a quote or a line break.
 */
package com.eltelio.gearbalancer.core;

import java.math.BigDecimal;

/** The CSV export's cell and number forms. */
public final class Csv {
    private Csv() {}

    public static String number(final double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return String.valueOf(value);
        if (value == Math.rint(value) && Math.abs(value) < 1e15) return Long.toString((long) value);
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    public static String cell(final String text) {
        if (text == null) return "";
        if (text.indexOf(',') < 0 && text.indexOf('"') < 0 && text.indexOf('\n') < 0 && text.indexOf('\r') < 0) return text;
        return '"' + text.replace("\"", "\"\"") + '"';
    }
}
