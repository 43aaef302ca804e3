// Stand-in for Paper's score number format: blank hides the numbers.
package io.papermc.paper.scoreboard.numbers;

public final class NumberFormat {
    private static final NumberFormat BLANK = new NumberFormat();

    private NumberFormat() {}

    public static NumberFormat blank() { return BLANK; }
}
