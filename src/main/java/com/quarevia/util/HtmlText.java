package com.quarevia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the HTML of licence manager messages into plain text for dialogs.
 */
public class HtmlText {
  private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

  private HtmlText() {}

  /**
   * Drops the tags, breaks lines at &lt;br&gt; and at the ends of blocks, and decodes the common
   * entities.
   * 
   * @param html
   *            the text, may be null
   * @return the plain text, "" for null
   */
  public static String toPlainText(String html) {
    if (html == null) return "";
    String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "")
        .replaceAll("(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6])\\s*>", "\n")
        .replaceAll("<[^>]*>", "");
    text = decodeEntities(text)
        .replace('\u00a0', ' ')
        .replaceAll("[ \\t\\x0B\\f\\r]+", " ")
        .replaceAll(" *\n *", "\n")
        .replaceAll("\n{3,}", "\n\n");
    return text.trim();
  }

  private static String decodeEntities(String text) {
    Matcher m = ENTITY.matcher(text);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String entity = m.group(1);
      String decoded;
      try {
        decoded = entity.startsWith("#x") || entity.startsWith("#X")
            ? new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)))
            : entity.startsWith("#") ? new String(Character.toChars(Integer.parseInt(entity.substring(1))))
            : named(entity);
      } catch (IllegalArgumentException ex) {
        decoded = null;
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(decoded != null ? decoded : m.group()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private static String named(String entity) {
    switch (entity) {
      case "amp": return "&";
      case "lt": return "<";
      case "gt": return ">";
      case "quot": return "\"";
      case "apos": return "'";
      case "nbsp": return " ";
      default: return null;
    }
  }
}
