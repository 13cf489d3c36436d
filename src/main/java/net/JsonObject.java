/*
 * A small JSON tree in which every node is a JsonObject whose type decides whether value or
 * children matter. Writers such as put and add switch a node's type on first use and discard
 * content of the old type; readers answer null, 0 or "" instead of throwing. Parser builds a
 * detached tree that parse copies into this node only after the whole text was read, and write
 * walks the tree back to text. Members keep insertion order and are found by linear search.
 */
package net;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import util.Base64Util;

/**
 * A JSON value: an object, an array or a plain value (string, number, boolean, null). An object's
 * members are child values that carry their name; an array's elements are children without one.
 * A fresh node has no type yet: put makes it an object, add makes it an array. Getters by name
 * or index return the child node; getInt/getString read a child's plain value and answer 0 or ""
 * when it is missing. parse and toString read and write JSON text.
 */
public class JsonObject {
  public static final int NULL = 0;
  public static final int BOOLEAN = 1;
  public static final int NUMBER = 2;
  public static final int STRING = 3;
  public static final int ARRAY = 10;
  public static final int OBJECT = 11;

  /**
   * One of the constants above; it decides which of value and children write and asString use.
   */
  int type;
  /**
   * Set on object members only; elements keep null, and a nameless child inside an object is
   * written with an empty key.
   */
  String name;
  /** Boolean, Long, Double or String for plain values. */
  Object value;
  /**
   * parse moves the parsed children in by reference.
   */
  final Vector<JsonObject> children = new Vector<JsonObject>();

  public JsonObject() {
    this(NULL, null, null);
  }

  /** A node of the given type; name is its member name inside an object, value its plain value. */
  public JsonObject(int type, String name, Object value) {
    this.type = type;
    this.name = name;
    this.value = value;
  }

  public static JsonObject create() {
    return new JsonObject();
  }

  public static JsonObject newInstance() {
    return create();
  }

  // ---- reading

  public JsonObject get(String key) {
    // Arrays and plain values have no members and answer null. The lookup returns the first member
    // with that name, and a null key throws NullPointerException.
    if (type != OBJECT) {
      return null;
    }
    for (int i = 0; i < children.size(); i++) {
      JsonObject c = children.elementAt(i);
      if (key.equals(c.name)) {
        return c;
      }
    }
    return null;
  }

  public JsonObject getObject(String key) {
    return get(key);
  }

  /** The index-th element of an array, or member of an object; null when out of range. */
  public JsonObject get(int index) {
    // Also works on objects, in member order; plain values have no children and always answer
    // null.
    return index >= 0 && index < children.size() ? children.elementAt(index) : null;
  }

  public JsonObject getAt(int index) {
    return get(index);
  }

  public int size() {
    return children.size();
  }

  public int getInt(String key) {
    JsonObject c = get(key);
    // A missing member gives 0; a present one goes through asLong, so "12" gives 12 and an object
    // or array gives 0.
    return c == null ? 0 : (int) c.asLong();
  }

  public int getInt(int index) {
    JsonObject c = get(index);
    return c == null ? 0 : (int) c.asLong();
  }

  public String getString(String key) {
    JsonObject c = get(key);
    // A missing member gives ""; JSON null also gives "" because its value is null, and an array
    // or object comes back as its JSON text.
    return c == null ? "" : c.asString();
  }

  public String getString(int index) {
    JsonObject c = get(index);
    return c == null ? "" : c.asString();
  }

  /** The bytes of a Base64 string member; null when it is missing. */
  public byte[] getBytes(String key) {
    JsonObject c = get(key);
    // JSON null counts as missing; any other type is decoded from its text form.
    if (c == null || c.type == NULL) {
      return null;
    }
    return Base64Util.decode(c.asString());
  }

  /** count children from index from, as plain values (JsonObject for arrays and objects). */
  public Vector getVector(int from, int count) {
    Vector result = new Vector();
    // Stops at the end of children, so a count past it yields fewer items and a negative count
    // none; from 1, count 5 on three children gives two.
    for (int i = from; i < from + count && i < children.size(); i++) {
      JsonObject c = children.elementAt(i);
      result.addElement(c.type == ARRAY || c.type == OBJECT ? c : c.value);
    }
    return result;
  }

  /** The plain value as a number; numeric strings are read, true is 1, anything else 0. */
  public long asLong() {
    // Double is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Strings are tried as an
    // integer, then as a decimal: "3.9" gives 3 and "abc" gives 0.
    if (value instanceof Long) {
      return ((Long) value).longValue();
    }
    if (value instanceof Double) {
      return ((Double) value).longValue();
    }
    if (value instanceof Boolean) {
      return ((Boolean) value).booleanValue() ? 1L : 0L;
    }
    if (value instanceof String) {
      try {
        return Long.parseLong(((String) value).trim());
      } catch (NumberFormatException e) {
        try {
          return (long) Double.parseDouble(((String) value).trim());
        } catch (NumberFormatException e2) {
          return 0L;
        }
      }
    }
    return 0L;
  }

