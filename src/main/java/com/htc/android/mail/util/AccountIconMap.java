/*
 * Maps an account type string to a drawable resource id through a static lookup table. A null or
 * unknown type falls back to icon_launcher_mail, and the aol2 flag swaps the "AOL" entry for the
 * white variant.
 */
package com.htc.android.mail.util;

import com.htc.android.mail.R;

import java.util.HashMap;

public class AccountIconMap {
    static HashMap<String, Integer> iconResources = new HashMap<String, Integer>();
    static {
        iconResources.put("Yahoo", R.drawable.icon_launcher_yahoo);
        iconResources.put("MSN", R.drawable.icon_launcher_hotmail); 
        iconResources.put("AOL", R.drawable.icon_launcher_aol_black);
        iconResources.put("AOL2", R.drawable.icon_launcher_aol_white);
        iconResources.put("Google", R.drawable.icon_launcher_gmail);

        iconResources.put("title:Yahoo", R.drawable.icon_launcher_yahoo);
        iconResources.put("title:MSN", R.drawable.icon_launcher_hotmail); 
        iconResources.put("title:AOL", R.drawable.icon_launcher_aol_white);
        iconResources.put("title:Google", R.drawable.icon_launcher_gmail);
    };

    /**
     * Only the exact key "AOL" is swapped when aol2 is set, so iconResourceFor("AOL", true) gives
     * icon_launcher_aol_white. "title:AOL" already maps to the white icon, and "Foo" yields
     * icon_launcher_mail.
     */
    public static int iconResourceFor(String type, boolean aol2) {
        int icon = R.drawable.icon_launcher_mail;
        if (type != null) {
            Integer res = iconResources.get(type);
            if (res == null) {
                res = Integer.valueOf(R.drawable.icon_launcher_mail);
            } else if (type.equals("AOL") && aol2) {
                res = iconResources.get("AOL2");
            }
            icon = res.intValue();
        }
        return icon;
    }
}
