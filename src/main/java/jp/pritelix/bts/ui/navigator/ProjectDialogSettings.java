/*
 * Keeps a tree of named sections in the manner of JFace dialog settings. Each section holds three
 * maps: single string values, string arrays, and child sections by name. Typed put and get methods
 * store every value as text and parse it back when read. load parses an XML file with DOM and
 * replaces this section's whole content, name included, with the root element. save builds the
 * same XML by hand, escapes attribute text, and writes it in one go. Because the maps keep
 * insertion order, a file that is loaded and saved again keeps its items, lists and sections in
 * the same order.
 */
package jp.pritelix.bts.ui.navigator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * プロジェクト設定を保持するクラスです.
 * JFaceのDialogSettingsと同じく、名前付きのセクションの木にキーと値の組を保持し、
 * XMLファイルへ保存、XMLファイルから読込みを行います.
 * <pre>
 * &lt;section name="Workbench"&gt;
 *     &lt;section name="SSID"&gt;
 *         &lt;item key="PROJECT" value="..."/&gt;
 *         &lt;list key="..."&gt;&lt;item value="..."/&gt;&lt;/list&gt;
 *     &lt;/section&gt;
 * &lt;/section&gt;
 * </pre>
 */
public class ProjectDialogSettings implements IProjectDialogSettings {

	/**
	 * load and save both use these names. Changing one means files written earlier can no longer
	 * be read back.
	 */
	private static final String TAG_SECTION = "section"; //$NON-NLS-1$
	private static final String TAG_NAME = "name"; //$NON-NLS-1$
	private static final String TAG_KEY = "key"; //$NON-NLS-1$
	private static final String TAG_VALUE = "value"; //$NON-NLS-1$
	private static final String TAG_LIST = "list"; //$NON-NLS-1$
	private static final String TAG_ITEM = "item"; //$NON-NLS-1$

	/** セクション名 */
	private String name;

	/** key(String) -&gt; value(String) */
	private Map items;

	/** key(String) -&gt; value(String[]) */
	private Map arrayItems;

	/** セクション名(String) -&gt; セクション(IProjectDialogSettings) */
	private Map sections;

	/**
	 * コンストラクタ
	 * @param sectionName セクション名
	 */
	public ProjectDialogSettings(String sectionName) {
		// LinkedHashMap keeps insertion order. That order is the order save writes in and
		// getSections returns in.
		name = sectionName;
		items = new LinkedHashMap();
		arrayItems = new LinkedHashMap();
		sections = new LinkedHashMap();
	}

	/**
	 * The returned section is always new and empty. An earlier section with this name is dropped
	 * from the map, along with its contents.
	 */
	public IProjectDialogSettings addNewSection(String sectionName) {
		ProjectDialogSettings section = new ProjectDialogSettings(sectionName);
		addSection(section);
		return section;
	}

	public void addSection(IProjectDialogSettings section) {
		// A section of the same name is replaced, so adding the same section twice is harmless.
		sections.put(section.getName(), section);
	}

	public void removeSection(String sectionName) {
		sections.remove(sectionName);
	}

	/**
	 * Returns null for a key that was never put. Keys put only as arrays count as never put here.
	 */
	public String get(String key) {
		return (String) items.get(key);
	}

	/**
	 * Arrays live in their own map. put(k, String[]) and put(k, String) with the same key never
	 * overwrite each other.
	 */
	public String[] getArray(String key) {
		return (String[]) arrayItems.get(key);
	}

	/**
	 * Only "true" in any letter case reads as true. For example, "TRUE" gives true, and "yes" or
	 * "1" give false.
	 */
	public boolean getBoolean(String key) {
		// A missing key reads as false.
		return Boolean.valueOf((String) items.get(key)).booleanValue();
	}

