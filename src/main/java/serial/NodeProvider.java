package serial;

import div.state.ValueNode;

/**
 * Exposes the ValueNode backing an implementation.
 */
public interface NodeProvider {

    ValueNode getNode();
}
