/*
 * Popup action that, when the popup's data context allows it, asks the tracker connector to load
 * the popup's artifact URLs with the option that may also create a connection. update() decides
 * visibility from the context flags; actionPerformed() takes the connector, the ArtifactInfoModel
 * and the popup Lifespan from the same context.
 */
package com.almworks.tracklink.popup.actions;

import com.almworks.dup.util.Lifespan;
import com.almworks.tracker.eapi.alpha.ArtifactLoadOption;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.popup.ArtifactInfoModel;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;

public class CreateConnectionAction extends AnAction {
    
    public void update(AnActionEvent e) {
        DataContext dc = e.getDataContext();
        Boolean need = (Boolean) dc.getData("NeedMakeConnection");
        // Enabled only if the connection check passes and NeedMakeConnection is TRUE; a missing
        // flag counts as false, and the null test keeps it from being unboxed.
        boolean enabled = Utils.isDeskzillaConnected(dc) && need != null && need;
        e.getPresentation().setEnabled(enabled);
        e.getPresentation().setVisible(enabled);
    }

    public void actionPerformed(AnActionEvent e) {
        DataContext dc = e.getDataContext();
        TrackerConnector connector = Utils.getConnector(dc);
        ArtifactInfoModel ai = (ArtifactInfoModel) dc.getData("ArtifactInfoModel");
        Lifespan currentLifespan = (Lifespan) dc.getData("PopupLifespan");
        // Does nothing if any of the three context values is absent; the popup lifespan is passed
        // for both lifespan arguments.
        if (connector != null && ai != null && currentLifespan != null)
            connector.getArtifactLoader().subscribeArtifacts(currentLifespan, currentLifespan, ai.getURLs(), ArtifactLoadOption.MAYBE_CREATE_CONNECTION_AND_DOWNLOAD);
    }
    
}
