/*
 * Static facade whose every method passes its arguments unchanged to the matching
 * SerializerFactory method and returns that result. It covers codecs built from a core view with
 * arguments and a supplier, from a value node with a parser context, a default codec, and node
 * lists.
 */
package serial;

import core.ParserContext;

import core.DivCoreView;

import app.callback.ZeroArgFunction;

import div.state.ValueNode;

import java.util.List;

public abstract class CodecFactory {

    public static final Codec createCodec(DivCoreView coreView, List arguments, ZeroArgFunction supplier) {
        return SerializerFactory.createCodec(coreView, arguments, supplier);
    }

    public static final Codec createCodecFromNode(ValueNode node, ParserContext context) {
        return SerializerFactory.createCodecFromNode(node, context);
    }

    public static final Codec createDefaultCodec(DivCoreView coreView) {
        return SerializerFactory.createDefaultCodec(coreView);
    }

    public static final Codec createNodeCodec(ValueNode node, ParserContext context) {
        return SerializerFactory.createNodeCodec(node, context);
    }

    public static final List createNodeList(ValueNode node, List items, boolean flag) {
        return SerializerFactory.createNodeList(node, items, flag);
    }
}
