/*
 * Wraps a platform usage record for a code link found in a source file, and passes navigation,
 * validity, module, library and merge queries to a UsageInfo2UsageAdapter built from that record.
 * The constructor turns the link's URLTextRange into a range marker in the file's document. The
 * inner presentation uses that marker to extract the text chunks shown for the usage, and its
 * tooltip names the link's URL. getFile and getElement change what the adapter returns: the file
 * has its VCS user data cleared, and the element is widened to its containing file.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.codelinks.highlight.URLTextRange;
import com.almworks.tracklink.util.PluginIcons;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.vcslinks.VCSUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.ChunkExtractor;
import com.intellij.usages.TextChunk;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageInfo2UsageAdapter;
import com.intellij.usages.UsagePresentation;
import com.intellij.usages.rules.MergeableUsage;
import com.intellij.usages.rules.PsiElementUsage;
import com.intellij.usages.rules.UsageInFile;
import com.intellij.usages.rules.UsageInLibrary;
import com.intellij.usages.rules.UsageInModule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class CodeLinkUsage implements Usage, UsageInModule, UsageInLibrary, UsageInFile, PsiElementUsage, MergeableUsage {
  private final UsageInfo2UsageAdapter myAdapter;
  private final CodeLinkUsagePresentation myPresentation;
  /**
   * Holds at most one marker, covering the link's text range. It stays empty when the usage info
   * has no element, and it is passed unchanged to ChunkExtractor.
   */
  private List<RangeMarker> myRangeMarkers = new ArrayList<RangeMarker>();
  private URLTextRange myTextRange;

  public CodeLinkUsage(UsageInfo usageInfo, URLTextRange range) {
    myTextRange = range;
    myAdapter = new UsageInfo2UsageAdapter(usageInfo);
    myPresentation = new CodeLinkUsagePresentation();

    PsiElement element = usageInfo.getElement();
    if (element != null) {
      PsiFile psiFile = element.getContainingFile();
      Document document = PsiDocumentManager.getInstance(element.getProject()).getDocument(psiFile);
      // A range marker moves with document edits, so the highlighted span keeps matching the link
      // text after its offsets shift.
      myRangeMarkers.add(document.createRangeMarker(range.getStartOffset(), range.getEndOffset()));
    }
  }

  public boolean isValid() {
    return myAdapter.isValid();
  }

  public boolean isReadOnly() {
    return myAdapter.isReadOnly();
  }

  public FileEditorLocation getLocation() {
    return myAdapter.getLocation();
  }

  public void selectInEditor() {
    myAdapter.selectInEditor();
  }

  public void highlightInEditor() {
    myAdapter.highlightInEditor();
  }

  public UsagePresentation getPresentation() {
    return myPresentation;
  }

  public void navigate(boolean requestFocus) {
    myAdapter.navigate(requestFocus);
  }

  public boolean canNavigate() {
    return myAdapter.canNavigate();
  }

  public boolean canNavigateToSource() {
    return myAdapter.canNavigateToSource();
  }

  public Module getModule() {
    return myAdapter.getModule();
  }

  public OrderEntry getLibraryEntry() {
    return myAdapter.getLibraryEntry();
  }

  /**
   * Each call clears the VCS difference type and modification date stored on the file before
   * returning it, including the call made by the code-link grouping rule. A null file is returned
   * untouched.
   */
  public VirtualFile getFile() {
    VirtualFile file = myAdapter.getFile();
    if (file != null) {
      file.putUserData(VCSUtil.VCS_DIFFERENCE_TYPE, null);
      file.putUserData(VCSUtil.VCS_MODIFICATION_DATE, null);
    }
    return file;
  }

  /**
   * Returns the containing file rather than the matched element, so anything asking this usage for
   * its PSI element gets the whole file. Returns null when the adapter has no element.
   */
  public PsiElement getElement() {
    PsiElement element = myAdapter.getElement();
    return element != null ? element.getContainingFile() : null;
  }

  public boolean isNonCodeUsage() {
    return myAdapter.isNonCodeUsage();
  }

  public boolean merge(MergeableUsage mergeableUsage) {
    return myAdapter.merge(mergeableUsage);
  }

  public void reset() {
    myAdapter.reset();
  }

  private class CodeLinkUsagePresentation implements UsagePresentation {
    @Override
    public String getTooltipText() {
      return StringBundle.get("find.tooltip.codelink", myTextRange.getCodeLink().getUrl());
    }

    @Override
    public TextChunk[] getText() {
      // With no element there is nothing to extract chunks from, so a single empty chunk is shown.
      if (CodeLinkUsage.this.getElement() == null) {
        return new TextChunk[]{ new TextChunk(null, "") };
      }
      // Uses the adapter's own element together with the link's range marker, not the file that
      // getElement returns.
      ChunkExtractor extractor = new ChunkExtractor(CodeLinkUsage.this.myAdapter.getElement(),
        CodeLinkUsage.this.myRangeMarkers);
      return extractor.extractChunks();
    }

    @Override
    public Icon getIcon() {
      return PluginIcons.BUG;
    }
  }
}
