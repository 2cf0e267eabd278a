package com.almworks.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Inverts a search regex and the replacement that turns its match into a URL. The inverted pattern
 * matches such URLs, quoting the replacement's literal text and putting each referenced group's
 * regex in place of its $n. The inverted replacement turns a matched URL back into a text that the
 * search regex matches (the visual id): the search regex's literals, referenced groups as $k,
 * one space for optional whitespace between words, nothing for optional or zero-width parts, and
 * the first branch of an alternation that holds no referenced group.
 * <p>
 * Example: "bug\s*#?(\d+)" and "http://host/show_bug.cgi?id=$1" give
 * "\Qhttp://host/show_bug.cgi?id=\E(\d+)" and "bug $1".
 */
public class PatternInversion {
  private static final int TERM_LITERAL = 0;
  private static final int TERM_SPACE = 1;
  private static final int TERM_CLASS = 2;
  private static final int TERM_ZERO_WIDTH = 3;
  private static final int TERM_GROUP = 4;

  private final String mySearch;
  private final String myReplacement;
  private String myInvertedPattern;
  private String myInvertedReplacement;

  private int myPos;
  /**
   * The search regex as it is read, with every capturing group made non-capturing, so a group's
   * regex can stand inside the inverted pattern without shifting its group numbers.
   */
  private final StringBuilder myRewritten = new StringBuilder();
  private final Map<Integer, Group> myGroups = new HashMap<Integer, Group>();
  private int myGroupCount;
  /**
   * Search group number to its group number in the inverted pattern.
   */
  private final Map<Integer, Integer> myInvertedGroups = new HashMap<Integer, Integer>();
  private final Set<Integer> myEmittedGroups = new HashSet<Integer>();
  private final StringBuilder myVisual = new StringBuilder();
  private boolean myPendingSpace;
  private boolean myLastWasWord;
  private boolean myLastWasGroup;

  public PatternInversion(String searchRegex, String urlReplacement) {
    mySearch = searchRegex == null ? "" : searchRegex;
    myReplacement = urlReplacement == null ? "" : urlReplacement;
  }

  public void invert() throws InversionImpossibleException {
    if (mySearch.length() == 0 || myReplacement.length() == 0)
      throw new InversionImpossibleException("nothing to invert");
    int groupCount;
    try {
      groupCount = Pattern.compile(mySearch).matcher("").groupCount();
    } catch (PatternSyntaxException e) {
      throw new InversionImpossibleException(e.getMessage());
    }
    Group root = new Group(0);
    parseBranches(root);
    if (myPos < mySearch.length() || myGroupCount != groupCount)
      throw new InversionImpossibleException("unbalanced or unknown groups in " + mySearch);
    root.end = myRewritten.length();
    myGroups.put(0, root);
    myInvertedPattern = invertReplacement();
    Integer whole = myInvertedGroups.get(0);
    if (whole != null) {
      myInvertedReplacement = "$" + whole;
    } else {
      Term rootTerm = new Term(TERM_GROUP);
      rootTerm.group = root;
      generate(rootTerm);
      if (!myEmittedGroups.containsAll(myInvertedGroups.keySet()))
        throw new InversionImpossibleException("a referenced group cannot be given back in " + mySearch);
      myInvertedReplacement = myVisual.toString();
    }
  }

  public String getInvertedPattern() {
    return myInvertedPattern;
  }

  public String getInvertedReplacement() {
    return myInvertedReplacement;
  }

  /**
   * Reads the replacement as Matcher.appendReplacement does: \x is a literal x, $n a group, where
   * further digits join n while the group exists.
   */
  private String invertReplacement() throws InversionImpossibleException {
    StringBuilder pattern = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    int length = myReplacement.length();
    for (int i = 0; i < length; i++) {
      char c = myReplacement.charAt(i);
      if (c == '\\') {
        if (++i == length)
          throw new InversionImpossibleException("trailing backslash in " + myReplacement);
        literal.append(myReplacement.charAt(i));
      } else if (c == '$') {
        if (++i == length || !Character.isDigit(myReplacement.charAt(i)))
          throw new InversionImpossibleException("bad group reference in " + myReplacement);
        int number = myReplacement.charAt(i) - '0';
        while (i + 1 < length && Character.isDigit(myReplacement.charAt(i + 1)) &&
          number * 10 + myReplacement.charAt(i + 1) - '0' <= myGroupCount)
          number = number * 10 + myReplacement.charAt(++i) - '0';
        if (number > myGroupCount)
          throw new InversionImpossibleException("no group " + number + " in " + mySearch);
        if (literal.length() > 0)
          pattern.append(Pattern.quote(literal.toString()));
        literal.setLength(0);
        Integer inverted = myInvertedGroups.get(number);
        if (inverted != null) {
          pattern.append('\\').append(inverted);
        } else {
          myInvertedGroups.put(number, myInvertedGroups.size() + 1);
          Group group = myGroups.get(number);
          pattern.append('(').append(myRewritten, group.start, group.end).append(')');
        }
      } else {
        literal.append(c);
      }
    }
    if (literal.length() > 0)
      pattern.append(Pattern.quote(literal.toString()));
    return pattern.toString();
  }

