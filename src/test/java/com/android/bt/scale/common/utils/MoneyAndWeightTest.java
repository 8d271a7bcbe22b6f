package com.android.bt.scale.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The arithmetic the selling screens price and save orders with. */
@RunWith(RobolectricTestRunner.class)
public class MoneyAndWeightTest {

    @Test
    public void doubleOperationIsExactInDecimal() {
        assertEquals(0.3, DoubleOperation.add(0.1, 0.2), 0);
        assertEquals(0.1, DoubleOperation.sub(1.0, 0.9), 0);
        assertEquals(15.425, DoubleOperation.mul(12.5, 1.234), 0);
        // yuan to fen as saveOrderData does it: a plain double product would truncate to 1542
        assertEquals(1543, (long) DoubleOperation.mul(15.43, 100));
        assertEquals(12.34, DoubleOperation.div(1234, 100, 2), 0);
        assertEquals(0.67, DoubleOperation.div(2, 3, 2), 0);
        assertEquals(0.5, DoubleOperation.div(500, 1000, 3), 0);
        // a line's share of a discounted order: close 90 of total 100, line 30
        assertEquals(27.0, DoubleOperation.div(DoubleOperation.mul(90, 30), 100, 2), 0);
        assertThrows(ArithmeticException.class, () -> DoubleOperation.div(1, 0, 2));
    }

    @Test
    public void pricesAndWeightsAreFormattedForTheScreen() {
        assertEquals(15.43, ScaleUtil.formatDouble(15.425, 2), 0);
        assertEquals(2.68, ScaleUtil.formatDouble(2.675, 2), 0);
        assertEquals("12.50", ScaleUtil.getTwoValidDecimal(12.5, "0.00"));
        assertEquals("12.5", ScaleUtil.getTwoValidDecimal(12.5, "#.##"));
        assertEquals("27", ScaleUtil.getTwoValidDecimal(27.0, "#.##"));
        assertEquals("0.800", ScaleUtil.getTwoValidDecimal(0.8, "0.000"));
        // scale weights come in grams
        assertEquals("1.234", ScaleUtil.formatWeightValue("1234", "0.000"));
        assertEquals("0.000", ScaleUtil.formatWeightValue("0", "0.000"));
        assertEquals("0.5", ScaleUtil.formatWeightValue("500"));
        assertEquals("1", ScaleUtil.formatWeightValue("1250", 250));
        assertEquals("2.5", ScaleUtil.formatWeightValue(2500));
        assertThrows(NumberFormatException.class, () -> ScaleUtil.formatWeightValue("1.2"));
        // order names are cut to 11 characters
        assertEquals("可乐 苹果", ScaleUtil.formatOrderName("可乐 苹果"));
        assertEquals("苹果 香蕉 橙子 葡萄...", ScaleUtil.formatOrderName("苹果 香蕉 橙子 葡萄 西瓜"));
    }
}
