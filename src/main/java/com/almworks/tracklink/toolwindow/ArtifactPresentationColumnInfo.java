/*
 * Defines dashboard columns that are each bound to one artifact presentation key. A column reads
 * that key's value from any node whose user object is an ArtifactInfo, sorts nodes by that value,
 * and reports the key's value class as its column class. Cells are read-only, and setValue and
 * setName have empty bodies. The ID column shows the node's text instead of the presentation
 * value, but it still sorts by the ID key. DEFAULT_COLUMNS holds ID first, then SUMMARY.
 */
package com.almworks.tracklink.toolwindow;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactPresentationKey;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.toolwindow.tree.DashboardTreeNode;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.vcs.fileView.DualViewColumnInfo;

import java.util.Comparator;

public class ArtifactPresentationColumnInfo<T> extends DualViewColumnInfo<DashboardTreeNode, T>{
	public static final DualViewColumnInfo<DashboardTreeNode, String> ID =
		new ArtifactPresentationColumnInfo<String>(GenericKeys.ID){
			public String valueOf(DashboardTreeNode dashboardTreeNode) {
				return dashboardTreeNode.getText();
			}
		};

	public static final ArtifactPresentationColumnInfo<String> SUMMARY =
		new ArtifactPresentationColumnInfo<String>(GenericKeys.SUMMARY);

	public static final DualViewColumnInfo[] DEFAULT_COLUMNS = new DualViewColumnInfo[]{
		ID,
		SUMMARY
	};

	private final ArtifactPresentationKey<T> myKey;

	/**
	 * Nodes without a value sort after nodes with one, and two such nodes compare equal. A node
	 * lacks a value when its user object is not an ArtifactInfo, the key is not applicable, or the
	 * presentation is null. For example, comparing a valueless node a with a valued node b returns
	 * 1, so a goes later.
	 */
	private final Comparator<DashboardTreeNode> myComparator = new Comparator<DashboardTreeNode>() {
		public int compare(DashboardTreeNode a, DashboardTreeNode b) {
			ArtifactInfo aai = Utils.asClass(ArtifactInfo.class, a.getUserObject());
			ArtifactInfo bai = Utils.asClass(ArtifactInfo.class, b.getUserObject());
			boolean ahasKey = aai != null && aai.getApplicableKeys().contains(myKey);
			boolean bhasKey = bai != null && bai.getApplicableKeys().contains(myKey);
			T av = ahasKey ? aai.getPresentation(myKey) : null;
			T bv = bhasKey ? bai.getPresentation(myKey) : null;
			if (av == null) {
				if (bv == null) return 0;
				return 1;
			} else if (bv == null) {
				return -1;
			}
			// The key's own comparator is reached only when both values are non-null, so it never
			// sees null.
			return myKey.getComparator().compare(av, bv);
		}
	};

	public ArtifactPresentationColumnInfo(ArtifactPresentationKey<T> key) {
		// The header text is the bundle entry "Column." followed by the key name.
		super(StringBundle.get("Column." + key.getName()));
		myKey = key;
	}

	public boolean shouldBeShownIsTheTree() {
		return true;
	}

	public boolean shouldBeShownIsTheTable() {
		return true;
	}

	/**
	 * Returns null for non-artifact nodes and for artifacts where the key is not applicable, so
	 * such cells show no value.
	 */
	public T valueOf(DashboardTreeNode dashboardTreeNode) {
		if (dashboardTreeNode.getUserObject() instanceof ArtifactInfo) {
			ArtifactInfo ai = (ArtifactInfo)dashboardTreeNode.getUserObject();
			if (ai.getApplicableKeys().contains(myKey)) {
				return ai.getPresentation(myKey);
			}
		}
		return null;
	}

	public boolean isCellEditable(ArtifactInfo artifactInfo) {
		return false;
	}

	public void setValue(ArtifactInfo artifactInfo, T value) {
	}

	@SuppressWarnings({"unchecked"})
	public Comparator<DashboardTreeNode> getComparator() {
		return myComparator;
	}

	/**
	 * The column class comes from the key, so the table can pick a renderer suited to the value
	 * type.
	 */
	public Class getColumnClass() {
		return myKey.getValueClass();
	}

	public void setName(String s) {
	}
}
