/*
 * Each operation turns both doubles into BigDecimal through Double.toString, so it uses the
 * decimal digits the double prints as rather than its exact binary value. It then does the
 * arithmetic exactly and converts back with doubleValue.
 */
package com.android.bt.scale.common.utils;

import java.math.BigDecimal;

/**
 * 精确的浮点数运算。double直接运算会有误差，例如0.1 + 0.2 = 0.30000000000000004，
 * 这里经过BigDecimal计算，0.1 + 0.2 = 0.3。
 */
public class DoubleOperation {

    /**
     * 加法
     */
    public static double add(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.add(b2).doubleValue();
    }

    /**
     * 减法
     */
    public static double sub(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.subtract(b2).doubleValue();
    }

    /**
     * 乘法
     */
    public static double mul(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.multiply(b2).doubleValue();
    }

    /**
     * 除法，结果四舍五入保留scale位小数，例如div(1234, 100, 2) = 12.34。
     * 除数为0时抛出ArithmeticException。
     */
    public static double div(double v1, double v2, int scale) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // HALF_UP rounds the quotient at scale digits: div(2, 3, 2) gives 0.67, and div(1, 8, 2)
        // turns 0.125 into 0.13. NaN or infinite inputs fail earlier, in the BigDecimal
        // constructor, with NumberFormatException.
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