	/**
	 * All four numeric getters work the same way. A missing key throws with the message below.
	 * Text the wrapper constructor cannot parse also throws NumberFormatException. For example,
	 * getInt reads "12" as 12 but throws on "1.5".
	 */
	public double getDouble(String key) throws NumberFormatException {
		String setting = (String) items.get(key);
		if (setting == null) {
			throw new NumberFormatException("There is no setting associated with the key \"" + key + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new Double(setting).doubleValue();
	}

	public float getFloat(String key) throws NumberFormatException {
		String setting = (String) items.get(key);
		if (setting == null) {
			throw new NumberFormatException("There is no setting associated with the key \"" + key + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new Float(setting).floatValue();
	}

	public int getInt(String key) throws NumberFormatException {
		String setting = (String) items.get(key);
		if (setting == null) {
			throw new NumberFormatException("There is no setting associated with the key \"" + key + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new Integer(setting).intValue();
	}

	public long getLong(String key) throws NumberFormatException {
		String setting = (String) items.get(key);
		if (setting == null) {
			throw new NumberFormatException("There is no setting associated with the key \"" + key + "\""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new Long(setting).longValue();
	}

	public String getName() {
		return name;
	}

	public IProjectDialogSettings getSection(String sectionName) {
		return (IProjectDialogSettings) sections.get(sectionName);
	}

	public IProjectDialogSettings[] getSections() {
		return (IProjectDialogSettings[]) sections.values().toArray(new IProjectDialogSettings[0]);
	}

	public void put(String key, String[] value) {
		arrayItems.put(key, value);
	}

	/**
	 * Numbers and booleans are kept as their String.valueOf text. For example, put("N", 3) stores
	 * "3", which getInt reads back as 3.
	 */
	public void put(String key, double value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, float value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, int value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, long value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, String value) {
		items.put(key, value);
	}

	public void put(String key, boolean value) {
		put(key, String.valueOf(value));
	}

	/**
	 * XMLファイルから設定を読み込みます.
	 * @param fileName ファイル名
	 * @throws IOException 読込みまたは解析に失敗した場合
	 */
	public void load(String fileName) throws IOException {
		// Decoded as UTF-8 to match save. The reader is closed even when parsing fails.
		FileInputStream stream = new FileInputStream(fileName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8")); //$NON-NLS-1$
		try {
			load(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * XMLから設定を読み込みます. 読み込んだ内容は、この設定の内容を置き換えます.
	 * @param reader リーダー
	 * @throws IOException 読込みまたは解析に失敗した場合
	 */
	public void load(Reader reader) throws IOException {
		Document document = null;
		try {
			// Parser setup and syntax errors become an IOException that carries only the message.
			// Callers then handle a single exception type.
			DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			document = parser.parse(new InputSource(reader));
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		} catch (SAXException e) {
			throw new IOException(e.getMessage());
		}
		load(document.getDocumentElement());
	}

	/**
	 * セクションの要素から内容を読み込みます.
	 */
	private void load(Element root) {
		// A missing name attribute gives "". Clearing the maps first makes load replace the
		// content rather than merge into it.
		name = root.getAttribute(TAG_NAME);
		items.clear();
		arrayItems.clear();
		sections.clear();

		NodeList list = root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			// Text, whitespace and comment nodes between elements are skipped.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) node;
			String tag = child.getTagName();
			if (TAG_ITEM.equals(tag)) {
				// If an item key repeats, the later one wins.
				items.put(child.getAttribute(TAG_KEY), child.getAttribute(TAG_VALUE));
			} else if (TAG_LIST.equals(tag)) {
				List values = new ArrayList();
				// getElementsByTagName matches item elements at any depth below the list, not only
				// its direct children.
				NodeList children = child.getElementsByTagName(TAG_ITEM);
				for (int j = 0; j < children.getLength(); j++) {
					values.add(((Element) children.item(j)).getAttribute(TAG_VALUE));
				}
				arrayItems.put(child.getAttribute(TAG_KEY), values.toArray(new String[0]));
			} else if (TAG_SECTION.equals(tag)) {
				// The placeholder name is replaced by the child's own name attribute when
				// section.load runs. A repeated section name keeps only the last one.
				ProjectDialogSettings section = new ProjectDialogSettings("NoName"); //$NON-NLS-1$
				section.load(child);
				addSection(section);
			}
		}
	}

	/**
	 * XMLファイルへ設定を保存します.
	 * @param fileName ファイル名
	 * @throws IOException 書込みに失敗した場合
	 */
	public void save(String fileName) throws IOException {
		// The writer is closed in the finally block, which also closes the stream under it.
		FileOutputStream stream = new FileOutputStream(fileName);
		Writer writer = new BufferedWriter(new OutputStreamWriter(stream, "utf-8")); //$NON-NLS-1$
		try {
			save(writer);
		} finally {
			writer.close();
		}
	}

	/**
	 * XMLで設定を書き出します.
	 * @param writer ライター
	 * @throws IOException 書込みに失敗した場合
	 */
	public void save(Writer writer) throws IOException {
		// The whole tree is built in memory first. Nothing reaches the writer until it is
		// complete. Closing the writer is left to the caller.
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		save(buf, ""); //$NON-NLS-1$
		writer.write(buf.toString());
		writer.flush();
	}

	/**
	 * このセクションと子セクションを字下げしてバッファへ書き出します.
	 */
	private void save(StringBuffer buf, String indent) {
		// A section named "S" at the top level writes the line <section name="S">. Its contents
		// are indented one tab more.
		buf.append(indent).append("<" + TAG_SECTION + " " + TAG_NAME + "=\"").append(escape(name)).append("\">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		String inner = indent + "\t"; //$NON-NLS-1$

		for (Iterator i = items.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String value = (String) entry.getValue();
			// A null value is written as no item, so it reads back as null.
			if (value == null) {
				continue;
			}
			buf.append(inner).append("<" + TAG_ITEM + " " + TAG_KEY + "=\"").append(escape((String) entry.getKey())) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.append("\" " + TAG_VALUE + "=\"").append(escape(value)).append("\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		for (Iterator i = arrayItems.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String[] values = (String[]) entry.getValue();
			// A null array writes no list, so getArray gives null after a reload. A null element
			// inside an array is written as "", so it reads back as "".
			if (values == null) {
				continue;
			}
			buf.append(inner).append("<" + TAG_LIST + " " + TAG_KEY + "=\"").append(escape((String) entry.getKey())).append("\">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			for (int j = 0; j < values.length; j++) {
				buf.append(inner).append("\t<" + TAG_ITEM + " " + TAG_VALUE + "=\"").append(escape(values[j] == null ? "" : values[j])).append("\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			buf.append(inner).append("</" + TAG_LIST + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Child sections are written after the items and lists, one tab deeper than this section's
		// contents.
		for (Iterator i = sections.values().iterator(); i.hasNext();) {
			((ProjectDialogSettings) i.next()).save(buf, inner);
		}
		buf.append(indent).append("</" + TAG_SECTION + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * XMLの属性値として書けるように特殊文字を置き換えます.
	 */
	private static String escape(String text) {
		// Escapes the characters that would end or break a double-quoted attribute. Tab, newline
		// and carriage return become character references, because an XML parser turns raw ones
		// into spaces. For example, a"b<c becomes a&quot;b&lt;c. The apostrophe is left as is,
		// since every attribute is written in double quotes.
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				buf.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				buf.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				buf.append("&gt;"); //$NON-NLS-1$
				break;
			case '"':
				buf.append("&quot;"); //$NON-NLS-1$
				break;
			case '\n':
				buf.append("&#10;"); //$NON-NLS-1$
				break;
			case '\r':
				buf.append("&#13;"); //$NON-NLS-1$
				break;
			case '\t':
				buf.append("&#9;"); //$NON-NLS-1$
				break;
			default:
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