  private void generate(Term term) throws InversionImpossibleException {
    boolean referenced = containsReference(term);
    if (term.kind == TERM_ZERO_WIDTH || term.max == 0 && !referenced)
      return;
    if (term.min == 0 && !referenced) {
      if (term.kind == TERM_SPACE)
        myPendingSpace = true;
      return;
    }
    if (referenced && (term.min > 1 || term.max == 0))
      throw new InversionImpossibleException("a referenced group is repeated in " + mySearch);
    for (int i = 0; i < Math.max(1, term.min); i++) {
      if (term.kind == TERM_LITERAL || term.kind == TERM_SPACE) {
        emit(term.ch);
      } else if (term.kind == TERM_CLASS) {
        throw new InversionImpossibleException("a character class outside referenced groups in " + mySearch);
      } else if (myInvertedGroups.containsKey(term.group.number) && term.group.number != 0) {
        flushSpace(true);
        myVisual.append('$').append(myInvertedGroups.get(term.group.number));
        myEmittedGroups.add(term.group.number);
        myLastWasWord = true;
        myLastWasGroup = true;
      } else {
        if (referenced && term.group.branches.size() > 1)
          throw new InversionImpossibleException("an alternation holds a referenced group in " + mySearch);
        for (Term inner : term.group.branches.get(0))
          generate(inner);
      }
    }
  }

  private void emit(char c) {
    boolean word = Character.isLetterOrDigit(c);
    flushSpace(word);
    // a digit right after $k would join the group number
    if (c == '\\' || c == '$' || Character.isDigit(c) && myLastWasGroup)
      myVisual.append('\\');
    myVisual.append(c);
    myLastWasWord = word;
    myLastWasGroup = false;
  }

  private void flushSpace(boolean wordNext) {
    if (myPendingSpace && wordNext && myLastWasWord)
      emit(' ');
    myPendingSpace = false;
  }

  private boolean containsReference(Term term) {
    if (term.kind != TERM_GROUP)
      return false;
    if (term.group.number != 0 && myInvertedGroups.containsKey(term.group.number))
      return true;
    for (List<Term> branch : term.group.branches)
      for (Term inner : branch)
        if (containsReference(inner))
          return true;
    return false;
  }

  private void parseBranches(Group group) throws InversionImpossibleException {
    List<Term> branch = new ArrayList<Term>();
    group.branches.add(branch);
    while (myPos < mySearch.length() && mySearch.charAt(myPos) != ')') {
      if (mySearch.charAt(myPos) == '|') {
        take();
        branch = new ArrayList<Term>();
        group.branches.add(branch);
      } else {
        Term term = parseAtom(branch);
        if (term != null)
          parseQuantifier(term);
      }
    }
  }

  /**
   * Adds the next atom's terms to the branch and returns the one a quantifier would apply to.
   */
  private Term parseAtom(List<Term> branch) throws InversionImpossibleException {
    char c = mySearch.charAt(myPos);
    if (c == '(')
      return add(branch, parseGroup());
    take();
    if (c == '[') {
      for (int depth = 1; depth > 0;) {
        if (myPos >= mySearch.length())
          throw new InversionImpossibleException("unclosed class in " + mySearch);
        char d = take();
        if (d == '\\')
          take();
        else if (d == '[')
          depth++;
        else if (d == ']')
          depth--;
      }
      return add(branch, new Term(TERM_CLASS));
    }
    if (c == '.')
      return add(branch, new Term(TERM_CLASS));
    if (c == '^' || c == '$')
      return add(branch, new Term(TERM_ZERO_WIDTH));
    if (c == '\\')
      return parseEscape(branch);
    if ("?*+{}|)".indexOf(c) >= 0)
      throw new InversionImpossibleException("misplaced '" + c + "' in " + mySearch);
    return add(branch, literal(c));
  }

