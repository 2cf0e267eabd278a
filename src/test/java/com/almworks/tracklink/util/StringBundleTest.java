/*
 * Scans every .java file under src/main/java for calls to StringBundle.get, showError and
 * SupportCode methods, and takes the string literals in their argument lists as keys. It adds the
 * keys the sources build by concatenation and asserts that each key has non-empty text. Keys read
 * by StringBundle.get with further arguments are filled with sample arguments that fit their
 * pattern's formats, and no '{' may remain in the result. An unknown key must give null.
 */
package com.almworks.tracklink.util;

import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.GenericKeys;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ChoiceFormat;
import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The bundle must hold every key the sources ask for: get() calls, the forms' SupportCode keys, and the keys built
 * by concatenation; and each key read with arguments must be a pattern those arguments can fill.
 */
public class StringBundleTest {
  /**
   * A match ends just past the opening parenthesis, which is where arguments() starts; group 1 is
   * the called name.
   */
  private static final Pattern CALL = Pattern.compile("(StringBundle\\.get|showError|SupportCode\\.\\w+)\\(");
  private static final Pattern LITERAL = Pattern.compile("\"([^\"]*)\"");

  @Test
  public void everyKeyTheCodeAsksForIsThere() throws IOException {
    Set<String> keys = new TreeSet<String>();
    Set<String> formatted = new TreeSet<String>();
    for (File file : sources(new File("src/main/java"), new ArrayList<File>())) {
      String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
      Matcher call = CALL.matcher(text);
      while (call.find()) {
        String args = arguments(text, call.end());
        if (args.contains("+"))
          continue; // a built key, listed below
        Matcher literal = LITERAL.matcher(args);
        while (literal.find()) {
          String key = literal.group(1);
          // Literals holding '/' and the literal "setText" are passed over and not taken as keys.
          if (key.contains("/") || key.equals("setText"))
            continue;
          keys.add(key);
          // A get call counts as formatted when a comma is left after the innermost parenthesised
          // groups are removed. For example, "k", count(x) becomes "k", and keeps its comma. Every
          // literal of such a call is added.
          if (call.group(1).equals("StringBundle.get") && args.replaceAll("\\([^()]*\\)", "").contains(","))
            formatted.add(key);
        }
      }
    }
    // Fifteen step keys: steps 1 to 5, each with header, description and footnote.
    for (int step = 1; step <= 5; step++) {
      keys.add("step" + step + ".header");
      keys.add("step" + step + ".description");
      keys.add("step" + step + ".footnote");
    }
    keys.add("Column." + GenericKeys.ID.getName());
    keys.add("Column." + GenericKeys.SUMMARY.getName());
    for (ArtifactInfoStatus status : ArtifactInfoStatus.values())
      keys.add("artifact.status." + status.getExternalName());
    keys.add("artifact.status.UNKNOWN");

    List<String> missing = new ArrayList<String>();
    for (String key : keys) {
      String value = StringBundle.get(key);
      // An empty text counts as missing, just as null does.
      if (value == null || value.length() == 0)
        missing.add(key);
    }
    // Comparing with an empty list makes a failure show every missing key at once.
    assertEquals("keys without text", new ArrayList<String>(), missing);
    // Without at least one formatted key, the check below would test nothing.
    assertFalse(formatted.isEmpty());
    for (String key : formatted) {
      // Sample arguments come from the key's own pattern; a '{' left in the text marks a
      // placeholder that was not filled.
      String text = StringBundle.get(key, sampleArguments(StringBundle.get(key)));
      assertFalse(key + " -> " + text, text.contains("{"));
    }
    assertNull(StringBundle.get("no.such.key"));
  }

  private static List<File> sources(File dir, List<File> result) {
    for (File file : dir.listFiles()) {
      if (file.isDirectory())
        sources(file, result);
      else if (file.getName().endsWith(".java"))
        result.add(file);
    }
    return result;
  }

  /** The text between the parenthesis before start and its closing one. */
  private static String arguments(String text, int start) {
    // Depth starts at 1 because start is just past the opening parenthesis, and parentheses inside
    // quotes are ignored. For "k", f(1)) the depth goes 1, 2, 1, 0 and the method returns "k",
    // f(1).
    int depth = 1;
    boolean quoted = false;
    for (int i = start; ; i++) {
      char c = text.charAt(i);
      if (c == '"')
        quoted = !quoted;
      else if (!quoted && c == '(')
        depth++;
      else if (!quoted && c == ')' && --depth == 0)
        return text.substring(start, i);
    }
  }

  /** A number where the pattern wants one, a date where it wants one, else a string. */
  private static Object[] sampleArguments(String pattern) {
    // One entry per argument index up to the highest used, null for a plain {n}.
    Format[] formats = new MessageFormat(pattern).getFormatsByArgumentIndex();
    // At least three arguments. "{0} of {1,number}" gives formats [null, NumberFormat] and the
    // arguments ["x", 2, "x"].
    Object[] args = new Object[Math.max(formats.length, 3)];
    for (int i = 0; i < args.length; i++) {
      Format format = i < formats.length ? formats[i] : null;
      args[i] = format instanceof ChoiceFormat || format instanceof NumberFormat ? (Object) 2
        : format instanceof DateFormat ? new Date() : "x";
    }
    return args;
  }
}
