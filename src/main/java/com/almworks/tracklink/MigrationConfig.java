/*
 * Application component that saves only the plugin version and, on load, detects settings stored
 * in the older layout. When the stored element carries more than two attributes, readExternal
 * loads those link types and settings into its own model, sets the default find-usages settings
 * from three more attributes, and marks migration as needed. In every case it then hands the
 * stored and current versions to WizardStarter. writeExternal writes only the version attribute,
 * so the old-layout attributes are not saved again.
 */
package com.almworks.tracklink;

import com.almworks.tracklink.findusages.FindUsagesActionUtil;
import com.almworks.tracklink.findusages.FindUsagesSettings;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.almworks.tracklink.wizards.WizardStarter;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;

public class MigrationConfig implements ApplicationComponent, JDOMExternalizable {
    public static final String VERSION_ATTR = "lastversion";
    /**
     * Empty when the stored element has no version attribute; null until readExternal runs.
     */
    private String myLastVersion;
    private String myCurrentVersion;
    /**
     * Filled only from old-layout data; callers read it through getModel when isNeedMigrate is
     * true.
     */
    private final IssueLinkModel myModel;
    private boolean myNeedMigrate = false;

    public MigrationConfig() {
        myModel = new IssueLinkModel();
        myCurrentVersion = StringBundle.get("plugin.version");
    }

    @NonNls
    public String getComponentName() {
        return "TrackLinkPlugin";
    }

    public void initComponent() {
    }

    public void disposeComponent() {
    }

    public void readExternal(Element element) throws InvalidDataException {
        myLastVersion = element.getAttributeValue(VERSION_ATTR, "");
        // more attributes than the version alone mean settings stored in the old format
        if (element.getAttributes().size() > 2) {
            myNeedMigrate = true;
            // The model's readExternal ends in apply, so getModel().getReferenceTypes() returns
            // the migrated types.
            myModel.readExternal(element);
            FindUsagesActionUtil.setDefaultFindUsagesSettings(new FindUsagesSettings(
                    Utils.getBooleanAttribute(element, "codelinks_default_selection", true),
                    Utils.getBooleanAttribute(element, "vcslinks_default_selection", false),
                    Utils.getBooleanAttribute(element, "open_in_new_tab", true), true));
        }
        WizardStarter.setVersions(myLastVersion, myCurrentVersion);
    }

    public void writeExternal(Element element) throws WriteExternalException {
        // A null current version is written as the empty string.
        element.setAttribute(VERSION_ATTR, myCurrentVersion != null ? myCurrentVersion : "");
    }


    public String getLastVersion() {
        return myLastVersion;
    }

    public String getCurrentVersion() {
        return myCurrentVersion;
    }

    public IssueLinkModel getModel() {
        return myModel;
    }

    public boolean isNeedMigrate() {
        return myNeedMigrate;
    }

}