  private Term parseEscape(List<Term> branch) throws InversionImpossibleException {
    if (myPos >= mySearch.length())
      throw new InversionImpossibleException("trailing backslash in " + mySearch);
    char c = take();
    if (c == 'Q') {
      int end = mySearch.indexOf("\\E", myPos);
      if (end < 0)
        end = mySearch.length();
      Term last = null;
      while (myPos < end)
        last = add(branch, literal(take()));
      if (myPos < mySearch.length()) {
        take();
        take();
      }
      return last;
    }
    if (c == 's')
      return add(branch, new Term(TERM_SPACE, ' '));
    if ("dDwWSvVhH".indexOf(c) >= 0)
      return add(branch, new Term(TERM_CLASS));
    if (c == 'p' || c == 'P') {
      if (myPos < mySearch.length() && mySearch.charAt(myPos) == '{')
        while (take() != '}');
      return add(branch, new Term(TERM_CLASS));
    }
    if ("bBAzZG".indexOf(c) >= 0)
      return add(branch, new Term(TERM_ZERO_WIDTH));
    int control = "tnrfae".indexOf(c);
    if (control >= 0)
      return add(branch, literal("\t\n\r\f\u0007\u001b".charAt(control)));
    if ((c == 'x' || c == 'u') && !mySearch.startsWith("{", myPos)) {
      int digits = c == 'x' ? 2 : 4;
      String hex = mySearch.substring(myPos, Math.min(mySearch.length(), myPos + digits));
      for (int i = 0; i < digits; i++)
        take();
      return add(branch, literal((char) Integer.parseInt(hex, 16)));
    }
    if (Character.isLetterOrDigit(c))
      throw new InversionImpossibleException("unsupported escape \\" + c + " in " + mySearch);
    return add(branch, literal(c));
  }

  private Term parseGroup() throws InversionImpossibleException {
    myPos++;
    int number = 0;
    boolean zeroWidth = false;
    if (mySearch.startsWith("?:", myPos) || mySearch.startsWith("?>", myPos)) {
      myRewritten.append('(');
      take();
      take();
    } else if (mySearch.startsWith("?=", myPos) || mySearch.startsWith("?!", myPos) ||
      mySearch.startsWith("?<=", myPos) || mySearch.startsWith("?<!", myPos)) {
      myRewritten.append('(');
      for (int i = mySearch.charAt(myPos + 1) == '<' ? 3 : 2; i > 0; i--)
        take();
      zeroWidth = true;
    } else if (mySearch.startsWith("?<", myPos)) {
      number = ++myGroupCount;
      myPos = mySearch.indexOf('>', myPos) + 1;
      myRewritten.append("(?:");
    } else if (mySearch.startsWith("?", myPos)) {
      throw new InversionImpossibleException("unsupported group construct in " + mySearch);
    } else {
      number = ++myGroupCount;
      myRewritten.append("(?:");
    }
    Group group = new Group(number);
    group.start = myRewritten.length();
    parseBranches(group);
    if (myPos >= mySearch.length())
      throw new InversionImpossibleException("unclosed group in " + mySearch);
    group.end = myRewritten.length();
    take();
    if (number > 0)
      myGroups.put(number, group);
    Term term = new Term(zeroWidth ? TERM_ZERO_WIDTH : TERM_GROUP);
    term.group = group;
    return term;
  }

  private void parseQuantifier(Term term) throws InversionImpossibleException {
    if (myPos >= mySearch.length())
      return;
    char c = mySearch.charAt(myPos);
    if (c == '?' || c == '*' || c == '+') {
      take();
      term.min = c == '+' ? 1 : 0;
      term.max = c == '?' ? 1 : Integer.MAX_VALUE;
    } else if (c == '{') {
      int close = mySearch.indexOf('}', myPos);
      if (close < 0)
        throw new InversionImpossibleException("unclosed quantifier in " + mySearch);
      String[] bounds = mySearch.substring(myPos + 1, close).split(",", -1);
      try {
        term.min = Integer.parseInt(bounds[0].trim());
        term.max = bounds.length == 1 ? term.min :
          bounds[1].trim().length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(bounds[1].trim());
      } catch (NumberFormatException e) {
        throw new InversionImpossibleException("bad quantifier in " + mySearch);
      }
      while (myPos <= close)
        take();
    } else {
      return;
    }
    // lazy and possessive forms match the same texts
    if (myPos < mySearch.length() && (mySearch.charAt(myPos) == '?' || mySearch.charAt(myPos) == '+'))
      take();
  }

  private char take() {
    char c = mySearch.charAt(myPos++);
    myRewritten.append(c);
    return c;
  }

  private static Term literal(char c) {
    return new Term(c == ' ' ? TERM_SPACE : TERM_LITERAL, c);
  }

  private static Term add(List<Term> branch, Term term) {
    branch.add(term);
    return term;
  }

  private static class Term {
    private final int kind;
    private final char ch;
    private Group group;
    private int min = 1;
    private int max = 1;

    private Term(int kind) {
      this(kind, '\0');
    }

    private Term(int kind, char ch) {
      this.kind = kind;
      this.ch = ch;
    }
  }

  private static class Group {
    private final int number;
    private final List<List<Term>> branches = new ArrayList<List<Term>>();
    private int start;
    private int end;

    private Group(int number) {
      this.number = number;
    }
  }

  public static class InversionImpossibleException extends Exception {
    public InversionImpossibleException(String message) {
      super(message);
    }
  }
}