  String asString() {
    // Containers render as their JSON text; plain values go through String.valueOf, so 5 gives "5"
    // and true gives "true".
    if (type == ARRAY || type == OBJECT) {
      return toString();
    }
    return value == null ? "" : String.valueOf(value);
  }

  // ---- writing

  /** Sets or replaces a member; the node becomes an object. */
  public void put(String key, String value) {
    member(key, STRING, value);
  }

  public void putString(String key, String value) {
    put(key, value);
  }

  public void putLong(String key, long value) {
    member(key, NUMBER, Long.valueOf(value));
  }

  /** A new empty object stored under key. */
  public JsonObject addObject(String key) {
    return member(key, OBJECT, null);
  }

  JsonObject member(String key, int memberType, Object memberValue) {
    // Putting into a non-object turns it into an object and drops its old children, so an array
    // loses all its elements here.
    if (type != OBJECT) {
      type = OBJECT;
      children.removeAllElements();
    }
    // An existing member keeps its position and is retyped in place, losing any children it had; a
    // new member goes at the end.
    JsonObject c = get(key);
    if (c == null) {
      c = new JsonObject(memberType, key, memberValue);
      children.addElement(c);
    } else {
      c.type = memberType;
      c.value = memberValue;
      c.children.removeAllElements();
    }
    // put(key, null) stores a JSON null rather than a string, and write emits it as null.
    if (memberValue == null && memberType == STRING) {
      c.type = NULL;
    }
    return c;
  }

  /** Appends a child: an element, or a member when this is an object and the child has a name. */
  public void add(JsonObject child) {
    // A plain value first becomes an empty array. An object stays an object and takes the child as
    // a member, named or not, with no check for a duplicate name.
    if (type != OBJECT && type != ARRAY) {
      type = ARRAY;
      value = null;
    }
    children.addElement(child);
  }

  public void remove(JsonObject child) {
    children.removeElement(child);
  }

  public void setString(String s) {
    // A null string makes the node JSON null.
    type = s == null ? NULL : STRING;
    value = s;
    children.removeAllElements();
  }

  public void setInt(int v) {
    type = NUMBER;
    value = Long.valueOf(v);
    children.removeAllElements();
  }

  // ---- JSON text

