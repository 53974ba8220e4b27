/*
 * Exposes a single public integer constant named view_tree_view_model_store_owner.
 */
package app.ids;

public abstract class ViewIds {
    public static final int view_tree_view_model_store_owner = 0x7f0a03c2;
}
