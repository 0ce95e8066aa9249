/*
 * Keeps an ini file as a list of its lines and edits single values in place. Lookups scan from a
 * bracketed section header up to the next header. Section names and keys match without regard to
 * case. text joins the lines with the newline style found in the input.
 */
package org.zalbenix.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/// Minimal ini reader and writer; lines it does not change are kept as they are.
final class IniFile
{
  private final List<String> lines;
  private final String newline;

  IniFile (String text)
  {
    // Any CRLF in the text makes every line CRLF on output. For example, "a\r\nb" gives "\r\n".
    newline = text.contains ("\r\n") ? "\r\n" : "\n";
    // The -1 limit keeps trailing empty strings. So "a\nb\n" splits into a, b and an empty string,
    // and the next step removes that empty string. Empty text gives an empty list.
    lines = new ArrayList<> (List.of (text.split ("\r?\n", -1)));
    if (!lines.isEmpty () && lines.get (lines.size () - 1).isEmpty ())
      lines.remove (lines.size () - 1);
  }

  String get (String section, String key)
  {
    int header = find (section);
    // A missing section gives -1, so the loop never runs and the result is null. The scan stops at
    // the next header.
    for (int i = header + 1; header >= 0 && i < lines.size () && !isSection (lines.get (i)); i++)
    {
      var line = lines.get (i);
      if (key.equalsIgnoreCase (key (line)))
        return line.substring (line.indexOf ('=') + 1).trim ();
    }
    return null;
  }

  String normalized (String section, String key)
  {
    var value = get (section, key);
    if (value == null)
      return null;
    var normalized = value.toLowerCase (Locale.ROOT);
    // Lowercases the value and maps "1" to "true" and "0" to "false", so both ways of writing a
    // flag compare equal.
    return normalized.equals ("1") ? "true" : normalized.equals ("0") ? "false" : normalized;
  }

  void set (String section, String key, String value)
  {
    int header = find (section);
    if (header < 0)
    {
      // A missing section is appended at the end, after one blank separator unless the last line
      // is already blank.
      if (!lines.isEmpty () && !lines.get (lines.size () - 1).isBlank ())
        lines.add ("");
      lines.add ("[" + section + "]");
      header = lines.size () - 1;
    }

    int insertAt = header + 1;
    for (int i = header + 1; i < lines.size () && !isSection (lines.get (i)); i++)
    {
      if (key.equalsIgnoreCase (key (lines.get (i))))
      {
        // The line is rewritten as key = value, using the caller's spelling of the key. The old
        // spacing and casing are dropped.
        lines.set (i, key + " = " + value);
        return;
      }
      // New keys go after the last non-blank line of the section. With lines [Video], A = 1, a
      // blank line, [Audio], setting B in Video puts it at index 2, before the blank line.
      if (!lines.get (i).isBlank ())
        insertAt = i + 1;
    }
    lines.add (insertAt, key + " = " + value);
  }

  /// Newline-terminated unless there are no lines.
  String text ()
  {
    return lines.isEmpty () ? "" : String.join (newline, lines) + newline;
  }

  private int find (String section)
  {
    for (int i = 0; i < lines.size (); i++)
      if (lines.get (i).trim ().equalsIgnoreCase ("[" + section + "]"))
        return i;
    return -1;
  }

  private static boolean isSection (String line)
  {
    // Any line starting with '[' after trimming ends the current section.
    return line.trim ().startsWith ("[");
  }

  private static String key (String line)
  {
    var trimmed = line.trim ();
    int equals = trimmed.indexOf ('=');
    // A line with no '=', a line starting with '=', and a ';' or '#' comment all have no key.
    if (equals <= 0 || trimmed.startsWith (";") || trimmed.startsWith ("#"))
      return null;
    return trimmed.substring (0, equals).trim ();
  }
}
