/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.htc.android.mail.eassvc.core.parser;

class CommandSwitchMap {
	
}
