package com.htc.android.mail.mailservice;

/**
 * Checks a flag in the bits 0xf00 of a value.
 */
public class FlagChecker {

    /**
     * Check whether the bits under the mask 0xf00 equal 0x200.
     *
     * @param intArray the value to check
     * @return true if the masked bits equal 0x200, false if they don't
     */
    public static boolean isFlagSet(int intArray) {
        // Only bits 8 to 11 count. For example, 0x2ff gives 0x200, which is true; 0x300 is false;
        // 0x1200 gives 0x200, which is true.
        return (intArray & 0xf00) == 512;
    }
}
