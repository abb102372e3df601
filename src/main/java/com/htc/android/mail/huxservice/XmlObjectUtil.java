/*
 * Converts an XML string into a tree of HashMaps and back into indented text, with helpers to read
 * and build such trees. An element map keeps its tag under "$name", attributes in a map under
 * "$attr", text under "$text" and each child under the child's tag; later same-named siblings
 * chain from the first through "$next". parseXml pushes one map per start tag on a shared static
 * stack and folds entries into their parent at end tags.
 */
package com.htc.android.mail.huxservice;

import android.util.Log;

import com.htc.android.mail.Account;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.eassvc.pim.EASAccountInfo;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlObjectUtil
{
	/**
	 * Shared parse stack capped at 128 entries, with stackSize counting live slots; parseXml is
	 * synchronized and resets it, while the push, pop and find helpers use it without locking of
	 * their own.
	 */
	static Object[] xobjStack = new Object[128];
	static int stackSize = 0;

	// Walks a colon-separated path of child names, skipping parts that match the current node's own name.
	public static Object findNode(Object node, String nodes_name)
	{
		String[] nameArray;
		HashMap<String, Object> objMap;
		
		objMap = (HashMap<String, Object>) node;
		if(objMap == null)
		{
			return objMap;
		}

		nameArray = nodes_name.split(":");

		// Example: on a node named "root", path "root:item:id" skips "root", then descends to
		// child "item" and its child "id"; a missing step returns null, and a repeated tag yields
		// its first occurrence.
		for (int i = 0 ; i < nameArray.length ; i++)
		{
			if( ((String)objMap.get("$name")).equals(nameArray[i]) == true)
			{
				continue;
			}
			objMap = (HashMap<String, Object>) objMap.get(nameArray[i]);
			if(objMap == null)
			{
				return objMap;
			}
		}
		return objMap;
	}
	
	/**
	 * Null means either the path is missing or the node has no "$text", such as an element holding
	 * only children.
	 */
	public static String getText(Object node, String nodes_name)
	{
		Object objMap = findNode(node, nodes_name);
		if(objMap == null)
		{
			return null;
		}
		return (String)((HashMap<String, Object>) objMap).get("$text");
	}

	/**
	 * Renders the node, then its "$next" siblings at the same indent; sep is the count of leading
	 * spaces. HashMap iteration order sets attribute and child order, so it may differ from the
	 * parsed document.
	 */
	public static String toXmlString(Object xobj, int sep)
	{
		HashMap<String, Object> hashMap;
		HashMap<String, Object> objNextMap = null;
		HashMap<String, Object> objAttrMap = null;
		Map.Entry<String, Object> entry;
		Object[] mapArray;
		String name = null;
		String text = null;
		String line = "";
		String s = "";
		
		hashMap = (HashMap<String, Object>) xobj;
		if (hashMap == null)
		{
			return null;
		}
		objNextMap = (HashMap<String, Object>) hashMap.get("$next");
		objAttrMap = (HashMap<String, Object>) hashMap.get("$attr");
		name = (String)hashMap.get("$name");
		text = (String)hashMap.get("$text");

		for (int i = 0; i < sep; i++)
		{
			s = s + " ";
		}
		
		line = line + s + "<" + name;

		if (objAttrMap != null)
		{
			mapArray = objAttrMap.entrySet().toArray();
			for (int i = 0; i < mapArray.length; i++)
			{
				entry = (Map.Entry<String, Object>) mapArray[i];
				line = line + " " + entry.getKey() + "='" + (String)entry.getValue() + "'";
			}
		}

		mapArray = hashMap.entrySet().toArray();

		// The form depends on key count: createTextElement("a","x") holds $name, $attr and $text,
		// three keys, and renders "<a>x</a>"; $name alone or with $attr self-closes. A "$next" key
		// also counts, sending such a node to the child-listing branch.
		if ( (mapArray.length == 1) || (mapArray.length == 2 && objAttrMap != null))
		{
			line = line + "/>\n";
		}
		else if(mapArray.length == 2 && text != null)
		{
			line = line + ">" + text + "</" + name + ">\n";
		}
		else if(mapArray.length == 3 && objAttrMap != null && text != null)
		{
			line = line + ">" + text + "</" + name + ">\n";
		}
		else 
		{
			line = line + ">\n";
			for (int i = 0; i < mapArray.length; i++)
			{
				String key;
				Object value;

				entry = (Map.Entry<String, Object>) mapArray[i];
				key = entry.getKey();
				value = entry.getValue();
				// Text beside children prints as "(text)" on its own line; other "$" keys are
				// skipped and each child renders one space deeper.
				if(key.equals("$text"))
				{
					line = line + s + " (" + text + ")\n";
				}
				if (key.startsWith("$"))
				{
					continue;
				}
				line = line + toXmlString(value, sep + 1);
			}
			line = line + s + "</" + name + ">\n";
		}

		if(objNextMap != null)
		{
			line = line + toXmlString(objNextMap, sep);
		}
		return line;
	}

	/**
	 * Scans from the top down for the nearest entry with the given tag; a null name instead
	 * matches the nearest entry still marked "$open". Returns -1 when nothing matches.
	 */
	static int xobj_stack_find(String name)
	{
		HashMap<String, Object> nodeMap;

		for (int i = stackSize-1 ; i >= 0 ; i--)
		{
			nodeMap = (HashMap<String, Object>) xobjStack[i];
			String nodeName = (String)nodeMap.get("$name");
			
			if(nodeName == null)
			{
				continue;
			}

			if(name == null)
			{
				if((String)nodeMap.get("$open") != null && nodeName != null)
				{
					return i;
				}
			}
			else if( name.equals(nodeName) )
			{
				return i;
			}
		}

		return -1;
	}
	
	/**
	 * Marks the new map "$open" and adds "$attr" only when the tag has attributes. With 128
	 * entries already stacked the element is dropped and null returned.
	 */
	static Object xobj_push_element(XmlPullParser parser, String name)
	{
		HashMap<String, Object> objMap;
		
		if (stackSize >= 128)
		{
			if (DebugFlags.debugLog)
				Log.d("XOBJ", "*error: xobj stack overflow");
			return null;
		}

		objMap = new HashMap<String, Object>();
		objMap.put("$name", name);
		objMap.put("$open", "1");

		int attrCount = parser.getAttributeCount();
		HashMap<String, Object> objAttrMap;
		if (attrCount > 0)
		{
			objAttrMap = new HashMap<String, Object>();
			for (int i = 0 ; i < attrCount ; i++)
			{
				String attrName = parser.getAttributeName(i);
				String attrValue = parser.getAttributeValue(i);
				objAttrMap.put(attrName, attrValue);
			}
			objMap.put("$attr", objAttrMap);
		}
		xobjStack[stackSize++] = objMap;
		return objMap;
	}

	/**
	 * An entry found at the top stays on the stack, only taking non-empty text, so its parent
	 * collects it later; otherwise every entry above becomes its child and the stack ends just
	 * after it. An unmatched name is ignored.
	 */
	static void xobj_pop_element(XmlPullParser parser, String name, String text)
	{
		HashMap<String, Object> nodeMap;
		HashMap<String, Object> objMap;
		int nodeIndex;

		nodeIndex = xobj_stack_find(name);

		if (nodeIndex < 0)
		{
			if (DebugFlags.debugLog)
				Log.d("XOBJ", "*error: xobj_stack_find " + name);
			return;
		}

		nodeMap = (HashMap<String, Object>) xobjStack[nodeIndex];
		nodeMap.remove("$open");

		if (nodeIndex == stackSize - 1)
		{
			if (text != null && text.length() > 0)
			{
				nodeMap.put("$text", text);
			}
			return;
		}

		// Attach every element above the closed one as a child; repeated names are chained via "$next".
		for (int i = nodeIndex+1 ; i < stackSize ; i++)
		{
			HashMap<String, Object> childNodeMap = (HashMap<String, Object>) xobjStack[i];
			String childName = (String)childNodeMap.get("$name");

			// Example: <r><i>1</i><i>2</i></r> leaves r.get("i") as the first i with the second as
			// its "$next"; further repeats join the chain's end.
			objMap = (HashMap<String, Object>) nodeMap.get(childName);
			if (objMap != null)
			{
				while (true)
				{
					HashMap<String, Object> objNextMap = (HashMap<String, Object>) objMap.get("$next");
					if (objNextMap == null)
						break;
					objMap = objNextMap;
				}
				objMap.put("$next", xobjStack[i]);
			}
			else
			{
				nodeMap.put(childName, xobjStack[i]);
			}
			xobjStack[i] = null;
		}
		stackSize = nodeIndex + 1;
	}

	/**
	 * Returns the root map, or null when parser setup fails or the stack does not collapse to one
	 * entry. A parse error ends the event loop, but the partial tree is still assembled.
	 */
	public static synchronized Object parseXml(String inStr)
	{
		XmlPullParserFactory factory;
		XmlPullParser xml_parser;

		try
		{
			factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName gives local names without prefixes, so keys and paths
			// use unprefixed tags.
			factory.setNamespaceAware(true);

			xml_parser = factory.newPullParser();
			xml_parser.setInput(new StringReader(inStr));
		}
		catch (Exception e)
		{
			return null;
		}

		int eventType = -1;
		String text = null;

		try
		{
			eventType = xml_parser.getEventType();
		}
		catch (Exception xmle)
		{
			return null;
		}
		stackSize = 0;

		do
		{
			switch (eventType)
			{
			case XmlPullParser.START_TAG:
				xobj_push_element(xml_parser, xml_parser.getName());
				// Pending text is dropped here, so an element's "$text" is the last text event
				// before its end tag.
				text = null;
				break;

			case XmlPullParser.TEXT:
				text = xml_parser.getText();
				break;

			case XmlPullParser.END_TAG:
				xobj_pop_element(xml_parser, xml_parser.getName(), text);
				break;

			case XmlPullParser.END_DOCUMENT:
				break;
			}
			try
			{
				eventType = xml_parser.next();
			}
			catch(Exception e)
			{
				if (DebugFlags.debugLog)
				{
					Log.d("XOBJ", "*error: xml_xobj stack_n=" +stackSize);
					for (int i = 0 ; i < stackSize ; i++)
					{
						Log.d("XOBJ", i +" " + xobjStack[i]);
					}
				}
				break;
			}
		}
		while (eventType != XmlPullParser.END_DOCUMENT);

		// Closes elements left open by truncated input; cnt bounds the loop because popping the
		// top entry only clears "$open" without shrinking the stack.
		int cnt = stackSize;
		while (stackSize > 1)
		{
			xobj_pop_element(xml_parser, null, null);
			if (--cnt < 0)
				break;
		}
		Object top_node = null;
		if (stackSize == 1)
		{
			top_node = xobjStack[0];
		}

		// Clears the slots so the static stack keeps no reference to the returned tree.
		while (stackSize > 0)
		{
			xobjStack[--stackSize] = null;
		}
		return top_node;
	}


	public static Object getObject(Object node, String name)
	{
		if (node == null)
		{
			return null;
		}
		return ((HashMap<String, Object>)node).get(name);
	}

	public static String getString(Object node, String name)
	{
		if (node == null)
		{
			return null;
		}
		return (String)((HashMap<String, Object>)node).get(name);
	}

	/**
	 * Reads a string stored directly under name, such as "$text" or an attribute map entry;
	 * missing gives 0 and non-numeric text throws NumberFormatException.
	 */
	public static int getInt(Object node, String name)
	{
		int value;
		String text = getString(node, name);
		if (text == null)
		{
			value = 0;
		}
		else
		{
			value = Integer.parseInt(text) ;
		}
		return value;
	}

	/**
	 * True only for "Y" or "y" as the node's "$text"; anything else, including a missing node, is
	 * false.
	 */
	public static boolean getBoolean(Object node, String name)
	{
		String text = getText(node, name);
		boolean result = false;
		
		if(text != null)
		{
			if("Y".equals(text))
			{
				result = true;
			}
			else if("y".equals(text))
			{
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Like getInt but parses the "$text" of the node a findNode path reaches.
	 */
	public static int getTextInt(Object node, String name)
	{
		int value;
		String string = getText(node, name);
		if (string == null)
		{
			value = 0;
		}
		else
		{
			value = Integer.parseInt(string);
		}
		return value;
	}

	public static Object getAttributes(Object node)
	{
		return getObject(node, "$attr");
	}

	public static Object getNext(Object node)
	{
		return getObject(node, "$next");
	}

	/**
	 * Replaces any existing child of that name, unlike parsing, which chains repeats through
	 * "$next".
	 */
	public static void putObject(Object parent, String name, Object obj)
	{
		if (parent == null)
		{
			return;
		}

		((HashMap<String, Object>)parent).put(name, obj);
	}

	/**
	 * Built elements always carry an empty "$attr" map, so putAttribute works on them.
	 */
	public static Object createElement(String name)
	{
		HashMap<String, Object> parent = new HashMap<String, Object>();
		HashMap<String, Object> objAttrMap = new HashMap<String, Object>();

		putObject(parent, "$name", name);
		putObject(parent, "$attr", objAttrMap);
		return parent;
	}

	public static Object createNode(String name)
	{
		return createElement(name);
	}

	public static Object createTextElement(String name, String text)
	{
		Object child = createElement(name);
		putObject(child, "$text", text);
		return child;
	}

	public static void putNewElement(Object parent, String childName)
	{
		Object child = createNode(childName);
		putObject(parent, childName, child);
	}

	public static void putText(Object parent, String childName, String text)
	{
		Object child = createTextElement(childName, text);
		putObject(parent, childName, child);
	}

	/**
	 * Does nothing when the node lacks "$attr", as parsed elements without attributes do.
	 */
	public static void putAttribute(Object node, String name, String value)
	{
		if(node == null)
		{
			return;
		}
		
		HashMap<String, Object> objAttrMap;
		objAttrMap = (HashMap<String, Object>)getAttributes(node);
		if(objAttrMap != null)
		{
			objAttrMap.put(name, value);
		}
	}


	public static Object buildExchangeInfo(String name, EASAccountInfo exch)
	{
		Object exchangeInfo = createElement(name);

		putText(exchangeInfo, "exchangeABSyncFlag", exch.getABSyncFlag());
		putText(exchangeInfo, "exchangeCalSyncFlag", exch.getCalSyncFlag());
		putText(exchangeInfo, "exchangeDaysToSync", exch.getDaysToSync());
		putText(exchangeInfo, "exchangeDomain", exch.getDomain());
		putText(exchangeInfo, "exchangeEmail", exch.getEmail());
		putText(exchangeInfo, "exchangeFetchFreq", exch.getFetchFreq());
		putText(exchangeInfo, "exchangeMailSyncFlag", exch.getMailSyncFlag());
		putText(exchangeInfo, "exchangeNickName", exch.getNickName());
		putText(exchangeInfo, "exchangeSecureFlag", exch.getSecureFlag());
		putText(exchangeInfo, "exchangeServer", exch.getServer());
		putText(exchangeInfo, "exchangeUser", exch.getUser());
		putText(exchangeInfo, "exchangeVerifyCertFlag", exch.getVerifyCertFlag());

		return exchangeInfo;
	}

	/**
	 * Produces an element with firstName and lastName text children, both from
	 * dev_info.accountKey, plus the exchange subtree and two empty notification elements; dev_info
	 * is logged first under verbose charset logging.
	 */
	public static Object buildAccountInfo(String name, EASAccountInfo exch, Account.DeviceInfo dev_info)
	{
		Object accountInfo = createElement(name);

		if (DebugFlags.verboseCharsetLog)
		{
			Log.d("XOBJ", "" + dev_info);
		}
		putText(accountInfo, "firstName", dev_info.accountKey);
		putText(accountInfo, "lastName", dev_info.accountKey);
		putObject(accountInfo, "sncExchangeInfo", XmlObjectUtil.buildExchangeInfo("sncExchangeInfo", exch));
		putNewElement(accountInfo, "sncPushNotification");
		putNewElement(accountInfo, "sncSyncNotification");
		return accountInfo;
	}

}
