package com.elbetec.praxis_app.messages;

import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.xml.XmlNode;

import g.a.a.d.b;

public final class MessageSourceConsumer implements b {
    public final Result source;

    public MessageSourceConsumer(Result source) {
        this.source = source;
    }

    /**
     * Passes each node to MessageSource with the captured source and returns the same target it
     * was given, so repeated calls keep writing into one Result. The arguments must be an XmlNode
     * and a Result, or the casts throw.
     */
    @Override
    public final Object a(Object node, Object result) {
        Result source = this.source;
        XmlNode xmlNode = (XmlNode) node;
        Result target = (Result) result;
        MessageSource.access$3100(source, xmlNode, target);
        return target;
    }
}
