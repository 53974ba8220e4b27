/*
 * Single-method callback contract; each implementer decides what refresh does.
 */
package vpn;

public interface Refreshable {

    void refresh();
}
