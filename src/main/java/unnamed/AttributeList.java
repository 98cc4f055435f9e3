package unnamed;

import java.util.Vector;

/**
 * Attribute row of an ItemNode: its address and name, then the kind set by withKind().
 */
public final class AttributeList {

    public final ItemNode node;
    public final Vector values;
    public int kind;

    /**
     * values always starts with the node label at index 0 and its name at index 1, and withKind
     * appends the kind after them.
     */
    public AttributeList(ItemNode node) {
        this.node = node;
        values = BufferPool.acquireVector();
        values.addElement(node.label);
        values.addElement(node.getName());
    }

    public final AttributeList withKind(int kind) {
        this.kind = kind;
        values.addElement(AppCommands.boxInteger(kind));
        return this;
    }
}
