/*
 * Maps the XML reply of the token request onto the Result it was built with, storing the text of
 * the "token" child under "token" and returning that same Result.
 */
package com.elbetec.praxis_app.videochat;

import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.functions.Function;

public final class TokenAssigner implements Function<XmlNode, Result> {
    public TokenAssigner(Result res) {
        state = res;
    }

    public final Result state;

    @Override
    public final Result apply(XmlNode o) {
        XmlNode xml = o;
        Result s = state;
        s.put("token", xml.getChildText("token"));
        return s;
    }
}
