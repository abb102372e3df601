/*
 * Holds integer identifiers for contact labels in one nested class: group label ids and short
 * phone-type label ids. Nothing shown reads or changes them after class initialization.
 */
package com.htc.lib1.d;

public final class ResourceIds {

    public static final class ContactLabelIds {
        /**
         * Blank finals: each must be assigned exactly once in the static block below, or
         * compilation fails.
         */
        public static final int coworkers_group;
        public static final int favorite_group;
        public static final int family_group;
        public static final int friends_group;
        public static final int frequent_group;
        /**
         * These literal initializers make the fields compile-time constants that javac inlines
         * into callers, so changing a value requires recompiling every class that uses it.
         */
        public static final int phone_type_assistant_short = 2131428253;
        public static final int phone_type_callback_short = 2131428254;
        public static final int phone_type_car_short = 2131428255;
        public static final int phone_type_custom_short = 2131428256;
        public static final int phone_type_fax_short = 2131428257;
        public static final int phone_type_home_short = 2131428258;
        public static final int phone_type_isdn_short = 2131428259;
        public static final int phone_type_main_short = 2131428260;
        public static final int phone_type_mms_short = 2131428261;
        public static final int phone_type_mobile_short = 2131428262;
        public static final int phone_type_other_short = 2131428263;
        public static final int phone_type_pager_short = 2131428264;
        public static final int phone_type_radio_short = 2131428265;
        public static final int phone_type_telex_short = 2131428266;
        public static final int phone_type_tty_tdd_short = 2131428267;
        public static final int phone_type_work_short = 2131428268;
        public static final int vip_group;

        // Group ids are assigned at class initialization, not as compile-time constants.
        static {
            coworkers_group = 2131427794;
            family_group = 2131427948;
            favorite_group = 2131427949;
            frequent_group = 2131427993;
            friends_group = 2131427994;
            vip_group = 2131428857;
        }
    }


}
