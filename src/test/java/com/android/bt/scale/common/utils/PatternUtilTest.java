/*
 * Pins the input rules of PatternUtil with cases just inside and just outside each limit, so a
 * change to any pattern fails on the exact case it moves.
 */
package com.android.bt.scale.common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PatternUtilTest {

    @Test
    public void phonesAndSmsCodes() {
        assertTrue(PatternUtil.isMobilePhone("13800138000"));
        assertTrue(PatternUtil.isMobilePhone("19912345678"));
        // A number must be 11 digits and match as a whole string: a second digit of 2 fails, 10 or
        // 12 digits fail, and a leading space is not trimmed.
        assertFalse(PatternUtil.isMobilePhone("12800138000"));
        assertFalse(PatternUtil.isMobilePhone("1380013800"));
        assertFalse(PatternUtil.isMobilePhone("138001380001"));
        assertFalse(PatternUtil.isMobilePhone(" 13800138000"));
        // A leading zero is accepted, so codes are checked as text and not as numbers.
        assertTrue(PatternUtil.isValidMsgCode("012345"));
        assertFalse(PatternUtil.isValidMsgCode("12345"));
        assertFalse(PatternUtil.isValidMsgCode("1234567"));
        assertFalse(PatternUtil.isValidMsgCode("12345a"));
    }

    @Test
    public void passwordsNeedTwoKindsOfSixToEighteenCharacters() {
        assertTrue(PatternUtil.isValidPassword("abc123"));
        assertTrue(PatternUtil.isValidPassword("123!@_"));
        assertTrue(PatternUtil.isValidPassword("Abc?@!~$^*_"));
        assertTrue(PatternUtil.isValidPassword("a1x0j8e4n4x2u3v8n2"));
        // Length runs from 6 to 18, and single-kind strings fail; only the symbols shown above
        // count, so #, a space or CJK characters are rejected.
        assertFalse(PatternUtil.isValidPassword("abc12"));
        assertFalse(PatternUtil.isValidPassword("a1g4d8w3n0g5t4c9t0z"));
        assertFalse(PatternUtil.isValidPassword("abcdefgh"));
        assertFalse(PatternUtil.isValidPassword("12345678"));
        assertFalse(PatternUtil.isValidPassword("?@!~$^*_"));
        assertFalse(PatternUtil.isValidPassword("abc123#"));
        assertFalse(PatternUtil.isValidPassword("abc 123"));
        assertFalse(PatternUtil.isValidPassword("密码abc123"));
    }

    @Test
    public void namesAndEmployeeAccounts() {
        assertTrue(PatternUtil.isValidScaleName("张三_Shop1"));
        assertFalse(PatternUtil.isValidScaleName(""));
        assertFalse(PatternUtil.isValidScaleName("张三 水果店"));
        assertFalse(PatternUtil.isValidScaleName("店-1"));
        assertTrue(PatternUtil.isValidUserName("worker01"));
        // Three and thirteen characters fail while eight pass; only ASCII letters and digits are
        // allowed, with no underscore.
        assertFalse(PatternUtil.isValidUserName("w01"));
        assertFalse(PatternUtil.isValidUserName("worker0123456"));
        assertFalse(PatternUtil.isValidUserName("worker_1"));
        assertFalse(PatternUtil.isValidUserName("员工01"));
    }
}
