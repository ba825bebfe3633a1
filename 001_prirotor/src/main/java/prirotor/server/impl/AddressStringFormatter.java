/*
 * Builds an address formatter from a config node, turning each child node into a text, separator
 * or item element and keeping them in configuration order. For each item type, it records the
 * union of the alias flags that items of that type use. Each element's match adds FormatPart
 * entries to a list shared by all elements. Text always adds its text. An item looks up the
 * AddressItem's parent chain for a matching type and adds that item's name. A separator looks at
 * what earlier elements added, so matching has to follow element order.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

public final class AddressStringFormatter {
	
	final List<Element> elements = new ArrayList();
	final String name;
	/**
	 * Maps an item type to the OR of the alias flags its items use. For example, one item "5:code"
	 * (8192) and one plain "5" (2) leave 8194 under type 5.
	 */
	final Map<Short, Short> aliasFlags = new HashMap();

	/**
	 * Any child other than text, separator or item throws, and so does any bad item type, so a
	 * formatter with a bad configuration is never built.
	 */
	public AddressStringFormatter(@NonNull final ConfigNode cn) throws Exception {
		this.name = cn.getValue("name");
		final ConfigNode[] subNodes;
		final ConfigNode[] array = subNodes = cn.getSubNodes();
		for (int cnodes = subNodes.length, i = 0; i < cnodes; ++i) {
			final ConfigNode n = array[i];
			switch (n.getName()) {
			case "text": {
				this.elements.add(new TextElement(n.getContents()));
				continue;
			}
			case "separator": {
				this.elements.add(new SeparatorElement(n.getContents(), n.getValue("weak", false)));
				continue;
			}
			case "item": {
				final ItemElement x = new ItemElement(n.getValue("type"), n.getValue("alttype", (String) null), n.getValue("iftype", (String) null), n.getValue("hidden", false));
				this.elements.add(x);
				// collect the alias flags used per type; items without an alias count as flag 2
				final Short known = this.aliasFlags.get(x.type);
				short flags = x.typeAlias;
				if (flags == 0) {
					flags = 2;
				}
				if (known != null) {
					flags |= known.shortValue();
				}
				this.aliasFlags.put(x.type, flags);
					continue;
			}
			default:
				throw new Exception("Invalid element in AddressStringFormatter configuration " + this.name + ": " + n.getName());
			}
		}
	}
	
	static abstract class Element {
		public abstract void match(final AddressItem item, final ArrayList<FormatPart> matches);
	}
	
	final static class FormatPart {
		public final String text;
		public final Element element;
		
		FormatPart(final String t, final Element e){
			text = t;
			element = e;
		}
	}
	
	final static class TextElement extends Element {
		private final String text; 
		public TextElement(final String text) {
			this.text = text;
		}
		@Override
		public final void match(final AddressItem i, final ArrayList<FormatPart> matches) {
			matches.add(new FormatPart(text, this));
		}
	}
	
	final static class ItemElement extends Element {
		final short type;
		
		final short typeAlias;
		
		private final short altType;
		
		private final short altTypeAlias;
		
		private final short ifType;
		
		private final short ifTypeAlias;
		
		public ItemElement(String typeString, String altTypeString, String ifTypeString, final boolean hide) throws Exception {
			short type_ = 0;
			short alt_ = 0;
			short if_ = 0;
			// 58 is the ':' character. A type may be written as "number:alias", so "7:code" gives
			// type 7 with alias 8192. "7:" splits to just ["7"], so types[1] throws, and that is
			// rethrown as a format error.
			if (typeString.indexOf(58) >= 0) {
				String[] types;
				try {
					types = typeString.split(":");
					type_ = parseAlias(types[1]);
				}
				catch (Exception ex) {
					throw new Exception("Invalid type format in AddressStringFormatter: " + typeString);
				}
				
				typeString = types[0];
			}
			if (altTypeString != null && altTypeString.indexOf(58) >= 0) {
				String[] types;
				try {
					types = altTypeString.split(":");
					alt_ = parseAlias(types[1]);
				}
				catch (Exception ex2) {
					throw new Exception("Invalid type format in AddressStringFormatter: " + altTypeString);
				}
				
				altTypeString = types[0];
			}
			if (ifTypeString != null && ifTypeString.indexOf(58) >= 0) {
				String[] types;
				try {
					types = ifTypeString.split(":");
					if_ = parseAlias(types[1]);
				}
				catch (Exception ex3) {
					throw new Exception("Invalid type format in AddressStringFormatter: " + ifTypeString);
				}
				
				ifTypeString = types[0];
			}
			// A type that is not a number (or has no type at all) throws from parseShort, and that
			// escapes the constructor.
			this.type = Short.parseShort(typeString);
			this.typeAlias = type_;
			this.altType = ((altTypeString == null) ? -1 : Short.parseShort(altTypeString));
			this.altTypeAlias = alt_;
			// -1 means no condition and -2 means the item is hidden. A hidden item never produces
			// output, whatever ifType says.
			this.ifType = (hide ? -2 : ((ifTypeString == null) ? -1 : Short.parseShort(ifTypeString)));
			this.ifTypeAlias = if_;
		}
		
		/**
		 * The aliases are separate bits. code plus codename is 0x6000, the mask findCandidate uses
		 * for plain lookups.
		 */
		private static short parseAlias(final String alias) throws Exception {
			switch (alias) {
			case "code":
				return 8192;
			case "codename":
				return 16384;
			case "alternative":
				return 2048;
			default:
				throw new Exception("Invalid alias code");
			}
		}
		
		/**
		 * Tries the main type first and then the alt type, but only when altType is positive. The
		 * ifType condition passes if the found item has a feature type or some item in the chain
		 * matches ifType. On success it adds the found item's name, not the name of the item it
		 * started from.
		 */
		@Override
		public final void match(final AddressItem i, final ArrayList<FormatPart> matches) {
			AddressItem type = findCandidate(i, this.type, this.typeAlias);
			if (type == null && this.altType > 0) {
				type = findCandidate(i, this.altType, this.altTypeAlias);
			}
			if (type == null) {
				return;
			}
			if (this.ifType == -2 || (this.ifType > 0 && !type.hasFeatureType() && findCandidate(i, this.ifType, this.ifTypeAlias) == null)) {
				return;
			}
			final FormatPart formatPart = new FormatPart(type.name, this);
			matches.add(formatPart);
		}
		
		private static AddressItem findCandidate(final AddressItem i, final short type, final short alias) {
			for (AddressItem item = i; item != null; item = item.parent) {
				// Returns the nearest item in the chain, itself first. With an alias, the item
				// must have an alias that shares a bit with it. Without one, the item must have no
				// alias or none of the code/codename bits, so an item with only "alternative"
				// (2048) still matches a plain type.
				if (item.typeId == type && (alias == 0 || (item.hasAlias() && (item.flags & alias) != 0x0)) && (alias != 0 || !item.hasAlias() || (item.flags & 0x6000) == 0x0)) {
					return item;
				}
			}
			return null;
		}
	}
	
	final static class SeparatorElement extends Element {
		private final String text;
		private final boolean weak;
		
		public SeparatorElement(final String text, final boolean weak) {
			this.text = text;
			this.weak = weak;
		}
		
		@Override
		public final void match(final AddressItem i, final ArrayList<FormatPart> matches) {
			FormatPart tail = null;
			if (matches.size() > 0) {
				tail = matches.get(matches.size() - 1);
			}
			if (tail != null && tail.element instanceof SeparatorElement) {
				if (!((SeparatorElement)tail.element).weak) {
					return;
				}
				matches.remove(matches.size() - 1);
			}
			if (tail != null) {
				matches.add(new FormatPart(this.text, this));
			}
		}
	}
}
