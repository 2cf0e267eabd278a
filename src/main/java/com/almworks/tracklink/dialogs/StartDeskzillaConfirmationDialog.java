/*
 * Asks a Yes/No question about starting Deskzilla, and stores its show-again option in the model's
 * auto-start flag.
 */
package com.almworks.tracklink.dialogs;

import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.util.ui.OptionsMessageDialog;

public class StartDeskzillaConfirmationDialog extends OptionsMessageDialog {

  private IssueLinkModel myModel;

  public StartDeskzillaConfirmationDialog(IssueLinkModel model, Project project) {
    super(project, StringBundle.get("popup.start_deskzilla_confirmation"), StringBundle.get("popup.start_deskzilla_title"), Messages.getQuestionIcon());
    myModel = model;
    init();
    pack();
  }

  protected String getOkActionName() {
    return CommonBundle.getYesButtonText();
  }

  protected String getCancelActionName() {
    return CommonBundle.getNoButtonText();
  }

  /**
   * The question appears only while automatic starting is not allowed.
   */
  protected boolean isToBeShown() {
    return !myModel.isAutoStartingAllowed();
  }

  protected void setToBeShown(boolean value, boolean onOk) {
    // Only a Yes answer saves the choice: auto-starting becomes allowed when the dialog is no
    // longer to be shown, and the model is applied.
    if (onOk) {
      myModel.setAutoStartingAllowed(!value);
      myModel.apply();
    }
  }

  protected boolean shouldSaveOptionsOnCancel() {
    return true;
  }

}
