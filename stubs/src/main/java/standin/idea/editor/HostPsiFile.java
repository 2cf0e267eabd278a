/*
 * Part of the stand-in IDE (it stands in for IntelliJ IDEA 6, which cannot be had here).
 * The PSI of a text file, by a plain lexer over its document: "//" and "#" comments to the line's end and
 * "/* ... * /" comments are PsiComments, a "/** ... * /" comment is one PsiDocToken, quoted strings are code, and the
 * code between comments is a plain element. Elements are made anew after each change of the document.
 */
package standin.idea.editor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.javadoc.PsiDocToken;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import standin.idea.Stubs;

/**
 * Splits the document into a flat run of code, comment and doc-comment elements, lexed again
 * whenever the document's stamp changes, where IDEA builds a full tree with the language's parser.
 */
public abstract class HostPsiFile extends UserDataHolderBase implements PsiFile {
  private final PsiManager myManager;
  private final VirtualFile myFile;
  private final Document myDocument;
  private long myStamp = -1;
  private PsiElement[] myElements;

  protected HostPsiFile(PsiManager manager, VirtualFile file, Document document) {
    myManager = manager;
    myFile = file;
    myDocument = document;
  }

  /** The elements of the current text, made again when the document has changed since. */
  public PsiElement[] getChildren() {
    if (myStamp != myDocument.getModificationStamp()) {
      myStamp = myDocument.getModificationStamp();
      myElements = lex(myDocument.getText());
    }
    return myElements;
  }

  private PsiElement[] lex(String text) {
    List<PsiElement> elements = new ArrayList<PsiElement>();
    int n = text.length();
    int code = 0;
    int i = 0;
    while (i < n) {
      char c = text.charAt(i);
      Class<? extends Element> kind = Comment.class;
      int end;
      if (c == '"' || c == '\'') {
        for (i++; i < n && text.charAt(i) != c && text.charAt(i) != '\n'; i++)
          if (text.charAt(i) == '\\')
            i++;
        i++;
        continue;
      } else if (c == '#' || text.startsWith("//", i)) {
        int newline = text.indexOf('\n', i);
        end = newline < 0 ? n : newline;
      } else if (text.startsWith("/*", i)) {
        int close = text.indexOf("*/", i + 2);
        end = close < 0 ? n : close + 2;
        if (text.startsWith("/**", i) && !text.startsWith("/**/", i))
          kind = DocToken.class;
      } else {
        i++;
        continue;
      }
      if (code < i)
        elements.add(Stubs.create(Element.class, this, code, i));
      elements.add(Stubs.create(kind, this, i, end));
      i = code = end;
    }
    if (code < n)
      elements.add(Stubs.create(Element.class, this, code, n));
    return elements.toArray(new PsiElement[elements.size()]);
  }

  /**
   * Returns a whole comment or code run, not the leaf token IDEA would return.
   */
  public PsiElement findElementAt(int offset) {
    for (PsiElement element : getChildren())
      if (element.getTextRange().getStartOffset() <= offset && offset < element.getTextRange().getEndOffset())
        return element;
    return null;
  }

  public VirtualFile getVirtualFile() {
    return myFile;
  }

  public String getName() {
    return myFile.getName();
  }

  public PsiManager getManager() {
    return myManager;
  }

  public Project getProject() {
    return myManager.getProject();
  }

  public PsiFile getContainingFile() {
    return this;
  }

  /**
   * Always null here, while in IDEA a file's parent is its containing directory.
   */
  public PsiElement getParent() {
    return null;
  }

  public String getText() {
    return myDocument.getText();
  }

  public int getTextLength() {
    return myDocument.getTextLength();
  }

  public TextRange getTextRange() {
    return new TextRange(0, getTextLength());
  }

  public int getTextOffset() {
    return 0;
  }

  public FileType getFileType() {
    return FileTypeManager.getInstance().getFileTypeByFile(myFile);
  }

  public long getModificationStamp() {
    return myDocument.getModificationStamp();
  }

  public boolean isValid() {
    return myFile.isValid();
  }

  public boolean isWritable() {
    return myDocument.isWritable();
  }

  public PsiElement getNavigationElement() {
    return this;
  }

  public PsiReference getReference() {
    return null;
  }

  public Icon getIcon(int flags) {
    return null;
  }

  public String toString() {
    return "PsiFile:" + getName();
  }

  /** A run of code, or (subclasses) a comment, of the text the file had when it was lexed. */
  public abstract static class Element extends UserDataHolderBase implements PsiElement {
    private final HostPsiFile myFile;
    private final int myStart;
    private final int myEnd;
    private final long myStamp;

    protected Element(HostPsiFile file, int start, int end) {
      myFile = file;
      myStart = start;
      myEnd = end;
      myStamp = file.myStamp;
    }

    public PsiFile getContainingFile() {
      return myFile;
    }

    public PsiElement getParent() {
      return myFile;
    }

    public Project getProject() {
      return myFile.getProject();
    }

    public TextRange getTextRange() {
      return new TextRange(myStart, myEnd);
    }

    public int getTextOffset() {
      return myStart;
    }

    /** Valid until the file's text changes. */
    public boolean isValid() {
      return myFile.isValid() && myFile.myDocument.getModificationStamp() == myStamp;
    }

    public boolean isWritable() {
      return myFile.isWritable();
    }

    public PsiElement getNavigationElement() {
      return this;
    }

    public PsiReference getReference() {
      return null;
    }

    public Icon getIcon(int flags) {
      return null;
    }

    public String toString() {
      return getClass().getSuperclass().getSimpleName() + getTextRange();
    }
  }

  public abstract static class Comment extends Element implements PsiComment {
    protected Comment(HostPsiFile file, int start, int end) {
      super(file, start, end);
    }
  }

  public abstract static class DocToken extends Element implements PsiDocToken {
    protected DocToken(HostPsiFile file, int start, int end) {
      super(file, start, end);
    }
  }
}