  /** Replaces this node's content with the JSON in data (UTF-8). */
  public void parse(byte[] data) throws JsonException {
    try {
      parse(new String(data, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new JsonException(e.getMessage());
    }
  }

  public void parse(String text) throws JsonException {
    Parser p = new Parser(text);
    JsonObject v = p.value();
    p.skipSpace();
    // The whole text must be one value: "{} x" fails here once the object is read, with "trailing
    // text at 3".
    if (p.pos < text.length()) {
      throw new JsonException("trailing text at " + p.pos);
    }
    // Only now does this node change, so any JsonException above leaves it as it was; name is
    // kept, so a member parsed in place stays a member.
    type = v.type;
    value = v.value;
    children.removeAllElements();
    children.addAll(v.children);
  }

  public byte[] toBytes() {
    try {
      return toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      return toString().getBytes();
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    write(sb);
    return sb.toString();
  }

  void write(StringBuilder sb) {
    // NULL and any other type fall to the default and print null.
    switch (type) {
      case OBJECT:
        sb.append('{');
        for (int i = 0; i < children.size(); i++) {
          if (i > 0) {
            sb.append(',');
          }
          JsonObject c = children.elementAt(i);
          // Nameless children of an object get an empty key, so the output still parses.
          quote(sb, c.name == null ? "" : c.name);
          sb.append(':');
          c.write(sb);
        }
        sb.append('}');
        break;
      case ARRAY:
        sb.append('[');
        for (int i = 0; i < children.size(); i++) {
          if (i > 0) {
            sb.append(',');
          }
          children.elementAt(i).write(sb);
        }
        sb.append(']');
        break;
      case STRING:
        quote(sb, String.valueOf(value));
        break;
      case NUMBER:
      case BOOLEAN:
        // A Long prints as digits and a Double in Java's format, for example 2.0 or 1.0E10.
        sb.append(value);
        break;
      default:
        sb.append("null");
    }
  }

  static void quote(StringBuilder sb, String s) {
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"':
          sb.append("\\\"");
          break;
        case '\\':
          sb.append("\\\\");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\t':
          sb.append("\\t");
          break;
        default:
          if (c < ' ') {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    sb.append('"');
  }

  /** Thrown by parse on text that is not JSON (unchecked). */
  public static class JsonException extends IllegalArgumentException {
    public JsonException(String message) {
      super(message);
    }
  }

  static class Parser {
    final String s;
    /**
     * Index of the next unread character; every method moves it past what it consumed, and error
     * reports it.
     */
    int pos = 0;

    Parser(String s) {
      this.s = s;
    }

    void skipSpace() {
      while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
        pos++;
      }
    }

    JsonException error(String what) {
      return new JsonException(what + " at " + pos);
    }

    /**
     * Dispatches on the first non-space character; anything that is not an object, array, string
     * or literal is tried as a number, so stray text such as x ends in "bad value".
     */
    JsonObject value() throws JsonException {
      skipSpace();
      if (pos >= s.length()) {
        throw error("unexpected end");
      }
      char c = s.charAt(pos);
      if (c == '{') {
        pos++;
        JsonObject o = new JsonObject(OBJECT, null, null);
        skipSpace();
        // The empty object is handled first so the member loop can require a quoted name, which
        // rejects a trailing comma as in {"a":1,}.
        if (pos < s.length() && s.charAt(pos) == '}') {
          pos++;
          return o;
        }
        while (true) {
          skipSpace();
          if (pos >= s.length() || s.charAt(pos) != '"') {
            throw error("member name expected");
          }
          String key = string();
          skipSpace();
          expect(':');
          JsonObject v = value();
          // Duplicate names are kept as separate members, and get later finds the first.
          v.name = key;
          o.children.addElement(v);
          skipSpace();
          if (pos < s.length() && s.charAt(pos) == ',') {
            pos++;
            continue;
          }
          expect('}');
          return o;
        }
      }
      if (c == '[') {
        pos++;
        JsonObject a = new JsonObject(ARRAY, null, null);
        skipSpace();
        // A trailing comma in an array, as in [1,], reaches number() with empty text and fails as
        // bad value.
        if (pos < s.length() && s.charAt(pos) == ']') {
          pos++;
          return a;
        }
        while (true) {
          a.children.addElement(value());
          skipSpace();
          if (pos < s.length() && s.charAt(pos) == ',') {
            pos++;
            continue;
          }
          expect(']');
          return a;
        }
      }
      if (c == '"') {
        return new JsonObject(STRING, null, string());
      }
      // Literals match by prefix only: truefalse reads true and leaves false as trailing text.
      if (s.startsWith("true", pos)) {
        pos += 4;
        return new JsonObject(BOOLEAN, null, Boolean.TRUE);
      }
      if (s.startsWith("false", pos)) {
        pos += 5;
        return new JsonObject(BOOLEAN, null, Boolean.FALSE);
      }
      if (s.startsWith("null", pos)) {
        pos += 4;
        return new JsonObject(NULL, null, null);
      }
      return number();
    }

    void expect(char c) throws JsonException {
      if (pos >= s.length() || s.charAt(pos) != c) {
        throw error("'" + c + "' expected");
      }
      pos++;
    }

    String string() throws JsonException {
      // Called with pos on the opening quote, which is skipped here.
      pos++;
      StringBuilder sb = new StringBuilder();
      while (pos < s.length()) {
        char c = s.charAt(pos++);
        if (c == '"') {
          return sb.toString();
        }
        if (c != '\\') {
          sb.append(c);
          continue;
        }
        // A backslash as the last character ends the loop and is reported as an unterminated
        // string.
        if (pos >= s.length()) {
          break;
        }
        char e = s.charAt(pos++);
        switch (e) {
          case 'b':
            sb.append('\b');
            break;
          case 'f':
            sb.append('\f');
            break;
          case 'n':
            sb.append('\n');
            break;
          case 'r':
            sb.append('\r');
            break;
          case 't':
            sb.append('\t');
            break;
          case 'u':
            if (pos + 4 > s.length()) {
              throw error("bad escape");
            }
            try {
              // Four hex digits give one UTF-16 unit, so a surrogate pair arrives as two escapes
              // and is rebuilt by appending both.
              sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
            } catch (NumberFormatException ex) {
              throw error("bad escape");
            }
            pos += 4;
            break;
          default:
            // Any other escaped character stands for itself, which covers \", \\ and \/.
            sb.append(e);
        }
      }
      throw error("unterminated string");
    }

    JsonObject number() throws JsonException {
      int start = pos;
      boolean decimal = false;
      while (pos < s.length()) {
        char c = s.charAt(pos);
        // Digits, signs, points and exponents are collected in any order and Long.valueOf or
        // Double.valueOf judges the result: -12 becomes a Long, 1.5e3 the Double 1500.0, and 1-2
        // fails as bad value.
        if (c >= '0' && c <= '9' || c == '-' || c == '+') {
          pos++;
        } else if (c == '.' || c == 'e' || c == 'E') {
          decimal = true;
          pos++;
        } else {
          break;
        }
      }
      String t = s.substring(start, pos);
      try {
        // Integers beyond the long range fail as bad value instead of becoming a Double.
        if (!decimal) {
          return new JsonObject(NUMBER, null, Long.valueOf(t));
        }
        return new JsonObject(NUMBER, null, Double.valueOf(t));
      } catch (NumberFormatException e) {
        throw error("bad value");
      }
    }
  }
}
