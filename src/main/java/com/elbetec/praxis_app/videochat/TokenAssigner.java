package com.elbetec.praxis_app.videochat;

import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.xml.XmlNode;

import g.a.a.d.e_2;

/**
 * Copies the "token" child of the tans.xml response into the shared state and returns that same
 * Result.
 */
public final class TokenAssigner implements e_2 {
    public TokenAssigner(Result res) {
        state = res;
    }

    public final Result state;

    @Override
    public final Object apply(Object o) {
        XmlNode xml = (XmlNode) o;
        Result s = state;
        s.put("token", xml.getChildText("token"));
        return s;
    }
}
