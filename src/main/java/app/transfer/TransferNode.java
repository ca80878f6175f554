/*
 * Builds a tree of entries, each pairing a source with its target and current metadata, with a
 * conflict choice and a checked flag; children keep insertion order.
 */
package app.transfer;

import com.alrinex.fileexplorer.Metadata;

import java.util.LinkedList;
import java.util.List;

public class TransferNode {

    public ConflictAction action = ConflictAction.None;
    public List<TransferNode> children = new LinkedList<>();
    public Metadata source = null;
    public Metadata target = null;
    public Metadata current = null;
    public boolean checked = false;

    public void addChild(TransferNode node) {
        children.add(node);
    }

    enum ConflictAction {
        None,
        Skip,
        KeepBoth,
        Replace
    }
}
